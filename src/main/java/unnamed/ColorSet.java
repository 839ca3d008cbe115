/*
 * Keeps shared static default corner and edge treatments, plus separate edge treatment slots for
 * the top, right, bottom and left sides.
 */
package unnamed;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

public final class ColorSet
{
  private static final CornerTreatment DEFAULT_CORNER = new CornerTreatment();
  private static final EdgeTreatment DEFAULT_EDGE = new EdgeTreatment();
  EdgeTreatment topEdge;
  EdgeTreatment rightEdge;
  EdgeTreatment bottomEdge;
  EdgeTreatment leftEdge;
}
