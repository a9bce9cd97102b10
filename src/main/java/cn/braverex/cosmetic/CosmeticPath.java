/*
 * Holds a vector path as an ordered list of SVG-style segments keyed by a one-letter kind, and
 * keeps a bounding envelope alongside it. Segments arrive either one at a time through
 * beginAddPoint and addPoint, which turn relative commands into absolute ones and grow the
 * envelope, or in bulk from fromBinary, which keeps kinds exactly as read. makePath walks the list
 * to build an Android Path, which getPath returns. move, movePoint and hitTest edit or query the
 * stored coordinates directly, and toBinary writes the list back in the layout fromBinary reads.
 */
package cn.braverex.cosmetic;

import android.graphics.Path;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class CosmeticPath {
	/**
	 * Each element is a CosmeticShape whose class is fixed by its kind: M/m CosmeticPoint, L/l
	 * CosmeticLine, H/h and V/v CosmeticMarker (radius is the single coordinate), C/c
	 * CosmeticPath2, S/s CosmeticRect, A/a CosmeticBox, Z/z CosmeticEnd; every switch casts on
	 * that pairing, so a mismatch throws ClassCastException.
	 */
	private Vector segments;
	/**
	 * Bounding box grown point by point in addPoint and movePoint; null until the first coordinate
	 * is seen.
	 */
	private Envelope envelope;

	/**
	 * Current pen position used only while adding segments, so relative kinds in addPoint can be
	 * made absolute.
	 */
	private float lastX = 0;
	private float lastY = 0;
	private boolean lastWasCurve = false;
	/**
	 * Start of the current subpath; a Z in addPoint moves the pen back here.
	 */
	private float subpathX = 0;
	private float subpathY = 0;

	/**
	 * Null until makePath runs, and rebuilt from scratch on each call, so edits show only after
	 * calling makePath again.
	 */
	private Path path;
	
	public CosmeticPath() {
		segments = new Vector();
	}

	public Envelope getEnvelope() {
		return envelope;
	}
	
	public void setEnvelope(Envelope envelope){
		this.envelope=envelope;
	}

	/**
	 * The addPoint cursor fields are left as they are, so call beginAddPoint before adding a new
	 * path.
	 */
	public void clear() {
		segments.clear();
		envelope = null;
	}
	 
	public Path getPath() { 
		return path;
	}
	
	/**
	 * Replays every segment into a fresh Path, tracking the current point itself so that H, V and
	 * S, which need it, can be drawn. Relative kinds still reach this method when segments came
	 * from fromBinary, because addPoint is the only place they are turned absolute.
	 */
	public void makePath() {
		path=null;
		this.path = new Path();
		
		CosmeticShape shape;
		int count = segments.size();
		float curX = 0;
		float curY = 0;
		// Second control point of the last curve, mirrored through the current point by S; after a
		// non-curve segment it equals the current point.
		float beforeX = 0;
		float beforeY = 0;
		// Start of the current subpath, where Z returns the pen.
		float orgX = 0;
		float orgY = 0;
		boolean lastWasCurve = false;
		for (int i = 0; i < count; i++) {
			shape = (CosmeticShape) segments.elementAt(i);
			lastWasCurve = false;

			switch (shape.kind) { 
			case 'M':
			case 'm': { 
				CosmeticPoint p = (CosmeticPoint) shape;
				float x = p.x; 
				float y = p.y;
				// A relative move shifts by p.x/p.y from the current point; rMoveTo receives the
				// raw offsets, while orgX/orgY get the absolute sum.
				if (shape.kind == 'm') {
					x = x + curX;
					y = y + curY;
					orgX = x;
					orgY = y;
					path.rMoveTo(p.x, p.y);
					curX += p.x;
					curY += p.y;
					
				} else {
					orgX = x;
					orgY = y;
					curX = x;
					curY = y;
					path.moveTo(x, y);
				}
			}
				break;
			case 'L':
			case 'l': {
				CosmeticLine p = (CosmeticLine) shape;
				if (shape.kind == 'l') {
					path.rLineTo(p.x, p.y);
					curX += p.x;
					curY += p.y;
				} else {
					path.lineTo(p.x, p.y);
					curX = p.x;
					curY = p.y;

				}
			}
				break;
			case 'h':
			// H stores only an x value in radius: absolute H draws to (radius, curY), relative h
			// adds radius to curX; V below does the same for y.
			case 'H': {
				CosmeticMarker p = (CosmeticMarker) shape;
				if (shape.kind == 'h') {
					path.rLineTo(p.radius, 0);
					curX += p.radius;
				} else {
					path.lineTo(p.radius, curY);
					curX = p.radius;
				}

			}
				break;
			case 'v':
			case 'V': {
				CosmeticMarker p = (CosmeticMarker) shape;
				if (shape.kind == 'v') {
					path.rLineTo(0, p.radius);
					curY += p.radius;
				} else {
					path.lineTo(curX, p.radius);
					curY = p.radius;
				}

			}
				break; 
			// startX/startY and endX/endY act as the two control points and controlX/controlY as
			// the curve's end point, which becomes the current point.
			case 'C':
			case 'c': {
				lastWasCurve = true;
				CosmeticPath2 p = (CosmeticPath2) shape;
				float ex = p.startX;
				float ey = p.startY;
				float enx = p.endX;
				float eny = p.endY;
				float cx = p.controlX;
				float cy = p.controlY;

				if (shape.kind == 'c') {
					ex += curX;
					enx += curX;
					cx += curX;

					ey += curY;
					eny += curY;
					cy += curY;
				}

				// Arguments go in cubicTo's order, first control, second control, end, so the
				// field named control ends the curve.
				path.cubicTo(ex, ey, enx, eny, cx, cy);

				beforeX = enx;
				beforeY = eny;
				curX = cx;
				curY = cy;

			}
				break;
			case 'Z':
			// After closing, the pen is moved explicitly to the subpath start so a following
			// relative segment is measured from there.
			case 'z': {
				path.close();
				path.moveTo(orgX, orgY);
				curX = orgX;
				curY = orgY;
				beforeX = orgX;
				beforeY = orgY;
				lastWasCurve = true;
			}
				break;

				case 'S':
				case 's':
					{
					lastWasCurve = true;
					CosmeticRect p = (CosmeticRect)shape;
					float ex=p.left;
					float ey=p.top;
					float enx=p.right;
					float eny=p.bottom;
					
					if (shape.kind == 's') {
					   ex=ex+curX;
					   enx=enx+curX;
					   ey=ey+curY;
					   eny=eny+curY;
					}				
					
					// Smooth curve: first control point mirrors the previous one
					path.cubicTo(2*curX-beforeX,2*curY-beforeY,ex, ey, enx,eny);
					beforeX=ex;
					beforeY=ey;
					curX=enx;
					curY=eny;
				}
				break;
			case 'A':
			case 'a': {
				// The arc is drawn as a straight line to the box's x/y, as SVGImage draws arcs, so
				// the next segment starts there and the subpath stays closed by 'Z'.
				CosmeticBox p = (CosmeticBox) shape;
				float w = p.width;
				float h = p.height;
				float angle = p.angle;
				int fillColor = p.fillColor;
				int strokeColor = p.strokeColor; 
				float x=p.x;
				float y=p.y;
				curX=x;
				curY=y;
				path.lineTo(x, y);
			}

				break;
			} 
				
			// For non-curves the reflection base is reset to the current point, so an S right
			// after a line gets its first control point at the current point: with curX = 10 and
			// beforeX = 10, 2*10 - 10 = 10.
			if(!lastWasCurve){
				beforeX=curX;
				beforeY=curY;
			}  
		}
	}

	/**
	 * Shifts the envelope and the stored coordinates of M, L, C, S and A segments by the same
	 * offset in place; the caller must run makePath again to see the result.
	 */
	public void move(float offsetX, float offsetY) {
		envelope.offset(offsetX, offsetY);
		int count = segments.size();
		CosmeticShape shape;
		for (int i = 0; i < count; i++) {
			shape = (CosmeticShape) segments.elementAt(i);

			switch (shape.kind) {
			case 'M':
			case 'm': {
				CosmeticPoint p = (CosmeticPoint) shape;
				p.x += offsetX;
				p.y += offsetY;
			}
				break;
			case 'L':
			case 'l': {
				CosmeticLine p = (CosmeticLine) shape;
				p.x += offsetX;
				p.y += offsetY;
			}
				break;
			case 'h':
			case 'H': {
			}
				break;
			case 'v':
			case 'V': {
			}
				break;
			case 'C':
			case 'c':
				CosmeticPath2 p = (CosmeticPath2) shape;
				p.startX += offsetX;
				p.startY += offsetY;
				p.endX += offsetX;
				p.endY += offsetY;
				p.controlX += offsetX;
				p.controlY += offsetY;

				break;
			case 'Z':
			case 'z': {
			}
				break;
				
				case 'S':
				case 's':
					{
					CosmeticRect c=(CosmeticRect)shape;					
				    c.left+=offsetX;
				    c.top+=offsetY;
				    c.right+=offsetX;
				    c.bottom+=offsetY;
				}
				break;
			case 'A':
			case 'a':
			{
				CosmeticBox b = (CosmeticBox) shape;
				b.x += offsetX;
				b.y += offsetY;
			}
			}

		}
	}

	/**
	 * Sets one segment's end point to (newX, newY): radius for H (newX) or V (newY), controlX/Y
	 * for C, right/bottom for S, x/y for M, L and A. A bad index throws from Vector.get.
	 */
	public void movePoint(int index, float newX, float newY) {
		CosmeticShape shape = (CosmeticShape) segments.get(index);
		switch (shape.kind) {
		case 'H':
		case 'h': {
			CosmeticMarker p = (CosmeticMarker) shape;
			p.radius = newX;

			// The envelope can only grow here; moving a point from x = 50 to x = 20 in an envelope
			// spanning 0..50 leaves xMax at 50.
			if (envelope == null) {
				envelope = new Envelope(p.radius, p.radius, 0.0, 0.0);
			} else {
				if (p.radius < envelope.getXMin()) {
					envelope.setXMin(p.radius);
				}
				if (p.radius > envelope.getXMax()) {
					envelope.setXMax(p.radius);
				}
			}
		}
			break;
		case 'V':
		case 'v': {
			CosmeticMarker p = (CosmeticMarker) shape;
			p.radius = newY;

			if (envelope == null) {
				envelope = new Envelope(0.0, 0.0, p.radius, p.radius);
			} else {
				if (p.radius < envelope.getYMin()) {
					envelope.setYMin(p.radius);
				}
				if (p.radius > envelope.getYMax()) {
					envelope.setYMax(p.radius);
				}
			}
		}
			break;
		case 'M':
		case 'm': {
			CosmeticPoint p = (CosmeticPoint) shape;
			p.x = newX;
			p.y = newY;

			if (envelope == null) {
				envelope = new Envelope(p.x, p.x, p.y, p.y);
			} else {
				if (p.x < envelope.getXMin()) {
					envelope.setXMin(p.x);
				}
				if (p.x > envelope.getXMax()) {
					envelope.setXMax(p.x);
				}
				if (p.y < envelope.getYMin()) {
					envelope.setYMin(p.y);
				}
				if (p.y > envelope.getYMax()) {
					envelope.setYMax(p.y);
				}
			}
		}
			break;
		case 'C':
		case 'c': {
			CosmeticPath2 p = (CosmeticPath2) shape;
			p.controlX = newX;
			p.controlY = newY;

			if (envelope == null) {
				envelope = new Envelope(p.controlX, p.controlX, p.controlY,
						p.controlY);
			} else {
				if (p.controlX < envelope.getXMin()) {
					envelope.setXMin(p.controlX);
				}
				if (p.controlX > envelope.getXMax()) {
					envelope.setXMax(p.controlX);
				}
				if (p.controlY < envelope.getYMin()) {
					envelope.setYMin(p.controlY);
				}
				if (p.controlY > envelope.getYMax()) {
					envelope.setYMax(p.controlY);
				}
			}

		}
			break;
		case 'Z':
		// Z has no coordinates, so there is nothing to move.
		case 'z': {
			;
		}
			break; 
		case 'L':
		case 'l': {
			CosmeticLine p = (CosmeticLine) shape;
			p.x = newX;
			p.y = newY;

			if (envelope == null) {
				envelope = new Envelope(p.x, p.x, p.y, p.y);
			} else {
				if (p.x < envelope.getXMin()) {
					envelope.setXMin(p.x);
				}
				if (p.x > envelope.getXMax()) {
					envelope.setXMax(p.x);
				}
				if (p.y < envelope.getYMin()) {
					envelope.setYMin(p.y);
				}
				if (p.y > envelope.getYMax()) {
					envelope.setYMax(p.y);
				}
			}
		}
			break;


		case 'A':
		case 'a': {
			CosmeticBox p = (CosmeticBox) shape;
			p.x = newX;
			p.y = newY;

			if (envelope == null) {
				envelope = new Envelope(p.x, p.x, p.y, p.y);
			} else {
				if (p.x < envelope.getXMin()) {
					envelope.setXMin(p.x);
				}
				if (p.x > envelope.getXMax()) {
					envelope.setXMax(p.x);
				}
				if (p.y < envelope.getYMin()) {
					envelope.setYMin(p.y);
				}
				if (p.y > envelope.getYMax()) {
					envelope.setYMax(p.y);
				}
			}
		}
			break;
			
		case 'S':case 's':{
			// Only the S segment's end point moves; left/top, its control point, stay put.
			CosmeticRect p=(CosmeticRect)shape;
			p.right=newX;
			p.bottom=newY;
			
			if (envelope == null) {
				envelope = new Envelope(p.right, p.right, p.bottom, p.bottom);
			} else {
				if (p.right < envelope.getXMin()) {
					envelope.setXMin(p.right);
				}
				if (p.right > envelope.getXMax()) {
					envelope.setXMax(p.right);
				}
				if (p.bottom < envelope.getYMin()) {
					envelope.setYMin(p.bottom);
				}
				if (p.bottom > envelope.getYMax()) {
					envelope.setYMax(p.bottom);
				}
			}
		}break;
		}



	}

	/**
	 * Counts every segment, Z included, so indexes line up with getPoint, movePoint and hitTest.
	 */
	public int getPointCount() {
		return segments.size();
	}

	public CosmeticShape getPoint(int index) {
		return (CosmeticShape) segments.elementAt(index);
	}

	/**
	 * Returns the index of the first segment whose end point lies within 10 units of (x, y), or -1
	 * if none does.
	 */
	public int hitTest(float x, float y) {
		CosmeticShape shape;
		int count = segments.size();
		float curX = 0;
		float curY = 0;
		for (int i = 0; i < count; i++) {
			shape = (CosmeticShape) segments.elementAt(i);

			switch (shape.kind) {
			case 'M':
			case 'm': {
				CosmeticPoint p = (CosmeticPoint) shape;
				curX = p.x;
				curY = p.y;
			}

				break;
			case 'L':
			case 'l': {
				CosmeticLine p = (CosmeticLine) shape;
				curX = p.x;
				curY = p.y;
			}
				break;
			// continue skips the distance test, so Z, H and V segments can never be hit.
			case 'Z':
			case 'z':
				continue;
			case 'C':
			case 'c': {
				CosmeticPath2 p = (CosmeticPath2) shape;
				curX = p.controlX;
				curY = p.controlY;
			}
				break;

			case 'h':
			case 'H':
				continue;
			case 'v':
			case 'V':
				continue;
			case 'S':
			case 's':{
				CosmeticRect p=(CosmeticRect)shape;
				curX=p.right;
				curY=p.bottom;
			}break;
			case 'A':
			case 'a': {
				CosmeticBox p = (CosmeticBox) shape;
				curX = p.x;
				curY = p.y;
			}
				break;
			}

			// Strict test: with an end point at (100,100), a tap at (103,104) is 5 away and hits,
			// but (106,108) is exactly 10 away and misses.
			if (Math.sqrt((curX - x) * (curX - x) + (curY - y) * (curY - y)) < 10) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Resets the cursor and subpath start to the origin; call before a fresh run of addPoint so
	 * relative segments start from (0,0).
	 */
	public void beginAddPoint() {
		lastX = 0;
		lastY = 0;
		lastWasCurve = false;
		subpathX = 0;
		subpathY = 0;
	}

	/**
	 * Appends a segment after making it absolute in place, so the caller's object gets a new kind
	 * and coordinates, and grows the envelope with its end point.
	 */
	public void addPoint(CosmeticShape point) {
		switch (point.kind) {
		case 'M':
		case 'm': {
			// Update the subpath
			CosmeticPoint p = (CosmeticPoint) point;
			// A relative move adds to the pen: pen (10,20) plus m(5,-3) gives M(15,17), which also
			// becomes the new subpath start.
			if (point.kind == 'm') {
				lastX += p.x;
				lastY += p.y;
				subpathX = lastX;
				subpathY = lastY;

				p.kind = 'M';
				p.x = lastX;
				p.y = lastY;
			} else {
				lastX = p.x;
				lastY = p.y;
				subpathX = p.x;
				subpathY = p.y;
			}

			// Update the MER
			if (envelope == null) {
				envelope = new Envelope(p.x, p.x, p.y, p.y);
			} else {
				if (p.x < envelope.getXMin()) {
					envelope.setXMin(p.x);
				}
				if (p.x > envelope.getXMax()) {
					envelope.setXMax(p.x);
				}
				if (p.y < envelope.getYMin()) {
					envelope.setYMin(p.y);
				}
				if (p.y > envelope.getYMax()) {
					envelope.setYMax(p.y);
				}
			}
		}
			break;

		case 'H':
		case 'h': { 
			CosmeticMarker p = (CosmeticMarker) point;
			if (point.kind == 'h') {
				lastX += p.radius;
			} else {
				lastX = p.radius;
			}
			// H and V are not stored as given; a new absolute L to the updated pen is added
			// through the recursive call, and return skips the append below.
			addPoint(new CosmeticLine('L', lastX, lastY));
			return;
		}

		case 'v':
		case 'V': {
			CosmeticMarker p = (CosmeticMarker) point;
			if (point.kind == 'v') {
				lastY += p.radius;
			} else {
				lastY = p.radius;
			}
			addPoint(new CosmeticLine('L', lastX, lastY));
			return;
		}

		// The S offset applies to both points: with the pen at (10,20), s(1,2,3,4) becomes
		// S(11,22,13,24), and the pen moves to the end point (right, bottom).
		case 'S':
		case 's':
			lastWasCurve = true;
			CosmeticRect c=(CosmeticRect)point;
			if(point.kind=='s'){
				c.left+=lastX;
				c.right+=lastX;
				c.top+=lastY;
				c.bottom+=lastY;
				point.kind='S';
			}

			float ex=c.left;
			float ey=c.top;

			lastX=c.right;
			lastY=c.bottom;
			if(envelope==null){
				envelope=new Envelope(c.right, c.right, c.bottom, c.bottom);
			}else{
				if(c.right<envelope.getXMin()){
					envelope.setXMin(c.right);
				}
				if(c.right>envelope.getXMax()){
					envelope.setXMax(c.right);
				}
				if(c.bottom<envelope.getYMin()){
					envelope.setYMin(c.bottom);
				}
				if(c.bottom>envelope.getYMax()){
					envelope.setYMax(c.bottom);
				}
			}
			break;


		case 'A':
		case 'a': {
			CosmeticBox p = (CosmeticBox) point;
			lastX = p.x;
			lastY = p.y;

			if (envelope == null) {
				envelope = new Envelope(p.x, p.x, p.y, p.y);
			} else {
				if (p.x < envelope.getXMin()) {
					envelope.setXMin(p.x);
				}
				if (p.x > envelope.getXMax()) {
					envelope.setXMax(p.x);
				}
				if (p.y < envelope.getYMin()) {
					envelope.setYMin(p.y);
				}
				if (p.y > envelope.getYMax()) {
					envelope.setYMax(p.y);
				}
			}
		}
			break;

		case 'L':
		case 'l': {
			CosmeticLine p = (CosmeticLine) point;
			if (point.kind == 'l') {
				lastX += p.x;
				lastY += p.y;

				p.kind = 'L';
				p.x = lastX;
				p.y = lastY;
			} else {
				lastX = p.x;
				lastY = p.y;
			}

			if (envelope == null) {
				envelope = new Envelope(p.x, p.x, p.y, p.y);
			} else {
				if (p.x < envelope.getXMin()) {
					envelope.setXMin(p.x);
				}
				if (p.x > envelope.getXMax()) {
					envelope.setXMax(p.x);
				}
				if (p.y < envelope.getYMin()) {
					envelope.setYMin(p.y);
				}
				if (p.y > envelope.getYMax()) {
					envelope.setYMax(p.y);
				}
			}
		}
			break;
		// Z is stored unchanged and sends the pen back to the subpath start, so the next relative
		// segment is measured from there.
		case 'Z':
		case 'z':
			lastX = subpathX;
			lastY = subpathY;
			break;
		case 'c':
		case 'C':
			lastWasCurve = true;
			CosmeticPath2 CurveShape = (CosmeticPath2) point;
			// All three points of a relative curve are offset by the same pen position before the
			// kind becomes C.
			if (point.kind == 'c') {
				CurveShape.startX += lastX;
				CurveShape.endX += lastX;
				CurveShape.controlX += lastX;

				CurveShape.startY += lastY;
				CurveShape.endY += lastY;
				CurveShape.controlY += lastY;

				point.kind = 'C';

			}

			float endX=CurveShape.endX;
			float endY=CurveShape.endY;

			// The pen moves to controlX/controlY, the point makePath ends the curve at, and only
			// that point grows the envelope.
			lastX=CurveShape.controlX;
			lastY=CurveShape.controlY;

			if (envelope == null) {
				envelope = new Envelope(CurveShape.controlX, CurveShape.controlX, CurveShape.controlY, CurveShape.controlY);
			} else {
				if (CurveShape.controlX < envelope.getXMin()) {
					envelope.setXMin(CurveShape.controlX);
				}
				if (CurveShape.controlX > envelope.getXMax()) {
					envelope.setXMax(CurveShape.controlX);
				}
				if (CurveShape.controlY < envelope.getYMin()) {
					envelope.setYMin(CurveShape.controlY);
				}
				if (CurveShape.controlY > envelope.getYMax()) {
					envelope.setYMax(CurveShape.controlY);
				}
			}	  
		}  

		if (!lastWasCurve) {
			float beforeX = lastX;
			float beforeY = lastY;
		}
		// The stored element is the same object passed in, so later changes to it by the caller
		// change this path.
		segments.addElement(point);
	}

	/**
	 * Layout: the segment count from Converter.intToBytes, then per segment one kind byte followed
	 * by its fields as 4-byte values, in the order fromBinary reads them back; Z writes the kind
	 * byte only.
	 */
	public byte[] toBinary() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			int count = segments.size();
			os.write(Converter.intToBytes(count));
			for (int i = 0; i < count; i++) {
				CosmeticShape shape = (CosmeticShape) segments.elementAt(i);
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits of the char, which is
				// enough for the ASCII kind letters.
				os.write(shape.kind);
				switch (shape.kind) {
				case 'M':
				case 'm': {
					CosmeticPoint p = (CosmeticPoint) shape;
					os.write(Converter.floatToBytes(p.x));
					os.write(Converter.floatToBytes(p.y));
				}
					break;
				case 'L':
				case 'l': {
					CosmeticLine p = (CosmeticLine) shape;
					os.write(Converter.floatToBytes(p.x));
					os.write(Converter.floatToBytes(p.y));
				}
					break;
				case 'h':
				case 'H': {
					CosmeticMarker p = (CosmeticMarker) shape;
					os.write(Converter.floatToBytes(p.radius));
				}
					break;
				case 'v':
				case 'V': {
					CosmeticMarker p = (CosmeticMarker)shape;
					os.write(Converter.floatToBytes(p.radius));
				}
					break;
				case 'C':
				case 'c':
				{
					CosmeticPath2 p=(CosmeticPath2)shape;
					os.write(Converter.floatToBytes(p.startX));
					os.write(Converter.floatToBytes(p.startY));
					os.write(Converter.floatToBytes(p.endX));
					os.write(Converter.floatToBytes(p.endY));
					os.write(Converter.floatToBytes(p.controlX));
					os.write(Converter.floatToBytes(p.controlY));
				}
				break;
				case 'S':case 's':{
					CosmeticRect p=(CosmeticRect)shape;
					os.write(Converter.floatToBytes(p.left));
					os.write(Converter.floatToBytes(p.top));
					os.write(Converter.floatToBytes(p.right));
					os.write(Converter.floatToBytes(p.bottom));
				}break;
				case 'A':case 'a':{
					CosmeticBox p=(CosmeticBox)shape;
					os.write(Converter.floatToBytes(p.x));
					os.write(Converter.floatToBytes(p.y));
					os.write(Converter.floatToBytes(p.width));
					os.write(Converter.floatToBytes(p.height));
					os.write(Converter.floatToBytes(p.angle));
					os.write(Converter.intToBytes(p.fillColor));
					os.write(Converter.intToBytes(p.strokeColor));
				}
				break;
				}
			}

			return os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads a segment list written in toBinary's layout starting at offset, replacing the stored
	 * segments, and returns how many bytes it consumed. Kinds are kept as read, relative ones
	 * included, and the envelope is not touched.
	 */
	public int fromBinary(byte[] bytes, int offset) {
		int startOffset = offset;

		// Read the count
		int count = Converter.bytesToIntLittleEndian(bytes, offset);
		offset += 4;

		// Read in each point
		float x;
		float y;
		float radius;
		// With a count of zero or less the current segments stay, and only the 4 count bytes are
		// consumed.
		if (count > 0) {
			segments = new Vector(count);
			for (int i = 0; i < count; i++) {
				// Each segment begins with a single kind byte, widened to char to pick the case.
				char kind = (char) bytes[offset++];
				switch (kind) {
				case 'M':
				case 'm': {
					x = Converter.bytesToFloatLittleEndian(bytes, offset);
					offset += 4;
					y = Converter.bytesToFloatLittleEndian(bytes, offset);
					offset += 4;
					segments.addElement(new CosmeticPoint(kind, x, y));
				}
					break;
				case 'L':
				case 'l': {
					x = Converter.bytesToFloatLittleEndian(bytes, offset);
					offset += 4;
					y = Converter.bytesToFloatLittleEndian(bytes, offset);
					offset += 4;
					segments.addElement(new CosmeticLine(kind, x, y));
				}
					break;
				case 'h':
				case 'H': {
					radius = Converter.bytesToFloatLittleEndian(bytes, offset);
					offset += 4;
					segments.addElement(new CosmeticMarker(kind, radius));
				}
					break;
				case 'v':
				case 'V': {
					radius = Converter.bytesToFloatLittleEndian(bytes, offset);
					offset += 4;
					segments.addElement(new CosmeticMarker(kind, radius));
				}
					break;
				// Z has no payload beyond its kind byte.
				case 'z':
				case 'Z': {
					segments.addElement(new CosmeticEnd());
				}
					break;
				case 'S':
				case 's':{
					float left=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;
					float top=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;
					float right=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;
					float bottom=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;
					segments.addElement(new CosmeticRect(kind,left,top,right,bottom));
				}break;
				case 'C':case 'c':{
					float own=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;
					float son=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;
					float fri=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;
					float fri2=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;

					float ge=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;
					float tun=Converter.bytesToFloatLittleEndian(bytes,offset);
					offset+=4;					

					segments.addElement(new CosmeticPath2(kind,own,son,fri,fri2,ge,tun));
				}break;

				case 'A':case 'a':{
					// An arc takes 28 bytes: x, y, width, height and angle as floats, then fill
					// and stroke colors as ints.
					float lin1=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;
					float lin2=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;

					float lin3=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;
					float lin4=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;

					float lin5=Converter.bytesToFloatLittleEndian(bytes, offset);
					offset+=4;
					int lin6=Converter.bytesToIntLittleEndian(bytes, offset);
					offset+=4;
					int lin7=Converter.bytesToIntLittleEndian(bytes, offset);
					offset+=4;

					segments.addElement(new CosmeticBox(lin1,lin2,lin3,lin4,lin5,lin6,lin7));
				}

				}
			}
		}
		// For M, L, Z the result is 4 + (1+8) + (1+8) + 1 = 23, letting a caller step past this
		// path in a larger buffer.
		return offset - startOffset;
	}

}
