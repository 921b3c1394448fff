/*
 * Holds one player's slot, name, colour id, lives, score and health. Lives, score and health are
 * volatile, so a thread reading them sees the latest value written by another. The colour id
 * becomes ARGB through a fixed table of eight entries, and the bubble colour is derived from that.
 * resetForGame puts the three game counters back to their start values.
 */
package game;

/**
 * What the engine knows of one player slot: slot, name, colour, lives, score and health.
 */
public class PlayerInfo {

    /** Lives at the start of a game. */
    public static final int START_LIVES = 3;

    /** Player colours (ARGB) by colour id. */
    private static final int[] COLORS = {
            0xFFFF4040, 0xFF40FF40, 0xFF4080FF, 0xFFFFFF40,
            0xFFFF40FF, 0xFF40FFFF, 0xFFFF9020, 0xFFFFFFFF
    };

    private int slot;
    private String name = "";
    private int playerColor;
    private volatile int lives = START_LIVES;
    private volatile int score;
    private volatile float health = 100f;

    public int getSlot() {
        return slot;
    }

    void setSlot(int slot) {
        this.slot = slot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Colour id 0..7 (slot - 1), the playerColor of GameHelper.getPacmanColor. */
    public int getPlayerColor() {
        return playerColor;
    }

    void setPlayerColor(int colorId) {
        this.playerColor = colorId;
    }

    /** ARGB of the player's colour. */
    public int getPlayerColorValue() {
        return argbOf(playerColor);
    }

    /** ARGB of the player's score bubbles: the player's colour, lighter. */
    public int getBubbleColor() {
        int c = getPlayerColorValue();
        // Masking with 0xFEFEFE clears each channel's low bit, so the shift cannot move it into
        // the next channel. Halving and then adding 0x80 moves each channel halfway toward white,
        // and no channel can pass 0xFF. For example, 0xFFFF4040 gives 0x7F2020 + 0x808080 =
        // 0xFFFFA0A0.
        return 0xFF000000 | (((c & 0xFEFEFE) >> 1) + 0x808080);
    }

    static int argbOf(int colorId) {
        // floorMod wraps any id into the table, negative ones too: 8 maps to 0 and -1 maps to 7.
        return COLORS[Math.floorMod(colorId, COLORS.length)];
    }

    public int getLives() {
        return lives;
    }

    public void setLives(int lives) {
        // A negative count is stored as 0, so isAlive never sees a negative number.
        this.lives = Math.max(0, lives);
    }

    /** Still in the game: lives left. */
    public boolean isAlive() {
        return lives > 0;
    }

    public int getScore() {
        return score;
    }

    public synchronized void addScore(int delta) {
        // Synchronized because += on a volatile field is a separate read and write, and two
        // threads adding at once could lose one delta.
        score += delta;
    }

    public float getHealth() {
        return health;
    }

    /** Health 0..100, mirrored here by the player's HealthInfo. */
    public void setHealth(float health) {
        this.health = health;
    }

    /** Full lives, no score, full health: called for each player when a game starts. */
    public void resetForGame() {
        lives = START_LIVES;
        score = 0;
        health = 100f;
    }
}
