package cn.braverex.gridgis.display;

import java.util.LinkedHashMap;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

/**
 * Chooses each feature's symbol by its value in one field; markers can be turned by the degrees
 * in a second field.
 */
public class UniqueValueRenderer extends FeatureRenderer {
	private String label;
	private String description;
	private int fieldIndex;
	private int angleFieldIndex = -1;
	private float standardZoom;
	private final LinkedHashMap<String, ISymbol> symbols = new LinkedHashMap<String, ISymbol>();
	private IShapefileLayer layer;

	public UniqueValueRenderer(String label, String description) {
		this.label = label;
		this.description = description;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}

	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}

	public int getAngleFieldIndex() {
		return angleFieldIndex;
	}

	/** -1: no angle field. */
	public void setAngleFieldIndex(int angleFieldIndex) {
		this.angleFieldIndex = angleFieldIndex;
	}

	/** The zoom at which the symbols have their nominal size. */
	public float getStandardZoom() {
		return standardZoom;
	}

	public void setStandardZoom(float standardZoom) {
		this.standardZoom = standardZoom;
	}

	public void setSymbol(String value, ISymbol symbol) {
		symbols.put(value, symbol);
	}

	public ISymbol getSymbol(String value) {
		return symbols.get(value);
	}

	public int getSymbolCount() {
		return symbols.size();
	}

	/** The values in the order they were set. */
	public String[] getKeys() {
		return symbols.keySet().toArray(new String[0]);
	}

	/** The layer whose attribute rows hold the values of features that come without them. */
	public void setLayer(IShapefileLayer layer) {
		this.layer = layer;
	}

	/**
	 * The value read with the shape, else the one in the feature's values (loaded through the
	 * layer when the feature came without them).
	 */
	private String valueOf(IFeature feature, String read, int index) {
		if (read != null || index < 0)
			return read;
		if (feature.getValues() == null && layer != null)
			layer.loadFeatureAttribute(feature);
		return feature.getValue(index);
	}

	/** The symbol of the feature's value (null if the value has none); for null, the first symbol. */
	@Override
	public ISymbol getSymbolByFeature(IFeature feature) {
		if (feature == null)
			return symbols.isEmpty() ? null : symbols.values().iterator().next();
		String value = valueOf(feature, feature.getUniqueValue(), fieldIndex);
		return value == null ? null : symbols.get(value);
	}

	@Override
	protected void drawFeature(IDisplay display, IFeature feature) {
		ISymbol symbol = getSymbolByFeature(feature);
		String angle = symbol instanceof MarkerSymbol ? valueOf(feature, feature.getAngleValue(), angleFieldIndex) : null;
		if (angle == null) {
			drawSymbol(display, feature.getShape(), symbol);
			return;
		}
		MarkerSymbol ms = (MarkerSymbol) symbol;
		float oldAngle = ms.getAngle();
		try {
			ms.setAngle(Float.parseFloat(angle));
		} catch (NumberFormatException e) {
			// not a number: drawn unturned
		}
		drawSymbol(display, feature.getShape(), symbol);
		ms.setAngle(oldAngle);
	}
}
