package cn.braverex.ucmap;

/**
 * The OGC filter spatial operators a WFS query can use.
 */
public enum SpatialOperator {
	BBOX, Intersects, DWithin, Within, Contains, Crosses, Overlaps, Touches, Disjoint, Beyond, Equals
}
