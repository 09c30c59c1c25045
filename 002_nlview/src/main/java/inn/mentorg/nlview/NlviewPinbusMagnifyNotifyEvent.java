/*
 * Carries an object id, an int close status and a net id in constructor order, so notify
 * pinbusmagnify obj 0 net1 reads back as obj, 0, net1.
 */
package inn.mentorg.nlview;

public class NlviewPinbusMagnifyNotifyEvent extends NlviewEvent {

  private final String object_id;
  private final int closeStatus;
  private final String net_id;

  public NlviewPinbusMagnifyNotifyEvent(Object source, String object_id, int closeStatus, String net_id) {
    super(source);
    this.object_id = object_id;
    this.closeStatus = closeStatus;
    this.net_id = net_id;
  }

  public String getObjectId() {
    return object_id;
  }

  public int getCloseStatus() {
    return closeStatus;
  }

  public String getNetId() {
    return net_id;
  }
}
