/*
 * Turns four or five control points into a dense curve through a native interpolation routine and
 * stores its output as ArrowPoint objects. Every constructor but the no-argument one fills the
 * control points and computes the curve once, so getPoints is ready right after construction.
 */
package cn.braverex.arrow;

import java.util.ArrayList;

class SplineCurve implements CurvePointSource {

  // 本地库插值生成曲线，结果数组中 x、y 交替存放
  private native double[] construct1(double a[],int n,double t);

  private ArrowPoint[] controlPoints;
  private int         pointCount;
  private double      tension        = 0.025;
  private ArrayList   curvePoints    = new ArrayList();

  public SplineCurve() {
    controlPoints = new ArrowPoint[4];
    pointCount = 4;
  }

  public SplineCurve(Vertex v1, Vertex v2) {
    // Two vertices become control points v1, v1, v1, v2, because the three-point form also repeats
    // its middle point.
    this(v1, v1, v2);
  }

  public SplineCurve(Vertex v1, Vertex v2, Vertex v3) {
    this();
    ArrowPoint p1 = new ArrowPoint(v1.getX(), v1.getY());
    ArrowPoint p2 = new ArrowPoint(v2.getX(), v2.getY());
    ArrowPoint p3 = new ArrowPoint(v3.getX(), v3.getY());
    controlPoints[0] = p1;
    controlPoints[1] = p2;
    controlPoints[2] = p2;
    controlPoints[3] = p3;
    computeCurve();
  }

  public SplineCurve(Vertex v1, Vertex v2, Vertex v3, Vertex v4) {
    this();
    controlPoints[0] = new ArrowPoint(v1.x, v1.y);
    controlPoints[1] = new ArrowPoint(v2.x, v2.y);
    controlPoints[2] = new ArrowPoint(v3.x, v3.y);
    controlPoints[3] = new ArrowPoint(v4.x, v4.y);
    computeCurve();
  }

  public SplineCurve(Vertex v1, Vertex v2, Vertex v3, Vertex v4, Vertex v5) {
    // Skipping this() means the array is sized for five here; field initialisers still set tension
    // and the empty list.
    pointCount = 5;
    controlPoints = new ArrowPoint[5];
    controlPoints[0] = new ArrowPoint(v1.x, v1.y);
    controlPoints[1] = new ArrowPoint(v2.x, v2.y);
    controlPoints[2] = new ArrowPoint(v3.x, v3.y);
    controlPoints[3] = new ArrowPoint(v4.x, v4.y);
    controlPoints[4] = new ArrowPoint(v5.x, v5.y);
    computeCurve();
  }

  private SplineCurve(ArrowPoint p1, ArrowPoint p2, ArrowPoint p3) {
    this(p1, p2, p2, p3);
  }

  private SplineCurve(ArrowPoint p0, ArrowPoint p1, ArrowPoint p2, ArrowPoint p3) {
    this();
    controlPoints[0] = p0;
    controlPoints[1] = p1;
    controlPoints[2] = p2;
    controlPoints[3] = p3;
    computeCurve();
  }

  private void computeCurve() {
    ArrowPoint[] pts = this.controlPoints;
    int n = this.pointCount;
    double curvature = this.tension;

    // Points are packed interleaved, x then y, and the output is read back in pairs.
    double[] in = new double[2 * n];
    for (int i = 0; i < n; i++) {
      in[i << 1] = pts[i].x;
      in[(i << 1) + 1] = pts[i].y;
    }
    double[] out = construct1(in, n, curvature);

    int length = out.length / 2;
    for (int i = 0; i < length; i++)
      this.curvePoints.add(new ArrowPoint(out[i << 1], out[(i << 1) + 1]));
  }

  @Override
  public ArrayList getPoints() {
    // Returns the internal list itself, so a caller's changes alter this curve.
    return this.curvePoints;
  }
}
