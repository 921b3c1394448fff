/*
 * Creates a food scene element named "food" with a named GL texture and a 48 by 48 size; its type
 * defaults to BURGER and is only stored and returned.
 */
package game.elements;

import display.gl.GLTexture;

/**
 * A food item of a given type in the scene. Until a texture is set it is drawn as a plain
 * 48 x 48 quad in its colour.
 */
public class Food extends SceneElement {
    /** Kinds of food. */
    public enum Type { BEER, BURGER, DOLAR, MEDIKIT, GLASS, PART }

    private Type type = Type.BURGER;

    Food() {
        setName("food");
        setGlElement(new GLTexture().name("food"));
        getSize().set(48, 48);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
