/*
 * Byte row and column of one grid cell, as built by SpatialGrid.toCell.
 */
package cn.braverex.topology;

final class CellCoord {
	public byte row;
	public byte col;

	public CellCoord(byte i, byte j) {
		row = i;
		col = j;
	}
}
