/*
 * Builds a quadtree over rectangles, each given as a double array ordered min x, min y, max x, max
 * y and tagged with an int oid. insertEntry walks down from a node. It keeps rectangles that touch
 * a midline at the node that contains them and pushes the rest into the one child that contains
 * them, splitting a full leaf on the way. collectAllNodes flattens the tree into a Vector.
 */
package cn.braverex.gridgis.shapefile;

import java.util.Vector;

final class EntryQuadTree extends DoubleQuadTreeNode {
    EntryQuadTree(double pfExtent[]) {
        super(0, pfExtent);
    }

    /*
     * A leaf keeps up to 20 entries. A full leaf below level 8 is subdivided and its
     * entries are moved into the children; entries crossing a midline stay in the node.
     */
    public boolean insertEntry(DoubleQuadTreeNode result, int oid, double dmin_x, double dmin_y, double dmax_x, double dmax_y) {
        boolean containedInCurrentNodeHorizontal;
        boolean containedInCurrentNodeVertical;
        double[] bounds = result.getBounds();
        double[] dMins = new double[4];
        dMins[0] = dmin_x;
        dMins[1] = dmin_y;
        dMins[2] = dmax_x;
        dMins[3] = dmax_y;
        // A rectangle not wholly inside this node's bounds, edges included, is refused with false
        // and nothing is stored; with bounds [0,0,100,100] a rectangle reaching x 101 is rejected.
        if (bounds[0] > dMins[0] || dMins[2] > bounds[2] || bounds[1] > dMins[1] || dMins[3] > bounds[3]) {
            return false;
        }
        // A node without a lower-left child is treated as a leaf, and with fewer than 20 entries
        // it simply appends.
        if (result.getLowerLeft() == null && result.getItems().size() < 20) {
            result.getItems().add(new DoubleQuadTreeNode.BoundsEntry(oid, dMins));
            return true;
        }
        // The else branch below is reached only for a leaf holding 20 or more entries at a level
        // under 8; every other case is handled inside this block.
        if (result.getLowerLeft() != null || result.getItems().size() < 20 || result.getLevel() >= 8) {
            // At level 8 or deeper a full leaf never splits, so its list grows past 20.
            if (result.getLowerLeft() == null && result.getItems().size() >= 20 && result.getLevel() >= 8) {
                result.getItems().add(new DoubleQuadTreeNode.BoundsEntry(oid, dMins));
                return true;
            } else if ((dMins[0] <= ((bounds[2] - bounds[0]) / 2.0d) + bounds[0] && ((bounds[2] - bounds[0]) / 2.0d) + bounds[0] <= dMins[2]) || (dMins[1] <= ((bounds[3] - bounds[1]) / 2.0d) + bounds[1] && ((bounds[3] - bounds[1]) / 2.0d) + bounds[1] <= dMins[3])) {
                result.getItems().add(new DoubleQuadTreeNode.BoundsEntry(oid, dMins));
                return true;
            } else {
                // Children are tried lower-left, upper-left, then upper-right, and lower-right
                // takes the rest without its own test; the recursive result is ignored, so this
                // branch reports true.
                if (result.getLowerLeft().getBounds()[0] <= dMins[0] && dMins[2] <= result.getLowerLeft().getBounds()[2] && result.getLowerLeft().getBounds()[1] <= dMins[1] && dMins[3] <= result.getLowerLeft().getBounds()[3]) {
                    insertEntry(result.getLowerLeft(), oid, dmin_x, dmin_y, dmax_x, dmax_y);
                } else if (result.getUpperLeft().getBounds()[0] <= dMins[0] && dMins[2] <= result.getUpperLeft().getBounds()[2] && result.getUpperLeft().getBounds()[1] <= dMins[1] && dMins[3] <= result.getUpperLeft().getBounds()[3]) {
                    insertEntry(result.getUpperLeft(), oid, dmin_x, dmin_y, dmax_x, dmax_y);
                } else if (result.getUpperRight().getBounds()[0] <= dMins[0] && dMins[2] <= result.getUpperRight().getBounds()[2] && result.getUpperRight().getBounds()[1] <= dMins[1] && dMins[3] <= result.getUpperRight().getBounds()[3]) {
                    insertEntry(result.getUpperRight(), oid, dmin_x, dmin_y, dmax_x, dmax_y);
                } else {
                    insertEntry(result.getLowerRight(), oid, dmin_x, dmin_y, dmax_x, dmax_y);
                }
                return true;
            }
        } else {
            // The new rectangle joins the list before subdivide, so a leaf holding 20 entries
            // gives len 21, and all of them are redistributed.
            Vector boundsNow = result.items;
            boundsNow.add(new DoubleQuadTreeNode.BoundsEntry(oid, dMins));
            int len = boundsNow.size();
            result.subdivide();
            DoubleQuadTreeNode nodeNow = result;
            Vector boundsLeftNow = new Vector();
            int i = 0;
            while (true) {
                int i2 = i;
                if (i2 >= len) {
                    break;
                }
                DoubleQuadTreeNode.BoundsEntry boundsNowNow = (DoubleQuadTreeNode.BoundsEntry) boundsNow.elementAt(i2);
                double[] boundsNowNowNow = boundsNowNow.bounds;
                if ((boundsNowNowNow[0] <= ((bounds[2] - bounds[0]) / 2.0d) + bounds[0] && ((bounds[2] - bounds[0]) / 2.0d) + bounds[0] <= boundsNowNowNow[2]) || (boundsNowNowNow[1] <= ((bounds[3] - bounds[1]) / 2.0d) + bounds[1] && ((bounds[3] - bounds[1]) / 2.0d) + bounds[1] <= boundsNowNowNow[3])) {
                    boundsLeftNow.add(boundsNowNow);
                } else {
                    // The flag chain puts each non-straddling rectangle into exactly one child,
                    // with lower-right only as a last resort; children get entries appended
                    // directly, with no count check or further split.
                    if (nodeNow.getLowerLeft().getBounds()[0] <= boundsNowNowNow[0] && boundsNowNowNow[2] <= nodeNow.getLowerLeft().getBounds()[2] && nodeNow.getLowerLeft().getBounds()[1] <= boundsNowNowNow[1] && boundsNowNowNow[3] <= nodeNow.getLowerLeft().getBounds()[3]) {
                        nodeNow.getLowerLeft().getItems().add(boundsNowNow);
                        containedInCurrentNodeVertical = true;
                    } else {
                        containedInCurrentNodeVertical = false;
                    }
                    if (containedInCurrentNodeVertical) {
                        containedInCurrentNodeHorizontal = containedInCurrentNodeVertical;
                    } else if (nodeNow.getUpperLeft().getBounds()[0] <= boundsNowNowNow[0] && boundsNowNowNow[2] <= nodeNow.getUpperLeft().getBounds()[2] && nodeNow.getUpperLeft().getBounds()[1] <= boundsNowNowNow[1] && boundsNowNowNow[3] <= nodeNow.getUpperLeft().getBounds()[3]) {
                        nodeNow.getUpperLeft().getItems().add(boundsNowNow);
                        containedInCurrentNodeHorizontal = true;
                    } else {
                        containedInCurrentNodeHorizontal = containedInCurrentNodeVertical;
                    }
                    if (containedInCurrentNodeHorizontal) {
                        containedInCurrentNodeVertical = containedInCurrentNodeHorizontal;
                    } else if (nodeNow.getUpperRight().getBounds()[0] <= boundsNowNowNow[0] && boundsNowNowNow[2] <= nodeNow.getUpperRight().getBounds()[2] && nodeNow.getUpperRight().getBounds()[1] <= boundsNowNowNow[1] && boundsNowNowNow[3] <= nodeNow.getUpperRight().getBounds()[3]) {
                        nodeNow.getUpperRight().getItems().add(boundsNowNow);
                        containedInCurrentNodeVertical = true;
                    } else {
                        containedInCurrentNodeVertical = containedInCurrentNodeHorizontal;
                    }
                    if (!containedInCurrentNodeVertical) {
                        nodeNow.getLowerRight().getItems().add(boundsNowNow);
                    }
                }
                i = i2 + 1;
            }
            // The node keeps only the straddlers; bounds here are still the pre-split bounds read
            // at the top.
            result.items = null;
            result.items = boundsLeftNow;
            return true;
        }
    }

    /**
     * Appends in the order lower-left subtree, upper-left subtree, the node, upper-right subtree,
     * lower-right subtree; a null node adds nothing.
     */
    void collectAllNodes(DoubleQuadTreeNode node, Vector result) {
        if (node != null) {
            collectAllNodes(node.lowerLeft, result);
            collectAllNodes(node.upperLeft, result);
            result.add(node);
            collectAllNodes(node.upperRight, result);
            collectAllNodes(node.lowerRight, result);
        }
    }
}
