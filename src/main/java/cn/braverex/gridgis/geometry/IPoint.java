/*
 * A geometry made of one x, y pair that can be read and changed.
 */
package cn.braverex.gridgis.geometry;

public interface IPoint extends IGeometry {
	double getX();

	double getY();

	void setX(double x);

	void setY(double y);
}
