/*
 * The player info type of this game; it adds nothing to ServerPlayerInfo.
 */
package game;

/**
 * Player info of the Seattle game; lives and score come from PlayerInfo.
 */
public class SeattlePlayerInfo extends ServerPlayerInfo {

    SeattlePlayerInfo() {
    }
}
