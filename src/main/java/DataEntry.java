/**
 * Pairs an entry name with its loaded array data; the type code argument is not kept.
 */
public final class DataEntry {
	private String name;
	private Object data;

	DataEntry(String name, byte valueType, Object data) {
		this.name = name;
		this.data = data;
	}

	public final String getName() {
		return name;
	}

	public final Object getData() {
		return data;
	}

}
