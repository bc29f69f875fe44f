package io.selrilio.starforce;

import org.json.JSONObject;

/** A visual mod for the voxel 3D mode: how high the columns rise and how the scene is seen. */
final class VisualMod {
    final String name;
    /** Pixels a column rises per unit of the core's per-pixel height. */
    final float lift;
    /** Vertical field of view in degrees. */
    final float fov;
    /** The clear colour around the screens, as 0xRRGGBB. */
    final int background;

    private VisualMod(String name, float lift, float fov, int background) {
        this.name = name;
        this.lift = lift;
        this.fov = fov;
        this.background = background;
    }

    static VisualMod parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        float lift = (float) o.getDouble("lift"), fov = (float) o.getDouble("fov");
        if (lift < 0 || lift > 64) throw new IllegalArgumentException("lift must be 0-64");
        if (fov < 10 || fov > 120) throw new IllegalArgumentException("fov must be 10-120");
        return new VisualMod(o.optString("name", "Visual mod"), lift, fov,
                Integer.parseInt(o.optString("background", "000000"), 16));
    }
}
