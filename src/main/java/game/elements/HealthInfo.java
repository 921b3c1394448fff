/*
 * Holds one owner's health, which starts at 100, and copies every change into a PlayerInfo. damage
 * subtracts a damage element's amount, reports the absorbed part back to that element, and then
 * notifies the owner.
 */
package game.elements;

import game.PlayerInfo;

public class HealthInfo implements HealthElement {

    private final HealthOwner healthOwner;
    private final PlayerInfo playerInfo;

    private float health = 0;

    public HealthInfo(HealthOwner healthOwner, PlayerInfo playerInfo) {
        this.healthOwner = healthOwner;
        this.playerInfo = playerInfo;

        resetHealth();
    }

    public float getHealth() {
        return health;
    }

    @Override
    public void setHealth(float v) {
        // Every path that changes health goes through here, so PlayerInfo always matches the
        // stored value.
        health = v;
        playerInfo.setHealth(v);
    }

    @Override
    public void resetHealth() {
        setHealth( 100 );
    }

    /**
     * Returns the damage absorbed. Health 80 with damage 50 leaves 30 and returns 50; health 30
     * with damage 50 leaves 0 and returns 30.
     */
    @Override
    public float removeHealth( float damage ) {
        float newHealth;
        if( health > damage )
            newHealth = health - damage;
        else {
            damage = health;
            newHealth = 0;
        }
        setHealth(newHealth);
        return damage;
    }

    public boolean isDead() {
        // An exact comparison is enough here, because removeHealth sets health to exactly 0 when
        // damage reaches it.
        return health == 0;
    }

    @Override
    public void damage( DamageElement d ) {
        // The damage element learns how much was actually absorbed before the owner is notified.
        d.useDamage(removeHealth(d.getDamage()));
        healthOwner.healthDamaged(d );
    }
}
