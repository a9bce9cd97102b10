/*
 * Holds one TileThread reference, or null, for the tile loader's worker list.
 */
package cn.braverex.ucmap;

public class TileLoader$Thread_Param
{
	public TileThread _thread;
	
	TileLoader$Thread_Param(TileLoader loader, TileThread thread)
	{
		this._thread = thread;
	}

	TileLoader$Thread_Param(TileLoader loader)
	{
		this._thread = null;
	}
};
