package cn.braverex.gridgis.geodatabase;

/**
 * A table field: name, type letter (as in a dBASE table), width and decimals.
 */
public class Field {
	public String name;
	public char type;
	public int length;
	public int decimals;

	public Field(String name, char type, int length, int decimals) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.decimals = decimals;
	}
}
