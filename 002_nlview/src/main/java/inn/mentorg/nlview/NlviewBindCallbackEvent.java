/*
 * Carries a bind callback notification: a type string plus the down and up coordinates of a
 * pointer action. All five are fixed at construction in the order type, downX, downY, upX, upY,
 * and are returned unchanged.
 */
package inn.mentorg.nlview;

public class NlviewBindCallbackEvent extends NlviewEvent {

  private final String type;
  private final int downX;
  private final int downY;
  private final int upX;
  private final int upY;

  public NlviewBindCallbackEvent(Object source, String type, int downX, int downY, int upX, int upY) {
    super(source);
    this.type = type;
    this.downX = downX;
    this.downY = downY;
    this.upX = upX;
    this.upY = upY;
  }

  public String getType() {
    return type;
  }

  public int getDownX() {
    return downX;
  }

  public int getDownY() {
    return downY;
  }

  public int getUpX() {
    return upX;
  }

  public int getUpY() {
    return upY;
  }
}
