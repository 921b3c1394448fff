/*
 * Exercises the GL texture classes under Robolectric, where GLES20 calls do nothing, so only
 * Java-side state can be checked. It covers the order and lookup of segments in a multisegment
 * texture, the size a bitmap texture takes from its drawable, and the per-segment settings of a
 * corona texture after a render. The draw test runs the static surface and frame calls before it
 * builds or renders any texture, and passes as long as nothing throws.
 */
package display.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.BitmapFactory;

import cz.broukpytlik.seattleproject.R;

import game.graphics.CoronaTexture;
import game.graphics.TextureSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Segment bookkeeping of multisegment textures, bitmap textures from resources, and drawing
 * without a crash (GLES20 does nothing under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class TextureTest {
    /**
     * Robolectric's application context resolves R.drawable.herz against the app's packaged
     * resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void segmentsKeepAppendOrderAndMissingOneIsNull() {
        MultisegmentTexture t = new MultisegmentTexture(context).name("chodec")
                .appendSegment(TextureSegment.CHODEC2)
                .appendSegment(TextureSegment.CHODEC0)
                .appendSegment(TextureSegment.CHODEC3)
                .appendSegment(TextureSegment.CHODEC1);
        // Each SegmentInfo is mapped back to its TextureSegment, in the order getSegments iterates
        // them.
        Object[] order = t.getSegments().stream().map(MultisegmentTexture.SegmentInfo::getTextureSegment).toArray();
        // The expected order is the append order CHODEC2, 0, 3, 1 and not the enum order, so a
        // container that sorted its segments would fail here.
        assertArrayEquals(new Object[]{TextureSegment.CHODEC2, TextureSegment.CHODEC0, TextureSegment.CHODEC3, TextureSegment.CHODEC1}, order);
        // Indexing the array at 2 checks a single position directly: the third appended segment is
        // CHODEC3.
        assertSame(TextureSegment.CHODEC3, ((MultisegmentTexture.SegmentInfo) t.getSegments().toArray()[2]).getTextureSegment());
        assertNotNull(t.getSegment(TextureSegment.CHODEC0));
        // KOLO0 was never appended, so the lookup yields null rather than throwing.
        assertNull(t.getSegment(TextureSegment.KOLO0));
        assertEquals("chodec", t.name);
    }

    @Test
    public void bitmapTextureHasTheDrawableSize() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills only outWidth and outHeight without
        // allocating pixels, which gives the reference size to compare against.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.herz), null, bounds);
        BitmapTexture t = new BitmapTexture(context, R.drawable.herz).name("herz");
        assertEquals(bounds.outWidth, t.getWidth());
        assertEquals(bounds.outHeight, t.getHeight());
        // A delta of 0 requires the first drawn-size component to equal the width exactly.
        assertEquals(t.getWidth(), t.drawnSize()[0], 0);
    }

    @Test
    public void texturesDrawWithoutGlErrors() {
        // Surface creation, a 1000 by 690 surface change and beginFrame run in that order before
        // anything renders.
        GLTexture.onSurfaceCreated();
        GLTexture.onSurfaceChanged(1000, 690);
        GLTexture.beginFrame();
        CoronaTexture corona = new CoronaTexture(context).name("korona")
                .appendSegment(TextureSegment.CORONA_TELO)
                .appendMultiSegment(TextureSegment.CORONA_SPITZ)
                .appendMultiSegment(TextureSegment.CORONA_SPITZ_POD)
                .appendMultiSegment(TextureSegment.CORONA_PUNKT)
                .setSpitzeZoom(1.23f)
                .addToHelper();
        corona.setSize(100);
        corona.render();
        // CORONA_SPITZ was appended as a multisegment, so its info casts to MultiSegmentInfo;
        // after one render at size 100 it holds 22 textures to render.
        assertEquals(22, ((MultisegmentTexture.MultiSegmentInfo) corona.getSegment(TextureSegment.CORONA_SPITZ)).getTexturesToRender().length);
        // setSpitzeZoom gives 1.23 to the spike segment, while CORONA_PUNKT keeps a zoom of 1, so
        // the zoom is not applied to every multisegment.
        assertEquals(1.23f, corona.getSegment(TextureSegment.CORONA_SPITZ).getZoom(), 0);
        assertEquals(1f, corona.getSegment(TextureSegment.CORONA_PUNKT).getZoom(), 0);
        new GLBall().render();
        GLLine line = new GLLine();
        line.setVertices(0, 0, 10, 10);
        line.render();
        GLVideoTexture video = new GLVideoTexture();
        video.render();
        // deinit follows render on the same video texture.
        video.deinit();
    }
}
