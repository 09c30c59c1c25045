/*
 * Carries a time value as text, which keeps units such as 10ns intact, and an int fold status.
 */
package inn.mentorg.nlview;

public class NlviewTimebarNotifyEvent extends NlviewEvent {

  private final String time_value;
  private final int fold_status;

  public NlviewTimebarNotifyEvent(Object source, String time_value, int fold_status) {
    super(source);
    this.time_value = time_value;
    this.fold_status = fold_status;
  }

  public String getTimeValue() {
    return time_value;
  }

  public int getFoldStatus() {
    return fold_status;
  }
}
