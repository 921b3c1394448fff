package game.elements;

/**
 * A source of damage, such as a shot, whose remaining damage is used up by what it hits.
 */
public interface DamageElement {
    /** Remaining damage this source can deal. */
    float getDamage();

    /** Consumes the damage that was absorbed by the target. */
    void useDamage(float damage);
}
