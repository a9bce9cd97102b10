package cn.braverex.gridgis.geodatabase;

/**
 * The map's feature selection.
 */
public interface ISet {
	void removeAll();
}
