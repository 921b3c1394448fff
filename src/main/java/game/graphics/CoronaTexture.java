package game.graphics;

import android.content.Context;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

/**
  *  Multisegmentova textura korony.
  *
  * Segmenty korony (spicaky, podspicaky, bodky) sa rozmiestnuju po obvode telesa a animuju sa pri kazdom render().
  *
  */
public class CoronaTexture extends MultisegmentTexture {

    /**
     * Same unit as timeFromShooting. The post-shot scale boost in coronaRender falls to zero
     * exactly at this value.
     */
    public static final float SHOT_ZOOMING_TIME = 5.0f;

    private double timeFromShooting = 0;        // zoomovanie textury po vystrele
    private double damageVisualization = 0;     // intenzita vizualizacie poskodenia
    private double killedTime = 0;              // counter zmensovania korony
    private double coronaDirection;             // smer animacie
    private double coronaPhasingAngle;          // posun animacnej fazy #1
    private double coronaPhasingAngle2;         // posun animacnej fazy #2
    private double coronaPulsing;               // pulzovanie textur korony
    private double coronaSpitzAngle;            // vychodzi uhol pre plat spicaky
    private double coronaSpitzPodAngle;         // vychodzi uhol pre podplat spicaky
    private double coronaPunktAngle;            // vychodzi uhol pre plat bodky

    /**
      * Predvolene parametre vytvarania korony.
      */
    private static final int MAX_PUNKTE = 5;
    private static final int MAX_SPITZ = 11;
    private static final int MAX_SPITZP = 7;

    private int maxPunkte;
    private int maxSpitze;
    private int maxSpitzp;

    /**
      * Konstruktor 'default' Textura korony.
      *
      * @param context Android context.
      */
    public CoronaTexture(Context context) {
        this(context, MAX_SPITZ, MAX_SPITZP, MAX_PUNKTE);
    }

    /**
      * Konstruktor s parametrickym nastavenim rozmeru korony.
      *
      * @param context Android context.
      * @param maxSpitze Pocet spicatych kuzielikov v orbite.
      * @param maxSpitzp Pocet spicatych kuzielikov v 'podorbite'.
      * @param maxPunkte Pocet bodiek v orbite.
      */
    public CoronaTexture(Context context, int maxSpitze, int maxSpitzp, int maxPunkte) {
        super(context);
        this.maxSpitze = maxSpitze;
        this.maxSpitzp = maxSpitzp;
        this.maxPunkte = maxPunkte;
    }

    /**
      * Nastavi meno.
      *
      * @param name meno.
      * @return this objekt.
      */
    @Override
    public CoronaTexture name(String name) {
        // The cast relies on the parent returning this instance. The narrowed return type keeps
        // chained calls typed as CoronaTexture.
        return (CoronaTexture) super.name(name);
    }

    /**
      * Proxy pretizeneho rodicovskeho metody addToHelper.
      *
      * @return this objekt.
      */
    @Override
    public CoronaTexture addToHelper() {
        return (CoronaTexture) super.addToHelper();
    }

    /**
      * Prida Segment do texturovej mapy.
      *
      * @param segment Prekryvajuci segment pre vykreslenie.
      * @return this objekt.
      */
    @Override
    public CoronaTexture appendSegment(ITextureSegment segment) {
        return (CoronaTexture) super.appendSegment(segment);
    }

    /**
      * Prida Multi Segment do texturovej mapy.
      *
      * @param segment Multiplikovana textura pre vykrslenie.
      * @return this objekt.
      */
    @Override
    public CoronaTexture appendMultiSegment(ITextureSegment segment) {
        return (CoronaTexture) super.appendMultiSegment(segment);
    }

    /**
      * Nastavi zoom faktor pre plat spicatych kuzielov.
      *
      * @param zoom Zoom faktor.
      * @return this object.
      */
    public CoronaTexture setSpitzeZoom(float zoom) {
        // Only the spike segment is zoomed, and its zoom feeds only the spikes' radial push-out in
        // adjustCoronaTextures. If the segment is missing, nothing changes and this is still
        // returned.
        MultiSegmentInfo spitzeSegment = (MultiSegmentInfo) getSegment(TextureSegment.CORONA_SPITZ);
        if (spitzeSegment != null)
            spitzeSegment.setZoom(zoom);

        return this;
    }

    /**
      * Alokuje textury korony pre dany segment.
      *
      * Kazdy prvok korony sa sklada z dvoch textur (z prvej a druhej vrstvy segmentu).
      *
      * @param segment Konkretny segment na spracovanie.
      * @param length Pocet prvkov v segmente.
      */
    private void generateCoronaTextures(TextureSegment segment, int length) {
        MultiSegmentInfo ssi = (MultiSegmentInfo)getSegment(segment);
        if (ssi == null)
            return;

        ssi.independentTexturePlacement();       // rozmiestnenie textur sa pocita vlastnym sposobom
        // Each element gets two render slots, one per layer. adjustCoronaTextures walks them in
        // the same pairs, so the count used here must match the count passed there.
        ssi.allocMultiTextures(length * 2);

        TextureInfo[] ti = ssi.getTextures();
        // The segment must already hold at least two textures. Indexes 0 and 1 are the layer
        // templates whose layers and colour categories are copied into every element.
        TextureLayer tl0 = ti[0].getTextureLayer();
        TextureLayer tl1 = ti[1].getTextureLayer();

        IColorCategory color0 = tl0.getColorCategory();
        IColorCategory color1 = tl1.getColorCategory();

        // i advances by two per element, giving the order element0-layer0, element0-layer1,
        // element1-layer0, and so on.
        for (int n = 0, i = 0; n < length; ++n) {
            TextureInfo ti0 = new TextureInfo(tl0);
            TextureInfo ti1 = new TextureInfo(tl1);
            ti0.presetPositionRelative = true;
            ti1.presetPositionRelative = true;
            setupTextureColorCategory(color0, ti0);
            setupTextureColorCategory(color1, ti1);
            ssi.getTexturesToRender()[i++] = ti0;
            ssi.getTexturesToRender()[i++] = ti1;
        }
    }

    /**
      * Preset renderovacich parametrov pre danu animaciu.
      *
      * @param info Konkretna textura pre spracovanie.
      * @param angle Uhol pre rotaciu danej textury.
      * @param newX Nove suradnica X.
      * @param newY Nove suradnica Y.
      * @param currentXScale Novy rozmer korony v osi X.
      * @param currentYScale Novy rozmer korony v osi Y.
      */
    private void presetTexture(TextureInfo info, double angle, double newX, double newY, double currentXScale, double currentYScale) {
        info.presetRotation = (float)angle;
        info.presetY = (float)newY;
        info.presetX = (float)newX;
        info.presetScaleY = (float)currentYScale;
        info.presetScaleX = (float)currentXScale;
    }

    /**
      * Nastavi animaciu textur korony.
      *
      * @param segment Konkretny segment korony (spicak, podspicak, bodka).
      * @param quant Pocet prvkov daneho segmentu.
      * @param coronaAngle Vychozi uhol.
      * @param coronaScale Zoom faktor.
      * @param defaultXScale Defaultna (max) rozmernost textury v osi X.
      * @param defaultYScale Defaultna (max) rozmernost textury v osi Y.
      * @param defaultOrbitRatio Defaultny polomer orbity vzhladom na velkost textury.
      * @param apply_xy_plus_phasing_angle Indikuje nastavenie posunu animacnej fazy.
      */
    private void adjustCoronaTextures(TextureSegment segment, int quant, double coronaAngle, double coronaScale,
                                      double defaultXScale, double defaultYScale, double defaultOrbitRatio,
                                      boolean apply_xy_plus_phasing_angle) {
        MultiSegmentInfo ssi = (MultiSegmentInfo)getSegment(segment);
        if (ssi == null)
            return;

        double xi, yi, a;

        // Orbit radius is getSize() * ratio * pulse scale, e.g. 100 * 0.33 * 1.07 ≈ 35.3.
        double defaultOrbitRatioScaled = getSize() * defaultOrbitRatio * coronaScale;
        double xp, yp;
        // This uses the segment zoom instead of the pulse scale, so a zoom changes how far spikes
        // are pushed outward but not the orbit itself.
        double defaultOrbitRatioY = getSize() * ssi.getZoom() * defaultYScale;

        for (int o = 0, k = 0; k < quant; ++k) {
            // Position is a fraction of a full turn: element k of quant plus the start angle
            // converted from radians. E.g. k = 2 of 11 with start 0 gives 0.182 turn (65.5
            // degrees), and angle_360 becomes 155.5 degrees.
            double angle = (k + 0.0D) / quant + coronaAngle / (2 * Math.PI);
            double angle_360 = angle * 360.0f + 90.0f;

            double angle0 = 2 * Math.PI * angle;
            // poloha prvku na orbite
            xi = Math.cos(angle0) * defaultOrbitRatioScaled;
            yi = Math.sin(angle0) * defaultOrbitRatioScaled;
            xp = defaultXScale * coronaScale;
            yp = defaultYScale * coronaScale;
            double angleShift;
            double radialOffset;
            if (apply_xy_plus_phasing_angle) {        // spicak
                // angle * 2π already contains coronaAngle, so subtracting it leaves 2πk/quant +
                // coronaPhasingAngle. The length wave is tied to the element index and moves only
                // with the phasing angle. Once squared, sin(3x) repeats six times around the ring.
                a = Math.sin((angle * 2 * Math.PI + (coronaPhasingAngle - coronaAngle)) * 3.0);

                a = 0.5 * a * a + 0.7;            // [0.7 .. 1.2]

                // natocenie prvkov podla smeru animacie (max 30 stupnov)
                double tilt = Math.sin(-coronaDirection) * 30.0;
                // The tilt turns both the offset direction (radians here) and the texture rotation
                // (degrees, added to angle_360), by at most 30 degrees either way.
                angleShift = Math.PI * tilt / 180.0;

                // Spike push-out grows with the length factor a. E.g. size 100, zoom 1 and a = 1.2
                // give 0.47 * 1.2 * 100 = 56.4.
                radialOffset = 0.47 * a * defaultOrbitRatioY;
                angle_360 += tilt;
                yp = a * yp;
            } else {         // bodka
                a = Math.sin(angle * 2 * Math.PI + (coronaPhasingAngle2 - coronaAngle));
                // The offset ranges from +0.2 to -0.2 of the orbit radius, so dots move both
                // outward and inward. As with spikes, coronaAngle cancels out of the phase.
                radialOffset = defaultOrbitRatioScaled * (0.2 - 0.4 * a * a);
                angleShift = 0.0;
            }
            // radialny posun prvku od orbity
            double angle_beta = angleShift + angle0;
            // angle_beta equals the orbit angle when there is no tilt, so the shift is then purely
            // radial.
            xi += Math.cos(angle_beta) * radialOffset;
            yi += radialOffset * Math.sin(angle_beta);

            // obe textury prvku dostanu rovnake parametre
            presetTexture(ssi.getTexturesToRender()[o++], angle_360, xi, yi, xp, yp);
            presetTexture(ssi.getTexturesToRender()[o++], angle_360, xi, yi, xp, yp);
        }
    }

    /**
      * Nastavi parametre animacie korony.
      *
      * @param coronaDirection Smer animacie.
      * @param coronaSpitzAngle Uhol pre spicaky.
      * @param coronaSpitzPodAngle Uhol pre podspicaky.
      * @param coronaPunktAngle Uhol pre bodky.
      * @param coronaPulsing Faza pulzovania korony.
      * @param coronaPhasingAngle Uhol fazoveho posunu I.
      * @param coronaPhasingAngle2 Uhol fazoveho posunu II.
      * @param timeFromShooting Cas od vystrelenia.
      * @param damageVisualization Vizualizacia poskodenia.
      * @param killedTime Cas od zabitia.
      */
    public void setCoronaRenderParams(double coronaDirection, double coronaSpitzAngle, double coronaSpitzPodAngle, double coronaPunktAngle,
                                      double coronaPulsing, double coronaPhasingAngle, double coronaPhasingAngle2, double timeFromShooting,
                                      double damageVisualization, double killedTime) {
        // Values are only stored here and take effect on the next render().
        this.coronaDirection = coronaDirection;
        this.coronaSpitzAngle = coronaSpitzAngle;
        this.coronaSpitzPodAngle = coronaSpitzPodAngle;
        this.coronaPunktAngle = coronaPunktAngle;
        this.coronaPulsing = coronaPulsing;
        this.coronaPhasingAngle = coronaPhasingAngle;
        this.coronaPhasingAngle2 = coronaPhasingAngle2;
        this.timeFromShooting = timeFromShooting;
        this.damageVisualization = damageVisualization;
        this.killedTime = killedTime;
    }

    /**
      * Riadi pozicie textur korony v ramci jednotlivych segmentov.
      */
    private void coronaRender() {
        // The pulse keeps the scale within 1 ± 0.07.
        double coronaPulse = Math.sin(coronaPulsing) * 0.07;

        double coronaScale = 1.0f + coronaPulse;
        // kratke zvacsenie korony po vystrele
        if (timeFromShooting > 0 && timeFromShooting < SHOT_ZOOMING_TIME) {
            double scale = (1 / (timeFromShooting + 0.5f)) - (1.0 / (SHOT_ZOOMING_TIME + 0.5));
            coronaScale += 0.2 * scale;
        }
        // special damage visualisation
        if (damageVisualization > 0) {
            // Damage is clamped at 100, where sin(damage * π/2) reaches 1. The random factor 1 -
            // 2·nextFloat lies in (-1, 1], so the scale jitters by up to ±30% and changes on every
            // render.
            double damage = Math.min(damageVisualization / 100, 1.0);
            double needValueSin = ((damage * Math.PI) / 2);
            coronaScale *= (1.0f - 2.0f * CoreApplication.rand.nextFloat()) * Math.sin(needValueSin) * 0.3 + 1.0;
        }
        double coronaAlien_size = coronaScale;
        // After death the body shrinks by killedTime / 2 and never below 0. With scale 1 it
        // vanishes at killedTime 2.
        if (killedTime > 0)        // po zabiti sa telo korony zmensuje
            coronaAlien_size = Math.max(0.0, coronaAlien_size - killedTime / 2);

        double coronaAlienFire_size = 1.0f;        // po zabiti sa orbita prvkov zvacsuje
        // Orbit ratios grow with this factor, so at killedTime 1 every orbit is twice as large.
        if (killedTime > 0)
            coronaAlienFire_size += killedTime;

        SegmentInfo ssi = getSegment(TextureSegment.CORONA_TELO);
        ssi.setChangingParameters(0, (float)coronaAlien_size, (float)coronaAlien_size);

        // Spikes use the largest orbit ratio (0.33), sub-spikes 0.27 and dots 0.17, forming three
        // nested rings. Segments with no elements are skipped.
        if (maxSpitze > 0)
            adjustCoronaTextures(TextureSegment.CORONA_SPITZ, maxSpitze, coronaSpitzAngle, coronaScale, 0.8, 1, coronaAlienFire_size * 0.33, true);
        if (maxSpitzp > 0)
            adjustCoronaTextures(TextureSegment.CORONA_SPITZ_POD, maxSpitzp, coronaSpitzPodAngle, coronaScale, 0.8, 1, coronaAlienFire_size * 0.27, true);
        if (maxPunkte > 0)
            adjustCoronaTextures(TextureSegment.CORONA_PUNKT, maxPunkte, coronaPunktAngle, coronaScale, 0.8, 0.8, coronaAlienFire_size * 0.17, false);
    }

    /**
      * Vygeneruje textury korony a inicializuje rodicovsku texturu.
      */
    @Override
    public synchronized void init() {
        // textury korony musia existovat pred inicializaciou MultisegmentTexture
        generateCoronaTextures(TextureSegment.CORONA_SPITZ, maxSpitze);
        generateCoronaTextures(TextureSegment.CORONA_SPITZ_POD, maxSpitzp);
        generateCoronaTextures(TextureSegment.CORONA_PUNKT, maxPunkte);

        super.init();
    }

    /**
      * Render metoda 'multisegmentovej' korony.
      *
      * Pred vykreslenim sa prepocitaju pozicie a rozmery textur korony.
      */
    @Override
    public synchronized void render() {
        // Presets must be computed before the parent draws, or this frame would show the previous
        // positions. init and render are both synchronized on this object, so rendering cannot
        // overlap texture generation.
        coronaRender();
        super.render();
    }
}
