/*
 * Drives an Nlview in a real shell as an application would. Commands go in through command and
 * commandLine, mouse, key and scroll-bar events are injected with notifyListeners, and a proxy
 * records every notification. Each test starts from an opened, laid-out shell with events pumped
 * and recordings cleared, and disposes the shell afterwards.
 */
package inn.mentorg.nlview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nlview as an application uses it, with the engine stand-in; needs a display (xvfb-run). */
class NlviewTest {

  /**
   * Display.getDefault creates the display on first use and then returns the same one, so every
   * test runs on that display's thread, as SWT requires.
   */
  private final Display display = Display.getDefault();
  /**
   * heard and events are parallel lists: entry i of each comes from the same listener call, and
   * last relies on that.
   */
  private final List<String> heard = new ArrayList<>();
  private final List<EventObject> events = new ArrayList<>();
  /**
   * Proxy also routes Object's equals through this handler; answering it by identity gives the
   * listener identity equality and keeps such calls out of the recordings.
   */
  private final NlviewListener listener = (NlviewListener) Proxy.newProxyInstance(
      NlviewListener.class.getClassLoader(), new Class<?>[] { NlviewListener.class }, (proxy, method, args) -> {
        if (method.getName().equals("equals"))
          return proxy == args[0];
        heard.add(method.getName());
        events.add((EventObject) args[0]);
        return null;
      });
  private Shell shell;
  private Nlview nlview;

  @BeforeEach
  void open() {
    shell = new Shell(display, SWT.SHELL_TRIM | SWT.H_SCROLL | SWT.V_SCROLL);
    shell.setLayout(new FillLayout());
    shell.setSize(400, 300);
    nlview = new Nlview(shell, SWT.NONE);
    nlview.addNlviewListener(listener);
    shell.open();
    // Layout and event pumping happen before forget, so notifications caused by setup never reach
    // a test's assertions.
    shell.layout();
    settle();
    nlview.command("zoom");
    forget();
  }

  private void forget() {
    heard.clear();
    events.clear();
  }

  @AfterEach
  void close() {
    // Disposing the shell also disposes its Nlview child; the resource check relies on this.
    shell.dispose();
  }

  private void settle() {
    // Drains the queue, since readAndDispatch returns false once it is empty, then sleeps 10 ms,
    // repeated 20 times, giving deferred work about 200 ms.
    for (int i = 0; i < 20; i++) {
      while (display.readAndDispatch()) {
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T last(String name) {
    // Walks backwards so the latest call of that name wins. If there is none, fail throws. The
    // unchecked cast relies on the caller naming the matching event class.
    for (int i = heard.size() - 1; i >= 0; i--) {
      if (heard.get(i).equals(name))
        return (T) events.get(i);
    }
    return fail(name + " not heard in " + heard);
  }

  private void run(String... lines) {
    for (String line : lines)
      nlview.commandLine(line);
  }

  private void send(int type, int button, int state, int x, int y) {
    // The event goes straight to the control's own listeners, bypassing the operating system, so x
    // and y are control coordinates.
    Event e = new Event();
    e.button = button;
    e.stateMask = state;
    e.x = x;
    e.y = y;
    nlview.notifyListeners(type, e);
  }

  private void click(int state, int x, int y) {
    send(SWT.MouseDown, 1, state, x, y);
    send(SWT.MouseUp, 1, state, x, y);
  }

  /** A private field of the control, to see whether its graphics resources are released. */
  @SuppressWarnings("unchecked")
  private <T> T field(String name) throws ReflectiveOperationException {
    // getDeclaredField sees only fields declared in Nlview itself, so renaming a checked field
    // makes the test throw NoSuchFieldException.
    Field field = Nlview.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(nlview);
  }

  private void assertViewport(int x, int y) {
    NlviewViewportNotifyEvent v = last("viewportNotify");
    assertEquals(List.of(x, y, nlview.getSize().x, nlview.getSize().y), List.of(v.getVL(), v.getVT(), v.getVW(), v.getVH()));
  }

  @Test
  void eachControlHasItsOwnEngineAndVisibleArea() throws ReflectiveOperationException {
    assertEquals("", Nlview.getCipherKey());
    Nlview.setCipherKey("k");
    assertEquals("k", Nlview.getCipherKey());

    // A second control keeps its own zoom: setting 2 on the first leaves the second at 1, and
    // disposing the second leaves the first at 2.
    Shell other = new Shell(display);
    Nlview second = new Nlview(other, SWT.NONE);
    nlview.command("zoom", "2");
    assertEquals("1", second.command("zoom"));
    other.dispose();
    assertEquals("2", nlview.command("zoom"));

    shell.setSize(500, 350);
    settle();
    nlview.command("zoom");
    assertViewport(0, 0);

    // Gathers the fonts, GC, image, colour and cursors before disposing the shell; each must then
    // report isDisposed, so a new graphics field belongs here too.
    Font[] fonts = field("fontList");
    List<Resource> resources = new ArrayList<>(Arrays.asList(fonts));
    for (String name : List.of("gc", "image", "textColor", "defaultCursor", "panCursor", "waitCursor"))
      resources.add(field(name));
    shell.dispose();
    resources.forEach(resource -> assertTrue(resource.isDisposed(), resource.toString()));
  }

  @Test
  void commandsReturnTheEngineResults() {
    assertEquals("a", nlview.command("line", "a", "20", "10", "60", "10"));
    assertEquals("b", nlview.commandLine("frect b 30 20 50 50"));
    // The box joins line a, from 20,10 to 60,10, with rectangle b, from 30,20 to 50,50: left 20,
    // top 10, right 60, bottom 50.
    assertEquals("20 10 60 50", nlview.commandLine("bbox"));
    nlview.command("zoom", "1.5");
    assertEquals("1.5", nlview.commandLine("zoom"));

    // Selecting b then a is reported as a b, not in the order given.
    nlview.command("select", "b", "a");
    assertEquals("selectionNotify", heard.get(heard.size() - 1));
    assertEquals("a b", nlview.command("selection"));

    // An unknown verb and a null command each return no text and raise exactly one messageOutput,
    // whose id is error.
    forget();
    assertEquals("", nlview.commandLine("frobnicate 1"));
    assertEquals("", nlview.command(null));
    assertEquals(List.of("messageOutput", "messageOutput"), heard);
    NlviewMsgEvent error = last("messageOutput");
    assertEquals("error", error.getMsgId());
  }

  @Test
  void notificationsReachListenersWithTheirValuesAndTheControlAsSource() {
    // Each notify line raises one notification of that kind, with the remaining words as its
    // values in constructor order. The notifications arrive before run returns, because nothing is
    // pumped before the check.
    run("notify page", "notify outbox box1 1 link out1", "notify pinbusmagnify obj 0 net1",
        "notify pinbusexpansion u1 p1 1", "notify bind click 1 2 3 4", "notify timebar 10ns 1",
        "notify detectlogic and top u1,u2", "notify hierbox u1 fold", "notify smalltext 1",
        "notify message m1 sect", "notify progress 50 1.5 half");
    assertEquals(List.of("pageNotify", "outboxNotify", "pinbusMagnifyNotify", "pinbusExpansionNotify",
        "bindCallBack", "timebarNotify", "detectLogicNotify", "hierboxFoldUnfoldNotify",
        "hideUnhideSmallTextAttrNotify", "messageOutput", "progressNotify"), heard);
    events.forEach(e -> assertSame(nlview, e.getSource()));

    NlviewOutboxNotifyEvent outbox = last("outboxNotify");
    assertEquals(List.of("box1", 1, "link", "out1"), List.of(outbox.getObjectName(), outbox.getCloseOutbox(),
        outbox.getOutboxLinkPicked(), outbox.getOutboxName()));
    NlviewPinbusMagnifyNotifyEvent magnify = last("pinbusMagnifyNotify");
    assertEquals(List.of("obj", 0, "net1"), List.of(magnify.getObjectId(), magnify.getCloseStatus(), magnify.getNetId()));
    NlviewPinbusExpansionNotifyEvent expansion = last("pinbusExpansionNotify");
    assertEquals(List.of("u1", "p1", 1), List.of(expansion.getInstName(), expansion.getPinName(), expansion.getIsExpanded()));
    NlviewBindCallbackEvent bind = last("bindCallBack");
    assertEquals(List.of("click", 1, 2, 3, 4), List.of(bind.getType(), bind.getDownX(), bind.getDownY(), bind.getUpX(), bind.getUpY()));
    NlviewTimebarNotifyEvent timebar = last("timebarNotify");
    assertEquals(List.of("10ns", 1), List.of(timebar.getTimeValue(), timebar.getFoldStatus()));
    NlviewDetectLogicNotifyEvent logic = last("detectLogicNotify");
    assertEquals(List.of("and", "top", "u1,u2"), List.of(logic.getGateType(), logic.getHierInst(), logic.getInstList()));
    NlviewHierboxFoldUnfoldNotifyEvent hierbox = last("hierboxFoldUnfoldNotify");
    assertEquals(List.of("u1", "fold"), List.of(hierbox.getInstName(), hierbox.getInstMode()));
    assertEquals(1, this.<NlviewHideUnhideSmallTextAttrNotifyEvent>last("hideUnhideSmallTextAttrNotify").getBflag());
    NlviewMsgEvent message = last("messageOutput");
    assertEquals(List.of("m1", "sect"), List.of(message.getMsgId(), message.getMsgSect()));
    NlviewProgressNotifyEvent progress = last("progressNotify");
    assertEquals(List.of(50, 1.5f), List.of(progress.getPercentage(), progress.getMsec()));

    forget();
    nlview.removeNlviewListener(listener);
    run("notify page", "notify message m2 sect");
    assertEquals(List.of(), heard);
  }

  @Test
  void paintsEachPrimitiveInItsColourScaledByTheZoom(@TempDir File dir) {
    // Each pen command colours the primitives that follow it; each sampled pixel lies inside one
    // primitive, away from borders where antialiasing blends colours.
    run("background 250 250 200", "pen 255 0 0", "frect r 10 10 30 30", "pen 0 160 0", "fcircle c 60 20 20",
        "pen 0 0 255", "bgpoly p 10 50 40 50 25 80", "pen 0 0 0 3", "line l 50 60 90 60",
        "pen 200 0 200", "vtext v 100 100 12 Vertical");
    String file = new File(dir, "view.png").getPath();
    nlview.saveCurrentView(file);
    ImageData view = new ImageData(file);
    assertEquals(new RGB(250, 250, 200), rgb(view, 5, 5));
    assertEquals(new RGB(255, 0, 0), rgb(view, 20, 20));
    assertEquals(new RGB(0, 160, 0), rgb(view, 60, 20));
    assertEquals(new RGB(0, 0, 255), rgb(view, 25, 60));
    assertEquals(new RGB(0, 0, 0), rgb(view, 70, 60));
    int left = view.width, top = view.height, right = -1, bottom = -1;
    for (int x = 90; x < 140; x++) {
      for (int y = 0; y < 120; y++) {
        RGB c = rgb(view, x, y);
        if (c.red > 100 && c.green < 100 && c.blue > 100) {
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }
    // The text box must be more than twice as tall as wide; right >= left also fails when nothing
    // matched, since right stays -1 and left stays at view.width.
    assertTrue(right >= left && bottom - top > 2 * (right - left), "vertical text box " + left + "," + top + " " + right + "," + bottom);

    // At zoom 2, scene coordinates double on screen: red moves from 20,20 to 40,40, blue from
    // 25,60 to 50,120, and black from 70,60 to 140,120.
    nlview.command("zoom", "2");
    nlview.saveCurrentView(file);
    view = new ImageData(file);
    assertEquals(new RGB(255, 0, 0), rgb(view, 40, 40));
    assertEquals(new RGB(0, 160, 0), rgb(view, 120, 40));
    assertEquals(new RGB(0, 0, 255), rgb(view, 50, 120));
    assertEquals(new RGB(0, 0, 0), rgb(view, 140, 120));
  }

  private static RGB rgb(ImageData data, int x, int y) {
    return data.palette.getRGB(data.getPixel(x, y));
  }

  @Test
  void mouseSelectsAndGoesDownOrUp() {
    run("frect a 10 10 30 30", "frect b 50 10 70 30", "frect c 10 50 30 70");
    click(0, 20, 20);
    assertEquals("a", nlview.command("selection"));
    assertEquals("selectionNotify", heard.get(heard.size() - 1));
    click(SWT.SHIFT, 60, 20);
    assertEquals("a b", nlview.command("selection"));

    send(SWT.MouseDoubleClick, 1, 0, 20, 60);
    assertEquals("c", this.<NlviewHierarchyGodownEvent>last("hierarchyGodown").getInstName());
    send(SWT.MouseDoubleClick, 1, 0, 150, 150);
    assertEquals("hierarchyGoup", heard.get(heard.size() - 1));

    // A button-1 drag from 5,5 to 40,80 fully covers a and c, while b, spanning x 50 to 70, lies
    // beyond 40; a c replaces a b.
    send(SWT.MouseDown, 1, 0, 5, 5);
    send(SWT.MouseMove, 0, SWT.BUTTON1, 40, 80);
    send(SWT.MouseUp, 1, 0, 40, 80);
    assertEquals("a c", nlview.command("selection"));
  }

  @Test
  void middleDragAndShiftArrowsMoveTheView() {
    // A middle drag from 100,100 to 70,80 moves the view opposite to the pointer by 100 - 70 = 30
    // and 100 - 80 = 20, giving origin 30,20.
    send(SWT.MouseDown, 2, 0, 100, 100);
    send(SWT.MouseMove, 0, SWT.BUTTON2, 80, 90);
    send(SWT.MouseUp, 2, 0, 70, 80);
    assertViewport(30, 20);

    // Shift with Right and then Up each pan by a tenth of the control's size: x grows by width /
    // 10 and y falls by height / 10.
    Event key = new Event();
    key.keyCode = SWT.ARROW_RIGHT;
    key.stateMask = SWT.SHIFT;
    nlview.notifyListeners(SWT.KeyDown, key);
    key.keyCode = SWT.ARROW_UP;
    nlview.notifyListeners(SWT.KeyDown, key);
    nlview.command("zoom");
    assertViewport(30 + nlview.getSize().x / 10, 20 - nlview.getSize().y / 10);
  }

  @Test
  void scrollBarsFollowTheSceneAndMoveTheView() {
    // A maximum of 200 for a 2000-pixel-wide scene means ten pixels per scroll unit; a thumb below
    // the maximum leaves the bar room to move.
    run("frect big 0 0 2000 1500");
    ScrollBar bar = shell.getHorizontalBar();
    assertEquals(200, bar.getMaximum());
    assertFalse(bar.getThumb() >= bar.getMaximum());
    // Setting the selection from code raises no Selection event, so one is sent by hand; 50 units
    // give origin 500.
    bar.setSelection(50);
    bar.notifyListeners(SWT.Selection, new Event());
    nlview.command("zoom");
    assertViewport(500, 0);

    // Only x 100 to 200 remains; after the middle drag, the horizontal minimum 10 matches edge 100
    // at ten pixels per unit, while the vertical minimum stays 0.
    run("clear", "frect narrow 100 0 200 1500");
    send(SWT.MouseDown, 2, 0, 200, 100);
    send(SWT.MouseUp, 2, 0, 0, 100);
    assertEquals(10, bar.getMinimum());
    assertEquals(0, shell.getVerticalBar().getMinimum());
  }
}
