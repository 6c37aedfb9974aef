/*
 * Drives a falling piece that spawns at the top of a column and falls each tick in state 0. Near
 * the gate row it tests its box against both gates and, depending on the gate state and its side,
 * slides sideways, drops, or enters state 2 with frame 13. On landing it compares the kind of the
 * actor under its column with its slot, then scores or costs a life. Static streak and hit
 * counters shared by every piece decide GameData awards.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Actor {

	/**
	 * Static, so the most recent init's values apply to every piece.
	 */
	private static int pauseTicks;
	private static int timeBonus;

	public int column;
	private int phase; // 0 - move left, 1 - move right, 2 - fall down

	/**
	 * Set by init and turnAround but not by sliding, so the gate checks keep using the starting
	 * side while `column` follows the slide.
	 */
	private int sideIndex;

	/**
	 * Limits of the sideways slide, chosen by init from the stage mode.
	 */
	private short minX;
	private short maxX;

	private short[] box = new short[4];
	private short[] gateBox = new short[4];

	public final boolean handleAction(short action) {

		checkHits();

		// near the bottom row: check the hand against both gates
		if ((stats[9] >= (StageState.gateY - 7)) && (action == 0)) {

			// Sides 0 and 2 treat gate state 2 as a push right, and sides 1 and 3 treat gate state
			// 1 as a push left. The loop visits both gates, so a second overlapping gate can
			// override the first one's result.
			if ((sideIndex == 0) || (sideIndex == 2)) {

				box = computeBox();

				for (int i = 0; i < 2; i++) {

					gateBox = StageState.gates[i].computeBox();

					if (TextDrawer.overlaps(box, gateBox)) {

						if (StageState.gates[i].stats[3] == 2) {
							setState((short) 1);
							phase = 1;

							continue;
						} else if (StageState.gates[i].stats[3] == 5) {
							setState((short) 2);
							// The frame is set explicitly because this class's setState does not
							// change the animation.
							setFrame((short) 13);
							continue;
						}

						// Any other gate state drops the piece straight down.
						setState((short) 1);
						phase = 2;

					}
				}
			} else if ((sideIndex == 1) || (sideIndex == 3)) {

				box = computeBox();

				for (int i = 0; i < 2; i++) {

					gateBox = StageState.gates[i].computeBox();

					if (TextDrawer.overlaps(box, gateBox)) {

						if (StageState.gates[i].stats[3] == 1) {
							setState((short) 1);
							phase = 0;

							continue;
						} else if (StageState.gates[i].stats[3] == 5) {
							setState((short) 2);
							setFrame((short) 13);
							continue;
						}

						setState((short) 1);
						phase = 2;

					}
				}

			}

		}

		// Every phase of case 1 returns, so control never reaches case 2. Example for case 0: with
		// stats[18] = 2, a kind 3 landing makes speedBoost[2] -2, so later falls are 2 slower.
		switch (action) {

			case 0:
				// speedBoost[2] starts at 0 and becomes the stored fall-speed bonus only after a
				// kind 3 landing.
				stats[9] += ObjectManager.fallSpeed + speedBoost[2];
				break;

			case 1: {

				switch (phase) {
					case 0:
						// left move
						stats[8] -= ObjectManager.fallSpeed + 5;
						// y stays pinned 3 above the gate row while the piece slides.
						stats[9] = (short) (StageState.gateY - 3);

						// Reaching the edge clamps x, turns column 1 to 0 or 3 to 2, and then
						// drops the piece.
						if (stats[8] <= minX) {
							stats[8] = minX;
							if (column == 1) {
								column = 0;
							} else if (column == 3) {
								column = 2;
							}
							setState((short) 1);
							phase = 2;
						}
						return false;

					case 1:
						// right move
						stats[8] += ObjectManager.fallSpeed + 5;
						stats[9] = (short) (StageState.gateY - 3);

						// Mirrors the left move: column 0 becomes 1, and 2 becomes 3.
						if (stats[8] >= maxX) {
							stats[8] = maxX;
							if (column == 0) {
								column = 1;
							} else if (column == 2) {
								column = 3;
							}
							setState((short) 1);
							phase = 2;
						}

						return false;

					case 2:
						// falling down to the target
						stats[9] += ObjectManager.fastSpeed + 5;
						// Landing is judged once y reaches targetY.
						if (stats[9] >= StageState.targetY) {

							// Kind 0 never scores or costs a life; it only pauses with the stored
							// pauseTicks.
							if (kind == 0) {
								ActorManager.pause(pauseTicks);
							} else {
								// A hit means the actor indexed by column has a kind equal to this
								// piece's slot.
								if (ActorManager.actors[column].kind == currentSlot) {

									if (GameData.canAward(0)) {
										GameData.award(0);
									}

									switch (kind) {

										case 0:
											if (lastKind == kind) {
												streaks[0]++;
											} else {
												streaks[0] = 0;
											}
											lastKind = 0;
											break;

										case 1:
											if (lastKind == kind) {
												streaks[1]++;
											} else {
												streaks[1] = 0;
											}

											lastKind = 1;
											// timeBonus is read from stats[17] in init.
											GameData.timer[0] += timeBonus;

											break;

										case 2:
											if (lastKind == kind) {
												streaks[2]++;
											} else {
												streaks[2] = 0;
											}
											lastKind = 2;
											ObjectManager.notifyUnits(currentSlot);
											break;

										case 3:
											if (lastKind == kind) {
												streaks[3]++;
											} else {
												streaks[3] = 0;
											}
											lastKind = 3;

											// Copies the stored values into speedBoost[0] and
											// speedBoost[2]; speedBoost[2] then speeds up every later
											// fall.
											speedBoost[0] = speedBoost[1];
											speedBoost[2] = speedBoost[3];
											break;

										default:

											break;
									}

									// same kind hit three times in a row
									for (int i = 0; i < 4; i++) {
										// Awards ids 1 to 4 map to kinds 0 to 3; the third hit
										// in a row reads 2.
										if ((streaks[i] >= 2) && (GameData.canAward(i + 1))) {
											GameData.award(i + 1);
										}
									}

									// distinct slots hit since the last repeat
									for (int i = 0; i < 4; i++) {
										if (recentSlots[i] == (currentSlot + 1)) {
											for (int j = 0; j < 4; j++) {
												recentSlots[j] = 0;
											}
											recentSlots[0] = currentSlot + 1;
											break;
										}
										if (recentSlots[i] == 0) {
											recentSlots[i] = currentSlot + 1;
											break;
										}
									}

									int count = 0;
									for (int i = 0; i < 4; i++) {
										if (recentSlots[i] != 0) {
											count++;
										}
									}
									if (count >= 3) {
										if (GameData.canAward(5)) {
											GameData.award(5);
										}
									}

									// same slot hit repeatedly
									for (int i = 0; i < 4; i++) {
										// The first hit on a slot makes its count 1, so the third
										// hit in a row on that slot reaches 3 and earns award 6 to
										// 9.
										if (i == currentSlot) {
											slotStreaks[i]++;
										} else {
											slotStreaks[i] = 0;
										}
									}
									for (int i = 0; i < 4; i++) {
										if (slotStreaks[i] >= 3 && GameData.canAward(i + 6)) {
											GameData.award(i + 6);
										}
									}

									// hits without a miss
									totalHits++;
									// Only the first qualifying award in this chain is given per
									// landing. At 50 hits with award 13 already claimed, the check
									// falls through to award 12, then 11, then 10.
									if (totalHits >= 50 && GameData.canAward(13)) {
										GameData.award(13);
									} else if (totalHits >= 40 && GameData.canAward(12)) {
										GameData.award(12);
									} else if (totalHits >= 20 && GameData.canAward(11)) {
										GameData.award(11);
									} else if (totalHits >= 10 && GameData.canAward(10)) {
										GameData.award(10);
									}

									GameData.collected++;
									GameData.score += extras[0];

									GameMenu.levelStats[currentSlot]++;

									ActorManager.actors[column].setState((short) 1);

								} else {
									// missed
									totalHits = 0;
									GameData.blocksLost++;
									GameData.lives--;

								}
							}

							// Flags 8 and 16 are cleared on every landing: hit, miss or kind 0.
							clearFlags(8);
							clearFlags(16);
						}
						return false;

					default:
						return false;

				}

			}

			case 2:

				if (isIdle()) {
					// Kind 0 costs nothing here either.
					if (kind != 0) {
						// missed
						totalHits = 0;
						GameData.blocksLost++;
						GameData.lives--;
					}
					clearFlags(8);
					clearFlags(16);
				}

				break;
		}
		return false;
	}

	/**
	 * Unlike the base class, this does not call setFrame. The animation comes from setSlot,
	 * setKind or explicit setFrame calls.
	 */
	public final void setState(short act) {
		if (stats[3] == act) {
			return;
		}
		stats[3] = act;
		idleTicks = 0;
	}

	public final byte toByte(short animId) {
		return (byte) animId;
	}

	public final short toShort(short stateId) {
		return stateId;
	}

	/**
	 * Reads tuning from stats 15 to 19; speedBoost[3] is stored negated.
	 */
	public final void init() {

		// extras[0] is the score added to GameData.score on each hit.
		extras = new int[1];
		extras[0] = stats[15];

		pauseTicks = stats[16];
		timeBonus = stats[17];
		speedBoost[3] = -stats[18];
		speedBoost[1] = stats[19];

		int random = TextDrawer.randomInt(2); // return 0 or 1

		// Phase 2 is preset, so entering state 1 outside the gate checks makes the piece fall.
		phase = 2;

		// Mode 0 starts at columnX[1] or columnX[2] and slides between columnX[0] and columnX[3]; mode
		// 1 uses the other pair.
		if (GameData.stageMode == 0) {

			if (random == 0) {
				column = 1;
				sideIndex = 1;
				setPosition(StageState.columnX[1], (short) 0);
			} else {
				column = 2;
				sideIndex = 2;
				setPosition(StageState.columnX[2], (short) 0);
			}

			minX = StageState.columnX[0];
			maxX = StageState.columnX[3];

		} else if (GameData.stageMode == 1) {

			if (random == 0) {
				column = 0;
				sideIndex = 0;
				setPosition(StageState.columnX[0], (short) 0);
			} else {
				column = 3;
				sideIndex = 3;
				setPosition(StageState.columnX[3], (short) 0);
			}

			minX = StageState.columnX[2];
			maxX = StageState.columnX[1];

		}
	}

	/**
	 * Swaps between the two starting columns of the current mode and keeps y. Any other sideIndex
	 * leaves the piece where it is.
	 */
	public final void turnAround() {
		if (GameData.stageMode == 0) {
			if (sideIndex == 1) {
				column = 2;
				sideIndex = 2;
				setPosition(StageState.columnX[2], stats[9]);
			} else if (sideIndex == 2) {
				column = 1;
				sideIndex = 1;
				setPosition(StageState.columnX[1], stats[9]);
			}
		} else if (GameData.stageMode == 1) {
			if (sideIndex == 0) {
				column = 3;
				sideIndex = 3;
				setPosition(StageState.columnX[3], stats[9]);
			} else if (sideIndex == 3) {
				column = 0;
				sideIndex = 0;
				setPosition(StageState.columnX[0], stats[9]);
			}
		}
	}

	protected EffectSprite effect;

	public final void paint(Graphics g) {
		int x = stats[8] - Camera.getX();
		int y = stats[9] - Camera.getY();

		paintSprite(g, x, y);

		// The effect is drawn at the sprite's point and dropped once it reports that it has
		// finished.
		if (effect != null) {
			effect.draw(g, x, y, 0, false);

			if (effect.isFinished()) {
				effect = null;
			}
		}

	}

	public final void setSuitColor(int suitIndex, int colorIndex, int frameIndex) {

		if (suitInfo == null && stats[6] != -1) {
			suitInfo = GameData.spriteSets[stats[6]].copyState();
		}

		if (suitInfo == null) {
			if (Debug.enabled) {
				System.out.println("setSuit() -> suitInfo = null!!");
			}
			return;
		}

		suitInfo[suitIndex] = (short) (colorIndex << 8);
	}

	public final void paintSprite(Graphics g, int x, int y) {

		SpriteSet ss = getSheet();

		try {
			boolean flipHorz = false;

			if (testFlag(1)) {
				flipHorz = true;
			}

			// Unlike the base class, this draws through applyAndDraw so the suit colours in
			// suitInfo apply.
			ss.applyAndDraw(g, stats[7], offsets[0], x, y, flipHorz, suitInfo);

			if (Actor.visible) {
				pushFrame();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void setSlot(int slot) {
		currentSlot = slot;
		kind = -1;
		// Example: slot 2 shows frame 4 or 5 at random.
		setFrame((short) (slot * 2 + TextDrawer.randomInt(2)));
	}

	public final void setKind(int kind) {

		this.kind = kind;

		if (kind == -1) {
			return;
		}

		switch (kind) {

			case 0:

				// Kind 0 uses frame 12. Kinds 1 to 3 use frame 8 plus the slot and set suit entry
				// 10 to colour kind - 1; kind 3 on slot 1 gives frame 9 and an entry value of 512.
				setFrame((short) 12);

				break;
			case 1:

				setFrame((short) (8 + currentSlot));
				setSuitColor(10, (kind - 1), 0);

				break;
			case 2:

				setFrame((short) (8 + currentSlot));
				setSuitColor(10, (kind - 1), 0);

				break;
			case 3:

				setFrame((short) (8 + currentSlot));
				setSuitColor(10, (kind - 1), 0);

				break;
		}
	}

	/**
	 * Indices 1 and 3 hold the values read by init, and indices 0 and 2 are the active copies a
	 * kind 3 landing sets.
	 */
	public static int[] speedBoost = new int[4];

	/**
	 * Static, so the counts carry over from one piece to the next.
	 */
	public static int[] streaks = new int[4];
	public static int[] slotStreaks = new int[4];
	public static int lastKind = -1;
	public static int[] recentSlots = new int[4];
	public static int totalHits;

	private int currentSlot;
	public int kind;

}
