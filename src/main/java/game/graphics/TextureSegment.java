/*
 * Defines every texture segment as a constant built from one or more TextureLayer records and an
 * optional pivot. getLayers and the pivot getters only return what the constructor stored. The
 * constructor that takes only layers delegates with pivot (0, 0), so only constants that pass two
 * leading floats turn about some other point. L is a short factory that keeps each table entry on
 * one line, and legLayers builds a fresh three-layer array for every leg constant.
 */
package game.graphics;

import cz.broukpytlik.core.R;

import display.gl.MultisegmentTexture.TextureLayer;

import static game.graphics.ColorCategory.BORDER_WHITE;
import static game.graphics.ColorCategory.INSIDE_BLACK;
import static game.graphics.ColorCategory.LEGS;
import static game.graphics.ColorCategory.PRIMARY_COLOR;
import static game.graphics.ColorCategory.REFLEXION;
import static game.graphics.ColorCategory.SECONDARY_COLOR;
import static game.graphics.ColorCategory.TERTIARY_COLOR;

/**
 * The segments of both games' multisegment textures. Each carries its layers (drawable, colour
 * category, centre and size in units of the texture size, centred, y down) and the pivot its
 * changing rotation and scale turn about. Creatures face up (−y) at rotation 0.
 * Leg segments have three layers anchored at the start of their local y axis (independent
 * placement); corona multi segments have two layers (the element templates).
 */
public enum TextureSegment implements ITextureSegment {
    // Seattle
    PANZER(L(R.drawable.seg_panzer, PRIMARY_COLOR, 0, 0, 1, 0.44f)),
    /**
     * L takes drawable, category, centre x, centre y, width and height in that order. Here the
     * layer is centred, spans the full width, and is 0.27 high, so it reaches from y −0.135 to
     * 0.135.
     */
    UBOAT(L(R.drawable.seg_uboat, PRIMARY_COLOR, 0, 0, 1, 0.27f)),

    MOUCHA_0_TELO_P(L(R.drawable.seg_moucha_0_telo_p, PRIMARY_COLOR, 0, 0, 0.3f, 0.32f)),
    /**
     * The pivot (0, 0.05) lies just behind the body centre. The layer centred at y 0.24 with
     * height 0.38 spans 0.05 to 0.43, so it begins exactly at the pivot and turns or stretches
     * from its front edge.
     */
    MOUCHA_1_TELO_Z(0, 0.05f, L(R.drawable.seg_moucha_1_telo_z, TERTIARY_COLOR, 0, 0.24f, 0.3f, 0.38f)),
    MOUCHA_2_HLAVA(L(R.drawable.seg_moucha_2_hlava, PRIMARY_COLOR, 0, -0.2f, 0.24f, 0.16f)),
    MOUCHA_2_TAP(L(R.drawable.seg_moucha_2_tap, INSIDE_BLACK, 0, -0.3f, 0.06f, 0.08f)),
    /**
     * The wing layer is 0.3 wide and centred at x −0.24, so it spans −0.39 to −0.09. The pivot at
     * x −0.06 sits just inside its inner edge, so a rotation swings the wing about its root. The
     * right wing mirrors this by the sign of x.
     */
    MOUCHA_KRIDLO_L(-0.06f, -0.02f, L(R.drawable.seg_moucha_kridlo_l, SECONDARY_COLOR, -0.24f, 0.14f, 0.3f, 0.42f)),
    MOUCHA_KRIDLO_P(0.06f, -0.02f, L(R.drawable.seg_moucha_kridlo_p, SECONDARY_COLOR, 0.24f, 0.14f, 0.3f, 0.42f)),
    /**
     * All six leg constants get separate arrays with identical drawables and geometry, so they
     * differ only in identity.
     */
    MOUCHA_NOHA_1_L(legLayers()),
    MOUCHA_NOHA_2_L(legLayers()),
    MOUCHA_NOHA_3_L(legLayers()),
    MOUCHA_NOHA_1_P(legLayers()),
    MOUCHA_NOHA_2_P(legLayers()),
    MOUCHA_NOHA_3_P(legLayers()),

    KOMAR_0_TELO_P(L(R.drawable.seg_komar_0_telo_p, PRIMARY_COLOR, 0, 0, 0.2f, 0.26f)),
    /** Short: the mosquito stretches it four times along y from its pivot. */
    KOMAR_1_TELO_Z(0, 0.11f, L(R.drawable.seg_komar_1_telo_z, TERTIARY_COLOR, 0, 0.16f, 0.12f, 0.1f)),
    KOMAR_2_HLAVA(L(R.drawable.seg_komar_2_hlava, PRIMARY_COLOR, 0, -0.17f, 0.14f, 0.12f)),
    KOMAR_2_TAP(L(R.drawable.seg_komar_2_tap, INSIDE_BLACK, 0, -0.3f, 0.03f, 0.16f)),
    KOMAR_KRIDLO_L(-0.05f, -0.05f, L(R.drawable.seg_komar_kridlo_l, SECONDARY_COLOR, -0.18f, 0.08f, 0.14f, 0.36f)),
    KOMAR_KRIDLO_P(0.05f, -0.05f, L(R.drawable.seg_komar_kridlo_p, SECONDARY_COLOR, 0.18f, 0.08f, 0.14f, 0.36f)),

    MEDUZA_KLOBOUK(L(R.drawable.seg_meduza_klobouk, PRIMARY_COLOR, 0, -0.15f, 0.8f, 0.5f)),
    MEDUZA_ZAHADLA(L(R.drawable.seg_meduza_zahadla, SECONDARY_COLOR, 0, 0.12f, 0.6f, 0.15f)),
    /**
     * The tentacle layer is 0.5 high and centred at y 0.33, so its top end lies at y 0.08. The
     * pivot (−0.15, 0.08) is that top end, and rotation swings the tentacles from where they hang.
     */
    MEDUZA_CHAPADLA_0(-0.15f, 0.08f, L(R.drawable.seg_meduza_chapadla_0, TERTIARY_COLOR, -0.15f, 0.33f, 0.12f, 0.5f)),
    MEDUZA_CHAPADLA_1(0.15f, 0.08f, L(R.drawable.seg_meduza_chapadla_1, TERTIARY_COLOR, 0.15f, 0.33f, 0.12f, 0.5f)),

    ALIEN_STEP_1(L(R.drawable.seg_alien_step_1, PRIMARY_COLOR, 0, 0, 1, 0.77f)),
    ALIEN_STEP_2(L(R.drawable.seg_alien_step_2, PRIMARY_COLOR, 0, 0, 1, 0.77f)),

    CORONA_TELO(L(R.drawable.seg_corona_telo, PRIMARY_COLOR, 0, 0, 0.5f, 0.5f)),
    /**
     * The second layer is centred at y −0.04 with height 0.1, spanning −0.09 to 0.01. That lies
     * inside the first layer's −0.1 to 0.1, toward its forward end, and it is drawn on top because
     * layers draw in order.
     */
    CORONA_SPITZ(L(R.drawable.seg_corona_spitz_0, SECONDARY_COLOR, 0, 0, 0.12f, 0.2f),
            L(R.drawable.seg_corona_spitz_1, TERTIARY_COLOR, 0, -0.04f, 0.06f, 0.1f)),
    CORONA_SPITZ_POD(L(R.drawable.seg_corona_spitz_pod_0, SECONDARY_COLOR, 0, 0, 0.1f, 0.16f),
            L(R.drawable.seg_corona_spitz_pod_1, INSIDE_BLACK, 0, -0.03f, 0.05f, 0.08f)),
    /**
     * Both layers share a centre, so the 0.04 BORDER_WHITE dot is drawn over the middle of the
     * 0.08 TERTIARY_COLOR one.
     */
    CORONA_PUNKT(L(R.drawable.seg_corona_punkt_0, TERTIARY_COLOR, 0, 0, 0.08f, 0.08f),
            L(R.drawable.seg_corona_punkt_1, BORDER_WHITE, 0, 0, 0.04f, 0.04f)),

    BONUS_TELO(L(R.drawable.seg_bonus_telo, PRIMARY_COLOR, 0, 0, 1, 1)),
    BONUS_MEDIKIT(L(R.drawable.seg_bonus_medikit, BORDER_WHITE, 0, 0, 0.5f, 0.5f)),
    BONUS_FLEK_1(L(R.drawable.seg_bonus_flek_1, TERTIARY_COLOR, 0, 0, 0.4f, 0.4f)),
    BONUS_FLEK_2(L(R.drawable.seg_bonus_flek_2, TERTIARY_COLOR, 0, 0, 0.4f, 0.4f)),
    BONUS_FLEK_3(L(R.drawable.seg_bonus_flek_3, TERTIARY_COLOR, 0, 0, 0.4f, 0.4f)),
    BONUS_FLEK_4(L(R.drawable.seg_bonus_flek_4, TERTIARY_COLOR, 0, 0, 0.4f, 0.4f)),
    BONUS_FLEK_5(L(R.drawable.seg_bonus_flek_5, TERTIARY_COLOR, 0, 0, 0.4f, 0.4f)),

    /**
     * Five centred single-layer segments. Their size shrinks from 1 to 0.6 in steps of 0.1, and
     * their categories cycle through primary, secondary and tertiary.
     */
    LASER_LIGHTNING_1(L(R.drawable.seg_laser_lightning_1, PRIMARY_COLOR, 0, 0, 1, 1)),
    LASER_LIGHTNING_2(L(R.drawable.seg_laser_lightning_2, SECONDARY_COLOR, 0, 0, 0.9f, 0.9f)),
    LASER_LIGHTNING_3(L(R.drawable.seg_laser_lightning_3, TERTIARY_COLOR, 0, 0, 0.8f, 0.8f)),
    LASER_LIGHTNING_4(L(R.drawable.seg_laser_lightning_4, PRIMARY_COLOR, 0, 0, 0.7f, 0.7f)),
    LASER_LIGHTNING_5(L(R.drawable.seg_laser_lightning_5, SECONDARY_COLOR, 0, 0, 0.6f, 0.6f)),

    RADIOAKTIV(L(R.drawable.seg_radioaktiv, PRIMARY_COLOR, 0, 0, 1, 1)),

    // Berlin
    ZEPPELIN(L(R.drawable.seg_zeppelin, PRIMARY_COLOR, 0, 0, 1, 0.4f)),
    /**
     * The large layer at y −0.1 is 0.8 high and spans −0.5 to 0.3. The small SECONDARY_COLOR layer
     * at 0.42 spans 0.345 to 0.495, below it. BALLON10 and BALLON11 repeat this geometry with
     * other drawables.
     */
    BALLON00(L(R.drawable.seg_ballon00, PRIMARY_COLOR, 0, -0.1f, 0.8f, 0.8f)),
    BALLON01(L(R.drawable.seg_ballon01, SECONDARY_COLOR, 0, 0.42f, 0.2f, 0.15f)),
    BALLON10(L(R.drawable.seg_ballon10, PRIMARY_COLOR, 0, -0.1f, 0.8f, 0.8f)),
    BALLON11(L(R.drawable.seg_ballon11, SECONDARY_COLOR, 0, 0.42f, 0.2f, 0.15f)),

    CHODEC0(L(R.drawable.seg_chodec0, PRIMARY_COLOR, 0, 0, 0.4f, 1)),
    CHODEC1(L(R.drawable.seg_chodec1, PRIMARY_COLOR, 0, 0, 0.4f, 1)),
    CHODEC2(L(R.drawable.seg_chodec2, PRIMARY_COLOR, 0, 0, 0.4f, 1)),
    CHODEC3(L(R.drawable.seg_chodec3, PRIMARY_COLOR, 0, 0, 0.4f, 1)),
    KOLO0(L(R.drawable.seg_kolo0, PRIMARY_COLOR, 0, 0, 1, 0.7f)),
    KOLO1(L(R.drawable.seg_kolo1, PRIMARY_COLOR, 0, 0, 1, 0.7f)),

    AUTO00(L(R.drawable.seg_auto00, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO01(L(R.drawable.seg_auto01, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO02(L(R.drawable.seg_auto02, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO03(L(R.drawable.seg_auto03, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO10(L(R.drawable.seg_auto10, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO11(L(R.drawable.seg_auto11, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO12(L(R.drawable.seg_auto12, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO13(L(R.drawable.seg_auto13, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO20(L(R.drawable.seg_auto20, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO21(L(R.drawable.seg_auto21, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO22(L(R.drawable.seg_auto22, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO23(L(R.drawable.seg_auto23, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO30(L(R.drawable.seg_auto30, PRIMARY_COLOR, 0, 0, 1, 0.5f)),
    AUTO40(L(R.drawable.seg_auto40, PRIMARY_COLOR, 0, 0, 1, 0.45f)),
    AUTO50(L(R.drawable.seg_auto50, PRIMARY_COLOR, 0, 0, 1, 0.55f)),

    MOTORKA0(L(R.drawable.seg_motorka0, PRIMARY_COLOR, 0, 0, 1, 0.6f)),
    TUKTUK(L(R.drawable.seg_tuktuk, PRIMARY_COLOR, 0, 0, 1, 0.7f)),
    JEZDEC0(L(R.drawable.seg_jezdec0, PRIMARY_COLOR, 0, 0, 0.8f, 1)),
    JEZDEC1(L(R.drawable.seg_jezdec1, PRIMARY_COLOR, 0, 0, 0.8f, 1)),
    WAGEN0(L(R.drawable.seg_wagen0, PRIMARY_COLOR, 0, 0, 1, 0.6f)),
    WAGEN1(L(R.drawable.seg_wagen1, PRIMARY_COLOR, 0, 0, 1, 0.6f)),
    WAGEN2(L(R.drawable.seg_wagen2, PRIMARY_COLOR, 0, 0, 1, 0.6f)),
    WAGEN3(L(R.drawable.seg_wagen3, PRIMARY_COLOR, 0, 0, 1, 0.6f)),
    VELOCIPED0(L(R.drawable.seg_velociped0, PRIMARY_COLOR, 0, 0, 1, 0.8f)),
    VELOCIPED1(L(R.drawable.seg_velociped1, PRIMARY_COLOR, 0, 0, 1, 0.8f)),

    /** Construction phases of a mast: cumulative parts of one picture. */
    STOZAR00(L(R.drawable.seg_stozar00, PRIMARY_COLOR, 0, 0.35f, 0.5f, 0.3f)),
    /**
     * The phases stack toward −y. STOZAR00 spans y 0.2 to 0.5, this one −0.1 to 0.2, and STOZAR02
     * −0.4 to −0.1. STOZAR03 is a thin bar from −0.34 to −0.26 that overlaps STOZAR02.
     */
    STOZAR01(L(R.drawable.seg_stozar01, PRIMARY_COLOR, 0, 0.05f, 0.35f, 0.3f)),
    STOZAR02(L(R.drawable.seg_stozar02, SECONDARY_COLOR, 0, -0.25f, 0.25f, 0.3f)),
    STOZAR03(L(R.drawable.seg_stozar03, TERTIARY_COLOR, 0, -0.3f, 0.8f, 0.08f)),
    STOZAR10(L(R.drawable.seg_stozar10, PRIMARY_COLOR, 0, 0.35f, 0.5f, 0.3f)),
    STOZAR11(L(R.drawable.seg_stozar11, PRIMARY_COLOR, 0, 0.05f, 0.35f, 0.3f)),
    STOZAR12(L(R.drawable.seg_stozar12, SECONDARY_COLOR, 0, -0.25f, 0.25f, 0.3f)),
    STOZAR13(L(R.drawable.seg_stozar13, REFLEXION, 0, -0.3f, 0.8f, 0.08f)),

    /** Nuclear plant phases; the primary and secondary layers form the smoke mask. */
    PLANT00(L(R.drawable.seg_plant00, PRIMARY_COLOR, 0, 0.4f, 1, 0.2f)),
    PLANT01(L(R.drawable.seg_plant01, PRIMARY_COLOR, -0.25f, 0.15f, 0.35f, 0.35f)),
    PLANT02(L(R.drawable.seg_plant02, SECONDARY_COLOR, 0.25f, 0.05f, 0.35f, 0.55f)),
    PLANT03(L(R.drawable.seg_plant03, SECONDARY_COLOR, 0, 0.1f, 0.2f, 0.45f)),
    PLANT04(L(R.drawable.seg_plant04, TERTIARY_COLOR, -0.4f, 0, 0.08f, 0.6f)),
    PLANT05(L(R.drawable.seg_plant05, REFLEXION, -0.25f, 0.15f, 0.2f, 0.08f)),
    /** Refinery phases. */
    PLANT10(L(R.drawable.seg_plant10, PRIMARY_COLOR, 0, 0.4f, 1, 0.2f)),
    PLANT11(L(R.drawable.seg_plant11, PRIMARY_COLOR, -0.25f, 0.25f, 0.3f, 0.2f)),
    PLANT12(L(R.drawable.seg_plant12, SECONDARY_COLOR, 0.1f, 0.05f, 0.12f, 0.6f)),
    PLANT13(L(R.drawable.seg_plant13, SECONDARY_COLOR, 0.35f, 0, 0.08f, 0.7f)),
    PLANT14(L(R.drawable.seg_plant14, TERTIARY_COLOR, 0, 0.2f, 0.8f, 0.05f)),

    /**
     * The mast is 0.06 wide and spans y −0.1 to 0.5, so its top meets the rotor hub at VETRAK01's
     * pivot y of −0.1.
     */
    VETRAK00(L(R.drawable.seg_vetrak00, PRIMARY_COLOR, 0, 0.2f, 0.06f, 0.6f)),
    /** Rotor, centred on its hub (the pivot). */
    VETRAK01(0, -0.1f, L(R.drawable.seg_vetrak01, SECONDARY_COLOR, 0, -0.1f, 0.6f, 0.6f));

    /**
     * getLayers returns this very array, so every caller shares the same instance.
     */
    private final TextureLayer[] layers;
    private final float pivotX;
    private final float pivotY;

    TextureSegment(TextureLayer... layers) {
        this(0, 0, layers);
    }

    TextureSegment(float pivotX, float pivotY, TextureLayer... layers) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.layers = layers;
    }

    /**
     * Only wraps the TextureLayer constructor so that each table entry stays short. It keeps the
     * constructor's argument order.
     */
    private static TextureLayer L(int drawable, IColorCategory category, float cx, float cy, float w, float h) {
        return new TextureLayer(drawable, category, cx, cy, w, h);
    }

    /**
     * Base→knee, knee→joint, joint→foot: strips of full texture height starting at local y 0.
     */
    private static TextureLayer[] legLayers() {
        // Centre y 0.5 with height 1 places each strip from local y 0 to 1, so it starts at the
        // segment origin and grows along +y. A new array per call keeps the six leg constants from
        // sharing one.
        return new TextureLayer[]{
                L(R.drawable.seg_noha_0, LEGS, 0, 0.5f, 1, 1),
                L(R.drawable.seg_noha_1, LEGS, 0, 0.5f, 1, 1),
                L(R.drawable.seg_noha_2, LEGS, 0, 0.5f, 1, 1)};
    }

    @Override
    public TextureLayer[] getLayers() {
        return layers;
    }

    @Override
    public float getPivotX() {
        return pivotX;
    }

    @Override
    public float getPivotY() {
        return pivotY;
    }
}
