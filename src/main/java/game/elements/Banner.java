/*
 * Holds one banner's text, kind, corner, colour and the rectangle last computed by layout. add and
 * addSquareBanner set the content and show the banner. The score view calls layout while drawing,
 * and touch handling calls contains with the same pixels. remove hides the banner and forgets its
 * layout, so a touch never hits a banner that is hidden or not yet drawn.
 */
package game.elements;

import android.graphics.RectF;

/**
 * A message drawn by the score view: a two-line text banner (add) or a square touch button with
 * '\n'-separated text on a coloured background (addSquareBanner). layout() gives the rectangle the
 * score view draws it in and keeps it, so contains() tests touch points in the same view pixels.
 */
public class Banner {
    private boolean shown = false;
    private boolean square = false;
    private boolean right = false;
    private boolean top = false;
    private String title = null;
    private String subtitle = null;
    private int color = 0;
    private final RectF rect = new RectF();
    private boolean laidOut = false;

    public Banner() {
    }

    /** Shows the two-line banner. */
    public void add(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        // The colour is cleared so getColor reports 0 for a two-line banner.
        color = 0;
        square = false;
        shown = true;
    }

    /**
     * Shows a square banner with '\n'-separated text on an ARGB background, in a corner of the
     * view: on the right when {@code right} is set (else left), at the top when {@code top} is
     * set (else bottom).
     */
    public void addSquareBanner(String text, boolean right, boolean top, int argb) {
        title = text;
        // A square banner keeps all its text in title, and its subtitle is null.
        subtitle = null;
        color = argb;
        this.right = right;
        this.top = top;
        square = true;
        shown = true;
    }

    /** Hides the banner. */
    public void remove() {
        shown = false;
        // Clearing laidOut means a banner shown again ignores touches until it has been drawn at
        // least once.
        laidOut = false;
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isSquare() {
        return square;
    }

    /** The first line, or the whole '\n'-separated text of a square banner. */
    public String getTitle() {
        return title;
    }

    /** The second line; null for a square banner. */
    public String getSubtitle() {
        return subtitle;
    }

    /** Background colour of a square banner; 0 for the two-line banner. */
    public int getColor() {
        return color;
    }

    /**
     * Computes, keeps and returns the rectangle (view pixels) to draw the banner in: the two-line
     * banner as a band across the middle, a square banner in its corner.
     */
    public RectF layout(float viewWidth, float viewHeight) {
        if (square) {
            // The square is sized from the shorter side. On 1920x1080 the unit is 1080, the side
            // 259.2 and the margin 43.2, so a top-right banner spans x 1617.6 to 1876.8 and y 43.2
            // to 302.4.
            float unit = Math.min(viewWidth, viewHeight);
            float side = 0.24f * unit, margin = 0.04f * unit;
            float left = right ? viewWidth - margin - side : margin;
            float upper = top ? margin : viewHeight - margin - side;
            rect.set(left, upper, left + side, upper + side);
        } else {
            // The band is 60% of the width and 20% of the height. On 1920x1080 it spans x 384 to
            // 1536 and y 388.8 to 604.8.
            rect.set(0.2f * viewWidth, 0.36f * viewHeight, 0.8f * viewWidth, 0.56f * viewHeight);
        }
        laidOut = true;
        // Returns a copy, so a caller changing the result cannot move the stored touch area.
        return new RectF(rect);
    }

    /** True if (x, y), in score view pixels, lies in the banner as last laid out; false while hidden. */
    public boolean contains(float x, float y) {
        return shown && laidOut && rect.contains(x, y);
    }
}
