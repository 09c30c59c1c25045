/*
 * Carries an instance name and its fold mode as plain strings, for example u1 and fold from the
 * command notify hierbox u1 fold.
 */
package inn.mentorg.nlview;

public class NlviewHierboxFoldUnfoldNotifyEvent extends NlviewEvent {

  private final String inst_name;
  private final String inst_mode;

  public NlviewHierboxFoldUnfoldNotifyEvent(Object source, String inst_name, String inst_mode) {
    super(source);
    this.inst_name = inst_name;
    this.inst_mode = inst_mode;
  }

  public String getInstName() {
    return inst_name;
  }

  public String getInstMode() {
    return inst_mode;
  }
}
