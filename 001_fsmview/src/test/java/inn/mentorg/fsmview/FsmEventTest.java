/*
 * Checks that FsmEvent keeps one static key shared by all instances, and that setKey changes it
 * for later events.
 */
package inn.mentorg.fsmview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FsmEventTest {

  @Test
  void allEventsShareOneKey() {
    new FsmEvent(this);
    assertEquals("GD3lp", FsmEvent.getKey());
    FsmEvent.setKey("k2");
    new FsmEvent(this);
    assertEquals("k2", FsmEvent.getKey());
  }
}
