/*
 * Holds a primary, secondary and tertiary colour. setColorTriple stores them, and the protected
 * getters hand them to a subclass's updateColor, which pushes them into the texture every frame.
 */
package game.graphics;

/**
 * Pushes an element's colours into its multisegment texture before each draw. Subclasses are
 * anonymous classes inside the elements; they implement {@link #updateColor()}.
 * It declares no member named texture or getType(), which would hide the enclosing element's.
 */
public abstract class MultitexColorizer {
    /**
     * All three start as the same ARGB value, so an updateColor run before any setColorTriple sees
     * three identical colours.
     */
    private int primary = 0xFFFFFFFF;
    private int secondary = 0xFFFFFFFF;
    private int tertiary = 0xFFFFFFFF;

    /**
     * Sets the texture's category colours; called every frame before drawing.
     */
    public abstract void updateColor();

    /**
     * Switches between the normal colours and a plain silhouette; the base ignores it.
     */
    public void setNormalBlending(boolean onoff) {
    }

    public void setColorTriple(int primary, int secondary, int tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    protected int getPrimary() {
        return primary;
    }

    protected int getSecondary() {
        return secondary;
    }

    protected int getTertiary() {
        return tertiary;
    }
}
