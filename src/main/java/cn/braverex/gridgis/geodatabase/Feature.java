package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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

	/**
	 * Layout: oid, name, name2, the value count (-1 for none) and the values, each string as a
	 * UTF string with a leading null flag, then the shape's length (0 for none) and its shapefile
	 * record bytes.
	 */
	public byte[] toBinary() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeInt(oid);
			writeString(out, name);
			writeString(out, name2);
			out.writeInt(values == null ? -1 : values.length);
			for (int i = 0; values != null && i < values.length; i++)
				writeString(out, values[i]);
			byte[] b = shape == null ? null : ShapefileLayer.geometryToByteArray(shape);
			out.writeInt(b == null ? 0 : b.length);
			if (b != null)
				out.write(b);
			return bout.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads the toBinary layout at pos and returns the bytes read.
	 */
	public int fromBinary(byte[] data, int pos) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, pos, data.length - pos));
			int start = in.available();
			oid = in.readInt();
			name = readString(in);
			name2 = readString(in);
			int n = in.readInt();
			values = n < 0 ? null : new String[n];
			for (int i = 0; i < n; i++)
				values[i] = readString(in);
			int len = in.readInt();
			shape = len == 0 ? null : ShapefileLayer.byteArrayToGeometry(data, pos + start - in.available());
			return start - in.available() + len;
		} catch (IOException e) {
			return 0;
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
