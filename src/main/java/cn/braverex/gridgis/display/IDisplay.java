/*
 * Draws map content onto an Android Canvas: geometries through overloads chosen by symbol type,
 * images, crosses, text, feature labels, and grid filling and clearing. Map points reach the
 * screen through the IDisplayTransformation that setDisplayTransformation installs and
 * getDisplayTransformation returns. The label colour and the label shadow colour are set
 * separately from the label calls.
 */
package cn.braverex.gridgis.display;

import android.graphics.Canvas;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Image;

/**
 * Draws geometries with symbols, and labels, onto a Canvas through a display transformation.
 */
public interface IDisplay {
	Canvas getCanvas();

	void setLabelColor(int color);

	void setLabelShadowColor(int color);

	int getLabelShadowColor();

	void fillGrid(IFeatureClass featureClass, int gap);

	void clearGrid();

	void clearGrid(int dx, int dy, int width, int height);

	void labelFeature(IFeature feature, int fieldIndex);

	void label(IFeatureClass featureClass, int fieldIndex, int gap, int layerKey);

	void label(IFeatureClass featureClass, int fieldIndex, int gap);

	void DrawCross(IPoint center);

	void DrawImage(IPoint mapPoint, Image image);

	void DrawImageNoTrans(int x, int y, Image image);

	void DrawImagePoint(IGeometry geometry, Image image);

	void DrawImagePoint(IGeometry geometry, IPictureMarkerSymbol symbol);

	void DrawPoint(IGeometry geometry, IMarkerSymbol symbol);

	void DrawPolygon(IGeometry geometry, SVGFillSymbol symbol);

	void DrawPolygon(IGeometry geometry, IFillSymbol symbol);

	void DrawSimpleline(IGeometry geometry, ISimpleLineSymbol symbol);

	/**
	 * Java picks among these DrawPolyline overloads by the argument's declared type, so an
	 * SVGLineSymbol or MarkerLineSymbol held in an ILineSymbol variable reaches the ILineSymbol
	 * overload. DrawPolygon with an SVGFillSymbol behaves the same way.
	 */
	void DrawPolyline(IGeometry geometry, SVGLineSymbol symbol);

	void DrawPolyline(IGeometry geometry, MarkerLineSymbol symbol);

	void DrawPolyline(IPoint[] mapPoints, Canvas canvas, float width, int color);

	void DrawPolyline(IGeometry geometry, ILineSymbol symbol);

	void DrawRectangle(IEnvelope envelope, ISymbol symbol);

	void DrawText(IGeometry geometry, TextElement text);

	IDisplayTransformation getDisplayTransformation();

	void setDisplayTransformation(IDisplayTransformation transformation);
}
