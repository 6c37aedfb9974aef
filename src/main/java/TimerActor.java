/**
 * Counts plays of an animation for a parent; attachTo enters state 1 with the given animation. In
 * state 1 it sums step lengths (bits 10 to 14 of each step's first entry) and the elapsed
 * position. Example: lengths 3 and 2 give 5, so step 1 tick 1 is the last tick, 4. There it
 * decrements countdown; at zero it clears parent.waiting and, when loop is set, returns to state
 * 0.
 */
public final class TimerActor extends Actor {

	public final boolean handleAction(short act) {
		
		switch (act) {
			
			case 1:
				
				SpriteSet ss = GameData.spriteSets[stats[6]];

				// total length of the current animation in ticks
				int cp = 0;
				int anim = stats[7];

				int i = 0;
				int len = 0;

				for (i = 0; i < ss.stepLengths[anim]; i++) {

					len += (ss.stepTable[(ss.stepStart[anim] + i * 2)] & (0x1f << 10)) >> 10;

				}

				// ticks elapsed so far
				for (i = 0; i < offsets[0]; i++) {
					cp += (ss.stepTable[(ss.stepStart[anim] + i * 2)] & (0x1f << 10)) >> 10;
				}

				cp += offsets[1];

				if (cp == len - 1 && countdown > 0 && --countdown <= 0) {

					parent.waiting = false;

					if (loop) {
						setState((short) 0);
					}

				}

				break;

			default:

		}
		return false;
	}
	
	
	public final byte toByte(short animId) {
		return (byte)animId;
	}
	
	public final short toShort(short stateId) {
		return stateId;
	}
	
	public final void init() {}
	
	public final void attachTo(Actor who, int animId, int count, boolean isWait) {
		super.attachTo(who, animId, count, isWait);
		setState((short)1);
		setFrame((short)animId);
	}
}
