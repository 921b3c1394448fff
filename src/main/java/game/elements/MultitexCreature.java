/*
 * Animates creatures whose texture is built from several separately drawn segments, choosing the
 * animation by the creature's type. gameStep first calls creatureMove, which advances per-type
 * state (corona angles, wing timers, bonus angles) plus phaseTime and killedTime, then hands over
 * to the superclass. renderSelf, when a texture is attached, recolours the segments through the
 * colorizer and then prepareRender writes per-type rotation and scale values into the segments
 * before the superclass draws them. Several render paths read coronaPulsing, which only coronaMove
 * advances. ALIEN, MOUCHA and KOMAR need a texture set before their first gameStep, because their
 * move methods use it without a null check.
 */
package game.elements;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.graphics.ColorCategory;
import game.graphics.CoronaTexture;
import game.graphics.MultitexColorizer;
import game.graphics.TextureSegment;

import java.util.Locale;

/**
 * nestvura, ktera ma texturu slozenou z nekolika polygonu se zvlast zobrazovanymi segmenty
 */
public class MultitexCreature extends Creature {

	//=============================================================================================
	// definice konstant
	//=============================================================================================
	private static final float KRIDLA_SILENT_TIME  = 1.7f;		//!< delka klidu
	/**
	 * Each wing state lasts its base time plus a random extra below the RAND value, because
	 * nextFloat is in [0,1): a rest lasts 1.7 to under 4.4 s and a flapping spell 1.0 to under 1.3
	 * s.
	 */
	private static final float KRIDLA_SILENT_RAND  = 2.7f;		//!< rand delky klidu
	private static final float KRIDLA_MOVING_TIME  = 1.0f;		//!< delka mavani
	private static final float KRIDLA_MOVING_RAND  = 0.3f;		//!< rand delky mavani
	
	//=============================================================================================
	// definice atributu
	//=============================================================================================
	/** objekt zajistujici zabarveni texturovych segmentu pro dany objekt */
	MultitexColorizer colorizer = new MultitexColorizer() {
		// Runs from renderSelf each frame before prepareRender, so every colour category is
		// rewritten each frame from the current colour triple. For MOUCHA and KOMAR the secondary
		// colour keeps its low 24 bits and gets 0xc0 as its top byte, so 0x12345678 becomes
		// 0xc0345678. The tertiary colour always gets 0xb0 as its top byte.
		@Override
		public void updateColor() {
			texture.setColor(ColorCategory.PRIMARY_COLOR, getPrimary());
			boolean translucent = (getType() == Type.MOUCHA || getType() == Type.KOMAR);
			texture.setColor(ColorCategory.SECONDARY_COLOR, translucent ? (getSecondary() & 0x00ffffff) | 0xc0000000 : getSecondary());
			texture.setColor(ColorCategory.TERTIARY_COLOR, (getTertiary() & 0x00ffffff) | 0xb0000000);
			
			// predefinovane barvy
			texture.setColor(ColorCategory.BORDER_WHITE, 0xffffffff);
			texture.setColor(ColorCategory.INSIDE_BLACK, 0xff000000);
			texture.setColor(ColorCategory.SKELET, 0x80800040);
			texture.setColor(ColorCategory.LEGS, 0xff807f80);
			texture.setColor(ColorCategory.REFLEXION, 0xffffffff);
		};
	};
	
	/** texturovaci objekt */
	private MultisegmentTexture texture = null;
	
	/** faze akce (u nektereho chovani se brani "k"), v sekundach */
	private double phaseTime = 0d;
	
	/** doba od zniceni, v sekundach */
	private double killedTime = 0d;
	
	//=============================================================================================
	// definice atributu startu/pohybu stvurek
	private double kridlaTime = 0d;
	/**
	 * True while the wings flap. kridlaTime counts down the current state, and a value of exactly
	 * 0 means a new duration must be drawn on the next step.
	 */
	private boolean kridlaMoving = false;
	/**
	 * Grows only while flapping and is reset to 0 at every state switch. hexapodRender turns it
	 * into a triangle wave.
	 */
	private double kridlaPhase = 0d;
	
	/**
	 * Written by hexapodMove and read by hexapodRender, so rendering uses the value from the last
	 * game step, or 1 before any step.
	 */
	private double hexapodPulsingSize = 1d;
		
	// rozptyl rychlosti animaci
	private final float speedVariabilityFactor = 1f + 0.1f * (CoreApplication.rand.nextFloat() * 2f - 1f); // 0.9 - 1.1
	
	/** rychlost natoceni meduzy */
	private final double meduzaAngleSpeedX;
	/**
	 * In radians per second. With speedVariabilityFactor 1.0 the Y speed is pi rad/s, one full
	 * cycle every 2 s. The 0.9 to 1.1 factor makes each creature's speed slightly different.
	 */
	private final double meduzaAngleSpeedY;
	private final double meduzaAngleSpeedZ;
	private double meduzaPulsingSize = 1d;
	
	//=============================================================================================
	// definice atributu pro korunu
	//=============================================================================================
	/** rychlost rotace spicatych vyspelku */
	private double coronaSpitzAngleSpeed;
	
	/** rychlost rotace nekulatych vyspelku */
	private double coronaSpitzPodAngleSpeed;
	
	/** rychlost rotace nekulatych vyspelku */
	private double coronaPunktAngleSpeed;
	
	/** rozptyl tepnuti (usinuti) korony dovnitr/ven */
	private float coroPulsingFactor;
	
	/** rychlost tepnuti (usinuti) korony */
	private double coronaPulsingSpeed;
	
	/** znaminko zrychleni tepnuti */
	private int coronaPhasingSign;
	
	/** rychlost zmeny prepinace velikosti korony ven/dovnitr */
	private double coronaPhasingSizeAngleSpeed;
	/**
	 * Both phasing speeds share coronaPhasingSign, so the two phasing angles always turn in the
	 * same direction.
	 */
	private double coronaPhasingSizeAngleSpeed2;
	
	/** nastaveni uhlu rotace spicatych vyspelku */
	private double coronaSpitzAngle = 0d;
	
	/** nastaveni uhlu rotace nekulatych vyspelku */
	private double coronaSpitzPodAngle = 0d;
	
	/** nastaveni uhlu rotace nekulatych vyspelku */
	private double coronaPunktAngle = 0d;
	
	/** rozptyl tepnuti (usinuti) korony dovnitr/ven */
	private double coronaPulsing = 0d;
	
	/** rychlost zmeny smeru pohybu korony */
	private double coronaDirectionAngleSpeed;
	/**
	 * coronaMove sums the sines of both angles, the second weighted by 0.7, so coronaDirection
	 * stays within -1.7 to 1.7.
	 */
	private double coronaDirectionAngle;
	private double coronaDirectionAngleSpeed2;
	private double coronaDirectionAngle2;
	
	/** smer korony */
	private double coronaDirection;
	
	/** uhly zmeny velikosti korony ven/dovnitr */
	private double coronaPhasingAngle;
	/**
	 * Advanced at a fixed speed, independent of coronaDirection, and passed unchanged to
	 * CoronaTexture.
	 */
	private double coronaPhasingAngle2;
	
	//=============================================================================================
	// definice atributu pro bonusy
	//=============================================================================================
	/** rychlost rotace bonusu */
	private final double bonusAngleSpeedX;
	/**
	 * Read only by bonusRender, multiplied by phaseTime, to make the scale oscillate.
	 */
	private final double bonusAngleSpeedY;
	
	/** rychlost zmeny smeru pohybu bonusu */
	private double bonusDirectionAngle;
	private double bonusDirectionAngle2;
		
	/** rozptyl tepnuti (usinuti) bonusu dovnitr/ven */
	private final float bonusPulsingFactor;
	
	/** rychlost tepnuti (usinuti) bonusu */
	private final double bonusDirectionAngleSpeed;
	private final double bonusDirectionAngleSpeed2;
	private final int bonusPhasingSign;
	private final double bonusPhasingSizeAngleSpeed;
	/**
	 * Both bonus phasing speeds share bonusPhasingSign, so the two angles turn the same way.
	 */
	private final double bonusPhasingSizeAngleSpeed2;
	
	/** rychlost rotace bonusu */
	private final double bonusAngleSpeed;
	
	/** zakladni rychlost smeru rotace bonusu */
	private final double bonusDirectionSpeedBase;
	
	/** uhel rotace bonusu */
	private double bonusAngle;
	
	/** uhly zmeny velikosti bonusu ven/dovnitr */
	private double bonusPhasingAngle;
	/**
	 * These start at random angles so that bonuses created together do not wobble in step.
	 */
	private double bonusPhasingAngle2;
	
	//=============================================================================================
	// konstruktor
	//=============================================================================================
	/**
	 * konstruktor
	 */
	public MultitexCreature(Type type) {
		// The superclass must be built first, because later calls such as setName act on its
		// state.
		super(type);
		
		// With speedVariabilityFactor 1.0 this is 2*pi/2.3, about 2.73 rad/s, one cycle every 2.3
		// s.
		this.meduzaAngleSpeedX = (2 * Math.PI) * this.speedVariabilityFactor / 2.3; // 0 - 6,28 prejeti
		this.meduzaAngleSpeedY = (2 * Math.PI) * this.speedVariabilityFactor / 2.0; // 0 - 6,28 prejeti
		this.meduzaAngleSpeedZ = (2 * Math.PI) * this.speedVariabilityFactor / 1.7; // 0 - 6,28 prejeti
		
		this.meduzaPulsingSize = 1d;
		
		//=============================================================================================
		// nastaveni rychlosti startu stvurek natoceni hladkeho objektu
		this.coronaSpitzAngleSpeed = (2 * Math.PI) * this.speedVariabilityFactor / 3.7; // 0 - 6,28 prejeti
		this.coronaSpitzPodAngleSpeed = (2 * Math.PI) * this.speedVariabilityFactor / 4.7; // 0 - 6,28 prejeti
		// The negative divisor makes the dot layer turn against the spike layers for the same
		// coronaDirection.
		this.coronaPunktAngleSpeed = (2 * Math.PI) * this.speedVariabilityFactor / -3.3; // 0 - 6,28 prejeti
		
		// nastavovani rychlosti natoceni zvetsovani a zmensovani korony
		this.coroPulsingFactor = 1f + 0.1f * (CoreApplication.rand.nextFloat() * 2f - 1f); // 0.9 - 1.1
		// A separate random factor from speedVariabilityFactor, so pulsing speed and rotation
		// speed vary independently.
		this.coronaPulsingSpeed = (2 * Math.PI) * this.coroPulsingFactor / 5.3; // 0 - 6,28 prejeti
		// nextInt(2) returns 0 or 1, which maps to 1 or -1.
		this.coronaPhasingSign = (1 - CoreApplication.rand.nextInt(2) * 2); // -1 nebo 1
		this.coronaPhasingSizeAngleSpeed = (2 * Math.PI) * this.coroPulsingFactor * this.coronaPhasingSign / 8.7; // 0 - 6,28 prejeti
		this.coronaPhasingSizeAngleSpeed2 = (2 * Math.PI) * this.coroPulsingFactor * this.coronaPhasingSign / 5.3; // 0 - 6,28 prejeti
		
		// nastavovani hodnot natoceni hladkeho objektu
		this.coronaSpitzAngle = 0d;
		this.coronaSpitzPodAngle = 0d;
		this.coronaPunktAngle = 0d;
		
		// nastavovani hodnot natoceni zvetsovani a zmensovani korony a animace zvetsovani a zmensovani
		this.coronaPulsing = 0d;
		
		// nastavovani hodnot smeru korony
		this.coronaDirectionAngleSpeed = (2 * Math.PI) * this.coroPulsingFactor / 5.1; // 0 - 6,28 prejeti;
		// A fixed start of 2.0 rad gives sin of about 0.91 on the first term, while the second
		// angle starts at random.
		this.coronaDirectionAngle = 2.0;
		this.coronaDirectionAngleSpeed2 = (2 * Math.PI) * this.coroPulsingFactor / 7.8; // 0 - 6,28 prejeti;
		this.coronaDirectionAngle2 = (2 * Math.PI) * CoreApplication.rand.nextFloat(); // 0 - 6,28
		
		// zacatky uhlu fazovani korony a jejich animace
		this.coronaPhasingAngle = (2 * Math.PI) * CoreApplication.rand.nextFloat(); // 0 - 6,28
		this.coronaPhasingAngle2 = (2 * Math.PI) * CoreApplication.rand.nextFloat(); // 0 - 6,28
		//=============================================================================================	
		
		// nastaveni rychlosti start bonusu natoceni hladkeho bonusu
		this.bonusAngleSpeedX = (2 * Math.PI) * this.speedVariabilityFactor / 2.3; // 0 - 6,28 prejeti
		this.bonusAngleSpeedY = (2 * Math.PI) * this.speedVariabilityFactor / 2.0; // 0 - 6,28 prejeti
		
		// nastaveni rychlosti zmeny smeru bonusu
		this.bonusDirectionAngle = 2.0;
		this.bonusDirectionAngle2 = (2 * Math.PI) * CoreApplication.rand.nextFloat(); // 0 - 6,28 prejeti
		
		// nastaveni faktoru zvetsovani a zmensovani bonusu
		this.bonusPulsingFactor = 1f + 0.1f * (CoreApplication.rand.nextFloat() * 2f - 1f); // 0.9 - 1.1
		// Both direction speeds use 7.8, so the two sines move at the same rate and differ only in
		// their random start angles.
		this.bonusDirectionAngleSpeed = (2 * Math.PI) * this.bonusPulsingFactor / 7.8; // 0 - 6,28 prejeti
		this.bonusDirectionAngleSpeed2 = (2 * Math.PI) * this.bonusPulsingFactor / 7.8; // 0 - 6,28 prejeti
		// Picks 1 or -1 in the same way as coronaPhasingSign.
		this.bonusPhasingSign = (1 - CoreApplication.rand.nextInt(2) * 2); // -1 nebo 1
		this.bonusPhasingSizeAngleSpeed = (2 * Math.PI) * this.bonusPulsingFactor * this.bonusPhasingSign / 8.7; // 0 - 6,28 prejeti
		this.bonusPhasingSizeAngleSpeed2 = (2 * Math.PI) * this.bonusPulsingFactor * this.bonusPhasingSign / 5.3; // 0 - 6,28 prejeti
		
		// rychlost bonusu
		this.bonusAngleSpeed = (2 * Math.PI) * this.speedVariabilityFactor / 3.7; // 0 - 6,28 prejeti
		// A constant drift added to the direction-dependent speed in bonusMove: 0.45 to 0.55 angle
		// units per second.
		this.bonusDirectionSpeedBase = this.speedVariabilityFactor / 2.0f;
		this.bonusAngle = 0.0;
		this.bonusPhasingAngle = (2 * Math.PI) * CoreApplication.rand.nextFloat(); // 0 - 6,28
		this.bonusPhasingAngle2 = (2 * Math.PI) * CoreApplication.rand.nextFloat(); // 0 - 6,28
		//=============================================================================================	
		
		// nastaveni jmena
		setName("multitex-creature");
	}
	
	@Override
	public void setColorTriple(int primary, int secondary, int tertiary) {
		// Only stores the triple in the colorizer. The texture picks it up at the next updateColor
		// call in renderSelf.
		this.colorizer.setColorTriple(primary, secondary, tertiary);
	}
	
	/**
	 * vraci texturu objektu
	 * 
	 * @return the texture
	 */
	public MultisegmentTexture getTexture() {
		return texture;
	}
	
	/**
	 * nastavi texturu objektu
	 * 
	 * @param texture
	 *            the texture to set
	 */
	public void setTexture(MultisegmentTexture texture) {
		// Keeps a typed reference for segment access, while the superclass receives the same
		// object for its own drawing.
		this.texture = texture;
		super.setTexture(texture);
	}
	
	@Override
	public void setGraphicSize(float graphicSize) {
		super.setGraphicSize(graphicSize);
		// The texture size follows the graphic size only if a texture is already attached when
		// this is called.
		if (this.texture != null) {
			this.texture.setSize(graphicSize);
		}
	}
	
	/**
	 * Dispatches on type, then always advances phaseTime after the type-specific move, so those
	 * moves see the time before this step.
	 */
	private void creatureMove(double elapsedSeconds) {
		switch (getType()) {
			case CORONA:
				coronaMove(elapsedSeconds);
				break;
			case ALIEN:
				alienMove();
				break;
			case U_BOAT:
				uboatMove(elapsedSeconds);
				break;
			case MOUCHA:
			case KOMAR:
				hexapodMove(elapsedSeconds);
				break;
			case BONUS1:
			case BONUS2:
			case BONUS3:
			case BONUS4:
			case BONUS5:
			case BONUS_MEDIKIT:
				bonusMove(elapsedSeconds);
				break;
			// Types not listed, including MEDUZA_OLD, keep no motion state here. MEDUZA_OLD
			// animates purely from phaseTime and killedTime in meduzaRender.
			default:
				break; // zeppelin se nehybe
		}
		this.phaseTime += elapsedSeconds;
		
		// bezici cas od zniceni
		if (getState() == State.KILLED) {
			// killedTime only grows while the state is KILLED and is never reset here. A positive
			// value drives the death animations of MEDUZA_OLD and CORONA.
			this.killedTime += elapsedSeconds;
		}
	}
	
	/**
	 * priprava k renderovani
	 */
	private void prepareRender() {
		// Types not listed get no segment parameters, so their segments keep whatever values they
		// last had.
		switch (getType()) {
			case U_BOAT:
			case PANZER:
				// U_BOAT and PANZER apply one rotation and scale to every segment.
				artilleryRender();
				break;
				
			case ZEPPELIN:
			case ZEPPELIN_GROSS:
			case BALLON0:
				// These types only receive the damage rotation, because multitexRender forces the
				// scale to 1.
				multitexRender();
				break;
				
			case CORONA:
				coronaRender();
				break;
				
			case ALIEN:
				alienRender();
				break;
				
			case MEDUZA_OLD:
				meduzaRender();
				break;
				
			case MOUCHA:
			case KOMAR:
				hexapodRender();
				break;
				
			case BONUS1:
			case BONUS2:
			case BONUS3:
			case BONUS4:
			case BONUS5:
			case BONUS_MEDIKIT:
				bonusRender();
				break;
			default:
				break;
		}
	}
	
	/**
	 * animovani pohybu alienu
	 */
	private void alienMove() {
		// krok se strida kazdou sekundu
		boolean phase1 = ((int) this.phaseTime % 2) == 0;
		// The cast truncates phaseTime before the modulo: 0 to 0.99 s shows step 1, 1 to 1.99 s
		// shows step 2, and 2.5 s shows step 1 again.
		this.texture.getSegment(TextureSegment.ALIEN_STEP_1).setVisible(phase1);
		this.texture.getSegment(TextureSegment.ALIEN_STEP_2).setVisible(!phase1);
	}
	
	/**
	 * renderovani aliena
	 */
	private void alienRender() {
		double pulseSize = 1d;
		
		// pulsovani
		pulseSize += Math.sin(this.coronaPulsing) * 0.07d;
		
		// zablesknuti se strelbou
		if (getTimeFromShooting() > 0d && getTimeFromShooting() < 5d) {
			// At 0.5 s after a shot this adds (1/1 - 1/5.5)*0.2, about 0.164. It falls to exactly
			// 0 at 5 s, so the size does not jump when the condition stops holding.
			pulseSize += ((1 / (getTimeFromShooting() + 0.5)) - 1 / 5.5) * 0.2d;
		}
		
		// roztazeny vzhled pri zasahu
		if (getDamageVisualizationValue() > 0f) {
			// Damage at or above 100 saturates damageAction at 1. The random term 1-2r lies in
			// (-1,1], so at full damage the zoom is multiplied by a value in (0.5,1.5], redrawn
			// every frame.
			double damageAction =
					Math.sin(Math.min(getDamageVisualizationValue() / 100.0d, 1d) * Math.PI / 2d);
			pulseSize *= 1d + (1f - CoreApplication.rand.nextFloat() * 2f) * (0.5d * damageAction);
		}
		
		// prevod na float
		float coef = (float) pulseSize;
		
		// Both step segments get the same zoom, so switching visibility in alienMove never changes
		// the size.
		this.texture.getSegment(TextureSegment.ALIEN_STEP_1).setZoom(coef);
		this.texture.getSegment(TextureSegment.ALIEN_STEP_2).setZoom(coef);
	}
	
	/**
	 * animace pro kanony a dela
	 */
	private void artilleryRender() {
		// Computes pulsingSize and pulsingRotation in fields, then pushes the same pair to every
		// segment as rotation, X scale and Y scale.
		multitexCalcPulsingParams();
		
		for (MultisegmentTexture.SegmentInfo segInfo : this.texture.getSegments()) {
			segInfo.setChangingParameters(this.pulsingRotation, this.pulsingSize, this.pulsingSize);
		}
	}
	
	/**
	 * Scratch values written by multitexCalcPulsingParams and read straight after by its caller.
	 */
	private float pulsingSize;
	private float pulsingRotation;
	
	/**
	 * vypocte parametry pulsovani a natoceni segmentu
	 */
	private void multitexCalcPulsingParams() {
		// pulsovani
		this.pulsingSize = (float) (1d + Math.sin(this.coronaPulsing) * 0.07d);
		
		// zablesknuti se strelbou
		if (getTimeFromShooting() > 0d && getTimeFromShooting() < 5d) {
			// The same shot-flash curve as for the alien: about +0.164 at 0.5 s, reaching 0 at 5
			// s.
			this.pulsingSize += ((1 / (getTimeFromShooting() + 0.5)) - 1 / 5.5) * 0.2d;
		}
		
		// roztazeny vzhled pri zasahu
		this.pulsingRotation = 0f;
		if (getDamageVisualizationValue() > 0f) {
			// x v rozsahu 0-1
			double x = Math.min(getDamageVisualizationValue() / 100.0, 1d);
			// Rotation starts only above a damage value of 20. At 50, x=0.5 and xspit=0.3, so
			// sin(0.15*pi) is about 0.454 and the rotation is at most about plus or minus 3.2.
			double xspit = Math.max(x - 0.2d, 0d);
			double damageAction = Math.sin(x * Math.PI / 2d);
			// The scale jitter here is plus or minus 30 percent at full damage.
			this.pulsingSize *= 1d + (1f - CoreApplication.rand.nextFloat() * 2f) * damageAction * 0.3d;
			this.pulsingRotation = (float) ((1f - CoreApplication.rand.nextFloat() * 2f) * Math.sin(xspit * Math.PI / 2d)) * 7f;
		}
	}
	
	private void multitexRender() {
		multitexCalcPulsingParams();
		
		// Discards the computed size, so these segments only shake by the damage rotation and keep
		// their scale at 1.
		this.pulsingSize = 1f;
		for (MultisegmentTexture.SegmentInfo segInfo : this.texture.getSegments()) {
			segInfo.setChangingParameters(this.pulsingRotation, this.pulsingSize, this.pulsingSize);
		}
	}
	
	/**
	 * animace pro hexapod (mouchy a komare)
	 */
	private void hexapodMove(double elapsedSeconds) {
		// Reset every step, so the shot and damage terms do not build up from one step to the
		// next.
		this.hexapodPulsingSize = 1d;
		
		// pulsovani
		this.hexapodPulsingSize += Math.sin(this.coronaPulsing) * 0.07d;
		
		// zablesknuti se strelbou
		if (getTimeFromShooting() > 0d && getTimeFromShooting() < 5d) {
			this.hexapodPulsingSize += ((1 / (getTimeFromShooting() + 0.5)) - 1 / 5.5) * 0.2d;
		}
		
		// roztazeny vzhled pri zasahu
		if (getDamageVisualizationValue() > 0f) {
			double damageAction =
					Math.sin(Math.min(getDamageVisualizationValue() / 100.0d, 1d) * Math.PI / 2d);
			this.hexapodPulsingSize *=
					1d + (1f - CoreApplication.rand.nextFloat() * 2f) * (0.5d * damageAction);
		}
		
		float coef = (float) this.hexapodPulsingSize;
		
		// natoceni
		float yCoef = (float) ((1.0 + 0.1 * Math.cos(2 * Math.PI * this.phaseTime)));
		
		// u MOUCHY se meni sila svisleho zvetseni
		if (getType() == Type.MOUCHA) {
			// The vertical factor yCoef swings from 0.9 to 1.1 once per second of phaseTime. The
			// mosquito body uses it times 4, giving a vertical scale of 3.6 to 4.4 times coef.
			this.texture.getSegment(TextureSegment.MOUCHA_1_TELO_Z).setChangingParameters(0f, coef, coef * yCoef);
		}
		else if (getType() == Type.KOMAR) {
			this.texture.getSegment(TextureSegment.KOMAR_1_TELO_Z).setChangingParameters(0f, coef, coef * yCoef
					* 4f);
		}
		
		// kridla scitaji cas letu
		if (this.kridlaTime == 0d) {
			// pokud je cas nulovy, nastavit cas
			this.kridlaTime =
					this.kridlaMoving
							? KRIDLA_MOVING_TIME
									+ (CoreApplication.rand.nextFloat() * KRIDLA_MOVING_RAND)
							: KRIDLA_SILENT_TIME
									+ (CoreApplication.rand.nextFloat() * KRIDLA_SILENT_RAND);
		}
		else {
			// pokud neni cas nulovy, odecist uplynuly cas, pokud by mel mit zaporny cas,
			// na nulu
			this.kridlaTime -= elapsedSeconds;
			// Clamping to exactly 0 marks the state as expired. Example: 0.05 s left and a 0.1 s
			// step gives -0.05, clamped to 0, and the state flips. The next step draws a new
			// duration instead of subtracting, so that step's time is not counted.
			if (this.kridlaTime < 0d) {
				this.kridlaTime = 0d;
			}
			if (this.kridlaTime == 0d) {
				// zmena stavu po uplynuti casu
				this.kridlaMoving = !this.kridlaMoving;
				// Each flapping spell starts from phase 0, which is also the rest pose.
				this.kridlaPhase = 0d;
			}
		}
		
		if (this.kridlaMoving) {
			// The fly's phase grows by pi per second, a full wing cycle about every 0.32 s. The
			// mosquito's grows 2.1 times faster.
			this.kridlaPhase += elapsedSeconds * Math.PI
					* (getType() == Type.KOMAR ? 2.1d : 1);
		}
		
	}
	
	/**
	 * renderovani animace stvurek (kridel)
	 */
	private void hexapodRender() {
		// The wing value is |p - round(p)|*2: p = 0 gives 0, 0.25 gives 0.5, 0.5 gives 1 and 0.75
		// gives 0.5, a triangle wave with period 1.
		float coef = (float) this.hexapodPulsingSize;
		
		// faze kridel: trojuhelnikova velicina 0 - 1 - 0
		double kridla = Math.abs(this.kridlaPhase - Math.round(this.kridlaPhase)) * 2;
		
		// natoceni kridel
		MultisegmentTexture.SegmentInfo kridloLeft;
		MultisegmentTexture.SegmentInfo kridloRight;
		if (getType() == Type.MOUCHA) {
			// The fly's wing angle runs from -40 at rest to -13 at the peak. The right wing gets
			// the negated angle so the two wings mirror each other.
			float wingAngle = (float) kridla * 27.0f - 40.0f;
			
			kridloLeft = this.texture.getSegment(TextureSegment.MOUCHA_KRIDLO_L);
			kridloLeft.setChangingParameters(wingAngle, coef, coef);
			
			kridloRight = this.texture.getSegment(TextureSegment.MOUCHA_KRIDLO_P);
			kridloRight.setChangingParameters(-wingAngle, coef, coef);
		}
		else if (getType() == Type.KOMAR) {
			// The mosquito's wing angle runs from 40 at rest to 107 at the peak, mirrored in the
			// same way.
			float wingAngle = (float) kridla * 67.0f + 40.0f;
			
			kridloLeft = this.texture.getSegment(TextureSegment.KOMAR_KRIDLO_L);
			kridloLeft.setChangingParameters(wingAngle, coef, coef);
			
			kridloRight = this.texture.getSegment(TextureSegment.KOMAR_KRIDLO_P);
			kridloRight.setChangingParameters(-wingAngle, coef, coef);
		}
	}
	
	private void meduzaRender() {
		// Everything here is derived from phaseTime and killedTime at render time; the jellyfish
		// keeps no motion state between frames.
		this.meduzaPulsingSize = 1d;
		
		// pulsovani
		this.meduzaPulsingSize += Math.sin(this.coronaPulsing) * 0.07d;
		
		// zablesknuti se strelbou
		if (getTimeFromShooting() > 0d && getTimeFromShooting() < 5d) {
			// The shot flash here is twice as strong as for the alien: about +0.33 at 0.5 s.
			this.meduzaPulsingSize += ((1 / (getTimeFromShooting() + 0.5)) - 1 / 5.5) * 0.4d;
		}
		
		// roztazeny vzhled pri zasahu
		float damageRotation = 0f;
		if (getDamageVisualizationValue() > 0f) {
			double damageAction =
					Math.sin(Math.min(getDamageVisualizationValue() / 100.0d, 1d) * Math.PI / 2d);
			// The jitter lies in (-1,1] times damageAction, and the lower bound -0.5 keeps the
			// scale factor at 0.75 or more. The damage rotation then ranges from -15 to 30.
			double damageJitter = Math.max(-0.5d,
					Math.min((1f - CoreApplication.rand.nextFloat() * 2f) * damageAction, 1.7d));
			this.meduzaPulsingSize *= 1d + (damageJitter * 0.5d);
			damageRotation = (float) damageJitter * 30f;
		}
		
		// prevod na float (pouzije se dale)
		float floatPuls = (float) this.meduzaPulsingSize;
		
		// usmrceni meduzy
		double killedCoef = floatPuls;
		if (this.killedTime > 0d) {
			// Shrinks by 2 per second from the pulse size, with a floor of 0.1. From a size of 1
			// it is 0.4 at 0.3 s and reaches the floor at 0.45 s, which damps the cap's sway.
			killedCoef = Math.max(0.1d, floatPuls - this.killedTime - this.killedTime);
		}
		
		float killedRotation = 0f;
		if (this.killedTime > 0d) {
			// One full turn per second since death, added to the cap's sway angle.
			killedRotation = (float) this.killedTime * 360f;
		}
		
		double meduzaAngle = this.meduzaAngleSpeedX * this.phaseTime;
		double meduzaAngle2 = this.meduzaAngleSpeedY * this.phaseTime;
		double zahadlaAngle = this.meduzaAngleSpeedZ * this.phaseTime;
		double chapadlaAngle = this.meduzaAngleSpeedZ * this.phaseTime / 2.3;
		double chapadlaAngle2 = this.meduzaAngleSpeedX * this.phaseTime / 2.3;
		
		double meduzaRotateKaitYCoef = (1 + 0.23 * Math.cos(meduzaAngle) * killedCoef);
		double meduzaRotateKaitZCoef = (1 + 0.23 * Math.sin(meduzaAngle2) * killedCoef);
		// A sway of plus or minus 13 with a period of 2.77 times that of the X angle, plus the
		// damage rotation.
		double meduzaRotateAngel = 13.0 * Math.sin(this.meduzaAngleSpeedX * this.phaseTime / 2.77) + damageRotation;
		
		float pulseSquared = floatPuls > 0 ? (float) Math.pow(floatPuls, 2) : floatPuls;
		// The pulse is squared only when it is positive, and then held at 0.2 or more. For
		// example, 1.1 becomes 1.21, and 0.4 becomes 0.16, which is raised to 0.2.
		float meduzaPulsingSizeZ = pulseSquared < 0.2f ? 0.2f : pulseSquared;
		this.texture.getSegment(TextureSegment.MEDUZA_KLOBOUK).setChangingParameters(
				(float) meduzaRotateAngel + killedRotation, (float) meduzaRotateKaitYCoef, (float) meduzaRotateKaitZCoef);
		
		double zahadlaRotKoef = (1.0 + 0.27 * Math.cos(meduzaAngle2));
		// The Z scale oscillates around 1.3 with an amplitude of 0.27 times the squared pulse.
		double zahadlaZKoef = 0.27 * Math.sin(zahadlaAngle) * meduzaPulsingSizeZ + 1.3;
		this.texture.getSegment(TextureSegment.MEDUZA_ZAHADLA).setChangingParameters(0f,
				(float) zahadlaRotKoef, (float) zahadlaZKoef);
		
		double chapadla1RotKoef = (1.2 + 0.27 * Math.cos(chapadlaAngle));
		double chapadla1ZKoef = 0.37 * Math.sin(chapadlaAngle2) * meduzaPulsingSizeZ + 0.5;
		// Each tentacle segment keeps a fixed rotation, 60 or 59, and only its scales move.
		this.texture.getSegment(TextureSegment.MEDUZA_CHAPADLA_0).setChangingParameters(60f,
				(float) chapadla1RotKoef, (float) chapadla1ZKoef);
		
		double chapadla2RotKoef = (1.2 + 0.27 * Math.cos(chapadlaAngle));
		// Uses meduzaAngle2 slowed by 2.7, so the two tentacle sets do not move in step.
		double chapadla2ZKoef = 0.37 * Math.sin(meduzaAngle2 / 2.7) * meduzaPulsingSizeZ + 0.5;
		this.texture.getSegment(TextureSegment.MEDUZA_CHAPADLA_1).setChangingParameters(
				59f, (float) chapadla2RotKoef,
				(float) chapadla2ZKoef);
	}
	
	private void uboatMove(double elapsedSeconds) {
		// TODO animace
	}
	
	//=============================================================================================
	// stvurky korony
	//=============================================================================================
	/**
	 * animovani korony (hrotu a rotace dle smeru letu)
	 * 
	 * @param elapsedSeconds
	 *            cas v sekundach od posledniho stavu hry
	 */
	private void coronaMove(double elapsedSeconds) {
		//=============================================================================================
		// zmena smeru korony
		this.coronaDirectionAngle += this.coronaDirectionAngleSpeed * elapsedSeconds;
		
		// The two direction angles advance at different speeds, so their weighted sum drifts
		// without a short repeat.
		this.coronaDirectionAngle2 += this.coronaDirectionAngleSpeed2 * elapsedSeconds;
		
		this.coronaDirection = Math.sin(this.coronaDirectionAngle) + Math.sin(this.coronaDirectionAngle2) * 0.7;
		
		//=============================================================================================
		// animace hladkeho objektu
		this.coronaSpitzAngle += this.coronaSpitzAngleSpeed * this.coronaDirection * elapsedSeconds;
		// Every spin angle and coronaPulsing is scaled by coronaDirection, so they all slow down,
		// stop and reverse together when it crosses zero.
		this.coronaSpitzPodAngle += this.coronaSpitzPodAngleSpeed * this.coronaDirection * elapsedSeconds;
		this.coronaPunktAngle += this.coronaPunktAngleSpeed * this.coronaDirection * elapsedSeconds;
		this.coronaPulsing += this.coronaPulsingSpeed * this.coronaDirection * elapsedSeconds;
		
		// The phasing angles ignore direction and keep turning at their signed fixed speeds.
		this.coronaPhasingAngle += this.coronaPhasingSizeAngleSpeed * elapsedSeconds;
		this.coronaPhasingAngle2 += this.coronaPhasingSizeAngleSpeed2 * elapsedSeconds;
	}
	
	/**
	 * A CORONA creature must have a CoronaTexture attached. Any other texture fails this cast, and
	 * renderSelf catches and logs the exception.
	 */
	private void coronaRender() {
		// predani parametru korune pro renderovani
		((CoronaTexture) this.texture).setCoronaRenderParams(this.coronaDirection,
				this.coronaSpitzAngle, this.coronaSpitzPodAngle, this.coronaPunktAngle,
				this.coronaPulsing, this.coronaPhasingAngle, this.coronaPhasingAngle2,
				getTimeFromShooting(), getDamageVisualizationValue(), this.killedTime);
	}
	
	private void coronaInitRendering() {
		// Called from initRendering only for CORONA, after the superclass has initialised.
		this.texture.init();
	}
	
	/**
	 * dodatecna inicializace pro render bonusu
	 */
	public void bonusInitRendering() {
		
	}
	
	private void bonusMove(double elapsedSeconds) {
		// animace hladkeho bonusu
		this.bonusDirectionAngle += this.bonusDirectionAngleSpeed * elapsedSeconds;
		this.bonusDirectionAngle2 += this.bonusDirectionAngleSpeed2 * elapsedSeconds;
		
		// With speedVariabilityFactor 1.0 the base is 0.5 and the angle speed about 1.70. A
		// direction from -1.7 to 1.7 gives a rate from about -2.39 to 3.39, so the bonus spins
		// both ways.
		double direction = Math.sin(this.bonusDirectionAngle) + Math.sin(this.bonusDirectionAngle2) * 0.7;
		this.bonusAngle += (this.bonusDirectionSpeedBase + (this.bonusAngleSpeed * direction)) * elapsedSeconds;
		
		this.bonusPhasingAngle += this.bonusPhasingSizeAngleSpeed * elapsedSeconds;
		this.bonusPhasingAngle2 += this.bonusPhasingSizeAngleSpeed2 * elapsedSeconds;
	}
	
	private void bonusRender() {
		// The scales swing by 23 percent from phaseTime. The rotation adds two wobbles of plus or
		// minus 17 and 13 on top of the accumulated bonusAngle.
		double meduzaRotateKaitYCoef = 1 + 0.23 * Math.cos(this.bonusAngleSpeedX * this.phaseTime);
		double meduzaRotateKaitZCoef = 1 + 0.23 * Math.sin(this.bonusAngleSpeedY * this.phaseTime);
		double meduzaRotateAngel = this.bonusAngle
				+ 17.0 * Math.sin(this.bonusPhasingAngle)
				+ 13.0 * Math.sin(this.bonusPhasingAngle2);
		
		// prvni segment, ktery neni telem bonusu
		MultisegmentTexture.SegmentInfo bonusInfo = null;
		// Takes the first segment that is not the body. It and the body get the same values, and
		// any further segments are left unchanged.
		for (MultisegmentTexture.SegmentInfo segInfo : this.texture.getSegments()) {
			if (segInfo.getTextureSegment() != TextureSegment.BONUS_TELO) {
				bonusInfo = segInfo;
				break;
			}
		}
		MultisegmentTexture.SegmentInfo bonusInfo2 = this.texture.getSegment(TextureSegment.BONUS_TELO);
		bonusInfo2.setChangingParameters((float) meduzaRotateAngel,
				(float) meduzaRotateKaitYCoef, (float) meduzaRotateKaitZCoef);
		// This is null when every segment of the texture is the body.
		if (bonusInfo != null) {
			bonusInfo.setChangingParameters((float) meduzaRotateAngel,
					(float) meduzaRotateKaitYCoef, (float) meduzaRotateKaitZCoef);
		}
		
	}
	
	@Override
	public void gameStep(double elapsedSeconds) {
		// animace
		creatureMove(elapsedSeconds);
		
		// The animation state is advanced before the superclass step for the same elapsed time.
		super.gameStep(elapsedSeconds);
	}
	
	@Override
	public void initRendering() {
		super.initRendering();
		// Only CORONA needs the extra texture init.
		if (getType() == Type.CORONA) {
			coronaInitRendering();
		}
	}
	
	@Override
	public void renderSelf() {
		// The try covers colouring, segment preparation and the superclass render. Any exception
		// is logged with the name, the GL name and the message, and is not passed to the caller.
		try {
			// Without a texture, only the superclass render runs, with no colours or segment
			// parameters applied.
			if (this.texture != null) {
				this.colorizer.updateColor();
				prepareRender(); // priprava k renderovani
			}
			super.renderSelf();
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,
					"MultitexCreature.renderSelf() %s gl.name=%s err=%s", getName(), getGlName(),
					e.getMessage()));
		}
	}
	
}
