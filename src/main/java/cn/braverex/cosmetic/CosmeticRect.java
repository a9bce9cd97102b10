package cn.braverex.cosmetic;

/*
 * float x0
 * float y0
 * float x1
 * float y1
 */
final class CosmeticRect extends CosmeticShape
{
	/**
	 * Arguments arrive as left, top, right, bottom, in that order.
	 */
	CosmeticRect(char kind, float left, float top, float right, float bottom)
	{
		super(kind);
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.top = top;
	}
	
	float bottom;
	float right;
	float top;
	float left;
}
