/*
 * Builds a two-headed arrow outline from two, three or four points. Constructors choose tipA,
 * tipB, baseA, baseB and bendPoint; isFinished derives the head and neck points and three
 * SplineCurve paths; buildOutline walks them into one closed outline. moveHandle moves one of the
 * five handle points in place and calls isFinished again. isFinished must run once after
 * construction, because the derived fields stay at the origin and the curves stay null until it
 * does.
 */
package cn.braverex.arrow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 双向箭头。
 */
final class DoubleArrow extends BaseArrow implements ArrowShape {

    /**
     * Handles 0 and 1; each head's tip.
     */
    private Vertex tipA = new Vertex();

    private Vertex tipB = new Vertex();

    /**
     * Handles 2 and 3; each head starts here and runs toward its tip.
     */
    private Vertex baseA = new Vertex();

    private Vertex baseB = new Vertex();

    /**
     * Handle 4; it is the middle point of bodyCurve, the path that joins the two heads.
     */
    private Vertex bendPoint = new Vertex();

    /**
     * midA and midB are the midpoints of baseA-tipA and baseB-tipB, which isFinished recomputes on
     * every call.
     */
    private Vertex midA = new Vertex();

    private Vertex midB = new Vertex();

    /**
     * The two points that offsetPoints returns for the point 0.6 of the way from midA to tipA,
     * with factor 0.3; they are the wide corners of head A.
     */
    private Vertex tipInnerA = new Vertex();

    private Vertex tipOuterA = new Vertex();

    /**
     * The two points for the 0.7 position with factor 0.1, where the neck of head A meets the
     * body.
     */
    private Vertex baseInnerA = new Vertex();

    private Vertex baseOuterA = new Vertex();

    private Vertex tipInnerB = new Vertex();

    private Vertex tipOuterB = new Vertex();

    private Vertex baseInnerB = new Vertex();

    private Vertex baseOuterB = new Vertex();

    /**
     * curveA and curveB are the outer paths from each base to its neck; bodyCurve is the inner
     * path between the heads; all three stay null until isFinished.
     */
    private CurvePointSource curveA;

    private CurvePointSource curveB;

    private CurvePointSource bodyCurve;

    /**
     * Each head starts with tip and base at the same spot; first (0,0) and second (100,40) give
     * bendPoint (50,20).
     */
    public DoubleArrow(ArrowPoint first, ArrowPoint second) {
        this.tipB = new Vertex(second.getX(), second.getY());
        this.baseA = new Vertex(first.getX(), first.getY());
        this.tipA = new Vertex(first.getX(), first.getY());
        this.baseB = new Vertex(second.getX(), second.getY());
        this.bendPoint = new Vertex((first.getX() + second.getX()) / 2.0D, (first.y + second.y) / 2.0D);
    }

    public DoubleArrow(ArrowPoint first, ArrowPoint second, ArrowPoint third) {
        this(new Vertex(first.x, first.y), new Vertex(second.x, second.y), new Vertex(third.x, third.y));
    }

    private DoubleArrow(Vertex first, Vertex second, Vertex third) {
        // Sorts the first two points by x; on equal x, second becomes left.
        Vertex left = new Vertex(first.x < second.x ? first.x : second.x, first.x < second.x ? first.y : second.y);
        Vertex right = new Vertex(first.x < second.x ? second.x : first.x, first.x < second.x ? second.y : first.y);
        ArrayList offsets = ArrowGeometry.offsetPoints(left, right, 0.5D);
        // Whichever of the two offset points the third point is nearer to decides which of left
        // and right becomes baseA.
        if (ArrowGeometry.distance(third, (Vertex) offsets.get(0)) < ArrowGeometry.distance(third, (Vertex) offsets.get(1))) {
            this.baseA = new Vertex(right.getX(), right.getY());
            this.baseB = new Vertex(left.getX(), left.getY());
            // In every branch, one tip is the third point and the other copies its own base, so
            // that head has zero length until it is dragged.
            if (ArrowGeometry.distance(third, left) < ArrowGeometry.distance(third, right)) {
                this.tipA = new Vertex(right.getX(), right.getY());
                this.tipB = new Vertex(third.getX(), third.getY());
            } else {
                this.tipA = new Vertex(third.getX(), third.getY());
                this.tipB = new Vertex(left.getX(), left.getY());
            }
        } else {
            this.baseA = new Vertex(left.getX(), left.getY());
            this.baseB = new Vertex(right.getX(), right.getY());
            if (ArrowGeometry.distance(third, left) < ArrowGeometry.distance(third, right)) {
                this.tipA = new Vertex(third.getX(), third.getY());
                this.tipB = new Vertex(right.getX(), right.getY());
            } else {
                this.tipB = new Vertex(third.getX(), third.getY());
                this.tipA = new Vertex(left.getX(), left.getY());
            }
        }

        // bendPoint x is halfway between first and tipB; y is first.y moved 10% further away from
        // tipB. For example, first (0,0) and tipB (100,50) give (50,-5).
        this.bendPoint = new Vertex((first.getX() + this.tipB.getX()) / 2.0D,
                (first.y - this.tipB.y) * 0.1D + first.y);
    }

    /**
     * Same choice of bases as the three-point form, but the third and fourth points become the two
     * tips, so neither head has zero length.
     */
    private DoubleArrow(Vertex first, Vertex second, Vertex third, Vertex fourth) {
        Vertex left = new Vertex(first.x < second.x ? first.x : second.x, first.x < second.x ? first.y : second.y);
        Vertex right = new Vertex(first.x < second.x ? second.x : first.x, first.x < second.x ? second.y : first.y);
        ArrayList offsets = ArrowGeometry.offsetPoints(left, right, 0.5D);
        if (ArrowGeometry.distance(third, (Vertex) offsets.get(0)) < ArrowGeometry.distance(third, (Vertex) offsets.get(1))) {
            this.baseA = new Vertex(right.getX(), right.getY());
            this.baseB = new Vertex(left.getX(), left.getY());
            if (ArrowGeometry.distance(third, left) < ArrowGeometry.distance(third, right)) {
                this.tipA = new Vertex(fourth.getX(), fourth.getY());
                this.tipB = new Vertex(third.getX(), third.getY());
            } else {
                this.tipA = new Vertex(third.getX(), third.getY());
                this.tipB = new Vertex(fourth.getX(), fourth.getY());
            }
        } else {
            this.baseA = new Vertex(left.getX(), left.getY());
            this.baseB = new Vertex(right.getX(), right.getY());
            if (ArrowGeometry.distance(third, left) < ArrowGeometry.distance(third, right)) {
                this.tipA = new Vertex(third.getX(), third.getY());
                this.tipB = new Vertex(fourth.getX(), fourth.getY());
            } else {
                this.tipB = new Vertex(third.getX(), third.getY());
                this.tipA = new Vertex(fourth.getX(), fourth.getY());
            }
        }

        // The same rule as the three-point form, measured against fourth: first (0,10) and fourth
        // (40,30) give (20,8).
        this.bendPoint = new Vertex((first.getX() + fourth.getX()) / 2.0D, (first.y - fourth.y) * 0.1D + first.y);
    }

    public DoubleArrow(ArrowPoint first, ArrowPoint second, ArrowPoint third, ArrowPoint fourth) {
        this(new Vertex(first.x, first.y), new Vertex(second.x, second.y), new Vertex(third.x, third.y),
                new Vertex(fourth.x, fourth.y));
    }

    /**
     * With baseA (0,0) and tipA (100,0), midA is (50,0), the head corners come from (80,0) and the
     * neck points come from (85,0). It always returns true.
     */
    @Override
    public boolean isFinished() {
        this.points = null;
        new Vertex((this.baseA.x + this.baseB.x) / 2.0D, (this.baseA.y + this.baseB.y) / 2.0D);
        this.midA = new Vertex((this.tipA.x - this.baseA.x) / 2.0D + this.baseA.x,
                (this.tipA.y - this.baseA.y) * 0.5D + this.baseA.y);
        this.midB = new Vertex((this.tipB.x - this.baseB.x) / 2.0D + this.baseB.x,
                (this.tipB.y - this.baseB.y) * 0.5D + this.baseB.y);
        ArrayList offsets = ArrowGeometry.offsetPoints(
                (this.tipA.x - this.midA.x) * 0.6D + this.midA.x, (this.tipA.y - this.midA.y) * 0.6D + this.midA.y, this.tipA.x,
                this.tipA.y, 0.3D);
        this.tipInnerA = (Vertex) offsets.get(1);
        this.tipOuterA = (Vertex) offsets.get(0);
        offsets = ArrowGeometry.offsetPoints(
                (this.tipA.x - this.midA.x) * 0.7D + this.midA.x, (this.tipA.y - this.midA.y) * 0.7D + this.midA.y, this.tipA.x,
                this.tipA.y, 0.1D);
        this.baseInnerA = (Vertex) offsets.get(1);
        this.baseOuterA = (Vertex) offsets.get(0);
        offsets = ArrowGeometry.offsetPoints(
                (this.tipB.x - this.midB.x) * 0.6D + this.midB.x, (this.tipB.y - this.midB.y) * 0.6D + this.midB.y, this.tipB.x,
                this.tipB.y, 0.3D);
        this.tipInnerB = (Vertex) offsets.get(1);
        this.tipOuterB = (Vertex) offsets.get(0);
        offsets = ArrowGeometry.offsetPoints(
                (this.tipB.x - this.midB.x) * 0.7D + this.midB.x, (this.tipB.y - this.midB.y) * 0.7D + this.midB.y, this.tipB.x,
                this.tipB.y, 0.1D);
        this.baseInnerB = (Vertex) offsets.get(1);
        this.baseOuterB = (Vertex) offsets.get(0);
        // Side points halfway along each head shape the outer curves and bodyCurve: element 1 for
        // curveA, element 0 for bodyCurve on the A side, and the reverse pairing on the B side.
        offsets = ArrowGeometry.offsetPoints(this.midA.x, this.midA.y, this.tipA.x, this.tipA.y, 0.1D);
        Vertex sideA0 = (Vertex) offsets.get(0);
        Vertex sideA1 = (Vertex) offsets.get(1);
        offsets = ArrowGeometry.offsetPoints(this.midB.x, this.midB.y, this.tipB.x, this.tipB.y, 0.1D);
        Vertex sideB0 = (Vertex) offsets.get(0);
        Vertex sideB1 = (Vertex) offsets.get(1);
        this.curveA = new SplineCurve(this.baseA, sideA1, this.baseInnerA);
        this.curveB = new SplineCurve(this.baseB, sideB0, this.baseOuterB);
        this.bodyCurve = new SplineCurve(this.baseOuterA, sideA0, this.bendPoint, sideB1, this.baseInnerB);
        return true;
    }

    @Override
    public boolean moveHandle(int i, ArrowPoint p) {
        if (i == -1)
            return false;
        else if (i == 0) {
            this.tipA.x = p.getX();
            this.tipA.y = p.getY();
            this.isFinished();
            return true;
        } else if (i == 1) {
            this.tipB.x = p.getX();
            this.tipB.y = p.getY();
            this.isFinished();
            return true;
        } else if (i == 2) {
            baseA.x = p.getX();
            baseA.y = p.getY();
            this.isFinished();
            return true;
        } else if (i == 3) {
            baseB.x = p.getX();
            baseB.y = p.getY();
            this.isFinished();
            return true;
        } else if (i == 4) {
            this.bendPoint.x = p.x;
            this.bendPoint.y = p.y;
            this.isFinished();
            return true;
        } else
            return false;
    }

    @Override
    public void endEdit() {
        this.showHandles = true;
    }

    @Override
    public void finalizeShape() {
        this.showHandles = false;
    }

    /**
     * Goes head A out, bodyCurve across, head B in and around, curveB backward, the two bases,
     * then curveA forward to head A's inner side. This gives one loop that isFinished must have
     * prepared.
     */
    private ArrayList buildOutline() {
        ArrayList outline = new ArrayList();
        outline.add(new ArrowPoint(this.tipA.x, this.tipA.y));
        outline.add(new ArrowPoint(this.tipOuterA.x, this.tipOuterA.y));
        outline.add(new ArrowPoint(this.baseOuterA.x, this.baseOuterA.y));
        outline.addAll(this.bodyCurve.getPoints());
        outline.add(new ArrowPoint(this.baseInnerB.x, this.baseInnerB.y));
        outline.add(new ArrowPoint(this.tipInnerB.x, this.tipInnerB.y));
        outline.add(new ArrowPoint(this.tipB.x, this.tipB.y));
        outline.add(new ArrowPoint(this.tipOuterB.x, this.tipOuterB.y));
        outline.add(new ArrowPoint(this.baseOuterB.x, this.baseOuterB.y));
        ArrayList reversed = this.curveB.getPoints();
        Collections.reverse(reversed);
        outline.addAll(reversed);
        outline.add(new ArrowPoint(this.baseB.x, this.baseB.y));
        outline.add(new ArrowPoint(this.baseA.x, this.baseA.y));
        outline.addAll(this.curveA.getPoints());
        outline.add(new ArrowPoint(this.baseInnerA.x, this.baseInnerA.y));
        outline.add(new ArrowPoint(this.tipInnerA.x, this.tipInnerA.y));
        return outline;
    }

    /**
     * Five points in the order moveHandle indexes them.
     */
    @Override
    public List buildSampledPoints() {
        ArrayList handles = new ArrayList();
        handles.add(new ArrowPoint(this.tipA.x, this.tipA.y));
        handles.add(new ArrowPoint(this.tipB.x, this.tipB.y));
        handles.add(new ArrowPoint(this.baseA.x, this.baseA.y));
        handles.add(new ArrowPoint(this.baseB.x, this.baseB.y));
        handles.add(new ArrowPoint(this.bendPoint.x, this.bendPoint.y));
        return handles;
    }

    @Override
    public List buildPoints() {
        return this.buildOutline();
    }
}
