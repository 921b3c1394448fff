/*
 * Keeps a deduplicated list of GL textures, so a new or lost GL context is handled for all of them
 * at once. Also computes ARGB tints by blending a player's base colour toward white and, with
 * damage, toward dark red.
 */
package game;

import display.gl.GLTexture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Field size, the debug score line, the registry of loaded textures and the players' tint colours.
 */
public class GameHelper {

    /** Logical height of the field (preference "game_height", read at start); the width is always 1000. */
    public static int GAME_HEIGHT = 690;

    /** Debug line printed by the score view when "debug_info" is on. */
    public static String testScoreMessage = "";

    /**
     * Copy-on-write, so the loops below iterate a snapshot while a texture is being registered.
     */
    private final List<GLTexture> textures = new CopyOnWriteArrayList<>();

    /** Registers a loaded texture, so resetTextures() and deinitTextures() reach it. */
    public void addTexture(GLTexture t) {
        if (!textures.contains(t)) textures.add(t);
    }

    /** After a new GL context: every registered texture uploads again on its next draw. */
    public void resetTextures() {
        for (GLTexture t : textures) t.setInitialized(false);
    }

    /** Releases the GL resources of every registered texture. */
    void deinitTextures() {
        for (GLTexture t : textures) t.deinit();
    }

    /**
     * Tint of a player's creature.
     * @param playerColor colour id (PlayerInfo.getPlayerColor())
     * @param shade 1 = light fill, 2 = fill
     * @param degree damage 0 (health 100) .. 8 (health 0): the colour darkens toward dark red
     */
    public int getPacmanColor(int playerColor, int shade, float degree) {
        int c = PlayerInfo.argbOf(playerColor);
        if (shade == 1) c = mix(c, 0xFFFFFFFF, 0.5f);
        // The degree is clamped to 0..8 and scaled to 0..1, and at most 70 percent of the dark red
        // is blended in: degree 4 gives 0.5 and a mix factor of 0.35.
        float damage = Math.max(0f, Math.min(8f, degree)) / 8f;
        return mix(c, 0xFF600000, damage * 0.7f);
    }

    /** Per-channel blend of two ARGB colours, f = 0 gives a, 1 gives b. */
    private static int mix(int a, int b, float f) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            // Each 8-bit channel, alpha included, is interpolated and rounded. Both inputs lie in
            // 0..255, so the result does too and cannot spill into the next channel.
            result |= Math.round(ca + (cb - ca) * f) << shift;
        }
        return result;
    }
}
