/*
 * Has no members of its own and only marks multipoint geometries.
 */
package cn.braverex.gridgis.geometry;

public interface IMultiPoint extends IGeometry {
}
