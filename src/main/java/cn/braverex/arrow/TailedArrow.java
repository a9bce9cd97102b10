/*
 * One-headed curved arrow whose isFinished runs the CurvedArrow version and then also builds an
 * ArrowGeometry from the two tail arm points; its constructors pass their points straight through.
 */
package cn.braverex.arrow;

/**
 * 单向箭头。
 */
final class TailedArrow extends CurvedArrow {

    public TailedArrow(ArrowPoint tipPoint, ArrowPoint basePoint) {
        super(tipPoint, basePoint);
    }

    public TailedArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint basePoint) {
        super(tipPoint, secondPoint, basePoint);
    }

    public TailedArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint thirdPoint, ArrowPoint basePoint) {
        super(tipPoint, secondPoint, thirdPoint, basePoint);
    }

    @Override
    public boolean isFinished() {
        super.isFinished();
        new ArrowGeometry(this.armOuterA, this.armOuterB);
        // Returns true even when the CurvedArrow version returned false for an unknown variant.
        return true;
    }

    @Override
    public boolean moveHandle(int i, ArrowPoint p) {
        // CurvedArrow.moveHandle already calls isFinished, which dispatches to this class, so a
        // successful move runs it twice.
        if (super.moveHandle(i, p)) {
            this.isFinished();
            return true;
        } else
            return false;
    }
}
