/*
 * Keeps one bookmark tree for the whole program and lets the user browse and edit it. The tree is
 * a shared static Vector of entries linked by id and parentId. Index 0 holds a placeholder row,
 * which is reused as the "up one level" row. renderPage draws the entries of the current folder
 * into a WebPage. The edit forms and the folder picker are separate pages. onCommand reads their
 * submitted fields back, choosing the branch by the page URL. After each change the whole list is
 * written to storage in a binary format. Text lists can also be imported in compressed chunks
 * (appendData, then flushData) and exported in text chunks. Mode 4 draws the list into a host page
 * instead of pushing new pages.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The browsing state (folder, path, focus, menus) belongs to each instance. The entry list, nextId
 * and the loaded and firstRun flags are static, so every instance shares them.
 */
public final class BookmarkScreen extends BaseScreen {
    // 书签
    private Command2 addCommand = null, closeCommand = null, openCommand = null;
    /**
     * Set by saveBookmarks. refreshScreen reads it to tell the app that the bookmarks changed
     * before leaving a standalone screen.
     */
    private boolean dirty = false;
    
    /**
     * Index 0 is a placeholder, not a stored entry, so every scan starts at 1. writeBookmarks
     * stores size()-1 entries. flushData replaces this Vector with a new object, so do not keep
     * references to it.
     */
    public static Vector bookmarks = new Vector();
    /**
     * Last id handed out. New entries take ++nextId, so the first new entry after a load gets the
     * stored value plus one. The value is saved with the list.
     */
    private static short           nextId    = (short) 1;
    /** 显示模式, 4 表示嵌入在页面中 */
    private int mode = 0;
    /**
     * Long-press menu used in embedded mode. Its item numbers are the same keys that handle
     * switches on: 6 opens, 11 edits, 12 deletes, -35 runs the launcher.
     */
    private Menu  menu      = null;
    /**
     * 1 after an action that opens something (edit, add, open folder, move), 0 after in-place
     * changes (move up/down/edge, delete), -1 after a cancel through a soft key. renderPage
     * restores focus and scroll only when it is 0 or -1.
     */
    private byte     menuState = 0;
    /**
     * Static, so the first load() from any instance reads storage once and later instances reuse
     * the in-memory list.
     */
    public static boolean loaded=false;
    private final AppContext app;
    /**
     * Options menu built only for modes other than 2. buildMenu also installs it as the inherited
     * popup.
     */
    private Menu optionsMenu = null;
    /** The folder shown (-1 the top) and its path, such as "/news/". */
    private short folderId = (short) -1;
    private String path = "/";
    /** Row to focus and scroll position to restore after the list is rebuilt, -1 for none. */
    private int focusHash = -1;
    private int focusScrollY = -1;
    
    /**
     * 构造方法
     * @param app
     * @param screen
     */
    public BookmarkScreen(AppContext app,ItemMenu screen) {
        // Mode 2 is the standalone picker: Open on the left soft key, Back on the right.
        this(app,screen,2);
    }
    
    /**
     * 构造方法
     * @param app
     * @param screen
     * @param mode 显示模式
     */
    public BookmarkScreen(AppContext app,ItemMenu screen,int mode) {
        super(app, screen);
        this.app = app;
        this.mode = mode;
        // closeCommand has the same label as backCommand but is a separate object. onCommand
        // dispatches by identity, so the two act differently.
        this.menuCommand = new Command2(Strings.text(4),(short) -1);
        this.backCommand = new Command2(Strings.text(5),(short) -1);
        this.addCommand = new Command2(Strings.text(19), (short) -1);
        this.closeCommand = new Command2(Strings.text(5), (short) -1);
        // In embedded mode only the left key is set here. openFolderById later sets the right key
        // to null.
        if(mode==4) {//嵌入页面
            buildMenu();
            this.leftCommand=this.menuCommand;
        } else if(mode==2){
            this.openCommand= new Command2(Strings.text(22),(short) -1);
            this.leftCommand=this.openCommand;
            this.rightCommand=this.backCommand;
        } else {
            buildMenu();
            this.leftCommand=this.menuCommand;
            this.rightCommand=this.backCommand;
        }
        // Long-press menu. Each number is the key handle receives for that item, for example 11
        // for edit.
        menu = new Menu(-120);
        menu.addTextItem(Strings.text(28), 6);
        menu.addTextItem(Strings.text(9), 11);
        menu.addTextItem(Strings.text(13), 12);
        menu.addTextItem(Strings.text(32), -35);
    }
    /**
     * Mode 4 means the list is drawn inside the host page rather than on pages of its own.
     */
    private final boolean isEmbedded() {
        return this.mode==4;
    }
    /**
     * Embedded screens act on the app's current page container; standalone ones act on the
     * controller passed to the constructor.
     */
    private final ItemMenu currentScreen() {
        if(this.isEmbedded()) {
            return app.getCurrentPage();
        }
        return controller;
    }
    /**
     * Embedded screens always draw into hostPage; standalone screens use whichever page their
     * container shows now.
     */
    private WebPage currentPage() {
        if(this.isEmbedded()) {
            return hostPage;
        } else {
            return this.currentScreen().getCurrentItem();
        }
    }
    /**
     * Embedded mode reuses the host page and increments its revision. Standalone mode creates a
     * fresh page, which showPage then adds to the container.
     */
    private final   WebPage newPage() {
        WebPage p;
        if(this.isEmbedded()) {
            p=hostPage;
            p.revision++;
        } else {
            p=WebPage.create();
        }
        return p;
    }
    /**
     * Only standalone pages are added as a new item. An embedded page is already shown, so
     * re-setting the focus at its current index makes the container show the new contents.
     */
    private final void showPage(WebPage p) {
        ItemMenu itemMenu=AppContext.getInstance().getCurrentPage();
        if(!this.isEmbedded()) {
            itemMenu.addItem(p);
        } else {
            itemMenu.setFocus(itemMenu.focusIndex);
        }
        // The soft keys show the commands set for the page just shown.
        app.updateSoftkeys();
    }
    /**
     * The same host page object is refilled each time in embedded mode, so its old content must be
     * closed and reset before rendering. Standalone pages are new and need nothing here.
     */
    private final void refreshPage() {
        if(this.isEmbedded()) {
            if(hostPage!=null) {
                hostPage.closeWith(true);
                hostPage.reinit();
                hostPage.docFlags |= 6;
                hostPage.hideZone(9);
                hostPage.mark_dirty();
            }
        }
    }
    
    /**
     * 记录操作前的选中项和滚动位置
     * @param state
     */
    private void updateState(int state) {
        BookmarkEntry e=null;
        // State 12 comes after a deletion, when the focused entry is already gone. Skipping
        // selectedEntry leaves focusHash on the neighbour that the delete path chose.
        if(state!=12) {
            e=selectedEntry();
        }
        if(state==11 || state==21 || state==22 || state==1
            || state==13 || state==14 || state==12
            || state==15 || state==2 || state==3) {
            this.menuState = (byte)((state == 11 || state == 21 || state == 22
                || state == 1 || state == 53 || state == 15)?1:0);
            if(e!=null) {
                this.focusHash = e.hashCode();
            }
            // The scroll offset is always taken from hostPage, not from the current page.
            this.focusScrollY = this.hostPage.scrollY;
        } else if(state==-7 || state==-6 || state==-1) {
            this.menuState = -1;
        }

    }
    /**
     * 转到根目录
     * @param p
     */
    public final void initPage(WebPage p) {
        // The list is read from storage the first time any bookmark screen is shown.
        this.load();
        // Loading first means the list is filled before the root folder is rendered.
        this.openFolder(p, "/", (short) -1);
    }
    /**
     * 导入
     */
    public final synchronized void load() {
        // The flag is static, so this block runs once per process. synchronized keeps two screens
        // from loading together. folderId is reset so the first render starts at the root.
        if(!BookmarkScreen.loaded) {
            this.folderId = (short)-1;
            BookmarkScreen.loadBookmarks();
            BookmarkScreen.loaded=true;
        }
    }
    /**
     * 渲染当前目录的书签页
     * @param p
     */
    public final void renderPage(WebPage p) {
        // Row order is: the up row in subfolders or the history link at the root, then every entry
        // of folderId in list order, then, at the root only, an action row to "ext:e:u:bsc". Focus
        // is restored on the row whose hashCode matches focusHash.
        p.nodeFlags|=5;
        // When the page already has flag 32 in stateFlags, no startLoad/stopLoad pair runs and no
        // element is focused at the end.
        boolean load=!StringUtil.hasFlag(p.stateFlags,32);
        AppContext.getInstance().prepareRender();
        if(load) {
            p.startLoad();
        }
        Vector list = BookmarkScreen.bookmarks;
        final int len = list.size();
        int menuIndex=0;
        Image image;
        BookmarkEntry e;Style rs;int eid;
        // 子目录中增加一行 返回上层
        if(this.folderId != -1) {
            // In a subfolder the placeholder becomes the "up" row. Its id is the parent folder's
            // id, and flags 3 mark it as a folder with bit 2. Bit 2 rows cannot be edited, deleted
            // or moved. Example: inside folder 7 whose parent is -1, the row gets id -1, and
            // opening it calls openFolderById(-1), which goes back to the root.
            e = (BookmarkEntry) list.elementAt(0);
            e.id = BookmarkScreen.findById(this.folderId).parentId;
            e.parentId = this.folderId;
            e.flags = 3;
            e.name = Strings.text(329);
            menuIndex++;
            // The row is rendered with list index 0, the index paintItem and selectedEntry later
            // use for this row.
            BookmarkItemRenderer.render(p,0,0);
            p.pushNodeTag();
        }
        p.currentBlock=p.currentNode;
        // The root folder starts with a history link row instead of an up row.
        if(this.folderId == -1) {
            if((image=Strings.image(76))!=null) {
                p.addImage(StringUtil.toBytes("ext:li:76"), null, null, image.getWidth(), image.getHeight(), 3);
            }
            p.encoding = AppContext.defaultStyle;
            p.addLink("ext:lp:lp_history", null);
            rs = new Style();
            rs.set(25,2000,(byte)9);
            rs.set(12, 34000,(byte)9);
            p.addStyle(rs);
            p.addText(Strings.text(43));
            p.closeNodeRange();
            p.pushBd();
            p.pushNodeTag();
        }
        // 其他节点
        for(int i=1;i<len;i++) {
            e=(BookmarkEntry)list.elementAt(i);
            eid=e.hashCode();
            if(e.parentId == this.folderId) {
                BookmarkItemRenderer.render(p,i,menuIndex++);
                // The matching row becomes the current block and node, the last child just added.
                // focusHash is then cleared so the match is used once.
                if(this.focusHash==eid && (this.menuState==-1 || this.menuState==0)) {
                    p.currentBlock = p.currentNode;
                    p.nodeIndex=p.currentBlock.childCount-1;
                    this.focusHash=-1;
                }
                p.pushNodeTag();
            }
        }
        // Only the root folder gets the closing action row, labelled with text 27.
        if(this.folderId == -1) {
            rs = new Style();
            rs.set(38, 300,(byte)3);
            rs.set(16, 8,(byte)16);
            p.addStyle(rs);
            p.popNodeAgain();
            p.setLabel(p.addAction(StringUtil.toBytes("ext:e:u:bsc"), 1, 0, null, null), null, Strings.text(27), AppContext.defaultStyle);
            p.popNode();
        }
        // 恢复滚动位置
        if(this.focusScrollY!=-1 && p.currentBlock!=null && p.nodeIndex!=-1 && (this.menuState==-1 || this.menuState==0)) {
            p.offsetY=p.scrollY=this.focusScrollY;
            this.focusScrollY=-1;
        }
        // Finishing the load also moves focus to the block and node chosen above.
        if(load) {
            p.stopLoad();
            p.nodeStore.focusElement(p.currentBlock, p.nodeIndex, 0);
        }
    }
    /**
     * 打开一个书签目录
     * @param p
     * @param url 目录路径
     * @param id 目录id, -1 为根目录
     */
    private void openFolder(WebPage p, String url, short id) {
        this.refreshPage();
        this.path = url;
        this.folderId = id;
        try {
            p.setUrl("ext:bmk");
            p.setTitle(StringUtil.format(Strings.text(3), " " + (this.folderId == -1 ? "" : this.path)));
            this.renderPage(p);
        } catch (Exception ex) {
        }
    }
    
    /**
     * 根据id获取书签对象
     * @param id
     * @return
     */
    private static BookmarkEntry findById(int id) {
        Vector vec = bookmarks;
        int len = vec.size(), _id = id, i = 1;
        BookmarkEntry e;
        while((i < len)) {
            e = (BookmarkEntry) vec.elementAt(i);
            if(e.id==_id) {
                return e;
            }
            i++;
        }
        return null;
    }
    /**
     * 获取子节点
     * @param nodeId
     * @return
     */
    private static BookmarkEntry[] childrenOf(int nodeId) {
        Vector v=BookmarkScreen.bookmarks;
        final int len=v.size();
        Vector list=new Vector();
        BookmarkEntry e;
        for(int i=1;i<len;i++) {
            e=(BookmarkEntry)v.elementAt(i);
            if(e.parentId==nodeId) {
                list.addElement(e);
            }
        }
        BookmarkEntry[] arr=new BookmarkEntry[list.size()];
        list.copyInto(arr);
        return arr;
    }
    
    /**
     * 生成目录选择列表
     * @param p
     */
    private void addBookmarkItems(WebPage p) {
        p.beginNode("cl", AppContext.defaultStyle);
        p.addOption(Strings.text(24), "-1", false);
        BookmarkEntry e=null;
        boolean selected=false;
        Vector v=BookmarkScreen.bookmarks;
        final int len=v.size();
        for(int i=1;i<len;i++) {
            selected=false;
            e=(BookmarkEntry)v.elementAt(i);
            // Only folders (flag bit 1) become options.
            if((e.flags & 1)!=1) {
                continue;
            }
            if(e.id == this.folderId) {
                selected = true;
            }
            p.addOption(e.name, String.valueOf(e.id), selected);
        }
        p.endSelect(0);
    }
    
    /**
     * 显示编辑表单
     * @param page
     * @param type
     * @param name
     * @param url
     * @param id
     */
    private void showEditForm(WebPage page, int type, String name, String url,int id) {
        this.refreshPage();
        page.encoding = AppContext.defaultStyle;
        try {
            String suffix = null;
            String l = "ext:bmk";
            Style rs = new Style();
            rs.set(22, 14000,(byte)9);
            rs.set(23, 10000,(byte)9);
            rs.set(24, 14000,(byte)9);
            rs.set(25, 10000,(byte)9);
            Style rs2 = new Style();
            rs2.set(22, 10000,(byte)9);
            rs2.set(24, 10000,(byte)9);
            page.startLoad();
            page.addStyle(rs);
            page.popNodeAgain();
            boolean direct=false;
            String tip = "";
            switch(type) {
                // Case 4 sets direct and falls through into case 0, so it builds the same form.
                case 4:
                    direct=true;
                    type=0;
                case 0:
                    page.setTitle(Strings.text(6));
                    tip=Strings.text(16);
                    suffix="-add-bookmark";
                    break;
                case 1:
                    page.setTitle(Strings.text(7));
                    tip=Strings.text(7);
                    suffix="-add-catalog";
                    break;
                case 2:
                    page.setTitle(Strings.text(20));
                    tip=Strings.text(17);
                    suffix="-mod-bookmark";
                    break;
                case 3:
                    page.setTitle(Strings.text(21));
                    page.addText(Strings.text(15));
                    suffix="-mod-catalog";
                    break;
                default:
                    break;
            }
            page.setUrl(l + suffix);
            page.nodeFlags|=7;
            page.pushBd();
            page.addStyle(rs2);
            page.addInput(0, "n", null, name, tip, AppContext.defaultStyle, 1, 1024, -1, 1, 0, false);
            if(type==0 || type==2) {
                // Internal URLs go into a hidden "v" field. The user cannot change them there, but
                // the value is still submitted.
                if(StringUtil.notEmpty(url) && StringUtil.isInternalUrl(url)) {
                    page.addHidden("v",null,url);
                } else {
                    page.pushBd();
                    tip=Strings.text(18);
                    page.addStyle(rs2);
                    page.addInput(0, "v", null, url, tip, AppContext.defaultStyle, 1, 1024, -1, 1, 0, false);
                }
                // Only the add-bookmark form offers a folder choice. Edits keep the entry where it
                // is.
                if(type==0) {
                    page.addStyle(rs2);
                    page.popNodeAgain();
                    Style rs3 = new Style();
                    rs3.set(39, 10000, (byte)9);
                    page.addStyle(rs3);
                    page.addText(Strings.text(15));
                    page.popNode();
                    Style rs4 = new Style();
                    rs4.set(38, 10000,(byte)9);
                    rs4.set(40, 10000,(byte)9);
                    rs4.set(41, 10000,(byte)9);
                    rs4.set(39, 10000,(byte)9);
                    rs4.set(42, 100000,(byte)1);
                    page.addStyle(rs4);
                    this.addBookmarkItems(page);
                }
            }
            // Edit forms carry the entry id, because onCommand finds the entry with findById on
            // submit.
            if(type==2 || type==3) {
                page.addHidden("i", null, String.valueOf(id));
            }
            // A form opened as type 4 submits w=1. onCommand then sets flag 0x10, and openSelected
            // passes it to openUrl as 1.
            if(direct) {
                page.addHidden("w", null, "1");
            }
            page.popNode();
            page.stopLoad();
        } catch (Exception ex) {
        }
    }
    
    /**
     * 转到根目录
     */
    public final void openHome() {
        this.openFolderById((short)-1);
    }
    /**
     * 刷新当前页
     */
    private void reopenCurrent() {
        this.openFolderById(this.folderId);
    }
    /**
     * 打开目录
     * @param id
     */
    private void openFolderById(short id) {
        this.folderId = id;
        short node = this.folderId;
        //书签名作为url
        String url = "/";
        Stack stack = new Stack();
        BookmarkEntry e;
        while(node != -1) {
            e=BookmarkScreen.findById(node);
            if(e==null) break;
            stack.push(e.name);
            node=e.parentId;
        }
        while(stack.size() != 0) {
            String suffix = (String) stack.pop();
            url += (suffix + "/");
        }
        this.path = url;
        WebPage p = this.newPage();
        this.openFolder(p, this.path, this.folderId);
        // Embedded screens keep only the menu key. Standalone mode 2 shows Open instead of Menu,
        // and both standalone modes keep Back.
        if(this.isEmbedded()) {
            this.leftCommand=this.menuCommand;
            this.rightCommand=null;
        } else {
            leftCommand = (mode != 2)?this.menuCommand:this.openCommand;
            rightCommand = this.backCommand;
        }
        this.showPage(p);
        this.currentScreen().refreshCommands();
    }
    
    /**
     * 显示编辑表单
     * @param type
     * @param name
     * @param url
     */
    public final void showForm(int type,String name,String url) {
        WebPage p = this.newPage();
        this.showEditForm(p,type,name,url,-1);
        this.leftCommand = this.addCommand;
        this.rightCommand = this.closeCommand;
        this.showPage(p);
        p.layout(true, -1);
    }
    /**
     * 显示catalog选择页
     */
    private final void showCatalogPicker() {
        try {
            BookmarkEntry selected=this.selectedEntry();
            if(selected==null) {
                return;
            }
            if(BookmarkScreen.isReadOnly(selected)) {
                return;
            }
            if(StringUtil.hasFlag(selected.flags,2)) {
                return;
            }
            WebPage p = this.newPage();
            short _id=selected.id;
            this.refreshPage();// 清空书签页
            try {
                String l = "ext:bmk";
                p.startLoad();
                p.setTitle(Strings.text(15));
                p.setUrl(l + "-list-catalog");
                p.nodeFlags=5;
                Vector v = BookmarkScreen.bookmarks;
                final int len = v.size();
                BookmarkEntry e;
                byte[] icon=StringUtil.toBytes("ext:li:26");
                p.addRadio("catalog", "-1", true);
                p.addImage(icon,null,null,13,15, 3);
                p.addText(Strings.text(24));
                p.pushBd();
                BookmarkEntry selected2=BookmarkScreen.findById(_id);
                for(int i = 1;i < len;i++) {
                    e = (BookmarkEntry) v.elementAt(i);
                    if(e.id == _id) {
                        continue;
                    }
                    if((e.flags & 1)==1) {
                        // For a moved folder, any folder below it is skipped, since moving into it
                        // would make a cycle. Example: moving a (4) where b (9) has parent 4 and
                        // isAncestor(4, 9) is true, so b is not offered.
                        if((selected2.flags & 1)==1 && BookmarkScreen.isAncestor(_id,e.id)) {
                            continue;
                        }
                        p.addRadio("catalog", String.valueOf(e.id), false);
                        p.addImage(icon,null,null,13,15, 3);
                        p.addText(e.name);
                        p.pushBd();
                    }
                }
                p.addHidden("id", null, String.valueOf(_id));
                p.stopLoad();
            } catch(Exception ex) {}
            this.leftCommand = this.addCommand;
            this.rightCommand = this.closeCommand;
            this.showPage(p);
            p.layout(true, -1);
        } catch(Exception ex) {}
    }
    
    /**
     * Walks up from id and returns true if parent appears among its ancestors; an entry is not its
     * own ancestor. Example with a(4, root), b(9, parent 4), c(12, parent 9): isAncestor(4, 12)
     * checks c's parent 9, then b's parent 4, and returns true.
     */
    private static boolean isAncestor(int parent,int id) {
        BookmarkEntry e=null;
        boolean _t=false;
        while((e=BookmarkScreen.findById(id)).parentId!=-1) {
            if(e.parentId==parent) {
                _t=true;
                break;
            }
            id=e.parentId;
        }
        return _t;
    }
    /**
     * 返回当前书签
     * @return
     */
    public final BookmarkEntry selectedEntry() {
        WebPage p = this.currentPage();
        byte[] b = WebPage.sizeOfNode(p.currentBlock, p.nodeIndex);
        if(b==null || b[0]!=59) return null;
        int index=LayoutNode.readAttrValue(b, ItemMenu.CONTROL_ATTRS, 0);
        int idx=(Integer)((Object[])p.resources.elementAt(index))[0];
        if(idx<0 || idx>=BookmarkScreen.bookmarks.size()) return null;
        return (BookmarkEntry) BookmarkScreen.bookmarks.elementAt(idx);
    }
    
    /**
     * 绘制书签
     * 
     * @param g
     * @param p
     * @param rect
     * @param data
     * @return
     */
    public static final boolean paintItem(Painter g,WebPage p,int[] rect,Object data) {
        if(data == null) return false;
        int index=(Integer)((Object[])data)[0];
        BookmarkEntry item = (BookmarkEntry) BookmarkScreen.bookmarks.elementAt(index);
        String text = item.name;
        if(rect == null || item == null) {
            return false;
        }
        int bgColor = Config.colors[245];
        Image img =null;
        if((item.flags & 1) == 1) {
            final int img2 = StringUtil.hasFlag(item.flags,2)?27:26;
            img = Strings.image(img2);
        } else if((item.flags & 1) == 0) {
            img = Strings.image(28);
        }
        return ItemMenu.paintListRow(g,rect,bgColor,null,img,text,p.isSelected(data));
    }

    /**
     * Commands are matched by object identity. Back first closes an open popup, then goes up one
     * folder, and only at the root leaves the screen. Add submits whichever form is shown, chosen
     * by its page URL. After a successful submit, mode 2 leaves the screen and other modes
     * re-render the current folder.
     */
    public final void onCommand(Command2 ch) {
        if(ch==null) return;
        Menu bt=this.app.getPopup();
        if(ch==this.menuCommand) {
            this.app.showMenu(bt);
        } else if(ch==this.backCommand) {
            if(bt!=null && bt.open) {
                bt.closeRoot();
                this.currentScreen().refreshCommands();
            } else {
                if(this.folderId != -1) {
                    this.openFolderById(BookmarkScreen.findById(this.folderId).parentId);
                } else {
                    this.refreshScreen();
                    app.back();
                }
            }
        } else if(ch==this.addCommand) {
            WebPage page=this.currentPage();
            String[][] fields = page.nodeStore.collectValues();
            String name=null,url=null,wap=null;
            BookmarkEntry e=new BookmarkEntry();
            // A missing or unparsable "cl" keeps -1, so the bookmark goes to the root.
            int cl=-1;
            if(page.url.equals("ext:bmk-add-bookmark")){
                name=PageNavigator.findValue(fields[0],fields[1],"n");
                url=PageNavigator.findValue(fields[0],fields[1],"v");
                wap=PageNavigator.findValue(fields[0],fields[1],"w");
                try {
                    cl=Integer.parseInt(PageNavigator.findValue(fields[0],fields[1],"cl"));
                }catch(Exception ex){}
                if(name==null || name.length()==0 || url==null || url.length()==0) {
                    this.app.showToast(Strings.text(26));
                    return;
                }
                if(!BookmarkScreen.isValidName(name)) {
                    this.app.showToast(Strings.text(555));
                    return;
                }
                e.name=name;
                e.url=url;
                // Flags 4 mark a user bookmark. Bit 0x10 is added when the form carried "w".
                e.flags=4;
                if(wap!=null) {
                    e.flags|=0x10;
                }
                // The id is taken before the duplicate check, so a bookmark that ends in a merge
                // still uses up an id.
                e.id=++BookmarkScreen.nextId;
                e.parentId=(short)cl;
                {
                    // A same-named bookmark in the target folder leads to the merge confirmation
                    // (key 33) instead of a second entry.
                    BookmarkEntry old=BookmarkScreen.findDuplicate(e,e.parentId);
                    if(old!=null) {
                        this.handle((byte)33,new BookmarkEntry[]{old,e});
                        this.app.back();
                        return;
                    }
                }
                this.addEntry(e);
            } else if(page.url.equals("ext:bmk-add-catalog")){
                name=PageNavigator.findValue(fields[0],fields[1],"n");
                if(name==null || name.length()==0) {
                    this.app.showToast(Strings.text(606));
                    return;
                }
                if(!BookmarkScreen.isValidName(name)) {
                    this.app.showToast(Strings.text(555));
                    return;
                }
                e.name=StringUtil.normalize(name);
                e.url="";
                // Flags 5 mark a user folder. It is always created in the folder being shown, and
                // a same-named folder there only shows a message.
                e.flags=5;
                e.id=++BookmarkScreen.nextId;
                e.parentId=this.folderId;
                {
                    BookmarkEntry old=BookmarkScreen.findDuplicate(e,e.parentId);
                    if(old!=null) {
                        app.showToast(Strings.text(33));
                        return;
                    }
                }                
                this.addEntry(e);
            } else if(page.url.equals("ext:bmk-mod-bookmark")){
                name=PageNavigator.findValue(fields[0],fields[1],"n");
                url=PageNavigator.findValue(fields[0],fields[1],"v");
                if(name==null || name.length()==0 || url==null || url.length()==0) {
                    this.app.showToast(Strings.text(26));
                    return;
                }
                if(!BookmarkScreen.isValidName(name)) {
                    this.app.showToast(Strings.text(555));
                    return;
                }
                // The edited entry is changed in place. Its position and folder stay the same.
                String sid=PageNavigator.findValue(fields[0],fields[1],"i");
                e=BookmarkScreen.findById(Integer.parseInt(sid));
                e.name=name;
                e.url=url;
                this.saveBookmarks();
            } else if(page.url.equals("ext:bmk-mod-catalog")){
                name=PageNavigator.findValue(fields[0],fields[1],"n");
                if(name==null || name.length()==0) {
                    this.app.showToast(Strings.text(606));
                    return;
                }
                if(!BookmarkScreen.isValidName(name)) {
                    this.app.showToast(Strings.text(555));
                    return;
                }
                String sid=PageNavigator.findValue(fields[0],fields[1],"i");
                BookmarkScreen.findById(Integer.parseInt(sid)).name=name;
                this.saveBookmarks();
            } else if(page.url.equals("ext:bmk-list-catalog")){
                String sel=PageNavigator.findValue(fields[0],fields[1],"id");
                Object catalog=PageNavigator.findValue(fields[0],fields[1],"catalog");
                if(catalog !=null) {
                    String sid=(String)catalog;
                    int fi=StringUtil.toInt(sel);
                    int ti=StringUtil.toInt(sid);
                    BookmarkEntry from=BookmarkScreen.findById(fi);
                    BookmarkEntry old=BookmarkScreen.findDuplicate(from,ti);
                    if(old!=null && from!=old) {
                        this.handle((byte)34,new BookmarkEntry[]{old,from});
                        this.app.back();
                        return;
                    } else if(old==null) {
                        this.setParent(fi, ti);
                        this.openFolderById((short)ti);
                        return;
                    }
                } else {
                    this.onCommand(closeCommand);
                }
            }
            if(mode != 2) {
                this.reopenCurrent();
            } else {
                this.refreshScreen();
                this.app.back();
            }
        } else if(ch==this.closeCommand) {
            if(mode != 2) {
                this.reopenCurrent(); 
            } else {
                this.refreshScreen();
                this.app.back();
            }
        } else if(ch==this.openCommand) {
            this.openSelected(false);
        } else {
            if(ch!=null) {
                this.currentScreen().commandAction(ch);
            }
        }
    }
    /**
     * Only standalone screens report changes and refresh the app. Embedded ones are refreshed by
     * re-rendering the host page.
     */
    private final void refreshScreen() {
        if(!this.isEmbedded()) {
            if(dirty) {
                this.app.setBookmarksChanged(true);
            }
            this.app.refresh();
        }
    }
    
    public final void show(byte key) {
        this.handle(key, null);
    }
    
    /**
     * Central dispatcher for menu items and keys. Dialog-backed actions (delete, merge) run in two
     * passes. When app.confirm returns true, the action and its data are parked with
     * setPendingAction and the method returns. The work runs on a call where confirm returns
     * false, after which the dialog is closed.
     */
    public final void handle(byte key,Object data) {
        // Delete (12) and move-merge (34) record state themselves at a later point, so they skip
        // this early call.
        if(key!=12 && key!=34) {
            updateState(key);
        }
        WebPage page = this.currentPage();
        switch(key) {
            case -35:
            if(page.nodeIndex < 0) return;
            Launcher.getInstance().run();
            break;
            // Forwards as navigation key 8 with type 0, which handleKey passes straight to the
            // container.
            case 1:
            this.handleKey(8, 0, new int[1]);
            return;
            // 移到顶部
            case 2:
            if(page.nodeIndex < 0) return;
            this.moveToEdge(-1);
            this.reopenCurrent();
            return;
            // 移到底部
            case 3:
            if(page.nodeIndex < 0) return;
            this.moveToEdge(1);
            this.reopenCurrent();
            return;
            // Opens the same internal page as the root action row "ext:e:u:bsc".
            case 5:
            this.refreshScreen();
            this.app.openInternal("u:bsc");
            return;
            // 打开选中书签
            case 6:
            if(page.nodeIndex < 0) return;
            this.openSelected(true);
            return;
            case 7:
            this.app.dispatchEvent((byte) 12);
            return;
            // 编辑
            case 11:
            if(page.nodeIndex < 0) return;
            try {
                BookmarkEntry e=this.selectedEntry();
                if(e==null || StringUtil.hasFlag(e.flags,2)) {
                    return;
                }
                WebPage p=this.newPage();
                BookmarkEntry e2=BookmarkScreen.findById(e.id);
                if(e2==null || BookmarkScreen.isReadOnly(e2) || StringUtil.hasFlag(e2.flags,2)) {
                    return;
                }
                // The type is 2 for a bookmark and 3 for a folder, taken from flag bit 1.
                this.showEditForm(p,(e.flags & 1)+2,e.name,e.url,e.id);
                this.leftCommand=this.addCommand;
                this.rightCommand=this.closeCommand;
                this.showPage(p);
                p.layout(true, -1);
            } catch(Exception ex) {}
            return;
            // 删除当前项
            case 12:
            case 16:
            if(page.nodeIndex < 0) return;
            {
                String[] ops=null;
                // Folders use action 16 so the confirmation shows the folder text (406) instead of
                // the bookmark text (23).
                byte action=StringUtil.hasFlag(selectedEntry().flags,1)?(byte)16:key;
                if(action==12) {
                    ops=new String[] {Strings.text(23)};
                } else if(action==16) {
                    ops=new String[] {Strings.text(406)};
                }
                if(app.confirm(ops)) {
                    AppContext.setPendingAction(new Object[]{new Byte(action),null});
                    return;
                }
                this.app.closeDialog();
                BookmarkEntry e=selectedEntry();
                // Before deleting, focus moves to the next sibling in list order, or to the
                // previous one if there is none.
                BookmarkEntry e2=BookmarkScreen.findNext(e, 1);
                if(e2==null) {
                    e2=BookmarkScreen.findNext(e, -1);
                }
                if(e2!=null) {
                    this.focusHash=e2.hashCode();
                }
                // The up row (flag 2) is never deleted. deleteEntry also removes the entry's
                // subtree.
                if(e!=null && !StringUtil.hasFlag(e.flags,2)) {
                    this.deleteEntry(e.id);
                    this.saveBookmarks();
                }
                this.updateState(12);
                this.reopenCurrent();
            }
            return;
            // 上移
            case 13:
            if(page.nodeIndex < 0) return;
            this.swapSibling(-1);
            this.reopenCurrent();
            return;
            // 下移
            case 14:
            if(page.nodeIndex < 0) return;
            this.swapSibling(1);
            this.reopenCurrent();
            return;
            // 选择目录
            case 15:
            if(page.nodeIndex < 0) return;
            this.showCatalogPicker();
            return;
            // 添加书签
            case 21:
            this.showForm(0, null, null);
            return;
            // 添加目录
            case 22:
            this.showForm(1, null, null);
            return;
            case 31:
            this.app.dispatchEvent((byte) 11);
            return;
            case 32:
            this.app.dispatchEvent((byte) 12);
            return;
            // 合并重复项
            case 33:
            if(app.confirm(new String[]{Strings.text(29)})) {
                AppContext.setPendingAction(new Object[]{new Byte(key),data});
                return;
            }
            this.app.closeDialog();
            {
                // items[0] is the existing entry and items[1] the new one. The new entry takes the
                // old one's slot, so it keeps that position and the old entry leaves the list. The
                // new entry is added to the list only here.
                BookmarkEntry[] items=(BookmarkEntry[])data;
                BookmarkEntry mod=items[0],del=items[1];
                int idx=BookmarkScreen.bookmarks.indexOf(mod);
                BookmarkScreen.bookmarks.setElementAt(del,idx);
                this.saveBookmarks();
            }
            if(mode != 2) {
                this.reopenCurrent();
            } else {
                this.refreshScreen();
                this.app.back();
            }
            return;
            // 移动后合并重复目录
            case 34:
            if(app.confirm(new String[]{Strings.text(29)})) {
                AppContext.setPendingAction(new Object[]{new Byte(key),data});
                return;
            }
            this.app.closeDialog();
            // Marks the action as a cancel, so the folder opened afterwards starts without
            // restoring a previous focus.
            updateState(-1);
            {
                BookmarkEntry[] items=(BookmarkEntry[])data;
                BookmarkEntry mod=items[0],del=items[1];
                // Merge after a move: the moved entry goes to the old entry's folder, and the old
                // same-named entry is removed, its children going to the moved one. The list is
                // saved after the removal.
                this.setParent(del.id, mod.parentId);
                BookmarkEntry[] children=BookmarkScreen.childrenOf(mod.id);
                for(int i=0;i<children.length;i++) {
                    children[i].parentId=del.id;
                }
                BookmarkScreen.bookmarks.removeElement(mod);
                this.saveBookmarks();
                if(mode != 2) {
                    this.openFolderById(del.parentId);
                } else {
                    this.refreshScreen();
                    this.app.back();
                }
            }
            return;
            default:
            break;
        }
    }
    
    /**
     * 增加书签 
     * 
     * @param e
     */
    private void addEntry(BookmarkEntry e) {
        BookmarkScreen.bookmarks.addElement(e);
        this.saveBookmarks();
        AppContext.getInstance().showToast(Strings.text(34));
    }
    /**
     * 设置父节点
     * @param id
     * @param parent
     */
    private void setParent(int id,int parent) {
        BookmarkEntry e=BookmarkScreen.findById(id);
        e.parentId=(short)parent;
        this.saveBookmarks();
    }
    /**
     * 删除书签及其子项
     */
    private final void deleteEntry(int id) {
        BookmarkEntry e=BookmarkScreen.findById(id);
        if(e==null) {
            return;
        }
        if(BookmarkScreen.isReadOnly(e)) {//锁定
            return;
        }
        if(StringUtil.hasFlag(e.flags,2)) {
            return;
        }
        BookmarkEntry[] arr=BookmarkScreen.childrenOf(id);
        if(arr.length>0) {
            for(int i=0;i<arr.length;i++) {
                this.deleteEntry(arr[i].id);
            }
        }
        BookmarkScreen.bookmarks.removeElement(e);
    }
    /**
     * Flag 8 marks an entry that cannot be deleted, moved or exported. null counts as not
     * read-only.
     */
    private static final boolean isReadOnly(BookmarkEntry e) {
        if(e==null) return false;
        return StringUtil.hasFlag(e.flags,8);
    }
    /**
     * 与上一个或下一个兄弟项交换位置
     * @param offset -1,上 1,下
     */
    private void swapSibling(int offset) {
        BookmarkEntry e=this.selectedEntry();
        if(e==null) {
            return;
        }
        if(BookmarkScreen.isReadOnly(e)) {//锁定
            return;
        }
        int idx=BookmarkScreen.bookmarks.indexOf(e);
        int i=idx+offset;
        int len=BookmarkScreen.bookmarks.size();
        BookmarkEntry other=null;
        while(i>0 && i<len) {
            other=(BookmarkEntry)BookmarkScreen.bookmarks.elementAt(i);
            if(other.parentId==e.parentId && other!=e && !BookmarkScreen.isReadOnly(other)) {//兄弟项
                BookmarkScreen.bookmarks.setElementAt(other,idx);
                BookmarkScreen.bookmarks.setElementAt(e,i);
                this.saveBookmarks();
                return;
            }
            i+=offset;
        }
    }
    
    /**
     * 移动到顶部 底部
     * @param offset -1,上 1,下
     */
    private void moveToEdge(int offset) {
        BookmarkEntry e=this.selectedEntry();
        if(e==null) {
            return;
        }
        if(BookmarkScreen.isReadOnly(e)) {//锁定
            return;
        }
        BookmarkScreen.bookmarks.removeElement(e);
        if(offset==-1) {
            BookmarkScreen.bookmarks.insertElementAt(e,1);
        } else if(offset==1) {
            BookmarkScreen.bookmarks.insertElementAt(e,BookmarkScreen.bookmarks.size());
        }
        this.saveBookmarks();
    }
    
    /**
     * Sends the key to the first open menu, in this order: app popup, this screen's long-press
     * menu, app popupMenu. It returns whether one took the key.
     */
    public final boolean handleKey(int code, int type) {
        Menu o = app.getPopup();
        boolean _t=false;
        if(o!=null && o.open) {
            o.handleKey(code, type);
            _t=true;
        } else if(this.menu!=null && this.menu.open) {
            this.menu.handleKey(code, type);
            _t=true;
        } else if(app.popupMenu!=null && app.popupMenu.open) {
            app.popupMenu.handleKey(code, type);
            _t=true;
        }
        return _t;
    }
    
    /**
     * Keys this screen uses are consumed. The rest, and keys that found no row to open, are passed
     * to the container's navigation. Soft keys act only on type 2 and only when AppContext.lastKey
     * is the same code. They run the command in soft key slot 3 or 1, after marking a cancel when
     * that command is Close or Add.
     */
    public final void handleKey(int code, int type, int[] rect) {
        boolean handle=false;
        switch(code) {
            case -2035:
            handle = !this.openSelected(false);
            break;
            case -2003:
            this.showMenu();
            break;
            case -2001:
            {
                ItemMenu l=this.currentScreen();
                if(this.isEmbedded() && !l.isActive()) {
                    l.openMenu();
                }
            }
            break;
            // Standalone screens swallow this key. Embedded screens delete the focused row when it
            // is a list row and otherwise pass the key on.
            case -8:
            {
                boolean done;
                if(!this.isEmbedded()) {
                    done=true;
                } else {
                    WebPage page = this.currentPage();
                    byte[] data=WebPage.sizeOfNode(page.currentBlock, page.nodeIndex);
                    if(data!=null && data[0]==59) {
                        this.handle((byte)12, null);
                        done=true;
                    } else {
                        done=false;
                    }
                }
                handle=!done;
                this.currentScreen().refreshCommands();
            }
            break;
            case -7:
            if(type==2 && AppContext.lastKey==code) {
                Command2 c=app.getSoftCommand(3);
                if(c==this.closeCommand) {
                    this.updateState(-1);
                }
                this.onCommand(c);
            }
            break;
            case -6:
            if(type==2 && AppContext.lastKey==code) {
                Command2 c=app.getSoftCommand(1);
                if(c==this.addCommand) {
                    this.updateState(-1);
                }
                this.onCommand(c);
            }
            break;
            // Type 0 is always passed on. Type 2 opens the row unless pointer mode is on.
            case 8:
            this.currentPage();
            if(type==0) {
                handle=true;
            } else if(type==2 && !AppContext.pointerMode) {
                handle=!this.openSelected(false);
            }
            break;
            default:
            handle=true;
            break;
        }
        if(handle) {
            this.currentScreen().handleNavigation(code, type, rect);
        }
    }
    
    /**
     * 打开一条书签
     * @return
     */
    private boolean openSelected(boolean direct) {
        WebPage page = this.currentPage();
        // A row counts as focusable by the same tag test focus moves use (PageNavigator.focusElement).
        byte[] row=WebPage.sizeOfNode(page.currentBlock,page.nodeIndex);
        if(row==null || !WebPage.isEmptyTag(row[0])) {
            return false;
        }
        BookmarkEntry item = this.selectedEntry();
        if(item == null) {
            return false;
        }
        if((item.flags & 1) == 1) {
            // The up row counts as a cancel, so the parent folder is not refocused by an old hash.
            this.updateState(StringUtil.hasFlag(item.flags,2)?-1:1);
            this.openFolderById(item.id);
        } else if((item.flags & 1) == 0) {
            this.updateState(53);
            BookmarkEntry entry = BookmarkScreen.findById(item.id);
            final boolean bWapUrl = StringUtil.hasFlag(entry.flags,16);
            if(this.mode==4) {
                if(direct) {
                    ItemMenu target = this.app.createTab();
                    this.app.openUrl(entry.url, bWapUrl?1:0, 5, target);
                } else {
                    this.app.openUrl(entry.url, bWapUrl?1:0, 5, this.app.getCurrentPage());
                }
            } else if(entry.url!=null && entry.url.length()>0 && Config.urlSelectEnabled) {
                this.app.navigate(entry.url, 1);
            }
            this.refreshScreen();
            this.app.back();
        }
        return true;
    }
    /**
     * 保存数据到存储器
     * 
     */
    private void saveBookmarks() {
        dirty=true;
        persist(bookmarks,BookmarkScreen.nextId);
    }
    
    /** 保存书签, 空间不足时释放空间后重试
     */
    public static void persist(Vector list,int id) {
        if(!writeBookmarks(list,id)) {
            WebClient.midlet.freeStorage(120 * 1024);
            writeBookmarks(list,id);
        }
    }
    /**
     * 写入流
     * @param v
     * @param nextId
     * @return
     */
    private static boolean writeBookmarks(Vector v,int nextId) {
        boolean ok = false;
        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        DataOutputStream dos1 = new DataOutputStream(bos1);
        final int len = v.size();
        BookmarkEntry e;
        try {
            dos1.writeInt(len - 1);
            dos1.writeShort(nextId);
            for(int i = 1;i < len;i++) {
                e = (BookmarkEntry) v.elementAt(i);
                dos1.writeShort(e.id);
                dos1.writeShort(e.parentId);
                dos1.writeByte(e.flags);
                dos1.writeUTF(e.name);
                dos1.writeUTF(e.url);
            }
            Config.saveBookmarkData(bos1.toByteArray());
            ok = true;
        } catch(Exception ex) {} finally {
            StringUtil.closeOutput(dos1);
            StringUtil.closeOutput(bos1);
        }
        return ok;
    }
    
    /**
     * 重新加载书签
     * 
     */
    public static void reloadBookmarks() {
        BookmarkScreen.loadBookmarks();
    }
    
    /**
     * 加载书签
     * 
     */
    private static void loadBookmarks() {
        // A non-empty stored list always adds the placeholder, so size 0 here means nothing was
        // stored or the header could not be read.
        nextId = readBookmarks(bookmarks);
        if(bookmarks.size() == 0) {
            // Nothing kept yet: the built-in bookmarks, after the placeholder at index 0.
            nextId = loadDefaults(bookmarks, (short) 1);
        }
    }
    /**
     * Returns 0 and leaves v unchanged when nothing is stored. Otherwise it clears v, adds the
     * placeholder and reads entries. A truncated record stops the loop, keeping the entries read
     * so far. The return value is the stored nextId.
     */
    private static short readBookmarks(Vector v) {
        final byte[] bytes = Config.loadBookmarkData();
        if(bytes == null) return 0;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dis1 = new DataInputStream(byteArrayInputStream);
        BookmarkEntry e=null;
        int itemSize = 0;
        short id=0;
        try {
            itemSize = dis1.readInt();
            id=dis1.readShort();
            v.removeAllElements();
            e = new BookmarkEntry();
            e.name = " .. ";
            v.addElement(e);
            for(int i = 0;i < itemSize;i++) {
                e = new BookmarkEntry();
                e.id = dis1.readShort();
                e.parentId = dis1.readShort();
                e.flags = dis1.readByte();
                e.name = dis1.readUTF();
                e.url = dis1.readUTF();
                v.addElement(e);
            }
        } catch(Exception ex) {
        } finally {
            StringUtil.closeInput((InputStream) dis1);
            StringUtil.closeInput(byteArrayInputStream);
        }
        return id;
    }
    
    /**
     * Item numbers are the handle keys: 13/14 move up/down, 15 folder picker, 11 edit, 12 delete,
     * 21/22 add bookmark/folder, 5 internal page.
     */
    private void buildMenu() {
        this.optionsMenu = new Menu(-120);
        optionsMenu.addTextItem(Strings.text(10), 13);
        optionsMenu.addTextItem(Strings.text(11), 14);
        optionsMenu.addItem(Strings.text(12), 15);
        optionsMenu.addTextItem(Strings.text(9), 11);
        optionsMenu.addTextItem(Strings.text(13), 12);
        optionsMenu.addItem(Strings.text(6), 21);
        optionsMenu.addItem(Strings.text(7), 22);
        optionsMenu.addTextItem(Strings.text(27), 5);
        this.popup = this.optionsMenu;
    }
    
    // 接收压缩的书签数据
    public static void appendData(String str) {
        if(StringUtil.isEmpty(str)) return;
        try {
            byte[] bs = StringUtil.decode(str.toCharArray());
            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            InflaterStream is=new InflaterStream(bais);
            is.limit=Integer.MAX_VALUE;
            byte[] xml;
            if(BookmarkScreen.pendingData==null) {
                BookmarkScreen.pendingData=new StringBuffer(256);
            }
            StringUtil.decodeInto(xml=StringUtil.readAll(is,-1,512),0,xml.length,BookmarkScreen.pendingData);
        } catch(Exception ex) {}
    }
    // 接收纯文本的书签列表
    private static StringBuffer pendingData=null;
    
    /**
     * 解析文本书签列表, 返回最大id
     */
    private static short parseEntries(String str,Vector list,short maxId) {
        String[] arr=StringUtil.split(str,"`");
        BookmarkEntry e;
        list.addElement(new BookmarkEntry());
        for(int i=0;i<arr.length;i++) {
            String[] items=StringUtil.split(arr[i], "|");
            if(items.length==0) continue;
            String s_id=null,s_parent=null,name=null,url=null,wap=null;
            try {
                s_id=items[0];
                s_parent=items[1];
                name=items[2];
                url=items[3];
                wap=items[4];
            }catch(Exception ex){}
            try {
                if(!StringUtil.isEmpty(s_id)) {
                    short id=Short.parseShort(s_id);
                    short parent=StringUtil.isEmpty(s_parent)?(short)-1:Short.parseShort(s_parent);
                    // maxId tracks the largest id or parent seen, so ids taken later with ++nextId
                    // never clash with imported ones.
                    if(id>maxId || parent>maxId) {
                        maxId=(short)Math.max(id, parent);
                    }
                    e=new BookmarkEntry();
                    e.id=id;
                    e.parentId=parent;
                    e.name=StringUtil.normalize(name);
                    if(StringUtil.notEmpty(url)) {
                        e.url=StringUtil.normalize(url);
                        e.flags=4;
                    } else {
                        e.url="";
                        e.flags=5;
                    }
                    if("1".equals(wap)) e.flags|=0x10;
                    list.addElement(e);
                }
            }catch(Exception ex){}
        }
        return maxId;
    }
    /**
     * Default names come from text 413 and URLs from text 414, both comma-separated. Extra
     * "name=url" pairs from the "bk" app property, or from "bk" in the /data resource, are
     * appended. Defaults get flags 0 and ids counting up from id. The return value is the next
     * free id, so 3 defaults starting at 1 return 4.
     */
    public static final short loadDefaults(Vector v,short id) {
        String[] list = StringUtil.split(Strings.text(413),",");
        String[] url = StringUtil.split(Strings.text(414),",");
        try {
            String appBook=AppContext.getInstance().webClient.getAppProperty("bk");
            if(StringUtil.isEmpty(appBook)) {
                try {
                    byte[] buf =StringUtil.readResource("/data",AppContext.getInstance());
                    if(buf!=null) {
                        DeviceInfo.getInstance();
                        appBook=DeviceInfo.readValue("bk", buf);
                    }
                }catch(Exception ex){}
            }
            if(StringUtil.notEmpty(appBook)) {
                String[] arr=StringUtil.split(appBook,",");
                int off1=list.length,off2=list.length;
                list=StringUtil.grow(list, list.length+arr.length);
                url=StringUtil.grow(url, url.length+arr.length);
                String[] tmp=new String[2];
                int i=-1;
                for(int t = 0;t < arr.length;t++) {
                    if(StringUtil.notEmpty(arr[t])) {
                        i=arr[t].indexOf("=");
                    }
                    if(i!=-1) {
                        tmp[0]=arr[t].substring(0,i);
                        tmp[1]=arr[t].substring(i+1);
                    }
                    // Slots for pairs without both a name and a URL stay null and are skipped
                    // below.
                    if(StringUtil.notEmpty(tmp[0]) && StringUtil.notEmpty(tmp[1])) {
                        list[t+off1]=tmp[0];
                        url[t+off2]=tmp[1];
                    }
                }
            }
        } catch(Exception ex) {}
        // When either array is missing, nothing is added, not even the placeholder.
        if(list == null || url == null) return 1;
        BookmarkEntry en=null;
        v.addElement(new BookmarkEntry());
        for(int i = 0;i < list.length;i++) {
            if(StringUtil.notEmpty(list[i]) && StringUtil.notEmpty(url[i])) {
                en = new BookmarkEntry();
                en.name = StringUtil.normalize(list[i]);
                en.url = StringUtil.normalize(url[i]);
                en.flags = 0;
                en.id = id++;
                v.addElement(en);
            }
        }
        return id;
    }
    /**
     * 完成对书签的解析
     */
    public static boolean flushData() {
        boolean _t=false;
        try {
            if(BookmarkScreen.pendingData!=null && BookmarkScreen.pendingData.length()>0) {
                _t=true;
                Vector vec=new Vector();
                nextId=parseEntries(BookmarkScreen.pendingData.toString(),vec,(short)1);
                BookmarkScreen.persist(vec,BookmarkScreen.nextId);
                BookmarkScreen.bookmarks.removeAllElements();
                BookmarkScreen.bookmarks=null;
                BookmarkScreen.bookmarks=vec;
            }
            pendingData=null;
        }catch(Throwable ex) {
            _t=false;
        }
        return _t;
    }
    // 导出书签
    public static final String[] exportBookmarks() {
        Vector tmp=new Vector();
        BookmarkScreen.readBookmarks(tmp);
        StringBuffer sb=new StringBuffer();
        sb.append("id|父id|名称|url|直连标示`");
        BookmarkEntry e;
        String m;
        int j;
        Vector list=new Vector(8);
        for(int i = 1;i < tmp.size();i++) {
            e=(BookmarkEntry)tmp.elementAt(i);
            if(BookmarkScreen.isReadOnly(e)) continue;//锁定
            sb.append(e.id);
            sb.append("|");
            // Root entries get an empty parent field, which parseEntries reads back as -1.
            sb.append(e.parentId==-1?"|":e.parentId+"|");
            sb.append(e.name.replace('|', '｜'));
            sb.append("|");
            int start=0;
            if(StringUtil.notEmpty(e.url) && (j=e.url.indexOf('|'))!=-1) {
                m=e.url;
                for(;j!=-1;j=m.indexOf('|',start)) {
                    sb.append(m.substring(start, j)).append("%7C");
                    start=j+1;
                }
                sb.append(m.substring(start));
            } else {
                sb.append(e.url);
            }
            sb.append("|");
            if(StringUtil.hasFlag(e.flags,16)) {
                sb.append("1");
            }
            sb.append("`");
            if(sb.length()>10240) {
                list.addElement(sb.toString());
                sb.setLength(0);
                sb=new StringBuffer();
            }
        }
        if(sb.length()>0) {
            list.addElement(sb.toString());
        }
        String[] arr=new String[list.size()];
        list.copyInto(arr);
        list.removeAllElements();
        return arr;
    }
    
    /**
     * Returns null when nothing is stored. Otherwise it collects every non-empty URL, which leaves
     * out folders and the placeholder.
     */
    public static Vector collectUrls() {
        Vector tmp=new Vector();
        BookmarkScreen.readBookmarks(tmp);
        if(tmp.size()<=0) {
            return null;
        }
        BookmarkEntry e;
        Vector urls=new Vector();
        String url=null;
        for(int i = 0; i< tmp.size(); i++) {
            e=(BookmarkEntry)tmp.elementAt(i);
            url=e.url;
            if(StringUtil.notEmpty(url)) {
                urls.addElement(url);
            }
        }
        return urls;
    }
    /**
     * 显示长按菜单
     */
    public final void showMenu() {
        if(!this.isEmbedded()) {
            return;
        }
        WebPage p=this.currentPage();
        app.showMenu(menu, p);
    }
    /**
     * 查找同一目录下的重名项
     * @param e
     * @param catalog
     * @return
     */
    private static BookmarkEntry findDuplicate(BookmarkEntry e,int catalog) {
        if(e==null) return null;
        if(e.name==null) return null;
        final boolean g=StringUtil.hasFlag(e.flags,1);
        BookmarkEntry[] temp=null;
        if((temp=BookmarkScreen.childrenOf(catalog))==null || temp.length<=0) {
            return null;
        }
        for(int i=0;i<temp.length;i++) {
            if(e.name.equals(temp[i].name) && 
              !StringUtil.hasFlag(temp[i].flags,2) &&
              g==StringUtil.hasFlag(temp[i].flags,1)) return temp[i];
        }
        return null;
    }
    /**
     * Returns the nearest entry in list order, in the direction of offset, with the same parent,
     * or null. Index 0 is never returned.
     */
    public static BookmarkEntry findNext(BookmarkEntry e,int offset) {
        int idx=BookmarkScreen.bookmarks.indexOf(e);
        int next=idx;
        int len=BookmarkScreen.bookmarks.size();
        while((next=next+offset)>0 && next<len) {
         if(((BookmarkEntry)BookmarkScreen.bookmarks.elementAt(next)).parentId==e.parentId) {
             return (BookmarkEntry)BookmarkScreen.bookmarks.elementAt(next);
         }        
        }
        return null;
    }
    public final boolean isActive() {
        return true;
    }
    /**
     * '`' and '|' are the separators of the text format, so names containing them would break
     * export and import.
     */
    private static boolean isValidName(String name) {
        if(StringUtil.isEmpty(name)) return false;
        char[] invalid=new char[]{'`','|'};
        for(int i=0;i<invalid.length;i++) {
            if(name.indexOf(String.valueOf(invalid[i])) >=0) return false;
        }
        return true;
    }
    /**
     * Static, so prepare attaches an embedded list to a page only once per process.
     */
    private static boolean firstRun=true;
    /**
     * For the favourites or bookmark page, builds an embedded screen, loads the list, redraws the
     * page from scratch and attaches the screen as the page's view.
     */
    public static void prepare(WebPage page) {
        if(page!=null && BookmarkScreen.firstRun) {
            if(("ext:lp:lp_favor".equals(page.url) || (("ext:bmk").equals(page.url)))) {
                BookmarkScreen s=new BookmarkScreen(AppContext.getInstance(),null,4);
                s.load();
                page.reinit();
                s.renderPage(page);
                page.attachView(s);
                AppContext.getInstance().updateSoftkeys(); // the keys of the list attached now, not of the one it replaces
                BookmarkScreen.firstRun=false;
            }
        }
    }

    /** Whether one of the screen's own menus is open over it. */
    public final boolean isVisible() {
        return this.menu != null && this.menu.open || this.optionsMenu != null && this.optionsMenu.open
            || this.popup != null && this.popup.open;
    }

    /** Closes the screen's own menus (a second menu key press). */
    public final void hide() {
        Menu[] menus = new Menu[]{this.menu, this.optionsMenu, this.popup};
        for(int i = 0; i < menus.length; i++) {
            if(menus[i] != null && menus[i].open) {
                menus[i].hide();
            }
        }
        this.app.repaint();
    }

    /** Repaints the screen after its soft keys were set. */
    public final void refresh() {
        this.app.repaint();
    }
}
