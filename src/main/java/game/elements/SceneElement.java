/*
 * Keeps the drawable state of a scene element and maps it onto a GLTexture each frame. gameStep()
 * advances the spin, the orbit around a centre and the flutter clock, then hands on to the
 * inherited life cycle. render() draws the element through renderSelf() and afterwards its
 * renderable children in priority order. Position and size are live PointF objects shared with
 * callers; the flutter offset goes only into a separate draw position, so the stored position
 * stays the logical one. The children list has its own lock because adding and drawing use it
 * separately.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTexture;

import game.RenderableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An element drawn with a GL element: position (centre) and size in game units, rotation, flips,
 * colour and alpha, an optional spin, orbit and flutter, and renderable children drawn after it.
 */
public class SceneElement extends Element implements RenderableObject {
    private final PointF position = new PointF();
    private final PointF size = new PointF();
    /**
     * Scratch point reused by renderSelf() to hold the position plus the flutter offset, without
     * changing position or allocating each frame.
     */
    private final PointF drawPosition = new PointF();
    private int zOrder = 0;
    private float rotation = 0f;
    private float rotationSpeed = 0f;
    private float rotationAcceleration = 0f;
    private boolean centerRotating = false;
    private final PointF rotationCenter = new PointF();
    private float centerRadius = 0f;
    private float centerAngle = 0f;
    private float centerSpeed = 0f;
    private boolean flutter = false;
    /**
     * Flutter parameters: flutterAmplitude is used as the angular speed of the x swing and
     * flutterVelocity as that of the y swing, both in radians per second.
     */
    private float flutterDeltaY, flutterAmplitudeX, flutterPhaseY, flutterPhaseX, flutterAmplitude, flutterVelocity;
    private double flutterTime = 0;
    private boolean flipX = false;
    private boolean flipY = false;
    private int color = 0xFFFFFFFF;
    private float alpha = 1f;
    /**
     * Stays -1 until a parent registers this object with a priority through addRenderableObject().
     */
    private int renderPrio = -1;
    private GLTexture glElement = null;
    private final List<RenderableObject> renderObjects = new ArrayList<>();
    /** Drawn only while set. */
    protected boolean visible = true;

    public SceneElement() {
    }

    /** The live position (centre); movers may keep and change it. */
    public PointF getPosition() {
        return position;
    }

    /** Copies the coordinates into the element's own position object. */
    public void setPosition(PointF p) {
        position.set(p);
    }

    /** The live size (width, height). */
    public PointF getSize() {
        return size;
    }

    /** Copies the values into the element's own size object. */
    public void setSize(PointF s) {
        size.set(s);
    }

    public int getzOrder() {
        return zOrder;
    }

    /** Draw order: higher values are drawn later, on top. */
    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /**
     * Starts a spin: the rotation starts at {@code rotation} and turns by {@code speed} degrees
     * per second; {@code acceleration} (degrees per second squared) raises the spin speed in its
     * own direction.
     */
    public void setRotation(float rotation, float speed, float acceleration) {
        this.rotation = rotation;
        rotationSpeed = speed;
        rotationAcceleration = acceleration;
    }

    /** True while a spin is set. */
    public boolean isRotating() {
        return rotationSpeed != 0f;
    }

    /** The angle used for drawing; subclasses add their effects. */
    public float getRenderRotation() {
        return rotation;
    }

    /**
     * Makes the element orbit around (cx, cy) at its current distance from it, starting at the
     * angle {@code phase} (radians) and turning by {@code speed} radians per second (signed).
     */
    public void setCenterRotation(float cx, float cy, float phase, float speed) {
        rotationCenter.set(cx, cy);
        // The radius is fixed here from the current position, so place the element before starting
        // the orbit; a position on the centre gives radius 0 and the element stays there.
        centerRadius = (float) Math.hypot(position.x - cx, position.y - cy);
        centerAngle = phase;
        centerSpeed = speed;
        centerRotating = true;
    }

    /**
     * Starts a gentle floating of the drawn position: y swings by deltaY at floatVelocity and x
     * by amplitudeX at floatAmplitude radians per second, from the given phases (radians).
     */
    public void initFlutterEffect(float deltaY, float amplitudeX, float phaseY, float phaseX,
                                  float floatAmplitude, float floatVelocity) {
        flutterDeltaY = deltaY;
        flutterAmplitudeX = amplitudeX;
        flutterPhaseY = phaseY;
        flutterPhaseX = phaseX;
        flutterAmplitude = floatAmplitude;
        flutterVelocity = floatVelocity;
        // Restarting the clock puts both swings back at their given phases.
        flutterTime = 0;
        flutter = true;
    }

    public boolean getFlipX() {
        return flipX;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public int getColor() {
        return color;
    }

    /** ARGB tint; the default is opaque white. */
    public void setColor(int argb) {
        color = argb;
    }

    public float getAlpha() {
        return alpha;
    }

    /** Opacity 0..1; drawn with alpha times the fade alpha. */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public GLTexture getGlElement() {
        return glElement;
    }

    public void setGlElement(GLTexture glElement) {
        this.glElement = glElement;
    }

    /** Name of the GL element for logs, or null without one. */
    public String getGlName() {
        return glElement == null ? null : glElement.name;
    }

    @Override
    public int getRenderPrio() {
        return renderPrio;
    }

    @Override
    public void setRenderPrio(int prio) {
        renderPrio = prio;
    }

    /** Registers o to be drawn after this element, lower priorities first. */
    public void addRenderableObject(RenderableObject o, int prio) {
        o.setRenderPrio(prio);
        synchronized (renderObjects) {
            int i = 0;
            // Inserts after every entry with the same or a lower priority, so equal priorities
            // keep their insertion order; with priorities [1, 3, 3] a new 3 goes to index 3 and a
            // new 2 to index 1.
            while (i < renderObjects.size() && renderObjects.get(i).getRenderPrio() <= prio)
                i++;
            renderObjects.add(i, o);
        }
    }

    /**
     * Hook to prepare rendering. The GL element itself uploads lazily on its first draw on the GL
     * thread, so the base has nothing to prepare.
     */
    public void initRendering() {
    }

    /** Hook to release what initRendering prepared. */
    public void deinitRendering() {
    }

    /** Advances spin, orbit and flutter, then the element life cycle. */
    @Override
    public void gameStep(double seconds) {
        if (rotationSpeed != 0f) {
            // The acceleration is applied along the sign of the current speed, so it changes
            // clockwise and counterclockwise spins alike; the remainder keeps the angle within
            // (-360, 360), e.g. rotation 350 at 30 deg/s over 0.5 s gives 365 % 360 = 5.
            rotationSpeed += Math.signum(rotationSpeed) * rotationAcceleration * (float) seconds;
            rotation = (rotation + rotationSpeed * (float) seconds) % 360f;
        }
        if (centerRotating) {
            // The orbit overwrites the position each step from centre, radius and angle; radius 10
            // at angle 0 with speed PI/2 reaches (cx, cy + 10) after one second.
            centerAngle += centerSpeed * (float) seconds;
            position.set(rotationCenter.x + centerRadius * (float) Math.cos(centerAngle),
                    rotationCenter.y + centerRadius * (float) Math.sin(centerAngle));
        }
        // Only the clock advances here; renderSelf() turns it into an offset at draw time.
        if (flutter)
            flutterTime += seconds;
        super.gameStep(seconds);
    }

    /** Draws the element and then its renderable children, unless it is hidden. */
    @Override
    public void render() {
        if (!visible)
            return;
        renderSelf();
        RenderableObject[] children;
        synchronized (renderObjects) {
            // The children are copied under the lock and the copy is drawn, so a child added while
            // drawing neither waits on nor disturbs the loop.
            children = renderObjects.toArray(new RenderableObject[0]);
        }
        for (RenderableObject o : children)
            o.render();
    }

    /** Draws only the element's own GL element with the current state (no children). */
    public void renderSelf() {
        // A local copy keeps the texture used for this draw fixed even if setGlElement() runs
        // meanwhile.
        GLTexture t = glElement;
        if (t == null)
            return;
        try {
            // The draw position restarts from the logical position every frame, so flutter offsets
            // never accumulate.
            drawPosition.set(position);
            if (flutter) {
                drawPosition.x += flutterAmplitudeX * (float) Math.sin(flutterPhaseX + flutterTime * flutterAmplitude);
                drawPosition.y += flutterDeltaY * (float) Math.sin(flutterPhaseY + flutterTime * flutterVelocity);
            }
            t.setPosition(drawPosition.x, drawPosition.y);
            t.setScale(size.x, size.y);
            t.setRotation(getRenderRotation());
            t.setFlip(flipX, flipY);
            t.setColor(color);
            // The element's own alpha is multiplied by the inherited fade alpha, so both apply at
            // once.
            t.setAlpha(alpha * getFadeAlpha());
            t.render();
        } catch (Exception e) {
            // Errors are logged and swallowed, so render() still goes on to draw the children.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SceneElement.renderSelf(%s) err=%s", getName(), e.getMessage()), true);
        }
    }
}
