/*
 * Enumerates the colour categories that texture layers are tinted by. Each constant carries the
 * ARGB value that getDefaultColor returns while no colour has been set for it.
 */
package game.graphics;

/**
 * The colour categories of the texture layers, with the colours used while an element sets none.
 */
public enum ColorCategory implements IColorCategory {
    PRIMARY_COLOR(0xFFFFFFFF),
    SECONDARY_COLOR(0xFFFFFFFF),
    TERTIARY_COLOR(0xFFFFFFFF),
    BORDER_WHITE(0xFFFFFFFF),
    INSIDE_BLACK(0xFF000000),
    SKELET(0x80800040),
    LEGS(0xFF807F80),
    REFLEXION(0xFFFFFFFF);

    /**
     * Fixed per constant when the enum is built and never changed afterwards.
     */
    private final int defaultColor;

    ColorCategory(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    @Override
    public int getDefaultColor() {
        return defaultColor;
    }
}
