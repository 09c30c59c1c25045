/*
 * Reports a hide or unhide of small text attributes as an int flag, kept unchanged.
 */
package inn.mentorg.nlview;

public class NlviewHideUnhideSmallTextAttrNotifyEvent extends NlviewEvent {

  private final int bflag;

  public NlviewHideUnhideSmallTextAttrNotifyEvent(Object source, int bflag) {
    super(source);
    this.bflag = bflag;
  }

  public int getBflag() {
    return bflag;
  }
}
