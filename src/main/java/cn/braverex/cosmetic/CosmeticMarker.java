/*
 * Holds a radius value under the kind character given.
 */
package cn.braverex.cosmetic;

/*
 * float radius
 */

final class CosmeticMarker extends CosmeticShape
{
	CosmeticMarker(char kind, float radius)
	{
		super(kind);
		this.radius = radius;
	}
	
	float	radius;
}
