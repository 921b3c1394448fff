/*
 * Declares what a multisegment texture needs for each segment: the layers it draws in order, and
 * the pivot coordinates about which the segment's rotation and scale are applied.
 */
package game.graphics;

import display.gl.MultisegmentTexture;

/**
 * Definition of one segment of a {@link MultisegmentTexture}: its layers and the pivot its
 * rotation and scale turn about. Coordinates are in units of the texture size, centred on the
 * texture, y down.
 */
public interface ITextureSegment {
    /**
     * @return The layers, drawn in this order (at least one).
     */
    MultisegmentTexture.TextureLayer[] getLayers();

    float getPivotX();

    float getPivotY();
}
