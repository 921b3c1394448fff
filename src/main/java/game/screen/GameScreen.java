/*
 * Screen element whose construction and per-step update simply defer to Element.
 */
package game.screen;

import game.elements.Element;

public class GameScreen extends Element {

	public GameScreen() {
		super();
	}
	@Override
	public void gameStep(double inputTime) {
		super.gameStep(inputTime);
	}
}
