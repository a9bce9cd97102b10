/*
 * Keeps one table's features in a float-bounded quadtree and finds them again by oid, by feature
 * or by area. insertFeature places a feature by its envelope, or by its point coordinates when the
 * shape has no envelope, under the same split rules as the entry tree: straddlers stay, the rest
 * go to the one child containing them, and a full leaf under level 8 splits. Each successful
 * insertion reports the changed node to this table's ShapeCache, through updateNodeData for an
 * append or saveIndex after a split. The finders build node lists with the collect methods and
 * return the first node holding a matching oid; findNodeByOid also records the item's position for
 * getFeatureIndex.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.util.Vector;

final class FeatureQuadTree extends QuadTreeNode {
    /**
     * Selects the ShapeCache instance that is told about changed nodes.
     */
    private int tableId;
    /**
     * Position, within the found node's items, of the last match from findNodeByOid; the other
     * finders leave it unchanged.
     */
    private int featureIndex;

    FeatureQuadTree(int tableId, float pfExtent[], byte quadkey[]) {
        super(0, pfExtent, quadkey, (byte) 0);
        this.tableId = tableId;
    }

    /*
     * A leaf keeps up to 20 features. A full leaf below level 8 is subdivided and its
     * features are moved into the children; features crossing a midline stay in the node.
     */
    public boolean insertFeature(QuadTreeNode result, IFeature feature) {
        Vector vector;
        boolean containedInCurrentNodeHorizontal;
        boolean containedInCurrentNodeVertical;
        float[] bounds = result.getBounds();
        double[] dMins = new double[4];
        // A feature without an envelope is read as a point, giving a zero-size box with min equal
        // to max; a non-point shape here fails the cast with ClassCastException.
        IEnvelope env = feature.getShape().getEnvelope();
        if (env != null) {
            dMins[0] = env.getXMin();
            dMins[1] = env.getYMin();
            dMins[2] = env.getXMax();
            dMins[3] = env.getYMax();
        } else {
            dMins[0] = ((IPoint) feature.getShape()).getX();
            dMins[1] = ((IPoint) feature.getShape()).getY();
            dMins[2] = ((IPoint) feature.getShape()).getX();
            dMins[3] = ((IPoint) feature.getShape()).getY();
        }
        // Float bounds are widened for comparison with the double coordinates; a feature not
        // wholly inside, edges included, returns false and nothing is stored or cached.
        if (bounds[0] > dMins[0] || dMins[2] > bounds[2] || bounds[1] > dMins[1] || dMins[3] > bounds[3]) {
            return false;
        }
        if (result.getLowerLeft() == null && result.items.size() < 20) {
            result.items.add(feature);
            // Every plain append is followed by updateNodeData on the node whose items changed.
            ShapeCache.getInstance(this.tableId).updateNodeData(result);
            return true;
        }
        if (result.getLowerLeft() != null || result.items.size() < 20 || result.getLevel() >= 8) {
            // At level 8 or deeper a full leaf keeps growing instead of splitting.
            if (result.getLowerLeft() == null && result.items.size() >= 20 && result.getLevel() >= 8) {
                result.items.add(feature);
                ShapeCache.getInstance(this.tableId).updateNodeData(result);
                return true;
            } else if ((dMins[0] <= ((bounds[2] - bounds[0]) / 2.0f) + bounds[0] && ((bounds[2] - bounds[0]) / 2.0f) + bounds[0] <= dMins[2]) || (dMins[1] <= ((bounds[3] - bounds[1]) / 2.0f) + bounds[1] && ((bounds[3] - bounds[1]) / 2.0f) + bounds[1] <= dMins[3])) {
                result.items.add(feature);
                ShapeCache.getInstance(this.tableId).updateNodeData(result);
                return true;
            } else {
                // Lower-right is the fallback with no containment test of its own, and this branch
                // returns true whatever the recursive call returned.
                if (result.getLowerLeft().getBounds()[0] <= dMins[0] && dMins[2] <= result.getLowerLeft().getBounds()[2] && result.getLowerLeft().getBounds()[1] <= dMins[1] && dMins[3] <= result.getLowerLeft().getBounds()[3]) {
                    insertFeature(result.getLowerLeft(), feature);
                } else if (result.getUpperLeft().getBounds()[0] <= dMins[0] && dMins[2] <= result.getUpperLeft().getBounds()[2] && result.getUpperLeft().getBounds()[1] <= dMins[1] && dMins[3] <= result.getUpperLeft().getBounds()[3]) {
                    insertFeature(result.getUpperLeft(), feature);
                } else if (result.getUpperRight().getBounds()[0] <= dMins[0] && dMins[2] <= result.getUpperRight().getBounds()[2] && result.getUpperRight().getBounds()[1] <= dMins[1] && dMins[3] <= result.getUpperRight().getBounds()[3]) {
                    insertFeature(result.getUpperRight(), feature);
                } else {
                    insertFeature(result.getLowerRight(), feature);
                }
                return true;
            }
        } else {
            // Only a full leaf under level 8 gets here; the new feature is appended first, so 20
            // stored features give len 21 to redistribute.
            vector = result.items;
            vector.add(feature);
            int len = vector.size();
            result.subdivide();
            Vector nodesNow = new Vector();
            QuadTreeNode node = result;
            int i = 0;
            while (true) {
                int i2 = i;
                if (i2 >= len) {
                    break;
                }
                IFeature featureNow = (IFeature) vector.elementAt(i2);
                // Each stored feature's box is rebuilt from its shape the same way as for the
                // inserted one.
                double[] bbs = new double[4];
                IEnvelope env2 = featureNow.getShape().getEnvelope();
                if (env2 != null) {
                    bbs[0] = env2.getXMin();
                    bbs[1] = env2.getYMin();
                    bbs[2] = env2.getXMax();
                    bbs[3] = env2.getYMax();
                } else {
                    bbs[0] = ((IPoint) featureNow.getShape()).getX();
                    bbs[1] = ((IPoint) featureNow.getShape()).getY();
                    bbs[2] = ((IPoint) featureNow.getShape()).getX();
                    bbs[3] = ((IPoint) featureNow.getShape()).getY();
                }
                if ((bbs[0] <= ((bounds[2] - bounds[0]) / 2.0f) + bounds[0] && ((bounds[2] - bounds[0]) / 2.0f) + bounds[0] <= bbs[2]) || (bbs[1] <= ((bounds[3] - bounds[1]) / 2.0f) + bounds[1] && ((bounds[3] - bounds[1]) / 2.0f) + bounds[1] <= bbs[3])) {
                    nodesNow.add(featureNow);
                } else {
                    // The flags stop at the first child that accepts the feature, so each
                    // non-straddler goes into exactly one child's items, added directly with no
                    // size check or further split.
                    if (node.getLowerLeft().getBounds()[0] <= bbs[0] && bbs[2] <= node.getLowerLeft().getBounds()[2] && node.getLowerLeft().getBounds()[1] <= bbs[1] && bbs[3] <= node.getLowerLeft().getBounds()[3]) {
                        node.getLowerLeft().items.add(featureNow);
                        containedInCurrentNodeVertical = true;
                    } else {
                        containedInCurrentNodeVertical = false;
                    }
                    if (containedInCurrentNodeVertical) {
                        containedInCurrentNodeHorizontal = containedInCurrentNodeVertical;
                    } else if (node.getUpperLeft().getBounds()[0] <= bbs[0] && bbs[2] <= node.getUpperLeft().getBounds()[2] && node.getUpperLeft().getBounds()[1] <= bbs[1] && bbs[3] <= node.getUpperLeft().getBounds()[3]) {
                        node.getUpperLeft().items.add(featureNow);
                        containedInCurrentNodeHorizontal = true;
                    } else {
                        containedInCurrentNodeHorizontal = containedInCurrentNodeVertical;
                    }
                    if (containedInCurrentNodeHorizontal) {
                        containedInCurrentNodeVertical = containedInCurrentNodeHorizontal;
                    } else if (node.getUpperRight().getBounds()[0] <= bbs[0] && bbs[2] <= node.getUpperRight().getBounds()[2] && node.getUpperRight().getBounds()[1] <= bbs[1] && bbs[3] <= node.getUpperRight().getBounds()[3]) {
                        node.getUpperRight().items.add(featureNow);
                        containedInCurrentNodeVertical = true;
                    } else {
                        containedInCurrentNodeVertical = containedInCurrentNodeHorizontal;
                    }
                    if (!containedInCurrentNodeVertical) {
                        node.getLowerRight().items.add(featureNow);
                    }
                }
                i = i2 + 1;
            }
            // After the loop the node's items are only the features touching a midline.
            result.items = null;
            result.items = nodesNow;
            // A split reports the parent through saveIndex rather than updateNodeData; the
            // children filled above are not passed to ShapeCache separately here.
            ShapeCache.getInstance(this.tableId).saveIndex(result);
            return true;
        }
    }

    /**
     * Meaningful only after findNodeByOid has returned a node; a failed search leaves the earlier
     * value.
     */
    public int getFeatureIndex() {
        return this.featureIndex;
    }

    /**
     * Flattens the whole tree in collectAllNodes order and scans every node's items for the oid.
     * The first hit sets featureIndex and returns its node; no hit returns null. Unlike the
     * envelope-based finders, this can touch every item in the tree.
     */
    public QuadTreeNode findNodeByOid(int oid) {
        boolean find = false;
        Vector result = new Vector();
        collectAllNodes(this, result);
        QuadTreeNode node = null;
        int size = result.size();
        for (int i = 0; i < size; i++) {
            node = (QuadTreeNode) result.elementAt(i);
            if (node.items != null && node.items.size() != 0) {
                int s = node.items.size();
                for (int j = 0; j < s; j++) {
                    if (((IFeature) node.items.get(j)).getOid() == oid) {
                        this.featureIndex = j;
                        find = true;
                        break;
                    }
                }
                if (find) {
                    break;
                }
            }
        }
        if (find) {
            return node;
        }
        return null;
    }

    /**
     * A null envelope returns null at once. Otherwise only nodes touching the envelope are
     * searched, each parent before its children, and the first node whose items hold the oid is
     * returned; featureIndex is not updated.
     */
    public QuadTreeNode findNodeByOidInEnvelope(IEnvelope env, int oid) {
        double[] bs = new double[4];
        if (env != null) {
            bs[0] = env.getXMin();
            bs[1] = env.getYMin();
            bs[2] = env.getXMax();
            bs[3] = env.getYMax();
            Vector result = new Vector();
            collectIntersectingNodes(this, bs, result);
            int size = result.size();
            for (int i = 0; i < size; i++) {
                QuadTreeNode node = (QuadTreeNode) result.elementAt(i);
                if (node.items != null && node.items.size() != 0) {
                    boolean find = false;
                    int s = node.items.size();
                    for (int j = 0; j < s; j++) {
                        if (((IFeature) node.items.get(j)).getOid() == oid) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        return node;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds the feature's box as insertFeature does and searches only the nodes touching it, so a
     * feature kept at an ancestor is found before any descendant is checked; items are matched by
     * oid alone.
     */
    public QuadTreeNode findNodeByFeature(IFeature feature) {
        double[] dMins = new double[4];
        IEnvelope env = feature.getShape().getEnvelope();
        if (env != null) {
            dMins[0] = env.getXMin();
            dMins[1] = env.getYMin();
            dMins[2] = env.getXMax();
            dMins[3] = env.getYMax();
        } else {
            dMins[0] = ((IPoint) feature.getShape()).getX();
            dMins[1] = ((IPoint) feature.getShape()).getY();
            dMins[2] = ((IPoint) feature.getShape()).getX();
            dMins[3] = ((IPoint) feature.getShape()).getY();
        }
        Vector result = new Vector();
        collectIntersectingNodes(this, dMins, result);
        int size = result.size();
        for (int i = 0; i < size; i++) {
            QuadTreeNode node = (QuadTreeNode) result.elementAt(i);
            if (node.items != null && node.items.size() != 0) {
                boolean find = false;
                int s = node.items.size();
                for (int j = 0; j < s; j++) {
                    if (((IFeature) node.items.get(j)).getOid() == feature.getOid()) {
                        find = true;
                        break;
                    }
                }
                if (find) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Gathers nodes whose bounds touch dMins, with shared edges counting as touching. Each goes
     * into resultInside when it lies wholly within envs, otherwise into result. With envs
     * [0,0,100,100], a node [0,0,50,50] goes to resultInside and a node [50,50,150,150] to result.
     * Children are visited only when lowerLeft exists, each only if it touches dMins.
     */
    public void collectOverlappingNodes(QuadTreeNode node, double[] dMins, Vector result, double[] envs, Vector resultInside) {
        QuadTreeNode quadTreeNode = node;
        float[] bounds = node.bounds;
        if (dMins[2] < bounds[0] || dMins[0] > bounds[2] || dMins[3] < bounds[1] || dMins[1] > bounds[3]) {
            return;
        }
        if (bounds[0] >= envs[0] && bounds[1] >= envs[1] && bounds[2] <= envs[2] && bounds[3] <= envs[3]) {
            resultInside.addElement(quadTreeNode);
        } else {
            result.addElement(quadTreeNode);
        }
        if (node.lowerLeft == null) {
            return;
        }
        if (dMins[2] >= node.lowerLeft.bounds[0] && dMins[0] <= node.lowerLeft.bounds[2] && dMins[3] >= node.lowerLeft.bounds[1] && dMins[1] <= node.lowerLeft.bounds[3]) {
            collectOverlappingNodes(node.lowerLeft, dMins, result, envs, resultInside);
        }
        if (dMins[2] >= node.upperLeft.bounds[0] && dMins[0] <= node.upperLeft.bounds[2] && dMins[3] >= node.upperLeft.bounds[1] && dMins[1] <= node.upperLeft.bounds[3]) {
            collectOverlappingNodes(node.upperLeft, dMins, result, envs, resultInside);
        }
        if (dMins[2] >= node.upperRight.bounds[0] && dMins[0] <= node.upperRight.bounds[2] && dMins[3] >= node.upperRight.bounds[1] && dMins[1] <= node.upperRight.bounds[3]) {
            collectOverlappingNodes(node.upperRight, dMins, result, envs, resultInside);
        }
        if (dMins[2] >= node.lowerRight.bounds[0] && dMins[0] <= node.lowerRight.bounds[2] && dMins[3] >= node.lowerRight.bounds[1] && dMins[1] <= node.lowerRight.bounds[3]) {
            collectOverlappingNodes(node.lowerRight, dMins, result, envs, resultInside);
        }
    }

    /**
     * Adds every node whose bounds touch dMins, each parent before its children, children in the
     * order lower-left, upper-left, upper-right, lower-right. The final early return is the same
     * overlap test inverted, so lower-right is entered under the same rule.
     */
    public void collectIntersectingNodes(QuadTreeNode node, double[] dMins, Vector result) {
        QuadTreeNode quadTreeNode = node;
        float[] bounds = node.bounds;
        if (dMins[2] < bounds[0] || dMins[0] > bounds[2] || dMins[3] < bounds[1] || dMins[1] > bounds[3]) {
            return;
        }
        result.addElement(quadTreeNode);
        if (node.lowerLeft == null) {
            return;
        }
        if (dMins[2] >= node.lowerLeft.bounds[0] && dMins[0] <= node.lowerLeft.bounds[2] && dMins[3] >= node.lowerLeft.bounds[1] && dMins[1] <= node.lowerLeft.bounds[3]) {
            collectIntersectingNodes(node.lowerLeft, dMins, result);
        }
        if (dMins[2] >= node.upperLeft.bounds[0] && dMins[0] <= node.upperLeft.bounds[2] && dMins[3] >= node.upperLeft.bounds[1] && dMins[1] <= node.upperLeft.bounds[3]) {
            collectIntersectingNodes(node.upperLeft, dMins, result);
        }
        if (dMins[2] >= node.upperRight.bounds[0] && dMins[0] <= node.upperRight.bounds[2] && dMins[3] >= node.upperRight.bounds[1] && dMins[1] <= node.upperRight.bounds[3]) {
            collectIntersectingNodes(node.upperRight, dMins, result);
        }
        if (dMins[2] < node.lowerRight.bounds[0] || dMins[0] > node.lowerRight.bounds[2] || dMins[3] < node.lowerRight.bounds[1] || dMins[1] > node.lowerRight.bounds[3]) {
            return;
        }
        collectIntersectingNodes(node.lowerRight, dMins, result);
    }

    /**
     * Same walk as the entry tree: lower-left, upper-left, the node, upper-right, lower-right.
     */
    private void collectAllNodes(QuadTreeNode node, Vector result) {
        if (node != null) {
            collectAllNodes(node.getLowerLeft(), result);
            collectAllNodes(node.upperLeft, result);
            result.add(node);
            collectAllNodes(node.upperRight, result);
            collectAllNodes(node.lowerRight, result);
        }
    }

    /**
     * Tests the feature's box against this root's own bounds, edges included; a shape without an
     * envelope must be a Point for the casts to succeed.
     */
    public boolean isFeatureWithinBounds(IFeature feature) {
        double[] dMins = new double[4];
        boolean result = false;
        IEnvelope env = feature.getShape().getEnvelope();
        if (env != null) {
            dMins[0] = env.getXMin();
            dMins[1] = env.getYMin();
            dMins[2] = env.getXMax();
            dMins[3] = env.getYMax();
        } else {
            dMins[0] = ((Point) feature.getShape()).getX();
            dMins[1] = ((Point) feature.getShape()).getY();
            dMins[2] = ((Point) feature.getShape()).getX();
            dMins[3] = ((Point) feature.getShape()).getY();
        }
        if (dMins[0] >= this.bounds[0] && dMins[1] >= this.bounds[1] && dMins[2] <= this.bounds[2] && dMins[3] <= this.bounds[3]) {
            result = true;
        }
        return result;
    }
}
