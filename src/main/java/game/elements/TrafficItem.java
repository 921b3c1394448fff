/*
 * A single moving traffic sprite owned by a Traffic pool. It carries its Type and Category, a size
 * derived from a standard size, zoom and vertical scale, a segmented texture whose segments are
 * shown in turn as animation, and an optional entry sound. When it enters the scene, it plays its
 * sound with fading over the mover's time to live. When it is removed, it pauses the sound and
 * tells its parent Traffic to drop it from the counts. A texture must be set before anything that
 * scales segments runs, and the traffic mover must be set before adding the item if a sound is
 * set.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.BaseGame;
import game.BerlinGame;
import game.graphics.ColorCategory;
import game.graphics.MultitexColorizer;
import game.movement.FlutterMover;
import game.movement.TrafficMover;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import media.MediaManager.Media;

public class TrafficItem extends SceneElement {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * The fade length is the mover's time to live converted from seconds to milliseconds. The
     * start time is kept only to log the played duration on removal.
     */
    @Override public void onAdd() {
        super.onAdd();
        if (media != null) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "%s TrafficItem.onAdd() %s %.1f", dateFormat.format(new Date()), getName(), trafficMover.getTimeToLive()));
            mediaStartTime = System.currentTimeMillis();
            BaseGame.mediaManager().playWithFading(media, (int) (1000 * trafficMover.getTimeToLive()));
        }
    }
    @Override public void onRemove() {
        super.onRemove();
        // Keeps the parent's items set and category counts in step with what is in the scene.
        if (parent != null) parent.removeItem(this);
        if (media != null) {
            double dur = (System.currentTimeMillis() - mediaStartTime) / 1000.;
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "%s TrafficItem.onRemove() %s played duration=%.1f", dateFormat.format(new Date()), getName(), dur));
            BaseGame.mediaManager().pause(media);
        }
    }

    /**
     * Pushes the three colors of the current triple to the texture, plus two fixed colors that do
     * not come from the triple.
     */
    MultitexColorizer colorizer = new MultitexColorizer() {
        @Override
        public void updateColor() {
            TrafficItem.this.texture.setColor(ColorCategory.PRIMARY_COLOR, getPrimary());
            TrafficItem.this.texture.setColor(ColorCategory.SECONDARY_COLOR, getSecondary());
            TrafficItem.this.texture.setColor(ColorCategory.TERTIARY_COLOR, getTertiary());
            TrafficItem.this.texture.setColor(ColorCategory.INSIDE_BLACK, 0xff << 24);
            TrafficItem.this.texture.setColor(ColorCategory.REFLEXION, 0xc000ffff);
        }
    };

    public void setColorTriple(int c1, int c2, int c3){
        colorizer.setColorTriple(c1,c2,c3);
    }

    public enum Category {
        NONE(0, "NOTHING"),
        LAND(1, "LAND"),
        AIR(2, "AIR");
        private final int value; private final String name;
        private Category(int value, String name){this.value=value;this.name=name;}
    }
    /**
     * Per-type data: the category, which drives spawn delays and quotas; the size, which
     * setTexture passes to the texture; and yFactor and zOrder, which are exposed through getters.
     */
    public enum Type {
        NOTHING(0,"NOTHING", Category.NONE,     0,   1f,0),
        CHODEC(1, "CHODEC",  Category.LAND,     40, 1.7f,2),
        KOLO(2,   "KOLO",    Category.LAND,     40, 0.8f,4),
        MOTORKA(2,"MOTORKA",Category.LAND,     51, 0.8f,4),
        TUKTUK(2, "TUKTUK", Category.LAND,     52, 1.0f,4),
        AUTO(3,   "AUTO",    Category.LAND,     70, 0.7f,3),
        AUTOBUS(4,"AUTOBUS",Category.LAND,     90, 0.8f,3),
        TATRA(5,  "TATRA",  Category.LAND,    133, 0.8f,3),
        JEZDEC(6, "JEZDEC",  Category.LAND,     37, 1.0f,4),
        POVOZ(7,  "POVOZ",   Category.LAND,    100, 0.5f,4),
        VELOCIPED(8,"VELOCIPED",Category.LAND,51, 1.0f,4),

        BALON(9,      "BALON",       Category.AIR,  100, 1.17f,17),
        ZEPPELIN(10,  "ZEPPELIN",    Category.AIR,  240, 0.23f,23),
        ZEPPELIN_GROSS(11,"ZEPPELIN-GROSS", Category.AIR, 420, 0.23f,27);
        private final int value; private final String name;
        private final Category category; private final float size;
        private float yFactor; private int zOrder;
        private Type(int value, String name, Category category, float size, float yFactor, int zOrder){
            this.value=value;this.name=name;this.category=category;this.size=size;this.yFactor=yFactor;this.zOrder=zOrder;
        }
        public Category getCategory(){return this.category;}
        public float getSize(){return this.size;}
        public float getyFactor() {return yFactor;}
        public int getzOrder() {return zOrder;}
    }

    Traffic parent = null;   // pro ktery prostredek doravy (Traffic) je (peso, autobus, ...)
    private float speed = 27;
    private final Type type;
    private final Category category;
    double phase = 0;
    private float zoom = 1;
    /**
     * The element name is the constant identifier from Enum.name(), for example ZEPPELIN_GROSS,
     * not the private name string such as ZEPPELIN-GROSS.
     */
    public TrafficItem(Type type, Traffic parent) {
        super();
        this.type = type;
        this.category = type.getCategory();
        setName(type.name());
        this.parent = parent;
    }

    public Type getType() { return type; }
    public Category getCategory() { return category; }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    /**
     * Width becomes standard width × zoom, and height becomes standard height × zoom × scaleY. For
     * example, standard 40×20, zoom 2 and scaleY 1.1 give 80×44.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
        getSize().set(standardSize.x * zoom, zoom * standardSize.y * scaleY);
    }

    private PointF standardSize = new PointF();
    /**
     * Uses the same formula as setZoom, applied to the new standard size.
     */
    public void setStandardSize(float w, float h) {
        standardSize.x = w;
        standardSize.y = h;
        getSize().set(zoom * standardSize.x, zoom * standardSize.y * scaleY);
    }

    private MultisegmentTexture texture = null;
    public MultisegmentTexture getTexture() { return texture; }

    /**
     * The texture is stored before setScaleY runs, because setScaleY reads it back through
     * getTexture. The texture width starts as the type's size, and the vertical scale is reset to
     * 1.
     */
    public void setTexture(MultisegmentTexture texture) {
        setGlElement(texture);
        this.texture = texture;
        texture.setSize(type.getSize());
        setScaleY(1f);
    }

    /**
     * Vertical stretch factor, where 1 means unstretched; it is also applied to every texture
     * segment.
     */
    float scaleY = 1;

    /**
     * The frequency is scaled by a random factor in [1, 1.3), and segment and series get random
     * offsets in [0.23, 0.36) and [0.37, 0.64). Each step, the mover's x offset becomes the
     * rotation and its y offset plus 1 becomes the vertical scale, so a zero offset means no
     * stretch. The texture must already be set, because setScaleY walks its segments.
     */
    public void initFlutter(float amplitude, float freqX, float segment, float series){
        FlutterMover rotMover =
                new FlutterMover(amplitude, freqX * (0.3f* CoreApplication.rand.nextFloat() + 1), 0, 0, segment + 0.23f + 0.13f*CoreApplication.rand.nextFloat(), series + 0.37f + 0.27f* CoreApplication.rand.nextFloat()){
                    @Override
                    public void gameStep(double elapsedSeconds) {
                        super.gameStep(elapsedSeconds);
                        TrafficItem.this.setRotation(getDeltaPosition().x);
                        TrafficItem.this.setScaleY(getDeltaPosition().y + 1);
                    }
                }
                ;
        addGameStepObject(rotMover, -1);
    }

    /**
     * Height is recomputed as standard height × zoom × scaleY, and every texture segment gets
     * vertical scale scaleY.
     */
    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        getSize().y = zoom * standardSize.y * scaleY;
        for (MultisegmentTexture.SegmentInfo segment : getTexture().getSegments())
            segment.setChangingScale(1, scaleY);
    }

    /**
     * Must be set before the item enters the scene when a sound is set, because onAdd reads its
     * time to live.
     */
    TrafficMover trafficMover = null;
    public void setTrafficMover(TrafficMover trafficMover){
        this.trafficMover = trafficMover;
    }
    /**
     * Null means the item enters silently.
     */
    private Media media = null;
    public void playSoundOnEnter(Media media) {
        this.media = media;
    }
    double mediaStartTime = 0;


    @Override
    public void renderSelf(){
        // Render errors are logged and swallowed, so one failing item does not stop the frame.
        // Each frame, the texture width is synced to the element's current width, which setZoom
        // and setStandardSize maintain.
        try {
            if (texture != null) {
                texture.setSize(getSize().x);
                prepareRender();
                colorizer.updateColor();
            }
            super.renderSelf();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Structure.renderSelf() %s gl.name=%s err=%s",
                    getName(), getGlName(), e.getMessage()));
        }
    }
    @Override public void render() {
        super.render();
    }

    private void prepareRender() {
    }
    @Override
    public void gameStep(double elapsedSeconds) {
        // Only some types animate. AUTO and POVOZ take 1 s per cycle, CHODEC, KOLO, VELOCIPED and
        // JEZDEC take 0.7 s, and AUTOBUS and TATRA take 1.5 s. Any other type, or a missing
        // texture, leaves period at 0 and the segments unchanged.
        if (BerlinGame.state().isGamePaused()) return;
        super.gameStep(elapsedSeconds);
        float period = 0;
        if (getTexture() != null) switch (getType()) {
            case AUTO: case POVOZ: period = 1; break;
            case CHODEC: case KOLO: case VELOCIPED: case JEZDEC: period = 0.7f; break;
            case AUTOBUS: case TATRA: period = 1.5f; break;
        }
        if (period > 0) {
            // faze animace: jeden cyklus vsech segmentu za dobu period
            phase += elapsedSeconds / period;
            TreeSet<MultisegmentTexture.SegmentInfo> segms = getTexture().getSegments();
            int count = segms.size();
            int stage = 0;
            for (MultisegmentTexture.SegmentInfo segm : segms) {
                // Exactly one segment, in the TreeSet's order, is visible: index floor(phase ×
                // count) mod count. For example, period 0.7, 4 segments and 0.35 s elapsed give
                // phase 0.5 and index 2, the third segment. With no segments, the loop body never
                // runs.
                segm.setVisible(stage == (int) (phase * count) % count);
                stage++;
            }
        }
    }

}
