/*
 * Extends the one-headed curved arrow with one more outline point, extraHandle, which sits between
 * the two tail arm points. It lies on the base-tip segment for two points and on the
 * base-secondPivot segment for three; for four points it is sampled from a spline through all
 * four. It is placed again after every successful handle move.
 */
package cn.braverex.arrow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PivotArrow extends CurvedArrow {
    private Vertex extraHandle;

    public PivotArrow(ArrowPoint tipPoint, ArrowPoint basePoint) {
        super(tipPoint, basePoint);
        // Base (0,0) and tip (100,0) give (15,0).
        this.extraHandle = new Vertex((this.tip.x - basePoint.x) * 0.15D + basePoint.x, (this.tip.y - basePoint.y) * 0.15D + basePoint.y);
    }

    public PivotArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint basePoint) {
        super(tipPoint, secondPoint, basePoint);
        // Measured 0.35 of the way from base toward secondPivot; base (0,0) and secondPivot
        // (100,0) give (35,0).
        this.extraHandle = new Vertex((secondPoint.x - basePoint.x) * 0.35D + basePoint.x, (secondPoint.y - basePoint.y) * 0.35D + basePoint.y);
    }

    public PivotArrow(ArrowPoint tipPoint, ArrowPoint secondPoint, ArrowPoint thirdPoint, ArrowPoint basePoint) {
        super(tipPoint, secondPoint, thirdPoint, basePoint);
        SplineCurve curve = new SplineCurve(this.base, this.secondPivot, this.thirdPivot, this.tip);
        // Takes the sample at index size times 0.1, truncated, counting from base; 50 samples give
        // index 5.
        ArrowPoint sample = (ArrowPoint) curve.getPoints().get((int) ((double) curve.getPoints().size() * 1.0E-1D));
        this.extraHandle = new Vertex(sample.x, sample.y);
    }

    @Override
    public boolean moveHandle(int handle, ArrowPoint point) {
        // After a successful move, extraHandle is placed again by variant; in the two-point form
        // it goes 0.15 of the way from base toward tip.
        if (super.moveHandle(handle, point)) {

            if (variant == 0)
                this.extraHandle = new Vertex((this.tip.x - this.base.x) * 0.15D + this.base.x, (this.tip.y - this.base.y) * 0.15D + this.base.y);

            if (variant == 1)
                this.extraHandle = new Vertex((this.secondPivot.x - this.base.x) * 0.35D + this.base.x, (this.secondPivot.y - this.base.y) * 0.35D + this.base.y);

            // Same sampling as the four-point constructor, so the point moves with all four spline
            // points.
            if (variant == 2) {
                SplineCurve curve = new SplineCurve(this.base, this.secondPivot, this.thirdPivot, this.tip);
                ArrowPoint sample = (ArrowPoint) curve.getPoints().get((int) ((double) curve.getPoints().size() * 1.0E-1D));
                this.extraHandle = new Vertex(sample.x, sample.y);
            }

            this.isFinished();
            return true;
        } else
            return false;
    }

    @Override
    public ArrayList buildOutline() {
        ArrayList outline = new ArrayList();
        outline.add(new ArrowPoint(this.tip.x, this.tip.y));
        outline.add(new ArrowPoint(this.controlA.x, this.controlA.y));
        outline.add(new ArrowPoint(this.innerHandleA.x, this.innerHandleA.y));
        ArrayList reversed = this.curveA.getPoints();
        Collections.reverse(reversed);
        outline.addAll(reversed);
        outline.add(new ArrowPoint(this.armOuterA.x, this.armOuterA.y));
        // extraHandle sits between the two tail arm points and adds a corner to the tail.
        outline.add(new ArrowPoint(this.extraHandle.x, this.extraHandle.y));
        outline.add(new ArrowPoint(this.armOuterB.x, this.armOuterB.y));
        outline.addAll(this.curveB.getPoints());
        outline.add(new ArrowPoint(this.innerHandleB.x, this.innerHandleB.y));
        outline.add(new ArrowPoint(this.controlB.x, this.controlB.y));
        return outline;
    }

    /**
     * extraHandle is not listed, so no handle index moves it directly; it follows the other
     * points.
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

    @Override
    public List buildPoints() {
        return this.buildOutline();
    }
}
