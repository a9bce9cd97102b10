/*
 * Builds OGC filter XML for one named layer by appending fragments to two strings, one for spatial
 * and one for attribute predicates. The Begin and End methods wrap later inserts in And, Or or
 * Not, so callers must call them in matching pairs around the predicates they group; nothing
 * checks the balance. Each Insert method checks its arguments, formats one operator element,
 * appends it and returns true, or returns false and leaves the string unchanged. Return and
 * order-by field names are collected separately, and setters replace the built text outright.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Locale;
import java.util.Vector;

public class QueryLayerParam {
	
	/**
	 * The getters return these live Vectors, so elements a caller adds through them land in this
	 * object's lists.
	 */
	private Vector returnFields = new Vector();
	private Vector orderbyFields = new Vector();
	
	private String layerName;
	/**
	 * Both filters start empty and get no enclosing ogc:Filter element here; fragments are just
	 * concatenated.
	 */
	private String attFilter = "";
	private String spatialFilter = "";
	
	public QueryLayerParam(String layerName)
	{
		this.layerName = layerName;
	}
	
	/**
	 * For example BeginAnd, two inserts A and B, then EndAnd give "<ogc:And>AB</ogc:And>".
	 */
	public void SpatialFilterBeginAnd()
	{
		spatialFilter += "<ogc:And>";
	}
	
	public void SpatialFilterEndAnd()
	{
		spatialFilter += "</ogc:And>";
	}
	
	public void SpatialFilterBeginOr()
	{
		spatialFilter += "<ogc:Or>";
	}
	
	public void SpatialFilterEndOr()
	{
		spatialFilter += "</ogc:Or>";
	}
	
	public void SpatialFilterBeginNot()
	{
		spatialFilter += "<ogc:Not>";
	}
	
	public void SpatialFilterEndNot()
	{
		spatialFilter += "</ogc:Not>";
	}
	
	/**
	 * Returns false when attri or sref is null or the needed shape is null; BBOX uses only rect,
	 * every other operator needs geom, which GMLWriter.toGML3 writes using sref, precision and
	 * swap. distance is used only by DWithin and Beyond.
	 */
	public boolean SpatialFilterInsert(SpatialOperator op, IGeometry geom, IEnvelope rect, float distance, String attri, String sref, int precision, boolean swap)
	{
		if (attri == null || sref == null)
			return false;
		
		String tmpStr;
		switch (op)
		{
		case BBOX:
			{
				if (rect == null)
					return false;
				// Locale.US keeps the decimal point a dot, and %f prints six decimals. With swap
				// each corner lists Y before X: x 116 to 117 and y 39 to 40 give lowerCorner
				// "39.000000 116.000000".
				if (!swap)
					tmpStr = String.format(Locale.US, "<ogc:BBOX><ogc:PropertyName>%s</ogc:PropertyName><gml:Envelope srsName=\"%s\"><gml:lowerCorner>%f %f</gml:lowerCorner><gml:upperCorner>%f %f</gml:upperCorner></gml:Envelope></ogc:BBOX>", attri, sref, rect.getXMin(),rect.getYMin(),rect.getXMax(),rect.getYMax());
				else
					tmpStr = String.format(Locale.US, "<ogc:BBOX><ogc:PropertyName>%s</ogc:PropertyName><gml:Envelope srsName=\"%s\"><gml:lowerCorner>%f %f</gml:lowerCorner><gml:upperCorner>%f %f</gml:upperCorner></gml:Envelope></ogc:BBOX>", attri, sref, rect.getYMin(),rect.getXMin(),rect.getYMax(),rect.getXMax());
			}
			break;
		case Intersects:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				// No locale is passed here because only strings are substituted, so the output
				// does not depend on the default locale.
				tmpStr = String.format("<ogc:Intersects><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Intersects>", attri, gml);
			}
			break;
		case DWithin:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				// The distance is written in metres with six decimals, e.g. 150.5 becomes
				// "150.500000".
				tmpStr = String.format(Locale.US, "<ogc:DWithin><ogc:PropertyName>%s</ogc:PropertyName>%s<ogc:Distance units=\"m\">%f</ogc:Distance></ogc:DWithin>", attri, gml, distance);}
			break;
		case Within:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Within><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Within>", attri, gml);
			}
			break;
		case Contains:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Contains><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Contains>", attri, gml);
			}
			break;
		case Crosses:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Crosses><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Crosses>", attri, gml);
			}
			break;
		case Overlaps:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Overlaps><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Overlaps>", attri, gml);
			}
			break;
		case Touches:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Touches><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Touches>", attri, gml);
			}
			break;
		case Disjoint:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Disjoint><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Disjoint>", attri, gml);
			}
			break;
		case Beyond:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format(Locale.US, "<ogc:Beyond><ogc:PropertyName>%s</ogc:PropertyName>%s<ogc:Distance units=\"m\">%f</ogc:Distance></ogc:Beyond>", attri, gml, distance);
			}
			break;
		case Equals:
			{
				if (geom == null)
					return false;
				String gml = GMLWriter.toGML3(geom, sref, precision, swap);
				tmpStr = String.format("<ogc:Equals><ogc:PropertyName>%s</ogc:PropertyName>%s</ogc:Equals>", attri, gml);
			}
			break;
		// Operators without a case here are rejected and spatialFilter stays as it was.
		default:
			return false;
		}
		spatialFilter += tmpStr;
		return true;
	}

	public void AttFilterBeginAnd()
	{
		attFilter += "<ogc:And>";
	}
	
	public void AttFilterEndAnd()
	{
		attFilter += "</ogc:And>";
	}
	
	public void AttFilterBeginOr()
	{
		attFilter += "<ogc:Or>";
	}
	
	public void AttFilterEndOr()
	{
		attFilter += "</ogc:Or>";
	}
	
	public void AttFilterBeginNot()
	{
		attFilter += "<ogc:Not>";
	}
	
	public void AttFilterEndNot()
	{
		attFilter += "</ogc:Not>";
	}
	
	/**
	 * Each operator has two enum constants that produce the same element; field and value are
	 * required except for IsNull, and Between also needs upper.
	 */
	public boolean AttFilterInsert(String field, ComparisonOperator op, String value, String upper)
	{
		String tmpStr;
		switch (op)
		{
		case PropertyIsEqualTo: 
		case Equal: 
			{
				if (field == null || value == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsEqualTo>", field, value); 
			}
			break;
		case PropertyIsNotEqualTo: 
		case NotEqual: 
			{
				if (field == null || value == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsNotEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsNotEqualTo>", field, value); 
			}
			break;
		case PropertyIsLessThan: 
		case Less: 
			{
				if (field == null || value == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsLessThan><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsLessThan>", field, value); 
			}
			break;
		case PropertyIsGreaterThan: 
		case Greater: 
			{
				if (field == null || value == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsGreaterThan><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsGreaterThan>", field, value); 
			}
			break;
		case PropertyIsLessThanOrEqualTo: 
		case LessOrEqual: 
			{
				if (field == null || value == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsLessThanOrEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsLessThanOrEqualTo>", field, value); 
			}
			break;
		case PropertyIsGreaterThanOrEqualTo: 
		case GreaterOrEqual: 
			{
				if (field == null || value == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsGreaterThanOrEqualTo><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsGreaterThanOrEqualTo>", field, value); 
			}
			break;
		case PropertyIsLike: 
		case Like: 
			{
				if (field == null || value == null)
					return false;
				// In the pattern, '*' matches any run, '?' matches one character and a backslash
				// escapes, so "Main*" matches values starting with Main.
				tmpStr = String.format("<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"?\" escapeChar=\"\\\"><ogc:PropertyName>%s</ogc:PropertyName><ogc:Literal>%s</ogc:Literal></ogc:PropertyIsLike>", field, value); 
			}
			break;
		case PropertyIsBetween: 
		case Between: 
			{
				// value is the lower bound and upper the upper one: field "pop", value "10", upper
				// "20" gives LowerBoundary 10 and UpperBoundary 20; these bounds are not wrapped
				// in ogc:Literal.
				if (field == null || value == null || upper == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsBetween><ogc:PropertyName>%s</ogc:PropertyName><ogc:LowerBoundary>%s</ogc:LowerBoundary><ogc:UpperBoundary>%s</ogc:UpperBoundary></ogc:PropertyIsBetween>", field, value, upper); 
			}
			break;
		case PropertyIsNull: 
		case IsNull: 
			{
				// Only the field is needed; value and upper are ignored.
				if (field == null)
					return false;
				tmpStr = String.format("<ogc:PropertyIsNull><ogc:PropertyName>%s</ogc:PropertyName></ogc:PropertyIsNull>", field); 
			}
			break;
		// Operators without a case here are rejected and attFilter stays as it was.
		default:
			return false;
		}
		attFilter += tmpStr;
		return true;
	}
	
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Replaces everything built so far, including any open Begin tags.
	 */
	public void setAttFilter(String attFilter) {
		this.attFilter = attFilter;
	}

	public void setSpatialFilter(String spatialFilter) {
		this.spatialFilter = spatialFilter;
	}

	public String getAttFilter() {
		return attFilter;
	}

	public String getSpatialFilter() {
		return spatialFilter;
	}

	public Vector getReturnFields() {
		return returnFields;
	}

	public Vector getOrderbyFields() {
		return orderbyFields;
	}

	/**
	 * Null names are skipped; duplicates are kept in the order added.
	 */
	public void addReturnField(String field)
	{
		if (field != null)
			returnFields.addElement(field);
	}
	
	public void addOrderbyField(String field)
	{
		if (field != null)
			orderbyFields.addElement(field);
	}

}
