/*
 * Finds a route between two coordinates over a RoadNetwork. matchPath snaps each coordinate to the
 * nearest arc among the arcs linked to nearby roads, skipping arcs of type 1. It then picks which
 * end node of each arc to start or finish from by comparing distances, and searchPath runs a
 * best-first search over links using the shared MinHeap and visited table. The result is a Vector
 * of arc ids. Steps share state: computeArcDistances leaves startDist and endDist for the caller
 * to read, and the public arc and link fields hold the last match.
 */
package cn.braverex.topology;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RouteSolver {
	private MinHeap heap;

	/**
	 * Maps a node id to the Visit that first expanded it; it marks closed nodes and is walked back
	 * to rebuild the route.
	 */
	private Hashtable visited = new Hashtable();

	/**
	 * nearestArc is the arc matched to the start coordinate and altArc the arc matched to the end,
	 * both set by matchPath.
	 */
	public Arc nearestArc;
	public Arc altArc;

	/**
	 * The two end nodes of each matched arc; matchPath swaps a pair when needed so that the Start
	 * field names the node that was chosen.
	 */
	public Link nearStart;
	public Link nearEnd;

	public Link altStart;
	public Link altEnd;

	public RouteSolver(int nodeEstimate) {
		// The heap holds up to 40000 entries; past that, push overwrites its last slot.
		heap = new MinHeap(40000);

	}

	/**
	 * Splits arc a at the point nearest (x,y), putting the length from the arc's first point to
	 * that point in startDist and the rest in endDist; both stay 0 when no nearest point is found.
	 */
	private void computeArcDistances(Arc a, float x, float y) {
		startDist = 0;
		endDist = 0;
		int ncp = a.ptsCount;
		int i2, i21;
		// Interleaved coordinates: point i sits at 2i and 2i+1, so point 3 is at 6 and 7.
		double[] v = new double[ncp << 1];
		for (int i = 0; i < ncp; i++) {
			i2 = i << 1;
			i21 = i2 + 1;
			v[i2] = a.pts[i].getX();
			v[i21] = a.pts[i].getY();
		}

		IPoint realPt = Arithmetic.GetNearestPoint(x, y, new LineString(v));
		if (realPt != null) {

			int lastPos = Arithmetic.getLastPos();

			// When the nearest point is vertex lastPos itself, startDist is measured over the
			// first lastPos+1 points.
			if (((Point) realPt).equals(a.pts[lastPos])) {
				startDist = Arithmetic.getDistance(v, lastPos + 1);
				endDist = Arithmetic.getDistance(v, ncp) - startDist;
			} else if (lastPos < ncp - 1) {
				// total is taken before vertex lastPos+1 is overwritten with the nearest point, so
				// that the first lastPos+2 points end exactly at it.
				double total = Arithmetic.getDistance(v, ncp);
				v[(lastPos + 1) << 1] = realPt.getX();
				v[((lastPos + 1) << 1) + 1] = realPt.getY();

				startDist = Arithmetic.getDistance(v, lastPos + 2);

				endDist = total - startDist;

			} else {
				// When the nearest segment index is the final point, the whole arc length counts
				// as startDist.
				startDist = Arithmetic.getDistance(v, ncp);
				endDist = 0;
			}

		}
	}

	private double startDist;
	private double endDist;

	/**
	 * Searches from topLink's node until a popped node's id equals endLink's node id, ordering by
	 * cost plus straight-line distance to endLink. Returns the arc ids from the start arc to
	 * nearStart2, or null when a link is null or the target is not reached. The table and heap are
	 * cleared at the end of a search.
	 */
	public Vector searchPath(RoadNetwork rn, Arc nearestLine, Arc nearStart2,
			Link topLink, Link endLink, float lightFactor) {

		boolean found;
		Vector path;

		if (topLink == null || endLink == null)
			return null;

		SearchNode current;
		SearchNode destination = null;

		found = false;

		current = createNode(null, topLink, endLink.getX(), endLink.getY());
		heap.push(current);

		while (!found && !heap.isEmpty()) {
			current = (SearchNode) heap.pop();

			// The goal test happens on pop rather than on push, so the queued entry with the
			// lowest score for the target is taken.
			if (current.getArcId() == endLink.getNodeId()) {
				destination = current;
				found = true;
				continue;
			}

			// A node can be queued more than once; only its first pop is expanded.
			if (visited.get(current.getArcId()) != null)
				continue;

			// The Visit keeps the parent node id and the arc that led to this node.
			visited.put(current.getArcId(), new Visit(current.getParentId(),
					current.getPointIndex()));

			Link[] links = rn.getLinks(current.getArcId());

			if (links != null) {
				int linkCount = links.length;
				for (int j = 0; j < linkCount; j++) {
					if (visited.get(links[j].getNodeId()) != null)
						continue;

					float dis = 1;
					SearchNode neighbor = createNode(current, links[j], endLink
							.getX(), endLink.getY());
					// Each step adds lightFactor times 1, cut to an int, on top of the link cost;
					// for example, a lightFactor of 2.5 adds 2.
					neighbor.cost += (int) (lightFactor * dis);
					heap.push(neighbor);
				}
			}

		}

		if (found) {
			path = new Vector();
			// The goal node's pointIndex is the arc it was reached over.
			int arid = destination.getPointIndex();

			// The list is built from the end backward, so the end arc goes in first unless the
			// search already arrived over it.
			if (arid != nearStart2.id)
				path.addElement(nearStart2.id);

			path.addElement(arid);

			Visit v;
			// Follows parent ids back until the start node, whose parent is -1, collecting each
			// arriving arc.
			for (int parent = destination.getParentId(); parent != -1;) {

				v = (Visit) visited.get(parent);
				path.addElement(v.getPointIndex());

				parent = v.getParentId();
			}
			// The last entry comes from the start node's Visit, whose arc is -1, so it is dropped.
			path.remove(path.size() - 1);
			// Appends the start arc unless the walk already ended on it, then reverses the list so
			// it runs from start to end.
			if (path.size() > 0
					&& ((Integer) path.get(path.size() - 1)).intValue() != nearestLine.id)
				path.addElement(nearestLine.id);
			Collections.reverse(path);
		} else {
			path = null;
		}

		visited.clear();
		heap.clear();
		return path;
	}

	/**
	 * Snaps both coordinates to arcs and runs searchPath between the chosen nodes. Returns null
	 * when no usable arc is found, and a single-arc list when both coordinates snap to the same
	 * arc.
	 */
	public Vector matchPath(RoadNetwork rn, float startx, float starty,
			float endx, float endy, float lightFactor) {
		rn.findNearRoads(startx, starty, endx, endy);

		IPoint pt;
		pt = new Point(startx, starty);

		int[] nearRds = rn.getNearStartRoads();
		// Maps an arc id to the road whose links contain it; a later road replaces an arc already
		// entered.
		Hashtable nearArcSns = new Hashtable();

		// 获得临近道路上的所有弧段的编号
		for (int k = 0; k < nearRds.length; k++) {
			Link[] nearLinks = rn.getLinks(nearRds[k]);
			int nlLen = nearLinks.length;

			for (int j = 0; j < nlLen; j++) {
				nearArcSns.put(nearLinks[j].getArcId(), nearRds[k]);
			}
		}

		int aslLen = nearArcSns.size();
		int[] arcSns = new int[aslLen];
		int ik = 0;
		// Only the keys are used, and Hashtable gives them in no set order.
		for (Enumeration e = nearArcSns.keys(); e.hasMoreElements();) {
			Integer keyE = (Integer) e.nextElement();
			arcSns[ik++] = (Integer) keyE;
		}

		Path nearP = ArcCoordProvider.getPath(arcSns, aslLen);

		if (nearP == null) {
			return null;
		}

		// 获取起点最近弧段
		int arcC = nearP.arcCount;
		double minDis = Double.MAX_VALUE;
		nearestArc = null;
		for (int k = 0; k < arcC; k++) {
			int rdSn = rn.getArcType(nearP.arcs[k].id);

			// Arcs of type 1 are never chosen for snapping.
			if (rdSn == 1) {
				continue;
			}

			double dis = Arithmetic.GetNearest(pt, nearP.arcs[k].pts);

			// The comparison is strict, so on a tie the arc met first is kept.
			if (minDis > dis) {
				minDis = dis;
				nearestArc = nearP.arcs[k];
			}
		}

		if (nearestArc == null) {
			return null;
		}

		int rdsn = ((Integer) nearArcSns.get(nearestArc.id)).intValue();

		Link[] nearLinks = rn.getLinks(rdsn);
		// nearStart is the road's own node link; nearEnd is the node reached over the matched arc,
		// and it stays null if no link matches.
		nearStart = rn.getLink(rdsn);
		nearEnd = null;
		int altLen = nearLinks.length;

		for (int j = 0; j < altLen; j++) {
			if (nearLinks[j].getArcId() == nearestArc.id) {
				nearEnd = rn.getLink(nearLinks[j].getNodeId());
				break;
			}
		}

		// pt is reused for the end coordinate.
		pt.setX(endx);
		pt.setY(endy);

		// 获取终点最近道路

		nearRds = rn.getNearEndRoads();
		nearArcSns.clear();

		// 获得临近道路上的所有弧段的编号
		for (int k = 0; k < nearRds.length; k++) {
			Link[] nearLinks2 = rn.getLinks(nearRds[k]);
			int nlLen = nearLinks2.length;

			for (int j = 0; j < nlLen; j++) {
				nearArcSns.put(nearLinks2[j].getArcId(), nearRds[k]);
			}
		}

		aslLen = nearArcSns.size();
		arcSns = new int[aslLen];
		ik = 0;
		for (Enumeration e = nearArcSns.keys(); e.hasMoreElements();) {
			Integer keyE = (Integer) e.nextElement();
			arcSns[ik++] = (Integer) keyE;
		}

		nearP = ArcCoordProvider.getPath(arcSns, aslLen);

		if (nearP == null) {
			return null;
		}

		// 获取终点最近弧段
		arcC = nearP.arcCount;
		minDis = Double.MAX_VALUE;
		altArc = null;
		for (int k = 0; k < arcC; k++) {
			int rdSn = rn.getArcType(nearP.arcs[k].id);

			if (rdSn == 1) {
				continue;
			}

			double dis = Arithmetic.GetNearest(pt, nearP.arcs[k].pts);

			if (minDis > dis) {
				minDis = dis;
				altArc = nearP.arcs[k];
			}
		}

		if (altArc == null) {
			return null;
		}

		rdsn = ((Integer) nearArcSns.get(altArc.id)).intValue();

		nearLinks = rn.getLinks(rdsn);
		altStart = rn.getLink(rdsn);
		altEnd = null;
		altLen = nearLinks.length;

		// This loop has no break, so the last matching link sets altEnd.
		for (int j = 0; j < altLen; j++) {
			if (nearLinks[j].getArcId() == altArc.id) {
				altEnd = rn.getLink(nearLinks[j].getNodeId());
			}
		}

		if (nearestArc.id == altArc.id) {
			Vector<Integer> path = new Vector<Integer>(1);
			path.addElement(nearestArc.id);
			return path;
		}

		double s2SD, e2SD;
		double s2ED, e2ED;
		// Fills startDist and endDist for the start arc; the comparison below reads them.
		computeArcDistances(nearestArc, startx, starty);

		// When nearStart sits on the arc's first point, the along-arc distance from it to the snap
		// point is startDist; otherwise the two are swapped. Each score also adds the straight
		// line from the node to the end coordinate.
		if (nearStart.getX() == nearestArc.pts[0].getX()
				&& nearStart.getY() == nearestArc.pts[0].getY()) {
			s2SD = Arithmetic.Distance(nearStart.getX(), nearStart.getY(), endx, endy);
			s2ED = Arithmetic.Distance(nearEnd.getX(), nearEnd.getY(), endx, endy);

			s2SD += startDist;
			s2ED += endDist;
		} else {
			s2SD = Arithmetic.Distance(nearStart.getX(), nearStart.getY(), endx, endy);
			s2ED = Arithmetic.Distance(nearEnd.getX(), nearEnd.getY(), endx, endy);

			s2SD += endDist;
			s2ED += startDist;
		}

		Link topLink;
		// The node with the smaller score is the search start, and the pair is swapped so
		// nearStart names it; for example, scores of 120 and 80 pick nearEnd.
		if (s2SD < s2ED) {
			topLink = nearStart;
		} else {
			topLink = nearEnd;
			nearEnd = nearStart;
			nearStart = topLink;
		}

		// Same choice for the end arc, measured toward the start coordinate; this overwrites the
		// start arc's values in startDist and endDist.
		computeArcDistances(altArc, endx, endy);
		if (altStart.getX() == altArc.pts[0].getX()
				&& altStart.getY() == altArc.pts[0].getY()) {
			e2SD = Arithmetic.Distance(altStart.getX(), altStart.getY(), startx, starty);
			e2ED = Arithmetic.Distance(altEnd.getX(), altEnd.getY(), startx, starty);

			e2SD += startDist;
			e2ED += endDist;
		} else {
			e2SD = Arithmetic.Distance(altStart.getX(), altStart.getY(), startx, starty);
			e2ED = Arithmetic.Distance(altEnd.getX(), altEnd.getY(), startx, starty);

			e2SD += endDist;
			e2ED += startDist;
		}

		Link endLink;
		if (e2SD < e2ED) {
			endLink = altStart;
		} else {
			endLink = altEnd;
			altEnd = altStart;
			altStart = endLink;
		}

		// altArc is passed as nearStart2, so it becomes the last arc of the route.
		return searchPath(rn, nearestArc, altArc, topLink, endLink, lightFactor);
	}

	/**
	 * Builds a search node for the link's target: cost is the parent's cost plus the link cost,
	 * and h is the straight-line distance to (endX, endY). A root node has parent and arc set to
	 * -1 and cost 0.
	 */
	private SearchNode createNode(SearchNode parent, Link link, float endX,
			float endY) {
		if (parent != null) {
			int cost = parent.getCost() + link.getCost();
			int h = distance(link.getX(), link.getY(), endX, endY);

			SearchNode node = new SearchNode(link.getNodeId(), parent.getArcId(), link
					.getArcId(), cost, h);
			return node;
		} else {
			int h = distance(link.getX(), link.getY(), endX, endY);

			// the parent of this node is not defined, since it is the first
			// node.
			SearchNode node = new SearchNode(link.getNodeId(), -1, -1, 0, h);
			return node;
		}

	}

	/**
	 * For example, (0,0) to (3,4) gives 5; the fraction is cut off, so 2.9 becomes 2.
	 */
	private static int distance(float x1, float y1, float x2, float y2) {
		return (int) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
}
