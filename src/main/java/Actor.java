/*
 * Models a sprite-based game entity whose state lives in a shared short array, `stats`, plus an
 * int array, `extras`. Subclasses supply init, handleAction and the state-to-animation mapping in
 * toShort and toByte. setStats installs the array, registers the actor with GameData and runs
 * init. Each tick may step a scripted path from `paths` through GameData, then dispatches
 * handleAction on the current state. Painting draws the current frame and then advances it through
 * pushFrame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {

	/**
	 * This class reads index 2 as flag bits, 3 as current state, 5 as the path gate, 6 as
	 * sprite-set index, 7 as animation id, 8 and 9 as x and y, 10 to 13 as part tiles and 15 as
	 * extra flags.
	 */
	public short[] stats;
	public short typeId;
	public int[] extras;
	protected int countdown;
	protected boolean loop;
	private short extraFlags;

	public short idleTicks = 0;

	public short[] offsets = new short[2]; // step, tick within step

	private short[] partTiles = new short[4];

	private int pageIndex = -1;

	protected byte shape = -1;

	private short[] frameBuf = new short[4];

	public byte[][] rawData;

	private int pathIndex = -1;
	private int resumeFrame = -1;
	private int resumeGroup = -1;
	public int waitTicks;
	public byte[][] paths;
	public byte[] data;
	public short score = 0;

	public boolean waiting;
	private short checksum;

	public short[] suitInfo;

	protected Actor parent;
	private short[] bounds = new short[2];

	public static boolean visible = true;

	/**
	 * Checks the per-type table indexed by typeId, not the per-instance bits in stats[2] that
	 * testFlag reads.
	 */
	public final boolean hasFlag(int mod) {
		byte flags = GameData.flagTable[typeId];
		if ((flags & mod) != 0) {
			return true;
		}
		return false;
	}

	public final void addFlags(int flags) {
		stats[2] |= flags;
	}

	public final void clearFlags(int flags) {
		stats[2] &= (~flags);
	}

	public final boolean testFlag(int flag) {
		if ((stats[2] & flag) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * State is zeroed before init so every actor starts in state 0. Extra flags are read only when
	 * the array has more than 15 entries. shape comes from the subclass mapping of stats[7].
	 */
	public final void setStats(short[] vector) {
		stats = vector;
		stats[3] = 0;

		GameData.register(this);
		init();

		if (stats.length > 15) {
			extraFlags = stats[15];
			setExtraFlags(extraFlags);
		} else {
			extraFlags = 0;
		}

		shape = toByte(stats[7]);
	}

	/**
	 * Returns the same buffer on every call, so a caller must copy it before calling again.
	 */
	public final short[] getPartTiles() {
		partTiles[0] = stats[10];
		partTiles[1] = stats[11];
		partTiles[2] = stats[12];
		partTiles[3] = stats[13];
		return partTiles;
	}

	public void attachTo(Actor who, int animId, int count, boolean isWait) {
		countdown = count;
		loop = isWait;
		parent = who;
	}

	public final void bindParent(short LEVEL_SELECTED, short WORLD_2_FRAME,
			short WORLD_2_PAGE, boolean mask, Actor who) {
		parent = who;
	}

	public final void setPage(int num) {
		if (pageIndex != num) {
			pageIndex = num;
		}
	}

	public abstract void init();

	/**
	 * Repeating the current state is a no-op, so idleTicks and the animation are not restarted. A
	 * new state number is also passed to setFrame as the animation to play.
	 */
	public void setState(short act) {
		if (stats[3] == act) {
			return;
		}
		stats[3] = act;
		idleTicks = 0;
		setFrame(act);
	}

	public final void setExtraFlags(short v) {
		stats[15] = v;
	}

	/**
	 * A negative result from the subclass mapping leaves the animation untouched. Otherwise step
	 * and tick restart at 0, which is the point isIdle detects.
	 */
	public final void setFrame(short frame) {
		short id;
		if ((id = toShort(frame)) >= 0) {
			shape = (byte) frame;
			stats[7] = id;
			offsets[0] = 0;
			offsets[1] = 0;

			getSheet();
		}

	}

	public abstract short toShort(short num);

	public abstract byte toByte(short num);

	/**
	 * Gives null for a negative sheet index or an empty slot. Any exception, such as an index past
	 * the array, is printed and also gives null.
	 */
	public final SpriteSet getSheet() {

		SpriteSet ss = null;

		try {
			int id = stats[6];

			if (id < 0) {
				return null;
			} else {
				ss = GameData.spriteSets[id];

				if (ss != null) {
					return ss;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public final boolean isIdle() {
		if (offsets[0] == 0
				&& offsets[1] == 0)
			return true;
		return false;
	}

	public final void setPosition(short x, short y) {
		stats[8] = x;
		stats[9] = y;
	}

	/**
	 * Flag 512 freezes the animation. advanceStep updates the step and tick in `offsets` for the
	 * current animation.
	 */
	public final void pushFrame() {

		if (testFlag(512)) {
			return;
		}

		short frameId;
		if ((frameId = stats[7]) >= 0) {

			SpriteSet ss = null;
			if ((ss = getSheet()) != null) {
				ss.advanceStep(frameId, offsets);
			}

		}
	}

	public final short[] computeBox() {
		SpriteSet ss = GameData.spriteSets[stats[6]];

		short[] collision = ss.readPose((byte) 1,
				stats[7], offsets[0], frameBuf);

		// mirrored sprites flip the box around the origin
		if (testFlag(1)) {
			// Mirrors the box across x: both edges shift by left plus right, so left becomes -right.
			short w = (short) (collision[2] + collision[0]);
			// Example: left 2 and right 6 give w = 8, so the box becomes -6 to -2.
			collision[0] -= w;
			collision[2] -= w;
		}

		TextDrawer.translate(collision, stats[8],
				stats[9]);

		return collision;
	}

	/**
	 * load reads the same three items in this order, so the two methods must change together.
	 */
	public final void save(DataOutputStream out) throws IOException {
		TextDrawer.writeShorts(stats, out);
		TextDrawer.writeInts(extras, out);
		out.writeShort(checksum);
	}

	/**
	 * Replaces the arrays without calling init or GameData.register.
	 */
	public final void load(DataInputStream in) throws IOException {
		stats = TextDrawer.readShorts(in);
		extras = TextDrawer.readInts(in);
		checksum = in.readShort();
	}

	/**
	 * Always returns false. handleAction still runs when stats[5] is negative or GameData reports
	 * a block; only the path scripting is skipped.
	 */
	public final boolean tick() {

		idleTicks++;

		if ((stats[5] >= 0) && !GameData.isBlocked()) {

			if (waiting) {
				// If waitTicks is already 0, waiting stays set until something else clears it, as
				// TimerActor does for its parent.
				if (waitTicks > 0) {
					waitTicks--;
					if (waitTicks <= 0) {
						waiting = false;
					}
				}

			} else if ((pathIndex == -1) && (resumeFrame == -1)) {

				// A new path starts only when no path is active and there is no resume point. If
				// the path does not finish in its first step, the frame and group where it stopped
				// are kept for later ticks.
				int id = (GameData.nextPath(this));

				if (id >= 0) {
					pathIndex = id;
					GameData.startPath(this, paths[pathIndex]);
					GameData.beginStep(this);

					if (!GameData.pathEnded()) {
						waiting = true;
						resumeFrame = GameData.pathFrame;
						resumeGroup = GameData.pathGroup;
					} else {
						GameData.pathStarted = false;
						pathIndex = -1;
						GameData.endPath(this);
					}
				}

			} else {

				GameData.stepPath(this, paths[pathIndex], resumeFrame, resumeGroup);

				// The resume point is cleared before the result is checked, so an ended path never
				// leaves a stale point behind.
				resumeFrame = -1;
				resumeGroup = -1;

				if (!GameData.pathEnded()) {
					waiting = true;
					resumeFrame = GameData.pathFrame;
					resumeGroup = GameData.pathGroup;
				} else {
					GameData.pathStarted = false;
					pathIndex = -1;
					GameData.endPath(this);
				}
			}

		}

		handleAction(stats[3]);

		return false;
	}

	public abstract boolean handleAction(short action);

	protected final void checkHits() {

		byte effect;

		// Effects fire only on the first tick of a step, because readNibble returns -1 on later
		// ticks.
		readNibble((byte) 0);
		// the high nibble of the current step selects a screen effect
		effect = readNibble((byte) 3);

		switch (effect) {

			case 1:
				GameData.setEffect(8, 100, 0);
				break;
			case 2:
				GameData.setEffect(16, 100, 0);
				break;
			case 3:
				GameData.setEffect(8, 100, 0xFFFFFF);
				break;
			case 4:
				GameData.setEffect(16, 100, 0xFFFFFF);
				break;

			case 7:
				GameData.setTimedEffect(4, 10000);
				break;

			case 8:
				GameData.setTimedEffect(0, 0);
				break;

			default:
		}

	}

	/**
	 * Each step takes two stepTable entries starting at stepStart[animation], and i picks one
	 * 4-bit field of the second entry. Example: with entry 0x3000, i = 3 gives 3, which checkHits
	 * maps to a white effect.
	 */
	private byte readNibble(byte i) {

		SpriteSet ss = getSheet();

		if (ss == null) {
			return -1;
		}

		byte hit = -1;
		switch (i) {
			case 0:
				hit = (byte) (0xF & ss.stepTable[ss.stepStart[stats[7]]
						+ offsets[0] * 2 + 1]);
				break;

			case 1:
				hit = (byte) ((0xF0 & ss.stepTable[ss.stepStart[stats[7]]
						+ offsets[0]
						* 2
						+ 1]) >> 4);
				break;

			case 2:
				hit = (byte) ((0xF00 & ss.stepTable[ss.stepStart[stats[7]]
						+ offsets[0]
						* 2
						+ 1]) >> 8);
				break;

			case 3:
				hit = (byte) ((0xF000 & ss.stepTable[ss.stepStart[stats[7]]
						+ offsets[0]
						* 2
						+ 1]) >> 12);
				break;

			default:
		}

		// only reported on the first tick of a step
		if (offsets[1] == 0) {
			return hit;
		} else {
			return -1;
		}

	}

	/**
	 * The sheet's state is copied once, on first use. The colour index goes into the high byte of
	 * the chosen entry.
	 */
	public void setSuitColor(int suitIndex, int colorIndex, int frameIndex) {
		if (suitInfo == null && stats[6] != -1) {
			suitInfo = getSheet().copyState();
		}

		if (suitInfo == null) {
			return;
		}

		suitInfo[suitIndex] = (short) (colorIndex << 8);
	}

	public void paintSprite(Graphics g, int x, int y) {
		SpriteSet ss = getSheet();

		try {
			boolean flipHorz = false;

			if (testFlag(1)) {
				flipHorz = true;
			}

			ss.drawFrame(g, stats[7],
					offsets[0], x, y, flipHorz);

			// Clearing Actor.visible keeps actors drawing but freezes every animation.
			if (Actor.visible) {
				pushFrame();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses its own `bounds` buffer as the step and tick, so animating a part does not disturb the
	 * actor's own `offsets`. The part is drawn 60 pixels above the actor's camera-relative
	 * position.
	 */
	public final void paintPart(Graphics g, SpriteSet ss, short partId) {

		ss.advanceStep(partId, bounds);

		ss.drawFrame(g, partId, bounds[0], stats[8]
				- Camera.getX(), stats[9] - Camera.getY() - 60,
				false);

	}

}
