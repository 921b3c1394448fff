/*
 * Extends the exit/pause message with three test banners: one removes the creature matrix, one
 * ends the game and one takes a life from each living player. The banners are shown and removed
 * together with exitBanner when the message is switched. Touches on the message go to the first
 * banner that contains them. Pausing also pauses or resumes the game's videos before the base
 * state changes.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;

import app.BaseActivity;
import app.CoreApplication;

import cz.broukpytlik.seattleproject.R;

import game.elements.Banner;
import game.elements.Creature;

public class SeattleGameState extends BaseGameState
{
        /**
         * These three appear and disappear together with exitBanner.
         */
        private final Banner squareBanner2=new Banner();
        private final Banner squareBanner3=new Banner();
        private final Banner squareBanner4=new Banner();

        /**
         * Only a change of state adds or removes banners. Going to shown records the time and adds
         * them, and going to hidden removes them. A repeated value only updates the flag and the
         * score view.
         */
        @Override
        public void switchExitGameMessage(boolean newShowGameMessage)
        {
            if (showExitGameMessage)
            {
                if (!newShowGameMessage)
                {
                    exitBanner.remove();
                    squareBanner2.remove();
                    squareBanner3.remove();
                    squareBanner4.remove();
                }
            }
            if (!showExitGameMessage)
            {
                if (newShowGameMessage)
                {
                    exitGameMessageTime = System.currentTimeMillis();
                    exitBanner.add(
                            CoreGame.getString(R.string.game_menu),
                            CoreGame.getString(R.string.game_touch_to_pause));
                    squareBanner2.addSquareBanner("Testing\nKill Matrix\n:-)",false,true,0x80008000);
                    squareBanner3.addSquareBanner("Testing\n"+CoreGame.getString(R.string.game_gameover_action)+"\n:-(",true,false,0x80800000);
                    squareBanner4.addSquareBanner("Testing\nMínus jeden život\n:-/",false,false,0x80000080);
                }
            }
            // Runs after both checks, which must read the old flag value.
            setShowExitGameMessage(newShowGameMessage);
            BaseActivity.updateScoreView();
        }

        /**
         * Banners are tested in order 2, 3, 4. The kill-matrix and lose-life actions reset
         * touchTime and hide the message, game over leaves it shown, and a touch outside all
         * banners toggles pause.
         */
        @Override
        void touchExitMessage(PointF point)
        {
            if (squareBanner2.contains(point.x,point.y))
            {
                killMatrix();
                SeattleSpriteFactory.prepareNextMatrixType();
                touchTime = 0;
                switchExitGameMessage(false);
            }
            else if (squareBanner3.contains(point.x,point.y))
            {
                callGameOver();
            }
            else if (squareBanner4.contains(point.x,point.y))
            {
                zabitPlayery();
                touchTime = 0;
                switchExitGameMessage(false);
            }
            else
            {
                togglePauseGame();
            }
        }

        /** Vytiskneme testovaci bannery */
        @Override
        void scoreViewPrintBanners(Canvas c, ScoreView view)
        {
            view.printBanner(c, squareBanner2);
            view.printBanner(c, squareBanner3);
            view.printBanner(c, squareBanner4);
        }

        /**
         * Does nothing without a matrix. Only creatures in ALIVE or NONE state are told to leave.
         */
        void killMatrix()
        {
            if (SeattleGame.game().getCreatureMatrix() != null)
            {
                for (Creature creature:SeattleGame.game().getCreatureMatrix().getCreatures())
                {
                    if (creature.getState() == Creature.State.ALIVE) creature.leave();
                    if (creature.getState() == Creature.State.NONE)  creature.leave();
                }
            }
        }

        private void zabitPlayery()
        {
            for (ServerPlayerInfo playerInfo : getPlayerList())
            {
                if (playerInfo.isAlive())
                {
                    playerInfo.getPlayer().lostLife();
                }
            }
        }
        
        @Override
        public ServerPlayerInfo createPlayerInfo() {
            return new SeattlePlayerInfo();
        }        

        /**
         * The video choice reads the state before super toggles it. A running game has its videos
         * paused and any other state resumes them, unless forcePause always pauses.
         */
        @Override
        public void togglePauseGame(boolean forcePause)
        {
            CoreApplication.logMsg("pauseGame()");

            if (forcePause) SeattleGame.game().pauseVideos();
            else if (getState() == GameState.State.GAME_RUNNING) SeattleGame.game().pauseVideos();
            else SeattleGame.game().resumeVideos();

            super.togglePauseGame(forcePause);
        }
        
        @Override
        void gameOver()
        {
            // Base game over runs first, then the controller's.
            super.gameOver();
            SeattleGame.game().gameOver();
        }
}
