/**
 * Counts the ticks of its animation; at the last tick it decrements countdown, and at zero it
 * releases the parent's wait.
 */
public final class TimerActor extends Actor {

	public final boolean handleAction(short act) {
		
		switch (act) {
			
			case 1:
				
				Actor actor = this;
				SpriteSet ss = GameData.spriteSets[actor.stats[6]];

				// total length of the current animation in ticks
				int cp = 0;
				int target = actor.stats[7];
				short[] offsets = actor.offsets;
				int targetMask = target;
				SpriteSet ssmod = ss;

				int i = 0;
				int len = 0;

				for (i = 0; i < ssmod.stepLengths[targetMask]; i++) {

					len += (ssmod.stepTable[(ssmod.stepStart[targetMask] + i * 2)] & (0x1f << 10)) >> 10;

				}

				int endOffset = len;

				// ticks elapsed so far
				for (i = 0; i < offsets[0]; i++) {
					cp += (ssmod.stepTable[(ssmod.stepStart[targetMask] + i * 2)] & (0x1f << 10)) >> 10;
				}

				cp += offsets[1];
				target = cp;

				int target2 = cp;
				// The check is for the last tick only, so each pass through the loop counts once.
				if (target2 == endOffset - 1 && actor.countdown > 0 && --actor.countdown <= 0) {

					actor.parent.waiting = false;

					// With loop set, it leaves state 1 and stops counting.
					if (actor.loop) {
						actor.setState((short) 0);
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
		return (short)stateId;
	}
	
	public final void init() {}
	
	public final void attachTo(Actor who, int delay, int minFrame, boolean maskFrame) {
		super.attachTo(who, delay, minFrame, maskFrame);
		setState((short)1);
		// The delay argument is used as the frame id.
		setFrame((short)delay);
	}
}
