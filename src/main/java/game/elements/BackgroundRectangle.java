/*
 * A scene element whose GL element is a new GLTexture built without a bitmap, named for logs.
 */
package game.elements;

import display.gl.GLTexture;

/**
 * A plain filled rectangle, used as a translucent colour wash over the background.
 */
public class BackgroundRectangle extends SceneElement {
    public BackgroundRectangle() {
        setName("background-rectangle");
        setGlElement(new GLTexture().name("background-rectangle"));
    }
}
