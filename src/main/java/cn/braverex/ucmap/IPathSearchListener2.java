/*
 * Path-search callback taking the top-level Path type instead.
 */
package cn.braverex.ucmap;

public interface IPathSearchListener2 {
	void pathSearchFinished(Path path);
}
