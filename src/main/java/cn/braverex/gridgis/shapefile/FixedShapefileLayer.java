/*
 * A map layer that hands its data operations to the ShapeCache of its workspace, which it looks up
 * by workspaceIndex on each call; the layer itself keeps only its renderer, feature class,
 * selectable flag and scale state. Drawing takes two steps. While the zoom is in the layer's scale
 * range, draw queries the features inside the visible bounds and renders them; finalDraw then
 * commits the layer's features in the cache, relying on the inScale flag that draw left. When the
 * zoom is out of range, draw clears the features held by the current feature class.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.Layer;

import java.util.Vector;

/**
 * Read-only layer over a fixed table of a workspace (the map.idx quadtree and the .bin feature
 * file that ShapefileLayer.toFixedShapefileLayer writes). Like ShapefileLayer, the first float
 * goes to Layer's maximum scale slot.
 */
public class FixedShapefileLayer extends Layer implements IFeatureLayer, IShapefileLayer{
	private short layerId;
	protected IFeatureRenderer renderer;
	protected IFeatureClass featureClass;
	private boolean selectable;
	private boolean inScale;
	/**
	 * The constructor always overwrites this default of 1, while the static getDB and releaseDB
	 * use workspace 1 whatever this holds.
	 */
	private int workspaceIndex = 1;

	public FixedShapefileLayer(int workspaceIndex, short layerId, String layerName, float minimumScale, float maximumScale, boolean valid, boolean visible, IFeatureRenderer renderer){
		super(layerName, minimumScale, maximumScale, valid, visible);
		this.workspaceIndex = workspaceIndex;
		this.layerId = layerId;
		// setRenderer reads workspaceIndex, so that field has to be assigned first. A null
		// renderer is ignored and leaves the field null.
		setRenderer(renderer);
		selectable = true;
	}

	public short getID(){
		return layerId;
	}

	/**
	 * Called before each draw of a map with shapefile layers: releases cached shapes of the
	 * workspace when memory runs past its limit.
	 */
	public static void prepareData(int workspaceIndex, IEnvelope visibleBounds){
		// When the workspace has no cache, nothing is trimmed.
		if(ShapeCache.getInstance(workspaceIndex) != null)
			ShapeCache.getInstance(workspaceIndex).trimMemory(visibleBounds);
	}

	/** The workspace database of workspace 1, as the cosmetic layer uses it. */
	public static SQLiteDatabase getDB(){
		return ShapeCache.getInstance(1).getDatabase();
	}

	/** Ends a write through getDB: re-encrypts map.dat when a map password is set. */
	public static void releaseDB(){
		ShapeCache.getInstance(1).applyPassword();
	}

	@Override
	public void draw(IDisplay screenDisplay){
		float zoom = screenDisplay.getDisplayTransformation().getZoom();
		// Both scale bounds are inclusive. For example, with bounds 0.5 and 4, a zoom of 4 draws
		// and a zoom of 4.1 clears.
		if(minimumScale <= zoom && zoom <= maximumScale && getVisible()){
			inScale = true;
			// Each draw replaces featureClass with a fresh query, and a null result draws nothing.
			featureClass = ShapeCache.getInstance(workspaceIndex).queryLayer(name, screenDisplay.getDisplayTransformation().getVisibleBounds());
			if(featureClass != null && renderer != null)
				renderer.draw(featureClass, screenDisplay);
		}else{
			inScale = false;
			if(featureClass != null)
				featureClass.clearFeatures();
		}
	}

	@Override
	public void finalDraw(){
		// Runs only after a draw that was in scale, and replaces featureClass with what the cache
		// commits.
		if(inScale)
			featureClass = ShapeCache.getInstance(workspaceIndex).commitFeatures(name);
	}

	@Override
	public boolean delete(){
		return ShapeCache.getInstance(workspaceIndex).removeTable(name);
	}

	@Override
	public void setMaxMemory(int quality){
		ShapeCache.getInstance(workspaceIndex).setQuality(quality);
	}

	@Override
	public String getNameField(){
		return ShapeCache.getInstance(workspaceIndex).getAlias(name);
	}

	@Override
	public String getNameField2(){
		return ShapeCache.getInstance(workspaceIndex).getPath2(name);
	}

	@Override
	public SQLiteDatabase getDatabase(){
		return ShapeCache.getInstance(workspaceIndex).getDatabase();
	}

	@Override
	public void loadFeatureAttribute(IFeature feature){
		ShapeCache.getInstance(workspaceIndex).loadFeatureValues(name, feature);
	}

	@Override
	public IFeature selectFeature(IDisplayTransformation transformation, int x, int y, int tolerance){
		return ShapeCache.getInstance(workspaceIndex).selectFeatureAt(name, transformation, x, y, tolerance);
	}

	@Override
	public Vector selectFeature(IEnvelope env){
		return ShapeCache.getInstance(workspaceIndex).queryFeatures2(name, env);
	}

	@Override
	public IGeometry byteArrayToGeometry(byte[] data){
		return ShapeDatabase.bytesToGeometry0(data);
	}

	@Override
	public void outputToShapefile(String filename){
		ShapeCache.getInstance(workspaceIndex).exportShapefile(name, filename, name, null, false);
	}

	@Override
	public void outputToShapefile(String filename, boolean append){
		ShapeCache.getInstance(workspaceIndex).exportShapefile(name, filename, name, null, append);
	}

	@Override
	public IEnvelope getFullExtent(){
		// The cached envelope is cloned before it is widened, so expand works on a copy, which is
		// widened by the 0.05 factors.
		IEnvelope env = ShapeCache.getInstance(workspaceIndex).getEnvelope2(name);
		if(env == null)
			return null;
		IEnvelope env2 = (IEnvelope)((Envelope)env).Clone();
		env2.expand(0.05f, 0.05f, false);
		return env2;
	}

	@Override
	public int update(){
		return ShapeCache.getInstance(workspaceIndex).importLayer(name);
	}

	@Override
	public String getDisplayField(){
		return getNameField();
	}

	@Override
	public void setDisplayField(String displayField){
		if(displayField != null){
			// A value such as "NAME,ALIAS" sets both fields. A value without a comma sets the
			// first field and nulls the second, and null clears both.
			String[] fields = displayField.split(",");
			ShapeCache.getInstance(workspaceIndex).setNameField(name, fields[0], fields.length > 1 ? fields[1] : null);
		}else
			ShapeCache.getInstance(workspaceIndex).setNameField(name, (String)null, (String)null);
	}

	@Override
	public IFeatureClass getFeatureClass(){
		// Fetched from the cache on first use; later calls return the stored one, which draw and
		// finalDraw also replace.
		if(featureClass == null && ShapeCache.getInstance(workspaceIndex) != null)
			featureClass = ShapeCache.getInstance(workspaceIndex).getFeatureClass(name);
		return featureClass;
	}

	/**
	 * Ignored, because the feature class always comes from the workspace cache.
	 */
	@Override
	public void setFeatureClass(IFeatureClass featureClass){
	}

	@Override
	public int getShapeType(){
		return getFeatureClass().getShapeType();
	}

	@Override
	public boolean getScaleSymbols(){
		return false;
	}

	@Override
	public void setScaleSymbols(boolean scaleSymbols){
	}

	@Override
	public boolean getSelectable(){
		return selectable;
	}

	@Override
	public void setSelectable(boolean selectable){
		this.selectable = selectable;
	}

	@Override
	public IFeatureRenderer getRenderer(){
		return renderer;
	}

	@Override
	public void setRenderer(IFeatureRenderer renderer){
		if(renderer == null)
			return;
		this.renderer = renderer;
		// The value and angle field indexes of a UniqueValueRenderer are handed to the cache as
		// the layer's display fields.
		if(renderer instanceof UniqueValueRenderer)
			ShapeCache.getInstance(workspaceIndex).setDisplayFields(name, ((UniqueValueRenderer)renderer).getFieldIndex(),
					((UniqueValueRenderer)renderer).getAngleFieldIndex());
	}
}
