/*
 * Describes each supported game image as a fixed profile holding an id, label, storage directory
 * name, game code and SHA-256 digest; fromId, forSelection and matches pick or verify one.
 */
package io.selrilio.starforce;

final class GameProfile {
    static final String EXTRA_GAME = "game";
    static final long BINARY_SIZE = 0x2000000L;

    final String id;
    final String label;
    final String directory;
    final String code;
    final String sha256;
    /**
     * The same value for every profile.
     */
    final long size = BINARY_SIZE;

    private GameProfile(String id, String label, String directory,
                        String code, String sha256) {
        this.id = id;
        this.label = label;
        this.directory = directory;
        this.code = code;
        this.sha256 = sha256;
    }

    static final GameProfile LEO = new GameProfile("leo", "Leo",
            "leo", "A6BE",
            "defbc6f639fb0bcd11a229d1a0c7c9f595447034ae25d3ba4a97e1268156c5d6");
    static final GameProfile ZERKER_NINJA = new GameProfile("zerker-ninja",
            "Zerker × Ninja", "sf2", "YRVE",
            "87e960af99c8b9f0978751a3b22f17009aa370dddf43d76337dd244288b97cda");
    static final GameProfile BLACK_ACE = new GameProfile("black-ace",
            "Black Ace", "sf3", "CRBE",
            "543e65608eb8ce68d5ddecd4cd9f6ab0a479262823e5a0be25083982c4acfa43");
    static final GameProfile[] ALL = new GameProfile[] {
            LEO, ZERKER_NINJA, BLACK_ACE
    };

    /**
     * An unknown id throws rather than returning null.
     */
    static GameProfile fromId(String id) {
        for (GameProfile game : ALL) if (game.id.equals(id)) return game;
        throw new IllegalArgumentException("Unsupported game: " + id);
    }

    /**
     * A file is accepted only if its length, game code and hash all match exactly; a correct hash
     * with a different length still fails.
     */
    boolean matches(long length, String gameCode, String romSha256) {
        return length == BINARY_SIZE && code.equals(gameCode)
                && sha256.equals(romSha256);
    }

    /**
     * Selection 0 is Leo, 3 and 4 are both Zerker × Ninja, and 6 is Black Ace; any other index
     * yields null instead of throwing, unlike fromId.
     */
    static GameProfile forSelection(int selection) {
        switch (selection) {
        case 0:
            return LEO;
        case 3:
        case 4:
            return ZERKER_NINJA;
        case 6:
            return BLACK_ACE;
        default:
            return null;
        }
    }
}
