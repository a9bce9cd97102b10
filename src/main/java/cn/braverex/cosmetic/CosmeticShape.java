/*
 * Base for cosmetic shape records, each carrying a one-character kind tag.
 */
package cn.braverex.cosmetic;

abstract class CosmeticShape {
	CosmeticShape(char kind)
	{
		this.kind = kind;
	}
	
	char	kind;
}
