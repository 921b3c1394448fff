/*
 * Holds one player's pressed buttons as a volatile reference to an immutable set. A writer thread
 * swaps in a whole new snapshot, so readers never see a half-built set. setButtons() sets the
 * changed flag, and a reader can clear it with setChanged(false) once it has used the input.
 */
package game;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Current input of one player: the buttons held down, and whether they changed since the player last read them.
 * Written by the input source (keys, network), read on the game thread.
 */
public class Controller {

    /**
     * Buttons of a controller. Arrows carry their direction in degrees, counter-clockwise with y up.
     */
    public enum Button {
        NONE(0f, false, false),
        RIGHT(0f, true, false),
        UP(90f, true, false),
        LEFT(180f, true, false),
        DOWN(270f, true, false),
        CENTER(0f, true, true),
        FUNC1(0f, false, false),
        FUNC2(0f, false, false);

        private final float angle;
        private final boolean arrow;
        private final boolean center;

        Button(float angle, boolean arrow, boolean center) {
            this.angle = angle;
            this.arrow = arrow;
            this.center = center;
        }

        /** Direction in degrees (RIGHT 0, UP 90, LEFT 180, DOWN 270); 0 for the others. */
        public float getAngle() {
            return angle;
        }

        public boolean isArrow() {
            return arrow;
        }

        public boolean isCenter() {
            return center;
        }
    }

    private volatile Set<Button> buttons = Collections.unmodifiableSet(EnumSet.noneOf(Button.class));
    private volatile boolean changed = false;

    /** The buttons held down: an unmodifiable snapshot, safe to iterate while new input arrives. */
    public Set<Button> getButtons() {
        return buttons;
    }

    /** Replaces the held buttons (NONE is dropped) and marks the controller changed. */
    public void setButtons(EnumSet<Button> pressed) {
        // EnumSet.copyOf on an EnumSet accepts an empty set, and copying keeps later edits to the
        // caller's set out of the snapshot.
        EnumSet<Button> copy = EnumSet.copyOf(pressed);
        copy.remove(Button.NONE);
        buttons = Collections.unmodifiableSet(copy);
        // changed is written after buttons, so a reader that sees changed as true on this volatile
        // field also sees the new set.
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
