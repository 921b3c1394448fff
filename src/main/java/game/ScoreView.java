/*
 * Canvas overlay over the game. onDraw reads the current game state and draws the player lines,
 * the level icon, the exit banner, the state's own banners through scoreViewPrintBanners, and the
 * debug text when it is enabled. printBanner lays each banner out in this view's pixels before
 * drawing it, so the banner keeps the exact rectangle later tested for touches. One Paint is
 * reused and reset for each item, and any exception while drawing is logged instead of thrown.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.BaseActivity;
import app.CoreApplication;

import game.elements.Banner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drawn with a Canvas over the game view: the players' score, lives and health in their colours, the level icon,
 * the exit banner and the state's banners, and the debug line. The banners keep where they were laid out,
 * in the same pixels as the touches on the game view below.
 */
public class ScoreView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag so that Android calls onDraw for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BaseGameState state = BaseGame.state();
        // Before a game state exists, nothing is drawn.
        if (state == null) return;
        try {
            printPlayers(canvas, state);
            printLevel(canvas);
            printBanner(canvas, state.exitBanner);
            state.scoreViewPrintBanners(canvas, this);
            if (BaseActivity.debugInfo && GameHelper.testScoreMessage != null) {
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(getHeight() / 40f);
                canvas.drawText(GameHelper.testScoreMessage, 10, getHeight() - 10, paint);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ScoreView.onDraw() err=%s", e.getMessage()), true);
        }
    }

    /**
     * One line per listed player, top left, in the player's colour
     */
    private void printPlayers(Canvas canvas, BaseGameState state) {
        List<ServerPlayerInfo> players;
        // Copies the list while holding the lock on state.getPlayers(), so the loop below works on
        // a snapshot rather than the live list.
        synchronized (state.getPlayers()) {
            players = new ArrayList<>(state.getPlayerList());
        }
        float size = getHeight() / 30f;
        float y = size * 1.5f;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(size);
        for (ServerPlayerInfo info : players) {
            // Forces full alpha whatever the stored colour holds.
            paint.setColor(info.getPlayerColorValue() | 0xFF000000);
            canvas.drawText(String.format(Locale.ENGLISH, "%s  score %s  lives %s  health %d%%",
                    info.getName(), info.getScore(), info.getLives(), Math.round(info.getHealth())), 10, y, paint);
            y += size * 1.3f;
        }
    }

    /**
     * The level icon top right (Seattle's helper has them)
     */
    private void printLevel(Canvas canvas) {
        // Only the game device's helper carries level icons; with any other helper no icon is
        // drawn.
        if (!(BaseGame.helper() instanceof ServerGameHelper)) return;
        Bitmap[] icons = ((ServerGameHelper) BaseGame.helper()).icon_game_level;
        // Skips the icon when there is no array, when GAME_LEVEL is outside its bounds, or when
        // that slot is empty.
        if (icons == null || BaseGame.GAME_LEVEL < 0 || BaseGame.GAME_LEVEL >= icons.length || icons[BaseGame.GAME_LEVEL] == null) return;
        float size = getHeight() / 10f;
        // Draws a square a tenth of the view height, 10 px in from the top-right corner. The null
        // source rectangle draws the whole bitmap.
        canvas.drawBitmap(icons[BaseGame.GAME_LEVEL], null, new RectF(getWidth() - size - 10, 10, getWidth() - 10, 10 + size), null);
    }

    /**
     * Draws a shown banner and records its rectangle in it: a square banner with its text lines on its colour,
     * or the title and subtitle banner in a band across the middle. A hidden banner is not drawn.
     */
    void printBanner(Canvas canvas, Banner banner) {
        if (banner == null || !banner.isShown()) return;
        // layout also stores the rectangle in the banner, so contains() matches exactly the area
        // drawn here.
        RectF rect = banner.layout(getWidth(), getHeight());
        String[] lines;
        float textSize;
        if (banner.isSquare()) {
            paint.setColor(banner.getColor());
            lines = banner.getTitle().split("\n");
            // A square banner splits its height into sevenths for the text size; the two-line band
            // splits its height into quarters.
            textSize = rect.height() / 7f;
        } else {
            paint.setColor(0x80000000);
            lines = new String[]{banner.getTitle(), banner.getSubtitle()};
            textSize = rect.height() / 4f;
        }
        canvas.drawRoundRect(rect, 12, 12, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        float y = rect.centerY() - (lines.length - 1) * textSize * 0.65f + textSize * 0.35f;
        for (String line : lines) {
            // A two-line banner may have a null subtitle; that line is skipped but its spacing is
            // kept.
            if (line != null) canvas.drawText(line, rect.centerX(), y, paint);
            y += textSize * 1.3f;
        }
    }
}
