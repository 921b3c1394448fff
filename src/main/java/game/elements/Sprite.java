/*
 * Moves a scene element along its heading each operate step and keeps it inside an optional
 * bounding rectangle. gameStepOperate() runs the inherited step and then, while moving is set and
 * the game is not paused, move(). move() offsets the live position and clamps it with
 * adaptToArea(), calling the collideWall() hook when clamping changed it. Subclasses override
 * collideWall() to react to walls.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import game.BaseGame;

/**
 * A scene element that moves: position += speed * dt * (cos d, sin d), direction d in degrees
 * with y growing downwards, kept inside an optional bounding area. The normal phase moves it
 * (not while the game is paused); the fade-out phase does not, subclasses move there themselves.
 */
public class Sprite extends SceneElement {
    private float speed = 0f;
    private float direction = 0f;
    private boolean moving = false;
    private SceneElement parent = null;
    private RectF boundingArea = null;
    private PointF adaptSize = null;

    public Sprite() {
    }

    /** Speed in game units per second. */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /** Direction in degrees as given. */
    public void setDirection(float degrees) {
        direction = degrees;
    }

    public float getDirection() {
        return direction;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    /** Remembers the element that created this sprite (the shooter of a shot). */
    public void setParent(SceneElement parent) {
        this.parent = parent;
    }

    public SceneElement getParent() {
        return parent;
    }

    /** Area the sprite is kept in while moving; null means unbounded. The area is not modified. */
    public void setBoundingArea(RectF area) {
        boundingArea = area;
    }

    /** Size used to keep the sprite inside its bounding area; null uses the sprite's size. */
    protected void setAdaptSize(PointF size) {
        adaptSize = size;
    }

    /**
     * Clamps pos in place so that a box of the given size centred on it lies inside area.
     * Returns true when pos was changed.
     */
    protected boolean adaptToArea(PointF pos, RectF area, PointF size) {
        // Half extents are capped at half the area, so a box larger than the area is centred
        // rather than given crossed limits; area 0..100 wide, width 40 and x 95 give hw 20 and x
        // 80, while width 150 gives hw 50 and x 50.
        float hw = Math.min(size.x / 2, area.width() / 2), hh = Math.min(size.y / 2, area.height() / 2);
        float x = Math.max(area.left + hw, Math.min(area.right - hw, pos.x));
        float y = Math.max(area.top + hh, Math.min(area.bottom - hh, pos.y));
        boolean changed = x != pos.x || y != pos.y;
        pos.set(x, y);
        return changed;
    }

    /** Clamps pos in place into area. */
    protected boolean adaptToArea(PointF pos, RectF area) {
        // A zero size clamps the point itself into the area.
        return adaptToArea(pos, area, new PointF());
    }

    /** One movement step; calls collideWall() when the bounding area stops the sprite. */
    public void move(double seconds) {
        double d = direction * Math.PI / 180.0;
        // Degrees become radians before the offset; speed 100 at 90 degrees over 0.5 s moves by
        // (0, 50).
        getPosition().offset((float) (speed * seconds * Math.cos(d)), (float) (speed * seconds * Math.sin(d)));
        // The local copy keeps one area for both the null check and the clamp.
        RectF area = boundingArea;
        if (area != null && adaptToArea(getPosition(), area, adaptSize != null ? adaptSize : getSize()))
            collideWall();
    }

    /** Called when the sprite hits its bounding area. */
    public void collideWall() {
    }

    @Override
    public void gameStepOperate(double seconds) {
        super.gameStepOperate(seconds);
        // A missing game state counts as not paused.
        if (moving && !(BaseGame.state() != null && BaseGame.state().isGamePaused()))
            move(seconds);
    }
}
