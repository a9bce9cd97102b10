/*
 * A polygon as one exterior ring plus indexed interior rings (holes), with a containment test.
 */
package cn.braverex.gridgis.geometry;

public interface IPolygon extends IGeometry {
	ILinearRing getExteriorRing();

	ILinearRing getInteriorRing(int i);

	int getNumInteriorRing();

	void setExteriorRing(ILinearRing ring);

	void setInteriorRing(int i, ILinearRing ring);

	void setInteriorRings(ILinearRing[] rings);

	boolean contains(IGeometry g);
}
