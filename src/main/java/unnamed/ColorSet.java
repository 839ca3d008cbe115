package unnamed;

public final class ColorSet
{
  /**
   * Created once and shared by every instance.
   */
  private static final od DEFAULT_CORNER = new od();
  private static final oe DEFAULT_EDGE = new oe();
  oe topEdge;
  oe rightEdge;
  oe bottomEdge;
  oe leftEdge;
}
