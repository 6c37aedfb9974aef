/**
 * Actor with no state rules of its own: each state shows the animation of the same number. It
 * serves the two levers and the four targets (ActorManager), whose kind is the block slot they
 * accept.
 */
public final class SpriteActor extends Actor {

	public int kind;

	public final boolean handleAction(short action) {
		return false;
	}

	public final byte toByte(short animId) {
		// Ids above 127 wrap to negative bytes.
		return (byte) animId;
	}

	public final short toShort(short stateId) {
		return stateId;
	}

	public final void init() {
	}

	// 目标放在通道底部
	public final void configure(short x, int mode) {
		setPosition(x, StageState.targetY);
	}

	public final void setState(int state) {
		// The cast picks the short overload; without it this method would call itself.
		setState((short) state);
	}
}
