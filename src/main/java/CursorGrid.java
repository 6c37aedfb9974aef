/**
 * Keeps a rows-by-columns table of ints where -1 marks an empty cell, with a cursor moved by key
 * presses and a separate append position that fills cells in row order. resize must run first: it
 * allocates the table, sets every cell to -1 and resets both positions. Until then, or after a
 * non-positive size, the value getters return -1. handleInput reads KeyState once per call, moves
 * the cursor as the mode allows, and reports a move or one of two key groups as a negative code.
 */
public final class CursorGrid
{
	private int[][] grid;
	private int colCount;
	private int rowCount;
	private int cursorRow;
	private int cursorCol;
	/**
	 * Next append position. appendCol starts at -1 so that the first append lands in column 0.
	 */
	private byte appendRow;
	private byte appendCol;
	/**
	 * Set by resize for a zero or negative size. Any previous table is kept, but value reads and
	 * writes are skipped.
	 */
	private boolean isEmpty;
	
	public final void resize(int rows, int cols)
	{
		// A non-positive size only flags the grid as empty and returns, leaving the counts and
		// cursor as they were.
		if (rows <= 0 || cols <= 0)
		{
			isEmpty = true;
			return;
		}
		
		grid = new int[rows][cols];
		for (int row = 0; row < rows; ++row)
		{
			for (int col = 0; col < cols; ++col)
			{
				grid[row][col] = -1;
			}
		}
		
		isEmpty = false;
		rowCount = rows;
		colCount = cols;
		cursorRow = 0;
		cursorCol = 0;
		appendRow = 0;
		appendCol = -1;
	}
	
	public final void fillSequential()
	{
		if (isEmpty)
		{
			return;
		}
		// Numbers cells in row-major order: in a 2x3 grid, row 1 column 0 gets 3.
		int id = 0;
		
		for (int row = 0; row < rowCount; ++row)
		{
			for (int col = 0; col < colCount; ++col)
			{
				grid[row][col] = id;
				++id;
			}
		}
	}
	
	public final void resetCursor()
	{
		cursorRow = 0;
		cursorCol = 0;
	}
	
	public final void setCursorRow(int row, int col)
	{
		if (row < 0 || row > rowCount || colCount < 0)
		{
			System.out.println("越界，请检查！");
		}
		cursorRow = row;
		cursorCol = 0;
	}
	
	/**
	 * Mode 0 moves in four directions, and left or right steps onto the neighbouring row at a row
	 * end. Mode 1 moves only across a row and mode 2 only along a column; in these two modes
	 * wrapFlag 1 wraps to the opposite end and any other value clamps. Returns -3 after a move, -1
	 * or -2 for the key groups tested at the end, and 0 otherwise.
	 */
	public final int handleInput(int mode, int wrapFlag)
	{
		int result = 0;
		
		switch (mode)
		{
		case 0:
			if (KeyState.isPressed(1))
			{
				// Clearing KeyState here means only the first matching direction acts. The group
				// tests below then see no press, so a move in this call is reported as -3.
				KeyState.reset();
				--cursorRow;
				if (cursorRow < 0)
				{
					cursorRow = 0;
				}
				result = -3;
			}
			else if (KeyState.isPressed(2))
			{
				KeyState.reset();
				++cursorRow;
				if (cursorRow >= rowCount)
				{
					cursorRow = rowCount - 1;
				}
				result = -3;
			}
			else if (KeyState.isPressed(4))
			{
				KeyState.reset();
				--cursorCol;
				// Stepping left from column 0 goes to the last column of the row above. On row 0
				// the row clamps, so from (0,0) the cursor jumps to the end of row 0.
				if (cursorCol < 0)
				{
					--cursorRow;
					if (cursorRow < 0)
					{
						cursorRow = 0;
					}
					cursorCol = colCount - 1;
				}
				result = -3;
			}
			else if (KeyState.isPressed(8))
			{
				KeyState.reset();
				++cursorCol;
				if (cursorCol >= colCount)
				{
					++cursorRow;
					if (cursorRow >= rowCount)
					{
						cursorRow = rowCount - 1;
					}
					cursorCol = 0;
				}
				result = -3;
			}
			break;
		case 1:
			if (KeyState.isPressed(4))
			{
				KeyState.reset();
				--cursorCol;
				if (cursorCol < 0)
				{
					if (wrapFlag == 1)
					{
						cursorCol = colCount - 1;
					}
					else
					{
						cursorCol = 0;
					}
				}
				result = -3;
			}
			else if (KeyState.isPressed(8))
			{
				KeyState.reset();
				++cursorCol;
				if (cursorCol >= colCount)
				{
					if (wrapFlag == 1)
					{
						cursorCol = 0;
					}
					else
					{
						cursorCol = colCount - 1;
					}
				}
				result = -3;
			}
			break;
		case 2:
			if (KeyState.isPressed(1))
			{
				KeyState.reset();
				--cursorRow;
				if (cursorRow < 0)
				{
					if (wrapFlag == 1)
					{
						cursorRow = rowCount - 1;
					}
					else
					{
						cursorRow = 0;
					}
				}
				result = -3;
			}
			else if (KeyState.isPressed(2))
			{
				KeyState.reset();
				++cursorRow;
				if (cursorRow >= rowCount)
				{
					if (wrapFlag == 1)
					{
						cursorRow = 0;
					}
					else
					{
						cursorRow = rowCount - 1;
					}
				}
				result = -3;
			}
		}
		
		// Tested after the movement switch. -2 is tested last, so it wins when keys from both
		// groups are newly pressed.
		if (KeyState.isPressed(20608))
		{
			KeyState.reset();
			result = -1;
		}
		if (KeyState.isPressed(40960))
		{
			KeyState.reset();
			result = -2;
		}
		return result;
	}
	
	public final int currentValue()
	{
		if (isEmpty)
		{
			return -1;
		}
		return grid[cursorRow][cursorCol];
	}
	
	public final int valueAt(int row, int col)
	{
		if (isEmpty)
		{
			return -1;
		}
		return grid[row][col];
	}
	
	public final void setValue(int row, int col, int value)
	{
		if (isEmpty)
		{
			return;
		}
		grid[row][col] = value;
	}
	
	public final boolean append(int value)
	{
		// Example with 2 rows and 3 columns: six appends fill (0,0) through (1,2). The seventh
		// wraps to row 2, pins the position to the last cell and returns false without writing.
		++appendCol;
		if (appendCol >= colCount)
		{
			appendCol = 0;
			++appendRow;
			if (appendRow >= rowCount)
			{
				appendRow = (byte) (rowCount - 1);
				appendCol = (byte) (colCount - 1);
				return false;
			}
		}
		grid[appendRow][appendCol] = value;
		return true;
	}
	
	public final int getCursorRow()
	{
		return cursorRow;
	}
	
	public final int countFilled()
	{
		int count = 0;
		for (int row = 0; row < rowCount; ++row)
		{
			for (int col = 0; col < colCount; ++col)
			{
				// Counts cells not equal to -1, the empty marker that resize writes.
				if (grid[row][col] != -1)
				{
					++count;
				}
			}
		}
		return count;
	}
	
	public CursorGrid()
	{
		appendRow = 0;
		appendCol = -1;
	}
}
