/*
 * Holds one spatial grid cell: an index range, an int entry array with its count, and a byte array
 * that starts out null.
 */
package cn.braverex.topology;

final class GridCell {
	public int startIndex;
	public int endIndex;
	public byte[] data;
	public int[] entries;
	public short count;

	public GridCell(int inStart, int inEnd, int[] inData, short inCount) {
		startIndex = inStart;
		endIndex = inEnd;
		data = null;
		entries = inData;
		count = inCount;
	}

}
