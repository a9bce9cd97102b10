/*
 * Integer codes for the four arrow styles that ArrowGeometry.createShape turns into arrow shape
 * classes.
 */
package cn.braverex.arrow;

public class ARROW_STYLE {
	public static final int SINGLE_HEAD_OPEN_TAIL = 0;//单向空尾箭头
	public static final int SINGLE_HEAD_FLAT_TAIL = 1;//单向平尾箭头
	public static final int SINGLE_HEAD_SHARP_TAIL = 2;//单向尖尾箭头
	public static final int MULTI_HEAD = 3;//多向箭头
}
