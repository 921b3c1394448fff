/*
 * A projectile sprite carrying damage, colours and a pulsing size. Each gameStep advances its
 * lifetime and derives a zoom that shrinks from 3 to 1 over the first 0.3 s. After that the zoom
 * pulses, and updateShotSize turns it into a direction-dependent width and height. The shot leaves
 * when its damage is used up or it exits the game area. Leaving removes it from the game's shot
 * list; onRemove returns its texture to the sprite factory.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTexture;
import display.gl.MultisegmentTexture;

import game.SeattleGame;
import game.SeattleSpriteFactory;
import game.graphics.ColorCategory;
import game.graphics.CoronaTexture;

import java.util.Locale;

public class Shot extends Sprite implements DamageElement
{
    /**
     * Each entry carries a label, a base power and an ARGB colour.
     */
    public static enum Type
    {
        NOTHING         ("NOTHING", 0f, 0xff000000),
        LASER_ALIEN_1   ("LASER-ALIEN-1", 10f, 0xffC0C0C0),
        LASER_ALIEN_2   ("LASER-ALIEN-2", 20f, 0xfff0f0c0),
        LASER_ALIEN_3   ("LASER-ALIEN-3", 50f, 0xffa03000),

        LASER_1         ("LASER-1", 10f, 0xffC0C0C0),
        LASER_2         ("LASER-2", 20f, 0xFF00FF40),
        LASER_3         ("LASER-3", 33f, 0xFF0080FF),
        LASER_4         ("LASER-3", 44f, 0xFF0080FF),
        PLASMA_1        ("PLASMA-1", 25f, 0xFFFFC000),
        PLASMA_2        ("PLASMA-2", 50f, 0xFFFFFFFF),
        PLASMA_3        ("PLASMA-3", 77f, 0xFFFFFFFF),
        RADIOAKTIV_1    ("RADIOAKTIV-1", 100f, 0xFFFFFF00),

        KORONA_1        ("KORONA-1", 15f, 0xFFC08000),
        KORONA_2        ("KORONA-2", 40f, 0xFFFF0000),
        KORONA_3        ("KORONA-3", 60f, 0xFF00C0C0 );

        private final String name;

        private final float power;

        private final int color;

        private Type(String name, float power, int color)
        {
            this.name = name;
            this.power = power;
            this.color = color;
        }

        public float getPower()
        {
            return power;
        }

        public int getColor() {
            return color;
        }
    }

    private int colPrimary;
    private int colSecondary;
    private int colTertiary;

    /**
     * Seconds since launch; it drives the zoom curve in gameStep.
     */
    private double lifetime = 0.0f;
    private float  damage = 0.0f;
    private PointF shotSize = new PointF(5, 5);
    private final GLTexture texture;

    /**
     * Pulse timing: INITIAL_TIME is the shrink phase length in seconds, PULSING_FREQ counts pulses
     * per second, INITIAL_ZOOM is the starting zoom, and PULSING_ZOOM is the pulse minimum.
     */
    private static   double INITIAL_TIME = 0.3;
    private static   double PULSING_FREQ = 3.0;
    private static   double INITIAL_ZOOM = 3.0;
    private static   double PULSING_ZOOM = .3;

    public Shot(GLTexture texture)
    {
        this.texture=texture;
        setGlElement(texture);

        setName("shot");
        lifetime = 0.0;
    }

    public void setLifetime(double lifetime) {
        this.lifetime = lifetime;
    }

    @Override
    public float getDamage()
    {
        return damage;
    }

    public void setDamage(float damage)
    {
        this.damage = damage;
    }

    @Override
    public void useDamage(float damage)
    {
        // For example, damage 20 minus 25 is clamped to 0 and the shot leaves.
        this.damage -= damage;

        if (this.damage <= 0.0f)
        {
            this.damage = 0.0f;
            this.leave();
        }
    }

    public void updateColor(MultisegmentTexture multisegmentTexture)
    {
        multisegmentTexture.setColor(ColorCategory.PRIMARY_COLOR, colPrimary);
        multisegmentTexture.setColor(ColorCategory.SECONDARY_COLOR, colSecondary);
        multisegmentTexture.setColor(ColorCategory.TERTIARY_COLOR, colTertiary);
        multisegmentTexture.setColor(ColorCategory.BORDER_WHITE, 0xFFFFFFFF);
        multisegmentTexture.setColor(ColorCategory.INSIDE_BLACK, 0xFF000000);
    }

    public void setColor(int colPrimary, int colSecondary, int colTertiary)
    {
        this.colPrimary   = colPrimary;
        this.colSecondary = colSecondary;
        this.colTertiary  = colTertiary;
    }

    public PointF getShotSize()
    {
        return shotSize;
    }

    @Override
    public void gameStepFadeIn(double deltaTime)
    {
        super.gameStepFadeIn(deltaTime);

        updateShotSize(1.0);
    }

    @Override
    public void gameStepFadeOut(double deltaTime)
    {
        // While paused, even the fade-out is frozen.
        if (SeattleGame.state().isGamePaused())
        {
            return;
        }

        // Logged as err=0 when the fade step fails and err=1 when the move fails.
        int phase = 0;
        try {
            super.gameStepFadeOut(deltaTime);

            if (this.isMoving())
            {
                phase = 1;
                move(deltaTime);
            }
        } catch (Exception ex) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "Shot.fadeOut() name=%s err=%d, %s", getName(), phase, ex.getMessage()), true);
        }
    }

    @Override
    public void gameStepOperate(double deltaTime)
    {
        super.gameStepOperate(deltaTime);

        // A shot outside the game area leaves, so it is not tracked once off screen.
        if (!SeattleGame.game().getGameArea().contains(this.getPosition().x, this.getPosition().y))
        {
            leave();
        }
    }

    public void leave()
    {
        elementLeave(1.0);
        SeattleGame.game().removeShot(this);
        setFadeInterval(0.5);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        SeattleSpriteFactory.returnTexture(this.texture);
        SeattleGame.game().removeRenderingElement(this);
    }

    @Override
    public void render() {
        if (texture instanceof MultisegmentTexture)
        {
            // Colours are pushed every frame, so setColor takes effect at the next render.
            updateColor((MultisegmentTexture) texture);
        }

        if (texture instanceof CoronaTexture) {
            ((CoronaTexture) texture).setCoronaRenderParams(0, 0.01745 * getRotation(), 0, 0, 0, 0, 0, 0, 0, 0);
        }

        super.render();
    }

    public void updateShotSize(double zoom)
    {
        // Angles of exactly 45, 135, 225 or 315 degrees count as vertical.
        boolean isHorizontal =
                (getDirection() > -45.0f && getDirection() < 45.0f) ||
                        getDirection() > 315.0f ||
                        (getDirection() > 135.0f && getDirection() < 225.0f);

        // The axis along the flight path never drops below 0.7 × size. For example, a 5×5 shot at
        // zoom 0.5 flying horizontally gets 3.5 × 2.5.
        double scaleX = isHorizontal ?
                (Math.max(zoom, 0.7) * shotSize.y) :
                (zoom * shotSize.x);
        double scaleY = isHorizontal ?
                (zoom * shotSize.x) :
                (Math.max(zoom, 0.7) * shotSize.y);

        getSize().set((float) scaleX, (float) scaleY);
    }

    @Override
    public void gameStep(double deltaTime) {
        super.gameStep(deltaTime);

        lifetime += deltaTime;

        double zoom = 1.0;
        // Linear shrink: at lifetime 0.15, zoom = 1 + 2 × 0.15 / 0.3 = 2.
        if (lifetime < INITIAL_TIME) {
            zoom = 1.0 + (INITIAL_ZOOM - 1.0) * (INITIAL_TIME - lifetime) / INITIAL_TIME;
        } else {
            // The distance of v from the nearest integer is 0–0.5, so zoom runs between 1 and 0.3
            // three times per second. At lifetime ≈ 0.467, v = 0.5 and the zoom is 0.3.
            double v = PULSING_FREQ * (lifetime - INITIAL_TIME);
            double r = Math.round(v);
            zoom = 1.0 - 2*Math.abs(v - r) * (1.0 - PULSING_ZOOM);
        }

        updateShotSize(zoom);
    }

}
