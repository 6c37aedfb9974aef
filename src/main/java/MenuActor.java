/**
 * Moves state 3 or 6 to state 5, and state 4 to state 0, but only at step 0 tick 0. State numbers
 * double as animation ids, since setState passes them to setFrame.
 */
public final class MenuActor extends Actor {

	public final boolean handleAction(short action) {

		switch (action) {
			case 3:
				if (isIdle()) {
					setState((short) 5);
				}
				break;

			case 4:
				if (isIdle()) {
					setState((short) 0);
				}

				break;

			case 6:
				if (isIdle()) {
					setState((short) 5);
				}
				break;
		}

		return false;
	}

	public final byte toByte(short animId) {
		return (byte) animId;
	}

	public final short toShort(short stateId) {
		return stateId;
	}

	public final void init() {
	}
}
