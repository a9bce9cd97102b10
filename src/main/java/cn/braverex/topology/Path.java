/*
 * Holds a named sequence of arcs with start and end points. It can be deep-copied and written to
 * or read from a byte layout: an int name length, the UTF-8 name, four doubles for the two points,
 * an int arc count, then each arc's own bytes. getNearest scans a window of arcs around a hint for
 * the one closest to a point. getAngle gives the turn into the next arc in degrees.
 */
package cn.braverex.topology;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Path {
	public String name;
	public Arc[] arcs;
	public int arcCount;

	public IPoint startPoint;
	public IPoint endPoint;

	/**
	 * Deep copy: the points are rebuilt as Point and each of the first arcCount arcs is cloned;
	 * arcs stays null when arcCount is 0.
	 */
	@Override
	public Path clone() {
		Path path = new Path();

		path.arcCount = this.arcCount;
		if (this.name != null)
			path.name = new String(this.name);

		if (this.startPoint != null)
			path.startPoint = new Point(this.startPoint.getX(), this.startPoint
					.getY());
		if (this.endPoint != null)
			path.endPoint = new Point(this.endPoint.getX(), this.endPoint.getY());

		if (this.arcCount > 0) {
			path.arcs = new Arc[this.arcCount];

			for (int i = 0; i < this.arcCount; i++) {
				path.arcs[i] = this.arcs[i].clone();
			}
		}

		return path;
	}

	/**
	 * Arc ids joined with commas, including a trailing comma; for example, ids 4 and 9 give
	 * "4,9,".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arcCount; i++) {
			sb.append(arcs[i].id);
			sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Returns null if a write fails.
	 */
	public byte[] toBinary() {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			if (name != null) {
				byte[] nameBytes = name.getBytes("utf-8");
				bos.write(Converter.intToBytes(nameBytes.length));
				bos.write(nameBytes);
			} else {
				bos.write(Converter.intToBytes(0));
			}

			// A missing point is set to (0,0) on this object itself, not only in the output.
			if (startPoint == null)
				startPoint = new Point(0, 0);
			bos.write(Converter.doubleToBytes(startPoint.getX()));
			bos.write(Converter.doubleToBytes(startPoint.getY()));

			if (endPoint == null)
				endPoint = new Point(0, 0);
			bos.write(Converter.doubleToBytes(endPoint.getX()));
			bos.write(Converter.doubleToBytes(endPoint.getY()));

			bos.write(Converter.intToBytes(arcCount));

			for (int i = 0; i < arcCount; i++) {
				bos.write(arcs[i].toBinary());
			}

			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the layout that toBinary writes, starting at offset, and returns the number of bytes
	 * consumed so the caller can move on to the next record.
	 */
	public int fromBinary(byte[] data, int offset) {
		int curOffset = offset;

		// name size
		int nameLen = Converter.bytesToIntLittleEndian(data, curOffset);
		curOffset += 4;

		// A length of 0 leaves name as it was, so a reused Path keeps its earlier name.
		if (nameLen > 0) {
			try {
				name = new String(data, curOffset, nameLen, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			curOffset += nameLen;
		}

		startPoint = new Point();
		startPoint.setX(Converter.bytesToDoubleLittleEndian(data, curOffset));
		curOffset += 8;
		startPoint.setY(Converter.bytesToDoubleLittleEndian(data, curOffset));
		curOffset += 8;

		endPoint = new Point();
		endPoint.setX(Converter.bytesToDoubleLittleEndian(data, curOffset));
		curOffset += 8;
		endPoint.setY(Converter.bytesToDoubleLittleEndian(data, curOffset));
		curOffset += 8;

		// For example, with a name length of 3 the arc count is read at offset+4+3+32, that is
		// offset+39.
		arcCount = Converter.bytesToIntLittleEndian(data, curOffset);
		curOffset += 4;

		arcs = new Arc[arcCount];
		for (int i = 0; i < arcCount; i++) {
			arcs[i] = new Arc(0);
			// Each arc returns its own byte length, which moves the offset past it.
			curOffset += arcs[i].fromBinary(data, curOffset);
		}

		return curOffset - offset;
	}

	/**
	 * Scans arcs from nearestArcSn-3 to nearestArcSn+3, clipped to the array, and returns the
	 * index of the arc nearest pt, or -1 when none is scanned; for example, a hint of 1 with 10
	 * arcs scans 0 to 4.
	 */
	public int getNearest(IPoint pt, int nearestArcSn, Double dist,
			Double curAngle) {
		int startSn = nearestArcSn - 3;
		int endSn = nearestArcSn + 3;
		if (startSn < 0)
			startSn = 0;
		if (endSn >= arcCount - 1)
			endSn = arcCount - 1;

		double minDis = Double.MAX_VALUE;
		int arctSn = -1;
		int lastPos = -1;
		double curDist;
		for (int i = startSn; i <= endSn; i++) {
			curDist = Arithmetic.GetNearest(pt, arcs[i].pts);
			// getLastPos is read right after each GetNearest call, so it gives the segment found
			// by that call.
			int curPos = Arithmetic.getLastPos();

			if (curDist < minDis) {
				arctSn = i;
				minDis = curDist;

				// lastPos is kept together with the winning arc, and it marks the segment start
				// used below.
				lastPos = curPos;
			}
		}

		if (arctSn == -1)
			return -1;

		// When curAngle is given, sums the length from the foot of pt on the nearest segment to
		// that segment's end, plus every later segment of the arc.
		if (curAngle != null) {
			IPoint foot = Arithmetic.GetFoot(pt, arcs[arctSn].pts[lastPos],
					arcs[arctSn].pts[lastPos + 1]);
			// If GetFoot finds no foot, the segment's start point stands in for it.
			if (foot == null)
				foot = new Point(arcs[arctSn].pts[lastPos].getX(),
						arcs[arctSn].pts[lastPos].getY());

			dist = Arithmetic.Distance(foot, arcs[arctSn].pts[lastPos + 1],
					(byte) 1);

			int lastSn = arcs[arctSn].ptsCount - 1;

			for (int i = lastPos + 1; i < lastSn; i++)
				dist += Arithmetic.Distance(arcs[arctSn].pts[i],
						arcs[arctSn].pts[i + 1], (byte) 1);
		}

		return arctSn;
	}

	/**
	 * Angle at the joint formed by this arc's first point, the next arc's first point and the next
	 * arc's last point; the last arc has no next arc and gives 180.
	 */
	public double getAngle(int nearArcSn) {
		if (nearArcSn == arcCount - 1)
			return 180;

		IPoint firstPt = arcs[nearArcSn].pts[0];
		IPoint secPt = arcs[nearArcSn + 1].pts[0];
		IPoint thirdPt = arcs[nearArcSn + 1].pts[arcs[nearArcSn + 1].ptsCount - 1];

		double radianAngle = Arithmetic.GetAngle(firstPt, secPt, thirdPt);

		// Radians to degrees; for example, PI/2 gives 90.
		return radianAngle * 180 / Math.PI;
	}
}
