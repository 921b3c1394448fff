/*
 * Models one leg of a six-legged mover. Each update places the leg's base and rest-foot anchor
 * around the body's real position and direction, and places their planned counterparts around the
 * planned position. It then measures the current foot's offset in a rotated frame whose second
 * axis is scaled by HexapodMover.ELLIPSE_Y, and compares that offset with the parent's legRange
 * and legOutOfRange. updateForceAndMoment splits the rest-to-plan foot displacement into a pull
 * through the body centre and a turning term, and calculateFuturePosition clips the next foot spot
 * to legRange. setParent, then updateParentSize, must run before update, because update reads the
 * parent's points and the scaled radii.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.elements.Creature;
import game.elements.CrossMark;
import game.geometry.Calculate;
import game.geometry.CircleCircleIntersection;
import game.geometry.IntersectionPoint;
import game.geometry.Triangulation;
import game.geometry.Vector;
import game.geometry.Vertex;

import java.util.Locale;

public class HexapodMoverLeg {

    HexapodMover parent;
    private PointF footPosition = new PointF();
    /**
     * Share of vForce kept after scaling by forceScale in updateForceAndMoment; set to zero when
     * the force line has no intersection.
     */
    private Vertex legCenterForce = new Vertex(); // ve směru nohy
    private Vertex legTorsionForceVisualize = new Vertex(); // kolmo na nohu
    /**
     * Crossproduct term divided by the moment of inertia; zero when the force-to-arm angle is 0.7
     * radians or more, or when there is no intersection.
     */
    double legTorsionForce = 0; // jen reálná hodnota otáčení
    /**
     * Signed angle from the arm vector to the force vector, wrapped by IEEEremainder into the
     * range -π to π.
     */
    double forceArmAlpha;
    private PointF size; // cache
    final int index;
    MultisegmentTexture.SegmentInfo segmentInfo = null;
    boolean segmentLeftSide = false;
    // public
    public boolean showAbsoluteLegRange = false;
    /**
     * Unclipped planned step length in the local frame, stored by calculateFuturePosition before
     * any extension or clipping.
     */
    float futureLegPlaceDistance;
    double endAngle;
    /**
     * Joint points filled by updateTexturePlacement: legNode2 lies on the line from the base to
     * the foot, and legNode1 is a circle intersection beside it.
     */
    PointF legNode1 = new PointF();
    PointF legNode2 = new PointF();
    // origin points and vectors
    private double startAngle;
    private float startRadius;
    private float endRadius;
    /**
     * Radii scaled per axis by the parent size, so the anchors lie on an ellipse; they stay zero
     * until updateParentSize runs.
     */
    private float startRadiusX;
    private float startRadiusY;
    private float endRadiusX;
    private float endRadiusY;

    private TargetMover footMover;
    // primitive points and vectors
    private PointF S0_real; // tělo
    private PointF C1_plan; // tělo
    PointF B0_base_real = new PointF(); // základna
    PointF P0_foot_real = new PointF(); // cíl chůze
    /**
     * Reused. update stores the current foot offset here, and calculateFuturePosition then
     * overwrites it with the clipped future offset.
     */
    PointF R0_foot_real = new PointF(); // lokální souřadnice P0vzhledem k B0
    PointF B1_base_plan = new PointF();
    PointF P1_foot_plan = new PointF();
    /**
     * Target handed to footMover in the constructor; updateStep overwrites it with P3_foot_future.
     */
    PointF P2_foot_actual = new PointF(); // aktuální nebo startovní
    PointF P3_foot_future = new PointF();
    boolean canStepRange = false; // možná chůze
    boolean outOfRange = false; // žádná chůze
    // privates
    private double sinR0;
    private double cosR0;
    private double angleR0;
    private Vertex v_S0 = new Vertex();
    private Vertex v_P0 = new Vertex();
    private Vertex v_P1 = new Vertex();
    private Vertex v_N = new Vertex(); // pro nalezení normálového směru
    private Vector vArm = new Vector();
    Vector vForce = new Vector();
    private Vector vNormal = new Vector();
    IntersectionPoint X_arm = null;

    public PointF getFootPosition() {
        return footPosition;
    }

    public TargetMover getFootMover() {
        return footMover;
    }

    /**
     * Angles are in degrees, because update converts them with π/180. Radii are fractions of the
     * parent size, because updateParentSize multiplies them by size.x and size.y.
     */
    HexapodMoverLeg(int index, double startAngle, float startRadius, double endAngle, float endRadius) {
        this.index = index;
        this.startAngle = startAngle;
        this.startRadius = startRadius;
        this.endAngle = endAngle;
        this.endRadius = endRadius;
        footMover = new TargetMover(footPosition);
        footMover.setTarget(P2_foot_actual);
    }

    public void defineTextureSegment(MultisegmentTexture.SegmentInfo segmentInfo, boolean segmentLeftSide) {
        this.segmentInfo = segmentInfo;
        this.segmentLeftSide = segmentLeftSide;
        // segmentLeftSide later picks which of the two circle intersections becomes the upper
        // joint in updateTexturePlacement.
        segmentInfo.independentTexturePlacement();
    }

    void placeLegElement(MultisegmentTexture.TextureInfo leg, int index, PointF from, PointF to) {
        leg.presetX = from.x;
        leg.presetY = from.y;
        double x = to.x - from.x;
        double y = to.y - from.y;
        leg.presetScaleX = (parent.getHexapodType() == Creature.Type.MOUCHA) ? 0.23f : 0.1f;
        // Length is given relative to the parent's size.y. The rotation takes atan2 in degrees
        // minus 90, so a target directly right of from (atan2 = 0) gives -90.
        leg.presetScaleY = (float) Calculate.distance(x, y) / parent.getSize().y;
        leg.presetRotation = (float) (Math.atan2(y, x) * 180 / Math.PI) - 90f;
    }

    public void updateTexturePlacement() {
        PointF P = B0_base_real;
        PointF F = footPosition;
        PointF node1 = legNode1;
        PointF node2 = legNode2;
        // Out-of-range radius undone from the ellipse scaling; it lengthens the first joint offset
        // below.
        double poziceNohy = parent.legOutOfRange / HexapodMover.ELLIPSE_Y;
        double pozice_BP = Calculate.distance(P, P0_foot_real);
        double pozice_footPosition = Calculate.distance(P, F);

        double len01 = pozice_BP*0.3; // délka úseku od 0,0
        double len02 = pozice_BP*0.27; // délka úseku od 0,1

        // Example: with base-to-rest and base-to-foot distances of 100 and poziceNohy 0, the min
        // is min(44, 90) = 44, so len12 = 56. Circles of radius 30 and 27 whose centres are 56
        // apart then overlap. The 0.9 cap keeps len12 at least a tenth of the foot distance.
        double len12 = pozice_footPosition - Math.min(0.44d*(0.5d*(pozice_BP + poziceNohy*1.1d) + 0.5*pozice_footPosition), pozice_footPosition*0.9d);

        if (len12 < 0.1d) CoreApplication.logMsg("moc krátká len12");
        // poloha druhého kloubu na spojnici báze a chodidla
        double startAngle = Math.atan2(F.y - P.y, F.x - P.x);
        node2.set((float)(P.x + Math.cos(startAngle)*len12),
                (float)(P.y + Math.sin(startAngle)*len12));
        CircleCircleIntersection.Type type;
        try {
            // průsečnice kroužků
            type = Calculate.calculateCircleIntersections(P.x, P.y, len01, node2.x, node2.y, len02, segmentLeftSide, node1);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "HexapodMoverLeg.updateTexturePlacement() err=%s", e.getMessage()), true);
            // On an exception the method returns before the textures are touched, so they keep
            // their previous placement.
            return;
        }
        if (type != CircleCircleIntersection.Type.OVERLAPPING) {
            // When one circle sits inside the other, both radii are averaged so that neither
            // contains the other.
            if (type == CircleCircleIntersection.Type.ECCENTRIC_CONTAINED) {
                // v případě špatné volby len, aby se protínaly
                len01 = (len01 + len02) / 2;
                len02 = len01;

                type = Calculate.calculateCircleIntersections(P.x, P.y, len01, node2.x, node2.y, len02, segmentLeftSide, node1);
            }
            else if (type == CircleCircleIntersection.Type.SEPARATE) {
                // node2 lies exactly len12 from P, so two radii of 0.55·len12 sum to 1.1·len12 and
                // the circles must cross.
                len01 = len12*0.55;
                len02 = len01;
                type = Calculate.calculateCircleIntersections(P.x, P.y, len01, node2.x, node2.y, len02, segmentLeftSide, node1);
            }
        }
        // ověření, že jsou logicky kruhy v relaci
        if (type != CircleCircleIntersection.Type.OVERLAPPING) {
            CoreApplication.logMsg("kružnice se neprotínají: " + type);
        }


        // nastav hodnoty do textury
        if (segmentInfo != null && segmentInfo.getTextures().length == 3) {
            placeLegElement(segmentInfo.getTextures()[0], 0, P, node1);
            placeLegElement(segmentInfo.getTextures()[1], 1, node1, node2);
            placeLegElement(segmentInfo.getTextures()[2], 2, node2, F);
        }
    }

    void setParent(HexapodMover parent) {
        this.parent = parent;
        // Stores the points returned by the parent; update reads S0_real and C1_plan on every
        // call.
        S0_real = parent.getPosition();
        C1_plan = parent.getPlannedPosition();
    }

    public void updateParentSize() {
        size = parent.getSize();
        // Example: startRadius 0.5 with a size of (40, 80) gives 20 horizontally and 40
        // vertically.
        startRadiusX = startRadius * size.x;
        startRadiusY = startRadius * size.y;
        endRadiusX = endRadius * size.x;
        endRadiusY = endRadius * size.y;
        // dohlédnutelný rozsah
        setRange(parent.legRange, parent.legOutOfRange);

    }

    void setRange(float range, float outOfRange) {}

    /**
     * otherDirection is the planned heading in degrees and is used for the planned anchors B1 and
     * P1. The real anchors use the parent's current heading.
     */
    void update(float otherDirection) {
        // zjisti aktuální pozice kotev
        float dirB0 = (float)(startAngle + parent.getHexapodDirection());
        float dirP0 = (float)(endAngle + parent.getHexapodDirection());
        float dirB1 = (float)(startAngle + otherDirection);
        float dirP1 = (float)(endAngle + otherDirection);

        double angB0 = dirB0 * Math.PI / 180;
        double angP0 = dirP0 * Math.PI / 180;
        // Local frame axis lies 90° past the rest-foot direction; R0 coordinates are measured
        // along it and across it.
        angleR0 = (90 + dirP0)*Math.PI / 180;
        double angB1 = dirB1 * Math.PI / 180;
        double angP1 = dirP1 * Math.PI / 180;
        // aktuální pozice ve vztažném souřadném systému ZEMĚ
        B0_base_real.x = (float) (S0_real.x + startRadiusX*Math.cos(angB0));
        B0_base_real.y = (float) (S0_real.y + startRadiusY*Math.sin(angB0));
        P0_foot_real.x = (float) (S0_real.x + endRadiusX*Math.cos(angP0));
        P0_foot_real.y = (float) (S0_real.y + endRadiusY*Math.sin(angP0));
        B1_base_plan.x = (float) (C1_plan.x + startRadiusX*Math.cos(angB1));
        B1_base_plan.y = (float) (C1_plan.y + startRadiusY*Math.sin(angB1));
        P1_foot_plan.x = (float) (C1_plan.x + endRadiusX*Math.cos(angP1));
        P1_foot_plan.y = (float) (C1_plan.y + endRadiusY*Math.sin(angP1));
        // kontrola NaN
        if (Float.isNaN(parent.getHexapodDirection())) {
            CoreApplication.logMsg("Float.isNaN(parent.getHexapodDirection())");
        }
        if (Float.isNaN(otherDirection)) {
            CoreApplication.logMsg("Float.isNaN(direction)");
        }
        if (Float.isNaN(S0_real.x)) {
            CoreApplication.logMsg("Float.isNaN(S0_real.x)");
        }
        if (Float.isNaN(B0_base_real.x)) {
            CoreApplication.logMsg("Float.isNaN(B0_base_real.x)");
        }
        if (Float.isNaN(dirB0)) {
            CoreApplication.logMsg("Float.isNaN(dirB0)");
        }
        if (Float.isNaN(dirP0)) {
            CoreApplication.logMsg("Float.isNaN(dirP0)");
        }
        // vypočítej konstrukci nové nohy
        cosR0 = Math.cos(angleR0);
        sinR0 = Math.sin(angleR0);
        float xx = (P2_foot_actual.x - P0_foot_real.x);
        float yy = (P2_foot_actual.y - P0_foot_real.y);
        // Example: if the foot sits exactly on P0, R0 is (0, 0), and both canStepRange and
        // outOfRange become false.
        R0_foot_real.x = (float)(xx*cosR0 + yy*sinR0);
        R0_foot_real.y = (float)(-xx*sinR0 + yy*cosR0)*HexapodMover.ELLIPSE_Y;
        double futureDistance = Calculate.distance(R0_foot_real.x, R0_foot_real.y);
        canStepRange = (futureDistance > parent.legRange);
        outOfRange = (futureDistance > parent.legOutOfRange);
        updateForceAndMoment();
        calculateFuturePosition();
    }

    /**
     * update refreshes the anchors and the planned step before the step is committed into the foot
     * target. The range flags stay as measured before the step.
     */
    void updateStep(float otherDirection) {
        update(otherDirection);
        P2_foot_actual.set(P3_foot_future);

        updateForceAndMoment();
        calculateFuturePosition();
    }

    void placeLegToZeroPosition() {
        // P0_foot_real holds meaningful values only after an update.
        P2_foot_actual.set(P0_foot_real);
    }

    /**
     * Transforms the plan-minus-rest vector into the ellipse frame, limits its length there, and
     * maps it back. Example: with legRange 30 and a local length of 50, the future foot lands 30
     * out along the same angle a1.
     */
    public void calculateFuturePosition() {
        // vektor od nulové polohy nohy k plánované poloze
        float legX = P1_foot_plan.x - P0_foot_real.x;
        float legY = P1_foot_plan.y - P0_foot_real.y;
        // směr nohy ve vztažném systému základny
        double x1 = (float)(legX*cosR0 + legY*sinR0);
        double y1 = (float)(-legX*sinR0 + legY*cosR0)*HexapodMover.ELLIPSE_Y;
        double a1 = Math.atan2(y1, x1);
        float placeDistance = (float)Calculate.distance(x1, y1);
        futureLegPlaceDistance = placeDistance;
        // při aktualizaci cíle se vzdálenost prodlouží o přesah nad třetinu rozsahu
        if (parent.targetUpdate && futureLegPlaceDistance > parent.legRange / 3) {
            placeDistance += ((futureLegPlaceDistance - parent.legRange / 3) );
        }
        if (placeDistance > parent.legRange) placeDistance = parent.legRange;
        R0_foot_real.x = (float)(placeDistance*Math.cos(a1));
        // Dividing by ELLIPSE_Y and rotating by +angleR0 undoes the forward transform.
        R0_foot_real.y = (float)(placeDistance*Math.sin(a1) / HexapodMover.ELLIPSE_Y);
        P3_foot_future.x = P0_foot_real.x + (float)(R0_foot_real.x*cosR0 - R0_foot_real.y*sinR0);
        P3_foot_future.y = P0_foot_real.y + (float)(R0_foot_real.x*sinR0 + R0_foot_real.y*cosR0);
    }

    // klidová výchozí pozice
    Vertex getLegStandardPosition() {
        // Uses the unscaled endRadius and returns a new Vertex on every call.
        double angle = (endAngle - 90) * Math.PI / 180;
        return new Vertex(endRadius * Math.cos(angle), endRadius * Math.sin(angle));
    }

    void updateForceAndMoment() {
        v_S0.set(S0_real);
        v_P0.set(P0_foot_real);
        v_P1.set(P1_foot_plan);
        // vektor průvodič k těžnici
        vArm.set(v_S0, v_P0);
        // vektor síly
        vForce.set(v_P0, v_P1);
        // normálový vektor k S0
        v_N.set(vForce.y(), -vForce.x()).add(v_S0);
        // smysl normálového vektoru
        vNormal.set(v_S0, v_N);
        // pokud jsou rovnoběžné, průsečík neexistuje
        X_arm = Triangulation.lineIntersection(vForce, vNormal, false, false);
        if (X_arm != null) {
            // vzdálenost působení síly od C
            double d = Calculate.distance(v_S0, X_arm);
            double J = parent.getHexapodMomentOfInertia();
            // forceScale and torsionScale always sum to 1. Example: d = J gives 0.5 each, and d =
            // 0 sends the whole force through the centre.
            double forceScale = J*J / (d*d + J*J); // měřítko zmenšení
            double torsionScale = d*d / (d*d + J*J);
            legCenterForce.set(vForce).mul(forceScale);

            double armAngle = Math.atan2(vArm.y(), vArm.x());
            double forceAngle = Math.atan2(vForce.y(), vForce.x());
            forceArmAlpha = Math.IEEEremainder(forceAngle - armAngle, 2 * Math.PI);
            // moment se počítá jen při malém úhlu mezi ramenem a silou
            if (Math.abs(forceArmAlpha) < 0.7) {
                double Z = torsionScale*Vector.crossProduct(vArm, vForce);
                legTorsionForce = Z // celkový moment nohy
                    / parent.getHexapodMomentOfInertia(); // přínos na ose natáčení
            }
            else legTorsionForce = 0;

        }
        else { // rovnoběžné přímky, bez síly
            // legTorsionForceVisualize of this class is written only here, always to zero.
            legCenterForce.set(0, 0);
            legTorsionForceVisualize.set(0, 0);
            legTorsionForce = 0;
        }
    }

    public Vertex getLegCenterForce() {
        return legCenterForce;
    }

    public double getLegTorsionForce() {
        return legTorsionForce;
    }

    public void renderLegForce(CrossMark icon, double rotator) {}

    void visualize() {}

}
