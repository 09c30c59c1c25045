/*
 * Names the instance to descend into; double-clicking object c yields c.
 */
package inn.mentorg.nlview;

public class NlviewHierarchyGodownEvent extends NlviewEvent {

  private final String instName;

  public NlviewHierarchyGodownEvent(Object source, String instName) {
    super(source);
    this.instName = instName;
  }

  public String getInstName() {
    return instName;
  }
}
