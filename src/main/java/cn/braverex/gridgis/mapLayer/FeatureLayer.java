/*
 * Keeps one vector layer's feature class and renderer, and on each draw collects the layer's
 * features from the shared data provider's grid nodes before the renderer paints them. Nodes not
 * marked as edges give all of their features for this layer's id. Edge nodes give only features
 * whose envelope, or point when there is no envelope, lies strictly inside or across the display's
 * visible bounds. The collected features replace the feature class's contents, so the renderer
 * always draws the set gathered by the latest draw.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridNode;

import java.util.Vector;

/**
 * 矢量图层
 */
public class FeatureLayer extends Layer implements IFeatureLayer {
	private String displayField;
	private boolean scaleSymbols;
	private boolean selectable;
	protected IFeatureClass featureClass;
	protected IFeatureRenderer renderer;
	protected short id;
	protected int displayFieldIndex;
	protected int oidIndex;
	protected int orderIndex;

	public FeatureLayer(short id, String name, float maximumScale,
			float minimumScale, boolean valid, boolean visible,
			String displayField, boolean selectable, boolean scaleSymbols,
			IFeatureClass featureClass, IFeatureRenderer r) {
		super(name, maximumScale, minimumScale, valid, visible);

		this.id = id;
		this.displayField = displayField;
		this.selectable = selectable;
		this.scaleSymbols = scaleSymbols;
		this.renderer = r;
		this.featureClass = featureClass;

		// featureClass must be non-null here because findField is called on it; the three indexes
		// are looked up once, and the setters below do not update them.
		displayFieldIndex = featureClass.findField(displayField);
		oidIndex = featureClass.findField("OID");
		orderIndex = featureClass.findField("ORDER");
	}

	public String getDisplayField() {
		return displayField;
	}

	public IFeatureClass getFeatureClass() {
		return featureClass;
	}

	public boolean getScaleSymbols() {
		return scaleSymbols;
	}

	public boolean getSelectable() {
		return selectable;
	}

	/**
	 * Returns 0 when no feature class is set.
	 */
	public int getShapeType() {
		if (featureClass != null) {
			return featureClass.getShapeType();
		} else
			return 0;
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	public void setFeatureClass(IFeatureClass featureClass) {
		if(this.featureClass!= null){
			this.featureClass=null;
		}
		this.featureClass = featureClass;
	}

	public void setScaleSymbols(boolean scaleSymbols) {
		this.scaleSymbols = scaleSymbols;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public IFeatureRenderer getRenderer() {
		return this.renderer;
	}

	public void setRenderer(IFeatureRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Always reports false; nothing is removed.
	 */
	public boolean delete() {
		return false;
	}

	public void draw(IDisplay display) {

		try {
			// A hidden layer skips collection entirely.
			if (getVisible()) {
				// 将可视范围内的feature放到他的featureClass的features中
				@SuppressWarnings("unchecked")
				Vector features = new Vector(100);
				IDataProvider provider = DataProvider.getDataProvider();
				IEnvelope visibleBounds = display.getDisplayTransformation()
						.getVisibleBounds();

				// Every grid node the provider holds is visited, by index.
				for (int tileIndex = 0; tileIndex < provider.getNodeCount(); tileIndex++) {
					IGridNode node;
					if (!(node = provider.getNode(tileIndex))
							.isEdge()) {
						// Maps this layer's id to its slot in the node's features array; -1 means
						// the node has no slot for this layer.
						byte fengLayerAtTile = node.getInnerIndexByLayerId(id);
						if (fengLayerAtTile != -1) {
							// Assumes the provider's nodes are GridNode instances; any other
							// IGridNode implementation throws ClassCastException, which the catch
							// below absorbs.
							Object[] layerShape = ((GridNode) node).features[fengLayerAtTile];
							if (layerShape != null) {
								// Non-edge nodes add their features with no bounds test.
								for (int i = 0; i < layerShape.length; i++) {
									features.addElement(layerShape[i]);

								}
							}
						}
					}
					else {
						byte fengLayerAtTile = node.getInnerIndexByLayerId(id);
						if (fengLayerAtTile != -1) {
							Object[] layerShape = ((GridNode) node).features[fengLayerAtTile];
							if (layerShape != null) {
								for (int i = 0; i < layerShape.length; i++) {
									IFeature feature = null;
									if ((feature = (IFeature) layerShape[i]) != null) {
										IEnvelope bounds;
										if ((bounds = feature.getShape()
												.getEnvelope()) != null) {
											// Comparisons are strict, so touching edges do not
											// count: an envelope with xMax 10 against a visible
											// xMin of 10 is left out.
											if (bounds.getXMax() > visibleBounds
													.getXMin()
													&& bounds.getXMin() < visibleBounds
															.getXMax()
													&& bounds.getYMax() > visibleBounds
															.getYMin()
													&& bounds.getYMin() < visibleBounds
															.getYMax()) {
												features.addElement(feature);
											}

										}
										// 无包络的要素按点处理
										else {
											// Any shape without an envelope is cast to IPoint, so
											// a non-point shape here throws and ends the draw.
											IPoint p = (IPoint) (feature
													.getShape());
											if (p.getX() > visibleBounds
													.getXMin()
													&& p.getX()< visibleBounds
															.getXMax()
													&& p.getY() > visibleBounds
															.getYMin()
													&& p.getY() < visibleBounds
															.getYMax())
												features.addElement(feature);
										}
									}
								}

							}
						}
					}
				}

				// The renderer reads its features from the feature class, so they must be stored
				// before renderer.draw.
				featureClass.setFeatures(features);
			}
			else{
				// When hidden, the features are cleared and the renderer is still called, drawing
				// an empty class.
				featureClass.clearFeatures();
			}

			renderer.draw(featureClass, display);
		} catch (Exception e) {
			// Any failure during collection or rendering is printed and swallowed, so the draw
			// just stops.
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for this layer.
	 */
	public void finalDraw() {
	}

}
