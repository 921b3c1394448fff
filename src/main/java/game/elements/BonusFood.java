/*
 * Bonus food creature with an optional countdown. timeToLive drives its removal, a blink while
 * time runs low, and a progress ring drawn above the food. addBonusVisualizer reads timeToLive as
 * the ring's total, so timeToLive has to be set before it is called. The inner class repositions
 * and updates the ring on every render. Scores come from the creature type and can be scaled by an
 * eating-time factor.
 */
package game.elements;

import game.SeattleGame;

public class BonusFood extends MultitexCreature {
    public float                timeToLive = 0;
    public boolean              blinkOnLeaving = true;
    private ProgressVisualizer  bonusVisualizer = null;

    public BonusFood(Creature.Type balls) {
        super(balls);
        setzOrder(2);
        setName("bonus-food");
    }

    private class BonusProgressVisualizer extends ProgressVisualizer {
        @Override
        public void render() {
            // Placed half its own height above the food, with its progress following the remaining
            // timeToLive.
            getPosition().set( BonusFood.this.getPosition().x, BonusFood.this.getPosition().y - .5f*getSize().y);
            setProgress(BonusFood.this.timeToLive);
            updateGraphic();
            super.render();
        }
    }

    public void addBonusVisualizer() {
        BonusProgressVisualizer pv = new BonusProgressVisualizer();
        // The square side is 80% of the food's smaller dimension; a 50 by 40 food gets a 32 by 32
        // visualizer.
        float dim = .8f * Math.min(getSize().x, getSize().y);
        pv.getSize().set( dim, dim );
        pv.setTotalValue( timeToLive );
        pv.setProgress( pv.getTotalValue() );
        pv.setAlpha(1);
        pv.setStep(20f);
        pv.setFlipX(true);
        pv.initRendering();
        bonusVisualizer = pv;
        SeattleGame.scene().addElement( pv );
    }

    @Override
    public void initRendering() {
        super.initRendering();
        bonusInitRendering();
    }

    public int getFoodScore() {
        switch( getType() ) {
            case BONUS1: return 200;
            case BONUS2: return 250;
            case BONUS3: return 333;
            case BONUS4: return 333;
            case BONUS_MEDIKIT: return 333;
            case BONUS5: return 500;
            default: return 0;
        }
    }

    public int getFoodScore(float longEatenTime) {
        // Scales the base score and rounds to the nearest multiple of 5. BONUS2 at 1.3 gives 325,
        // plus 2.5 is 327.5, divided by 5 is 65.5, floored to 65, so the result is 325. At 1.31 it
        // gives 327.5, then 330, then 66, so the result is 330.
        return (int)(5*Math.floor((getFoodScore() * longEatenTime + 2.5f)/5f));
    };

    @Override
    public void gameStep(double timeFactor) {
        super.gameStep(timeFactor);
        // super.gameStep still runs while the game is paused; only the countdown stops.
        if( SeattleGame.state().isGamePaused() ) return;

        // Zero means no expiry. A positive value counts down, and on reaching zero the food is
        // clamped to 0 and removed from both lists, with its visualizer.
        if( timeToLive > 0 ) {
            // Zero means no expiry. A positive value counts down, and on reaching zero the food is
            // removed from the food list and the scene, together with its visualizer.
            timeToLive -= timeFactor;
            if( timeToLive <= 0 ) {
                timeToLive = 0;
                SeattleGame.game().foodElements.remove(this);
                SeattleGame.scene().elements.remove(this);
                SeattleGame.scene().removeElement(bonusVisualizer);
            }
        }
    }

    public void eaten( Sprite eater ) {
        // Raises any remaining time below 5 up to 5, and this includes 0. A food with no expiry
        // therefore starts a 5-unit countdown once eaten.
        if( timeToLive < 5 ) timeToLive = 5;
    }

    @Override
    public void render() {
        // The food is skipped only while blinking: 0 < timeToLive < 7, blinkOnLeaving set, and
        // (int)(timeToLive*23) % 5 == 4. At 1.0 the value is 23 % 5 = 3, so it draws; at 1.05 it
        // is 24 % 5 = 4, so it is skipped.
        if( timeToLive <= 0 || 7 <= timeToLive || !blinkOnLeaving || ((int)(timeToLive*23) % 5) != 4 ) {
            getGlElement().setColor(getColor());
            super.render();
        }
    }
}
