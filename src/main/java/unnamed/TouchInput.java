/*
 * Turns raw pointer events (0 press, 1 move, 2 release) into UI actions. handlePointer is the
 * entry point and routes each event through a fixed order of bars, menus, dialogs, text entry and
 * finally the page content, while onPointerEvent tracks drag versus tap and requests long-press
 * timing. runHoldLoop blocks on ItemMenu.lock until a press requests it, then times the hold, sets
 * the indicator flag and fires AppContext.longPress once paint has drawn twelve frames and 900 ms
 * have passed. All point fields share one frame that helpers shift into menu, content and document
 * space with shiftOffsets and shift back in finally blocks; dragging, pressTime and animFrame are
 * shared between the input path, the hold loop and painting.
 */
package unnamed;

public final class TouchInput {
    private AppContext game =  AppContext.getInstance();
    private static TouchInput instance = new TouchInput();
    
    /**
     * Cleared by a press and set once a move leaves the 8 px dead zone or on any release; the hold
     * loop polls it every 60 ms and abandons the long press as soon as it is true.
     */
    public static boolean dragging = false;
    
    /**
     * Created and started by the first onPointerEvent call, with this instance passed in; it is
     * only assigned while still null.
     */
    private static TickThread ticker = null;
    /**
     * Start of the current hold timing; Long.MAX_VALUE means none, and because now minus
     * Long.MAX_VALUE is negative, a reset from another thread keeps the hold loop below both its
     * 300 ms and 900 ms thresholds.
     */
    private static long pressTime = Long.MAX_VALUE;
    /**
     * Index of the next indicator frame: paint wraps it modulo 12 before drawing and increments it
     * afterwards, so it equals 12 only right after the twelfth frame, which is the value the hold
     * loop tests.
     */
    private static int animFrame = 0;
    /**
     * Time of the last move event let through; moves arriving less than 40 ms after it are
     * dropped.
     */
    private static long lastMoveTime = 0L;
    
    /**
     * Press point, set on each press and used as the reference for the dead zone, swipe distance,
     * tap test, fling start and long-press location.
     */
    public short viewX = 0;
    public short viewY = 0;
    
    /**
     * Pointer position after the previous accepted move (the press point until the first move); it
     * is updated only after dispatch, so during a move it still holds the prior position.
     */
    private short anchorX = 0;
    private short anchorY = 0;
    /**
     * Current pointer position, written from the raw event coordinates before dispatch.
     */
    private short pointerX = 0;
    private short pointerY = 0;
    /**
     * Per-move step, current minus previous accepted position; e.g. anchor 100 and pointer 110
     * give deltaX 10, and handlePlayerDrag scrolls the page by the negated step.
     */
    private short deltaX = 0;
    private short deltaY = 0;
    
    /**
     * Armed by each touch-mode press and consumed by the next release, which then shows the toast
     * from Strings.get(466) once.
     */
    private static boolean tipPending = false;
    
    /** A press asked the hold loop to time a long press (set under ItemMenu.lock). */
    private static boolean holdRequested = false;
    
    /** Set when a key release cancelled the touch in progress. */
    public static boolean cancelled = false;
    
    public static TouchInput getInstance() {
        return instance;
    }
    
    /**
     * Adds the same offset to the press, anchor and pointer points so they can be read in a nested
     * coordinate frame; callers pair each shift with the opposite one in a finally block, and
     * deltaX/deltaY stay untouched because they are differences.
     */
    private void shiftOffsets(int dx, int dy) {
        viewX += dx;
        viewY += dy;
        anchorX += dx;
        anchorY += dy;
        pointerX += dx;
        pointerY += dy;
    }
    
    /**
     * Hit-tests the element under the pointer and turns it into focus or activation: a press or
     * release on a new element moves the page's focus there, a release on the already focused
     * element activates it, and a press on empty space clears focus. Since the press focuses and
     * the release activates, a short tap on an element first focuses and then activates it.
     * Returns whether an element was found.
     */
    private boolean handleUnitTouch(int pressState, WebPage page) {
        boolean foundNode = false;
        // Moves the points by the page's scroll offset, matching the x/y that handlePlayerDrag
        // computes, so findElement works in page coordinates; the finally block undoes it even if
        // the lookup throws.
        shiftOffsets(page.offsetX, page.offsetY);
        
        try {
            // One-element arrays serve as out-parameters: findElement starts from the root node
            // and writes the hit's block and node index into them.
            LayoutNode[] blockOut = {page.rootNode};
            int[] indexOut = {-1};
            
            // Probes a 1x1 rectangle at the pointer; a non-null result is the hit element's style
            // bytes.
            byte[] style = page.nodeStore.findElement(blockOut[0], -2312743543367376144L,
                                             new int[]{pointerX, pointerY, 1, 1},
                                             blockOut, indexOut, 1);
            
            if (style != null) {
                foundNode = true;
                
                // Same block and index as the current focus: only a release acts, so a press on an
                // already focused element changes nothing.
                if (page.currentBlock == blockOut[0] && page.nodeIndex == indexOut[0]) {
                    if (pressState == 2) {
                        ItemMenu menu = game.getCurrentPage();
                        
                        // Activation goes to the first of an open submenu, the page's focus frame
                        // view, or the page itself; the first two receive it as key code -2035.
                        if (menu.subMenu != null) {
                            menu.subMenu.handleKey(-2035, pressState, new int[]{0});
                        } else if (page != null && page.hasFocusFrame()) {
                            page.pageView.handleKey(-2035, pressState, new int[]{0});
                        } else {
                            // With no submenu and no focus frame, the page activates the focused
                            // element (opens the link) and its repaint flags are the invalidate mask.
                            int state = page.activate();
                            game.invalidate(state);
                        }
                    }
                } else {
                    // A different element: focus moves to it on press or release, and the repaint
                    // mask always includes 256.
                    page.currentBlock = blockOut[0];
                    page.nodeIndex = indexOut[0];
                    
                    int linkStyle = WebPage.focusMask(style);
                    int stateFlags = 256;
                    
                    // When focusMask gives anything but -1, its bits join the repaint mask and the
                    // page revision is bumped.
                    if (linkStyle != -1) {
                        stateFlags |= linkStyle;
                        page.revision++;
                    }
                    
                    game.invalidate(stateFlags);
                }
            } else if (style == null && pressState == 0) {
                page.currentBlock = null;
                page.nodeIndex = -1;
            }
        } catch (Exception e) {
            // a failed lookup counts as whatever was found so far
        } finally {
            shiftOffsets(-page.offsetX, -page.offsetY);
        }
        
        return foundNode;
    }
    
    // Waits for a press, then fires a long press once the busy indicator has
    // cycled and 900 ms have passed, unless the press is cancelled first.
    public final void runHoldLoop() {
        // Runs forever; each pass times one requested press.
        while (true) {
            synchronized (ItemMenu.lock) {
                try {
                    // a press notified before this thread first waited (the run's first press) is not lost
                    while (!holdRequested) {
                        ItemMenu.lock.wait();
                    }
                    // Consuming the flag here means several presses notified during one pass
                    // collapse into a single later pass.
                    holdRequested = false;
                } catch (InterruptedException e) {
                }
            }
            
            // Timing starts when this thread wakes rather than at the press; an interrupted wait
            // also falls through to here and starts a pass without a request.
            pressTime = System.currentTimeMillis();
            
            while (true) {
                // Recomputed each 60 ms tick; it goes negative when another thread parks pressTime
                // at Long.MAX_VALUE, and then neither threshold can fire until dragging ends the
                // pass.
                long elapsed = System.currentTimeMillis() - pressTime;
                
                // After 300 ms, every tick sets the indicator bit 2 of touchFlags and requests
                // repaint mask 512, so painting keeps advancing animFrame.
                if (elapsed > 300L) {
                    AppContext.touchFlags = (byte) StringUtil.setFlag(AppContext.touchFlags, 2);
                    AppContext.getInstance().invalidate(512);
                }
                
                StringUtil.sleep(60L);
                
                // A move beyond the dead zone or a release sets dragging, which ends the pass
                // without a long press; endHold clears the indicator.
                if (dragging) {
                    endHold();
                    break;
                }
                
                // Both conditions are needed: e.g. at 960 ms with only ten frames painted the loop
                // keeps waiting for more frames.
                if (animFrame >= 12 && elapsed >= 900L) {
                    AppContext.getInstance().longPress(viewX, viewY, false);
                    endHold();
                    // Set after endHold; onPointerEvent and handlePointer read it to swallow the
                    // later moves and the release of this gesture.
                    AppContext.longPressFired = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Ends the indicator and repaints but does not set dragging, so a running hold loop keeps
     * spinning without firing until the next move or release sets dragging.
     */
    public static void cancel() {
        endHold();
    }

    /**
     * Public entry to the drag, tap and long-press bookkeeping for a given page, with the same
     * result as onPointerEvent.
     */
    public final boolean handleEvent(WebPage page, int eventType) {
        return onPointerEvent(page, eventType);
    }

    /**
     * Clears the hold state and repaints with mask 2359418, the same mask handlePointer uses after
     * dialogs and selection resets.
     */
    public static void endHold() {
        resetHold();
        AppContext.getInstance().invalidate(2359418);
    }
    
    /**
     * Clears touchFlags bit 2, restarts the indicator at frame 0 and parks pressTime, without any
     * repaint; used when a drag starts and on release.
     */
    private static void resetHold() {
        AppContext.touchFlags = (byte) StringUtil.clearFlag(AppContext.touchFlags, 2);
        animFrame = 0;
        pressTime = Long.MAX_VALUE;
    }
    
    /**
     * Entry for raw pointer events in screen coordinates. It updates the shared points, then walks
     * a labeled block where the first consumer wins: toolbar menus and bars, native input, the
     * bottom tabs, then either the player view or, in order, bottomBar3, the header, the
     * suggestion list, the status bar, text entry, an open menu, a dialog, the scroll bar and
     * finally the current page with fling detection. The anchor update, release cleanup and
     * refresh after the block run for every event that passes the move throttle.
     */
    public final void handlePointer(int eventType, int x, int y) {
        // E.g. a move 25 ms after the last accepted one returns here without touching any point,
        // so the next accepted move's delta covers both.
        if (eventType == 1) {
            long now = System.currentTimeMillis();
            if (now - lastMoveTime < 40L) {
                return;
            }
            lastMoveTime = now;
        }
        
        // Cleared only when a release ends a gesture whose long press already fired.
        boolean needsRedraw = true;
        
        // A press in touch mode first closes dialog-mode entry, popups and transient UI; a running
        // text selection stays, as the press starts its drag (startDrag below). It also resets idle
        // tracking and arms the hint that is shown on release.
        if (!DeviceInfo.isKeyboardMode() && eventType == 0) {
            if (TextEntry.isDialogMode() && TextEntry.getInstance().mode == 0) {
                TextEntry.getInstance().reset();
            }
            
            // the dock's menu (game.popup) closes on a press; an open page or context menu takes the press below
            if (game.popup != null && game.popup.open) {
                game.popup.closeRoot();
                game.popup = null;
            }
            
            // a press on the open button grid is the grid's own (routed below); elsewhere it closes the grid
            if (!game.hintBar.contains(x, y)) {
                game.hideTransientUi();
            }
            Config.idleTicks = 0;
            Config.resetIdle();
            tipPending = true;
        }
        
        // Shows message 29 when memory use reaches 2 MiB (2097152 bytes) while no memory warning
        // is marked as shown, and repaints.
        if (!DeviceInfo.isMemoryWarningShown() && DeviceInfo.usedMemory() >= 2097152L) {
            DeviceInfo.getInstance().showMessage(29);
            game.invalidate(2359418);
        }
        
        TextSelector.getInstance().enable();
        pointerX = (short) x;
        pointerY = (short) y;
        
        switch (eventType) {
            case 0:
                // Each press resets the gesture: touchFlags 0 clears both the swipe bit 1 and the
                // indicator bit 2, and the press point becomes view, anchor and the reference for
                // every later distance.
                game.beginPress();
                AppContext.contentPressState = 0;
                AppContext.touchFlags = 0;
                anchorX = viewX = (short) x;
                anchorY = viewY = (short) y;
                deltaY = 0;
                deltaX = 0;
                break;
            case 1:
                // A step since the previous accepted move, because the anchor is moved to the
                // pointer after dispatch.
                deltaX = (short) (x - anchorX);
                deltaY = (short) (y - anchorY);
                break;
            case 2:
                if (TextSelector.getInstance().isActive()) {
                    TextSelector.getInstance().needsRedraw = false;
                }
                break;
        }
        
        dispatch: {
            // A release is not dispatched at all after a long press or while input is locked; the
            // cleanup after the block still runs and clears the long-press flag.
            if (eventType != 2 || !AppContext.longPressFired && !AppContext.isInputLocked()) {
                if (AppContext.hasToolbar()) {
                    // With the header bar in a non-zero state, bottomBar3, the context menu or the
                    // page popup get the event first; a consumed event repaints with mask 128 and
                    // ends dispatch.
                    if (game.headerBar.state != 0) {
                        boolean menuHandled;
                        
                        if (!Config.inputLocked && game.bottomBar3.contains(pointerX, pointerY)
                                && game.bottomBar3.selected == 0) {
                            boolean softKeyHandled = game.bottomBar3.handlePointer(eventType, pointerX, pointerY);
                            game.invalidate(8);
                            menuHandled = softKeyHandled;
                        } else if (game.contextMenu != null && game.contextMenu.open) {
                            game.contextMenu.handlePointer(pointerX, pointerY, eventType);
                            menuHandled = true;
                        } else {
                            Menu menu = game.getPopup();
                            if (menu != null && menu.open) {
                                menu.handlePointer(pointerX, pointerY, eventType);
                                menuHandled = true;
                            } else {
                                menuHandled = game.headerBar.state == 0 && game.headerBar.selected == 2;
                            }
                        }
                        
                        if (menuHandled) {
                            game.invalidate(128);
                            break dispatch;
                        }
                    }
                    
                    // The header bar takes events inside it, and the bottomBar3 check below then
                    // decides whether dispatch goes on; outside it the scroll bar wins, and a
                    // release elsewhere with the header idle hides the menu bar.
                    if (game.headerBar.contains(pointerX, pointerY)) {
                        if (game.headerBar.handlePointer(eventType, pointerX, pointerY)) {
                            game.invalidate(4096);
                        }
                    } else {
                        if (game.scrollBar.contains(pointerX, pointerY)) {
                            game.scrollBar.handlePointer(eventType, pointerX, pointerY);
                            break dispatch;
                        }
                        if (game.headerBar.state == 0 && 
                            !game.bottomBar3.contains(pointerX, pointerY) && 
                            eventType == 2) {
                            game.hideMenuBar(2);
                            game.relayout();
                        }
                    }
                    
                    // In toolbar mode only events over bottomBar3 reach the rest of the chain.
                    if (!game.bottomBar3.contains(pointerX, pointerY)) {
                        break dispatch;
                    }
                } else if (AppContext.screenMode == 1 && game.bottomBar3.state == 0 && 
                           !game.bottomBar3.contains(pointerX, pointerY)) {
                    game.hideSoftKeys(3);
                    game.relayout();
                }
                
                // An active native input ends dispatch when its handlePointer returns true.
                if (!NativeInput.isActive() || 
                    !NativeInput.getInstance().handlePointer(pointerX, pointerY, eventType)) {
                    
                    if (game.bottomBar2 != null) {
                        // A tab under the pointer that consumes the event repaints with mask 112
                        // and ends dispatch; a release it did not consume removes its highlight
                        // and dispatch goes on.
                        BottomBar tab = game.bottomBar2.findAt(pointerX, pointerY);
                        if (tab != null) {
                            if (tab.onPointer(eventType)) {
                                AppContext.getInstance().invalidate(112);
                                break dispatch;
                            }
                            if (eventType == 2) {
                                tab.unhighlight();
                            }
                        }
                    }
                    
                    // In player mode the current page gets the event directly and every check
                    // below is skipped.
                    if (AppContext.isPlayerMode()) {
                        dispatchToPlayer(game.getCurrentPage(), eventType);
                    } else {
                        // Only while no content press is running: a release on bottomBar3 also
                        // repaints for a shown dialog and resets an active text selection before
                        // the bar handles the event.
                        if (AppContext.contentPressState == 0) {
                            if (game.bottomBar3.contains(pointerX, pointerY)) {
                                if (AppContext.isDialogShown() && eventType == 2) {
                                    game.invalidate(2359418);
                                }
                                
                                if (TextSelector.getInstance().isActive() && eventType == 2) {
                                    TextSelector.getInstance().reset();
                                    game.invalidate(2359418);
                                }
                                
                                if (game.bottomBar3.handlePointer(eventType, pointerX, pointerY)) {
                                    game.invalidate(8);
                                    break dispatch;
                                }
                            } else if (game.bottomBar3.clearHighlight()) {
                                game.invalidate(8);
                            }
                        }
                        
                        // a tap on the header's entry does what FIRE on it does (with no menu, dialog or pushed page, such as the settings pages, over it)
                        if (game.headerBar.contains(pointerX, pointerY) && !game.isPopupOpen() && !AppContext.isDialogShown() && !AppContext.hasPendingPages()) {
                            if (game.headerBar.handlePointer(eventType, pointerX, pointerY)) {
                                game.invalidate(4096);
                            }
                            break dispatch;
                        }
                        
                        // The suggestion list, the status bar area (not under a pushed page, which covers it) and text
                        // entry each take precedence over popups, dialogs and the page.
                        if (!SuggestionList.getInstance().handlePointer(pointerX, pointerY, eventType)
                                && (game.statusBar == null || !game.statusBar.contains(pointerX, pointerY) || AppContext.hasPendingPages())
                                && !TextEntry.getInstance().onPointerEvent(pointerX, pointerY, eventType)) {
                            if (game.isPopupOpen()) {
                                // the open menu: the page's (getPopup) or a context menu (choiceList)
                                Menu open = game.getPopup() != null && game.getPopup().open ? game.getPopup() : game.choiceList;
                                open.handlePointer(pointerX, pointerY, eventType);
                            } else if (AppContext.isDialogShown()) {
                                KeyCodes dialog = KeyCodes.getInstance();
                                byte eventByte = (byte) eventType;
                                
                                // dispatchToPlayer returns false when the pointer lies outside the
                                // content area or the dialog menu, when its page has no current
                                // item, or when it throws, so a release there closes the dialog.
                                if (!dispatchToPlayer(dialog.menu, eventByte) && 
                                    eventByte == 2) {
                                    dialog.close();
                                }
                            } else {
                                // The scroll bar is considered only while it is idle and no
                                // content press, selection, text input, modal or popup is active.
                                if (game.scrollBar.state == 0 && AppContext.contentPressState == 0 && 
                                    !TextSelector.getInstance().isActive() && 
                                    !AppContext.isTextInputActive() && !AppContext.isModalActive() && 
                                    !game.isPopupOpen()) {
                                    
                                    if (AppContext.isInside(game.scrollBar, pointerX, pointerY)) {
                                        // getBounds(0) supplies x, y, width and height for the hit
                                        // test; when the handle is pressed and onPointerEvent
                                        // consumes the event (e.g. a move inside the dead zone),
                                        // the scroll bar does not see it.
                                        short[] bounds = game.scrollBar.getBounds(0);
                                        AppContext.barHandlePressed = StringUtil.inRect(pointerX, pointerY,
                                                                       bounds[0], bounds[1], bounds[2], bounds[3]);
                                        
                                        if (AppContext.barHandlePressed
                                                && onPointerEvent(game.getCurrentPage().getCurrentItem(), eventType)) {
                                            break dispatch;
                                        }
                                        if (eventType == 2) {
                                            AppContext.barHandlePressed = false;
                                        }
                                        game.scrollBar.handlePointer(eventType, pointerX, pointerY);
                                        break dispatch;
                                    }
                                    game.scrollBar.clearHighlight();
                                }
                                
                                ItemMenu menu = game.getCurrentPage();
                                // onPointerEvent returning true (press while input is locked, a
                                // move inside the dead zone, events after a long press) keeps the
                                // page from seeing the event.
                                if (!onPointerEvent(menu.getCurrentItem(), eventType)) {
                                    boolean selectionActive = false;
                                    
                                    // Fling tracking runs unless the text selector is in state 2
                                    // or 3: a press clears the samples and velocity, and each move
                                    // adds a timed sample.
                                    if (TextSelector.getInstance().getState() != 2 && 
                                        TextSelector.getInstance().getState() != 3) {
                                        switch (eventType) {
                                            case 0:
                                                StringUtil.resetSamples();
                                                StringUtil.velocityX = 0;
                                                StringUtil.velocityY = 0;
                                                break;
                                            case 1:
                                                StringUtil.addSample(pointerX, pointerY,
                                                              System.currentTimeMillis());
                                                break;
                                            case 2:
                                                // a release away from the press point may start a fling
                                                if (!StringUtil.isNear(pointerX, pointerY, viewX, viewY)) {
                                                    StringUtil.addSample(pointerX, pointerY,
                                                                  System.currentTimeMillis());
                                                    StringUtil.computeVelocity();
                                                    
                                                    // A non-zero velocity starts the fling animation and
                                                    // marks the release handled, so the page does not
                                                    // also take it as a tap.
                                                    if (StringUtil.velocityY != 0 || StringUtil.velocityX != 0) {
                                                        ItemMenu.paintFlag = 1;
                                                        AppContext.flingStartTime = System.currentTimeMillis();
                                                        game.invalidate(112);
                                                        selectionActive = true;
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                    
                                    // selectionActive is set only by a started fling; otherwise
                                    // the page gets the event through dispatchToPlayer.
                                    if (!selectionActive) {
                                        dispatchToPlayer(menu, eventType);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        TextSelector.getInstance().disable();
        
        switch (eventType) {
            case 1:
                // Moving the anchor after dispatch makes the next deltaX/deltaY and the
                // scaled-page scroll per-move steps.
                anchorX = pointerX;
                anchorY = pointerY;
                break;
            case 2:
                if (tipPending) {
                    game.showToast(Strings.get(466));
                    tipPending = false;
                }
                // The release ending a long press skips the refresh and clears the flag, since its
                // dispatch was skipped above.
                if (AppContext.longPressFired) {
                    AppContext.longPressFired = false;
                    needsRedraw = false;
                }
                AppContext.barHandlePressed = false;
                // Every release sets dragging, so a hold loop still timing this press exits on its
                // next tick.
                dragging = true;
                resetHold();
                break;
        }
        
        if (needsRedraw) {
            game.refreshScreen();
        }
    }
    
    /**
     * Delivers an event to a page menu in menu-relative coordinates. Events outside the content
     * area or the menu's rectangle return false; presses on the frame strip are handled here and
     * return true unless something throws; everything else goes to handlePlayerDrag. Any exception
     * returns false after the finally blocks restore the offsets.
     */
    private boolean dispatchToPlayer(ItemMenu menu, int eventType) {
        // Both are zero, so the content-area shift and its undo leave the points unchanged.
        int contentOffsetX = 0;
        int contentOffsetY = 0;
        
        if (StringUtil.inRect(pointerX, pointerY,
                        0, 0,
                        game.contentWidth, game.contentHeight)) {
            shiftOffsets(contentOffsetX, contentOffsetY);
            
            try {
                if (StringUtil.inRect(pointerX, pointerY,
                                menu.x, menu.y,
                                menu.width, menu.height)) {
                    short offsetX = menu.x;
                    short offsetY = menu.y;
                    shiftOffsets(-offsetX, -offsetY);
                    
                    try {
                        // presses on the frame strip switch between frames
                        if (menu.visible == 0 && 
                            pointerY >= menu.topOffset && 
                            pointerY <= (menu.topOffset + menu.menuHeight)) {
                            
                            WebPage page;
                            
                            // Only a press acts, and only while the menu is inactive, no text is
                            // selected and the focused page has a history list; moves and releases
                            // on the strip are swallowed.
                            if (!menu.isActive() && !TextSelector.getInstance().isActive() && 
                                eventType == 0 && (page = menu.getFocusedItem()).historyList != null) {
                                // The outer 12 px at each edge step to the previous or next
                                // history entry.
                                if (pointerX < 12) {
                                    menu.switchHistory(page, -1);
                                    menu.refreshCommands();
                                } else if (pointerX > AppContext.getInstance().getWidth() - 12) {
                                    menu.switchHistory(page, 1);
                                    menu.refreshCommands();
                                } else {
                                    // The rest is split into at most five equal slots from x 14;
                                    // e.g. scrollX 228 with three entries gives 200 / 3 = 66 px
                                    // slots at 14, 80 and 146, so x 100 picks slot 1. An empty
                                    // list makes the divisor zero, which the outer catch turns
                                    // into false.
                                    int available = menu.scrollX - 28;
                                    int maxItems = 5;
                                    int pageCount = Math.min(page.historyList.size(), maxItems);
                                    int width = available / pageCount;
                                    int startX = 14;
                                    
                                    for (int i = 0; i < pageCount; i++) {
                                        if (pointerX >= startX && pointerX < startX + width) {
                                            // Slots are relative to the current frame: j is its
                                            // position in game.frameOrder, and slot i selects the
                                            // entry i places later if that index is in range and
                                            // below the history size.
                                            for (int j = 0; j < game.frameOrder.length; j++) {
                                                if (game.frameOrder[j] == page.pendingFlags) {
                                                    if (j + i < game.frameOrder.length && 
                                                        game.frameOrder[j + i] < page.historyList.size()) {
                                                        menu.selectFrame(page, game.frameOrder[j + i]);
                                                        page.frameTouched = 1;
                                                        menu.refreshCommands();
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        startX += width;
                                    }
                                }
                            }
                            return true;
                        }
                        
                        WebPage currentPage;
                        
                        // A touch outside the strip clears frameTouched, which a slot selection
                        // sets to 1.
                        if ((currentPage = menu.getFocusedItem()) != null) {
                            currentPage.frameTouched = 0;
                        }
                        
                        return handlePlayerDrag(menu, eventType);
                    } finally {
                        shiftOffsets(offsetX, offsetY);
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                shiftOffsets(contentOffsetX, contentOffsetY);
            }
        }
        
        return false;
    }
    
    /**
     * Handles a touch below the menu's contentHeight: shifts the points up by contentHeight, then
     * over the page view it checks for a horizontal swipe, scrolls or zooms, focuses and activates
     * elements through handleUnitTouch and updates a mode-3 overlay's selection, before the tab
     * bar highlight logic. It returns false only when the menu has no current item; every other
     * path, including exceptions, returns true.
     */
    private boolean handlePlayerDrag(ItemMenu menu, int eventType) {
        if (StringUtil.inRect(pointerX, pointerY,
                        0, menu.contentHeight,
                        menu.innerWidth, menu.innerHeight)) {
            short offsetY = menu.contentHeight;
            shiftOffsets(0, -offsetY);
            
            try {
                WebPage page = menu.getCurrentItem();
                if (page == null) {
                    return false;
                }
                
                if (StringUtil.inRect(pointerX, pointerY,
                                WebPage.getZeroA(), WebPage.getZeroB(),
                                page.viewWidth, page.viewHeight)) {
                    WebPage.getZeroA();
                    WebPage.getZeroB();
                    
                    shiftOffsets(0, 0);
                    try {
                        boolean needsScroll = false;
                        
                        if (!TextSelector.getInstance().isActive() && !AppContext.isDialogShown()) {
                            boolean swiped = false;
                            
                            // Bit 1 of touchFlags records that this gesture already navigated;
                            // only the next press clears it, so one drag navigates at most once.
                            if (!StringUtil.hasFlag(AppContext.touchFlags, 1)) {
                                switch (eventType) {
                                    case 1:
                                        // a wide horizontal swipe navigates back or forward
                                        int diffX = pointerX - viewX;
                                        int diffY = Math.abs(pointerY - viewY);
                                        int shift = diffX > 0 ? -2005 : -2004;
                                        
                                        // Needs horizontal travel over a quarter of the screen
                                        // width, at most 40 px vertical travel, a page that does
                                        // not scroll both ways, and no mode 3; e.g. width 240
                                        // gives a 60 px threshold, so a 70 px drag right with 20
                                        // px drift navigates with -2005.
                                        if (Math.abs(diffX) > (AppContext.getInstance().getWidth() >> 2) && 
                                            diffY <= 40 && 
                                            (!page.scrollsHorizontally() || !page.scrollsVertically()) && 
                                            !page.hasMode(3)) {
                                            
                                            game.getCurrentPage().navigate(shift);
                                            AppContext.touchFlags = (byte) StringUtil.setFlag(AppContext.touchFlags, 1);
                                            swiped = true;
                                        }
                                        break;
                                }
                            }
                            
                            // A swipe ends handling here; the finally blocks still restore the
                            // offsets and the tab bar is skipped.
                            if (swiped) {
                                return true;
                            }
                        }
                        
                        // Pointer coordinates in page-view space, taken before the page offset is
                        // added in the unscaled branch.
                        short recordingDuration = pointerX;
                        short startTime = pointerY;
                        
                        // On a scaled page a press marks a content press, a move scrolls by the
                        // scaled vertical step (anchor 200 to pointer 180 gives scaleDelta(20)),
                        // and a release centres the view on the touched document point and toggles
                        // zoom; e.g. document point (500, 300) in a 240 by 320 view scrolls to
                        // (380, 140).
                        if (page.isScaled()) {
                            switch (eventType) {
                                case 0:
                                    AppContext.contentPressState = 1;
                                    break;
                                case 1:
                                    int scrollDelta = page.scaleDelta(anchorY - pointerY);
                                    ItemMenu.scrollContent(page, scrollDelta);
                                    break;
                                case 2:
                                    AppContext.contentPressState = 0;
                                    int frameX = page.toDocX(recordingDuration);
                                    int frameY = page.toDocY(startTime);
                                    int centerX = frameX - (page.viewWidth >>> 1);
                                    int centerY = frameY - (page.viewHeight >>> 1);
                                    page.scrollTo(centerX, centerY);
                                    page.toggleZoom();
                                    game.invalidate(2359418);
                                    break;
                            }
                        } else {
                            // Document coordinates of the pointer, the same offset that
                            // handleUnitTouch applies.
                            int x = recordingDuration + page.offsetX;
                            int y = startTime + page.offsetY;
                            
                            switch (eventType) {
                                // A press starts a text selection drag or focuses the element
                                // under the finger.
                                case 0:
                                    AppContext.contentPressState = 1;
                                    if (TextSelector.getInstance().isActive()) {
                                        TextSelector.getInstance().startDrag(x, y);
                                    } else {
                                        handleUnitTouch(eventType, page);
                                    }
                                    break;
                                case 1:
                                    // Moves scroll only during a content press; scrollBy receives
                                    // the negated step, e.g. a 10 px drag right scrolls by -10
                                    // horizontally, and its result decides the repaint.
                                    if (AppContext.contentPressState == 1) {
                                        int dx = -deltaY;
                                        int dy = -deltaX;
                                        
                                        // With a selection, the touch point is stored for the
                                        // selector, and the page scrolls only when isDragged
                                        // reports no selection drag from the press point.
                                        if (TextSelector.getInstance().isActive()) {
                                            TextSelector.touchX = x;
                                            TextSelector.touchY = y;
                                            
                                            int draggedX = page.offsetX + viewX;
                                            int draggedY = page.offsetY + viewY;
                                            
                                            if (!TextSelector.getInstance().isDragged(x, y, draggedX, draggedY)) {
                                                needsScroll = page.scrollBy(dy, dx);
                                            }
                                        } else {
                                            needsScroll = page.scrollBy(dy, dx);
                                        }
                                    }
                                    break;
                                case 2:
                                    AppContext.contentPressState = 0;
                                    
                                    if (TextSelector.getInstance().isActive()) {
                                        TextSelector.getInstance().endDrag(x, y);
                                    } else {
                                        // These locals shadow the fields. A release counts as a
                                        // tap when the last accepted position is within 10 px of
                                        // the press in both axes, e.g. 6 px right and 4 px down;
                                        // handleUnitTouch then focuses or activates, and a hit
                                        // stores the document point in scrollX2/scrollY2.
                                        int deltaX = Math.abs(anchorX - viewX);
                                        int deltaY = Math.abs(anchorY - viewY);
                                        
                                        if (deltaX < 10 && deltaY < 10 && 
                                            handleUnitTouch(eventType, page)) {
                                            page.scrollX2 = (short) x;
                                            page.scrollY2 = y;
                                        }
                                    }
                                    break;
                            }
                        }
                        
                        if (needsScroll) {
                            game.invalidate(112);
                        }
                        
                        // Overlay mode 3 routes the touch to the KeyCodes dialog page: a press on
                        // a control whose first data byte is 49 or 50 selects its item, and a move
                        // off the focused node clears the selection.
                        if (AppContext.overlayMode == 3) {
                            KeyCodes dialog = KeyCodes.getInstance();
                            short absX = pointerX;
                            short absY = pointerY;
                            
                            byte[] data = (byte[]) dialog.page.getSelectedData();
                            int selectedValue;
                            
                            switch (eventType) {
                                case 0:
                                    if (data != null && 
                                        (data[0] == 50 || data[0] == 49)) {
                                        
                                        // readIndex gives the position in dialog.page.items; items
                                        // for 49 are the Integer itself, items for 50 are arrays
                                        // whose first element is the Integer.
                                        selectedValue = LayoutNode.readIndex(data, ItemMenu.CONTROL_ATTRS, 0);
                                        
                                        Object value = dialog.page.items.elementAt(selectedValue);
                                        if (data[0] == 49) {
                                            dialog.selectedIndex = (Integer) value;
                                        } else {
                                            dialog.selectedIndex = (Integer) ((Object[]) value)[0];
                                        }
                                        
                                        dialog.app.invalidate(64);
                                    }
                                    break;
                                case 1:
                                    // moving off the focused node drops the selection
                                    if (data != null) {
                                        // The node's absolute rectangle is its block origin plus
                                        // the offsets and sizes stored at nodeIndex in the block's
                                        // arrays.
                                        int bx = LayoutNode.absoluteX(dialog.page.currentBlock);
                                        int by = LayoutNode.absoluteY(dialog.page.currentBlock);
                                        int adjustedX = dialog.page.currentBlock.xPositions[dialog.page.nodeIndex] + bx;
                                        int adjustedY = dialog.page.currentBlock.yPositions[dialog.page.nodeIndex] + by;
                                        short width = dialog.page.currentBlock.widths[dialog.page.nodeIndex];
                                        short height = (short) dialog.page.currentBlock.heights[dialog.page.nodeIndex];
                                        
                                        if (!StringUtil.inRect(absX, absY, adjustedX, adjustedY, width, height)) {
                                            dialog.selectedIndex = -1;
                                            dialog.page.currentBlock = null;
                                            dialog.page.nodeIndex = -1;
                                            dialog.app.invalidate(64);
                                        }
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // errors in the content area still let the tab bar react
                    } finally {
                        shiftOffsets(0, 0);
                    }
                }
                
                // On the menu's tab bar, a release on a highlighted tab activates it; otherwise a
                // tab with flag bit 2 is highlighted and remembered as AppContext's
                // highlightedItem.
                if (menu.tabBar != null) {
                    BottomBar bar = menu.tabBar.findAt(pointerX, pointerY);
                    
                    if (bar != null) {
                        if (eventType == 2 && bar.isHighlighted()) {
                            bar.onPointer(2);
                        } else if (StringUtil.hasFlag(bar.flags, 2)) {
                            bar.highlight();
                            AppContext.getInstance().invalidate(256);
                            AppContext.getInstance().highlightedItem = bar;
                        }
                    }
                    
                    // Leaving the remembered tab, including touching no tab, unhighlights it; the
                    // reference itself is kept.
                    if (bar != AppContext.getInstance().highlightedItem) {
                        if (AppContext.getInstance().highlightedItem != null) {
                            AppContext.getInstance().highlightedItem.unhighlight();
                            AppContext.getInstance().invalidate(256);
                        }
                    }
                }
            } catch (Exception e) {
                return true;
            } finally {
                // Undoes the contentHeight shift on every exit path, including the early return
                // for a missing page.
                shiftOffsets(0, offsetY);
            }
            return true;
        }
        
        return true;
    }
    
    /**
     * Tracks drag versus tap and long-press timing for a page, and tells the caller whether to
     * stop dispatching. Scaled pages get false straight away. It returns true for a press while
     * input is locked, a move inside the 8 px dead zone before dragging starts, and moves or the
     * release after a long press fired; otherwise false.
     */
    public final boolean onPointerEvent(WebPage page, int eventType) {
        if (page != null && page.isScaled()) {
            return false;
        }
        
        if (ticker == null) {
            ticker = new TickThread(13, this);
            ticker.start();
        }
        
        switch (eventType) {
            case 0:
                // A press clears dragging and may request long-press timing; every condition below
                // must hold before the hold loop is woken.
                dragging = false;
                if (ticker != null) {
                    boolean shouldNotify = false;
                    
                    if (!AppContext.isModalActive() && !game.isPopupOpen()) {
                        ItemMenu menu = game.getCurrentPage();
                        
                        if (menu == null) {
                            shouldNotify = false;
                        } else if (game.isTransitioning()) {
                            shouldNotify = false;
                        } else {
                            // Pages that are scaled or have flag bit 5 get no long press and also
                            // clear barHandlePressed.
                            WebPage current = game.getCurrentPage().getCurrentItem();
                            
                            if (current.isScaled() || current.testFlagBit(5)) {
                                AppContext.barHandlePressed = false;
                                shouldNotify = false;
                            } else {
                                int contentOffsetX = 0;
                                int contentOffsetY = 0;
                                
                                // The press point must lie in the content area unless it landed on
                                // the scroll bar handle.
                                if (!StringUtil.inRect(viewX, viewY,
                                                contentOffsetX, contentOffsetY,
                                                game.contentWidth, game.contentHeight) && 
                                    !AppContext.barHandlePressed) {
                                    AppContext.barHandlePressed = false;
                                    shouldNotify = false;
                                } else {
                                    BottomBar tab;
                                    
                                    if (TextSelector.getInstance().isActive()) {
                                        shouldNotify = false;
                                    } else if (menu.subMenu != null && menu != null && 
                                               menu.subMenu != null && menu.subMenu.isVisible()) {
                                        shouldNotify = false;
                                    } else if (game.bottomBar2 != null
                                            && (tab = game.bottomBar2.findAt(pointerX, pointerY)) != null
                                            && tab != game.bottomBar2) {
                                        shouldNotify = false;
                                    } else if (current.pageView != null && current.pageView.isVisible()) {
                                        shouldNotify = false;
                                    } else if (AppContext.overlayMode != 0) {
                                        shouldNotify = false;
                                    } else {
                                        shouldNotify = true;
                                    }
                                }
                            }
                        }
                    }
                    
                    // wakes the hold loop to time a long press
                    if (shouldNotify) {
                        synchronized (ItemMenu.lock) {
                            holdRequested = true;
                            ItemMenu.lock.notify();
                        }
                    }
                }
                
                if (AppContext.isInputLocked()) {
                    return true;
                }
                break;
            case 1:
                if (!dragging) {
                    // Until dragging starts, moves within 8 px of the press in both axes are
                    // consumed, e.g. 5 px right and 7 px up; the first move outside starts the
                    // drag and stops hold timing.
                    if (pointerX - viewX <= 8 && pointerX - viewX >= -8 && 
                        pointerY - viewY <= 8 && pointerY - viewY >= -8) {
                        return true;
                    }
                    
                    dragging = true;
                    resetHold();
                }
                if (AppContext.longPressFired) {
                    return true;
                }
                break;
            case 2:
                // A release marks the gesture as dragged and parks pressTime, so the hold loop
                // stops timing and exits on its next tick.
                dragging = true;
                pressTime = Long.MAX_VALUE;
                if (AppContext.longPressFired) {
                    AppContext.longPressFired = false;
                    return true;
                }
                break;
        }
        
        return false;
    }
    
    // Draws one frame of the circular hold indicator around the press point.
    public final void paint(Painter painter) {
        // Twelve positions step clockwise from straight above at radius 28: (0,-28), (28,0),
        // (0,28), (-28,0); each call draws the image for the current frame, resources 469 to 480,
        // at the press point plus the offset minus 4, then advances animFrame, which the hold loop
        // counts.
        int[] offsetsX = {0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
        int[] offsetsY = {-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
        
        painter.save();
        // Wrapping 12 back to 0 before drawing keeps the index inside the arrays; the hold loop
        // fires only if it sees 12 between two paints.
        animFrame %= 12;
        painter.drawImage(StringUtil.loadImage(Config.resources[469 + animFrame]),
                  viewX + offsetsX[animFrame] - 4, 
                  viewY + offsetsY[animFrame] - 4, 20);
        animFrame++;
        painter.restore();
    }
}
