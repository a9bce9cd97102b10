/*
 * Stores an x,y position tagged with the given kind character.
 */
package cn.braverex.cosmetic;

/*
 * float x
 * float y
 */
final class CosmeticPoint extends CosmeticShape
{
	CosmeticPoint(char kind, float x, float y)
	{
		super(kind);
		this.x = x;
		this.y = y;
	}
	
	float x;
	float y;
}
