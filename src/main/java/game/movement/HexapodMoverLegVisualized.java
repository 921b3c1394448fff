/*
 * Debug leg that reuses HexapodMoverLeg's geometry and adds force drawing. After the base force
 * split it keeps its own central part, the turning remainder and the force magnitude.
 * renderLegForce draws a background mark on a circle around a fixed screen point, then three
 * arrows for the total, central and turning forces. Each arrow's length is relative to the force
 * magnitude and moderated by calcRatio1to3. The overrides of setRange, update,
 * calculateFuturePosition and updateTexturePlacement defer to the base class.
 */
package game.movement;

import android.graphics.PointF;

import game.elements.CrossMark;
import game.elements.MovingCrossMark;
import game.geometry.Vertex;

public class HexapodMoverLegVisualized extends HexapodMoverLeg {

    private MovingCrossMark currentStepMark, targetStepMark;
    private MovingCrossMark startMark, legPlanMark, legRangeMark, outOfRangeMark, futureLegMark, currentLegTension;
    /**
     * Screen point around which each leg's mark is placed, offset by the standard position times
     * 123.
     */
    private Vertex forceVisualizationCenter = new Vertex(856, 177);
    private Vertex tempVector = new Vertex();
    /**
     * These are this class's own fields, separate from the private ones in the base class;
     * updateForceAndMoment fills them from the leg's force and renderLegForce reads them.
     */
    private Vertex legTorsionForceVisualize = new Vertex();
    private Vertex legCenterForce = new Vertex(); // ve směru nohy
    /**
     * Length of vForce, set in updateForceAndMoment; renderLegForce divides each arrow magnitude
     * by it.
     */
    private double legForceSize = 0;

    HexapodMoverLegVisualized(int index, double startAngle, float startRadius, double endAngle, float endRadius) {
        super(index, startAngle, startRadius, endAngle, endRadius);
        // Created once here; renderLegForce resizes it to 77 × 77 before every draw.
        legPlanMark = new MovingCrossMark(0, 128, 0f, 0f);
        legPlanMark.setFadeAlpha(1f);
    }

    void setRange(float range, float outOfRange) {
        super.setRange(range, outOfRange);
    }



    void update(float direction) {
        super.update(direction);

        float dirBL1C1 = (float)Math.atan2(P1_foot_plan.y - B1_base_plan.y, P1_foot_plan.x - B1_base_plan.x);
        double angleZ = endAngle + parent.getHexapodDirection();
    }

    public void calculateFuturePosition() {
        super.calculateFuturePosition();
    }

    void visualize() {}

    // vykresli úsečku mezi dvěma body
    private void drawLine(PointF a, PointF b) {
        parent.glLines.setVertices(a.x, a.y, b.x, b.y);
        parent.glLines.render();
    }

    public void updateTexturePlacement() {
        super.updateTexturePlacement();

    }

    // zmírnění poměru nad 1 odmocninou, omezené na 3
    private double calcRatio1to3(double proportion) {
        if (proportion > 1) proportion = (Math.sqrt(proportion) * 2 - 1);
        return proportion > 3 ? 3 : proportion;
    }

    public void renderLegForce(CrossMark icon, double rotator) {
        // pozadí kruhu pro zobrazení nohou
        tempVector.set(forceVisualizationCenter);
        tempVector.add(getLegStandardPosition().mul(123));
        legPlanMark.getSize().set(77, 77);
        legPlanMark.getPosition().set(tempVector.asPointF());
        legPlanMark.render();

        // reálné
        icon.getPosition().set(tempVector.asPointF());
        double forceProportion = calcRatio1to3(legForceSize / parent.getSize().x);

        tempVector.set(legCenterForce).add(legTorsionForceVisualize);
        // The angle is made relative to the hexapod direction and turned by 90°. The same
        // transform is repeated for each arrow.
        icon.setRotation((float)(Math.atan2(tempVector.y, tempVector.x)*180d/Math.PI) - parent.getHexapodDirection() + 90f);
        // celková síla nohy
        double compensatedMomentum = tempVector.distance() / legForceSize;
        icon.getGlElement().setScaleVector(250 * (float)(compensatedMomentum * forceProportion), 192);
        icon.setColor(0x80FF00FF);
        icon.render();
        // modrá šipka = střední síla nohy
        tempVector.set(legCenterForce);
        icon.setRotation((float)(Math.atan2(tempVector.y, tempVector.x)*180d/Math.PI) - parent.getHexapodDirection() + 90f);
        compensatedMomentum = legCenterForce.distance() / legForceSize;
        icon.getGlElement().setScaleVector(250 * (float)(compensatedMomentum * forceProportion), 192);
        icon.setColor(0x800080FF);
        icon.render();
        // potočná síla nohy
        tempVector.set(legTorsionForceVisualize);
        icon.setRotation((float)(Math.atan2(tempVector.y, tempVector.x) * 180d / Math.PI) - parent.getHexapodDirection() + 90f);
        compensatedMomentum = legTorsionForceVisualize.distance() / legForceSize;

        icon.getGlElement().setScaleVector(250 * (float)(compensatedMomentum * forceProportion), 192);
        icon.setColor(0x80FF0000);
        icon.render();

        // Leaves the icon at the shared centre after the three leg arrows are drawn.
        icon.getPosition().set(forceVisualizationCenter.asPointF());
    }

    void updateForceAndMoment() {
        super.updateForceAndMoment();
        // the leg force splits into its centre part and the turning rest
        legForceSize = vForce.distance();
        legCenterForce.set(getLegCenterForce());
        // When an intersection exists this equals vForce × torsionScale. Otherwise the central
        // part is zero and the whole vForce becomes the remainder.
        legTorsionForceVisualize.set(vForce.x - legCenterForce.x, vForce.y - legCenterForce.y);
    }


}
