/*
 * Holds a logic detection notification as three unchanging strings: gate type, hierarchical
 * instance and instance list. The list stays one unsplit string, such as u1,u2.
 */
package inn.mentorg.nlview;

public class NlviewDetectLogicNotifyEvent extends NlviewEvent {

  private final String gateType;
  private final String hierInst;
  private final String instList;

  public NlviewDetectLogicNotifyEvent(Object source, String gateType, String hierInst, String instList) {
    super(source);
    this.gateType = gateType;
    this.hierInst = hierInst;
    this.instList = instList;
  }

  public String getGateType() {
    return gateType;
  }

  public String getHierInst() {
    return hierInst;
  }

  public String getInstList() {
    return instList;
  }
}
