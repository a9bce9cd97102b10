/*
 * Exposes a shapefile-backed map layer whose data lives in a per-workspace ShapeCache, keyed by
 * the layer name. Most instance methods forward to ShapeCache.getInstance(workspaceIndex) with
 * that name. The static factories first create or import the table and build a layer only when
 * that step succeeds. Drawing has two phases: draw loads or refreshes features for the visible
 * bounds and renders them when the zoom is in scale, and finalDraw then commits features for the
 * same layer. The static undo, redo and edit helpers act on a whole workspace, defaulting to
 * workspace 1.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.Layer;

import java.util.Vector;

public class ShapefileLayer extends Layer implements IFeatureLayer, IShapefileLayer{
	/**
	 * Caller-chosen id returned by getID; the cache is keyed by the layer name, not by this id.
	 */
	private short layerId;
	protected IFeatureRenderer renderer;
	
	/**
	 * Replaced by the cache result on each in-scale draw and finalDraw, and otherwise filled
	 * lazily by getFeatureClass.
	 */
	protected IFeatureClass featureClass;
	private boolean selectable;
	/**
	 * Set by draw when the zoom was inside the scale range and the layer was visible; finalDraw
	 * commits features only while it is true.
	 */
	private boolean inScale;
	
	/**
	 * Selects which ShapeCache instance the cache calls use. It stays 1 unless the workspace
	 * constructor sets it, and the static methods without a workspace argument also use 1.
	 */
	private int workspaceIndex = 1;
	
	public short getID(){
		return layerId;
	}
	
	@Override
	public void setMaxMemory(int quality){
		// The quality is set on the whole workspace cache, so it applies to every layer that
		// shares this workspaceIndex.
		ShapeCache.getInstance(workspaceIndex).setQuality(quality);
	}
	/**
	 * @param layerName 在数据库中的索引
	 */
	public ShapefileLayer(short layerId,String layerName,float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer) {
		super(layerName,minimumScale,maximumScale,valid,visible);
		
		this.layerId = layerId;
		// setRenderer reads workspaceIndex, which is still the field default 1 here because field
		// initializers run before this body.
		setRenderer(renderer);
		selectable = true;
		inScale = false;
	}
	
	public ShapefileLayer(int workspaceIndex,short layerId,String layerName,float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer) {
		super(layerName,minimumScale,maximumScale,valid,visible);
		// Assigned before setRenderer so that a UniqueValueRenderer registers its fields with this
		// workspace's cache rather than with workspace 1.
		this.workspaceIndex = workspaceIndex;
		this.layerId = layerId;
		setRenderer(renderer);
		selectable = true;
		inScale = false;
	}
	
	public static ShapefileLayer createFromSHP(short layerId, String shpName, float minimumScale,float maximumScale,boolean valid,boolean visible,
			IFeatureRenderer renderer, String namefield){
		// importShapefile returns the name of the table it created, and that name becomes the
		// layer name; null means the import failed and yields a null layer.
		String nameField = ShapeCache.getInstance(1).importShapefile(shpName, namefield);
		
		if(nameField == null){
			return null;
		}
		else{
			return new ShapefileLayer(layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer createFromFeatureClass(short layerId, String nameField,IFeatureClass featureClass,
			IEnvelope fullBounds,float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield){
		// The returned string only signals success; unlike createFromSHP, the layer is named with
		// the nameField argument, not with the returned value.
		String s = ShapeCache.getInstance(1).createLayer(nameField,featureClass, namefield, fullBounds);
		if(s == null){
			return null;
		}else{
			return new ShapefileLayer(layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}

	/**
	 * 本函数创建一个图层。
	 * @param layerId  本图层的ID号，用户自己指定
	 * @param nameField 图层名，用户自己指定
	 * @param minimumScale 图层最小可见比例尺
	 * @param maximumScale 图层最大可见比例尺
	 * @param valid             图层是否有效
	 * @param visible 图层是否可见
	 * @param renderer 图层渲染器，表示图层如何进行渲染
	 * @param namefield 本图层对应的shapefile表中名称字段
	 * @param data 图层数据
	 * @param fieldCount 图层数据有几列
	 * @param fieldName 图层字段名
	 * @param type  图层字段的数据类型
	 */
	public static ShapefileLayer create(short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,char[]type){
		// The overloads without a decimal array pass null for it, and those without an encoding
		// argument pass the encoding name GBK.
		boolean s = ShapeCache.getInstance(1).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, null,type,"GBK");
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer create(short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,char[]type,String encoding){
		boolean s = ShapeCache.getInstance(1).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, null,type,encoding);
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer create(short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,int[]decimal,char[]type){
		boolean s = ShapeCache.getInstance(1).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, decimal,type,"GBK");
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}

	public static ShapefileLayer create(short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,int[]decimal,char[]type,String encoding){
		boolean s = ShapeCache.getInstance(1).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, decimal,type,encoding);
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	/**
	 * Same as the workspace-1 version, except that the imported table and the new layer both
	 * belong to the given workspace.
	 */
	public static ShapefileLayer createFromSHP(int workspaceIndex,short layerId, String shpName, float minimumScale,float maximumScale,boolean valid,boolean visible,
			IFeatureRenderer renderer, String namefield){
		String nameField = ShapeCache.getInstance(workspaceIndex).importShapefile(shpName, namefield);
		
		if(nameField == null){
			return null;
		}
		else{
			return new ShapefileLayer(workspaceIndex, layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer create(int workspaceIndex,short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,char[]type){
		boolean s = ShapeCache.getInstance(workspaceIndex).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, null,type,"GBK");
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(workspaceIndex, layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer create(int workspaceIndex,short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,char[]type,String encoding){
		boolean s = ShapeCache.getInstance(workspaceIndex).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, null,type,encoding);
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(workspaceIndex, layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer create(int workspaceIndex,short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,int[]decimal,char[]type){
		boolean s = ShapeCache.getInstance(workspaceIndex).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, decimal,type,"GBK");
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(workspaceIndex, layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public static ShapefileLayer create(int workspaceIndex, short layerId, String nameField, float minimumScale,float maximumScale,boolean valid,boolean visible,IFeatureRenderer renderer, String namefield,double[] data,int fieldCount,String[] fieldName,int[] position,int[]decimal,char[]type,String encoding){
		boolean s = ShapeCache.getInstance(workspaceIndex).createLayerTable(nameField, namefield , data, fieldCount, fieldName, position, decimal,type,encoding);
		if(s == false){
			return null;
		}else{
			return new ShapefileLayer(workspaceIndex, layerId, nameField, minimumScale, maximumScale, valid, visible, renderer);
		}
	}
	
	public boolean updateDbfHeader() {
		return ShapeCache.getInstance(workspaceIndex).updateDbfHeader(name);
	}
	
	public void rebuildIndex() {
		// The no-argument variant calls clearTable on the layer's table, while the envelope
		// variant asks the cache to rebuild for that envelope.
		ShapeCache.getInstance(workspaceIndex).clearTable(name);
	}
	
	public void rebuildIndex(IEnvelope envelope) {
		ShapeCache.getInstance(workspaceIndex).rebuildIndex(name, envelope);
	}
	
	@Override
	public IGeometry byteArrayToGeometry(byte[] data) {
		ShapeCache.getInstance(workspaceIndex);
		return ShapeDatabase.bytesToGeometry0(data);
	}
	
	public static byte[] geometryToByteArray(IGeometry gm) {
		return ShapeCache.getInstance(1).encodeGeometry(gm);
	}
	
	public static int makeDiffFile(String name) {
		return ShapeCache.getInstance(1).makeDiffFile(name);
	}
	
	
	public static int loadDiffFile(String name) {
		return ShapeCache.getInstance(1).loadDiffFile(name);		
	}
	public static int makeDiffFile(int workspaceIndex,String name) {
		return ShapeCache.getInstance(workspaceIndex).makeDiffFile(name);
	}
	
	
	public static int loadDiffFile(int workspaceIndex,String name) {
		return ShapeCache.getInstance(workspaceIndex).loadDiffFile(name);		
	}
	
	public static IGeometry byteArrayToGeometry(byte[] data,int i ) {
		ShapeCache.getInstance(1);
		return ShapeCache.parseGeometry(data,i);		
	}

	public static void close(int workspaceIndex) {
		// A null cache instance for the workspace is skipped instead of being closed.
		if(ShapeCache.getInstance(workspaceIndex) != null)	
	    	ShapeCache.getInstance(workspaceIndex).close();
	}
	
	public static int init() {
		// Returns ShapeCache.createInstance's result. Static helpers such as beginEdit call
		// methods on getInstance(1) directly, without a null check.
		return ShapeCache.createInstance();
	}

	
	@Override
	public void outputToShapefile(String filename) {
		ShapeCache.getInstance(workspaceIndex).exportShapefile(name, filename, name, null,false);		
	}
	
	@Override
	public void outputToShapefile(String filename, boolean append) {
		ShapeCache.getInstance(workspaceIndex).exportShapefile(name, filename, name, null,append);		
	}
	
	//将选中的要素输出到一个shp文件中
	public boolean outputToShapefile(String filename,String nameField,IFeature[] fts)
	{
		return ShapeCache.getInstance(workspaceIndex).exportShapefile(name, filename, nameField, fts,false);
	}
	
	@Override
	public void loadFeatureAttribute(IFeature feature) {
		ShapeCache.getInstance(workspaceIndex).loadFeatureValues(name, feature);
	}
	
	public IFeature addFeature(IGeometry gm, String[] values) {
		return ShapeCache.getInstance(workspaceIndex).insertFeature(name, gm, values);
	}
	
	public boolean deleteFeature(IFeature feature) {
		// Deletion goes through saveFeature. If the first attempt fails, the features around the
		// shape are loaded into the cache, the save is retried once, and the second result is
		// returned.
		boolean bSaved = ShapeCache.getInstance(workspaceIndex).saveFeature(name, feature);
		if(!bSaved){
			feature.getShape().recalcEnvelope();
			IEnvelope fBound = feature.getShape().getEnvelope();
			// The envelope is recomputed first. A null result is handled only for Point shapes: a
			// point at (3, 4) gives Envelope(3, 3, 4, 4). Any other shape type would fail the
			// cast.
			if(fBound == null){
				Point point = (Point)feature.getShape();
				fBound = new Envelope(point.getX(), point.getX(), point.getY(), point.getY());
			}
			ShapeCache.getInstance(workspaceIndex).loadFeatures(name, fBound);
			bSaved = ShapeCache.getInstance(workspaceIndex).saveFeature(name, feature);
		}
		return bSaved;		
	}

	public int deleteFeature(String where) {
		return ShapeCache.getInstance(workspaceIndex).deleteFeatures(name, where);
	}
	
	@Override
	public IFeature selectFeature (IDisplayTransformation transformation,int x,int y,int tolerance) {
		return ShapeCache.getInstance(workspaceIndex).selectFeatureAt(name, transformation, x, y, tolerance);
	}
	
	public boolean updateFeature(IFeature f, IEnvelope v, boolean computeEnvelope, boolean updateMainTable) {
		return ShapeCache.getInstance(workspaceIndex).updateFeatureRow(name, f, v, computeEnvelope,updateMainTable);
	}

	@Override
	public SQLiteDatabase getDatabase() {
		return ShapeCache.getInstance(workspaceIndex).getDatabase();
	}

	@Override
	public String getDisplayField() {
		return getNameField();
	}

	@Override
	public IFeatureClass getFeatureClass() {
		// Fetched once from the cache and kept. If no cache instance exists, the field stays null
		// and so does the result.
		if(featureClass == null){
			if(ShapeCache.getInstance(workspaceIndex) != null)	
			    featureClass = ShapeCache.getInstance(workspaceIndex).getFeatureClass(name);
		}
		return featureClass;
	}

	@Override
	public IFeatureRenderer getRenderer() {
		return renderer;
	}

	@Override
	public boolean getScaleSymbols() {
		return false;
	}

	@Override
	public boolean getSelectable() {
		return selectable;
	}

	@Override
	public int getShapeType() {
		// Requires getFeatureClass to return a non-null class.
		return getFeatureClass().getShapeType();
	}

	@Override
	public void setDisplayField(String DisplayField) {
		if(DisplayField != null){
			// A value such as "NAME,CODE" sets NAME as the first name field and CODE as the
			// second. A single name sets the second to null, and entries after the second are
			// ignored; null clears both.
			String[] sFields = DisplayField.split(",");
			ShapeCache.getInstance(workspaceIndex).setNameField(name, sFields[0], 
					sFields.length > 1 ? sFields[1] : null);
		}else{
			ShapeCache.getInstance(workspaceIndex).setNameField(name, (String)null, (String)null);
		}
	}

	@Override
	public void setFeatureClass(IFeatureClass featureClass) {
		
	}

	@Override
	public void setRenderer(IFeatureRenderer renderer) {
		// A null renderer leaves the current renderer in place rather than clearing it.
		if(renderer == null)
		return;
		this.renderer = renderer;
		// Only a UniqueValueRenderer pushes its value and angle field indexes to the cache; other
		// renderers are just stored.
		if(renderer instanceof UniqueValueRenderer){
			ShapeCache.getInstance(workspaceIndex).setDisplayFields(name, ((UniqueValueRenderer)renderer).getFieldIndex(),
					((UniqueValueRenderer)renderer).getAngleFieldIndex());
		}
	}

	@Override
	public void setScaleSymbols(boolean ScaleSymbols) {
		
	}

	@Override
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public void draw(IDisplay screenDisplay) {
		float zoom = screenDisplay.getDisplayTransformation().getZoom();
		
		// Both scale bounds are inclusive: with minimumScale 1 and maximumScale 10, a zoom of
		// exactly 10 still draws.
		if ((minimumScale <= zoom) && 
			(zoom <= maximumScale) && 
			getVisible()) {
			inScale = true;
			// The cast requires the display's transformation to be a DisplayTransformation.
			DisplayTransformation dt = (DisplayTransformation)screenDisplay.getDisplayTransformation();
			if(dt.isSmoothMode()){//平滑移动模式
				// In smooth mode the cache receives both the new and the previous visible bounds,
				// while the other path loads features for the new bounds alone. Either way the
				// returned class replaces featureClass before rendering.
				featureClass = ShapeCache.getInstance(workspaceIndex).refreshFeatures(name, dt.getVisibleBounds(),
						dt.getLastVisibleBounds());
			}else{
				featureClass = ShapeCache.getInstance(workspaceIndex).loadFeatures(name, dt.getVisibleBounds());
			}	
		    if(renderer != null)
		        renderer.draw(featureClass, screenDisplay);
		}
		else {
			inScale = false;
			// When out of range or hidden, the held features are cleared, and inScale false stops
			// finalDraw from committing.
			if(featureClass != null)
				featureClass.clearFeatures();
		}

	}

	@Override
	public String getNameField() {
		return ShapeCache.getInstance(workspaceIndex).getAlias(name);
	}
	
	@Override
	public String getNameField2(){
		return ShapeCache.getInstance(workspaceIndex).getPath2(name);
	}
	
	public boolean updateFeatureValue(int iFieldIndex,String OldValue,String NewValue)
	{
		return ShapeCache.getInstance(workspaceIndex).updateFieldValue(name, iFieldIndex, OldValue, NewValue);
	}

	@Override
	public IEnvelope getFullExtent() {
		// A null cache envelope gives a null extent. Otherwise expand(0.05f, 0.05f, false) is
		// applied to a clone, and env itself is never passed to expand.
		IEnvelope env = ShapeCache.getInstance(workspaceIndex).getEnvelope2(name);
		if(env != null){
			IEnvelope env2 = (IEnvelope)((Envelope)env).Clone();
			env2.expand(0.05f, 0.05f, false);
			return env2;
		}
		else
			return null;
	}

	public boolean updateFeature(IFeature newFeature, IFeature oldFeature,
			boolean computeEnvelope, boolean updateMainTable) {
		
		return ShapeCache.getInstance(workspaceIndex).replaceFeature(name, newFeature, oldFeature, computeEnvelope, updateMainTable);
	}

	@Override
	public Vector selectFeature(IEnvelope env) {
		return ShapeCache.getInstance(workspaceIndex).queryFeatures2(name, env);
	}
	
	/**
	 * The undo, redo and edit helpers without a workspace argument all act on workspace 1's cache;
	 * the overloads further down take the workspace explicitly.
	 */
	public static void closeUndoRedo() {
		ShapeCache.getInstance(1).disableUndo();
	}
	
	public static void openUndoRedo() {
		// Enabling is skipped when workspace 1 has no cache instance.
		if(ShapeCache.getInstance(1) != null)
		    ShapeCache.getInstance(1).enableUndo();
	}
	
	public static void openUndoRedo(int len) {
		if(ShapeCache.getInstance(1) != null)
   	        ShapeCache.getInstance(1).enableUndoWithLimit(len);
	}
	
	public static void beginAddUndo() {
		ShapeCache.getInstance(1).beginUndoEntry();
	}
	
	public static void endAddUndo() {
		ShapeCache.getInstance(1).endUndoEntry();
	}
	
	public static void setUndoRedoListener(IUndoRedoListener undoListener, IUndoRedoListener redoListener) {
		ShapeCache.getInstance(1).setUndoRedoListeners(undoListener, redoListener);
	}
	
	public static int undo() {
		// Returns workspace 1's undo size as reported by the cache.
		return ShapeCache.getInstance(1).getUndoSize();
	}
	
	public static int redo() {
		// Returns workspace 1's redo size as reported by the cache.
		return ShapeCache.getInstance(1).getRedoSize();
	}
	
	public static boolean canUndo() {
		return ShapeCache.getInstance(1).canUndo();
	}
	
	public static boolean canRedo() {
		return ShapeCache.getInstance(1).canRedo();
	}
	
	public static void beginEdit() {
		ShapeCache.getInstance(1).beginEdit();
	}
	
	public static void endEdit() {
		ShapeCache.getInstance(1).endEdit();
	}
	
	public static void closeUndoRedo(int workspaceIndex) {
		ShapeCache.getInstance(workspaceIndex).disableUndo();
	}
	
	public static void openUndoRedo(int workspaceIndex,int len) {
		if(ShapeCache.getInstance(workspaceIndex) != null)
   	        ShapeCache.getInstance(workspaceIndex).enableUndoWithLimit(len);
	}
	
	public static void beginAddUndo(int workspaceIndex) {
		ShapeCache.getInstance(workspaceIndex).beginUndoEntry();
	}
	
	public static void endAddUndo(int workspaceIndex) {
		ShapeCache.getInstance(workspaceIndex).endUndoEntry();
	}
	
	public static void setUndoRedoListener(int workspaceIndex,IUndoRedoListener undoListener, IUndoRedoListener redoListener) {
		ShapeCache.getInstance(workspaceIndex).setUndoRedoListeners(undoListener, redoListener);
	}
	
	public static int undo(int workspaceIndex) {
		return ShapeCache.getInstance(workspaceIndex).getUndoSize();
	}
	
	public static int redo(int workspaceIndex) {
		return ShapeCache.getInstance(workspaceIndex).getRedoSize();
	}
	
	public static boolean canUndo(int workspaceIndex) {
		return ShapeCache.getInstance(workspaceIndex).canUndo();
	}
	
	public static boolean canRedo(int workspaceIndex) {
		return ShapeCache.getInstance(workspaceIndex).canRedo();
	}
	
	public static void beginEdit(int workspaceIndex) {
		ShapeCache.getInstance(workspaceIndex).beginEdit();
	}
	
	public static void endEdit(int workspaceIndex) {
		ShapeCache.getInstance(workspaceIndex).endEdit();
	}

	@Override
	public void finalDraw() {
		// Commits only if the last draw was in scale, and the committed class replaces
		// featureClass.
		if(inScale){
		 featureClass =  ShapeCache.getInstance(workspaceIndex).commitFeatures(name);
		}
	}

	@Override
	public int update() {
		return ShapeCache.getInstance(workspaceIndex).importLayer(name);
	}

	@Override
	public boolean delete() {
		return ShapeCache.getInstance(workspaceIndex).removeTable(name);
	}
	/**
	 * 返回图层中矢量要素的数量
	 */
	public int getFeatureCount(){
		// The count is the table's largest row id, as reported by maxRowId.
		return ShapeCache.getInstance(workspaceIndex).maxRowId(name);
	}
	/**
	 * 从一个SHP文件导入数据，结构必须和本图层一致。
	 * 比如本图层有“NAME”和“AREA”两个字段，那么shp文件的属性表中必须有这两个字段
	 * @param shpFileName SHP文件的全名。
	 */
	public boolean importDataFromSHP(String shpFileName){
		return ShapeCache.getInstance(workspaceIndex).appendShapefile(name, shpFileName);
	}
	
	public boolean importDataFromFeatureClass(IFeatureClass fc,IEnvelope fullbounds){
		
		return ShapeCache.getInstance(workspaceIndex).appendFeatures(name, fc, fullbounds);
	}
	
	public void setWFSParams(String szUrl,String szLayerName,
			String szVersion,String szCRS,String szoutputFormat,String szStyle,
			String szFilter,boolean bWFST){
		ShapeCache.getInstance(workspaceIndex).setLayerOptions(name, szUrl, szLayerName,
				szVersion, szCRS, szoutputFormat, szStyle, szFilter,bWFST);
	}
	public void upload(){
		ShapeCache.getInstance(workspaceIndex).applyPendingEdits(name);
	}
	
	public FixedShapefileLayer toFixedShapefileLayer()
	{
		// The cache fixes the table first, and then a FixedShapefileLayer is built on the same
		// workspace, id, name and renderer.
		ShapeCache.getInstance(workspaceIndex).fixLayer(name);
		return new FixedShapefileLayer(workspaceIndex, layerId, name, maximumScale, minimumScale, getValid(), getVisible(),
				renderer);
	}
}
