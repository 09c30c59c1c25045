/*
 * Carries an instance name, a pin name and the int flag isExpanded. The flag is not turned into a
 * boolean, so a value of 1 arrives as 1.
 */
package inn.mentorg.nlview;

public class NlviewPinbusExpansionNotifyEvent extends NlviewEvent {

  private final String inst_name;
  private final String pin_name;
  private final int isExpanded;

  public NlviewPinbusExpansionNotifyEvent(Object source, String inst_name, String pin_name, int isExpanded) {
    super(source);
    this.inst_name = inst_name;
    this.pin_name = pin_name;
    this.isExpanded = isExpanded;
  }

  public String getInstName() {
    return inst_name;
  }

  public String getPinName() {
    return pin_name;
  }

  public int getIsExpanded() {
    return isExpanded;
  }
}
