/*
 * Carries an engine message as an id and a section string; an unknown command arrives with the id
 * error.
 */
package inn.mentorg.nlview;

public class NlviewMsgEvent extends NlviewEvent {

  private final String msg_id;
  private final String msg_sect;

  public NlviewMsgEvent(Object source, String msg_id, String msg_sect) {
    super(source);
    this.msg_id = msg_id;
    this.msg_sect = msg_sect;
  }

  public String getMsgId() {
    return msg_id;
  }

  public String getMsgSect() {
    return msg_sect;
  }
}
