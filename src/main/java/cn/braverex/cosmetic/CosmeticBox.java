package cn.braverex.cosmetic;

/*
 * Shape Kind: a
 * BoxType
 * float x;
 * float y;
 * float width;
 * float height;
 * float angle;
 * int   fillColor;
 * int   strokeColor;
 * */
final class CosmeticBox extends CosmeticShape
{
	CosmeticBox(float x, float y, float width, float height, float angle, int fillColor, int strokeColor)
	{
		// Kind is fixed to 'a' for this type.
		super('a');
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.angle = angle;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}
	
	float	x;
	float 	y;
	float 	width;
	float 	height;
	float 	angle;
	int   	fillColor;
	int   	strokeColor;
}
