/*
 * Grows a building scene element by revealing a multi-segment texture one segment per timed
 * construction phase, then marks it finished and, for the two mast types, starts a swaying
 * animation. gameStep runs simulation unless the game is paused; simulation advances phase and
 * visibleSegments and asks newPhase for the next randomized duration. render hides segments past
 * visibleSegments and fades in the newest one by phaseTime/phaseDuration. setTexture has to come
 * before setScaleY and before any construction, because it supplies the segments and sets
 * maxPhases.
 */
package game.elements;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.BerlinGame;
import game.graphics.ColorCategory;
import game.graphics.MultitexColorizer;
import game.graphics.TextureSegment;
import game.movement.FlutterMover;

import java.util.Locale;

public class Structure extends SceneElement {
	public enum State {
		NOTHING(0, "NOTHING"),
		BUILDING(1, "BUILDING"),
		CAN_BUILD(2, "CAN_BUID"),
		FINISHED(3, "FINISHED");

		private int id;
		private String logName;

		State(int id, String logName) {
			this.id = id;
			this.logName = logName;
		}
	}

	public enum Type {
		NOTHING(0, "NOTHING", 0f),
		STOZAR0(19, "STOZAR0", 120f),
		STOZAR1(20, "STOZAR1", 120f),
		VETRAK0(21, "VETRAK0", 120f),
		COAL_PLANT(22, "COAL_PLANT", 480f),
		NUCLEAR_PLANT(23, "NUCLEAR_PLANT", 640f),
		REFINERY(24, "REFINERY", 640);

		private final float size;

		/**
		 * Only size is stored; the id and name arguments are ignored, so name() is the enum
		 * constant's own name.
		 */
		Type(int id, String name, float size) {
			this.size = size;
		}

		public float getSize() {
			return size;
		}
	}

	private final Type type;
	private State state = State.NOTHING;
	private MultisegmentTexture texture = null;

	float scaleY = 1f;
	private FlutterMover flutterMover = null;

	public Structure(Type type) {
		super();
		this.type = type;
		this.setName(this.type.name());
	}

	public Type getType() {
		return type;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public MultisegmentTexture getTexture() {
		return texture;
	}

	public void setTexture(MultisegmentTexture ts) {
		super.setGlElement(ts);
		texture = ts;
		// The texture takes its base width from the type, e.g. 640 for NUCLEAR_PLANT.
		ts.setSize(type.getSize());

		setScaleY(1f);

		// One construction phase per texture segment; addOnePhase can raise this afterwards.
		maxPhases = ts.getSegments().size();
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
		// Height follows width times scale, e.g. width 120 at scale 1.1 gives height 132, and
		// every segment gets the same vertical scale.
		getSize().y = getSize().x * scaleY;
		for (MultisegmentTexture.SegmentInfo si : getTexture().getSegments()) {
			si.setChangingScale(1, scaleY);
		}
	}

	/**
	 * With normal blending it pushes the three configured colors plus a fixed reflexion color;
	 * otherwise it sets only primary and secondary to opaque white and leaves tertiary and
	 * reflexion as last set.
	 */
	MultitexColorizer colorizer = new MultitexColorizer() {
		private boolean normalBlending = true;

		@Override
		public void updateColor() {
			if (normalBlending) {
				texture.setColor(ColorCategory.PRIMARY_COLOR, getPrimary());
				texture.setColor(ColorCategory.SECONDARY_COLOR, getSecondary());
				texture.setColor(ColorCategory.TERTIARY_COLOR, getTertiary());
				texture.setColor(ColorCategory.REFLEXION, 0xC000FFFF);
			} else {
				texture.setColor(ColorCategory.PRIMARY_COLOR, 0xFFFFFFFF);
				texture.setColor(ColorCategory.SECONDARY_COLOR, 0xFFFFFFFF);
			}
		}

		@Override
		public void setNormalBlending(boolean onoff) {
			normalBlending = onoff;
		}
	};

	//<editor-fold desc="colors">
	public void setColorTriple(int primary, int secondary, int tertiary) {
		colorizer.setColorTriple(primary, secondary, tertiary);
	}

	public void setNormalBlending(boolean onoff) {
		colorizer.setNormalBlending(onoff);
	}
	//</editor-fold>

	private float vetrnikRotSpeed = 3.14159f;

	public void setVetrnikRotSpeed(float rotSpeed) {
		this.vetrnikRotSpeed = rotSpeed;
	}

	private void prepareVetrnik() {
		MultisegmentTexture.SegmentInfo sinfo = texture.getSegment(TextureSegment.VETRAK01);
		sinfo.setChangingParameters(0, 0.7f, 1f);
		// The fan angle is lifeTime times speed, so at the default 3.14159 it reaches 6.28 after 2
		// seconds of life.
		sinfo.setChangingPreRotation((float) lifeTime * vetrnikRotSpeed);
	}

	private void prepareRender() {
		switch (type) {
			case VETRAK0: {
				prepareVetrnik();
			}
			break;
		}
	}

	//<editor-fold desc="Building">
	private double lifeTime = 0d;
	private double phaseTime = 0d;
	private double phaseDuration = 1d;

	/**
	 * Construction counts as started once the first phase opens, which is what lets render draw
	 * anything.
	 */
	boolean constructionStarted = false;
	boolean constructionFinished = false;

	private int phase = 0;
	private int maxPhases = 0;

	public int getPhase() {
		return phase;
	}

	public void addOnePhase() {
		maxPhases++;
	}

	public float getProgress() {
		return phase;
	}

	public float getMaxProgress() {
		// Returns 1 when there are no phases, so progress divided by max progress never divides by
		// zero.
		return maxPhases>0?maxPhases:1f;
	}

	/**
	 * Jumps straight to the last phase with all segments visible, and runs completion only if it
	 * has not already run.
	 */
	public void testConstructionComplete() {
		phase = maxPhases;
		visibleSegments = phase;
		constructionStarted = true;
		if (!constructionFinished) {
			constructionComplete();
		}
	}

	public void constructionComplete() {
		constructionFinished = true;
		setState(State.FINISHED);

		switch (type) {
			case STOZAR0:
			case STOZAR1:
				// The mover's x offset becomes the element's rotation and its y offset is added to
				// a vertical scale of 1, so the mast sways and stretches slightly.
				flutterMover = new FlutterMover(5, (1f+CoreApplication.rand.nextFloat()*0.3f)*0.05f, (float)Math.PI/2f, 0f, 0.23f+CoreApplication.rand.nextFloat()*0.13f, 0.37f+CoreApplication.rand.nextFloat()*0.27f) {
					@Override
					public void gameStep(double deltaTime) {
						super.gameStep(deltaTime);
						Structure.this.setRotation(Structure.this.flutterMover.getDeltaPosition().x);
						Structure.this.setScaleY(1+Structure.this.flutterMover.getDeltaPosition().y);
					}
				};
				addGameStepObject(flutterMover, -1);
				break;
		}
	}

	/**
	 * Sets how long the structure waits before the first segment appears.
	 */
	public void startConstructionDelay(double timeToSegment1) {
		phaseDuration = timeToSegment1;
	}

	void newPhase() {
		switch (type) {
			case NUCLEAR_PLANT:
				switch (phase) {
					case 2:
					case 3:
					case 4:
						// newPhase runs after phase++, so phase is the phase just entered; for a
						// random value r between 0 and 1 this gives 3.5 s with up to 0.75 s either
						// side, against 14 ± 1.5 s for phase 1 and 7 ± 1.5 s otherwise.
						phaseDuration = 7f / 2f + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2 / 2f;
						break;

					case 1:
						phaseDuration = 7f * 2 + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2;
						break;

					default:
						phaseDuration = 7f + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2;
						break;
				}
				break;

			case REFINERY:
				switch (phase) {
					case 2:
					case 3:
					case 4:
						// Refinery middle phases last 4.9 s with up to 0.75 s either side.
						phaseDuration = 7f * 0.7f + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2 / 2f;
						break;

					case 1:
						phaseDuration = 7f * 2 + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2;
						break;

					default:
						phaseDuration = 7f + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2;
						break;
				}
				break;

			default:
				switch (phase) {
					default:
						phaseDuration = 7f + 1.5f * (CoreApplication.rand.nextFloat() - 0.5f) * 2;
						break;
				}
				break;
		}
	}

	private void simulation(double deltaTime) {
		try {
			//<editor-fold desc="simple moves">
			lifeTime += deltaTime;
			//</editor-fold>

			if (!constructionFinished) {
				phaseTime += deltaTime;
				if (phaseTime > phaseDuration) {
					// Subtracting rather than zeroing carries leftover time into the next phase,
					// though at most one phase advances per step.
					phaseTime -= phaseDuration;

					// The segment that finished fading, at index phase - 1, is forced fully opaque
					// before the next one starts.
					if (phase > 0 && phase < texture.getSegments().size()) {
						MultisegmentTexture.SegmentInfo ts = (MultisegmentTexture.SegmentInfo) texture.getSegments().toArray()[phase - 1];
						ts.setAlpha(1f);
					}

					// After the last segment appears, one more full phase duration passes before
					// constructionComplete runs.
					if (phase < maxPhases) {
						if (!constructionStarted) {
							constructionStarted = true;
						}

						phase++;
						visibleSegments = phase;
						newPhase();
					} else {
						constructionComplete();
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged rather than rethrown, so one failing step does not stop the game
			// loop.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "Structure.simulation() %s gl.name=%s err=%s", getName(), getGlName(), e.getMessage()), true);
		}
	}

	@Override
	public void gameStep(double deltaTime) {
		// While paused the base step still runs but simulation is skipped, which freezes lifeTime
		// and the construction timer.
		if (BerlinGame.state().isGamePaused()) {
			super.gameStep(deltaTime);
			return;
		}

		super.gameStep(deltaTime);

		simulation(deltaTime);
	}
	//</editor-fold>

	@Override
	public void renderSelf() {
		try {
			if (texture != null) {
				prepareRender();
				colorizer.updateColor();
			}
			super.renderSelf();
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "Structure.renderSelf() %s gl.name=%s err=%s", getName(), getGlName(), e.getMessage()));
		}
	}

	int visibleSegments = 0;

	@Override
	public void render() {
		if (getTexture() == null) {
			return;
		}

		// Nothing is drawn before the first phase opens.
		if (!constructionStarted) {
			return;
		}

		//<editor-fold desc="visibility">
		getTexture().setSize(getSize().x);

		// Segments before the newest visible one are opaque; the newest fades in, e.g. phaseTime
		// 1.75 of a 3.5 duration gives alpha 0.5, and segments from visibleSegments onward are
		// hidden.
		for (int i = 0, n = getTexture().getSegments().size(); i < n; i++) {
			MultisegmentTexture.SegmentInfo ts = (MultisegmentTexture.SegmentInfo) getTexture().getSegments().toArray()[i];
			ts.setVisible(i < visibleSegments);
			if (i < visibleSegments - 1) {
				ts.setAlpha(1f);
			} else {
				if (i == visibleSegments - 1) {
					if (constructionFinished) {
						ts.setAlpha(1);
					} else {
						ts.setAlpha((float)(phaseTime/phaseDuration));
					}
				}
			}
		}
		//</editor-fold>

		super.render();
	}
}
