/*
 * Carries a progress percentage as an int and a time in msec as a float, for example 50 and 1.5.
 */
package inn.mentorg.nlview;

public class NlviewProgressNotifyEvent extends NlviewEvent {

  private final int percentage;
  private final float msec;

  public NlviewProgressNotifyEvent(Object source, int percentage, float msec) {
    super(source);
    this.percentage = percentage;
    this.msec = msec;
  }

  public int getPercentage() {
    return percentage;
  }

  public float getMsec() {
    return msec;
  }
}
