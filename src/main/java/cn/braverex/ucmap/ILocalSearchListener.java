package cn.braverex.ucmap;

import java.util.Vector;

public interface ILocalSearchListener {
	/** pois holds OpenSourceMapLayer.POI elements. */
	void localSearchFinished(Vector pois);
}
