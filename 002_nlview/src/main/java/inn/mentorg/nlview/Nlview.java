/*
 * An SWT Composite that hosts a native netlist drawing engine loaded through JNI, keeps its
 * rendered output in an offscreen Image, and forwards mouse, key, scroll-bar and resize input to
 * it. The private draw*, set*, queue* and cursor helpers take scene coordinates and have no Java
 * caller in this class; they paint onto gc after subtracting xOrigin and yOrigin. Each native call
 * runs under busyLock, and afterwards the caller swaps fireQueue for a fresh Vector and fires the
 * captured entries outside the lock as NlviewListener notifications. paint re-renders only while a
 * damage rectangle is pending, then overlays echo shapes once. Print and save methods temporarily
 * redirect gc, the origin and engine state, then restore them.
 */
package inn.mentorg.nlview;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

public class Nlview extends Composite {
	
  /**
   * Notifications queued during a native call. Every drainer swaps in a new Vector inside
   * busyLock, so entries queued while an older batch is firing land in the new vector and are
   * drained by a later call.
   */
  private Vector fireQueue;
  /**
   * Listeners are cloned before each delivery, so a listener may add or remove listeners from
   * inside a callback without disturbing the loop in progress.
   */
  private Vector nlviewListeners;
  /**
   * Button held since mouseDown, or 0 when none; mouseMoved forwards motion to the peer only while
   * this is nonzero.
   */
  private int drag_button;
  /**
   * Scene coordinate shown at the widget's top-left pixel; every draw helper subtracts this pair
   * to turn scene coordinates into buffer coordinates.
   */
  private int xOrigin;
  private int yOrigin;
  /**
   * Visible area size in pixels, refreshed from getSize() by setVisibleArea; used for scroll
   * arithmetic, key steps and buffer size.
   */
  private int drawWidth;
  private int drawHeight;
  /**
   * Scroll region in scene units, set by defineScrollregion or undefineScrollregion and read only
   * by updateScrollBars.
   */
  private int scrollWidth;
  private int scrollHeight;
  private int scrollX;
  private int scrollY;
  /**
   * Background fill for the buffer, printer pages, saved images and echo label images.
   */
  private Color bgColor;
  /**
   * Target of all draw helpers; paint and the save methods replace it with a GC on a new image,
   * and printWindows points it at the printer while a page is rendered.
   */
  private GC gc;
  /**
   * Offscreen buffer that paint copies to the screen; its size follows drawWidth and drawHeight
   * except while a save method has made it page-sized.
   */
  private Image image;
  private Color textColor;
  /**
   * Echo line and rectangle corners in widget pixels; paint draws them once and then zeroes them.
   */
  private int echoLineX1;
  private int echoLineX2;
  private int echoLineY1;
  private int echoLineY2;
  private int echoRectX1;
  private int echoRectX2;
  private int echoRectY1;
  private int echoRectY2;
  /**
   * Set by echoLine, echoRect and echoLabel; paint draws the overlay only while it is true and
   * then clears it.
   */
  private boolean echo;
  private Display display;
  /**
   * Prebuilt label bitmap and its widget-pixel position, drawn over the buffer during the echo
   * overlay.
   */
  private Image echoLabelImage;
  private int echoLabelImageX;
  private int echoLabelImageY;
  private GC echoLabelGC;
  /**
   * Lazily built 30-entry font table, where index i holds a font of size i + 1; built by the first
   * paint or setFont call.
   */
  private Font[] fontList;
  private String fontName;
  /**
   * Pan state: the last pointer position in widget pixels, used by panTo and stopPan to compute
   * deltas.
   */
  private boolean panInProgress;
  private int panX;
  private int panY;
  private Cursor panCursor;
  private Cursor defaultCursor;
  private Cursor waitCursor;
  /**
   * Scroll bars belong to the parent composite, so each is null unless that composite was created
   * with the matching scroll style.
   */
  private ScrollBar vBar;
  private ScrollBar hBar;
  private final Shell shell;
  /**
   * 1-based ordinal of this instance, copied from widgetCount at construction.
   */
  private int widgetNumber;

  /**
   * Pending region in scene coordinates that the next paint must re-render into a fresh buffer;
   * null once the buffer is current.
   */
  private Rectangle damage;
  private boolean isDamegeAll = false;
  /**
   * Static, so the native calls of every Nlview instance are serialized through one monitor.
   */
  private static final Object busyLock;

  private static int widgetCount;

  /**
   * Static value set by the static initializer and by setCipherKey, shared by all instances.
   */
  private static String cipherKey;

  /**
   * Line style codes translated by castStyle into SWT line styles.
   */
  private static final int SOLID = 0;
  private static final int DASH = 1;
  private static final int DASH_DOT = 2;
  /**
   * Twelve slots filled by the static initializer; the print and save methods use them as command
   * names and arguments for the native engine.
   */
  private static final String[] decodedStrings;
  /**
   * Forwards SWT mouse events to the native peer under busyLock, then fires whatever notifications
   * that call queued.
   */
  private static class mouseAdapter extends MouseAdapter {
    final Nlview owner;
    private mouseAdapter(Nlview owner) {
      this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
      Vector localQueue;
      // Swapping the queue inside the lock takes the peer call's entries as one batch; firing
      // after release keeps listener code out of the lock, and a listener that calls command()
      // queues into the new vector, which that call drains itself.
      synchronized (busyLock) {
        int modifier = owner.modifier_of(e);
        owner.peerMouseDoubleClick(e.button, modifier, e.x, e.y);
        localQueue = owner.fireQueue;
        owner.fireQueue = new Vector();
      }

      owner.processFireQueue(localQueue);
    }

    @Override
    public void mouseDown(MouseEvent e) {
      Vector localQueue;
      synchronized (busyLock) {
        int modifier = owner.modifier_of(e);
        // Recorded before the peer call so mouseMoved starts forwarding drag motion with this
        // button.
        owner.drag_button = e.button;
        owner.peerMouseDown(e.button, modifier, e.x, e.y);
        localQueue = owner.fireQueue;
        owner.fireQueue = new Vector();
      }

      owner.processFireQueue(localQueue);
    }

    @Override
    public void mouseUp(MouseEvent e) {

      Vector localQueue;
      // The button is cleared before the peer call, so no further motion is forwarded as a drag
      // once the release is seen.
      int modifier = owner.modifier_of(e);
      owner.drag_button = 0;
      synchronized (busyLock) {
        owner.peerMouseUp(e.button, modifier, e.x, e.y);
        localQueue = owner.fireQueue;
        owner.fireQueue = new Vector();
      }

      owner.processFireQueue(localQueue);
      // Replacing the echo geometry with one-pixel shapes and a single-space label, then
      // requesting redraws, makes the next paint show the buffer without the earlier rubber-band
      // overlay.
      owner.echoLine(0,0,1,1);
      owner.echoRect(0,0,1,1);
      owner.echoLabel(1," ",1,1,1);
    }
  }

  static {
    {
      // While text remains, each pass decodes one chunk: the first chunk is five chars long, and
      // the char right after each chunk gives the next chunk's length. The i++ at the top of the
      // loop skips that length char; for example, after a chunk ends at index 5, the char at 5
      // holds n and the next chunk spans 6 to 6 + n.
      String[] strings = new String[12];
      int index = 0;
      {
        final String key = new String("");
        final String temp = new String("");
        int len = temp.length();
        char loSurrogate = 5;
        int i = -1;
        // Stores key through the public setter, so getCipherKey returns it after class
        // initialization.
        setCipherKey(key);
        while (len > 0) {
          i++;
          String s = xorDecode(0x4e, toXorChars(temp.substring(i, i + loSurrogate)));
          strings[index++] = s;
          i += loSurrogate;
          if (i >= len) {
            break;
          }
          loSurrogate = temp.charAt(i);
        }
      }
      {
        // Second block of the same layout; index carries on from the first block, so its strings
        // fill the following slots and are decoded with a different phase value.
        String temp = new String("");
        int len = temp.length();
        char loSurrogate = 5;
        int i = -1;
        while (len > 0) {
          i++;
          String s = xorDecode(0x0c, toXorChars(temp.substring(i, i + loSurrogate)));
          strings[index++] = s;
          i += loSurrogate;
          if (i >= len) {
            break;
          }
          loSurrogate = temp.charAt(i);
        }
      }
      decodedStrings = strings;
    }
    // Created after the strings so that the lock exists before init() or any instance runs.
    busyLock = new Object();

    widgetCount = 0;
    // The library must load before init() and any native method; if it cannot be found,
    // loadLibrary throws UnsatisfiedLinkError and the class fails to initialize, so no Nlview can
    // be constructed.
    System.loadLibrary("nlview");
    init();
  }

  /**
   * Deferred notification; each subclass captures its arguments when queued and builds its event
   * only when fired, after busyLock is released.
   */
  private abstract class FireQueueEntry {
    abstract void fire();
  }

  /**
   * Delivers pageNotify with a plain NlviewEvent to a snapshot of the listeners, in registration
   * order.
   */
  private class FireQueuePageNotifyEntry extends FireQueueEntry {
    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewEvent e = new NlviewEvent(Nlview.this);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.pageNotify(e);
      }
    }
  }

  private class FireQueueSelectionNotifyEntry extends FireQueueEntry {
    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewEvent e = new NlviewEvent(Nlview.this);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.selectionNotify(e);
      }
    }
  }

  /**
   * Carries the instance name given to queueHierarchyGodown into the event.
   */
  private class FireQueueHierarchyGodownEntry extends FireQueueEntry {
    String instName;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewHierarchyGodownEvent e = new NlviewHierarchyGodownEvent(Nlview.this, instName);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.hierarchyGodown(e);
      }
    }

    FireQueueHierarchyGodownEntry(String instName) {
      this.instName = instName;
    }
  }

  private class FireQueueOutboxNotifyEntry extends FireQueueEntry {
    String object_name;
    String outbox_link_picked;
    int closeOutbox;
    String outbox_name;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      // The event constructor takes closeOutbox second, ahead of the link and outbox names, which
      // differs from the field order.
      NlviewOutboxNotifyEvent e = new NlviewOutboxNotifyEvent(Nlview.this, object_name, closeOutbox, outbox_link_picked, outbox_name);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.outboxNotify(e);
      }
    }

    FireQueueOutboxNotifyEntry(String object_name, int closeOutbox, String outbox_link_picked, String outbox_name) {
      this.object_name = object_name;
      this.closeOutbox = closeOutbox;
      this.outbox_link_picked = outbox_link_picked;
      this.outbox_name = outbox_name;
    }
  }

  private class FireQueuePinbusMagnifyNotifyEntry extends FireQueueEntry {
    String object_id;
    String net_id;
    int closeStatus;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      // The event constructor takes closeStatus before net_id.
      NlviewPinbusMagnifyNotifyEvent e = new NlviewPinbusMagnifyNotifyEvent(Nlview.this, object_id, closeStatus, net_id);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.pinbusMagnifyNotify(e);
      }
    }

    FireQueuePinbusMagnifyNotifyEntry(String object_id, int closeStatus, String net_id) {
      this.object_id = object_id;
      this.closeStatus = closeStatus;
      this.net_id = net_id;
    }
  }

  private class FireQueuePinbusExpansionNotifyEntry extends FireQueueEntry {
    String inst_name;
    String pin_name;
    int isExpanded;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewPinbusExpansionNotifyEvent e = new NlviewPinbusExpansionNotifyEvent(Nlview.this, inst_name, pin_name, isExpanded);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.pinbusExpansionNotify(e);
      }
    }

    FireQueuePinbusExpansionNotifyEntry(String inst_name, String pin_name, int isExpanded) {
      this.inst_name = inst_name;
      this.pin_name = pin_name;
      this.isExpanded = isExpanded;
    }
  }

  private class FireQueueHierarchyGoupEntry extends FireQueueEntry {
    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewEvent e = new NlviewEvent(Nlview.this);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.hierarchyGoup(e);
      }
    }
  }

  /**
   * The four ints come from queueBindCallBack's down_object_id, down_object_index,
   * draentered_object_id and draentered_object_index, and are stored in downX, downY, upX and upY
   * in that order.
   */
  private class FireQueueBindCallBackEntry extends FireQueueEntry {
    String type;
    int downX;
    int downY;
    int upX;
    int upY;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewBindCallbackEvent e = new NlviewBindCallbackEvent(Nlview.this, type, downX, downY, upX, upY);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.bindCallBack(e);
      }
    }

    FireQueueBindCallBackEntry(String type, int downX, int downY, int upX, int upY) {
      this.type = type;
      this.downX = downX;
      this.downY = downY;
      this.upX = upX;
      this.upY = upY;
    }
  }

  private class FireQueueTimebarNotifyEntry extends FireQueueEntry {
    String time_value;
    int fold_status;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewTimebarNotifyEvent e = new NlviewTimebarNotifyEvent(Nlview.this, time_value,fold_status);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.timebarNotify(e);
      }
    }

    FireQueueTimebarNotifyEntry(String time_value, int fold_status) {
      this.time_value = time_value;
      this.fold_status = fold_status;
    }
  }
  private class FireQueueDetectLogicNotifyEntry extends FireQueueEntry {
    String gateType;
    String hierInst;
    String instList;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewDetectLogicNotifyEvent e = new NlviewDetectLogicNotifyEvent(Nlview.this,  gateType,  hierInst,  instList);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.detectLogicNotify(e);
      }
    }

    FireQueueDetectLogicNotifyEntry(String gateType, String hierInst, String instList) {
      this.gateType = gateType;
      this.hierInst = hierInst;
      this.instList = instList;
    }
  }


  private class FireQueueHierboxFoldUnfoldNotifyEntry extends FireQueueEntry {
    String inst_name;
    String inst_mode;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewHierboxFoldUnfoldNotifyEvent e = new NlviewHierboxFoldUnfoldNotifyEvent(Nlview.this, inst_name, inst_mode);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.hierboxFoldUnfoldNotify(e);
      }
    }

    FireQueueHierboxFoldUnfoldNotifyEntry(String inst_name, String inst_mode) {
      this.inst_name = inst_name;
      this.inst_mode = inst_mode;
    }
  }

  /**
   * Holds the viewport as left, top, width and height, in the order queueViewportNotify receives
   * them.
   */
  private class FireQueueViewportNotifyEntry extends FireQueueEntry {
    int vL,vT,vW,vH;

    @Override
    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewViewportNotifyEvent e = new NlviewViewportNotifyEvent(Nlview.this, vL, vT, vW, vH);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.viewportNotify(e);
      }
    }

    FireQueueViewportNotifyEntry(int vL, int vT, int vW, int vH) {
      this.vL = vL;
      this.vT = vT;
      this.vW = vW;
      this.vH = vH;
    }
  }

  private class FireQueueHideUnhideSmallTextAttrNotifyEntry extends FireQueueEntry {
    int bflag;

    public void fire() {
      Vector listeners = (Vector) nlviewListeners.clone();
      NlviewHideUnhideSmallTextAttrNotifyEvent e = new NlviewHideUnhideSmallTextAttrNotifyEvent(Nlview.this, bflag);
      for (int i = 0; i < listeners.size(); i++) {
        NlviewListener l = (NlviewListener) listeners.elementAt(i);
        l.hideUnhideSmallTextAttrNotify(e);
      }
    }

    FireQueueHideUnhideSmallTextAttrNotifyEntry(int bflag) {
      this.bflag = bflag;
    }
  }

  /**
   * Fires entries in insertion order on the calling thread. If a listener throws, the remaining
   * entries of this batch are not fired, because the batch has already been detached from
   * fireQueue.
   */
  private void processFireQueue(Vector localQueue) {
    if (localQueue == null || localQueue.isEmpty()) {
      return;
    }

    for (int i = 0; i < localQueue.size(); i++) {
      FireQueueEntry e = (FireQueueEntry) localQueue.elementAt(i);
      e.fire();
    }
  }

  /**
   * Creates a new Nlview widget inside a Composite.
   * @param composite the Composite to contain this Nlview widget
   * @param style the SWT style for this widget
   */
  public Nlview(Composite composite, int style) {
    // NO_BACKGROUND is set because paint covers the client area with the buffer image; with
    // NO_REDRAW_RESIZE, resizes are handled by onResize, which damages and redraws everything
    // itself.
    super(composite, style | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
    damage = null;
    // Color(null, ...) and Image(null, ...) use the default display device.
    bgColor = new Color(null, 0, 0, 0);
    display = composite.getDisplay();

    widgetCount++;
    widgetNumber = widgetCount;
    fontList = null;
    // Uses decodedStrings[5] as the font face when it is non-null, otherwise the face of the
    // widget's current font.
    fontName = decodedStrings[5] != null ? decodedStrings[5] : getFont().getFontData()[0].getName();

    fireQueue = new Vector();

    nlviewListeners = new Vector();

    scrollWidth = 0;
    scrollHeight = 0;
    scrollX = 0;
    scrollY = 0;

    // Falls back to 300 by 200 when the composite has not been sized yet and reports zero or less.
    drawWidth = composite.getSize().x;
    drawHeight = composite.getSize().y;
    if (drawWidth <= 0)
      drawWidth = 300;
    if (drawHeight <= 0)
      drawHeight = 200;

    drag_button = 0;
    defaultCursor = new Cursor(null, SWT.CURSOR_ARROW);

    nlviewListeners = new Vector();

    textColor = new Color(null, 0, 0, 0);

    // Initial buffer; each paint with pending damage replaces it with one matching the current
    // size.
    image = new Image(null, drawWidth, drawHeight);
    gc = new GC(image);

    shell = composite.getShell();

    panInProgress = false;
    panX = 0;
    panY = 0;
    panCursor = new Cursor(null, SWT.CURSOR_HAND);

    waitCursor = new Cursor(null, SWT.CURSOR_WAIT);

    vBar = composite.getVerticalBar();
    hBar = composite.getHorizontalBar();

    if (vBar != null) {
      // Bar values are scene units scaled by 0.1 (see updateScrollBars), so dividing by 0.1f
      // converts back: with scrollY 0, a selection of 40 becomes origin y 400, and the whole view
      // is then re-rendered.
      vBar.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent arg0) {
          int min = Math.min(scrollY, yOrigin);
          int newY = min + (int) (vBar.getSelection() / 0.1f);
          setOrigin(xOrigin, newY);
          damageAll();
        }

        public void widgetDefaultSelected(SelectionEvent arg0) {
        }
      });
    }

    if (hBar != null) {
      // Same conversion for the horizontal bar, measured from the smaller of scrollX and xOrigin.
      hBar.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent arg0) {
          int min = Math.min(scrollX, xOrigin);
          int newX = min + (int) (hBar.getSelection() / 0.1f);
          setOrigin(newX, yOrigin);
          damageAll();
        }

        public void widgetDefaultSelected(SelectionEvent arg0) {
        }
      });
    }

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent arg0) {
        Nlview.this.widgetDisposed(arg0);
      }
    });

    addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent arg0) {
        paint(arg0);
      }
    });

    addMouseListener(new mouseAdapter(this));

    addMouseMoveListener(new MouseMoveListener() {
      public void mouseMove(MouseEvent arg0) {
        mouseMoved(arg0);
      }
    });

    addListener(SWT.Resize, new Listener() {
      public void handleEvent(Event arg0) {
        onResize();
      }
    });

    addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent arg0) {
        Nlview.this.keyPressed(arg0);
      }

      public void keyReleased(KeyEvent arg0) {
        Nlview.this.keyReleased(arg0);
      }
    });

    // The native peer is created before setOrigin, because setOrigin forwards the visible area to
    // it.
    peerCreate();

    setOrigin(0, 0);

    // Sends the visible area again with the current origin and size.
    peerVisibleArea(xOrigin, yOrigin, drawWidth, drawHeight);

    updateScrollBars();
  }

  protected void keyReleased(KeyEvent arg0) {

  }

  /**
   * Only Shift+arrow scrolls, moving the origin by a tenth of the visible size: with drawHeight
   * 500, Shift+Down adds 50 to yOrigin.
   */
  protected void keyPressed(KeyEvent arg0) {
    if ((arg0.stateMask & SWT.SHIFT) == 0)
      return;
    switch (arg0.keyCode) {
      case SWT.ARROW_UP :
        int arrow_up = yOrigin - drawHeight / 10;
        setOrigin(xOrigin, arrow_up);
        damageAll();
        break;
      case SWT.ARROW_DOWN :
        int arrow_down = yOrigin + drawHeight / 10;
        setOrigin(xOrigin, arrow_down);
        damageAll();
        break;

      case SWT.ARROW_LEFT :
        int arrow_left = xOrigin - drawWidth / 10;
        setOrigin(arrow_left, yOrigin);
        damageAll();
        break;
      case SWT.ARROW_RIGHT :
        int arrow_right = xOrigin + drawWidth / 10;
        setOrigin(arrow_right, yOrigin);
        damageAll();
        break;
      default :
        break;
    }
  }

  /**
   * Sets the scrollable scene extent and refreshes the bars; this method has no Java caller in the
   * class.
   */
  private void defineScrollregion(int x, int y, int width, int height) {
    scrollWidth = width;
    scrollHeight = height;
    scrollX = x;
    scrollY = y;

    updateScrollBars();
  }

  /**
   * Makes the scroll region equal the current view, so the bars reflect only what is visible.
   */
  private void undefineScrollregion() {
    scrollX = xOrigin;
    scrollY = yOrigin;
    scrollWidth = drawWidth;
    scrollHeight = drawHeight;
    updateScrollBars();
  }

  /**
   * Marks the whole visible area damaged before requesting a redraw, so the paint that follows
   * re-renders instead of just copying the stale buffer.
   */
  private void damageAll() {
    PixmapDamageAll();
    isDamegeAll = true;
    redraw();
  }

  private void resetAll() {
    setOrigin(xOrigin, yOrigin);
    damageAll();
    updateScrollBars();
  }

  /**
   * Redraws the widget.
   * Invokes redraw().
   */
  public void repaint() {
    redraw();
  }

  /**
   * Moves the origin so scene point (x, y) sits at the widget's centre: at size 800 by 600,
   * centring on (1000, 500) gives origin (600, 200).
   */
  private void centerAt(int x, int y) {
    Point point = getSize();
    int width = point.x;
    int height = point.y;
    setOrigin(x - width / 2, y - height / 2);
    damageAll();
  }

  /**
   * Adds an NlviewListener for receiving event notifications
   * @param listener the listener to add
   */
  public void addNlviewListener(NlviewListener listener) {
    nlviewListeners.addElement(listener);
  }

  /**
   * Removes an NlviewListener
   * @param listener the listener to remove
   */
  public void removeNlviewListener(NlviewListener listener) {
    nlviewListeners.removeElement(listener);
  }

  private void queuePageNotify() {
    FireQueuePageNotifyEntry e = new FireQueuePageNotifyEntry();
    fireQueue.addElement(e);
  }

  private void queueSelectionNotify() {
    FireQueueSelectionNotifyEntry e = new FireQueueSelectionNotifyEntry();
    fireQueue.addElement(e);
  }

  private void queueHierarchyGodown(String instName) {
    FireQueueHierarchyGodownEntry e = new FireQueueHierarchyGodownEntry(instName);
    fireQueue.addElement(e);
  }

  private void queueOutboxNotify(String name,int closeOutbox,String linkPicked,String OutBoxName){
    FireQueueOutboxNotifyEntry e = new FireQueueOutboxNotifyEntry(name,closeOutbox,linkPicked,OutBoxName);
    fireQueue.addElement(e);
  }

  private void queuePinbusMagnifyNotify(String obj_id, int closeState,String net_id){
    FireQueuePinbusMagnifyNotifyEntry e = new FireQueuePinbusMagnifyNotifyEntry(obj_id,closeState,net_id);
    fireQueue.addElement(e);
  }

  private void queuePinbusExpansionNotify(String inst_name, String pin_name, int isExpanded ){
    FireQueuePinbusExpansionNotifyEntry e = new FireQueuePinbusExpansionNotifyEntry(inst_name,pin_name,isExpanded);
    fireQueue.addElement(e);
  }

  private void queueTimebarNotify(String time_value,int fold_status) {
    FireQueueTimebarNotifyEntry e = new FireQueueTimebarNotifyEntry(time_value,fold_status);
    fireQueue.addElement(e);
  }

  private void queueHierboxFoldUnfoldNotify(String inst_name, String status) {
    FireQueueHierboxFoldUnfoldNotifyEntry e = new FireQueueHierboxFoldUnfoldNotifyEntry(inst_name , status);
    fireQueue.addElement(e);
  }

  private void queueHideUnhideSmallTextAttrNotify(int bflag) {
    FireQueueHideUnhideSmallTextAttrNotifyEntry e = new FireQueueHideUnhideSmallTextAttrNotifyEntry(bflag);
    fireQueue.addElement(e);
  }

  private void queueDetectLogicNotify(String gateType, String hierInst, String instList) {
    FireQueueDetectLogicNotifyEntry e = new FireQueueDetectLogicNotifyEntry(gateType,  hierInst,  instList);
    fireQueue.addElement(e);
  }

  private void queueViewportNotify(int x,int y,int width,int height) { 
    FireQueueViewportNotifyEntry e = new FireQueueViewportNotifyEntry(x,y,width,height);
    fireQueue.addElement(e);
  }

  private void queueHierarchyGoup() {

    FireQueueHierarchyGoupEntry e = new FireQueueHierarchyGoupEntry();
    fireQueue.addElement(e);
  }

  private void queueBindCallBack(String cbkstr, int down_object_id, int down_object_index, int draentered_object_id, int draentered_object_index) {
    FireQueueBindCallBackEntry e = new FireQueueBindCallBackEntry(cbkstr,down_object_id,down_object_index,draentered_object_id,draentered_object_index);
    fireQueue.addElement(e);
  }

  private void propertyNotify(String type, String value) {
  }

  /**
   * Delivered immediately to a snapshot of the listeners rather than queued, so listeners run at
   * the point of the call.
   */
  private void messageOutput(String msg_id, String msg_sect) {
    Vector listeners = (Vector) nlviewListeners.clone();
    NlviewMsgEvent e = new NlviewMsgEvent(this, msg_id, msg_sect);
    for (int i = 0; i < listeners.size(); i++) {
      NlviewListener l = (NlviewListener) listeners.elementAt(i);
      l.messageOutput(e);
    }
  }

  /**
   * The event carries percentage and msec.
   */
  private void progressNotify(int percentage, float msec, String notify_msg) {
    Vector listeners = (Vector) nlviewListeners.clone();
    NlviewProgressNotifyEvent e = new NlviewProgressNotifyEvent(this, percentage, msec);
    for (int i = 0; i < listeners.size(); i++) {
      NlviewListener l = (NlviewListener) listeners.elementAt(i);
      l.progressNotify(e);
    }
  }

  private void busyCursor() {
    setCursor(waitCursor);
  }

  private void stdCursor() {
    setCursor(defaultCursor);
  }

  /**
   * A second start while panning is ignored, so the first anchor is kept until stopPan.
   */
  private void startPan(int x, int y) {
    if (panInProgress) {
      return;
    }
    panInProgress = true;
    panX = x;
    panY = y;
    setCursor(panCursor);
  }

  /**
   * The pointer delta is subtracted from the origin so the content follows the pointer: anchor
   * (100,100) moved to (130,90) with origin (0,0) gives origin (-30,10). The anchor then advances,
   * so the next delta is measured from here.
   */
  private void panTo(int x2, int y2) {

    if (!panInProgress) {
      return;
    }
    int dx = x2 - panX;
    int dy = y2 - panY;
    int newX = xOrigin - dx;
    int newY = yOrigin - dy;
    setOrigin(newX, newY);
    damageAll();

    panX = x2;
    panY = y2;
  }

  /**
   * Applies the final delta, ends the pan, re-renders and restores the arrow cursor; it does
   * nothing unless a pan is active.
   */
  private void stopPan(int x2, int y2) {
    if (!panInProgress) {
      return;
    }
    int dx = x2 - panX;
    int dy = y2 - panY;
    int newX = xOrigin - dx;
    int newY = yOrigin - dy;
    setOrigin(newX, newY);
    panInProgress = false;
    damageAll();
    setCursor(defaultCursor);
  }

  /**
   * Coordinates are drawn straight onto the paint GC without subtracting the origin, so they are
   * widget pixels.
   */
  private void echoLine(int x1, int y1, int x2, int y2) {
    echoLineX1 = x1;
    echoLineX2 = x2;
    echoLineY1 = y1;
    echoLineY2 = y2;
    echo = true;

    redraw();
  }

  /**
   * Stores corners as x..x+width and y..y+height; paint outlines them with four lines.
   */
  private void echoRect(int x, int y, int width, int height) {
    echoRectX1 = x;
    echoRectX2 = x + width;
    echoRectY1 = y;
    echoRectY2 = y + height;
    echo = true;

    redraw();
  }

  /**
   * Empty text only requests a repaint. Otherwise the label is rendered into its own image with
   * fontList[8], which exists only after the first paint or setFont, and this also changes gc's
   * font. (x, y) is treated as the label's bottom edge; nonzero drawBg puts it 2 px to the right,
   * zero makes it end 2 px to the left: a 40 by 12 label at (100, 50) with drawBg 0 lands at (58,
   * 38).
   */
  private void echoLabel(int keepit, String text, int x, int y, int drawBg) {
    if (text.length() == 0) {
      redraw();
      return;
    }

    Font font = fontList[8];
    gc.setFont(font);
    Point point = gc.textExtent(text);

    int width = point.x;
    int height = point.y;
    y = y - height;
    if (drawBg != 0) {
      x = x + 2;

    } else {
      x = x - width - 2;

    }
    echoLabelImageX = x;
    echoLabelImageY = y;
    if (null != echoLabelImage) {
      echoLabelImage.dispose();
      echoLabelImage = null;
    }
    if (null == echoLabelImage) {
      echoLabelImage = new Image(null, width, height);
    }
    echoLabelGC = new GC(echoLabelImage);

    Color color = new Color(null, 255, 0, 0);
    echoLabelGC.setForeground(color);
    echoLabelGC.setBackground(bgColor);
    echoLabelGC.fillRectangle(0, 0, width, height);
    echoLabelGC.drawText(text, 0, 0, SWT.DRAW_TRANSPARENT);
    redraw();
  }

  /**
   * Scroll bars work in scene units times 0.1, truncated to int. For a region wider than the view:
   * scrollX 0, scrollWidth 2000, drawWidth 500, xOrigin 300 gives selection 30, thumb 50, maximum
   * 200 and page increment 10. If the view lies partly outside the region, maximum grows to cover
   * the combined span; thumb and selection are then clamped so the thumb fits.
   */
  private void updateScrollBars() {
    int maximum = 0;
    int thumb = 0;
    int selection = 0;
    int min = 0;
    int increment = 0;
    hScroll: if (null != hBar) {
      // A region narrower than the view extends the bar range to include both the region and the
      // current view, with a nonzero minimum.
      if (scrollWidth < drawWidth) {
        if (xOrigin > scrollX) {
          min = (int) (scrollX * 0.1f);
          maximum = (int) ((xOrigin - scrollX + drawWidth) * 0.1f);
          selection = (int) ((xOrigin - scrollX) * 0.1f);
          thumb = (int) (drawWidth * 0.1f);
          increment = (int) (thumb * 0.2f);
        }

        else {
          min = (int) (xOrigin * 0.1f);
          maximum = (int) ((scrollX - xOrigin + scrollWidth) * 0.1f);
          selection = (int) (xOrigin * 0.1f);
          thumb = (int) (drawWidth * 0.1f);
          increment = (int) (thumb * 0.2f);
        }

      } else {
        selection = (int) ((xOrigin - scrollX) * 0.1f);
        thumb = (int) (drawWidth * 0.1f);
        maximum = (int) (scrollWidth * 0.1f);
        increment = (int) (thumb * 0.2f);
        if (xOrigin > scrollX) {
          int total = xOrigin - scrollX + drawWidth;
          if (total > scrollWidth) {
            maximum = (int) (total * 0.1f);
          }
        } else if (xOrigin < scrollX) {
          int total = scrollX - xOrigin + scrollWidth;
          if (total > scrollWidth) {
            maximum = (int) (total * 0.1f);
          }
        }

        // A zero range or thumb leaves the horizontal bar unchanged but still lets the vertical
        // bar update.
        if (maximum == 0 || thumb == 0)
          break hScroll;

        if (thumb > maximum)
          thumb = maximum;
        if (selection > maximum - thumb)
          selection = maximum - thumb;
      }
      hBar.setThumb(thumb);
      hBar.setMaximum(maximum);
      hBar.setPageIncrement(increment);
      hBar.setMinimum(min);
      hBar.setSelection(selection);
    }
    if (null != vBar) {
      // min is reset because the horizontal branch may have left a nonzero value in it.
      min = 0;
      if (scrollHeight < drawHeight) {
        if (yOrigin > scrollY) {
          min = (int) (scrollY * 0.1f);
          maximum = (int) ((yOrigin - scrollY + drawHeight) * 0.1f);
          selection = (int) ((yOrigin - scrollY) * 0.1f);
          thumb = (int) (drawHeight * 0.1f);
          increment = (int) (thumb * 0.2f);
        }

        else {
          min = (int) (yOrigin * 0.1f);
          maximum = (int) ((scrollY - yOrigin + scrollHeight) * 0.1f);
          selection = (int) (yOrigin * 0.1f);
          thumb = (int) (drawHeight * 0.1f);
          increment = (int) (thumb * 0.2f);
        }
      } else {
        selection = (int) ((yOrigin - scrollY) * 0.1f);
        thumb = (int) (drawHeight * 0.1f);
        maximum = (int) (scrollHeight * 0.1f);
        if (yOrigin > scrollY) {
          int total = yOrigin - scrollY + drawHeight;
          if (total > scrollHeight) {
            maximum = (int) (total * 0.1f);
          }
        } else if (yOrigin < scrollY) {
          int total = scrollY - yOrigin + scrollHeight;
          if (total > scrollHeight) {
            maximum = (int) (total * 0.1f);
          }
        }
        increment = (int) (thumb * 0.2f);

        // A zero range or thumb leaves the vertical bar unchanged by returning early.
        if (maximum == 0 || thumb == 0)
          return;

        if (thumb > maximum)
          thumb = maximum;
        if (selection > maximum - thumb)
          selection = maximum - thumb;
      }
      vBar.setThumb(thumb);
      vBar.setMaximum(maximum);
      vBar.setPageIncrement(increment);
      vBar.setMinimum(min);
      vBar.setSelection(selection);
    }
  }

  /**
   * Synchronized on the instance, which peerDraw also uses, and on busyLock for the re-render.
   * With damage pending, the region's origin is raised to at least the view origin, and its size
   * is capped at the view size. A fresh buffer is then filled with the background over that
   * region, and peerDraw renders that scene region into gc. Without damage, the existing buffer is
   * copied as is.
   */
  private synchronized void paint(PaintEvent paintEvent) {
    if (fontList == null) {
      int maxFonts = 30;
      fontList = new Font[maxFonts];
      for (int i = 0; i < maxFonts; i++) {
        Font font = new Font(null, fontName, (i + 1), SWT.NORMAL);
        fontList[i] = font;
      }
    }
    synchronized (busyLock) {
      if (null != damage) {
        if(image != null) {
          image.dispose();
        }
        if (damage.x < xOrigin) {
          damage.x = xOrigin;
        }
        if (damage.y < yOrigin) {
          damage.y = yOrigin;
        }
        if (damage.width > drawWidth) {
          damage.width = drawWidth;
        }
        if (damage.height > drawHeight) {
          damage.height = drawHeight;
        }
        image = new Image(null, drawWidth, drawHeight);
        gc = new GC(image);


        // Refreshes drawWidth, drawHeight and the engine's visible area before the background is
        // fetched and the damage is drawn.
        setVisibleArea();
        updateBgColor();
        gc.setBackground(bgColor);

          // Scene coordinates are offset by the origin to address the buffer, matching the
          // conversion the draw helpers use.
          gc.fillRectangle(damage.x - xOrigin, damage.y - yOrigin, damage.width, damage.height);
        peerDraw(damage.x, damage.y, damage.width, damage.height, false);
        isDamegeAll = false;
        damage = null;
      }
      paintEvent.gc.drawImage(image, 0, 0);
      // The echo overlay is drawn in red directly on the screen, not into the buffer, and its
      // coordinates are zeroed afterwards, so it shows for this paint only.
      if (echo) {
        Color color = new Color(null, 255, 0, 0);
        paintEvent.gc.setForeground(color);
        paintEvent.gc.drawLine(echoLineX1, echoLineY1, echoLineX2, echoLineY2);
        echoLineX1 = 0;
        echoLineX2 = 0;
        echoLineY1 = 0;
        echoLineY2 = 0;

        paintEvent.gc.drawLine(echoRectX1, echoRectY1, echoRectX2, echoRectY1);
        paintEvent.gc.drawLine(echoRectX2, echoRectY1, echoRectX2, echoRectY2);
        paintEvent.gc.drawLine(echoRectX2, echoRectY2, echoRectX1, echoRectY2);
        paintEvent.gc.drawLine(echoRectX1, echoRectY2, echoRectX1, echoRectY1);
        echoRectX1 = 0;
        echoRectX2 = 0;
        echoRectY1 = 0;
        echoRectY2 = 0;

        if (null != echoLabelImage) {
          paintEvent.gc.drawImage(echoLabelImage, echoLabelImageX, echoLabelImageY);
        }
        echo = false;
      }
    }
  }

  /**
   * Prints the scene on one page. If the dialog is cancelled, only the restore steps at the end
   * run. The page size must come back from the engine as two space-separated integers, or parseInt
   * throws. A 200-unit margin is added, and the smaller page-to-scene ratio becomes the scale:
   * bounds 4800 by 3600 and a page of 1000 by 800 give ratios 4 and 3.6, so newZoom is 3.6. The
   * leftover width is then split evenly, which puts xOrigin at -240.
   */
  public void printWindows() {
    int old_xOrigin = xOrigin;
    int old_yOrigin = yOrigin;
    String oldZoom = command(decodedStrings[6]);
    PrintDialog l_print_dialog = new PrintDialog(shell, SWT.NONE);
    PrinterData data = l_print_dialog.open();
    if (data != null) {
      Printer printer = new Printer(data);
      printer.computeTrim(0, 0, 0, 0);
      if (printer.startJob(decodedStrings[3])) {
        if (printer.startPage()) {
          Rectangle bounds = printer.getBounds();
          String pageSize = command(decodedStrings[4], decodedStrings[9]);
          String[] pageSize_p = pageSize.split(" ");
          int pageSize_width = Integer.parseInt(pageSize_p[0].trim());
          int pageSize_height = Integer.parseInt(pageSize_p[1].trim());
          int width = pageSize_width + 200;
          int height = pageSize_height + 200;
          float zoom_x = (float) bounds.width / width;
          float zoom_y = (float) bounds.height / height;
          float newZoom = Math.min(zoom_x, zoom_y);

          // gc is pointed at the printer so peerDraw's drawing lands on the page; the screen GC is
          // put back once the page ends.
          GC old_gc = gc;
          gc = new GC(printer);
          gc.setBackground(bgColor);
          String zoomFit =decodedStrings[10] + newZoom;
          commandLine(zoomFit);
          xOrigin = -100;
          yOrigin = -100;
          if (zoom_x < zoom_y) {
            yOrigin = (int) (-(bounds.height - height * newZoom) / 2f);
          } else {
            xOrigin = (int) (-(bounds.width - width * newZoom) / 2f);
          }
          gc.fillRectangle(xOrigin, yOrigin, bounds.width, bounds.height);
          peerVisibleArea(xOrigin, yOrigin, bounds.width, bounds.height);
          peerDraw(xOrigin, yOrigin, bounds.width, bounds.height, false);
          printer.endPage();
          damageAll();
          gc.dispose();
          gc = old_gc;
        }
      }
      printer.endJob();
      printer.dispose();
    }
    // Restores the origin and hands the saved engine value back through command before scrolling
    // back and damaging the view.
    xOrigin = old_xOrigin;
    yOrigin = old_yOrigin;
    command(decodedStrings[6], oldZoom);
    setOrigin(old_xOrigin, old_yOrigin);
    damageAll();
  }

  /**
   * damageAll sets damage to the full visible area, which is then rendered synchronously into a
   * new buffer and written as PNG; damage is cleared so the next paint does not redraw again.
   */
  public void saveCurrentView(String fileName) {
    damageAll();
    image.dispose();
    image = new Image(null, drawWidth, drawHeight);
    gc = new GC(image);
    setVisibleArea();
    updateBgColor();
    gc.setBackground(bgColor);
    gc.fillRectangle(damage.x - xOrigin, damage.y - yOrigin, damage.width, damage.height);
    peerDraw(damage.x, damage.y, damage.width, damage.height, false);
    isDamegeAll = false;
    damage = null;
    ImageData imageData = image.getImageData();
    ImageLoader imageLoader = new ImageLoader();
    imageLoader.data = new ImageData[] { imageData };
    imageLoader.save(fileName, SWT.IMAGE_PNG);

  }

  /**
   * Renders the whole page, whose "width height" size comes from the engine, into a page-sized
   * buffer at origin (0,0). It writes JPEG unless fileType is SWT.IMAGE_PNG. The damageAll before
   * saving makes the next paint rebuild a view-sized buffer.
   */
  public void saveImage(String fileName, int fileType) {
    int old_xOrigin = xOrigin;
    int old_yOrigin = yOrigin;
    String oldZoom = command(decodedStrings[6]);
    String pageSize = command(decodedStrings[11], decodedStrings[7]);
    String[] pageSize_p = pageSize.split(" ");
    int pageSize_width = Integer.parseInt(pageSize_p[0].trim());
    int pageSize_height = Integer.parseInt(pageSize_p[1].trim());

    image.dispose();
    image = new Image(null, pageSize_width, pageSize_height);
    gc = new GC(image);
    updateBgColor();
    gc.setBackground(bgColor);
    gc.fillRectangle(0, 0, pageSize_width, pageSize_height);
    peerVisibleArea(0, 0, pageSize_width, pageSize_height);
    command(decodedStrings[6], "");
    xOrigin = 0;
    yOrigin = 0;
    peerDraw(0, 0, pageSize_width, pageSize_height, false);
    damageAll();

    ImageData imageData = image.getImageData();
    ImageLoader imageLoader = new ImageLoader();
    imageLoader.data = new ImageData[] { imageData };
    switch (fileType) {
      case SWT.IMAGE_JPEG :
        imageLoader.save(fileName, SWT.IMAGE_JPEG);
        break;
      case SWT.IMAGE_PNG :
        imageLoader.save(fileName, SWT.IMAGE_PNG);
        break;
      default :
        imageLoader.save(fileName, SWT.IMAGE_JPEG);
        break;

    }
    xOrigin = old_xOrigin;
    yOrigin = old_yOrigin;
    command(decodedStrings[6], oldZoom);
    setOrigin(old_xOrigin, old_yOrigin);
    damageAll();
  }

  /**
   * zoom is clamped to the range 0.25 to 3. The scene bounds arrive as "left top right bottom".
   * The visible edges are divided by the current value wherever they fall inside the scene, then
   * clamped to the scene. With value 2, origin (400,200), a view of 800 by 600 and scene 0 0 1000
   * 800, the window becomes (200,100) to (1000,800), so zoom 1 yields an 800 by 700 image.
   */
  public void saveCurrentVisible(String fileName, int fileType, float zoom) {
    if (zoom > 3) {
      zoom = 3;
    }
    if (zoom < 0.25f) {
      zoom = 0.25f;
    }
    String zoomStrOld = command(decodedStrings[6]);
    float oldZoom = Float.parseFloat(zoomStrOld);
    int old_xOrigin = xOrigin;
    int old_yOrigin = yOrigin;

    int max_xVisible = xOrigin + drawWidth;
    int max_yVisible = yOrigin + drawHeight;
    int min_xVisible = xOrigin;
    int min_yVisible = yOrigin;
    String sceneInfo = commandLine(decodedStrings[1]);
    String[] sceneInfo_p = sceneInfo.split(" ");
    int sceneTop = Integer.parseInt(sceneInfo_p[1].trim());
    int sceneLeft = Integer.parseInt(sceneInfo_p[0].trim());
    int sceneBottom = Integer.parseInt(sceneInfo_p[3].trim());
    int sceneRight = Integer.parseInt(sceneInfo_p[2].trim());

    int zoomXMax = sceneRight;
    int zoomYMax = sceneBottom;
    int zoomXMin = sceneLeft;
    int zoomYMin = sceneTop;

    if (min_xVisible > sceneLeft) {
      zoomXMin = (int) (min_xVisible / oldZoom);
    }
    if (min_yVisible > sceneTop) {
      zoomYMin = (int) (min_yVisible / oldZoom);
    }
    if (max_xVisible < sceneRight) {
      zoomXMax = (int) (max_xVisible / oldZoom);
    }
    if (max_yVisible < sceneBottom) {
      zoomYMax = (int) (max_yVisible / oldZoom);
    }

    if (zoomXMin < sceneLeft) {
      zoomXMin = sceneLeft;
    }
    if (zoomYMin < sceneTop) {
      zoomYMin = sceneTop;
    }
    if (zoomXMax > sceneRight) {
      zoomXMax = sceneRight;
    }
    if (zoomYMax > sceneBottom) {
      zoomYMax = sceneBottom;
    }
    int pageWidth = (int) ((zoomXMax - zoomXMin) * zoom);
    int pageHeight = (int) ((zoomYMax - zoomYMin) * zoom);
    image.dispose();
    image = new Image(null, pageWidth, pageHeight);
    gc = new GC(image);
    updateBgColor();
    gc.setBackground(bgColor);
    gc.fillRectangle(0, 0, pageWidth, pageHeight);
    // The window's top-left is scaled by zoom so origin and visible area match the engine drawing
    // at that scale.
    zoomXMin = (int) (zoomXMin * zoom);
    zoomYMin = (int) (zoomYMin * zoom);
    peerVisibleArea(zoomXMin, zoomYMin, pageWidth, pageHeight);
    String zoomCurrent = Float.toString(zoom);
    command(decodedStrings[6], zoomCurrent);
    xOrigin = zoomXMin;
    yOrigin = zoomYMin;
    peerDraw(zoomXMin, zoomYMin, pageWidth, pageHeight, false);
    damageAll();
    ImageData imageData = image.getImageData();
    ImageLoader imageLoader = new ImageLoader();
    imageLoader.data = new ImageData[] { imageData };
    switch (fileType) {
      case SWT.IMAGE_JPEG :
        imageLoader.save(fileName, SWT.IMAGE_JPEG);
        break;
      case SWT.IMAGE_PNG :
        imageLoader.save(fileName, SWT.IMAGE_PNG);
        break;
      default :
        imageLoader.save(fileName, SWT.IMAGE_JPEG);
        break;

    }
    // Restores the previous value through commandLine and re-centres on the old view centre, which
    // also damages the view.
    String zoomLevel = decodedStrings[10] + Float.toString(oldZoom);
    commandLine(zoomLevel);
    centerAt(old_xOrigin + drawWidth / 2, old_yOrigin + drawHeight / 2);

  }

  /**
   * Same procedure with the scale fixed at 1, using other decodedStrings slots to read the current
   * value and scene bounds and to restore the value.
   */
  public void saveCurrentVisible(String fileName, int fileType) {
    float zoom = 1;
    String zoomStrOld = command(decodedStrings[8]);
    float oldZoom = Float.parseFloat(zoomStrOld);
    int old_xOrigin = xOrigin;
    int old_yOrigin = yOrigin;

    int max_xVisible = xOrigin + drawWidth;
    int max_yVisible = yOrigin + drawHeight;
    int min_xVisible = xOrigin;
    int min_yVisible = yOrigin;
    String sceneInfo = commandLine(decodedStrings[2]);
    String[] sceneInfo_p = sceneInfo.split(" ");
    int sceneTop = Integer.parseInt(sceneInfo_p[1].trim());
    int sceneLeft = Integer.parseInt(sceneInfo_p[0].trim());
    int sceneBottom = Integer.parseInt(sceneInfo_p[3].trim());
    int sceneRight = Integer.parseInt(sceneInfo_p[2].trim());

    int zoomXMax = sceneRight;
    int zoomYMax = sceneBottom;
    int zoomXMin = sceneLeft;
    int zoomYMin = sceneTop;

    if (min_xVisible > sceneLeft) {
      zoomXMin = (int) (min_xVisible / oldZoom);

    }
    if (min_yVisible > sceneTop) {
      zoomYMin = (int) (min_yVisible / oldZoom);

    }
    if (max_xVisible < sceneRight) {
      zoomXMax = (int) (max_xVisible / oldZoom);

    }
    if (max_yVisible < sceneBottom) {
      zoomYMax = (int) (max_yVisible / oldZoom);

    }

    if (zoomXMin < sceneLeft) {
      zoomXMin = sceneLeft;
    }
    if (zoomYMin < sceneTop) {
      zoomYMin = sceneTop;
    }
    if (zoomXMax > sceneRight) {
      zoomXMax = sceneRight;
    }
    if (zoomYMax > sceneBottom) {
      zoomYMax = sceneBottom;
    }

    int pageWidth = (int) ((zoomXMax - zoomXMin) * zoom);
    int pageHeight = (int) ((zoomYMax - zoomYMin) * zoom);
    image.dispose();
    image = new Image(null, pageWidth, pageHeight);
    gc = new GC(image);
    updateBgColor();
    gc.setBackground(bgColor);
    gc.fillRectangle(0, 0, pageWidth, pageHeight);
    zoomYMin = (int) (zoomYMin * zoom);
    zoomXMin = (int) (zoomXMin * zoom);

    peerVisibleArea(zoomXMin, zoomYMin, pageWidth, pageHeight);
    String zoomCurrent = Float.toString(zoom);
    command(decodedStrings[6], zoomCurrent);
    xOrigin = zoomXMin;
    yOrigin = zoomYMin;
    peerDraw(zoomXMin, zoomYMin, pageWidth, pageHeight, false);
    damageAll();
    ImageData imageData = image.getImageData();
    ImageLoader imageLoader = new ImageLoader();
    imageLoader.data = new ImageData[] { imageData };
    switch (fileType) {
      case SWT.IMAGE_JPEG :
        imageLoader.save(fileName, SWT.IMAGE_JPEG);
        break;
      case SWT.IMAGE_PNG :
        imageLoader.save(fileName, SWT.IMAGE_PNG);
        break;
      default :
        imageLoader.save(fileName, SWT.IMAGE_JPEG);
        break;

    }
    String zoomLevel = decodedStrings[0] + Float.toString(oldZoom);
    commandLine(zoomLevel);
    centerAt(old_xOrigin + drawWidth / 2, old_yOrigin + drawHeight / 2);

  }

  /**
   * The native peer is deleted first, then the colours, cursors, buffer, GC, label image and every
   * font this widget created are released.
   */
  private void widgetDisposed(DisposeEvent disposeEvent) {
    peerDelete();
    bgColor.dispose();
    textColor.dispose();
    defaultCursor.dispose();
    panCursor.dispose();
    waitCursor.dispose();
    gc.dispose();
    image.dispose();
    if (null != echoLabelImage)
      echoLabelImage.dispose();
    if (fontList != null)
      for (Font font : fontList)
        font.dispose();
  }

  /**
   * Runs a command in the native engine, then fires the notifications it queued.
   * @param command 
   * @return result string
   */
  public String command(String command) {
    // The shorter overloads pass null for every unused argument.
    return command(command, null, null, null, null, null);
  }

  /**
   * Runs a command in the native engine, then fires the notifications it queued.
   * @param command 
   * @param args1 
   * @return result string
   */
  public String command(String command, String args1) {
    return command(command, args1, null, null, null, null);
  }

  /**
   * Runs a command in the native engine, then fires the notifications it queued.
   * @param cmd 
   * @param arg1 
   * @param arg2 
   * @return result string
   */
  public String command(String cmd, String arg1, String arg2) {
    return command(cmd, arg1, arg2, null, null, null);
  }

  public String command(String cmd, String arg1, String arg2, String arg3) {
    return command(cmd, arg1, arg2, arg3, null, null);
  }

  /**
   * Runs the native command under busyLock and takes the queue it filled as one batch; the
   * notifications fire before the result is returned, on the caller's thread.
   */
  public String command(String cmd, String arg1, String arg2, String arg3, String arg4, String arg5) {
    String result;
    Vector localQueue;
    synchronized (busyLock) {
      result = peerCommand(cmd, arg1, arg2, arg3, arg4, arg5);
      localQueue = fireQueue;
      fireQueue = new Vector();
    }
    processFireQueue(localQueue);
    return result;
  }

  /**
   * Same locking and firing as command, but hands the whole line to the engine unsplit.
   */
  public String commandLine(String cmdline) {
    String result;
    Vector localQueue;
    synchronized (busyLock) {
      result = peerCommandLine(cmdline);
      localQueue = fireQueue;
      fireQueue = new Vector();
    }

    processFireQueue(localQueue);
    return result;
   }

  private native String peerCommand(String cmdstr, String paramstr, String str, String str2, String str3, String str4);

  private native String peerCommandLine(String cmdline);

  private native void peerCreate();

  private native void peerDelete();

  /**
   * Synchronized on the instance, the same monitor paint holds, so paint's own calls re-enter
   * while other threads' render requests wait.
   */
  private synchronized native void peerDraw(int x, int y, int width, int height, boolean canExpose);

  private native void peerVisibleArea(int x, int y, int width, int height);

  private native void updateBgColor();

  /**
   * Updates the origin, pushes the visible area to the engine and refreshes the bars, but does not
   * redraw; callers follow with damageAll.
   */
  private void setOrigin(int x, int y) {
    xOrigin = x;
    yOrigin = y;
    setVisibleArea();
    updateScrollBars();
  }

  /**
   * A line width of zero or less becomes 1.
   */
  private void setPath(int lwidth, Color color, int lstyle) {
    gc.setLineWidth(lwidth > 0 ? lwidth : 1);
    gc.setLineStyle(castStyle(lstyle));
    gc.setForeground(color);
  }

  /**
   * scFont is truncated, and index i holds a size i + 1 font, so 12.7 selects a 13-point font.
   * Sizes above 29 clamp to index 29, while -1 or less gives a negative index and
   * ArrayIndexOutOfBoundsException. The colour set here is the one drawText uses.
   */
  private void setFont(float scFont, Color color) {
    if (fontList == null) {
      int maxFonts = 30;
      fontList = new Font[maxFonts];
      for (int i = 0; i < maxFonts; i++) {
        Font font = new Font(null, fontName, i + 1, SWT.NORMAL);
        fontList[i] = font;
      }
    }

    int fontSize = (int) scFont;
    if (fontSize > 29)
      fontSize = 29;

    Font font = fontList[fontSize];
    gc.setFont(font);

    textColor = color;
  }

  private void drawLine(int x1, int y1, int x2, int y2) {
    x1 = x1 - xOrigin;
    y1 = y1 - yOrigin;

    x2 = x2 - xOrigin;
    y2 = y2 - yOrigin;

    gc.drawLine(x1, y1, x2, y2);
    return;
  }

  /**
   * Converts the caller's arrays in place, so x and y hold buffer coordinates afterwards; np must
   * not exceed either array's length.
   */
  private void drawLines(int[] x, int[] y, int np) {
    int[] pointArray = new int[2 * np];

    for (int i = 0, j = 0; i < np; i++) {
      x[i] = x[i] - xOrigin;
      y[i] = y[i] - yOrigin;

      pointArray[j++] = x[i];
      pointArray[j++] = y[i];
    }

    gc.drawPolyline(pointArray);
  }

  /**
   * Draws and fills a square of side 2 * radius centred on the point, filling with the foreground
   * by swapping it in as background and restoring it.
   */
  private void drawDot(int x, int y, int radius) {
    x = x - xOrigin;
    y = y - yOrigin;

    gc.drawRectangle(x - radius, y - radius, 2 * radius, 2 * radius);

    Color bgColor = gc.getBackground();
    Color fgColor = gc.getForeground();
    gc.setBackground(fgColor);
    gc.fillRectangle(x - radius, y - radius, 2 * radius, 2 * radius);
    gc.setBackground(bgColor);
  }

  /**
   * The bounding box uses integer halves, so a diameter of 7 starts the box 3 pixels left and
   * above the centre.
   */
  private void drawCircle(int x, int y, int diameter) {
    x = x - xOrigin;
    y = y - yOrigin;

    gc.drawArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0, 360);

    return;
  }

  /**
   * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
   */
  private int roundInt(float in) {
    return (in > 0) ? (int) (in + 0.5) : (int) (in - 0.5);
  }

  private void drawArc(float x, float y, float diameter, float start_angle, float delta_angle) {
    x = x - xOrigin;
    y = y - yOrigin;

    int idelta_angle, istart_angle, idiameter;

    // radians to degrees, counter-clockwise in SWT
    istart_angle = (int) -(180.0 * (start_angle / Math.PI));
    // For example, a start of PI / 2 becomes -90 degrees; the cast truncates fractional degrees.
    idelta_angle = (int) -(180.0 * (delta_angle / Math.PI));
    idiameter = roundInt(diameter);

    gc.drawArc((int) (x - idiameter / 2), (int) (y - idiameter / 2), idiameter, idiameter, istart_angle, idelta_angle);

    return;
  }

  private void drawFilledCircle(int x, int y, int diameter) {
    x = x - xOrigin;
    y = y - yOrigin;

    gc.drawArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0, 360);

    Color background = gc.getBackground();
    Color foreground = gc.getForeground();
    gc.setBackground(foreground);
    gc.fillArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0, 360);
    gc.setBackground(background);
  }

  /**
   * (x2, y2) is the opposite corner, so width and height are x2 - x1 and y2 - y1; both outline and
   * fill use the foreground colour.
   */
  private void drawFilledRectangle(int x1, int y1, int x2, int y2) {

    x1 = x1 - xOrigin;
    y1 = y1 - yOrigin;

    x2 = x2 - xOrigin;
    y2 = y2 - yOrigin;

    Color background = gc.getBackground();
    Color foreground = gc.getForeground();

    gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
    gc.setBackground(foreground);
    gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
    gc.setBackground(background);
  }

  /**
   * Fills an arrowhead with its tip at (x2, y2). The base point (x1, y1) is first pulled back by
   * half the line width so the base covers the line end. Base corners are offset by half the
   * swapped deltas: from (0,0) to (10,0) with width 1, the corners are (0,5) and (0,-5).
   */
  private void drawFilledTriangle(int x1, int y1, int x2, int y2) {

    x1 = x1 - xOrigin;
    y1 = y1 - yOrigin;

    x2 = x2 - xOrigin;
    y2 = y2 - yOrigin;

    int width;
    int height;

    int linewidth = gc.getLineWidth();
    int[] pointArray = new int[6];

    if (x2 > x1) {
      x1 = x1 - linewidth / 2;
    } else if (x2 < x1) {
      x1 = x1 + (linewidth + 1) / 2;
    }
    if (y2 > y1) {
      y1 = y1 - linewidth / 2;
    } else if (y2 < y1) {
      y1 = y1 + (linewidth + 1) / 2;
    }
    width = x2 - x1;
    height = y2 - y1;

    width /= 2;
    height /= 2;
    pointArray[0] = x1 + height;
    pointArray[1] = y1 + width;
    pointArray[2] = x1 - height;
    pointArray[3] = y1 - width;
    pointArray[4] = x2;
    pointArray[5] = y2;

    Color background = gc.getBackground();
    Color foreground = gc.getForeground();
    gc.setBackground(foreground);
    gc.fillPolygon(pointArray);
    gc.setBackground(background);

    return;
  }

  private void drawFilledTriangle3(int x1, int y1, int x2, int y2, int x3, int y3) {

    x1 = x1 - xOrigin;
    y1 = y1 - yOrigin;
    x2 = x2 - xOrigin;
    y2 = y2 - yOrigin;
    x3 = x3 - xOrigin;
    y3 = y3 - yOrigin;

    int[] pointArray = new int[6];
    pointArray[0] = x1;
    pointArray[1] = y1;
    pointArray[2] = x2;
    pointArray[3] = y2;
    pointArray[4] = x3;
    pointArray[5] = y3;

    Color background = gc.getBackground();
    Color foreground = gc.getForeground();

    gc.setBackground(foreground);
    gc.fillPolygon(pointArray);
    gc.setBackground(background);

  }


  /**
   * Fills with the given colour, without an outline, and restores the GC background afterwards.
   */
  private void drawBgRectangle(int x1, int y1, int x2, int y2, Color bgColor) {

    y1 = y1 - yOrigin;
    x1 = x1 - xOrigin;
    y2 = y2 - yOrigin;
    x2 = x2 - xOrigin;

    Color background = gc.getBackground();
    gc.setBackground(bgColor);
    gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
    gc.setBackground(background);

  }

  private void drawBgCircle(int x, int y, int diameter, Color bgColor) {
    x = x - xOrigin;
    y = y - yOrigin;

    Color background = gc.getBackground();
    gc.setBackground(bgColor);
    gc.fillArc(x - diameter / 2, y - diameter / 2, diameter, diameter, 0, 360);
    gc.setBackground(background);

  }
  /**
   * Like drawLines, rewrites the caller's coordinate arrays in place.
   */
  private void drawBgPoly(int point_count, int[] x_coords, int[] y_coords, Color bgColor) {

    int[] pointArray = new int[2 * point_count];

    for (int i = 0, j = 0; i < point_count; i++) {
      x_coords[i] = x_coords[i] - xOrigin;
      y_coords[i] = y_coords[i] - yOrigin;

      pointArray[j++] = x_coords[i];
      pointArray[j++] = y_coords[i];
    }

    Color background = gc.getBackground();
    gc.setBackground(bgColor);
    gc.fillPolygon(pointArray);
    gc.setBackground(background);

  }

  /**
   * Draws in textColor, the colour from the last setFont, and restores the foreground;
   * setTransform(null) returns the GC to the identity transform after rotated drawing.
   */
  private void drawText(String text, int x, int y, boolean rotated) {
    Color color = gc.getForeground();
    gc.setForeground(textColor);

    x = x - xOrigin;
    y = y - yOrigin;
    if (!rotated) {
      gc.drawText(text, x, y, SWT.DRAW_TRANSPARENT);
    } else {
      GraphicUtils.drawVerticalText(text, x, y, gc, 0);
    }
    gc.setForeground(color);
    gc.setTransform(null);

  }

  /**
   * output must hold at least four ints: text width, text height, and the current font's ascent
   * and descent.
   */
  private void getFontMetrics(String text, int[] output) {
    FontMetrics metrics = gc.getFontMetrics();
    Point point = gc.textExtent(text);
    int width = point.x;
    int height = point.y;
    output[0] = width;
    output[1] = height;
    output[2] = metrics.getAscent();
    output[3] = metrics.getDescent();
  }

  // For internal use only.
  private void onResize() {
    setVisibleArea();
    updateScrollBars();
    damageAll();

  }

  /**
   * Takes the size from the widget itself and tells the engine which scene rectangle is visible.
   */
  private void setVisibleArea() {
    Point point = getSize();
    int width = point.x;
    int height = point.y;
    drawWidth = width;
    drawHeight = height;
    peerVisibleArea(xOrigin, yOrigin, drawWidth, drawHeight);
  }

  /**
   * Any unknown code falls back to solid.
   */
  private int castStyle(int lstyle) {
    switch (lstyle) {
      case SOLID :
        return SWT.LINE_SOLID;
      case DASH :
        return SWT.LINE_DASH;
      case DASH_DOT :
        return SWT.LINE_DASHDOT;
    }
    return SWT.LINE_SOLID;
  }

  private static native void init();

  /**
   * The rectangle starts at the current origin, so it is in scene coordinates, as paint expects.
   */
  private void PixmapDamageAll() {
    Point sizePoint = getSize();
    damage = new Rectangle(xOrigin, yOrigin, sizePoint.x, sizePoint.y);
  }

  /**
   * Ctrl takes precedence over Shift, so Ctrl+Shift yields 3; with neither, the result is 0.
   */
  private int modifier_of(MouseEvent event) {
    int modifier = 0;
    if ((event.stateMask & SWT.CTRL) != 0) {
      modifier = 3;
    } else if ((event.stateMask & SWT.SHIFT) != 0) {
      modifier = 1;
    }
    return modifier;

  }

  private native void peerMouseDoubleClick(int button, int modifier, int x, int y);

  private native void peerMouseDown(int button, int modifier, int x, int y);

  private native void peerMouseUp(int button, int modifier, int x, int y);

  private native void peerMouseMove(int button, int modifier, int x, int y);

  /**
   * Drag motion reaches the peer under busyLock, but the fire queue is not drained here, so any
   * entries it queues wait for the next command or mouse button event.
   */
  private void mouseMoved(MouseEvent event) {
    if (drag_button == 0) {
      return;
    }

    synchronized (busyLock) {
      int modifier = modifier_of(event);
      peerMouseMove(drag_button, modifier, event.x, event.y);
    }
  }

  public static void setCipherKey(String key) {
    cipherKey = key;
  }

  public static String getCipherKey() {
    return cipherKey;
  }
  /**
   * toCharArray returns a new array, so decoding never touches the source string. A one-char
   * string has its char XORed with 0x4e here, while an empty one fails at cs[0] with
   * ArrayIndexOutOfBoundsException.
   */
  private static char[] toXorChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] ^= 0x4e;
    }
    return cs;
  }

  /**
   * XORs each char in place with phase ^ mask, where mask depends on position modulo 7, so
   * position 8 uses position 1's mask; the result is interned. Because XOR undoes itself, running
   * it again with the same phase restores the input.
   */
  private static String xorDecode(int phase, char[] cs) {
    char[] xorChars = cs;
    int length = xorChars.length;
    for (int i = 0; i < length; i++) {
      int mask;
      // repeating 7-entry key table
      switch (i % 7) {
        case 0 :
          mask = 0x30;
          break;
        case 1 :
          mask = 0x4f;
          break;
        case 2 :
          mask = 0x4f;
          break;
        case 3 :
          mask = 0x43;
          break;
        case 4 :
          mask = 0x4a;
          break;
        case 5 :
          mask = 0x1a;
          break;
        default :
          mask = 0x4e;
          break;
      }
      xorChars[i] ^= phase ^ mask;
    }
    return new String(xorChars).intern();
  }

}
