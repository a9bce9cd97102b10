/*
 * Has no members of its own and only marks multilinestring geometries.
 */
package cn.braverex.gridgis.geometry;

public interface IMultiLineString extends IGeometry {
}
