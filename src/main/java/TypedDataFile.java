/*
 * Parses a named package of typed, three-level arrays from a stream into DataEntry objects, and
 * lets callers look entries up by name or index. read handles each entry by its lowercased type
 * name, building string, boolean, byte, short, int or long arrays whose every level is sized from
 * shorts in the stream. An unknown type name makes read return null for the whole package.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TypedDataFile {

	private DataEntry[] entries;

	// ////////////////////////////////////////////////
	// 构造
	// ////////////////////////////////////////////////

	private TypedDataFile() {
	}

	// //////////////////////////////////////////////
	// 读取输入流，并生成数据包
	// //////////////////////////////////////////////
	public static TypedDataFile read(DataInputStream dataInputStream) throws IOException {
		// 没有输入流？
		if (dataInputStream == null)
			return null;

		// 读名称
		String packageName = dataInputStream.readUTF();

		// 获取条目个数
		int entryCount = dataInputStream.readByte();// 共有多少个条目

		// The count is a signed byte, so one package holds at most 127 entries.
		DataEntry[] entries = new DataEntry[entryCount];

		// 读取数据包中的每个条目
		for (int i = 0; i < entryCount; ++i) {
			// 获取数据
			String entryName = dataInputStream.readUTF();// 条目名称
			// Type names are compared in lowercase, so "Int" and "INT" both select the int branch.
			String typeName = dataInputStream.readUTF().toLowerCase(); // 类型名称
			short dimensions = dataInputStream.readShort(); // 第一维的长度
			Object data = null;
			int valueType = -1;

			if (typeName.equals("string")) {

				valueType = 0;

				// Layout example with dimensions 2: two shorts size data[0] and data[1], one more
				// short is skipped, then each data[j][k] gets a short length followed by its
				// values, in j-then-k order.
				data = new String[dimensions][][];

				String[][][] stringData = (String[][][]) data;

				for (int j = 0; j < stringData.length; ++j)
					stringData[j] = new String[dataInputStream.readShort()][];

				dataInputStream.readShort(); // 读取一个长度

				for (int j = 0; j < stringData.length; ++j)
					for (int k = 0; k < stringData[j].length; ++k) {
						stringData[j][k] = new String[dataInputStream.readShort()];
						for (int l = 0; l < stringData[j][k].length; ++l) {
							// Each string is read with readUTF, as a two-byte length followed by
							// modified UTF-8 bytes.
							String value = dataInputStream.readUTF(); // 读取一个串

							stringData[j][k][l] = value;
						}
					}

			} else if (typeName.equals("boolean")) {
				// 布尔型

				valueType = 1;
				data = new boolean[dimensions][][];

				boolean[][][] booleanData = (boolean[][][]) data;

				for (int j = 0; j < booleanData.length; ++j)
					booleanData[j] = new boolean[dataInputStream.readShort()][];

				dataInputStream.readShort(); // 读取一个长度

				for (int j = 0; j < booleanData.length; ++j)
					for (int k = 0; k < booleanData[j].length; ++k) {
						booleanData[j][k] = new boolean[dataInputStream.readShort()];
						// Each boolean is one byte, with nonzero meaning true.
						for (int l = 0; l < booleanData[j][k].length; ++l)
							booleanData[j][k][l] = dataInputStream.readBoolean();
					}

			} else if (typeName.equals("byte")) {
				// 字节型

				valueType = 2;
				data = new byte[dimensions][][];

				byte[][][] byteData = (byte[][][]) data;

				for (int j = 0; j < byteData.length; ++j)
					byteData[j] = new byte[dataInputStream.readShort()][];

				dataInputStream.readShort(); // 读取一个长度

				for (int j = 0; j < byteData.length; ++j)
					for (int k = 0; k < byteData[j].length; ++k) {
						byteData[j][k] = new byte[dataInputStream.readShort()];
						for (int l = 0; l < byteData[j][k].length; ++l) {
							byte value = dataInputStream.readByte();
							byteData[j][k][l] = value;
						}
					}

			} else if (typeName.equals("short")) {
				// 短整型

				valueType = 3;
				data = new short[dimensions][][];

				short[][][] shortData = (short[][][]) data;

				for (int j = 0; j < shortData.length; ++j)
					shortData[j] = new short[dataInputStream.readShort()][];

				dataInputStream.readShort(); // 读取一个长度

				for (int j = 0; j < shortData.length; ++j)
					for (int k = 0; k < shortData[j].length; ++k) {
						shortData[j][k] = new short[dataInputStream.readShort()];
						for (int l = 0; l < shortData[j][k].length; ++l) {
							short value = dataInputStream.readShort();
							shortData[j][k][l] = value;
						}
					}
			} else if (typeName.equals("int")) {
				// 整型

				valueType = 4;
				data = new int[dimensions][][];

				int[][][] intData = (int[][][]) data;

				for (int j = 0; j < intData.length; ++j)
					intData[j] = new int[dataInputStream.readShort()][];

				dataInputStream.readShort(); // 读取一个长度

				for (int j = 0; j < intData.length; ++j)
					for (int k = 0; k < intData[j].length; ++k) {
						intData[j][k] = new int[dataInputStream.readShort()];
						for (int l = 0; l < intData[j][k].length; ++l) {
							int value = dataInputStream.readInt();
							intData[j][k][l] = value;
						}
					}
			} else if (typeName.equals("long")) {
				// 长整型

				valueType = 5;
				data = new long[dimensions][][];

				long[][][] longData = (long[][][]) data;

				for (int j = 0; j < longData.length; ++j)
					longData[j] = new long[dataInputStream.readShort()][];

				dataInputStream.readShort(); // 读取一个长度

				for (int j = 0; j < longData.length; ++j)
					for (int k = 0; k < longData[j].length; ++k) {
						longData[j][k] = new long[dataInputStream.readShort()];
						for (int l = 0; l < longData[j][k].length; ++l) {
							long value = dataInputStream.readLong();
							longData[j][k][l] = value;
						}
					}
			}
			// An unrecognised type name leaves data null and abandons the whole package, not just
			// this entry.
			if (data == null)
				return null;

			// The type code 0–5 is handed to DataEntry, which does not keep it.
			DataEntry entry = new DataEntry(entryName, (byte) valueType, data);
			entries[i] = entry;
		}

		return new TypedDataFile(packageName, entries);
	}

	private TypedDataFile(String packageName, DataEntry[] entries) {
		this.entries = entries;
	}

	public DataEntry findEntry(String entryName) {
		// Linear search with case-sensitive equals: the first entry with the name wins, and null
		// means none matched. Entries are never null here, since read fills every slot or returns
		// null.
		for (int i = 0; i < entries.length; ++i)
			if (entries[i].getName().equals(entryName))
				return getEntry(i);

		return null;
	}

	public DataEntry getEntry(int index) {
		// Out-of-range indexes give null instead of throwing.
		if (index < 0 || index >= entries.length)
			return null;

		return entries[index];
	}

}
