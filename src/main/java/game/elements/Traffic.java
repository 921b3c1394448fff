/*
 * Spawns and paces the background traffic of the game scene. Each unpaused game step runs
 * simulate, which counts down to the next swarm. createSwarm picks a category by remaining
 * headroom and a type weighted by the game's epoch values, registers each new item in items and
 * itemCounts, and plans it with a random delay. Expired planned items move to the waitingItems
 * queue, and from there one item at a time is added to the scene, spaced by enteringInterval.
 * plannedItems and its delay map are guarded by a lock on plannedItems, and removal comes back
 * through removeItem, which keeps itemCounts equal to the per-category contents of items.
 */
package game.elements;

import app.CoreApplication;

import game.BerlinGame;
import game.BerlinSpriteFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import media.MediaManager.Media;

public class Traffic extends Element {

    public final Set<TrafficItem> items = new HashSet<>();  // vsechny objekty
    public final Set<TrafficItem> plannedItems= new HashSet<>();  // vybrane objekty k pridani do sceny (pres waitingItems->addElement)
    public final Queue<TrafficItem> waitingItems= new LinkedList<>();  // objekty cekajici na pridani do sceny
    /**
     * Seconds left before each planned item is moved to waitingItems; it is read and written only
     * while the plannedItems lock is held.
     */
    private final Map<TrafficItem,Double> plannedTimesMap = new HashMap<>();
    /**
     * Number of entries of items per category, changed only by addItem and removeItem. Items count
     * from creation, before they enter the scene, so the quotas and limits include planned and
     * waiting items.
     */
    private final Map<TrafficItem.Category,Integer> itemCounts = new HashMap<>();

    public enum Epoch {
        NOTHING(0, "NOTHING"),
        HISTORIC(1, "HISTORIC"),
        INDUSTRIAL1(2, "INDUSTRIAL1"),
        INDUSTRIAL2(3, "INDUSTRIAL2"),
        ELEKTRO(4, "ELEKTRO");
        private final int value; private final String name;
        private Epoch(int value, String name){this.value=value;this.name=name;}
    }

    /**
     * Adds val (+1 or -1 here) to the category's count, treating an absent entry as 0.
     */
    private void updateCount(TrafficItem.Category category, int val){
        int count = itemCounts.containsKey(category) ? itemCounts.get(category) : 0;
        itemCounts.put(category, count + val);
    }

    /**
     * A category with no entry reads as 0 rather than failing on an absent key.
     */
    public int getCategoryCount(TrafficItem.Category category){
        return itemCounts.containsKey(category) ? itemCounts.get(category) : 0;
    }

    /**
     * A duplicate is ignored and only logged, so a category count rises once per distinct item.
     */
    void addItem(TrafficItem item){
        if (!items.contains(item)) {
            items.add(item);
            updateCount(item.getCategory(), 1);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "addItem.addItem() %s", item.getName()));
        } else
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "addItem.addItem() %s item already contained.", item.getName()));
    }

    /**
     * Only an item that is actually contained lowers its count, so repeated removal of the same
     * item cannot push a count below what items holds.
     */
    void removeItem(TrafficItem item){
        if (items.contains(item)) {
            items.remove(item);
            updateCount(item.getCategory(), -1);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "removeItem.removeItem() %s", item.getName()));
        } else {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "removeItem.removeItem() %s item not contained.", item.getName()));
        }
    }
    /**
     * The item and its delay are stored under the same lock that simulate holds while counting
     * down, so the set and the map stay in step.
     */
    void planItem(TrafficItem item, double time){
        synchronized (plannedItems) {
            plannedItems.add(item);
            plannedTimesMap.put(item, time);
        }
    }
    /**
     * Clears every collection and count. The two countdown timers keep their values, so the next
     * swarm still follows the current schedule.
     */
    public void reset(){
        items.clear();
        synchronized (plannedItems) {
            plannedItems.clear();
            plannedTimesMap.clear();
        }
        waitingItems.clear();
        itemCounts.clear();
    }

    /**
     * Draws from 12 with weights JEZDEC 2, POVOZ 2, VELOCIPED 3, KOLO 1, and CHODEC the remaining
     * 4.
     */
    private TrafficItem.Type getLandHistoric(){
        TrafficItem.Type res;
        int type = CoreApplication.rand.nextInt(12);
        switch (type) {
            case 0: case 1:
                res = TrafficItem.Type.JEZDEC;
                break;
            case 2: case 3:
                res = TrafficItem.Type.POVOZ;
                break;
            case 4: case 5: case 6:
                res = TrafficItem.Type.VELOCIPED;
                break;
            case 7:
                res = TrafficItem.Type.KOLO;
                break;
            default:
                res = TrafficItem.Type.CHODEC;
        }
        return res;
    }
    /**
     * Draws from 15: KOLO, TUKTUK, MOTORKA and AUTO get 3 each, and CHODEC the remaining 3.
     */
    private TrafficItem.Type getLandIndustrial(){
        TrafficItem.Type res;
        int type = CoreApplication.rand.nextInt(15);
        switch (type) {
            case 0: case 1: case 2:
                res = TrafficItem.Type.KOLO;
                break;
            case 3: case 4: case 5:
                res = TrafficItem.Type.TUKTUK;
                break;
            case 6: case 7: case 8:
                res = TrafficItem.Type.MOTORKA;
                break;
            case 9: case 10: case 11:
                res = TrafficItem.Type.AUTO;
                break;
            default:
                res = TrafficItem.Type.CHODEC;
        }
        return res;
    }
    /**
     * Draws from 10 with weights KOLO 2, MOTORKA 3, AUTO 3, TATRA 2.
     */
    private TrafficItem.Type getLandFossil(){
        TrafficItem.Type res;
        int type = CoreApplication.rand.nextInt(10);
        switch (type) {
            case 0: case 1:
                res = TrafficItem.Type.KOLO;
                break;
            case 2: case 3: case 4:
                res = TrafficItem.Type.MOTORKA;
                break;
            case 5: case 6: case 7:
                res = TrafficItem.Type.AUTO;
                break;
            case 8: case 9:
                res = TrafficItem.Type.TATRA;
                break;
            default:
                res = TrafficItem.Type.CHODEC;
        }
        return res;
    }
    /**
     * Draws from 12: KOLO, AUTO, AUTOBUS and MOTORKA get 2 each, and CHODEC the remaining 4.
     */
    private TrafficItem.Type getLandElektro(){
        TrafficItem.Type res;
        int type = CoreApplication.rand.nextInt(12);
        switch (type) {
            case 0: case 1:
                res = TrafficItem.Type.KOLO;
                break;
            case 2: case 3:
                res = TrafficItem.Type.AUTO;
                break;
            case 4: case 5:
                res = TrafficItem.Type.AUTOBUS;
                break;
            case 6: case 7:
                res = TrafficItem.Type.MOTORKA;
                break;
            default:
                res = TrafficItem.Type.CHODEC;
        }
        return res;
    }

    /**
     * The category odds follow the free slots under quotas of 7 air and 13 land items. For
     * example, 3 air and 10 land give 4 and 3 free, so nextInt(7) < 4 yields AIR with chance 4/7.
     */
    private TrafficItem.Category getNextCat(){
        int count = getCategoryCount(TrafficItem.Category.AIR);
        int coverage = Math.max(0, 7 - count);
        int count2 = getCategoryCount(TrafficItem.Category.LAND);
        int coverage2 = Math.max(0, 13 - count2);
        // When both quotas are full, half the time nothing is created; otherwise AIR and LAND are
        // drawn 1:2.
        if (coverage + coverage2 == 0){
            coverage += 1;
            if (CoreApplication.rand.nextInt(2) == 0) return TrafficItem.Category.NONE;
            coverage2 = 2;
        }
        return CoreApplication.rand.nextInt(coverage + coverage2) < coverage ? TrafficItem.Category.AIR : TrafficItem.Category.LAND;
    }

    /**
     * BALON and all unlisted types are unlimited. ZEPPELIN allows 3, ZEPPELIN_GROSS 1, TATRA 1 and
     * AUTOBUS 2, counted over every item from creation to removal.
     */
    private boolean tooMuchOfType(TrafficItem.Type type){
        int limit;
        switch (type){
            case BALON:
                return false;
            case ZEPPELIN:
                limit = 3;
                break;
            case ZEPPELIN_GROSS:
                limit = 1;
                break;
            case TATRA:
                limit = 1;
                break;
            case AUTOBUS:
                limit = 2;
                break;
            default:
                return false;
        }
        int count = 0;
        for (TrafficItem o : items) {
            if (o.getType() == type) count++;
            // Large zeppelins also count toward the ZEPPELIN limit: 2 ZEPPELIN plus 1
            // ZEPPELIN_GROSS make 3, so another ZEPPELIN is refused.
            if (type == TrafficItem.Type.ZEPPELIN && o.getType() == TrafficItem.Type.ZEPPELIN_GROSS) count++;
        }
        return count >= limit;
    }

    /**
     * Returns NOTHING only for Category.NONE; a land or air request always yields a concrete type.
     */
    private TrafficItem.Type getNextType(TrafficItem.Category category){
        TrafficItem.Type type = TrafficItem.Type.NOTHING;
        switch (category){
            case LAND:
                // Picks an epoch picker in proportion to the four epoch weights by subtracting
                // each weight in turn. For example, weights 2, 1, 1, 0 and a random 0.6 give 2.4,
                // which is not below 2; after subtracting, 0.4 is below 1, so the industrial
                // picker is used. The electric picker is the fallback.
                float total = (BerlinGame.game().historicEpoch + BerlinGame.game().industrialEpoch +
                        BerlinGame.game().fossilEpoch + BerlinGame.game().elektroEpoch) * CoreApplication.rand.nextFloat();
                if (total < BerlinGame.game().historicEpoch)
                    type = getLandHistoric();
                total -= BerlinGame.game().historicEpoch;
                if (type == TrafficItem.Type.NOTHING && total < BerlinGame.game().industrialEpoch)
                    type = getLandIndustrial();
                total -= BerlinGame.game().industrialEpoch;
                if (type == TrafficItem.Type.NOTHING && total < BerlinGame.game().fossilEpoch)
                    type = getLandFossil();
                if (type == TrafficItem.Type.NOTHING)
                    type = getLandElektro();
                // A type over its limit becomes CHODEC, which tooMuchOfType never limits.
                if (tooMuchOfType(type))
                    type = TrafficItem.Type.CHODEC;
                break;
            case AIR:
                // While the game is running, only BALON is spawned in the air.
                if (BerlinGame.state().isGameRunning()) {
                    type = TrafficItem.Type.BALON;
                } else {
                    // Odds are 1/8 ZEPPELIN_GROSS, 2/8 ZEPPELIN and 5/8 BALON, with an over-limit
                    // zeppelin replaced by BALON.
                    switch (CoreApplication.rand.nextInt(8)){
                        case 0: type = TrafficItem.Type.ZEPPELIN_GROSS; break;
                        case 1: case 2: type = TrafficItem.Type.ZEPPELIN; break;
                        default: type = TrafficItem.Type.BALON;
                    }
                    if (tooMuchOfType(type))
                        type = TrafficItem.Type.BALON;
                }
                break;
            case NONE:
                type = TrafficItem.Type.NOTHING;
                break;
        }
        return type;
    }

    /**
     * Half a standard Gaussian sample, floored at -1, so the intervals below have a known lower
     * bound.
     */
    private float myGauss(){
        return Math.max(-1, (float) CoreApplication.rand.nextGaussian() / 2);
    }
    /**
     * Seconds between swarms: around 9, never below 9 - 2 = 7.
     */
    public float creationInterval(){
        float res = 9+myGauss() * 2;
        return res < 0 ? 0 : res;
    }
    /**
     * Seconds between two items entering the scene: around 1, never below 0.5.
     */
    public float enteringInterval(){
        float res = 1+myGauss() * 0.5f;
        return res < 0 ? 0 : res;
    }
    /**
     * Delay before a planned air item starts waiting: around 4, clamped to 0 because the floor is
     * 4 - 8 = -4.
     */
    public float creationItemDelayAir(){
        float res = 4+myGauss() * 8;
        return res < 0 ? 0 : res;
    }
    /**
     * Delay for land items: around 4, with its floor exactly 4 - 4 = 0.
     */
    public float creationItemDelay(){
        float res = 4+myGauss() * 4;
        return res < 0 ? 0 : res;
    }

    /**
     * Zero means that no swarm is scheduled, and simulate then draws a new creationInterval.
     */
    private float timeToNewCreation = 0;
    /**
     * Zero means the next waiting item may enter the scene.
     */
    private float timeToNewEnter = 0;

    /**
     * Collects planned items whose delay has run out, so they are removed from plannedItems after
     * the loop rather than while iterating it.
     */
    final Set<TrafficItem> tmpRemoveItems = new HashSet<>();

    /**
     * Types already given an entry sound in the current swarm, so only the first item of each type
     * plays one.
     */
    private final Set<TrafficItem.Type> swarmTypes = new HashSet<>();
    /**
     * Makes 5 to 7 attempts that all share one direction, -1 or +1. An attempt whose category is
     * NONE creates nothing.
     */
    private void createSwarm() {
        int count = CoreApplication.rand.nextInt(3) + 5;
        int startThruLeft = CoreApplication.rand.nextInt(2);
        int direction = 2 * startThruLeft - 1;
        swarmTypes.clear();
        for (int i = 0; i < count; i++) {
            TrafficItem.Category cat = getNextCat();
            if (cat == TrafficItem.Category.NONE) continue;
            TrafficItem.Type type = getNextType(cat);
            // Only the seventh attempt (i = 6, reached when count is 7) is forced to CHODEC. Its
            // category is taken from that type so that the delay chosen below matches.
            if (i + 1 >= 7) {
                type = TrafficItem.Type.CHODEC;
                cat = type.getCategory();
            }
            TrafficItem item = BerlinSpriteFactory.createTrafficItem(type, this, direction);
            // A null from the factory skips this slot and leaves counts and plans untouched.
            if (item != null) {
                if (!swarmTypes.contains(type)){
                    swarmTypes.add(type);
                    Media sound;
                    switch (type) {
                        case ZEPPELIN: sound = Media.FX_TRAFFIC_ZEPPELIN2; break;
                        case ZEPPELIN_GROSS: sound = Media.FX_TRAFFIC_ZEPPELIN1; break;
                        case TATRA: sound = Media.FX_TRAFFIC_TATRA; break;
                        case TUKTUK: sound = Media.FX_TRAFFIC_TUKTUK; break;
                        case AUTO: sound = Media.FX_TRAFFIC_KAEFER; break;
                        case JEZDEC: sound = Media.FX_TRAFFIC_KNECHT; break;
                        case POVOZ: sound = Media.FX_TRAFFIC_WAGEN; break;
                        default: sound = null;
                    }
                    if (sound != null) item.playSoundOnEnter(sound);
                }
                float delay = cat == TrafficItem.Category.LAND ? creationItemDelay() : creationItemDelayAir();
                // Adding the item before the next attempt lets later picks in the same swarm see
                // it in the quotas and type limits.
                addItem(item);
                planItem(item, delay);
            }
        }
    }

    /**
     * Runs the swarm timer, the entering timer, the release of one waiting item and the countdown
     * of planned delays, in that order.
     */
    private void simulate(double elapsedSeconds){
        // Records the stage reached so the log names where an exception was thrown. The exception
        // is swallowed, and the rest of this step is skipped.
        int searchPosition = 0;
        try {
            if (timeToNewCreation > 0) {
                timeToNewCreation -= elapsedSeconds;
                if (timeToNewCreation <= 0) {
                    timeToNewCreation = 0;
                    createSwarm();
                }
            }
            searchPosition++;
            // This also covers the very first call. The timer starts at 0, so the first swarm
            // comes only after one full interval, and right after a swarm the next interval is
            // drawn in the same step.
            if (timeToNewCreation == 0) {
                timeToNewCreation = creationInterval();
            }
            searchPosition++;
            if (timeToNewEnter > 0) {
                timeToNewEnter -= elapsedSeconds;
                if (timeToNewEnter <= 0) {
                    timeToNewEnter = 0;
                }
            }
            searchPosition++;
            // At most one item enters per step, and only once the spacing timer has run out.
            if (!waitingItems.isEmpty()) {
                if (timeToNewEnter == 0){
                    TrafficItem item = waitingItems.remove();
                    BerlinGame.scene().addElement(item);
                    timeToNewEnter = enteringInterval();
                }
            }
            searchPosition++;
            // This runs after the entering check, so an item moved to waitingItems here enters the
            // scene no earlier than the next step.
            synchronized (plannedItems) {
                tmpRemoveItems.clear();
                for (TrafficItem item : plannedItems) {
                    Double time = plannedTimesMap.get(item);
                    // An item without a recorded time is treated as due now.
                    if (null == time) time = 0d;
                    if (time > 0) {
                        time -= elapsedSeconds;
                        plannedTimesMap.put(item, time);
                    }
                    if (time <= 0) {
                        tmpRemoveItems.add(item);
                        plannedTimesMap.remove(item);
                        waitingItems.add(item);  // pridat mezi cekajici objekty
                    }
                }
                plannedItems.removeAll(tmpRemoveItems);
                plannedTimesMap.keySet().removeAll(tmpRemoveItems);
            }
        } catch (Exception e){
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Traffic.simulate() err=%d, %s", searchPosition, e.getMessage()));
        }
    }

    /**
     * A paused step does nothing, so no timer advances while the game is paused.
     */
    @Override public void gameStep(double elapsedSeconds) {
        if (BerlinGame.state().isGamePaused()) return;
        simulate(elapsedSeconds);
        super.gameStep(elapsedSeconds);
    }

}
