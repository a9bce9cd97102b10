/*
 * Holds one x,y coordinate under the kind character given.
 */
package cn.braverex.cosmetic;

/*
 * X
 * Y
 */

final class CosmeticLine extends CosmeticShape
{
	CosmeticLine(char kind, float x, float y)
	{
		super(kind);
		this.x = x;
		this.y = y;
	}
	
	float x;
	float y;
}
