/*
 * Describes a map: its zoom levels, eagle-view settings, full extent, units, scale, label colour,
 * feature selection and ordered layer list. Layers can be found by index or by name, and they can
 * be added, moved, deleted or cleared. load reads a map file and returns an envelope, and
 * setMapControl links the map to the control that shows it.
 */
package cn.braverex.gridgis.gridMap;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.geodatabase.ISet;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.mapLayer.ILayer;

/**
 * A map: its settings and its layer list, loaded from a map file.
 */
public interface IMap {
	int getID();

	float[] getZooms();

	float getEagleZoom();

	float getEagleSizeGene();

	int getDicSizePerFile();

	void init(IEnvelope fullExtent);

	int getDicIndSizePerFile();

	float getDefaultZoom();

	IEnvelope getFullExtent();

	void addLayer(ILayer layer);

	void addLayers(ILayer[] layers);

	void clearLayers();

	int getLabelColor();

	void clearSelection();

	void deleteLayer(ILayer layer);

	int getDistanceUnits();

	ISet getFeatureSelection();

	ILayer getLayer(int index);

	ILayer getLayer(String name);

	int getLayerCount();

	ILayer[] getLayers();

	float getMapScale();

	int getMapUnits();

	String getName();

	void moveLayer(ILayer layer, int index);

	void setDistanceUnits(int units);

	void setFeatureSelection(ISet featureSelection);

	void setMapScale(float scale);

	void setMapUnits(int units);

	void setName(String name);

	byte getStartZoomIndex();

	IEnvelope load(String fileName);

	IEnvelope load(String fileName, int mode);

	void setMapControl(MapControl mapControl);
}
