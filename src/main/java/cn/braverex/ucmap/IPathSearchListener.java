/*
 * Callback handed the finished OpenSourceMapLayer.Path of a path search.
 */
package cn.braverex.ucmap;

public interface IPathSearchListener {
	void pathSearchFinished(OpenSourceMapLayer.Path path);
}
