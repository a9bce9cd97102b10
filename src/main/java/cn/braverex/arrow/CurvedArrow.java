/*
 * Builds a one-headed arrow outline from two, three or four user points and lets its control
 * points be dragged. A constructor stores the points and derives bendPoint and both controls along
 * the segment that ends at the tip. isFinished then derives the tail arm points, the inner handles
 * and the two SplineCurve sides, and it must run before buildOutline or buildPoints, because those
 * read fields that only isFinished sets. moveHandle edits one point in place, recomputes whatever
 * depends on it and calls isFinished again. The ratio fields are static, and handles 2 and 3
 * rewrite four of them, so one drag changes geometry that any instance computes afterward.
 */
package cn.braverex.arrow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 曲面箭头。
 */
class CurvedArrow extends BaseArrow implements ArrowShape {

    /**
     * Fraction of the way from bendPoint toward each control at which isFinished places
     * innerHandleA and innerHandleB; with bendPoint (90,0) and controlA (80,10), innerHandleA is
     * (87,3).
     */
    private static double innerRatio = 0.3D;

    /**
     * Fraction from secondPivot (three points) or thirdPivot (four points) toward the tip at which
     * the control anchor sits; with pivot (0,0) and tip (100,0) the anchor is (60,0). Handle 3
     * overwrites it.
     */
    private static double controlRatio = 0.6D;

    /**
     * Fraction from the same pivot toward the tip for bendPoint, (75,0) in that example; handle 2
     * overwrites it.
     */
    private static double bendRatio = 0.75D;

    /**
     * Fraction from base toward tip for bendPoint in the two-point form; with base (0,0) and tip
     * (100,0), bendPoint is (90,0).
     */
    private static double straightBendRatio = 0.9D;

    /**
     * Two-point counterpart of controlRatio, which puts the control anchor at (80,0) in the same
     * example.
     */
    private static double straightControlRatio = 0.8D;

    /**
     * Factor passed to ArrowGeometry.offsetPoints for the side points that isFinished builds
     * around secondPivot and thirdPivot in the three- and four-point forms.
     */
    private static double pivotOffset = 0.08D;

    /**
     * Set by every constructor: 0 for two points, 1 for three, 2 for four. Each instance keeps
     * its own value.
     */
    protected int variant = 0;

    /**
     * Handle 0. Constructors replace it, and moveHandle then writes its x and y in place.
     */
    protected Vertex tip = new Vertex();

    /**
     * Element 1 of offsetPoints(base, tip or secondPivot, 0.15); this is the start of curveA and
     * one of the two tail points of the outline. armOuterB takes element 0.
     */
    protected Vertex armOuterA = new Vertex();

    protected Vertex armOuterB = new Vertex();

    /**
     * Handle 2, and the point that both inner handles are measured from.
     */
    protected Vertex bendPoint = new Vertex();

    /**
     * Handle 3, taken from element 1 of the control offsetPoints; controlB takes element 0, has no
     * handle of its own and is rebuilt whenever controlA is dragged.
     */
    protected Vertex controlA = new Vertex();

    protected Vertex controlB = new Vertex();

    /**
     * Handle 4; it stays at the origin in the two-point form, where no constructor sets it.
     */
    protected Vertex secondPivot = new Vertex();

    /**
     * Handle 5; it stays at the origin unless the four-point constructor ran.
     */
    protected Vertex thirdPivot = new Vertex();

    /**
     * Handle 1; it starts as null, but every constructor assigns it.
     */
    protected Vertex base;

    /**
     * innerHandleA and innerHandleB stay null until the first isFinished call.
     */
    protected Vertex innerHandleA;

    protected Vertex innerHandleB;

    /**
     * curveA and curveB stay null until isFinished; buildOutline dereferences both, so calling it
     * first throws NullPointerException.
     */
    protected CurvePointSource curveA;

    protected CurvePointSource curveB;

    /**
     * The points are added in order: tip, controlA, innerHandleA, side A backward, the two tail
     * arm points, side B forward, innerHandleB, controlB. This traces one loop around the arrow,
     * so the list can be used as a closed polygon.
     */
    public ArrayList buildOutline() {
        ArrayList outline = new ArrayList();
        outline.add(new ArrowPoint(this.tip.x, this.tip.y));
        outline.add(new ArrowPoint(this.controlA.x, this.controlA.y));
        outline.add(new ArrowPoint(this.innerHandleA.x, this.innerHandleA.y));
        ArrayList reversed = this.curveA.getPoints();
        // Collections.reverse reorders the list that getPoints returned in place; side A is
        // appended in the reverse order of side B so that the loop does not cross itself.
        Collections.reverse(reversed);
        outline.addAll(reversed);
        outline.add(new ArrowPoint(this.armOuterA.x, this.armOuterA.y));
        outline.add(new ArrowPoint(this.armOuterB.x, this.armOuterB.y));
        outline.addAll(this.curveB.getPoints());
        outline.add(new ArrowPoint(this.innerHandleB.x, this.innerHandleB.y));
        outline.add(new ArrowPoint(this.controlB.x, this.controlB.y));
        return outline;
    }

    /**
     * Returns six points whose list order is the handle index that moveHandle accepts: 0 tip, 1
     * base, 2 bendPoint, 3 controlA, 4 secondPivot, 5 thirdPivot.
     */
    @Override
    public List buildSampledPoints() {
        ArrayList handles = new ArrayList();
        handles.add(new ArrowPoint(this.tip.x, this.tip.y));
        handles.add(new ArrowPoint(this.base.x, this.base.y));
        handles.add(new ArrowPoint(this.bendPoint.x, this.bendPoint.y));
        handles.add(new ArrowPoint(this.controlA.x, this.controlA.y));
        handles.add(new ArrowPoint(this.secondPivot.x, this.secondPivot.y));
        handles.add(new ArrowPoint(this.thirdPivot.x, this.thirdPivot.y));
        return handles;
    }

    /**
     * Two-point form: with tip (100,0) and base (0,0), bendPoint is (90,0), and the control anchor
     * (80,0) is passed with the tip to offsetPoints at 0.3 to get both controls.
     */
    public CurvedArrow(ArrowPoint tipPoint, ArrowPoint basePoint) {
        variant = 0;
        this.tip = new Vertex(tipPoint.getX(), tipPoint.getY());
        this.base = new Vertex(basePoint.getX(), basePoint.getY());
        this.bendPoint = new Vertex((tipPoint.x - this.base.x) * straightBendRatio + this.base.x,
                (tipPoint.y - this.base.y) * straightBendRatio + this.base.y);
        Vertex controlAnchor = new Vertex((tipPoint.x - this.base.x) * straightControlRatio + this.base.x,
                (tipPoint.y - this.base.y) * straightControlRatio + this.base.y);
        ArrayList offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
        this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
        this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
    }

    /**
     * Three-point form: the bend and the controls follow the segment from secondPivot to tip
     * rather than from base, so base only shapes the tail.
     */
    public CurvedArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint basePoint) {
        variant = 1;
        this.tip = new Vertex(tipPoint.getX(), tipPoint.getY());
        this.base = new Vertex(basePoint.getX(), basePoint.getY());
        this.secondPivot = new Vertex(secondPoint.getX(), secondPoint.getY());
        this.bendPoint = new Vertex((tipPoint.x - this.secondPivot.x) * bendRatio + this.secondPivot.x,
                (tipPoint.y - this.secondPivot.y) * bendRatio + this.secondPivot.y);
        Vertex controlAnchor = new Vertex((tipPoint.x - this.secondPivot.x) * controlRatio + this.secondPivot.x,
                (tipPoint.y - this.secondPivot.y) * controlRatio + this.secondPivot.y);
        ArrayList offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
        this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
        this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
    }

    /**
     * Four-point form: the bend and the controls follow the segment from thirdPivot to tip, while
     * secondPivot affects only the tail arms and curve side points that isFinished derives.
     */
    public CurvedArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint thirdPoint, ArrowPoint basePoint) {
        variant = 2;
        this.tip = new Vertex(tipPoint.getX(), tipPoint.getY());
        this.base = new Vertex(basePoint.getX(), basePoint.getY());
        this.thirdPivot = new Vertex(thirdPoint.getX(), thirdPoint.getY());
        this.bendPoint = new Vertex((tipPoint.x - this.thirdPivot.x) * bendRatio + this.thirdPivot.x,
                (tipPoint.y - this.thirdPivot.y) * bendRatio + this.thirdPivot.y);
        Vertex controlAnchor = new Vertex((tipPoint.x - this.thirdPivot.x) * controlRatio + this.thirdPivot.x,
                (tipPoint.y - this.thirdPivot.y) * controlRatio + this.thirdPivot.y);
        this.secondPivot = new Vertex(secondPoint.getX(), secondPoint.getY());
        ArrayList offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
        this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
        this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
    }

    /**
     * Clears the inherited points field, then rebuilds the tail arms, inner handles and both
     * curves for the current variant. It returns false only if variant is outside 0 to 2, and in
     * that case it leaves all of those fields untouched.
     */
    @Override
    public boolean isFinished() {
        this.points = null;
        new Vertex((this.tip.x - this.base.x) * 0.5D + this.base.x,
                (this.tip.y - this.base.y) * 0.5D + this.base.y);
        ArrayList offsets;
        if (variant == 0) {
            offsets = ArrowGeometry.offsetPoints(this.base, this.tip, 0.15D);
            this.armOuterA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
            this.armOuterB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            this.innerHandleB = new Vertex((this.controlB.x - this.bendPoint.x) * innerRatio + this.bendPoint.x,
                    (this.controlB.y - this.bendPoint.y) * innerRatio + this.bendPoint.y);
            this.innerHandleA = new Vertex((this.controlA.x - this.bendPoint.x) * innerRatio + this.bendPoint.x,
                    (this.controlA.y - this.bendPoint.y) * innerRatio + this.bendPoint.y);
            // In the two-point form each side is a SplineCurve through just two points: from a
            // tail arm to its inner handle.
            this.curveA = new SplineCurve(this.armOuterA, this.innerHandleA);
            this.curveB = new SplineCurve(this.armOuterB, this.innerHandleB);
            return true;
        }

        if (variant == 1) {
            // The tail arms are offset around base using secondPivot rather than tip, so in the
            // three- and four-point forms they follow the first body segment.
            offsets = ArrowGeometry.offsetPoints(this.base, this.secondPivot, 0.15D);
            this.armOuterA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
            this.armOuterB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            this.innerHandleB = new Vertex((this.controlB.x - this.bendPoint.x) * innerRatio + this.bendPoint.x,
                    (this.controlB.y - this.bendPoint.y) * innerRatio + this.bendPoint.y);
            this.innerHandleA = new Vertex((this.controlA.x - this.bendPoint.x) * innerRatio + this.bendPoint.x,
                    (this.controlA.y - this.bendPoint.y) * innerRatio + this.bendPoint.y);
            // Element 0 of the pivot offsets bends side A and element 1 bends side B; each is
            // passed twice, so each curve still gets four points.
            ArrayList pivotOffsets = ArrowGeometry.offsetPoints(this.secondPivot, this.base, pivotOffset);
            Vertex pivotSideA = (Vertex) pivotOffsets.get(0);
            Vertex pivotSideB = (Vertex) pivotOffsets.get(1);
            this.curveA = new SplineCurve(this.armOuterA, pivotSideA, pivotSideA, this.innerHandleA);
            this.curveB = new SplineCurve(this.armOuterB, pivotSideB, pivotSideB, this.innerHandleB);
            return true;
        } else if (variant == 2) {
            offsets = ArrowGeometry.offsetPoints(this.base, this.secondPivot, 0.15D);
            this.armOuterA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
            this.armOuterB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            this.innerHandleB = new Vertex((this.controlB.x - this.bendPoint.x) * innerRatio + this.bendPoint.x,
                    (this.controlB.y - this.bendPoint.y) * innerRatio + this.bendPoint.y);
            this.innerHandleA = new Vertex((this.controlA.x - this.bendPoint.x) * innerRatio + this.bendPoint.x,
                    (this.controlA.y - this.bendPoint.y) * innerRatio + this.bendPoint.y);
            ArrayList pivotOffsets = ArrowGeometry.offsetPoints(this.secondPivot, this.base, pivotOffset);
            Vertex pivotSideA = (Vertex) pivotOffsets.get(0);
            Vertex pivotSideB = (Vertex) pivotOffsets.get(1);
            // Around thirdPivot the element order is swapped (1 for side A, 0 for side B), unlike
            // the secondPivot offsets above.
            pivotOffsets = ArrowGeometry.offsetPoints(this.thirdPivot, this.tip, pivotOffset);
            Vertex thirdSideA = (Vertex) pivotOffsets.get(1);
            Vertex thirdSideB = (Vertex) pivotOffsets.get(0);
            this.curveA = new SplineCurve(this.armOuterA, pivotSideA, thirdSideA, this.innerHandleA);
            this.curveB = new SplineCurve(this.armOuterB, pivotSideB, thirdSideB, this.innerHandleB);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean moveHandle(int handle, ArrowPoint point) {
        if (handle == -1)
            return false;
        ArrayList offsets = null;

        // Moving the tip rebuilds bendPoint and the controls from the variant's current ratios, so
        // a bend position set earlier through handle 2 keeps its relative place.
        if (handle == 0) {
            this.tip.x = point.getX();
            this.tip.y = point.getY();
            if (variant == 0) {
                this.bendPoint = new Vertex((this.tip.x - this.base.x) * straightBendRatio + this.base.x,
                        (this.tip.y - this.base.y) * straightBendRatio + this.base.y);
                Vertex controlAnchor = new Vertex((this.tip.x - this.base.x) * straightControlRatio + this.base.x,
                        (this.tip.y - this.base.y) * straightControlRatio + this.base.y);
                offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
                this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
                this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            }

            if (variant == 1) {
                this.bendPoint = new Vertex((this.tip.x - this.secondPivot.x) * bendRatio + this.secondPivot.x,
                        (this.tip.y - this.secondPivot.y) * bendRatio + this.secondPivot.y);
                Vertex controlAnchor = new Vertex((this.tip.x - this.secondPivot.x) * controlRatio + this.secondPivot.x,
                        (this.tip.y - this.secondPivot.y) * controlRatio + this.secondPivot.y);
                offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
                this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
                this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            }

            if (variant == 2) {
                this.bendPoint = new Vertex((this.tip.x - this.thirdPivot.x) * bendRatio + this.thirdPivot.x,
                        (this.tip.y - this.thirdPivot.y) * bendRatio + this.thirdPivot.y);
                Vertex controlAnchor = new Vertex((this.tip.x - this.thirdPivot.x) * controlRatio + this.thirdPivot.x,
                        (this.tip.y - this.thirdPivot.y) * controlRatio + this.thirdPivot.y);
                offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
                this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
                this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            }

            this.isFinished();
            return true;
        } else if (handle == 1) {
            this.base.x = point.getX();
            this.base.y = point.getY();
            // Only the two-point form measures its bend from base; in the other forms, moving base
            // only shifts the tail arms, through isFinished.
            if (variant == 0) {
                this.bendPoint = new Vertex((this.tip.x - this.base.x) * straightBendRatio + this.base.x,
                        (this.tip.y - this.base.y) * straightBendRatio + this.base.y);
                Vertex controlAnchor = new Vertex((this.tip.x - this.base.x) * straightControlRatio + this.base.x,
                        (this.tip.y - this.base.y) * straightControlRatio + this.base.y);
                offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
                this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
                this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            }

            this.isFinished();
            return true;
        } else if (handle == 2) {
            // The ratio saved below is the length from the pivot to the new bendPoint over the
            // length from the pivot to the tip. For example, base (0,0), tip (100,0) and bendPoint
            // (45,0) give 0.45. As a length ratio it is never negative, and if pivot and tip
            // coincide the division is by zero.
            Vertex target = new Vertex(point.getX(), point.getY());
            this.bendPoint = ArrowGeometry.projectPoint(target, this.bendPoint, this.tip);
            if (variant == 0)
                straightBendRatio = Math
                        .sqrt(((this.bendPoint.x - this.base.x) * (this.bendPoint.x - this.base.x)
                                + (this.bendPoint.y - this.base.y) * (this.bendPoint.y - this.base.y))
                                / ((this.base.x - this.tip.x) * (this.base.x - this.tip.x)
                                + (this.base.y - this.tip.y) * (this.base.y - this.tip.y)));

            if (variant == 1)
                bendRatio = Math
                        .sqrt(((this.bendPoint.x - this.secondPivot.x) * (this.bendPoint.x - this.secondPivot.x)
                                + (this.bendPoint.y - this.secondPivot.y) * (this.bendPoint.y - this.secondPivot.y))
                                / ((this.secondPivot.x - this.tip.x) * (this.secondPivot.x - this.tip.x)
                                + (this.secondPivot.y - this.tip.y) * (this.secondPivot.y - this.tip.y)));

            if (variant == 2)
                bendRatio = Math
                        .sqrt(((this.bendPoint.x - this.thirdPivot.x) * (this.bendPoint.x - this.thirdPivot.x)
                                + (this.bendPoint.y - this.thirdPivot.y) * (this.bendPoint.y - this.thirdPivot.y))
                                / ((this.thirdPivot.x - this.tip.x) * (this.thirdPivot.x - this.tip.x)
                                + (this.thirdPivot.y - this.tip.y) * (this.thirdPivot.y - this.tip.y)));

            this.isFinished();
            return true;
        } else if (handle == 3) {
            // Only the position along the axis is kept, in a ratio; a later rebuild through
            // handles 0, 1, 4 or 5 places the controls again with the fixed 0.3 offset factor.
            Vertex target = new Vertex(point.getX(), point.getY());
            this.controlA = ArrowGeometry.projectPoint(target, this.controlA, this.tip);
            Vertex projectedA = this.controlA;
            Vertex foot = ArrowGeometry.projectPoint(projectedA, this.bendPoint, this.tip);
            // controlB mirrors controlA across the arrow axis
            this.controlB = new Vertex();
            // Reflection through foot: controlA (80,10) with foot (80,0) gives controlB (80,-10).
            this.controlB.x = 2.0D * foot.x - projectedA.x;
            this.controlB.y = 2.0D * foot.y - projectedA.y;
            Vertex axisPoint = ArrowGeometry.projectPoint(this.controlA, this.tip, this.bendPoint);
            if (variant == 0)
                straightControlRatio = Math
                        .sqrt(((axisPoint.x - this.base.x) * (axisPoint.x - this.base.x)
                                + (axisPoint.y - this.base.y) * (axisPoint.y - this.base.y))
                                / ((this.base.x - this.tip.x) * (this.base.x - this.tip.x)
                                + (this.base.y - this.tip.y) * (this.base.y - this.tip.y)));

            if (variant == 1)
                controlRatio = Math
                        .sqrt(((axisPoint.x - this.secondPivot.x) * (axisPoint.x - this.secondPivot.x)
                                + (axisPoint.y - this.secondPivot.y) * (axisPoint.y - this.secondPivot.y))
                                / ((this.secondPivot.x - this.tip.x) * (this.secondPivot.x - this.tip.x)
                                + (this.secondPivot.y - this.tip.y) * (this.secondPivot.y - this.tip.y)));

            if (variant == 2)
                controlRatio = Math.sqrt(((axisPoint.x - this.thirdPivot.x) * (axisPoint.x - this.thirdPivot.x) + (axisPoint.y - this.thirdPivot.y) * (axisPoint.y - this.thirdPivot.y)) / ((this.thirdPivot.x - this.tip.x) * (this.thirdPivot.x - this.tip.x) + (this.thirdPivot.y - this.tip.y) * (this.thirdPivot.y - this.tip.y)));

            this.isFinished();
            return true;
        } else if (handle == 4) {
            // The point is written in place in every variant, but only the three-point form
            // rebuilds its bend and controls from it; in the four-point form isFinished still uses
            // it for the tail arms and side points.
            this.secondPivot.x = point.getX();
            this.secondPivot.y = point.getY();
            if (variant == 1) {
                this.bendPoint = new Vertex((this.tip.x - this.secondPivot.x) * bendRatio + this.secondPivot.x,
                        (this.tip.y - this.secondPivot.y) * bendRatio + this.secondPivot.y);
                Vertex controlAnchor = new Vertex((this.tip.x - this.secondPivot.x) * controlRatio + this.secondPivot.x,
                        (this.tip.y - this.secondPivot.y) * controlRatio + this.secondPivot.y);
                offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
                this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
                this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            }

            this.isFinished();
            return true;
        } else if (handle == 5) {
            // Bend and controls are recomputed from thirdPivot only in the four-point form.
            this.thirdPivot.x = point.getX();
            this.thirdPivot.y = point.getY();
            if (variant == 2) {
                this.bendPoint = new Vertex((this.tip.x - this.thirdPivot.x) * bendRatio + this.thirdPivot.x,
                        (this.tip.y - this.thirdPivot.y) * bendRatio + this.thirdPivot.y);
                Vertex controlAnchor = new Vertex((this.tip.x - this.thirdPivot.x) * controlRatio + this.thirdPivot.x,
                        (this.tip.y - this.thirdPivot.y) * controlRatio + this.thirdPivot.y);
                offsets = ArrowGeometry.offsetPoints(controlAnchor, this.tip, 0.3D);
                this.controlA = new Vertex(((Vertex) offsets.get(1)).getX(), ((Vertex) offsets.get(1)).getY());
                this.controlB = new Vertex(((Vertex) offsets.get(0)).getX(), ((Vertex) offsets.get(0)).getY());
            }
            // In the four-point form this rebuilds both curves with the new thirdPivot side
            // points.
            this.isFinished();
            return true;
        } else
            return false;
    }

    /**
     * Turns handle display back on; finalizeShape below turns it off.
     */
    @Override
    public void endEdit() {
        this.showHandles = true;
    }

    @Override
    public void finalizeShape() {
        this.showHandles = false;
    }

    @Override
    public List buildPoints() {
        return this.buildOutline();
    }
}
