/*
 * Provides SWT drawing helpers; drawVerticalText rotates the GC's coordinate system so that
 * ordinary drawText output comes out vertical.
 */
package inn.mentorg.nlview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Transform;

/**
 * Drawing helpers for Nlview.
 */
public class GraphicUtils {

  /**
   * Draws text turned 90 degrees, reading upwards from (x, y), with the given drawText flags
   * (always transparent). The caller resets the GC's transform.
   */
  public static void drawVerticalText(String text, int x, int y, GC gc, int flags) {
    Transform transform = new Transform(gc.getDevice());
    transform.translate(x, y);
    // Translating first and then rotating by -90 makes local (0,0) land at (x, y), with the text's
    // baseline running up the screen.
    transform.rotate(-90);
    gc.setTransform(transform);
    gc.drawText(text, 0, 0, flags | SWT.DRAW_TRANSPARENT);
    transform.dispose();
  }
}
