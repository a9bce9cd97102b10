package cn.braverex.ucmap;

/**
 * The OGC filter comparisons; each comes under its filter element name and a short name.
 */
public enum ComparisonOperator {
	PropertyIsEqualTo, Equal, PropertyIsNotEqualTo, NotEqual, PropertyIsLessThan, Less,
	PropertyIsGreaterThan, Greater, PropertyIsLessThanOrEqualTo, LessOrEqual,
	PropertyIsGreaterThanOrEqualTo, GreaterOrEqual, PropertyIsLike, Like, PropertyIsBetween, Between,
	PropertyIsNull, IsNull
}
