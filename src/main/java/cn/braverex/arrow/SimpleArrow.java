/*
 * Adds no behavior: each constructor passes its two, three or four points unchanged to PivotArrow.
 */
package cn.braverex.arrow;

/**
 * 简单箭头。
 */
final class SimpleArrow extends PivotArrow {

    public SimpleArrow(ArrowPoint tipPoint, ArrowPoint basePoint) {
        super(tipPoint, basePoint);
    }

    public SimpleArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint basePoint) {
        super(tipPoint, secondPoint, basePoint);
    }

    public SimpleArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint thirdPoint, ArrowPoint basePoint) {
        super(tipPoint, secondPoint, thirdPoint, basePoint);
    }

}
