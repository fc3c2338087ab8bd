package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Holds the open tabs in history, with state as the index of the selected one. Whenever an overlay
 * is on pageStack, the current page is the top overlay rather than the selected tab.
 */
public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    private WebPage currentPage = null;
   private static boolean historyLocked = false;
   public static int NO_INDEX = -99999;
   public int selectedIndex = -1;

   public byte mode = 0;
   public WebClient webClient = null;
   public Display display = null;
   public ItemMenu currentPage2 = null;
   private byte lastMode = -1;
   public byte state = -1;
   public Vector history = new Vector(4);
   public static byte screenKey = -1;
   private int scrollOffset = 0;
   public byte backgroundState;
   public static byte layoutMode = 0;
   public static int[] sizes = null;
   public static byte dialogState = 0;
   public static byte phase = 0;
   public static byte orientation = 0;
   public static int backgroundColor = 16777215;
   private Menu footerBar = null;
   public Vector pageEntries = null;
   public static WebPage currentTab = null;
   public static String lastUrl = "";
   public Stack navStack = new Stack();
   public static Image[] icons = new Image[25];
   public static long lastClickTime = 0L;
   public static boolean enabled = true;
   public Command2 cmdRetry;
   public Command2 cmdNext;
   public Command cmdAccept;
   public Command backCommand2;
   public Command homeCommand;
   public Command backCommand4;
   public static final int[] GREY_LEVELS = new int[]{0, 51, 102, 153, 204};
   private boolean dirty;
   public SidebarParamStore inputHandler = null;
   public Stack pageStack = new Stack();
   public MenuBar hintBar;
   public byte barPosition = 2;
   private static short barWidth;
   private short viewWidth;
   public short bottomHeight;
   private int contentX = 0;
   private int focusWidth = 0;
   public MenuBar headerBar;
   public short pageWidth;
   public short pageHeight;
   public MenuBar bottomBar3;
   public DeviceChecker dialog = null;

   /**
    * Created once and then reused. pendingFlags is cleared on every call, so each caller gets the
    * start page with no pending flags.
    */
   public final WebPage getStartPage() {
      if (this.currentPage == null) {
         this.currentPage = null;
         this.currentPage = WebPage.create(2, 4);
         this.currentPage.hideZone(9);
         this.currentPage.setUrl("ext:startpage");
         this.currentPage.historyList = this.pageEntries;
         this.currentPage.docFlags = 1;
      }

      this.currentPage.pendingFlags = 0;
      return this.currentPage;
   }

   /**
    * Only the first entry keyed "ext:lp:lp_favor" that has a page is considered. The search stops
    * there whether or not that page has a view.
    */
   public final void refreshFavorites(boolean reload) {
      int count = this.pageEntries.size();
      String favoritesKey = "ext:lp:lp_favor";

      for (int index = 0; index < count; index++) {
         Object[] entry;
         if (favoritesKey.equals((String) (entry = (Object[]) this.pageEntries.elementAt(index))[0]) && entry[2] != null) {
            WebPage page;
            if ((page = (WebPage) entry[2]).pageView != null) {
               BookmarkScreen screen = (BookmarkScreen) page.pageView;
               if (reload) {
                  BookmarkScreen.reloadBookmarks();
               }

               screen.openHome();
               return;
            }
            break;
         }
      }
   }

   /**
    * Entries in pageEntries are arrays with the key at [0] and the page at [2]. Returns the index
    * of the first entry with that key, or -1 when none matches or page is null.
    */
   public final int addTab(String key, WebPage page) {
      if (page == null) {
         return -1;
      } else {
         Object[] found = null;
         int foundIndex = -1;
         int count = this.pageEntries.size();

         int index;
         Object[] entry;
         for (index = 0; index < count; index++) {
            if (key.equals((String) (entry = (Object[]) this.pageEntries.elementAt(index))[0])) {
               found = entry;
               foundIndex = index;
               break;
            }
         }

         // The stored page is replaced only when one is already stored and differs; the old one is
         // reinitialised first. An entry whose slot is empty stays empty.
         if (found != null && found[2] != null && page != found[2]) {
            ((WebPage) found[2]).reinit();
            found[2] = null;
            found[2] = page;
            page.hideZone(9);
         }

         return foundIndex;
      }
   }

   private void buildMainMenu() {
      Menu menu = new Menu(1);
      if (!DeviceInfo.isTouch()) {
         addMenuItems(menu, new int[]{6});
      }

      addMenuItems(menu, new int[]{42, 35, 38, 44, 40, 101});
      this.showPopupFor(menu, (WebPage) null);
      requestRepaint(2359418);
   }

   private void layoutPages(boolean showNotice) {
      if (this.footerBar == null) {
         this.footerBar = new Menu(4);
         addMenuItems(this.footerBar, new int[]{23, 24, 25});
         this.footerBar.hasAlign = true;
      }

      this.footerBar.fontKey = screenKey;
      this.footerBar.layout();
      int count = this.history.size();
      int width = this.viewWidth;
      int total;
      int parts;
      // Example: width 244 with 3 tabs gives total 720, parts 12 and step 60. The selected tab
      // then gets focusWidth 240 - 2*60 = 120 and starts at state*60+2. parts is never below 2, so
      // the division holds for any count.
      if (count == 2) {
         total = width - 4;
         parts = 2;
      } else {
         total = (width - 4) * 3;
         parts = count * 3 + 3;
      }

      int step = total / parts;
      this.focusWidth = width - 4 - step * (count - 1);
      this.contentX = 0 + this.state * step + 2;
      int align = 0;
      int pageCount = this.history.size();
      int x = this.contentX + 2;
      // pages in the right half get the menu centred or right-aligned under them
      if (this.state >= pageCount / 2) {
         // With an odd count, the middle tab centres the menu on the screen. Other right-half tabs
         // align it to their own right edge.
         if (pageCount % 2 == 1 && this.state == pageCount / 2) {
            x = (this.viewWidth - this.footerBar.width) / 2;
            align = 1;
         } else {
            x = this.contentX + this.focusWidth - this.footerBar.width;
            align = 2;
         }
      }

      this.footerBar.textAlign = (byte) align;
      this.showPopup(this.footerBar, x, 0 + this.bottomHeight + 2);
      // Shown only while the stored counter is zero or below, so the notice appears once.
      if (showNotice && Config.noticeShown <= 0) {
         showAlert(Strings.get(566), (Displayable) null);
         ++Config.noticeShown;
      }

      requestRepaint(2359418);
   }

   /**
    * Ids without a case are skipped silently. Items appear in the order itemIds gives. Ids 32 and
    * 63 both add the same settings submenu.
    */
   private static void addMenuItems(Menu menu, int[] itemIds) {
      if (menu == null) {
         return;
      }

      for (int index = 0; index < itemIds.length; index++) {
         switch (itemIds[index]) {
            case 5:
               addBookmarkItems(menu);
               break;
            case 6:
               menu.addTextItem(Strings.get(433), 6);
               break;
            case 7:
               menu.addTextItem(Strings.get(314), 7);
               break;
            case 13:
               menu.addTextItem(Strings.get(293), 13);
               break;
            case 23:
               menu.addTextItem(Strings.get(289), 23);
               break;
            case 24:
               menu.addTextItem(Strings.get(309), 24);
               break;
            case 25:
               menu.addTextItem(Strings.get(307), 25);
               break;
            case 28:
               menu.addTextItem(Strings.get(290), 28);
               break;
            case 30:
               Menu subMenu;
               (subMenu = menu.addSubMenu(Strings.get(553), 0)).addItem(Strings.get(321), 89);
               subMenu.addItem(Strings.get(296), 91);
               break;
            case 32:
            case 63:
               Menu settingsMenu = menu.addSubMenu(Strings.get(403), -1);
               settingsMenu.addTextItem(Strings.get(404), -12);
               settingsMenu.addTextItem(Strings.get(552), -13);
               settingsMenu.addTextItem(Strings.get(315), 63);
               break;
            case 33:
               menu.addTextItem(Strings.get(73), 33);
               break;
            case 35:
               menu.addTextItem(Strings.get(299), 35);
               break;
            case 36:
               menu.addTextItem(Strings.get(300), 36);
               break;
            case 38:
               menu.addTextItem(Strings.get(68), 38);
               break;
            case 40:
               (subMenu = menu.addSubMenu(Strings.get(471), 40)).addItem(Strings.get(294), 41);
               subMenu.addItem(Strings.get(305), 81);
               break;
            case 42:
               menu.addTextItem(Strings.get(isAlternateMode() ? 558 : 557), 42);
               break;
            case 44:
               menu.addTextItem(Strings.get(651), 44);
               break;
            case 47:
               (subMenu = menu.addSubMenu(Strings.get(280), -1)).addTextItem(Strings.get(303), 47);
               subMenu.addTextItem(Strings.get(304), 48);
               break;
            case 54:
               menu.addTextItem(Strings.get(575), 54);
               break;
            case 60:
               // On devices without colour, this id adds nothing.
               if (DeviceInfo.isColor()) {
                  (subMenu = menu.addSubMenu(Strings.get(308), -1)).addTextItem(Strings.get(303), 61);
                  subMenu.addTextItem(Strings.get(304), 48);
               }
               break;
            case 64:
               menu.addTextItem(Strings.get(631), 64);
               break;
            case 82:
               menu.addTextItem(Strings.get(290), 82);
               break;
            case 83:
               menu.addTextItem(Strings.get(316), 83);
               break;
            case 84:
               menu.addTextItem(Strings.get(317), 84);
               break;
            case 85:
               menu.addTextItem(Strings.get(318), 85);
               break;
            case 86:
               menu.addTextItem(Strings.get(320), 86);
               break;
            case 87:
               menu.addTextItem(Strings.get(319), 87);
               break;
            case 95:
               menu.addTextItem(Strings.get(322), 95);
               break;
            case 99:
               menu.addTextItem(Strings.get(431), 99);
               break;
            case 101:
               menu.addTextItem(Strings.get(56), 101);
         }
      }
   }

   public static void addBookmarkItems(Menu menu) {
      // Any exception stops filling silently, which can leave a partly filled submenu.
      try {
         SidebarParamStore store;
         Vector pages;
         // Share pages are arrays with a title at [0] and an icon at [2]. With none, only item 5
         // is added, directly to menu and not inside a submenu.
         if ((pages = (store = WebClient.canvas.getParamStore()).sharePages) == null || pages.size() == 0) {
            menu.addTextItem(Strings.get(275), 5);
            return;
         }

         Menu subMenu;
         subMenu = menu.addSubMenu(Strings.get(274), 0);
         int current;
         // the current page is listed first
         if ((current = store.getCurrentIndex()) >= 0) {
            addPageItem(pages, subMenu, current);
         }

         // The current index was listed first, so it is skipped here to avoid listing it twice.
         for (int index = 0; index < pages.size(); index++) {
            if (current != index) {
               addPageItem(pages, subMenu, index);
            }
         }

         subMenu.addTextItem(Strings.get(275), 5);
      } catch (Exception e) {
      }
   }

   private static void addPageItem(Vector pages, Menu menu, int index) {
      Object[] entry;
      menu.addItemWithIcon((String) (entry = (Object[]) pages.elementAt(index))[0], 51, (Image) entry[2]);
   }

   private final void syncState() {
      // backgroundState is raised only when the platform key changes after it was first set. The
      // first assignment from -1 does not raise it.
      if (screenKey != StringUtil.platform) {
         if (screenKey != -1) {
            this.backgroundState = 1;
         }

         screenKey = StringUtil.platform;
      }

      this.scrollOffset = StringUtil.fontSize;
      barWidth = (short) (StringUtil.fontWidth(screenKey) + 5);
      // Touch devices map to 1 with small icons and 4 without; other devices map to 2 and 0.
      // relayout reserves the bottom bar's height only for 0 and 4.
      layoutMode = (byte) (DeviceInfo.isTouch() ? (Config.useSmallIcons ? 1 : 4) : (Config.useSmallIcons ? 2 : 0));
   }

   public final void markDirty() {
      this.dirty = true;
   }

   private void relayout(boolean force) {
      // Skipped unless a change was marked or force is set. The flag is cleared before laying out,
      // so a markDirty made during layout still takes effect on the next call.
      if (!this.dirty && !force) {
         return;
      }

      this.dirty = false;
      int headerY = 0;
      // With the bar at position 0, the header sits below bottomHeight instead of at the top.
      if (this.barPosition == 0) {
         headerY = 0 + this.bottomHeight;
      }

      if (this.headerBar.stateFlag == 0) {
         if (this.headerBar.stateFlag == 0) {
            this.headerBar.update();
         }

         this.headerBar.setX(0);
         this.headerBar.setY(headerY);
      }

      if (this.bottomBar3.stateFlag == 0) {
         this.bottomBar3.update();
         this.bottomBar3.setX(0);
         this.bottomBar3.setY(WebClient.canvas.getHeight() - this.bottomBar3.getHeight());
      }

      if (this.hintBar.stateFlag == 0) {
         MenuBar bar;
         int base;
         int offset;
         if (DeviceInfo.isTouch()) {
            this.hintBar.setX(6);
            bar = this.hintBar;
            base = this.bottomBar3.getWidth();
            offset = 3 + this.hintBar.getHeight();
         } else {
            this.hintBar.setX(6);
            bar = this.hintBar;
            base = this.bottomBar3.getWidth() - this.hintBar.getHeight();
            offset = 3;
         }

         bar.setY(base - offset);
         this.hintBar.update();
      }

      int height = WebClient.canvas.getHeight();
      // Only layout modes 0 and 4 leave room for the bottom bar. In modes 1 and 2 the page spans
      // the full canvas height.
      if (this.bottomBar3.stateFlag == 0 && (layoutMode == 0 || layoutMode == 4)) {
         height -= this.bottomBar3.getHeight();
      }

      this.pageHeight = (short) height;
      ItemMenu page;
      if ((page = this.getCurrentPage()) != null) {
         page.setY(Math.min(this.pageWidth, page.width));
         page.layout();
      }

      if (isOverlayActive()) {
         ItemMenu overlay = (ItemMenu) this.pageStack.peek();
         int x;
         // Kind 1 overlays are centred on touch devices and otherwise placed 4 pixels above the
         // bottom bar. Other overlays sit at 0.
         if (overlay.kind == 1) {
            overlay.setWidth(4);
            if (DeviceInfo.isTouch()) {
               x = (this.getHeight() - overlay.height) / 2;
            } else {
               x = this.getHeight() - overlay.height - this.bottomBar3.getHeight() - 4;
            }
         } else {
            overlay.setWidth(0);
            x = 0;
         }

         overlay.setX(x);
         overlay.layout();
      }

      if (isFloatingBarShown()) {
         KeyCodes keyCodes;
         (keyCodes = KeyCodes.getInstance()).item.setWidth(6);
         keyCodes.item.setX(keyCodes.owner.bottomBar3.getWidth() - keyCodes.item.height - 3);
         keyCodes.item.layout();
      }
   }

   public final ItemMenu createTab() {
      return this.addPage((byte) 1, (WebPage) null, (byte) 0);
   }

   private ItemMenu addPage(byte source, WebPage page, byte flags) {
      this.getCurrentPage();
      int count;
      ItemMenu tab;
      // At most 8 tabs. Flag 4 lets the call continue past the limit. Source 2 hits the limit
      // silently; other sources show a message with the limit appended.
      if ((count = this.history.size()) >= 8 && !StringUtil.hasFlag(flags, 4)) {
         if (source != 2) {
            String message = Strings.get(99) + 8;
            String[] lines;
            showChoicesTitled((String) null, lines = new String[]{message});
         }

         return null;
      } else {
         int target = count;
         // with flag 4 the last tab is reused once the limit is reached
         if (count >= 8 && StringUtil.hasFlag(flags, 4)) {
            tab = (ItemMenu) this.history.elementAt(count - 1);
            this.selectPage(target = count - 1);
         } else {
            tab = new ItemMenu(this);
            // Any other source leaves the new tab empty.
            switch (source) {
               case 0:
               case 3:
                  tab.addItem(currentTab);
                  break;
               case 1:
                  tab.addItem(this.getStartPage());
                  break;
               case 2:
                  tab.addItem(page);
            }

            this.history.insertElementAt(tab, count);
         }

         // Flag 1 adds the tab without switching to it.
         if (!StringUtil.hasFlag(flags, 1)) {
            this.selectPage(target);
         }

         return tab;
      }
   }

   public final void insertPage(ItemMenu tab) {
      int count = this.history.size();
      this.history.insertElementAt(tab, count);
      this.selectPage(count);
   }

   private ItemMenu createPageForUrl(String url) {
      ItemMenu tab = this.addPage((byte) 0, currentTab, (byte) 0);
      // kind 1 marks text recognised as a URL. Anything else, including null, loads with kind 0.
      int kind = 0;
      if (url != null && StringUtil.isUrl(url)) {
         kind = 1;
      }

      this.loadRequest(url, kind, 11, tab);
      return tab;
   }

   public final ItemMenu createBlankPage() {
      return this.addPage((byte) 0, (WebPage) null, (byte) 1);
   }

   private void handleLinkClick(byte flags) {
      ItemMenu tab;
      if ((tab = this.getCurrentPage()) == null) {
         return;
      }

      WebPage page;
      if ((page = tab.getCurrentItem()) != null) {
         byte[] bytes;
         // Only select-type tags open a new tab. Tag 14 without a valid string returns before a
         // tab is made. If openInPage declines and the tag is not 60, the new tab stays as added.
         if ((bytes = page.currentBytes()) != null && WebPage.isSelectTag(bytes[0])) {
            if (bytes[0] == 14 && !StringUtil.isValid(LayoutNode.read(bytes, WebPage.emptyBytes3, 0))) {
               return;
            }

            ItemMenu newTab;
            if ((newTab = this.addPage((byte) 0, (WebPage) null, flags)) == null) {
               return;
            }

            if (!page.nodeStore.openInPage(newTab, bytes)) {
               if (bytes[0] == 60) {
                  String url = (String) this.inputHandler.resolveItem(false, page, bytes, (ItemMenu) null)[1];
                  int kind = 0;
                  if (url != null && StringUtil.isUrl(url)) {
                     kind = 1;
                  }

                  this.loadRequest(url, kind, 10, newTab);
               }
            }
         }
      }
   }

   public final void refreshLayout() {
      this.detachPage(this.getCurrentPage(), true);
   }

   public final void removePageAt(int index) {
      // The last remaining tab is never removed.
      if (index >= 0 && index < this.history.size() && this.history.size() != 1) {
         this.detachPage((ItemMenu) this.history.elementAt(index), true);
      }
   }

   private void removePage(ItemMenu tab) {
      this.detachPage(tab, true);
   }

   public final void detachPage(ItemMenu tab, boolean select) {
      // pop runs whenever tab is anywhere on pageStack, and it takes the top entry. The dialog
      // state and history lock are reset only when that entry is of kind 1.
      if (isOverlayActive() && this.pageStack.contains(tab) && ((ItemMenu) this.pageStack.pop()).kind == 1) {
         dialogState = 0;
         historyLocked = false;
      }

      int index;
      if ((index = this.history.indexOf(tab)) != -1) {
         // A lone tab is kept and not disposed.
         if (this.history.size() < 2) {
            return;
         }

         this.history.removeElementAt(index);
         // Keeps state on the same tab when an earlier one is removed, and clamps it when the
         // selected tab was last.
         if (index < this.state) {
            --this.state;
         } else if (this.state >= this.history.size()) {
            this.state = (byte) (this.history.size() - 1);
         }
      }

      // currentPage2 is never disposed here. lastMode becomes 1 only if it had already been set.
      if (tab == this.currentPage2) {
         if (this.lastMode != -1) {
            this.lastMode = 1;
         }
      } else if (tab != null) {
         tab.dispose();
      }

      if (select) {
         this.selectPage(this.state);
      }
   }

   private void closeOtherPages() {
      if (this.history.size() <= 1) {
         return;
      }

      // Walking down from the end, removing a tab above state leaves state unchanged. Removing one
      // below moves state down with its tab, so the selected tab is the one left. Example: with
      // state 2 of 4, removing 3, 1 and 0 leaves state 0.
      for (int index = this.history.size() - 1; index >= 0; --index) {
         if (index != this.state) {
            this.removePageAt(index);
         }
      }
   }

   private void openNewTab() {
      ItemMenu tab;
      // The new start-page tab is selected before the others are closed, so it ends up as the only
      // tab.
      if (this.getCurrentPage().isIdle()) {
         this.refreshLayout();
      }

      (tab = new ItemMenu(this)).addItem(this.getStartPage());
      int count = this.history.size();
      this.history.insertElementAt(tab, count);
      this.selectPage(count);
      this.closeOtherPages();
   }

   public final ItemMenu getCurrentPage() {
      return isOverlayActive() ? (ItemMenu) this.pageStack.peek() : this.getPage(this.state);
   }

   public final ItemMenu getPage(int index) {
      return index >= 0 && index < this.history.size() ? (ItemMenu) this.history.elementAt(index) : null;
   }

   private void selectNextPage() {
      this.selectPage(this.offsetIndex(1));
   }

   private void selectPreviousPage() {
      this.selectPage(this.offsetIndex(-1));
   }

   public final void selectPage(int index) {
      // Indices outside the list are ignored.
      if (index >= 0 && index <= this.history.size() - 1) {
         this.state = (byte) index;
         this.dirty = true;
         this.getCurrentPage().refreshLayout();
         if (this.history.size() > 1) {
            // The image cache is cleared only when more than one tab exists.
            ImageLoader.clearCache();
         }
      }
   }

   public final void performCopyAction(int action) {
      String text = null;
      WebPage page = this.getCurrentPage().getCurrentItem();

      try {
         // Action 1 falls back from link text, to title, to the page URL.
         switch (action) {
            case 0:
               text = page.getTextValue();
               break;
            case 1:
               if (!StringUtil.isValid(text = page.getLinkText())) {
                  text = page.getTitleText();
               }

               if (StringUtil.isEmpty(text)) {
                  text = page.url;
               }
               break;
            case 2:
            case 3:
            default:
               break;
            case 4:
               text = TextSelector.getInstance().getSelectedText();
               break;
            case 5:
               String entered = TextEntry.getInstance().getText();
               String suggestion;
               if ((suggestion = TextEntry.getInstance().suggestion) == null) {
                  suggestion = "";
               }

               text = entered + suggestion;
         }

         if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
            AppContext context = this;
            if (StringUtil.isEmpty(text)) {
               context.showAlert(Strings.get(66), context);
               return;
            }

            // The box capacity comes from the text length plus 1024, as limited by the device.
            int maxSize = DeviceInfo.getInstance().getMaxInputLength(text.length() + 1024);
            TextBox box;
            (box = new TextBox(Strings.get(68), text, maxSize, 0)).addCommand(new Command2(Strings.get(69), (short) 607));
            box.addCommand(new Command2(Strings.get(72), (short) 608, 3, 3));
            box.setCommandListener(context);
            context.display.setCurrent(box);
            return;
         }

         // Text from action 1 that passes both isHttp and isSafe is not stored. It ends at the
         // alert below, the same alert a thrown error gives.
         if (action != 1 || !StringUtil.isHttp(text) || !StringUtil.isSafe(text)) {
            this.addToHistory(text, this);
            return;
         }
      } catch (Throwable e) {
         this.showAlert(Strings.get(66), this);
         return;
      }

      this.showAlert(Strings.get(66), this);
   }

   private void addToHistory(String text, Displayable displayable) {
      if (StringUtil.isEmpty(text)) {
         showAlert(Strings.get(66), displayable);
         return;
      }

      // The length excludes the selector's charCount. On large screens, a single entry over 2048
      // is refused.
      int length = text.length() - TextSelector.getInstance().charCount;
      if (DeviceInfo.isLargeScreen() && length > 2048) {
         showAlert(Strings.get(121), displayable);
         return;
      }

      // All stored entries, measured in their toUtf8 form, plus the new one must stay within 5000.
      // The newest entry goes to index 0.
      if (totalHistoryLength(Config.historyEntries) + length > 5000) {
         showAlert(Strings.get(380), displayable);
         return;
      }

      Config.historyEntries.insertElementAt(text, 0);
      showAlert(Strings.get(120), displayable);
   }

   private static int totalHistoryLength(Vector entries) {
      int total = 0;
      int count = entries.size();

      for (int index = 0; index < count; index++) {
         total += StringUtil.toUtf8((String) entries.elementAt(index)).length();
      }

      return total;
   }

   /**
    * Room left under the same 5000 limit that addToHistory checks against.
    */
   public static int remainingHistoryChars() {
      return 5000 - totalHistoryLength(Config.historyEntries);
   }

}
