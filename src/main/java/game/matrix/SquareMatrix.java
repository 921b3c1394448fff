/*
 * Builds a grid of creatures, gives each one a role and drives their life from waiting to dead.
 * The constructor sizes the gaps and calls initSquareCreatureMatrix, which creates the creatures,
 * splits their indices into normal, special and super lists, derives spacing from the largest
 * creature and generates grid offsets, some of them null in staggered rows. initialUpdatePositions
 * must run before placeCreaturesToPositions, because it allocates creatureSize and counts the
 * empty slots as dead. Each frame a MatrixMovement turns every offset into x, y, rotation and
 * zoom, placeCreaturesToPositions writes those into the creatures, and gameStep moves creatures
 * through their states and counts deaths for isDead.
 */
package game.matrix;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.SeattleSpriteFactory;
import game.elements.Creature;
import game.elements.Element;
import game.elements.MultitexCreature;
import game.elements.Shot;
import game.geometry.Calculate;
import game.movement.TargetMover;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * SquareMatrix - collection of equal creatures which usually fly over the screen to the same
 * direction. Following is terms and shortcuts from the code:<br>
 * <ul>
 * <li>spacing* - space between animated images - in pixels
 * <li>creaturePositions[] - positions of animated images
 * <li>*Movement - computing new positions of animated images
 * <li>matrixDirection - direction where the matrix is flying
 * <li>* - when using asterisk * it is like matrix could be left, right, up or down
 * <li>normalCreature, specialCreature, superCreature - some creatures
 * could be more powerful in comparison to normal creatures
 * </ul>
 */
class SquareMatrix {
	private float spacingX, spacingY;
	/**
	 * Default gaps in pixels added to the largest creature size to form the spacing; the
	 * constructor narrows them for wide or tall grids.
	 */
	private int numberX, numberY, 
		creatureGapX = 20, creatureGapY = 10;
	private Creature[] creatures = null;
	private float[] creatureSize = null;
	private PointF[] creaturePositions = null;
	private final RectF matrixArea = new RectF();
	/**
	 * The setters store the given rectangles by reference rather than copying them.
	 */
	private RectF enterArea = new RectF();
	private RectF leaveArea = new RectF();
	/**
	 * Incremented once per creature: setDead sets DEAD, and no branch in gameStep handles DEAD, so
	 * a creature is never counted twice; isDead compares it with creatures.length.
	 */
	private int dead = 0;
	private boolean canGoAlive = false;
	private List<Integer> normalCreatures = new LinkedList<Integer>();
	private List<Integer> specialCreatures = new LinkedList<Integer>();
	private List<Integer> superCreatures = new LinkedList<Integer>();
	// cache for leaving position - from screen, no real matrix, just for check range
	private PointF leaveCenter = new PointF();

	Creature.Type matrixType;

	SquareMatrix(int numberX, int numberY, Creature.Type matrixType) {
		this.numberX = numberX;
		this.numberY = numberY;
		this.matrixType = matrixType;
		// For example, a 6-wide grid uses a 10-pixel horizontal gap instead of 20, and 4 or more
		// rows remove the vertical gap.
		if (numberX >= 6) { creatureGapX = 10; }
		if (numberY >= 4) { creatureGapY = 0; }
		initSquareCreatureMatrix(numberX, numberY, matrixArea);
	}
	
	public PointF[] getCreaturePositions() {
		return creaturePositions;
	}
	
	public void setEnterArea(RectF enterArea) {
		this.enterArea = enterArea;
	}
	
	public void setLeaveArea(RectF leaveArea) {
		this.leaveArea = leaveArea;
		// Cached so gameStep can measure how far waiting creatures are from the leave area without
		// recomputing the centre.
		this.leaveCenter.x = leaveArea.centerX();
		this.leaveCenter.y = leaveArea.centerY();
	}
	
	public int getDead() {
		return dead;
	}
	
	public void setCanGoAlive(boolean canGoAlive) {
		this.canGoAlive = canGoAlive;
	}
	
	public boolean isDead() {
		return (getDead() == creatures.length);
	}
	
	float getSpacingX() {
		return spacingX;
	}

	float getSpacingY() {
		return spacingY;
	}

	/**
	 * Get matrix area - bounds of the creature positions
	 * @return matrix area
	 */
	RectF getMatrixArea() {
		return matrixArea;
	}

	Creature[] getCreatures() { return creatures; }

	public void setMatrixType(Creature.Type matrixType) {
		this.matrixType = matrixType;
	}

	/**
	 * Generate matrix array, fill it by positions to generate required enemy matrix
	 * @param numberX wide of matrix
	 * @param numberY height of matrix
	 * @param spacingX horizontal distance between positions - in pix
	 * @param spacingY vertical distance between positions - in pix
	 * @param dividedByTwo true if enemies in even rows (counted from 0) are staggered by half of spacing
	 * @return PointF[] matrix for enemies
	 */
	private PointF[] generateMatrixPositions(int numberX, int numberY, 
			float spacingX, float spacingY, boolean dividedByTwo) {
		PointF[] matrixPosition = null;
		int matrSize = numberX * numberY;
		try {
			matrixPosition = new PointF[matrSize];
			for (int i = 0; i < matrSize; i++) {
				// Index i maps row-major to the grid, e.g. i = 7 with numberX = 4 gives x = 3, y =
				// 1.
				int x = i % numberX;
				int y =i / numberX;
				float squareX = x;
				// Rows 0, 2, 4 are staggered: column 0 stays null and the other columns shift left
				// by half a spacing, so with numberX = 4 row 0 holds offsets at 0.5, 1.5 and 2.5
				// times spacingX.
				if (dividedByTwo && ((y % 2) == 0)) {
					if (x == 0) {
						matrixPosition[i] = null;
						continue; // do not add position;
					}
					squareX -= 0.5d;
				}
				matrixPosition[i] = new PointF(squareX * spacingX, y * spacingY);
			}
		} catch (Exception e) {
			// On failure the log is written and the array is returned as far as it was filled.
			CoreApplication.logMsg(String.format(Locale.ENGLISH,
					"SquareMatrix.generateMatrixPositions(%d, %d, %.1f, %.1f) err=%s", 
					numberX, numberY,
					spacingX, spacingY,
							e.getMessage()), true);
		}
		return matrixPosition;
	}

	private void initSquareCreatureMatrix(int numberX, int numberY, RectF matrixArea) {
		try {
			creatures = new Creature[numberX * numberY];
			Arrays.fill(creatures, null);
			normalCreatures.clear();
			for (int i = 0; i < creatures.length; i++) {
				normalCreatures.add(i);
			}
			 // calculate special creatures from normal creatures
			int numberOfSpecial = (creatures.length / 4) + 1 + CoreApplication.rand.nextInt(3);
			specialCreatures.clear();
			for (int i = 0; (i < numberOfSpecial) && (normalCreatures.size() != 0); i++) {
				int pos = CoreApplication.rand.nextInt(normalCreatures.size());
				specialCreatures.add(normalCreatures.get(pos));
				normalCreatures.remove(pos);
			}
			// calculate super creatures from special / normal creatures
			int numberOfSuper = (creatures.length / 7) + CoreApplication.rand.nextInt(2);
			superCreatures.clear();
			for (int i = 0; (i < numberOfSuper) && (normalCreatures.size() != 0); i++) {
				if (specialCreatures.size() > 0) {
					int pos = CoreApplication.rand.nextInt(specialCreatures.size());
					superCreatures.add(specialCreatures.get(pos));
					specialCreatures.remove(pos);
				} else {
					int pos = CoreApplication.rand.nextInt(normalCreatures.size());
					superCreatures.add(normalCreatures.get(pos));
					normalCreatures.remove(pos);
				}
			}
			// init creatures in matrix	
			float maxSizeX = 0, maxSizeY = 0;
			for (int i = 0; i < creatures.length; i++) {
				Creature.Type creatureType = Creature.Type.NOTHING;
				// Membership is looked up per index; the lists are linked lists, so each contains
				// call scans the list.
				boolean normalCreat = normalCreatures.contains(i);
				boolean specialCreat = specialCreatures.contains(i);
				boolean superCreat = superCreatures.contains(i);
				switch(matrixType) {
					case ALIEN: creatureType = Creature.Type.ALIEN; break;
					case MOUCHA: creatureType = normalCreat ? Creature.Type.KOMAR : Creature.Type.MOUCHA; break;
					case FISH: creatureType = normalCreat ? Creature.Type.FISH : Creature.Type.FISH_BLUE_YELLOW; break;
					case MEDUZA_OLD: creatureType = Creature.Type.MEDUZA_OLD; break;
					case CORONA: creatureType = Creature.Type.CORONA; break;
				}
				Creature creature = SeattleSpriteFactory.createCreature(creatureType);

				
				creature.setState(Creature.State.NONE);
				creature.setTargetMover(new TargetMover(creature.getPosition()));
				creature.setShotType(normalCreat ? Shot.Type.LASER_ALIEN_1 : Shot.Type.LASER_ALIEN_2);
				creature.setDamageHalflife(0.5);
				int color1 = 0, color2 = 0, color3 = 0;
				if (matrixType == Creature.Type.ALIEN) {
					color1 = specialCreat ? 0xffff0000 : 0xff008000;
					color2 = 0xffffffff;
					if (superCreat) {
						color1 = 0xff0000ff; 
						creature.setShotType(Shot.Type.RADIOAKTIV_1);
						creature.setHealth(creature.getHealth() * 2.5f);
					} else if (specialCreat) {
						creature.setHealth(creature.getHealth() * 1.5f);
					}
				}
				// Because the lists are disjoint, exactly one of these three branches replaces the
				// shot type set above.
				if (matrixType == Creature.Type.CORONA) {
					if (superCreat) {
						creature.setShotType(Shot.Type.KORONA_3);
					}
					if (specialCreat) {
						creature.setShotType(Shot.Type.KORONA_2);
					}
					if (normalCreat) {
						creature.setShotType(Shot.Type.KORONA_1);
					}
				}
				if ((matrixType == Creature.Type.MOUCHA)) { // mucha
					color1 = superCreat ? 0xffe0e000 : 0xff80e000; 
					color2 = superCreat ? 0xff800000 : 0xff0040c0;
					color3 = 0x80805000;
				}
				if ((matrixType == Creature.Type.KOMAR)) { // komar
					color1 = superCreat ? 0xffe0e000 : 0xff80e000; 
					color2 = superCreat ? 0x80ff8000 : 0x8000ffff;
					color3 = 0x80805000;
				}
				if (matrixType == Creature.Type.MEDUZA_OLD) {
					color1 = superCreat ? 0xc000ff80 : specialCreat ? 0x80ee2a7b : 0x80ffff80;
					color2 = superCreat ? 0xc0ff0000 : 0xffc0c000; 
					color3 = superCreat ? 0xc0ffff00 : 0x8000ff00; 
				}
				if (matrixType == Creature.Type.CORONA) {
					color1 = superCreat ? 0xc000ff80 : specialCreat ? 0xc0ff2a90 : 0x8060ff60;
					color2 = superCreat ? 0xc0ff0000 : 0xffc0c000; 
					color3 = superCreat ? 0x8000ff00 : 0xc0c00040; 
				}
				creature.setColorTriple(color1, color2, color3);
				
				// Enlarged before the maximum size is taken, so spacing already fits the bigger
				// special creatures.
				if (matrixType == Creature.Type.MEDUZA_OLD) {
					if (specialCreat) {
						creature.getSize().x *= 1.1f;
						creature.getSize().y *= 1.1f;
					}
				}
				
				this.creatures[i] = creature;
				if (maxSizeX < creature.getSize().x) {
					maxSizeX = creature.getSize().x;
				}
				if (maxSizeY < creature.getSize().y) {
					maxSizeY = creature.getSize().y;
				}
			}

			// For example, a largest width of 60 with a gap of 20 gives spacingX = 80.
			spacingX = maxSizeX + creatureGapX;
			spacingY = maxSizeY + creatureGapY;
			boolean divideByTwo = (matrixType == Creature.Type.MEDUZA_OLD) || (matrixType == Creature.Type.CORONA)
					|| (matrixType == Creature.Type.MOUCHA) || (matrixType == Creature.Type.FISH);
			// generate matrix positions for creatures
			creaturePositions = generateMatrixPositions(numberX, numberY, spacingX, spacingY, divideByTwo);

			
			// The area extends half a spacing beyond the outer offsets, e.g. numberX = 4 and
			// spacingX = 80 give left -40 and right 280.
			matrixArea.set(
					(-spacingX / 2),
					-spacingY / 2,
					(numberX * spacingX) - spacingX / 2,
					(numberY * spacingY) - spacingY / 2);
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,
					"SquareMatrix.initSquareCreatureMatrix(%d, %d) err=%s", 
					numberX, numberY, e.getMessage()), true);
		}
	}
	
	void initialUpdatePositions() {
		// Stores the base width of each placed creature; the per-frame zoom scales this stored
		// value instead of the current size.
		creatureSize = new float[creatures.length];
		for (int i = 0; i < creatures.length; i++) {
			// Creatures in null slots are marked dead at once, so isDead can reach
			// creatures.length even though they are never placed.
			if (isPositionEmpty(i)) {
				setDead(creatures[i]);
			} else {
				creatureSize[i] = creatures[i].getSize().x;
			}
		}
	}
	
	private void setDead(Creature creature) {
		creature.setState(Creature.State.DEAD);
		dead++;
	}
	
	private boolean isPositionEmpty(int index) {
		return (creaturePositions[index] == null);
	}
	
	void placeCreaturesToPositions(MatrixMovement matrixMovement, float speedMatrix, double dt) {
		
		for (int i = 0; i < creatures.length; i++) {
			try {
				if (isPositionEmpty(i)) {
					continue;
				}
				// WavyMovement indexes its per-creature arrays by i, so the movement must have had
				// setCreatureCount called with at least creatures.length before this.
				float[] xy = matrixMovement.getPositionForOffset(creaturePositions[i], i);
				float x = xy[0];
				float y = xy[1];
				creatures[i].getTargetPosition().set(x, y);
				// The fourth value is the perspective zoom, used both as a size factor and as
				// alpha, so distant creatures are smaller and fainter.
				creatures[i].setGraphicSize(creatureSize[i] * xy[3]);
				creatures[i].setAlpha(xy[3]);
				if (!(creatures[i] instanceof MultitexCreature)) {
					if (creatures[i].getState() == Creature.State.ALIVE) {
						// The rotation is negated before being applied, and only alive creatures
						// that are not MultitexCreature are turned.
						creatures[i].setCreatureRotation(-xy[2], speedMatrix, dt);
					}
				}
			} catch (Exception e) {
				CoreApplication.logMsg(String.format(Locale.ENGLISH, "SquareMatrix.placeCreaturesToPositions() i=%d err=%s", i, e.getMessage()), true);
				// After an error the remaining creatures are not updated for this frame.
				break;
			}
		}
	}
	
	void setSpeed(float lvlSpeed) {
		for (Creature creature: creatures) {
			// slightly randomize speed
			float speedMatrix = lvlSpeed * (1.0f + (-1.0f + 2 * CoreApplication.rand.nextFloat()) * 0.05f);
			creature.setSpeed(speedMatrix);
		}
	}
	
	void render() {
		try {
			for (Creature creature: creatures) {
				// Creatures still waiting (NONE) or already DEAD are not drawn.
				if ((creature.getState() == Creature.State.ALIVE) || (creature.getState() == Creature.State.KILLED)) {
					creature.render();
				}
			}
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SquareMatrix.render() err=%s", e.getMessage()), true);
		}		
	}
	
	/**
	 * Game must check when matrix disappear from the screen - and remove it from matrixes
	 * @param dt - how to rate game should run
	 */
	void gameStep(double dt) {
		try {
			for (Creature creature: creatures) {
				if (creature.getState() == Creature.State.NONE) {
					// A waiting creature comes alive only after canGoAlive is set and its target
					// lies inside enterArea; its position is snapped to the target first so it
					// appears where the movement puts it.
					if (canGoAlive && (enterArea.contains(creature.getTargetPosition().x, creature.getTargetPosition().y))) {
						creature.getPosition().set(creature.getTargetPosition());
						creature.setState(Creature.State.ALIVE);
						creature.setFadeInterval(1.0d);
						
					} else if (Calculate.distance(creature.getTargetPosition(), leaveCenter) > 1500) {
						setDead(creature);
						CoreApplication.logMsg(String.format(Locale.ENGLISH, "SquareMatrix.gameStep(%.3f) creature %s out of range (%s)", 
								dt, creature.getName(), creature.getTargetPosition().toString()), true);
					}
				}
				if (creature.getState() == Creature.State.ALIVE) {
					// An alive creature whose target leaves leaveArea is told to leave but still
					// gets its game step this frame.
					if (!leaveArea.contains(creature.getTargetPosition().x, creature.getTargetPosition().y)) {
						creature.leave();						
					}
					creature.gameStep(dt);
				}
				// Killed creatures keep stepping until their element reaches DONE, and only then
				// are counted dead.
				if (creature.getState() == Creature.State.KILLED) {
					creature.gameStep(dt);
					if (creature.getElementState() == Element.State.DONE) {
						setDead(creature);
					}
				}
			}
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SquareMatrix.gameStep(%.3f) err=%s", dt, e.getMessage()), true);
		}
	}
}
