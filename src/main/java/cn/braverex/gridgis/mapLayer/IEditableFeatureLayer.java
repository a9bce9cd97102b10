/*
 * Exposes the short id of a layer that can be edited.
 */
package cn.braverex.gridgis.mapLayer;

public interface IEditableFeatureLayer {
	public short getID();
}
