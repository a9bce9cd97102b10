/*
 * Feature layer over a dynamic feature class. When the layer is visible, it filters features to
 * the display's visible bounds, then either gives the class to the renderer or, for text classes,
 * draws each feature's name at that feature's shape.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.ITextSymbol;
import cn.braverex.gridgis.geodatabase.IDynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public class EditableFeatureLayer extends FeatureLayer implements IEditableFeatureLayer{
	private IDynamicFeatureClass dynamicFeatureClass;

	
	public EditableFeatureLayer(short id, String name, float minScaleVisible,  
				float maxScaleVisible, boolean visible, boolean selectable,
				String dataSource, boolean pri, boolean bri, IFeatureClass fClass,
				IFeatureRenderer pRenderer) {
		super(id, name, minScaleVisible, maxScaleVisible, visible, selectable,
				dataSource, pri, bri, fClass, pRenderer);
		// A feature class that is not an IDynamicFeatureClass makes this cast throw
		// ClassCastException during construction.
		dynamicFeatureClass = (IDynamicFeatureClass)fClass;
	}
	
	@Override
	public void draw(IDisplay display){
		if (getVisible()){
			dynamicFeatureClass.filterFeature(display.getDisplayTransformation().getVisibleBounds());

			if(!dynamicFeatureClass.isText())
			{
				renderer.draw(featureClass, display);
			}
			else{
				// text layers draw each feature's name with its text symbol
				if(featureClass == null)
					return;
				int count = featureClass.getFeatureCount();
				for(int i=0; i < count; i++){
					IFeature textFea = featureClass.getFeature(i);
					ITextSymbol textSym = (ITextSymbol) renderer.getSymbolByFeature(textFea);
					// Each feature's name is written into its symbol just before drawing, so a
					// symbol shared by several features is left holding the last name.
					textSym.setText(textFea.getName());
					display.DrawText(textFea.getShape(), textSym);
				}
			}
			
			
		}
	}
	
	@Override
	public short getID() {
		return id;
	}
}
