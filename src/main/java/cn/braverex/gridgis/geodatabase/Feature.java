package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

public class Feature implements IFeature {
	private IGeometry shape;
	private String name;
	private String name2;
	private int oid;
	private int code;
	private int otherAttOffset;
	private String[] values;
	private String uniqueValue;
	private String angleValue;

	public Feature(IGeometry shape, String name) {
		this(shape, name, 0);
	}

	public Feature(IGeometry shape, String name, int oid) {
		this(shape, name, oid, 0, 0);
	}

	/**
	 * @param code the record's code in a grid data file
	 * @param otherAttOffset offset of its record in the layer's attribute file, -1 for none
	 */
	public Feature(IGeometry shape, String name, int oid, int code, int otherAttOffset) {
		this.shape = shape;
		this.name = name;
		this.oid = oid;
		this.code = code;
		this.otherAttOffset = otherAttOffset;
	}

	public Feature(IGeometry shape, String name, String name2, int oid) {
		this(shape, name, oid);
		this.name2 = name2;
	}

	public Feature(IGeometry shape, String name, String name2, String uniqueValue, int oid) {
		this(shape, name, name2, oid);
		this.uniqueValue = uniqueValue;
	}

	public Feature(IGeometry shape, String name, String name2, String uniqueValue, String angleValue, int oid) {
		this(shape, name, name2, uniqueValue, oid);
		this.angleValue = angleValue;
	}

	public IGeometry getShape() {
		return shape;
	}

	public void setShape(IGeometry shape) {
		this.shape = shape;
	}

	public int getOid() {
		return oid;
	}

	public void setOid(int oid) {
		this.oid = oid;
	}

	public IEnvelope getExtent() {
		return shape == null ? null : shape.getEnvelope();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getValue(int index) {
		return values == null ? null : values[index];
	}

	public void setValue(int index, String value) {
		values[index] = value;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public int getOtherAttOffset() {
		return otherAttOffset;
	}

	public String getUniqueValue() {
		return uniqueValue;
	}

	public String getAngleValue() {
		return angleValue;
	}

	public IFeature clone(boolean cloneShape, boolean cloneValues) {
		IGeometry s = cloneShape && shape instanceof IClone ? (IGeometry) ((IClone) shape).Clone() : shape;
		Feature f = new Feature(s, name, oid, code, otherAttOffset);
		f.name2 = name2;
		f.uniqueValue = uniqueValue;
		f.angleValue = angleValue;
		if (cloneValues && values != null)
			f.values = values.clone();
		return f;
	}
}
