/*
 * Recolours palettes inside entries of the fieldobj.bin archive for three game profiles. assets
 * takes the profile's table of entry index and byte offset pairs, splits the archive through
 * FormBuilder, checks each offset with looksLikePalette and rewrites a cloned entry with recolour.
 * recolour sorts the 16 BGR555 colours by HSV hue into a blue group and a magenta group, and apply
 * moves each group onto the chosen colour set's ramp in luminance order. Callers can test a
 * profile and colour id with supports first; assets returns an empty map in the same cases.
 */
package io.selrilio.starforce;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Recolours the overworld OBJ palettes stored in fieldobj.bin. */
final class OverworldPalette {
    static final String FILE = "datbin/com/fieldobj.bin";
    /**
     * Each row is {archive entry index, byte offset of a 16-colour palette in that entry}; entries
     * picks one table per profile.
     */
    private static final int[][] LEO_ENTRIES = {
        {73, 0xc92c}, {136, 0x16e0}, {154, 0x1a88}, {157, 0x2e20}, {212, 0x0a40},
        {263, 0x0930}, {264, 0x02a4}, {292, 0x076c}, {297, 0x0738}, {345, 0x01e4}
    };
    private static final int[][] ZERKER_NINJA_ENTRIES = {
        {58, 0x13410}, {137, 0x2c28}, {138, 0x57a8}, {237, 0x1440}, {238, 0x2840},
        {301, 0xe314}, {302, 0x1c454}, {335, 0x1aa0}, {336, 0x34e0}, {371, 0x1450},
        {372, 0x2850}, {407, 0x016c}, {408, 0x02ac}, {486, 0x0b34}, {491, 0x198c},
        {492, 0x32cc}, {514, 0x0afc}, {529, 0x0d78}, {539, 0x03a8}, {554, 0x0bb4},
        {559, 0x233c}, {580, 0x03ac}
    };
    private static final int[][] BLACK_ACE_ENTRIES = {
        {88, 0xa640}, {306, 0x10c0}, {324, 0x10c0}, {352, 0x1950}, {358, 0x2dfc},
        {359, 0x4a04}, {360, 0x6410}, {361, 0x0fd0}, {380, 0x08b4}, {381, 0x0428},
        {394, 0x2bf8}, {430, 0x1508}, {436, 0x0b74}, {437, 0x1c54}
    };
    /**
     * Each id has five RGB stops: rows 0–2 are the dark, mid and light targets for the blue group,
     * and rows 3–4 are the dark and light targets for the magenta group. apply gives the first row
     * of each ramp to the darkest source colour.
     */
    private static final Map<String, int[][]> COLOURS = new LinkedHashMap<>();
    static {
        COLOURS.put("pegasus", new int[][]{{30,70,120},{110,190,240},{235,250,255},{60,100,160},{170,220,255}});
        COLOURS.put("leo", new int[][]{{90,20,0},{230,90,20},{255,215,130},{70,20,80},{170,70,190}});
        COLOURS.put("dragon", new int[][]{{10,60,40},{40,170,110},{190,250,200},{100,80,20},{220,190,60}});
        COLOURS.put("zerker", new int[][]{{95,75,10},{225,185,35},{255,250,215},{45,45,45},{140,140,140}});
        COLOURS.put("ninja", new int[][]{{10,60,30},{40,160,80},{175,240,185},{120,20,30},{230,60,60}});
        COLOURS.put("saurian", new int[][]{{75,10,10},{205,50,30},{255,175,120},{90,60,20},{205,150,60}});
        COLOURS.put("tribe-king", new int[][]{{80,10,20},{210,40,50},{255,195,195},{90,90,100},{215,215,225}});
        COLOURS.put("black-ace", new int[][]{{12,12,18},{58,58,68},{155,155,170},{110,0,10},{230,30,40}});
        COLOURS.put("libra", new int[][]{{10,70,60},{40,170,140},{190,245,225},{110,80,10},{235,195,60}});
        COLOURS.put("corvus", new int[][]{{20,10,30},{70,45,95},{165,140,190},{110,0,10},{225,40,45}});
        COLOURS.put("cancer", new int[][]{{90,15,10},{215,70,45},{255,190,160},{20,60,120},{90,170,240}});
        COLOURS.put("gemini", new int[][]{{100,85,10},{230,200,40},{255,250,200},{35,35,40},{200,200,210}});
        COLOURS.put("ophiuca", new int[][]{{50,15,70},{135,60,175},{225,190,245},{15,80,30},{70,200,90}});
        COLOURS.put("cygnus", new int[][]{{70,80,110},{180,195,225},{250,252,255},{20,30,90},{70,100,210}});
        COLOURS.put("taurus", new int[][]{{85,10,10},{210,40,35},{255,180,160},{110,100,90},{240,235,225}});
        COLOURS.put("virgo", new int[][]{{100,30,70},{225,110,170},{255,215,235},{20,90,110},{90,210,230}});
        COLOURS.put("crown", new int[][]{{25,20,15},{85,70,50},{190,175,150},{110,80,0},{240,200,40}});
        COLOURS.put("wolf", new int[][]{{15,50,25},{50,125,70},{180,225,190},{70,70,80},{195,195,205}});
        COLOURS.put("rogue", new int[][]{{20,20,60},{60,60,150},{175,175,235},{80,80,85},{225,225,230}});
        COLOURS.put("red-joker", new int[][]{{60,0,10},{185,20,30},{255,125,125},{20,20,20},{85,85,85}});
    }
    private OverworldPalette() {}
    static boolean supports(GameProfile game, String id) {
        return entries(game) != null && COLOURS.containsKey(id);
    }
    private static int[][] entries(GameProfile game) {
        if (game == GameProfile.LEO) return LEO_ENTRIES;
        if (game == GameProfile.ZERKER_NINJA) return ZERKER_NINJA_ENTRIES;
        if (game == GameProfile.BLACK_ACE) return BLACK_ACE_ENTRIES;
        return null;
    }
    /**
     * Expands BGR555 (red bits 0–4, green 5–9, blue 10–14) to 0–255 by repeating each 5-bit
     * value's top bits below it, so 31 gives 248|7 = 255 and 16 gives 128|4 = 132.
     */
    private static double[] rgb(int colour) {
        int r = colour & 0x1f, g = colour >> 5 & 0x1f, b = colour >> 10 & 0x1f;
        return new double[]{(r << 3) | (r >> 2), (g << 3) | (g >> 2), (b << 3) | (b >> 2)};
    }
    /**
     * Math.rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
     */
    private static int pyRound(double value) {
        return (int) Math.rint(value);
    }
    /**
     * Keeps the top five bits of each rounded channel, so the pegasus stop {30,70,120} becomes 3 |
     * 8<<5 | 15<<10 = 0x3d03.
     */
    private static int bgr555(double[] colour) {
        int r = pyRound(colour[0]) >> 3, g = pyRound(colour[1]) >> 3, b = pyRound(colour[2]) >> 3;
        return r | g << 5 | b << 10;
    }
    private static double lum(double[] c) { return c[0] * .299 + c[1] * .587 + c[2] * .114; }
    private static double[] lerp(int[] a, int[] b, double t) {
        return new double[]{a[0]+(b[0]-a[0])*t, a[1]+(b[1]-a[1])*t, a[2]+(b[2]-a[2])*t};
    }
    /**
     * Returns {hue, saturation, value}, each in 0–1, with the hue wrapped into [0,1). Equal
     * channels give hue and saturation 0, so greys join no group. For example, {0,128,255} has
     * blue as its maximum, so h = 4 + 0.498 - 1 = 3.498, and 3.498 / 6 = 0.583, which recolour
     * reads as 210°.
     */
    private static double[] hsv(double[] rgb) {
        double r = rgb[0] / 255.0, g = rgb[1] / 255.0, b = rgb[2] / 255.0;
        double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        if (mn == mx) return new double[]{0, 0, mx};
        double d = mx - mn, rc = (mx - r) / d, gc = (mx - g) / d, bc = (mx - b) / d;
        double h = r == mx ? bc - gc : g == mx ? 2 + rc - bc : 4 + gc - rc;
        h = (h / 6.0) % 1.0; if (h < 0) h += 1;
        return new double[]{h, d / mx, mx};
    }
    /**
     * True only if 32 bytes fit at offset, colour 0's two bytes are zero and no word has bit 15
     * set; an out-of-range offset returns false rather than throwing.
     */
    static boolean looksLikePalette(byte[] nsbtx, int offset) {
        if (offset < 0 || offset + 32 > nsbtx.length || nsbtx[offset] != 0 || nsbtx[offset + 1] != 0) return false;
        for (int i = 0; i < 16; i++) if ((FormBuilder.u16(nsbtx, offset + i * 2) & 0x8000) != 0) return false;
        return true;
    }
    /**
     * Index 0 is skipped, so it is never changed, and words outside both groups are written back
     * unchanged. Blue means a hue of 190–235° with saturation at least 0.3. Magenta means a hue of
     * 290–345°, saturation at least 0.4 and value below 0.5. id must be a COLOURS key, or e is
     * null and indexing it throws NullPointerException.
     */
    static void recolour(byte[] nsbtx, int offset, String id) {
        int[] words = new int[16];
        for (int i = 0; i < 16; i++) words[i] = FormBuilder.u16(nsbtx, offset + i * 2);
        List<Integer> blue = new ArrayList<>(), magenta = new ArrayList<>();
        for (int i = 1; i < 16; i++) {
            double[] c = hsv(rgb(words[i])); double h = c[0] * 360;
            if (h >= 190 && h <= 235 && c[1] >= .3) blue.add(i);
            else if (h >= 290 && h <= 345 && c[1] >= .4 && c[2] < .5) magenta.add(i);
        }
        int[][] e = COLOURS.get(id);
        apply(words, blue, new int[][]{e[0], e[1], e[2]});
        apply(words, magenta, new int[][]{e[3], e[4]});
        for (int i = 0; i < 16; i++) FormBuilder.put16(nsbtx, offset + i * 2, words[i]);
    }
    /**
     * Normalises each member's luminance to t (darkest 0, brightest 1), so the brightness order
     * survives. With three stops, luminances 40, 100 and 160 give t = 0, 0.5 and 1 and land
     * exactly on the dark, mid and light stops. If all members share one luminance, including a
     * lone colour, t is 0.5.
     */
    private static void apply(int[] words, List<Integer> indices, int[][] stops) {
        if (indices.isEmpty()) return;
        double[] lums = new double[indices.size()]; double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int n = 0; n < indices.size(); n++) {
            lums[n] = lum(rgb(words[indices.get(n)])); min = Math.min(min, lums[n]); max = Math.max(max, lums[n]);
        }
        for (int n = 0; n < indices.size(); n++) {
            double t = max == min ? .5 : (lums[n] - min) / (max - min);
            double[] c = stops.length == 3
                ? (t < .5 ? lerp(stops[0], stops[1], t * 2) : lerp(stops[1], stops[2], (t - .5) * 2))
                : lerp(stops[0], stops[1], t);
            words[indices.get(n)] = bgr555(c);
        }
    }
    /**
     * Keys are FILE@index, in table order. Any row past the end of the archive or failing
     * looksLikePalette throws, so no partial map is returned.
     */
    static Map<String, byte[]> assets(File root, GameProfile game, String form) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        int[][] entries = entries(game);
        if (entries == null || !COLOURS.containsKey(form)) return files;
        List<byte[]> archive = FormBuilder.archiveEntries(FormBuilder.readRomFile(root, FILE));
        for (int[] entry : entries) {
            if (entry[0] >= archive.size()) throw new IOException("fieldobj.bin is too short; unsupported ROM?");
            // The clone leaves the archive's own array untouched while recolour writes in place.
            byte[] data = archive.get(entry[0]).clone();
            if (!looksLikePalette(data, entry[1])) throw new IOException("No Mega Man palette in fieldobj.bin entry " + entry[0]);
            recolour(data, entry[1], form);
            files.put(FILE + "@" + entry[0], data);
        }
        return files;
    }
}
