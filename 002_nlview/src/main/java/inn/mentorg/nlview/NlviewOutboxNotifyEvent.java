/*
 * Describes an outbox notification: object name, an int close flag, the picked link and the outbox
 * name, in that constructor order. The close flag stays an int rather than a boolean, so callers
 * compare values such as 0 or 1 themselves.
 */
package inn.mentorg.nlview;

public class NlviewOutboxNotifyEvent extends NlviewEvent {

  private final String object_name;
  private final int closeOutbox;
  private final String outbox_link_picked;
  private final String outbox_name;

  public NlviewOutboxNotifyEvent(Object source, String object_name, int closeOutbox, String outbox_link_picked, String outbox_name) {
    super(source);
    this.object_name = object_name;
    this.closeOutbox = closeOutbox;
    this.outbox_link_picked = outbox_link_picked;
    this.outbox_name = outbox_name;
  }

  public String getObjectName() {
    return object_name;
  }

  public int getCloseOutbox() {
    return closeOutbox;
  }

  public String getOutboxLinkPicked() {
    return outbox_link_picked;
  }

  public String getOutboxName() {
    return outbox_name;
  }
}
