/*
 * Source of a computed curve as a list of points, implemented by SplineCurve.
 */
package cn.braverex.arrow;

import java.util.ArrayList;

interface CurvePointSource {
  public abstract ArrayList getPoints();
}
