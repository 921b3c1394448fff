/*
 * Debug overlay that shows two cross marks for a TargetMover: one the mover moves itself, showing
 * the real position, and one placed at the mover's target. Both marks are created, stepped and
 * rendered only when BaseGame.SHOW_TARGET_VIS is set, and otherwise the fields stay null.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.BaseGame;
import game.GameStepObject;
import game.RenderableObject;
import game.elements.MovingCrossMark;

import java.util.Locale;

public class CreatureVisualizer implements RenderableObject, GameStepObject {
	
	private MovingCrossMark realPositionArrow;
	private MovingCrossMark targetPositionCross;
	/**
	 * Both priorities start at -1 and are only stored and returned here.
	 */
	private int renderPrio = -1;
	private int gameStepPrio = -1;
	
	public CreatureVisualizer(TargetMover mover) {
		this.init(mover);
	}
	
	public MovingCrossMark getRealPositionArrow() {
		return this.realPositionArrow;
	}
	
	private void init(TargetMover mover) {
		try {
			if (BaseGame.SHOW_TARGET_VIS) {
				// The real-position mark is handed to the mover in setTargetMover as a manipulated
				// object, so the mover drives its position. The target cross moves only through
				// updateTargetPosition.
				this.realPositionArrow = new MovingCrossMark(1, 128, 0f, 0f);
				this.realPositionArrow.setColor(0xc0ffff00);
				this.realPositionArrow.setFadeAlpha(1f);
				this.realPositionArrow.initRendering();
				
				this.targetPositionCross = new MovingCrossMark(0, 128, 0f, 0f);
				this.targetPositionCross.setColor(0xc000ff00);
				this.targetPositionCross.setFadeAlpha(1f);
				this.targetPositionCross.initRendering();
				
				// Both marks must exist before this call, because updateMarkSize uses each of them
				// without a null check.
				this.updateMarkSize(77f);
				this.setTargetMover(mover);
			}
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "HexapodVisualizer.init() err=%s", e.getMessage()), true);
		}
	}
	
	public void updateTargetPosition(PointF position) {
		// The cross is null when the overlay flag is off, so the call does nothing then.
		if (this.targetPositionCross != null) {
			this.targetPositionCross.setPosition(position);
		}
	}
	
	public void setTargetMover(TargetMover mover) {
		if (mover != null) {
			mover.addManipulatedObject(this.realPositionArrow);
			// Places the target cross at the mover's current target once. Later target changes
			// need a separate updateTargetPosition call.
			this.updateTargetPosition(mover.getTarget());
		}
	}
	
	public void updateMarkSize(float size) {
		this.realPositionArrow.getSize().set(size, size);
		this.targetPositionCross.getSize().set(size, size);
	}
	
	@Override
	public int getRenderPrio() {
		return this.renderPrio;
	}
	
	@Override
	public void setRenderPrio(int prio) {
		this.renderPrio = prio;
	}
	
	@Override
	public int getGameStepPrio() {
		return this.gameStepPrio;
	}
	
	@Override
	public void setGameStepPrio(int prio) {
		this.gameStepPrio = prio;
	}
	
	@Override
	public void render() {
		if (BaseGame.SHOW_TARGET_VIS) {
			this.realPositionArrow.render();
			this.targetPositionCross.render();
		}
	}
	
	@Override
	public void gameStep(double lastFrameDuration) {
		// Records which mark was being stepped (2 for the real-position mark, 3 for the target
		// cross), so the log line shows where an exception came from.
		int stage = 0;
		try {
			if (BaseGame.SHOW_TARGET_VIS) {
				stage = 2;
				this.realPositionArrow.gameStep(lastFrameDuration);
				stage = 3;
				this.targetPositionCross.gameStep(lastFrameDuration);
			}
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "CreatureVisualizer.gameStep() err=%d; %s", 
					stage, e.getMessage()), true);
		}
	}
}
