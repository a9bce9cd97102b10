package cn.braverex.cosmetic;

/*
 * Shape Kind: z
 */
final class CosmeticEnd extends CosmeticShape
{
	/**
	 * Kind is fixed to 'z', and the shape carries no data.
	 */
	CosmeticEnd()
	{
		super('z');
	}
}
