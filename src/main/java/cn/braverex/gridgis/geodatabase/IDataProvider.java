package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.indexing.IGridNode;

/**
 * The grid-data source of a grid map: split data files, grid indexes and the file header.
 */
public interface IDataProvider {
	void setDataSource(String dataSourcePath, int splitBlockSize);

	void setGridIndexs(String[] paths, float[] gridMinScales, float[] gridMaxScales);

	/**
	 * Checks the licence, then reads the grid indexes and the header; false on failure.
	 */
	boolean init();

	DataProvider.FileHeader getFileHeader();

	String getDicPath();

	/**
	 * Loads the nodes that cover the envelope for grids whose scale range holds the scale.
	 */
	void refreshNodes(IEnvelope envelope, float scale);

	int getNodeCount();

	IGridNode getNode(int index);

	String[] loadOtherAttribute(byte layerIndex, IFeature feature);
}
