/*
 * Player record returned by createPlayerInfo; adds no members.
 */
package game;

public class BerlinPlayerInfo extends ServerPlayerInfo {

    BerlinPlayerInfo() {
    }

}
