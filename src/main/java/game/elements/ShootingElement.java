package game.elements;

/**
 * Something that fires shots.
 */
public interface ShootingElement {
    /** Creates, aims (direction in degrees) and starts a shot and returns it. */
    Shot fire(float direction, Shot.Type type);
}
