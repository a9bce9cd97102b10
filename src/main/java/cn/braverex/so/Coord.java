package cn.braverex.so;

/**
 * One x,y position of the shape model.
 */
public class Coord {
	public double x, y;

	public Coord(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
