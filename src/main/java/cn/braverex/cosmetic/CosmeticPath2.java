package cn.braverex.cosmetic;

/*
 * float x1
 * float y1
 * float x2
 * float y2
 * float cx
 * float cy
 */

final class CosmeticPath2 extends CosmeticShape
{
	/**
	 * Kind comes from the caller. Holds a start point, an end point and a control point.
	 */
	CosmeticPath2(char kind, float x1, float y1, float x2, float y2, float cx, float cy)
	{
		super(kind);
		
		this.startX = x1;
		this.startY = y1;
		this.endX = x2;
		this.endY = y2;
		this.controlX = cx;
		this.controlY = cy;
	}
	
	float startX;
	float startY;
	float endX;
	float endY;
	float controlX;
	float controlY;
}
