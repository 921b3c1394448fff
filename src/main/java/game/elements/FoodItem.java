/*
 * Berlin-game food pickup with a type-based score, an optional lifetime countdown, and a blink in
 * the last 7 units before it expires.
 */
package game.elements;

import game.BerlinGame;

public class FoodItem extends Food {
    public int      tileIdx = -1;
    public float    timeToLive = 0;
    public Computer consumer = null;
    public boolean  blinkOnLeaving = true;
    public Sprite   targettedBy = null;

    public FoodItem() {
        super();
        setzOrder(2);
    }

    public FoodItem eaten( Sprite eater ) {
        switch( getType() ) {
            case BEER:      break;
            case BURGER:    break;
            case DOLAR:     break;
            case MEDIKIT:   break;
            case GLASS:     break;
        }
        return null;
    }

    public int getScore() {
        switch( getType() ) {
            case BEER:      return 100;
            case BURGER:    return 50;
            case DOLAR:     return 200;
            case MEDIKIT:   return 333;
            case GLASS: return 250;
            default:        return 0;
        }
    }

    public int getScore(float longEatenTime) {
        // Rounds the scaled score to the nearest multiple of 5. BURGER at 1.5 gives 75, plus 2.5
        // is 77.5, divided by 5 is 15.5, floored to 15, so the result is 75.
        return (int)(5*Math.floor((getScore() * longEatenTime + 2.5f)/5f));
    }

    @Override
    public void render() {
        // Skips drawing on the same blink frames as BonusFood, only while 0 < timeToLive < 7 and
        // blinkOnLeaving is set.
        if( timeToLive <= 0 || 7 <= timeToLive || !blinkOnLeaving || ((int)(timeToLive*23) % 5) != 4 ) {
            getGlElement().setColor(getColor());
            super.render();
        }
    }

    @Override
    public void gameStep(double timeFactor) {
        super.gameStep(timeFactor);
        if( BerlinGame.state().isGamePaused() ) return;

        // Zero means no expiry. When time runs out the item is clamped to 0 and removed from the
        // food list and the scene element list.
        if( timeToLive > 0 ) {
            timeToLive -= timeFactor;
            if( timeToLive <= 0 ) {
                timeToLive = 0;
                BerlinGame.game().foodElements.remove(this);
                BerlinGame.scene().elements.remove(this);
            }
        }
    }
}
