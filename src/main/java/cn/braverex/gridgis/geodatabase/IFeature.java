package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

/**
 * A shape with its name, its second label line and its attribute values.
 */
public interface IFeature {
	IGeometry getShape();

	void setShape(IGeometry shape);

	int getOid();

	/**
	 * The shape's envelope; null without a shape.
	 */
	IEnvelope getExtent();

	String getName();

	void setName(String name);

	String getName2();

	void setName2(String name2);

	String getValue(int index);

	void setValue(int index, String value);

	String[] getValues();

	void setValues(String[] values);

	/**
	 * Offset of the feature's record in the layer's attribute file, -1 when it has none.
	 */
	int getOtherAttOffset();

	/**
	 * A copy: with cloneShape the shape is copied deeply (else shared), with cloneValues the
	 * values are copied (else the copy has none).
	 */
	IFeature clone(boolean cloneShape, boolean cloneValues);

	/**
	 * Value of the unique-value renderer's field as read with the shape, or null.
	 */
	String getUniqueValue();

	/**
	 * Value of the renderer's angle field as read with the shape, or null.
	 */
	String getAngleValue();

	/**
	 * The feature as bytes (oid, names, values and shape), as the edit log stores it.
	 */
	byte[] toBinary();
}
