package cn.braverex.arrow;

/**
 * A point of an arrow's control points, outline and curves, in map units.
 */
final class ArrowPoint {

	public double x;

	public double y;

	public ArrowPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}
}
