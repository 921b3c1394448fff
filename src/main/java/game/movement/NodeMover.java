/*
 * Places a set of nodes around a parent scene element on every game step, so the nodes follow its
 * position, rotation and size. Each node stores a fixed angle and radius relative to the parent.
 * gameStep recomputes each node's target point from the parent's current state. Callers read the
 * results through getNodes() and Node.getTarget(). Until setParent is called, the targets stay
 * where they are.
 */
package game.movement;

import android.graphics.PointF;
import android.util.SparseArray;

import app.CoreApplication;

import game.GameStepObject;
import game.elements.SceneElement;

import java.util.Locale;

public class NodeMover implements GameStepObject {

    SceneElement parent = null;

    public void setParent(SceneElement parent) {
        this.parent = parent;
    }

    public class Node {
        PointF target = new PointF();

        final int index;
        final private double relativeAngle;
        final private float radius;

        public Node(int index, double relativeAngle, float radius) {
            this.index = index;
            this.relativeAngle = relativeAngle;
            this.radius = radius;
        }

        public PointF getTarget() {
            return target;
        }

        void update() {
            // With no parent set, the target keeps its last value, which is initially (0, 0).
            if (parent==null) return;
            double angle = relativeAngle;
            angle = angle + parent.getRotation();
            // Degrees become radians here. An angle of 0 points toward smaller y, and the angle
            // grows with the parent's rotation.
            angle = (float) (angle * Math.PI / 180f);
            PointF pos = parent.getPosition();
            PointF sz = parent.getSize();

            // Radius is a fraction of the parent's size on each axis. Example: relativeAngle 0
            // with rotation 90 gives sin = 1 and cos = 0, so the target is (pos.x + sz.x * radius,
            // pos.y).
            target.x = (float) (pos.x + (Math.sin(angle) * sz.x * radius));
            target.y = (float) (pos.y - (Math.cos(angle) * sz.y * radius));
        }
    }

    private int gameStepPrio = -1;

    private final SparseArray<Node> nodes = new SparseArray<>();

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int prio) {
        gameStepPrio = prio;
    }

    public SparseArray<Node> getNodes() {
        return nodes;
    }

    @Override
    public void gameStep(double dt) {
        // i is declared outside the try so the log can report which node index failed.
        int i=0;
        try {
            int nodesCount = nodes.size();
            for (i = 0; i < nodesCount; i++) {
                nodes.valueAt(i).update();
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "NodeMover.gameStep() err=%d; %s", i, e.getMessage()), true);
        }
    }


}
