/*
 * Finds every node of a simple float-bounded quadtree whose bounds touch a query rectangle ordered
 * min x, min y, max x, max y.
 */
package cn.braverex.gridgis.shapefile;

import java.util.Vector;

final class QuadNodeSearch extends SimpleQuadTreeNode {
    QuadNodeSearch(float pfExtent[]) {
        super(0, pfExtent, (byte) 0);
    }

    /**
     * Recursion stops at a node without a lower-left child; otherwise the children are tried
     * lower-left, upper-left, upper-right, lower-right, each entered only if it touches dMins,
     * edges included. For dMins [60,60,70,70], a child spanning x 0..50 is skipped. Nodes are
     * appended parent first to the caller's Vector, which is not cleared.
     */
    public void collectIntersectingNodes(SimpleQuadTreeNode node, double[] dMins, Vector result) {
        SimpleQuadTreeNode quadTreeNode = node;
        float[] bounds = node.getBounds();
        if (dMins[2] < bounds[0] || dMins[0] > bounds[2] || dMins[3] < bounds[1] || dMins[1] > bounds[3]) {
            return;
        }
        result.addElement(quadTreeNode);
        if (node.getLowerLeft() == null) {
            return;
        }
        if (dMins[2] >= node.getLowerLeft().getBounds()[0] && dMins[0] <= node.getLowerLeft().getBounds()[2] && dMins[3] >= node.getLowerLeft().getBounds()[1] && dMins[1] <= node.getLowerLeft().getBounds()[3]) {
            collectIntersectingNodes(node.getLowerLeft(), dMins, result);
        }
        if (dMins[2] >= node.getUpperLeft().getBounds()[0] && dMins[0] <= node.getUpperLeft().getBounds()[2] && dMins[3] >= node.getUpperLeft().getBounds()[1] && dMins[1] <= node.getUpperLeft().getBounds()[3]) {
            collectIntersectingNodes(node.getUpperLeft(), dMins, result);
        }
        if (dMins[2] >= node.getUpperRight().getBounds()[0] && dMins[0] <= node.getUpperRight().getBounds()[2] && dMins[3] >= node.getUpperRight().getBounds()[1] && dMins[1] <= node.getUpperRight().getBounds()[3]) {
            collectIntersectingNodes(node.getUpperRight(), dMins, result);
        }
        if (dMins[2] < node.getLowerRight().getBounds()[0] || dMins[0] > node.getLowerRight().getBounds()[2] || dMins[3] < node.getLowerRight().getBounds()[1] || dMins[1] > node.getLowerRight().getBounds()[3]) {
            return;
        }
        collectIntersectingNodes(node.getLowerRight(), dMins, result);
    }
}
