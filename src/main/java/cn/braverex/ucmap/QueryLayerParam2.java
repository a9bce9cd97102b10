/*
 * Collects the query settings for one named layer: an attribute filter and a spatial filter, each
 * built up as a string of fes Filter Encoding XML, plus lists of field names to return and to sort
 * by. Callers open a logical group with a Begin method, append comparison or spatial elements with
 * the matching Insert method, then close the group with the End method of the same kind, so the
 * text grows strictly in call order. The two filter strings are kept separately and never mix. The
 * Insert methods return false and leave their string unchanged when a required argument is null or
 * the operator has no case.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Vector;

/**
 * 查询某一层的参数类，创建该类的对象，并调用成员方法施加要素查询条件，
 * 然后把该类的对象加入到QueryParam2对象中来查询多个层的要素
 */
public class QueryLayerParam2 {
	/**
	 * Set only by the constructor; there is no setter, so the layer name stays fixed for the life
	 * of the object.
	 */
	private String layerName;				//指定查询的层名称
	/**
	 * Starts empty. Every attribute Begin, End and Insert call appends to the end, so the final
	 * text is the concatenation of those calls in order, and nothing checks that the groups are
	 * balanced.
	 */
	private String attFilter = "";			//属性查询条件，调用成员方法生成
	/**
	 * Built the same way as attFilter, but only by the spatial methods.
	 */
	private String spatialFilter = "";		//空间查询条件，调用成员方法生成
	/**
	 * Holds field-name Strings in the order they were added; addReturnField skips null but keeps
	 * duplicates.
	 */
	private Vector returnFields = new Vector();				//返回要素的字段名称列表
	private Vector orderbyFields = new Vector();			//排序字段列表
	
	/**
	 * 构造QueryLayerParam2对象
	 * @param name 指定查询的层名称
	 */
	public QueryLayerParam2(String name) {
		layerName = name;
	}

	/**
	 * 定制属性查询条件开始，须和AttFilterEndAnd配对使用，请注意Filter xml的规范要求
	 * 例如 AttFilterBeginAnd();AttFilterInsert(...);AttFilterInsert(...);AttFilterEndAnd();
	 */
	public void AttFilterBeginAnd()
	{
		// Appends only an opening tag, so groups nest by call order: BeginOr, BeginAnd, two
		// inserts, EndAnd, one insert, EndOr gives an Or that holds an And plus a third
		// comparison.
		attFilter += "<fes:And>";
	}	
	/**
	 * 定制属性查询条件开始，须和AttFilterEndOr配对使用，请注意Filter xml的规范要求
	 * 例如 AttFilterBeginOr();AttFilterInsert(...);AttFilterInsert(...);AttFilterEndOr();
	 */
	public void AttFilterBeginOr()
	{
		attFilter += "<fes:Or>";
	}	
	/**
	 * 定制属性查询条件开始，须和AttFilterEndNot配对使用，请注意Filter xml的规范要求
	 * 例如 AttFilterBeginNot();AttFilterInsert(...);AttFilterInsert(...);AttFilterEndNot();
	 */
	public void AttFilterBeginNot()
	{
		// In Filter Encoding, fes:Not takes exactly one operand, so a single Insert or a single
		// group between BeginNot and EndNot is what keeps the result valid.
		attFilter += "<fes:Not>";
	}	
	/**
	 * 定制属性查询条件结束，须和AttFilterBeginAnd配对使用，请注意Filter xml的规范要求
	 * 例如 AttFilterBeginAnd();AttFilterInsert(...);AttFilterInsert(...);AttFilterEndAnd();
	 */
	public void AttFilterEndAnd()
	{
		attFilter += "</fes:And>";
	}
	/**
	 * 定制属性查询条件结束，须和AttFilterBeginOr配对使用，请注意Filter xml的规范要求
	 * 例如 AttFilterBeginOr();AttFilterInsert(...);AttFilterInsert(...);AttFilterEndOr();
	 */
	public void AttFilterEndOr()
	{
		attFilter += "</fes:Or>";
	}
	/**
	 * 定制属性查询条件结束，须和AttFilterBeginNot配对使用，请注意Filter xml的规范要求
	 * 例如 AttFilterBeginNot();AttFilterInsert(...);AttFilterInsert(...);AttFilterEndNot();
	 */
	public void AttFilterEndNot()
	{
		attFilter += "</fes:Not>";
	}
	
	/**
	 * 将单个属性查询条件加入到attFilter中，AttFilterInsert可以被调用多次，请注意Filter xml的规范要求
	 * @param propertyName 属性名称
	 * @param ope 操作符
	 * @param value 属性查询值
	 * @param upperValue 当操作符是PropertyIsBetween或Between时，该值有意义，表示区间的上边界值，否则设为null，下边界值由value传递
	 * @return 成功返回true
	 */
	public boolean AttFilterInsert(String propertyName, ComparisonOperator ope, String value, String upperValue)
	{
		String str;

		// Each comparison has two enum names, such as PropertyIsEqualTo and Equal, that fall
		// through to the same element; any other constant reaches default and returns false.
		switch (ope){
			case PropertyIsEqualTo:
			case Equal:
				// The null check runs before anything is formatted, so a false return appends
				// nothing; upperValue is ignored in this branch.
				if (propertyName == null || value == null)
					return false;
				// propertyName and value go into the element text exactly as given, so ("NAME",
				// "Park") becomes a ValueReference of NAME and a Literal of Park; text containing
				// XML special characters must already be escaped by the caller.
				str = String.format("<fes:PropertyIsEqualTo><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsEqualTo>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsNotEqualTo:
			case NotEqual:
				if (propertyName == null || value == null)
					return false;
				str = String.format("<fes:PropertyIsNotEqualTo><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsNotEqualTo>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsLessThan:
			case Less:
				if (propertyName == null || value == null)
					return false;
				str = String.format("<fes:PropertyIsLessThan><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsLessThan>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsGreaterThan:
			case Greater:
				if (propertyName == null || value == null)
					return false;
				str = String.format("<fes:PropertyIsGreaterThan><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsGreaterThan>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsLessThanOrEqualTo:
			case LessOrEqual:
				if (propertyName == null || value == null)
					return false;
				str = String.format("<fes:PropertyIsLessThanOrEqualTo><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsLessThanOrEqualTo>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsGreaterThanOrEqualTo:
			case GreaterOrEqual:
				if (propertyName == null || value == null)
					return false;
				str = String.format("<fes:PropertyIsGreaterThanOrEqualTo><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsGreaterThanOrEqualTo>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsLike:
			case Like:				
				if (propertyName == null || value == null)
					return false;
				// The pattern uses * for any run of characters, ? for one character and a
				// backslash as the escape. So value "Main*" matches "Main Street", and "A?"
				// matches "A1" but not "A12".
				str = String.format("<fes:PropertyIsLike wildCard=\"*\" singleChar=\"?\" escapeChar=\"\\\"><fes:ValueReference>%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsLike>",
									propertyName, value);
				attFilter += str;
				break;
			case PropertyIsNull:
			case IsNull:				
				// Only the property name is needed; value and upperValue are ignored, so callers
				// may pass null for both.
				if (propertyName == null)
					return false;
				str = String.format("<fes:PropertyIsNull><fes:ValueReference>%s</fes:ValueReference></fes:PropertyIsNull>",
									propertyName);
				attFilter += str;
				break;
			case PropertyIsBetween:
			case Between:				
				// All three strings are required. value becomes LowerBoundary and upperValue
				// becomes UpperBoundary, so ("POP", Between, "100", "500") selects 100 to 500
				// inclusive; the order of the two bounds is not checked.
				if (propertyName == null || value == null || upperValue == null)
					return false;
				str = String.format("<fes:PropertyIsBetween><fes:ValueReference>%s</fes:ValueReference><fes:LowerBoundary>%s</fes:LowerBoundary><fes:UpperBoundary>%s</fes:UpperBoundary></fes:PropertyIsBetween>",
									propertyName, value, upperValue);
				attFilter += str;
				break;
		default:
			return false;
	}
		// Reached only after exactly one element has been appended.
		return true;
	}
	
	/**
	 * 开始定制空间查询条件，须和SpatialFilterEndAnd配对使用，请注意Filter xml的规范要求
	 * 例如 SpatialFilterBeginAnd();SpatialFilterInsert(...);SpatialFilterInsert(...);SpatialFilterEndAnd();
	 */
	public void SpatialFilterBeginAnd()
	{
		spatialFilter += "<fes:And>";
	}
	
	/**
	 * 开始定制空间查询条件，须和SpatialFilterEndOr配对使用，请注意Filter xml的规范要求
	 * 例如 SpatialFilterBeginOr();SpatialFilterInsert(...);SpatialFilterInsert(...);SpatialFilterEndOr();
	 */
	public void SpatialFilterBeginOr()
	{
		spatialFilter += "<fes:Or>";
	}
	
	/**
	 * 开始定制空间查询条件，须和SpatialFilterEndNot配对使用，请注意Filter xml的规范要求
	 * 例如 SpatialFilterBeginNot();SpatialFilterInsert(...);SpatialFilterInsert(...);SpatialFilterEndNot();
	 */
	public void SpatialFilterBeginNot()
	{
		spatialFilter += "<fes:Not>";
	}
	
	/**
	 * 结束定制空间查询条件，须和SpatialFilterBeginAnd配对使用，请注意Filter xml的规范要求
	 * 例如 SpatialFilterBeginAnd();SpatialFilterInsert(...);SpatialFilterInsert(...);SpatialFilterEndAnd();
	 */
	public void SpatialFilterEndAnd()
	{
		spatialFilter += "</fes:And>";
	}

	/**
	 * 结束定制空间查询条件，须和SpatialFilterBeginOr配对使用，请注意Filter xml的规范要求
	 * 例如 SpatialFilterBeginOr();SpatialFilterInsert(...);SpatialFilterInsert(...);SpatialFilterEndOr();
	 */
	public void SpatialFilterEndOr()
	{
		spatialFilter += "</fes:Or>";
	}
	
	/**
	 * 结束定制空间查询条件，须和SpatialFilterBeginNot配对使用，请注意Filter xml的规范要求
	 * 例如 SpatialFilterBeginNot();SpatialFilterInsert(...);SpatialFilterInsert(...);SpatialFilterEndNot();
	 */
	public void SpatialFilterEndNot()
	{
		spatialFilter += "</fes:Not>";
	}
	
	/**
	 * 将单个空间查询条件加入到spatialFilter中，SpatialFilterInsert可以被调用多次，请注意Filter xml规范要求
	 * @param spatialOp 空间查询操作符
	 * @param geom 查询图形，当操作符为 BBOX 时geom为null，其它情况都不为null
	 * @param envelope 查询范围，当操作符为BBOX时有效，否则为null
	 * @param distance 距离（米），当操作符为DWithin或Beyond时有效
	 * @param geoPropName 几何字段名称
	 * @param srsName 地理坐标系名称，推荐使用URN的写法，例如 "urn:ogc:def:crs:EPSG::4326"
	 * @param precise geometry对象转化为gml字符串时的浮点数精度
	 * @param flipAxis 是否调换xy坐标轴，同时用于geometry对象转化为gml字符串和BBOX的
	 *                 lowerCorner和upperCorner标签
	 * @return 成功返回true
	 */
	public boolean SpatialFilterInsert(SpatialOperator spatialOp, IGeometry geom,
			IEnvelope envelope, float distance, String geoPropName, String srsName, int precise, boolean flipAxis)
	{
		String str;
		
		// Checked for every operator before the switch, so a missing field name or CRS rejects
		// even a BBOX call and leaves spatialFilter unchanged.
		if (geoPropName == null || srsName == null)
			return false;
		
		switch (spatialOp)
		{
	//		<fes:BBOX><fes:ValueReference>SHAPE</fes:ValueReference><gml:Envelope srsName="urn:ogc:def:crs:EPSG::4326"><gml:lowerCorner>-106.0 45.5</gml:lowerCorner><gml:upperCorner>-87.0 50.0</gml:upperCorner></gml:Envelope></fes:BBOX>		
		case BBOX:
			// BBOX reads only envelope; geom, distance and precise play no part in this branch.
			if (envelope == null)
				return false;
			// %f always prints six decimals, whatever precise is. With x from -106 to -87 and y
			// from 45.5 to 50, the unflipped lowerCorner is "-106.000000 45.500000"; flipAxis
			// swaps each pair to "45.500000 -106.000000", the y-first order that CRS URNs such as
			// EPSG 4326 define.
			if (!flipAxis)
				str = String.format("<fes:BBOX><fes:ValueReference>%s</fes:ValueReference>"+
						"<gml:Envelope srsName=\"%s\"><gml:lowerCorner>%f %f</gml:lowerCorner>"+
						"<gml:upperCorner>%f %f</gml:upperCorner></gml:Envelope></fes:BBOX>", 
						geoPropName, srsName, envelope.getXMin(), envelope.getYMin(), 
						envelope.getXMax(), envelope.getYMax());
			else
				str = String.format("<fes:BBOX><fes:ValueReference>%s</fes:ValueReference>"+
						"<gml:Envelope srsName=\"%s\"><gml:lowerCorner>%f %f</gml:lowerCorner>"+
						"<gml:upperCorner>%f %f</gml:upperCorner></gml:Envelope></fes:BBOX>", 
						geoPropName, srsName, envelope.getYMin(), envelope.getXMin(), 
						envelope.getYMax(), envelope.getXMax());
			
			spatialFilter += str;
			break;
		// Beyond and DWithin are the only branches that write distance. It is printed with %f and
		// units "m", so 250 becomes a Distance element with the text 250.000000.
		case Beyond:
			if (geom == null)
				return false;
			// The geometry is converted to a GML 3 fragment using the same srsName, precise and
			// flipAxis, and the fragment is placed right after the ValueReference as the second
			// operand.
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Beyond><fes:ValueReference>%s</fes:ValueReference>"+
					"%s<fes:Distance units=\"m\">%f</fes:Distance></fes:Beyond>", geoPropName, str, distance);
			
			spatialFilter += str;
			break;
		// Contains through Within differ only in the element name: each requires geom, converts it
		// the same way and ignores distance.
		case Contains:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Contains><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Contains>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case Crosses:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Crosses><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Crosses>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case DWithin:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:DWithin><fes:ValueReference>%s</fes:ValueReference>"+
					"%s<fes:Distance units=\"m\">%f</fes:Distance></fes:DWithin>", geoPropName, str, distance);
			
			spatialFilter += str;
			break;
		case Disjoint:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Disjoint><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Disjoint>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case Equals:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Equals><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Equals>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case Intersects:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Intersects><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Intersects>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case Overlaps:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Overlaps><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Overlaps>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case Touches:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Touches><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Touches>", geoPropName, str);
			
			spatialFilter += str;
			break;
		case Within:
			if (geom == null)
				return false;
			str = GMLWriter.toGML3(geom, srsName, precise, flipAxis);
			str = String.format("<fes:Within><fes:ValueReference>%s</fes:ValueReference>"+
					"%s</fes:Within>", geoPropName, str);
			
			spatialFilter += str;
			break;
		// Any operator without a case returns false and appends nothing.
		default:
			return false;
		}
		
		return true;
	}
	
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Replaces the whole attribute string and discards anything the Begin, Insert and End calls
	 * have built; later calls append to the new value.
	 */
	public void setAttFilter(String attFilter) {
		this.attFilter = attFilter;
	}

	/**
	 * Replaces the whole spatial string in the same way as setAttFilter.
	 */
	public void setSpatialFilter(String spatialFilter) {
		this.spatialFilter = spatialFilter;
	}

	public String getAttFilter() {
		return attFilter;
	}

	public String getSpatialFilter() {
		return spatialFilter;
	}

	/**
	 * Returns the internal Vector itself, so changes made through it alter this object's list
	 * directly.
	 */
	public Vector getReturnFields() {
		return returnFields;
	}

	/**
	 * Also returns the live internal list, so sort fields added through it count the same as those
	 * added with addOrderbyField.
	 */
	public Vector getOrderbyFields() {
		return orderbyFields;
	}
	/**
	 * 添加返回字段
	 * @param field 字段名称，null时忽略
	 */
	public void addReturnField(String field) {
		// A null name is dropped silently; no return value or error tells the caller.
		if (field != null) {
			returnFields.addElement(field);
		}
	}
	/**
	 * 添加排序字段
	 * @param field 字段名称，null时忽略
	 */
	public void addOrderbyField(String field) {
		// The sort order follows the order of the calls, so the first field added is the first one
		// stored.
		if (field != null) {
			orderbyFields.addElement(field);
		}
	}
}
