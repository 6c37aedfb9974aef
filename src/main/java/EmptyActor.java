/**
 * Inert actor: toShort returns -1, so setFrame never changes its animation, and init leaves it
 * with an empty extras array.
 */
public final class EmptyActor extends Actor {
	public EmptyActor(int bundle) {
	}
	
	public final boolean handleAction(short action) {
		return false;
	}

	public final void init() {
		extras = new int[0];
	}

	public final short toShort(short num) {
		return -1;
	}

	public final byte toByte(short num) {
		return -1;
	}

}
