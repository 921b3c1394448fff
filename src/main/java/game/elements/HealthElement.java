/*
 * Declares the health operations a damageable element offers, from setting and resetting health to
 * damage taken from a DamageElement.
 */
package game.elements;

/**
 * Something with health from 0 to 100 that takes damage.
 */
public interface HealthElement {
    void setHealth(float health);

    void resetHealth();

    /** Removes health; returns the part of the damage that was absorbed. */
    float removeHealth(float damage);

    void damage(DamageElement source);
}
