/*
 * Wraps a native line string, addressed by a handle and part index, behind the LineString
 * interface, and reads its points, count, envelope and screen points from ShapeDatabase on demand.
 * Returned points are the inherited pt and pt2 objects, which later calls overwrite.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LineString;

final class NativeLineString extends LineString implements IWrappedGeometry{
	private long handle;
	private int index;
	/**
	 * True for instances made by the first constructor, which leave the handle to another owner;
	 * release frees the handle only when this is false.
	 */
	private boolean borrowed;
	
	
	NativeLineString(long handle, int index, boolean part){

		this.handle = handle;
		this.index = index;
		this.borrowed = true;
	
	}
	
	NativeLineString(long handle, int index, IEnvelope bound){
		this.handle = handle;
		this.index = 0;
		
		this.envelope = bound;
	}
	
	@Override
	public void release(){
		
        if(handle !=0 && !borrowed){
        	ShapeDatabase.releaseLineString(handle);
        	// Zeroing the handle makes a later release, such as the one from finalize, do nothing.
        	handle = 0;
        }
	}
	
	@Override
	public IPoint getEndPoint() {
		
		double[] ende = ShapeDatabase.getLineStringEndPoint(handle, index);
		
		pt2.setX(ende[0]);
		pt2.setY(ende[1]);
		
		return pt2;
	}

	@Override
	public IEnvelope getEnvelope() {
		
		if(envelope == null){
			double[] bound =ShapeDatabase.getLineStringEnvelope(handle, index);
			
			// Envelope takes both x values and then both y values, so the native array is read as
			// x, y, x, y. The result is cached in envelope, and a bound passed to the second
			// constructor skips this read.
			envelope = new Envelope(bound[0], bound[2], bound[1], bound[3]);
		}
		
		return envelope;
	}

	@Override
	public IPoint getStartPoint() {
		
		double[] start = ShapeDatabase.getLineStringStartPoint(handle, index);
		
		pt.setX(start[0]);
		pt.setY(start[1]);
		
		return pt;
	}

	@Override
	public int getNumPoints() {
		
		return ShapeDatabase.getLineStringNumPoints(handle, index);
	}

	@Override
	public IPoint getPoint(int num) {
		
		double[] xy = ShapeDatabase.getLineStringPoint(handle, index, num);
		// Alternates between pt and pt2, so a returned point survives the next call and is
		// overwritten on the one after. getStartPoint and getEndPoint reuse the same two objects.
		if(flag){
			pt.setX(xy[0]);
			pt.setY(xy[1]);
			flag = !flag;
			
			return pt;
		}
		else{
			pt2.setX(xy[0]);
			pt2.setY(xy[1]);
			flag = !flag;
			
			return pt2;
		}
	}
	
	@Override
	public void getPoint(int num, IPoint point){
		
		double[] xy =ShapeDatabase.getLineStringPoint(handle, index, num);
		point.setX(xy[0]);
		point.setY(xy[1]);
	}

	@Override
	public double[] getPoints() {
			
		return ShapeDatabase.getLineStringPoints(handle, index);
    }
	
	@Override
	public void offset(double offsetX, double offsetY) {
		
	}
	
	@Override
	public boolean removePoint(int index) {return false;}
	
	@Override
	public void addPoint(int index, double x, double y) {
		
	}

	@Override
	public void setPoint(int index, IPoint point) {
			
	}

	@Override
	public void setPoints(IPoint[] points) {
		
	}
	
	@Override
	public float[] getScreenPoints(){
		
		return ShapeDatabase.getLineStringScreenPointsDefault(handle, index);
	}

	@Override
	protected void finalize() throws Throwable {
		
		release();
		super.finalize();
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		
		return ShapeDatabase.getLineStringScreenPointsRotated(handle, index);
	}

	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
