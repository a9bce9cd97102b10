/*
 * Holds a point with its name, description and address; clear resets all four to null.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IPoint;

public class Placemark {
	
	public String name = null;
	public String description = null;
	public String address = null;
	public IPoint point = null;

	public Placemark() {
		
	}
	
	public void clear() {
		
		name = null;
		description = null;
		address = null;
		point = null;
	}
}
