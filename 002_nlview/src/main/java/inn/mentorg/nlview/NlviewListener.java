/*
 * Declares one callback per kind of engine notification. Most receive their own event subclass,
 * while page, selection and go-up notices carry only a plain NlviewEvent. Every method must be
 * implemented, so the example and the test each build a dynamic Proxy that handles all of them.
 */
package inn.mentorg.nlview;

/**
 * Receives the notifications of an Nlview widget; see Nlview.addNlviewListener.
 */
public interface NlviewListener {

  void pageNotify(NlviewEvent e);

  void selectionNotify(NlviewEvent e);

  void hierarchyGodown(NlviewHierarchyGodownEvent e);

  void hierarchyGoup(NlviewEvent e);

  void outboxNotify(NlviewOutboxNotifyEvent e);

  void pinbusMagnifyNotify(NlviewPinbusMagnifyNotifyEvent e);

  void pinbusExpansionNotify(NlviewPinbusExpansionNotifyEvent e);

  void bindCallBack(NlviewBindCallbackEvent e);

  void timebarNotify(NlviewTimebarNotifyEvent e);

  void detectLogicNotify(NlviewDetectLogicNotifyEvent e);

  void hierboxFoldUnfoldNotify(NlviewHierboxFoldUnfoldNotifyEvent e);

  void viewportNotify(NlviewViewportNotifyEvent e);

  void hideUnhideSmallTextAttrNotify(NlviewHideUnhideSmallTextAttrNotifyEvent e);

  void messageOutput(NlviewMsgEvent e);

  void progressNotify(NlviewProgressNotifyEvent e);
}
