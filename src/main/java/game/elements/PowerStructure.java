/*
 * A power structure that can be linked to a neighbour for wire drawing and can own a masked steam
 * video. The constructor registers a powerline mover as a step object. setupVideo links the video
 * back to this structure and registers a mover whose nodes place the smoke puffs. For nuclear
 * plants and refineries, the video starts when construction completes or the phase reaches 2. It
 * leaves with this structure and is removed from the scene's projection list on removal.
 */
package game.elements;

import game.BerlinGame;
import game.movement.NodeMover;
import game.movement.PowerlineMover;

public class PowerStructure extends Structure {
    private PowerStructure neighbourStructure = null;
    private int neighbourStructureStartingTerminalIndex = 0;
    SmokeVideoMover smokeVideoMover = null;
    MaskedVideoElement video = null;
    PowerlineMover powerlineMover;

    public PowerStructure(Type type) {
        super(type);
        powerlineMover = new PowerlineMover(this);
        addGameStepObject(powerlineMover, -1);
    }

    public PowerlineMover getPowerlineMover() {
        return powerlineMover;
    }

    int getConnectingTerminalIndex(PowerStructure s) {
        return 0;
    }

    public int getNeighbourStructureStartingTerminalIndex() {
        return neighbourStructureStartingTerminalIndex;
    }

    public PowerStructure getNeighbourStructure() {
        return neighbourStructure;
    }

    /**
     * The neighbour must be non-null. Its terminal index is taken from the neighbour's point of
     * view.
     */
    public void setNeighbourStructure(PowerStructure neighbourStructure) {
        neighbourStructureStartingTerminalIndex = neighbourStructure.getConnectingTerminalIndex(this);
        this.neighbourStructure = neighbourStructure;
    }

    public NodeMover getSmokeVideoMover() {
        return smokeVideoMover;
    }

    /**
     * The order matters: setMaskStructure runs before the mover exists, and the mover reads type
     * and flip state once at construction.
     */
    public void setupVideo(MaskedVideoElement video) {
        this.video = video;
        video.setMaskStructure(this);
        this.smokeVideoMover = new SmokeVideoMover(this);
        addGameStepObject(smokeVideoMover, -1);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        if (this.video != null) {
            if (BerlinGame.scene().projectionElements.contains(this.video)) {
                BerlinGame.scene().projectionElements.remove(this.video);
            }
        }
    }

    /**
     * Skipped while the video is entering or operating, so being called from both newPhase and
     * constructionComplete does not add it twice.
     */
    private void startSteamEffect() {
        if (this.video != null && this.video.getElementState() != Element.State.ENTERING
                && this.video.getElementState() != Element.State.OPERATING) {
            addRenderableObject(this.video, 1);
            addGameStepObject(this.video, 1);

            // 7.0 is passed as the enter delay.
            this.video.elementEnter(7.0);
            this.video.start();
        }
    }

    @Override
    void newPhase() {
        super.newPhase();
        if ((getType() == Type.NUCLEAR_PLANT || getType() == Type.REFINERY) &&
                getPhase() == 2) {
            startSteamEffect();
        }
    }

    @Override
    public void constructionComplete() {
        super.constructionComplete();
        if (getType() == Type.NUCLEAR_PLANT || getType() == Type.REFINERY) {
            startSteamEffect();
        }
    }

    @Override
    public void elementLeave(double delay) {
        super.elementLeave(delay);
        if (this.video != null) {
            // The video leaves sooner, for example after 0.6 for a delay of 1.0.
            this.video.elementLeave(delay * 0.6f);
        }
    }

    @Override
    public void render() {
        super.render();
        if (neighbourStructure != null) {
            // Wires are drawn after the structure itself, so they appear on top of it.
            powerlineMover.visualizeWires(neighbourStructure);
        }
    }

    public class SmokeVideoMover extends NodeMover {
        public SmokeVideoMover(PowerStructure structure) {
            setParent(structure);
            initNodes();
        }

        void initNodes() {
            // Mirrors the node angles: sy is +1 when flipped and −1 otherwise. Types other than
            // nuclear plant and refinery get no nodes, so drawSmoke draws nothing for them.
            int sy = PowerStructure.this.getFlipX() ? 1 : -1;
            if (PowerStructure.this.getType() == Structure.Type.NUCLEAR_PLANT) {
                // Arguments are id, zoom, angle and distance. For an unflipped plant, node 0 sits
                // at angle −180 and distance 0.05, with a full-size puff.
                getNodes().put(0, new VideoNode(0, 1f, sy * 180, 0.05f));
                getNodes().put(1, new VideoNode(1, 0.77f, sy * 119, 0.15f));
                getNodes().put(2, new VideoNode(2, 0.93f, sy * 112, 0.25f));
            } else if (PowerStructure.this.getType() == Structure.Type.REFINERY) {
                getNodes().put(0, new VideoNode(0, 1f, sy * -153, 0.14f));
                getNodes().put(1, new VideoNode(1, 0.73f, sy * -132, 0.20f));
                getNodes().put(2, new VideoNode(2, 0.87f, sy * -122, 0.27f));
            }
        }

        class VideoNode extends NodeMover.Node {
            /**
             * Scale factor that drawSmoke applies to the video size for this node.
             */
            final float zoom;

            VideoNode(int id, float zoom, double angle, float distance) {
                super(id, angle, distance);
                this.zoom = zoom;
            }
        }
    }
}
