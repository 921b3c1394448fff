/*
 * Builds power-line nodes around a PowerStructure and draws sagging wires between its nodes and a
 * neighbouring structure's nodes. The node layout depends on the structure type, and each node
 * also carries a phase. On each game step the base class first moves every node to its place, and
 * then nodes that are visible fade in. visualizeWires reads those positions to draw the wires, and
 * it is what marks nodes visible in the first place. A single GLLine is reused for every segment,
 * with its colour, vertices and alpha reset before each render.
 */
package game.movement;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.SparseArray;

import app.CoreApplication;

import display.gl.GLLine;

import game.elements.PowerStructure;
import game.elements.Structure;
import game.geometry.Calculate;

import java.util.Locale;

public class PowerlineMover extends NodeMover {

    private final PowerStructure structure;


    GLLine glLines;

    /**
     * These scratch points are reused by drawWire for every segment, so no objects are allocated
     * per frame.
     */
    PointF tmpP1 = new PointF(), tmpP2 = new PointF();

    public PowerlineMover(PowerStructure structure) {
        this.structure = structure;
        setParent(structure);
        initNodes();
        initGraphics();
    }

    /**
     * Only the two types checked here get nodes. Any other type leaves the map empty, so
     * visualizeWires draws nothing from it.
     */
    void initNodes() {
        if (structure.getType() == Structure.Type.STOZAR0) {
            // The arguments are index, phase, relative angle in degrees, and radius as a fraction
            // of the structure's size.
            getNodes().put(0, new PowerNode(0, 5, -11.28, 0.816f));
            getNodes().put(1, new PowerNode(1, 4, -18.53, 0.654f));
            getNodes().put(2, new PowerNode(2, 3, -19.80, 0.485f));

            getNodes().put(3, new PowerNode(3, 5, 12.01, 0.792f));
            getNodes().put(4, new PowerNode(4, 4, 17.60, 0.636f));
            getNodes().put(5, new PowerNode(5, 3, 19.80, 0.485f));
        } else if (structure.getType() == Structure.Type.STOZAR1) {
            getNodes().put(0, new PowerNode(0, 5, -14.57, 0.767f));
            getNodes().put(1, new PowerNode(1, 4, -25.29, 0.633f));
            getNodes().put(2, new PowerNode(2, 4, -13.98, 0.590f));

            getNodes().put(3, new PowerNode(3, 5, 14.57, 0.767f));
            getNodes().put(4, new PowerNode(4, 4, 25.29, 0.633f));
            getNodes().put(5, new PowerNode(5, 4, 13.98, 0.590f));
        }
    }

    private void initGraphics() {
        glLines = new GLLine();
        glLines.setColor(0x8000FF00);
        glLines.setPosition(0, 0);
        glLines.setScale(1, 1);
        glLines.setShapeType(GLES20.GL_LINES);
        glLines.setWidth(1);
        glLines.setName("power-line");
    }

    private void drawLine(PointF p1, PointF p2, int color) {
        glLines.setColor(color);
        glLines.setVertices(p1.x, p1.y, p2.x, p2.y);
        glLines.render();
    }

    /**
     * Splits the straight line from p1 to p2 into 7 equal steps. It then adds a half-sine offset
     * to y that grows with the wire's length and renders each piece as its own segment.
     */
    private void drawWire(PointF p1, PointF p2, int color) {
        float vectorX = p2.x - p1.x, vectorY = p2.y - p1.y;
        double vectorLength = Calculate.distance(p1, p2);

        float FRAGMENTS_COUNT = 7;

        float fragmentX = vectorX / FRAGMENTS_COUNT, fragmentY = vectorY / FRAGMENTS_COUNT;

        tmpP1.x = p1.x;
        tmpP1.y = p1.y;

        // the wire sags along a half sine wave
        for (int i = 0; i < FRAGMENTS_COUNT; i++) {
            tmpP2.x = tmpP1.x + fragmentX;
            // Example: for a wire of length 100, the piece ending at step 4 of 7 gets an offset of
            // 0.21 * 100 * sin(4π/7), about 20.5. At both ends the sine is zero.
            tmpP2.y = p1.y + (i + 1) * fragmentY +
                    (float) (0.210 * vectorLength * Math.sin(Math.PI * (i + 1) / FRAGMENTS_COUNT));

            // The last piece is pinned exactly to p2, so the wire always ends on the destination
            // node.
            if (i == FRAGMENTS_COUNT - 1) {
                tmpP2.x = p2.x;
                tmpP2.y = p2.y;
            }

            drawLine(tmpP1, tmpP2, color);
            tmpP1.x = tmpP2.x;
            tmpP1.y = tmpP2.y;
        }
    }

    /**
     * Node i here is paired with node i plus the terminal start index in the destination
     * structure. A wire is drawn only when each structure's phase has reached its own node's
     * phase.
     */
    public void visualizeWires(PowerStructure dstStructure) {
        SparseArray<Node> nodes2 = dstStructure.getPowerlineMover().getNodes();
        int relativeNodeStartIndex = structure.getNeighbourStructureStartingTerminalIndex();
        int i = 0;
        try {
            int nodesCount = getNodes().size();
            for (i = 0; i < nodesCount; i++) {
                PowerNode node = (PowerNode) getNodes().valueAt(i);
                if (structure.getPhase() >= node.phase) {
                    // Example: with a start index of 2, node 0 pairs with the destination's node
                    // 2. Pairs that would fall past the end of nodes2 are skipped.
                    int node2idx = i + relativeNodeStartIndex;
                    if (node2idx < nodes2.size()) {
                        PowerNode node2 = (PowerNode) nodes2.valueAt(node2idx);
                        if (node2 != null) {
                            if (dstStructure.getPhase() >= node2.phase) {
                                PointF pos1 = node.getTarget();
                                PointF pos2 = node2.getTarget();

                                // Marking both ends visible is what lets their alpha start rising
                                // in gameStep.
                                node.visible = true;
                                node2.visible = true;

                                // The wire uses the weaker of the two ends, so it fades in no
                                // faster than either node.
                                float alpha = Math.min(node.alpha, node2.alpha);
                                // Because alpha is set on the shared GLLine, it applies to every
                                // segment that drawWire renders for this wire.
                                glLines.setAlpha(structure.getAlpha() * structure.getFadeAlpha() * alpha * 0.5f);

                                drawWire(pos1, pos2, 0xffffffff);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "PowerlineMover.drawWiresTo() err=%d; %s", i, e.getMessage()), true);
        }
    }

    @Override
    public void gameStep(double dt) {
        super.gameStep(dt); // needed to update all node positions
        int i=0;
        try {
            int nodesCount = getNodes().size();
            for (i = 0; i < nodesCount; i++) {
                PowerNode node = (PowerNode) getNodes().valueAt(i);
                // Alpha rises by dt / 2 per step and stops at 1. A node therefore becomes fully
                // opaque once about 2 units of dt have passed after its first draw.
                if (node.visible && node.alpha < 1f)
                    node.alpha = Math.min(node.alpha + (float) (1 * dt / 2f), 1f);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "PowerlineMover.gameStep() err=%d; %s", i, e.getMessage()), true);
        }
    }

    /**
     * A node that adds a phase threshold and a fade state. visible stays false until a wire is
     * drawn to or from it.
     */
    private class PowerNode extends NodeMover.Node {

        float alpha = 0f;
        boolean visible = false;

        final int phase;

        PowerNode(int index, int phase, double relativeAngle, float radius) {
            super(index, relativeAngle, radius);
            this.phase = phase;
        }
    }

}
