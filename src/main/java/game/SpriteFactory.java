/*
 * Static helpers that build arrow scene elements from the helper's shared white arrow texture,
 * plus the day/night flag. createPlayerArrow returns an arrow for the caller to place.
 * createMatrixArrows places three arrows along one edge, starts their fade-out and adds them to
 * the scene itself.
 */
package game;

import game.elements.SceneElement;

/**
 * Base of the games' sprite factories (all static): the day/night switch and the arrows.
 */
public class SpriteFactory {

    /** true = day, false = night; each moon effect switches it. */
    static boolean dayNight = true;

    /** true = day, false = night. */
    public static boolean getDayNight() {
        return dayNight;
    }

    /**
     * A render-ready arrow pointing at its player: right of the player (rightOfPlayer) it points left, else right.
     */
    public static SceneElement createPlayerArrow(boolean rightOfPlayer) {
        SceneElement arrow = createArrow();
        // The texture points right, so flipping it makes an arrow placed right of the player point
        // left, toward the player.
        arrow.setFlipX(rightOfPlayer);
        return arrow;
    }

    /** Three arrows along the edge a new matrix comes from, pointing the way it moves; they fade out by themselves. */
    static void createMatrixArrows(Controller.Button direction) {
        // Buttons that are not arrows, and the centre button, produce no arrows.
        if (!direction.isArrow() || direction.isCenter()) return;
        float h = GameHelper.GAME_HEIGHT;
        for (int i = 1; i <= 3; i++) {
            SceneElement arrow = createArrow();
            // t takes the values 0.25, 0.5 and 0.75, spreading the three arrows evenly along the
            // edge.
            float t = i / 4f;
            switch (direction) {
                case DOWN:
                    // For DOWN the arrows sit near the top at y 60, at x 250, 500 and 750.
                    arrow.getPosition().set(1000f * t, 60f);
                    break;
                case UP:
                    arrow.getPosition().set(1000f * t, h - 60f);
                    break;
                case LEFT:
                    // For LEFT the arrows sit near the right edge at x 940, at a quarter, half and
                    // three quarters of the game height.
                    arrow.getPosition().set(940f, h * t);
                    break;
                default:
                    // Any other arrow direction places the arrows near the left edge at x 60.
                    arrow.getPosition().set(60f, h * t);
                    break;
            }
            // The texture points right; screen rotation is clockwise, the button angle counter-clockwise.
            arrow.setRotation(-direction.getAngle());
            // A never-stepped element starts its leave at full alpha, so each arrow is visible at
            // once and then fades over 5 s.
            arrow.elementLeave(5);
            BaseGame.scene().addElement(arrow);
        }
    }

    /** A white arrow (texture pointing right), visible at once, drawn over the players. */
    private static SceneElement createArrow() {
        SceneElement arrow = new SceneElement();
        arrow.setName("arrow");
        arrow.setGlElement(BaseGame.helper().tex_arrow_white);
        arrow.getSize().set(40f, 40f);
        arrow.setzOrder(90);
        // Full fade alpha lets the first frame draw the arrow before any game step has run.
        arrow.setFadeAlpha(1f);
        arrow.initRendering();
        return arrow;
    }
}
