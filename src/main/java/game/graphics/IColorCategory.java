package game.graphics;

/**
 * A colour category of texture layers: every layer of that category is tinted with the colour
 * set for the category (see display.gl.MultisegmentTexture#setColor(IColorCategory, int)).
 */
public interface IColorCategory {
    /**
     * @return ARGB colour used while no colour has been set for this category.
     */
    int getDefaultColor();
}
