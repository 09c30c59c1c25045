/*
 * Checks that NlviewEvent's token is static: whatever setToken stores, null included, is what
 * getToken returns after new events are created.
 */
package inn.mentorg.nlview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NlviewEventTest {

  @Test
  void allEventsShareOneToken() {
    new NlviewEvent(this);
    assertEquals("ld9ezb", NlviewEvent.getToken());
    NlviewEvent.setToken("t2");
    new NlviewEvent(this);
    assertEquals("t2", NlviewEvent.getToken());
    NlviewEvent.setToken(null);
    new NlviewEvent(this);
    assertNull(NlviewEvent.getToken());
  }
}
