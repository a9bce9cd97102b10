package cn.braverex.gridgis.display;

public interface ISimpleLineSymbol extends ILineSymbol {
	/**
	 * 0 Road, 1 Railway, 2 DashDot, 3 Dash, 4 CarStorageBracket, 5 TrafficBarrier,
	 * 6 FloodControlWall.
	 */
	byte getStyle();

	int getColor2();

	void setColor2(int color);
}
