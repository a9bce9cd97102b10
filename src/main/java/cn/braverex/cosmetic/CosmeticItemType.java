/*
 * Integer codes 0 to 6 that each item's constructor stores in its type field to name its shape
 * kind.
 */
package cn.braverex.cosmetic;

/**
 * CosmeticItem及其派生类的类型
 */
public final class CosmeticItemType {
	public static final int Rect = 0;
	public static final int Line = 1;
	public static final int Circle = 2;
	public static final int Ellipse = 3;
	public static final int Path = 4;
	public static final int Text = 5;
	public static final int Svg = 6;
}
