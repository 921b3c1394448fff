/*
 * Declares the callback a health holder makes once damage has reduced its health.
 */
package game.elements;

/**
 * Owner of a HealthInfo, told after its health was reduced.
 */
public interface HealthOwner {
    void healthDamaged(DamageElement source);
}
