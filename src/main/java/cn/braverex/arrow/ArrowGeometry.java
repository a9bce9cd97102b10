/*
 * Builds arrow shapes from style codes and supplies the plane geometry they use: projecting a
 * point onto a line, offsetting a segment's start point sideways, and measuring distance. The
 * createShape overloads pass two, three or four control points straight on to the single-head
 * classes in the order given, but hand them to the multi-head class reordered. Any other style
 * code yields null rather than an exception, so callers must pass one of the ARROW_STYLE values.
 */
package cn.braverex.arrow;

import java.util.ArrayList;

/**
 * 箭头几何计算工具
 */
class ArrowGeometry {
	public static ArrowShape createShape(int type, ArrowPoint p1,
			ArrowPoint p2) {
		if (type == ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL)
			return new PivotArrow(p1, p2);
		if (type == ARROW_STYLE.SINGLE_HEAD_FLAT_TAIL)
			return new TailedArrow(p1, p2);
		if (type == ARROW_STYLE.SINGLE_HEAD_SHARP_TAIL)
			return new SimpleArrow(p1, p2);
		if (type == ARROW_STYLE.MULTI_HEAD)
			return new DoubleArrow(p2, p1);
		return null;
	}

	public static ArrowShape createShape(int type, ArrowPoint p1,
			ArrowPoint p2, ArrowPoint p3) {
		if (type == ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL)
			return new PivotArrow(p1, p2, p3);
		if (type == ARROW_STYLE.SINGLE_HEAD_FLAT_TAIL)
			return new TailedArrow(p1, p2, p3);
		if (type == ARROW_STYLE.SINGLE_HEAD_SHARP_TAIL)
			return new SimpleArrow(p1, p2, p3);
		if (type == ARROW_STYLE.MULTI_HEAD)
			return new DoubleArrow(p3, p2, p1);
		return null;
	}

	public static ArrowShape createShape(int type, ArrowPoint p1,
			ArrowPoint p2, ArrowPoint p3, ArrowPoint p4) {
		if (type == ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL)
			return new PivotArrow(p1, p2, p3, p4);
		if (type == ARROW_STYLE.SINGLE_HEAD_FLAT_TAIL)
			return new TailedArrow(p1, p2, p3, p4);
		if (type == ARROW_STYLE.SINGLE_HEAD_SHARP_TAIL)
			return new SimpleArrow(p1, p2, p3, p4);
		// For the multi-head case only the outer points swap, so the middle two keep their places:
		// p4, p2, p3, p1.
		if (type == ARROW_STYLE.MULTI_HEAD)
			return new DoubleArrow(p4, p2, p3, p1);
		return null;
	}

	/**
	 * 获得点在直线上的投影点
	 */
	public static Vertex projectPoint(Vertex pt, Vertex pt1, Vertex pt2) {
		Vertex ptProject = new Vertex();
		// k is the line's slope, and the x below is where the perpendicular through pt meets the
		// line. Example: line (0,0)-(1,1) and pt (2,0) give k=1, x=(0+0+2)/2=1, y=1, so the foot
		// is (1,1).
		double k = (pt2.y - pt1.y) / (pt2.x - pt1.x);
		ptProject.x = (k * k * pt1.x + k * (pt.y - pt1.y) + pt.x)
				/ (1 + k * k);
		ptProject.y = k * (ptProject.x - pt1.x) + pt1.y;
		return ptProject;

	}

	/**
	 * 创建偏移点：在起点处沿垂直于线段的方向两侧偏移
	 * 
	 * @param dWidth 偏移量相对线段长度的比例
	 * @return 两个偏移点
	 */
	public static ArrayList offsetPoints(double dX1, double dY1, double dX2,
			double dY2, double dWidth) {
		Vertex ptTmp1 = new Vertex();
		Vertex ptTmp2 = new Vertex();

		// Nudging nearly equal coordinates apart by 1e-6 keeps the divisions by (dY1 - dY2) and
		// its square below from dividing by zero.
		if (Math.abs(dX1 - dX2) < 0.000001) {
			dX1 += 0.000001;
			dX2 -= 0.000001;
		}
		if (Math.abs(dY1 - dY2) < 0.000001) {
			dY1 += 0.000001;
			dY2 -= 0.000001;
		}
		// The square root reduces to |dY2 - dY1|, which puts each point dWidth times the segment
		// length from the start, on the perpendicular. Example: (0,0) to (3,4) with dWidth 0.5
		// gives (2,-1.5) and (-2,1.5), each 2.5 from the origin.
		ptTmp1.x = dX1
				+ dWidth
				* Math.sqrt(((dY2 - dY1) * (dY2 - dY1) + (dX2 - dX1)
						* (dX2 - dX1))
						/ (1 + (dX2 - dX1) * (dX2 - dX1) / ((dY1 - dY2) * (dY1 - dY2))));
		ptTmp1.y = (dX2 - dX1) * (ptTmp1.x - dX1) / (dY1 - dY2) + dY1;
		ptTmp2.x = dX1
				- dWidth
				* Math.sqrt(((dY2 - dY1) * (dY2 - dY1) + (dX2 - dX1)
						* (dX2 - dX1))
						/ (1 + (dX2 - dX1) * (dX2 - dX1) / ((dY1 - dY2) * (dY1 - dY2))));
		ptTmp2.y = (dX2 - dX1) * (ptTmp2.x - dX1) / (dY1 - dY2) + dY1;

		ArrayList pts = new ArrayList();
		// For a positive dWidth the first point returned lies left of the direction from the first
		// point to the second, with y pointing up; in the example above that is (-2,1.5).
		if (dY1 < dY2) {
			pts.add(ptTmp2);
			pts.add(ptTmp1);
		} else {
			pts.add(ptTmp1);
			pts.add(ptTmp2);
		}
		
		return pts;
	}

	/**
	 * 创建偏移点：在起点处沿垂直于线段的方向两侧偏移
	 * 
	 * @param dWidth 偏移量相对线段长度的比例
	 * @return 两个偏移点
	 */
	public static ArrayList offsetPoints(Vertex pt1, Vertex pt2, double dWidth) {
		Vertex ptTmp1 = new Vertex();
		Vertex ptTmp2 = new Vertex();

		// Unlike the coordinate overload, this nudge changes the caller's pt1 and pt2 in place.
		if (Math.abs(pt1.x - pt2.x) < 0.000001) {
			pt1.x += 0.000001;
			pt2.x -= 0.000001;
		}
		if (Math.abs(pt1.y - pt2.y) < 0.000001) {
			pt1.y += 0.000001;
			pt2.y -= 0.000001;
		}
		ptTmp1.x = pt1.x
				+ dWidth
				* Math.sqrt(((pt2.y - pt1.y) * (pt2.y - pt1.y) + (pt2.x - pt1.x)
						* (pt2.x - pt1.x))
						/ (1 + (pt2.x - pt1.x) * (pt2.x - pt1.x) / ((pt1.y - pt2.y) * (pt1.y - pt2.y))));
		ptTmp1.y = (pt2.x - pt1.x) * (ptTmp1.x - pt1.x) / (pt1.y - pt2.y) + pt1.y;
		ptTmp2.x = pt1.x
				- dWidth
				* Math.sqrt(((pt2.y - pt1.y) * (pt2.y - pt1.y) + (pt2.x - pt1.x)
						* (pt2.x - pt1.x))
						/ (1 + (pt2.x - pt1.x) * (pt2.x - pt1.x) / ((pt1.y - pt2.y) * (pt1.y - pt2.y))));
		ptTmp2.y = (pt2.x - pt1.x) * (ptTmp2.x - pt1.x) / (pt1.y - pt2.y) + pt1.y;
		
		ArrayList pts = new ArrayList();
		if (pt1.y < pt2.y) {
			pts.add(ptTmp2);
			pts.add(ptTmp1);
		} else {
			pts.add(ptTmp1);
			pts.add(ptTmp2);
		}
		
		return pts;
	}
	
	/**
	 * 计算两点之间的距离
	 */
	public static double distance(Vertex pt1, Vertex pt2) {
		return Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y));
		
	}

	public ArrowGeometry(Vertex ptCtrl1, Vertex ptCtrl2) {
		double dx = ptCtrl1.x;
		double dy = ptCtrl1.y;
		double dx2 = ptCtrl2.x;
		double dy2 = ptCtrl2.y;
	}
}
