/*
 * Records a shape outline as a list of line and arc segments and replays them into an android
 * Path. Each add call appends a segment and moves x and y to that segment's end point. applyToPath
 * replays segments in insertion order, and each segment draws in untransformed coordinates by
 * undoing the given matrix around its own drawing step.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class ShapePath
{
  public float startX;
  public float startY;
  // end point of the last added segment
  public float x;
  public float y;
  List<Segment> segments = new ArrayList<Segment>();

  /**
   * The first four arguments are the left, top, right and bottom of the arc's oval; the last two
   * are the start and sweep angles in degrees.
   */
  public final void addArc(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6)
  {
    ArcSegment localArcSegment = new ArcSegment(paramFloat1, paramFloat2, paramFloat3, paramFloat4);
    localArcSegment.startAngle = paramFloat5;
    localArcSegment.sweepAngle = paramFloat6;
    this.segments.add(localArcSegment);
    double d = Math.toRadians(paramFloat5 + paramFloat6);
    // End point lies on the oval at start plus sweep; for bounds 0,0,10,10 with start 0 and sweep
    // 90 this gives x 5 and y 10.
    this.x = ((paramFloat1 + paramFloat3) * 0.5F + (paramFloat3 - paramFloat1) / 2.0F * (float)Math.cos(d));
    this.y = ((paramFloat2 + paramFloat4) * 0.5F + (paramFloat4 - paramFloat2) / 2.0F * (float)Math.sin(d));
  }

  public final void applyToPath(Matrix paramMatrix, Path paramPath)
  {
    int j = this.segments.size();
    for (int i = 0; i < j; i++) {
      this.segments.get(i).applyToPath(paramMatrix, paramPath);
    }
  }

  /**
   * Only the x coordinate is taken; the line always ends on y 0.
   */
  public final void lineTo(float paramFloat)
  {
    LineSegment localLineSegment = new LineSegment();
    localLineSegment.x = paramFloat;
    localLineSegment.y = 0.0F;
    this.segments.add(localLineSegment);
    this.x = paramFloat;
    this.y = 0.0F;
  }

  public static final class ArcSegment
    extends ShapePath.Segment
  {
    /**
     * One rectangle shared by every ArcSegment and reset to this segment's bounds before each use.
     */
    private static final RectF arcBounds = new RectF();
    public float startAngle;
    public float sweepAngle;
    public float left;
    public float top;
    public float right;
    public float bottom;

    public ArcSegment(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4)
    {
      this.left = paramFloat1;
      this.top = paramFloat2;
      this.right = paramFloat3;
      this.bottom = paramFloat4;
    }

    @Override
    public final void applyToPath(Matrix paramMatrix, Path paramPath)
    {
      Matrix localMatrix = this.matrix;
      // The path is moved by the inverse of the given matrix, the arc is added there, then the
      // matrix is reapplied so earlier path points return to where they were.
      paramMatrix.invert(localMatrix);
      paramPath.transform(localMatrix);
      arcBounds.set(this.left, this.top, this.right, this.bottom);
      paramPath.arcTo(arcBounds, this.startAngle, this.sweepAngle, false);
      paramPath.transform(paramMatrix);
    }
  }

  public static final class LineSegment
    extends ShapePath.Segment
  {
    float x;
    float y;

    @Override
    public final void applyToPath(Matrix paramMatrix, Path paramPath)
    {
      Matrix localMatrix = this.matrix;
      paramMatrix.invert(localMatrix);
      paramPath.transform(localMatrix);
      paramPath.lineTo(this.x, this.y);
      paramPath.transform(paramMatrix);
    }
  }

  public static abstract class Segment
  {
    protected final Matrix matrix = new Matrix();

    public abstract void applyToPath(Matrix paramMatrix, Path paramPath);
  }
}
