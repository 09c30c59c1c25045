/*
 * Gives the visible area as left, top, width and height; width and height equal the control's
 * size, and left and top follow panning.
 */
package inn.mentorg.nlview;

public class NlviewViewportNotifyEvent extends NlviewEvent {

  private final int vL;
  private final int vT;
  private final int vW;
  private final int vH;

  public NlviewViewportNotifyEvent(Object source, int vL, int vT, int vW, int vH) {
    super(source);
    this.vL = vL;
    this.vT = vT;
    this.vW = vW;
    this.vH = vH;
  }

  public int getVL() {
    return vL;
  }

  public int getVT() {
    return vT;
  }

  public int getVW() {
    return vW;
  }

  public int getVH() {
    return vH;
  }
}
