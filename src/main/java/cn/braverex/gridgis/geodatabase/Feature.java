/*
 * A feature record holding a shape, two names, an object id, a grid code, an attribute-file
 * offset, optional attribute values, and a unique value and an angle value read with the shape.
 * clone either shares the shape and values or copies them. toBinary and fromBinary write and read
 * a length-prefixed object-stream form that holds only the oid, the names, the values and the
 * shape. code, otherAttOffset, uniqueValue and angleValue are left out of it.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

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
		// The code and otherAttOffset both start at 0 here.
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
		// Null when there is no shape, so callers such as DynamicFeatureClass.filterFeature have
		// to handle a null extent.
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
		// Null when no values have been set; an index past the array throws
		// ArrayIndexOutOfBoundsException.
		return values == null ? null : values[index];
	}

	public void setValue(int index, String value) {
		// Needs values to be set first; while values is null this throws NullPointerException.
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
		// The shape is copied only when asked and when it implements IClone; otherwise the clone
		// shares it.
		IGeometry s = cloneShape && shape instanceof IClone ? (IGeometry) ((IClone) shape).Clone() : shape;
		Feature f = new Feature(s, name, oid, code, otherAttOffset);
		f.name2 = name2;
		f.uniqueValue = uniqueValue;
		f.angleValue = angleValue;
		// The clone is shallow, which is enough for immutable Strings. Without cloneValues both
		// features share one array, so setValue on either shows in both.
		if (cloneValues && values != null)
			f.values = values.clone();
		return f;
	}

	/**
	 * Layout: the length of the rest as a big-endian int, then an object stream of oid, name,
	 * name2, the value count (-1 for none) and the values, each string with a leading null flag,
	 * and the shape as a serialized object (null for none).
	 */
	public byte[] toBinary() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeInt(oid);
			writeString(out, name);
			writeString(out, name2);
			// -1 makes fromBinary leave values null, which keeps it apart from an empty array
			// written as 0.
			out.writeInt(values == null ? -1 : values.length);
			for (int i = 0; values != null && i < values.length; i++)
				writeString(out, values[i]);
			out.writeObject(shape);
			out.close();
			byte[] b = bout.toByteArray();
			// ByteBuffer writes big-endian by default, so a 120-byte stream yields 124 bytes whose
			// first four hold 120.
			return ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array();
		} catch (IOException e) {
			// Reached, for example, when writeUTF meets a string longer than 65535 encoded bytes,
			// or when the shape cannot be serialized.
			return null;
		}
	}

	/**
	 * Reads the toBinary layout at pos and returns the bytes read.
	 */
	public int fromBinary(byte[] data, int pos) {
		try {
			// wrap(data, pos, 4) starts the buffer's position at pos, so getInt reads the prefix
			// of this record, not the start of the array.
			int length = ByteBuffer.wrap(data, pos, 4).getInt();
			// The stream is bounded to length bytes after the prefix. ObjectInputStream reads its
			// header here, so bytes not written by toBinary fail at once and return 0.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data, pos + 4, length));
			oid = in.readInt();
			name = readString(in);
			name2 = readString(in);
			int n = in.readInt();
			// These reads have to follow toBinary's writes in exactly the same order and types.
			values = n < 0 ? null : new String[n];
			for (int i = 0; i < n; i++)
				values[i] = readString(in);
			shape = (IGeometry) in.readObject();
			// Returning the bytes consumed lets a caller step pos through records laid end to end.
			return 4 + length;
		} catch (IOException | ClassNotFoundException e) {
			// 0 signals failure; fields read before the failure keep their new values.
			return 0;
		}
	}

	private static void writeString(ObjectOutputStream out, String s) throws IOException {
		// The flag goes before the text so that null survives the round trip; writeUTF on null
		// would throw.
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	private static String readString(ObjectInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
