/*
 * Builds a vertical list of text items from the running game's menu-function string array, and
 * rebuilds it only when the running controller differs from the one last listed. update() runs on
 * the UI thread: it rebuilds the list if needed and sets the visibility from the state's
 * exit-message flag. A touched item records its text in the UiHelper. It then queues the
 * controller's processMenuFunction on the game view's GL thread, or runs it directly when there is
 * no activity or game view.
 */
package game;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.CoreApplication;

import cz.broukpytlik.seattleproject.R;

import java.util.Locale;

/**
 * The menu functions of the running game (the ids its processMenuFunction handles), listed while the
 * exit message shows. Touching one selects it and runs it.
 */
public class ControlView extends LinearLayout {

    /**
     * The control UI's selection
     */
    public static class UiHelper {
        /** The menu function touched last */
        public String mSelectedFunction = "";
    }

    /**
     * Shared selection record, handed to package code by getUiHelper(); only select() writes it.
     */
    private final UiHelper uiHelper = new UiHelper();
    /** The controller whose functions are listed */
    private GameController listedFor = null;

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0x80000000);
    }

    UiHelper getUiHelper() {
        return uiHelper;
    }

    /**
     * Shows the list while the exit message shows, hides it otherwise (UI thread)
     */
    public void update() {
        BaseGameState state = BaseGame.state();
        boolean show = state != null && state.showExitGameMessage;
        // Comparing with listedFor rebuilds the items after the game changes, and avoids
        // rebuilding on every call while the message stays up.
        if (show && listedFor != BaseGame.game()) {
            listFunctions();
        }
        setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Lists the running game's menu functions
     */
    private void listFunctions() {
        listedFor = BaseGame.game();
        removeAllViews();
        // Any controller that is not a BerlinGameController gets the Seattle list.
        int arrayId = listedFor instanceof BerlinGameController ? R.array.menu_functions_berlin : R.array.menu_functions_seattle;
        for (String function : getResources().getStringArray(arrayId)) {
            TextView item = new TextView(getContext());
            item.setText(function);
            item.setTextColor(Color.WHITE);
            item.setTextSize(16);
            item.setPadding(20, 10, 20, 10);
            item.setOnClickListener(v -> select(function));
            addView(item);
        }
    }

    /**
     * Selects a menu function and runs it on the game thread
     */
    private void select(String function) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlView.select() %s", function));
        uiHelper.mSelectedFunction = function;
        Runnable action = () -> BaseGame.game().processMenuFunction(function);
        if (BaseGame.activity() != null && BaseGame.activity().getGameView() != null) {
            BaseGame.activity().getGameView().queueGameEvent(action);
        } else {
            action.run();
        }
    }
}
