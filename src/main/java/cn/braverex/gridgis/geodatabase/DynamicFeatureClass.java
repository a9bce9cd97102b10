/*
 * In-memory feature class whose features can be added and removed, with an optional extent filter.
 * After filterFeature runs, getFeature and getFeatureCount see only the features that matched at
 * that moment, until clearFilter is called. A feature added later joins the filter only when
 * filterFeature runs again, while removeFeature drops a feature from both lists.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

import java.util.Vector;

public class DynamicFeatureClass extends FeatureClass implements IDynamicFeatureClass {
	private String name;
	private int type;
	/**
	 * Null means no filter is active.
	 */
	private Vector filtered;

	/**
	 * @param type 0 for features, any other value for a text class
	 */
	public DynamicFeatureClass(String name, String[] fields, int type) {
		super(fields, 0);
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Index of the field called "name" (case ignored), -1 if there is none.
	 */
	public int getNameIndex() {
		return findField("name");
	}

	public boolean isText() {
		return type != 0;
	}

	public void addFeature(IFeature feature) {
		features.addElement(feature);
	}

	public void removeFeature(IFeature feature) {
		features.removeElement(feature);
		if (filtered != null)
			filtered.removeElement(feature);
	}

	public void filterFeature(IEnvelope e) {
		Vector v = new Vector();
		for (int i = 0; i < features.size(); i++) {
			IFeature f = (IFeature) features.elementAt(i);
			IEnvelope b = f.getExtent();
			// The tests include the edges: a point on e's border, or a box that just touches e,
			// passes. A feature with no extent and a shape that is not a point is left out.
			if (b == null && f.getShape() instanceof IPoint) {
				IPoint p = (IPoint) f.getShape();
				if (p.getX() >= e.getXMin() && p.getX() <= e.getXMax() && p.getY() >= e.getYMin() && p.getY() <= e.getYMax())
					v.addElement(f);
			} else if (b != null && b.getXMax() >= e.getXMin() && b.getXMin() <= e.getXMax() && b.getYMax() >= e.getYMin()
					&& b.getYMin() <= e.getYMax())
				v.addElement(f);
		}
		filtered = v;
	}

	public void clearFilter() {
		filtered = null;
	}

	public IFeature getFeature(int index) {
		// While a filter is active, the index counts within the filtered list, not within all
		// features.
		return (IFeature) (filtered == null ? features : filtered).elementAt(index);
	}

	public int getFeatureCount() {
		return (filtered == null ? features : filtered).size();
	}
}
