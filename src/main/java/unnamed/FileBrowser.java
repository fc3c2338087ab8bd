/*
 * Shows a browsable list of folders and files on a page and acts on the chosen entry according to
 * a mode. TYPE_FULL offers a menu to open, copy, paste, rename, delete and inspect entries.
 * TYPE_UPLOAD picks a folder, and TYPE_ATTACH picks a file checked against the form's size and
 * type limits. The constructor, navigateTo and initPage pass a path to loadAsync, which hands it
 * with the page to a TickThread. browse fills the page with rows, each an Object[] of label, name
 * or path, and a byte[] of type and attribute. State is shared through currentPath, the static
 * currentDir, entries and entryIndex for image stepping, the clipboard fields and pendingItem for
 * background work.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileBrowser extends BaseScreen {

	/*
	 * mode
	 */
	public static final byte ITEM_TYPE_FILE = (byte) 0;
	/**
	 * Row type codes, stored in the first byte of each row's byte[]; the second byte holds
	 * attribute flags that canModify, canRead and paintEntry test.
	 */
	public static final byte ITEM_TYPE_DIR = (byte) 1;
	public final static byte TYPE_FULL = 0;
	public final static byte TYPE_UPLOAD = 1;
	public final static byte TYPE_ATTACH = 2;
	public static final byte ROOT_TYPE_ALL = 0;

	/*
	 * actions
	 */
	private static final byte ACTION_SELECT_DIR = 100;

	private static final byte ACTION_DEFAULT = 105;

	private static final byte ACTION_MENU = 1;

	/**
	 * One of TYPE_FULL, TYPE_UPLOAD or TYPE_ATTACH; it picks the start folder, the menu and what
	 * activating a file does.
	 */
	private byte mode = (byte) 0;
	/**
	 * ROOT_TYPE_ALL or ROOT_TYPE_MICROSD; it picks the start folder and the listing filter in
	 * browse, and which download field a chosen upload folder is written to.
	 */
	private byte rootKind = (byte) 0;
	public static final byte ROOT_TYPE_MICROSD = 1;

	/**
	 * Names of the rows last listed outside the microSD filter, indexed like the rows. The first
	 * slots, one per up row or root row, stay null; cycleImage and openEntry search this array.
	 */
	public static String[] entries = null;

	/**
	 * Root rows built once by buildRoots; browse adds them above the listing when the root "/" is
	 * shown.
	 */
	private Vector roots;

	/** The folder shown, such as "/c/photos/"; "/" lists the roots. */
	private String currentPath;

	/** Softkey that goes up one folder, and the options menu of the list. */
	private Command2 upCommand;
	private Menu menu;

	/** Creates a new instance of FileBrowser */
	public FileBrowser(AppContext mainMIDlet, ItemMenu lastScreen, int type,
			int rootType) {
		// In TYPE_FULL with ROOT_TYPE_ALL the browser starts at currentDir, the folder that the
		// last browse was asked to show, so reopening returns to it.
		super(mainMIDlet, lastScreen);
		this.mode = (byte) type;
		this.rootKind = (byte) rootType;
		this.currentPath = "/";
		if (mode == TYPE_FULL) {
			if (rootKind == ROOT_TYPE_ALL) {
				this.currentPath = currentDir;
			} else if (rootKind == ROOT_TYPE_MICROSD) {
				currentPath = DownloadPage.cardDir;
			}
			menuCommand = new Command2(Strings.get(323), (short) -1);
			upCommand = new Command2(Strings.get(329), (short) -1);
			renameCmd = new Command2(Strings.get(328), (short) -1);
			backCmd = new Command2(Strings.get(324), (short) -1);
			// Each menu text is paired with the action code that handle switches on; for example
			// 26 opens the new folder page, 21 deletes and 3 pastes.
			menu = new Menu(-121);
			menu.addTextItem(Strings.get(586), 117);
			menu.addTextItem(Strings.get(587), 26);
			menu.addTextItem(Strings.get(588), 21);
			menu.addTextItem(Strings.get(589), 23);
			menu.addTextItem(Strings.get(591), 24);
			menu.addTextItem(Strings.get(592), 25);
			menu.addTextItem(Strings.get(590), 3);
			menu.addTextItem(Strings.get(603), 101);
		} else if (mode == TYPE_UPLOAD) {
			if (rootKind == ROOT_TYPE_ALL) {
				this.currentPath = DownloadPage.downloadDir;
			} else if (rootKind == ROOT_TYPE_MICROSD) {
				currentPath = DownloadPage.cardDir;
			}
			menuCommand = new Command2(Strings.get(323), (short) -1);
			upCommand = new Command2(Strings.get(329), (short) -1);
			buildMenu(TYPE_UPLOAD);
		
		} else if (mode == TYPE_ATTACH) {
			this.currentPath = DownloadPage.downloadDir;
			menuCommand = new Command2(Strings.get(323), (short) -1);
			upCommand = new Command2(Strings.get(329), (short) -1);
			buildMenu(TYPE_ATTACH);
			// The attach hint appears while the saved counter is below 3. From 0 it shows on the
			// first three attach browsers and then stops.
			if (Config.attachHintCount < 3) {
				Config.attachHintCount++;
				Config.save();
				mainMIDlet.showMessage(Strings
						.get(490));
			}
		}
		// The soft keys must be set before the first load; browse sets them again once the real
		// folder is known.
		setSoftKeys(menuCommand, upCommand);
		roots = buildRoots();
	}

	private void setSoftKeys(Command2 menuCommand, Command2 upCommand) {
		// At the root there is no folder to act on, so the left soft key, which opens the menu, is
		// left empty.
		leftCommand = isRoot() ? null : menuCommand;
		rightCommand = upCommand;
	}

	public final void initPage(WebPage page){
		// Loading runs on a TickThread so the caller returns before the folder is read.
		loadAsync(page, this.currentPath);
	}
	
	private final boolean isRoot() {
		return "/".equals(currentPath);
	}

	private void loadAsync(WebPage page, String path) {
		// navigateTo passes no page, so a fresh one is created for each folder change.
		if (page == null) {
			page = WebPage.create();
		}
		Object[] args = new Object[] { this, page, path };
		TickThread pt = new TickThread(TICK_LOAD_FILE_LIST, args);
		pt.start();
	}

	/**
	 * Folder that browse was last asked to show, shared by all instances; restorePath resets it to
	 * the folder actually on screen.
	 */
	public static String currentDir = "/";

	public final void browse(WebPage page, String path) {
		// currentDir is set before the listing succeeds; the failure paths call restorePath to put
		// it back to currentPath.
		currentDir = path;
		String[] list = null;
		FileHandle f = null;
		Object[] item;
		int initial = 0;
		try {
			if (!"/".equals(path)) {
				try {
					// Any failure to open or list a folder falls back to the root listing rather
					// than leaving the page empty.
					f = FileHandle.open(path, 3);
					if (f != null) {
						list = f.list();
					}
				} catch (Exception e) {
					display.showError();
					path = "/";
				}
				if (list == null) {
					path = "/";
				}
			}
			if ("/".equals(path)) {
				// the root listing uses its own handle
				FileHandle rootHandle = FileHandle.open(null, -1);
				// If even the roots cannot be listed, the message below depends on
				// DeviceInfo.isTrusted: untrusted builds get strings 77 and 618 and others a
				// generic error.
				if (rootHandle != null) {
					list = rootHandle.listRoots();
				} else {
					list = null;
				}
			}
			if (list == null) {
				if (!DeviceInfo.isTrusted()) {
					display.showMessage(Strings.get(77)
							+ Strings.get(618));
				} else {
					display.showError();
				}
				restorePath();
				return;
			}
			// currentPath changes only after a listing was obtained, so isRoot and setSoftKeys
			// describe the folder about to be shown.
			currentPath = path;
			if (page == null) {
				page = WebPage.create();
			}
			page.setUrl("ext:fls");
			page.hideZone(10);
			page.hideZone(9);
			page.hideZone(15);
			page.docFlags |= 8;
			page.addFlag(2);
			page.setTitle(currentPath);
			page.startLoad();
			// set item margins
			int mw = (display.screenWidth - (page.offsetX << 1));
			int mh = ItemMenu.getDefaultRowHeight();
			page.elementType = 0;
			if (!isRoot()) {
				// Up row whose attribute 3 is tested with StringUtil.hasFlag(…, 2) in
				// activateSelected and paintEntry, to go to the parent and to draw the up icon.
				item = new Object[] { "...", "...", new byte[] { ITEM_TYPE_DIR, 3 } };
				ItemMenu.addCustomElement(page, 57, mw, mh, item);
				page.pushBd();
				initial++;
			} else {
				for (int i = 0; i < roots.size(); i++) {
					item = (Object[]) roots.elementAt(i);
					ItemMenu.addCustomElement(page, 57, mw, mh, item);
					page.pushBd();
					initial++;
				}
			}

			// Sized for every listed name plus the leading rows. The first `initial` slots stay
			// null, and a skipped name leaves a slot null at the end.
			entries = new String[list.length + initial];
			int posp = -1;
			int entryIndex = 0;
			String name;
			
			boolean isFile;
			// The microSD listing keeps folders and ".uhtml" files in listing order and leaves
			// entries unfilled.
			if(rootKind == ROOT_TYPE_MICROSD ){
				for (int i = 0; list != null && i < list.length; i++) {
					name = list[i];
					isFile = name.endsWith("/") ? false : true;
					if(isFile == false || (name.endsWith(".uhtml"))){
						// Names with a '/' anywhere but the last character are skipped. "photos/"
						// is kept as the folder "photos", and "a/b" is dropped.
						posp = name.indexOf((int) '/',0 );
						if(posp < 0 || posp >= name.length()-1)
							;
						else
							continue;
						if(!isFile){
							name = name.substring(0,name.length()-1);
						}
						item = new Object[] { name, name, new byte[] { 
								isFile ? ITEM_TYPE_FILE :  ITEM_TYPE_DIR
								, isFile ? ITEM_TYPE_FILE : ITEM_TYPE_DIR} };
						ItemMenu
								.addCustomElement(page, 57, mw, mh, item);
						page.pushBd();
					}
				}
			}else {
				// first pass lists folders, second pass lists files
				for (int e = 0; e < 2; e++) {
					// The outer pass e = 0 keeps only folders and e = 1 only files, so folders
					// come first; each pass keeps the listing order.
					for (int i = 0; list != null && i < list.length; i++) {
					name = list[i];
					isFile = name.endsWith("/") ? false : true;
					if ((isFile == false) && e != 0)
						continue;
					if ((isFile == true) && e == 0)
						continue;
					
					posp = name.indexOf((int) '/',0 );
					if(posp < 0 || posp >= name.length()-1)
						;
					else
						continue;
					
					if(!isFile){
						name = name.substring(0,name.length()-1);
					}
					// entryIndex counts the kept names only, so with one up row the first folder
					// lands in entries[1].
					entries[entryIndex + initial] = name;
					entryIndex++;
					
						item = new Object[] { name, name, new byte[] { 
								isFile ? ITEM_TYPE_FILE : ITEM_TYPE_DIR
								, isFile ? ITEM_TYPE_FILE : ITEM_TYPE_DIR} };
						ItemMenu
								.addCustomElement(page, 57, mw, mh, item);
						page.pushBd();
					}
				}
			}

			page.endList();
			page.stopLoad();
			page.layout(true, -1);
			// Soft keys are recomputed here because currentPath may have switched to or from the
			// root.
			setSoftKeys(menuCommand, upCommand);
			page.attachView(this);
			controller.addItem(page);
			// the soft keys of this folder (no menu at the roots), whatever page showed before
			display.updateSoftkeys();
			display.updateView();
		} catch (Exception e) {
			restorePath();
			if (e.toString().toLowerCase().indexOf(
					"securityexception") != -1) {
				display.showMessage(Strings.get(77)
						+ Strings.get(618));
			} else {
				display.showError();
			}
		} finally {
			// The finally block runs on every exit, including the early returns, and closes the
			// handle opened for the folder.
			page.loadCount++;
			controller.refreshCommands();
			StringUtil.close(f);
		}
	}

	public final void onCommand(Command2 cmd) {
		if (cmd == null)
			return;

		/* general commands */
		if (cmd == menuCommand) {
			// The menu is the one built for the mode in the constructor or in buildMenu.
			display.showMenu(menu);
			display.repaint();
			return;
		}

		if (cmd == upCommand) {
			// An open popup takes the up key first: the key closes it instead of leaving the
			// folder.
			if (display.getPopup() != null
					&& display.getPopup().open) {
				display.getPopup().closeRoot();
				controller.refreshCommands();
				return;
			}

			if (!isRoot()) {
				navigateTo(null);
			} else {
				// up command in root navigates back to last screen
				restorePath();
				display.repaint();
			}
			return;
		}

		if (cmd == backCmd) {
			display.refreshLayout();
			return;
		}

		String[][] params;
		String newName;
		String path;
		if (cmd == renameCmd) {
			// The rename form from handle case 24 posts names in params[0] and values in
			// params[1]. The check requires the input "n" and then the hidden "h" before trusting
			// the values.
			WebPage page = AppContext.getInstance().getCurrentPage().currentPage();
			/* extract parameters */
			params = page.form.getValues();
			/* sanity check */
			if (!page.url.equals("ext:fls-rename") || params == null
					|| params[0][0] == null || !params[0][0].equals("n")
					|| params[0][1] == null || !params[0][1].equals("h")
					|| params[1][0] == null || params[1][1] == null) {
				display.refreshLayout();
				return;
			}
			newName = params[1][0];
			path = params[1][1];
			// Only a changed name is renamed. pendingItem {newName, path} is read by renameEntry
			// on the background thread.
			if (!baseName(path).equals(newName)) {
				pendingItem = new String[] { newName, path };
				new TickThread(TICK_2_RENAME, this).start();
			}
			display.refreshLayout();
			return;
		}
		if (cmd == pathCmd) {
			/* extract parameters */
			params = display.getCurrentPage().currentPage().form
					.getValues();

			// The typed folder name is stored as a String, the form createFolder reads from
			// pendingItem.
			pendingItem = params[1][0];
			new TickThread(29, this).start();
			display.refreshLayout();
			return;
		}

		if (cmd != null && controller != null) {
			controller.commandAction(cmd);
		}
	}

	private Command2 renameCmd = null;
	private Command2 backCmd = null;
	private Command2 pathCmd = null;

	/**
	 * Hand-off to background work: a String[] {newName, path} for renaming or a String for a new
	 * folder name.
	 */
	private Object pendingItem = null;
	public final static byte TICK_COPY = 5;
	public final static byte TICK_2_RENAME = 6;
	public final static byte TICK_2_DELETE = 7;
	private static final byte TICK_LOAD_FILE_LIST = 20;

	/**
	 * Clipboard set by the copy action: clipPath is the full source path and clipName the name
	 * pasted into the folder shown at paste time.
	 */
	private String clipPath = null;
	private String clipName = null;

	public final void restorePath() {
		// Brings the shared currentDir back to the folder on screen, after a failed load or when
		// leaving the browser.
		currentDir = currentPath;
		display.refreshLayout();
	}

	private boolean hasSelection() {
		WebPage page = controller.getCurrentItem();
		// A row is selected only if the page has a root node and a focused node index.
		return page.rootNode != null && page.nodeIndex != -1;
	}

	private String currentFullPath() {
		// Joins the folder shown with the selected row's name; delete, rename and info check
		// hasSelection first.
		return new StringBuffer().append(currentPath).append(selectedName()).toString();
	}

	public final String selectedName() {
		if (getSelectedData() == null) {
			return null;
		}
		// The selected row's data holds an index into the page's items, and getEntry returns the
		// row array whose first element is the label.
		Object[] item = (Object[]) getEntry(getSelectedData());
		return (String) item[0];
	}

	public final void createFolder() {
		String name = (String) pendingItem;
		FileHandle f = null;
		// an empty name would name the current folder, which exists: ask for a name instead
		if (StringUtil.isEmpty(name)) {
			display.showMessage(Strings.get(606));
			return;
		}
		try {
			// The folder is made under currentDir, and the list is then reloaded synchronously
			// with a new page so the new folder shows at once.
			f = FileHandle.open(currentDir + name, 3);
			if (f.exists()) {
				display.showMessage(Strings
						.get(616));
				return;
			} else {
				f.mkdir();
			}
			browse(WebPage.create(), currentDir);
			display.showMessage(Strings.get(75));
		} catch (Exception e) {
			display.showFailure();
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	public final void handle(byte action, Object data) {

		switch (action) {
		case ACTION_MENU:

			// fire menu
			handleKey(8, 0, new int[1] /* dummy */);
			return;
		case 3:
			// Pasting needs a name copied earlier; the copy itself runs on a TickThread with
			// TICK_COPY, which copyClipboard serves through paste.
			if (!hasClipboard()) {
				display.showMessage(Strings
				        .get(601));
				return;
			}
			new TickThread(TICK_COPY, this).start();
			return;
		case 21:
			if (!hasSelection()) {
				return;
			}
			if (!canModify()) {
				return;
			}
			// When showConfirm returns true, delete is recorded as pending action 21 and not run
			// here. Otherwise progress shows and TICK_2_DELETE runs the delete.
			if (display.showConfirm(new String[] { Strings.get(76) }, (byte) -121)) {
				AppContext.setPendingAction(new Byte((byte) 21));
				return;
			}
			AppContext.getInstance().showProgress();
			new TickThread(TICK_2_DELETE, this).start();
			return;
		case 23: {
			int attr = getAttributes();
			boolean canCopy = false;
			if (attr == -1)
				canCopy = false;
			// Copying is refused only when flag 1 of the attribute is set, the same flag canRead
			// rejects.
			if (!StringUtil.hasFlag(attr, 1))
				canCopy = true;
			if (canCopy) {
				clipPath = currentFullPath();
				clipName = selectedName();
				display.showMessage(Strings.get(600));
				return;
			}
			display.showError();
			return;
		}
		case 24: {
			if (!hasSelection()) {
				return;
			}
			if (!canModify()) {
				return;
			}
			/* prepare rename page */
			String fullPath = currentFullPath();
			ItemMenu owner = controller;
			WebPage page = WebPage.create();
			String name = selectedName();
			try {
				page.setUrl("ext:fls" + "-rename");
				page.startLoad();
				// The rename page has the full path as text, an input "n" prefilled with the
				// current name and a hidden field "h" with the full path. onCommand reads these
				// with renameCmd.
				page.popNodeAgain();
				page.setTitle(Strings.get(591));
				page.addText(fullPath);
				page.pushBd();
				/* new name */
				page.addInput(0, "n", null, name, null, AppContext.defaultStyle,
				        4, 0x200, -1, 2, 1, false);
				/* path of the renamed entry */
				page.addHidden(StringUtil.toBytes("h"), null, StringUtil.toBytes(fullPath), 0);
				page.layout(true, -1);
				page.popNode();
				page.stopLoad();
				AppContext.getInstance().showPage(page, renameCmd, backCmd).parent = owner;
			} catch (Exception e1) {
				return;
			} finally {
				owner.refreshCommands();
			}
			return;
		}
		case 25:
			if (!hasSelection()) {
				return;
			}
			if (!canModify()) {
				return;
			}
			showFileInfo(WebPage.create(), currentPath, selectedName());
			return;
		case 26: {
			/* prepare new folder page */
			WebPage page = WebPage.create();
			page.startLoad();
			page.popNodeAgain();
			/* title */
			page.setTitle(Strings.get(587));
			/* current directory */
			page.addText(currentDir);
			page.pushBd();
			/* new folder name */
			page.addInput(0, "n", null, null, null, AppContext.defaultStyle,
			        4, 0x200, -1, 2, 1, false);
			page.popNode();
			page.stopLoad();
			/* prepare commands */
			pathCmd = new Command2(Strings.get(328), (short) 22);
			AppContext.getInstance().showPage(page, pathCmd,
			        new Command2(Strings.get(324), (short) 24)).parent = this.controller;
			display.repaint();
			return;
		}
		case ACTION_SELECT_DIR:
			if (mode == TYPE_UPLOAD) {
				// Upload mode writes the folder shown into the previous screen's input and keeps
				// it as the start folder for the matching root kind.
				this.controller.getPreviousMenu().setInput(currentPath);
				restorePath();
				if (rootKind == ROOT_TYPE_ALL) {
					DownloadPage.downloadDir = currentPath;
				} else if (rootKind == ROOT_TYPE_MICROSD) {
					DownloadPage.cardDir = currentPath;
				}
			}
			display.repaint();
			return;
		case 101:
			restorePath();
			display.repaint();
			return;
		case 102:

			if (!hasSelection()) {
				return;
			}

			if (!canModify()) {
				return;
			}

			if (!canRead()) {
				return;
			}

			if (mode == TYPE_ATTACH) {
				if (this.controller != null) {
					WebPage page = this.controller.getPreviousMenu()
					        .currentPage();
					String allowedTypes = page.getAllowedTypes();
					int maxSize = page.getMaxSize();
					String fullPath = currentFullPath();
					// fileSize returns -1 when the file cannot be opened, which never exceeds a
					// limit, so such a file passes the size check.
					if (maxSize != -1 && maxSize < fileSize(fullPath)) {
						display
						        .showChoicesTitled(
						                (String) null,
						                new String[] { StringUtil
						                        .join(
						                                Strings
						                                        .get(145),
						                                StringUtil
						                                        .formatSize((long) maxSize)) });
					} else if (StringUtil.hasText(allowedTypes) && StringUtil.find(allowedTypes,
					        FileHandle.extension(fullPath).substring(1), 0) == -1) {
						display
						        .showChoicesTitled(
						                (String) null,
						                new String[] { Strings
						                        .get(146) });
					} else {
						// The accepted path goes into the form field, and its folder becomes the
						// download folder for the next attach browser.
						page.setValue(fullPath.toCharArray());
						DownloadPage.downloadDir = currentPath;
						restorePath();
					}
				} else {
					restorePath();
				}
			}
			display.repaint();
			return;
		case 103:
			// Clearing the caller's field is the menu's clear action, and it also leaves the
			// browser.
			if (display != null)
				display.getCurrentPage().setValue("");
			restorePath();
			return;
		case 104:
			activateSelected();
			return;
		case ACTION_DEFAULT:
			// defaultMode is 1, so this opens with the viewMode check in openEntry matching
			// defaultMode.
			openEntry(defaultMode);
			return;
		case 117:
			openEntry((byte) 0);
			return;
		default:
			return;
		}

	}

	public static void nextImage() {
		cycleImage(1);
	}

	public static void previousImage() {
		cycleImage(-1);
	}

	private static void cycleImage(int increment) {
		// step through the entries until one can be shown as an image
		int startIndex = entryIndex;
		// The index wraps both ways: with 5 entries, 0 - 1 gives 4 and 4 + 1 gives 0. The loop
		// stops when it comes back to the start.
		do {
			entryIndex = (entryIndex + increment);
			if (entryIndex < 0) {
				entryIndex += entries.length;
			} else {
				entryIndex %= entries.length;
			}
			// Null slots in entries, the up and root rows, are passed to DownloadPage.isImageFile
			// like any name.
			if (DownloadPage.isImageFile(entries[entryIndex])) {
				ItemMenu menu = AppContext
				        .getInstance().getCurrentPage();
				// The current page is replaced in place: its items are disposed and the next image
				// page is added.
				menu.disposeItems();
				WebPage page = null;
				try {
					byte[] data = DownloadPage
					        .readFileBytes(currentDir
					                + entries[entryIndex]);
					if (data == null) {
						page = createErrorScreen();
					} else {
						page = createImageScreen(entries[entryIndex], data);
						if (page == null) {
							// In a do-while, continue jumps to the loop test, so an image with
							// unreadable size is skipped and stepping goes on.
							continue;
						}
					}
				} catch (OutOfMemoryError e) {
					page = createErrorScreen();
				} catch (Exception e) {
					page = createErrorScreen();
				}
				page.setTitle(entries[entryIndex]);
				menu.addItem(page);
				return;
			}
		} while (startIndex != entryIndex);
	}

	public static WebPage createErrorScreen() {
		WebPage page = WebPage.create();
		page.startLoad();

		// The message is centred vertically: a layout height of 300 and font height of 20 give top
		// 140, which the style stores multiplied by 1000.
		int top = (page.layoutHeight - StringUtil
		        .fontHeight(AppContext.defaultStyle)) / 2;

		Style style = new Style();
		style.set(16, 8, (byte) 16);
		style.set(38, top * 1000, (byte) 9);
		page.addStyle(style);
		page.popNodeAgain();
		page.addText(Strings.get(492));
		page.popNode();
		page.stopLoad();
		return page;
	}

	public static WebPage createImageScreen(String title, byte[] data) {
		WebPage page;
		int[] size = StringUtil.readSize(data);
		// Data without a positive width and height cannot be shown as an image, and null tells
		// callers to skip it or report it.
		if (size[0] <= 0 || size[1] <= 0) {
			return null;
		}
		page = WebPage.create(2, 4);
		page.hideZone(3);
		page.startLoad();
		page.addLink("img", null);
		page.addImage(title.getBytes(), null, data);
		page.closeNodeRange();
		page.stopLoad();
		// The page is laid out at the image's own width.
		page.layoutWidth = (short) size[0];
		page.prepare();
		return page;
	}

	/**
	 * Position in entries of the image shown, shared by the static next and previous methods.
	 */
	public static int entryIndex = 0;
	private static byte defaultMode = 1;

	public final void openEntry(byte viewMode) {
		String path = currentFullPath();
		ItemMenu menu;
		WebPage page;
		try {
			byte[] data = DownloadPage.readFileBytes(path);
			if (data == null) {
				page = createErrorScreen();
			} else {
				// The row index is only a first guess; the name search below replaces it, and when
				// a name appears twice the last match wins.
				entryIndex = controller.getCurrentItem().selectedIndex;
				// The rows are separated by line breaks, so the row index is not the index into
				// entries that cycleImage steps through: the entry is found by its name.
				for (int i = 0; i < entries.length; i++) {
					if (selectedName().equals(entries[i])) {
						entryIndex = i;
					}
				}

				page = createImageScreen(path, data);
				if (page == null) {
					display
					        .showMessage(Strings
			                        .get(491));
					return;
				}
			}
		} catch (OutOfMemoryError e) {
			page = createErrorScreen();
		} catch (Exception e) {
			page = createErrorScreen();
		}

		Command2 leftSk = null;
		// View mode 0 gets command 125 on the left, defaultMode gets command 110, and any other
		// mode no left key; the right key is then set to next.
		if (viewMode == 0) {
			leftSk = new Command2(Strings
			        .get(332), (short) 125);
		} else {
			if (viewMode == defaultMode)
				leftSk = new Command2(Strings
				        .get(331), (short) 110);
		}
		Command2 previousCommand = new Command2(
		        Strings.get(489), (short) 107);
		Command2 nextCommand = new Command2(
		        Strings.get(487), (short) 109);
		menu = display.showPage(
		        page, leftSk, previousCommand);
		page.setTitle(selectedName());
		menu.rightSoftkey = nextCommand;
		display.updateSoftkeys();
		display.updateView();
	}

	/**
	 * Applies the same size and type checks as handle action 102, but on the page under the
	 * current screen's parent, and stores the path there.
	 */
	public final static void editName(String path) {
		AppContext app = AppContext.getInstance();
		WebPage page = app.getCurrentPage()
		        .getParent().currentPage();
		String allowedTypes = page.getAllowedTypes();
		int maxSize = page.getMaxSize();
		if (maxSize != -1 && maxSize < fileSize(path)) {
			app.showChoicesTitled((String) null, new String[] { StringUtil.join(
			        Strings.get(145),
			        StringUtil.formatSize((long) maxSize)) });
		} else if (StringUtil.hasText(allowedTypes) && StringUtil.find(allowedTypes,
		        FileHandle.extension(path).substring(1), 0) == -1) {
			app.showChoicesTitled((String) null, new String[] { Strings.get(146) });
		} else {
			page.setValue(path.toCharArray());
			app.refreshLayout();
		}
	}

	public final void paste() {
		if (copyClipboard()) {
			// An empty source reloads the folder shown, whether the copy worked or not, so a
			// partial file also appears.
			navigateTo("");
			display.showMessage(Strings
			        .get(607));
		} else {
			navigateTo("");
			display.showError();
		}
	}

	public final boolean hasClipboard() {
		// A clipboard counts only with a non-empty name; clipPath is not checked here.
		if (clipName == null || clipName.length() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Copies the given file, or a captured photo of the page, to the specified
	 * output stream while reporting the progress.
	 */
	public final static void streamToFile(String sourcePath,
	        OutputStream out, CardContext ctx,
	        WebPage currentPage, int curindex,
	        int totalCount, int which) {
		FileHandle input = null;
		InputStream in = null;
		DataInputStream din = null;
		ByteArrayInputStream bin = null;
		int totalRead = 0;
		byte[] data = null;
		try {
			if (which == 1) {
				if (currentPage != null && currentPage.forms != null) {
					int lastIndex = "photo://UC_Photo_".length();
					int nextIndex = sourcePath.indexOf(".png");
					String textIndex = sourcePath
					        .substring(lastIndex, nextIndex);
					int index = Integer
					        .parseInt(textIndex);
					data = (byte[]) currentPage.forms
					        .elementAt(index);
				}
				if (data != null) {
					bin = new ByteArrayInputStream(data);
					din = new DataInputStream(bin);
					in = din;
				}
			} else {
				input = FileHandle.open(sourcePath, 3);
				// Folders and missing files give no stream, and then nothing is written.
				if (!input.isDirectory() && input.exists()) {
					in = input.openInput();
				}
			}

			if (in != null) {
				// initialize the buffer
				byte[] buffer = new byte[10240];

				// prepare status notes
				StringBuffer notes = new StringBuffer();

				// calculate the total amount to read
				long total = which == 1 ? data.length
				        : input.size();

				int n;
				// Copying stops early once the context stops running. The status is rebuilt per
				// 10240-byte chunk, for example " [2/5] " and then the bytes read so far over the
				// total.
				while ((n = in.read(buffer)) != -1 && ctx.isRunning()) {
					out.write(buffer, 0, n);
					totalRead += n;
					// update the download status
					notes.setLength(0);

					if (totalCount > 1) {
						// curindex counts from zero, so it is shown plus one.
						notes.append(" [").append(curindex + 1)
						        .append('/').append(totalCount)
						        .append("] ");
					}
					notes.append(StringUtil
					        .formatSize((long) totalRead)).append('/')
					        .append(StringUtil.formatSize(total));
					String note = notes.toString();
					// show the progress
					if (ctx.isRunning()) {
						ctx.setStatus(note);
					}
				}
				DeviceInfo.freeMemory();
			}
		} catch (OutOfMemoryError e) {
			AppContext.getInstance().showMessage(
			        "Out Of Memory");
		} catch (Throwable t) {
		} finally {
			// close the handles
			StringUtil.close(in);
			StringUtil.close(bin);
			StringUtil.close(input);
		}
	}

	private final boolean copyClipboard() {
		// Pasting needs a copied name and a real folder, since the root listing is not a folder.
		if (clipName == null || clipName.length() == 0 || isRoot()) {
			return false;
		}

		FileHandle src = null;
		FileHandle dest = null;
		OutputStream out = null;
		InputStream in = null;
		byte[] buffer;

		try {
			dest = FileHandle.open(currentPath + clipName, 3);
			src = FileHandle.open(clipPath, 3);
			// The destination is created when missing, then the source is copied over it in
			// 1024-byte chunks until read returns 0 or less.
			if (!dest.exists()) {
				dest.create();
			}
			in = src.openInput();

			out = dest.openOutput();

			buffer = new byte[1024];

			for (int n = 0; ((n = in
			        .read(buffer, 0, buffer.length)) > 0);) {
				out.write(buffer, 0, n);

			}
			in.close();
			out.close();
		} catch (Exception e) {
			// Any failure returns false to paste, which shows an error; the finally block closes
			// all four handles either way.
			return false;
		}

		finally {
			StringUtil.close(in);
			StringUtil.close(out);
			StringUtil.close(src);
			StringUtil.close(dest);
		}

		return true;

	}

	public final static void showFileInfo(WebPage page, String parentPath,
	        String name) {
		Style style;
		FileHandle f = null;
		try {
			page.setUrl("ext:fls" + "-attribute");
			page.startLoad();
			page.popNodeAgain();
			page.setTitle(Strings.get(592));

			// entry name
			style = new Style();
			// This style colours the name and parent labels; the size row gets its own colour,
			// kept for the rows after it.
			style.set(0, 0x1874CD, (byte) 17);
			page.addStyle(style);
			page.openSpan();
			page.addText(StringUtil.join(
			        Strings.get(599), ":"));
			page.popNode();
			page.addText(name);
			page.pushBd();

			// parent path
			page.addStyle(style);
			page.openSpan();
			page.addText(StringUtil.join(
			        Strings.get(593), ":"));
			page.popNode();
			page.addText(parentPath);
			page.pushBd();

			f = FileHandle.open(parentPath
			        + name, 3);
			// Size is shown only for files. Modified time and the readable, writable and hidden
			// flags follow for any entry, with string 137 for true and 138 for false.
			if (!f.isDirectory()) {
				style = new Style();
				style.set(0, 0x63B8FF, (byte) 17);
				page.addStyle(style);
				page.openSpan();
				page.addText(StringUtil.join(
				        Strings.get(594), ":"));
				page.popNode();
				page
				        .addText(StringUtil.formatSize(f
				                .size()));
			}

			page.pushBd();

			page.addText(StringUtil.join(
			        Strings.get(595), ":"));
			page
			        .addText(StringUtil.formatDate(-1, f
			                .lastModified()));

			page.addStyle(style);

			page.pushBd();

			page.addText(StringUtil.join(
			        Strings.get(596), ":"));
			page.addText(Strings.get(f.canRead() ? 137
			        : 138));
			page.pushBd();

			page.addText(StringUtil.join(
			        Strings.get(597), ":"));
			page.addText(Strings.get(f.canWrite() ? 137
			        : 138));
			page.pushBd();

			page.addText(StringUtil.join(
			        Strings.get(598), ":"));
			page.addText(Strings.get(f.isHidden() ? 137
			        : 138));
			page.pushBd();

			page.popNode();
			page.stopLoad();
			AppContext.getInstance().openPage(page);

		} catch (Exception e) {
			// A failure drops the info page without any message, though the finally block still
			// closes the handle and repaints.
			return;
		} finally {
			StringUtil.close(f);
			AppContext.getInstance().repaint();
		}
	}

	public final void renameEntry() {
		String[] source = (String[]) pendingItem;
		/*
		 * attempt to rename the entry
		 */
		String[] items = (String[]) pendingItem;

		// items[1] is the old full path and items[0] the new name. On success DownloadPage is told
		// of the change, and both outcomes reload the folder.
		if (!renameFile(items[1], items[0])) {
			navigateTo("");
			display.showError();
		} else {
			DownloadPage.instance.renameFinished(source[1],
			        source[0]);
			navigateTo("");

			display.showDone();
		}
	}

	public static boolean renameFile(String path, String newName) {
		FileHandle fh = null;
		boolean rt = false;
		try {
			// Empty paths or names, and names equal to the current one, are refused before the
			// file is opened.
			if (!StringUtil.hasText(path) || !StringUtil.hasText(newName)
			        || baseName(path).equals(newName)) {
				return false;
			}
			// reduce the filename size
			if (newName.length() > 200) {
				// A 250-character name keeps its first 200 characters.
				newName = newName.substring(0, 200);
			}
			fh = FileHandle.open(path, 3);
			fh.rename(newName);
			rt = true;
		} catch (Exception e) {
			rt = false;
		} finally {
			StringUtil.close(fh);
		}
		return rt;
	}

	public final void deleteSelected() {
		// The path is captured before deleting so DownloadPage can be told which entry went away.
		String path = currentFullPath();
		if (!deleteFile(currentFullPath())) {
			navigateTo("");
			display.showError();
		}

		else {
			DownloadPage.instance.removeFinished(path);
			navigateTo("");
			display.showDone();
		}
	}

	/**
	 * Returns false if opening or deleting throws; the handle is closed in both cases.
	 */
	public static boolean deleteFile(String file) {
		FileHandle fh = null;
		try {
			fh = FileHandle.open(file, 3);
			fh.delete();
		} catch (Exception e) {
			return false;
		} finally {
			StringUtil.close(fh);
		}

		return true;
	}

	public final boolean handleKey(int key, int type) {
		// allow dialog to handle key events
		if ( display.getPopup() != null
		        && display.getPopup().open) {
			return display.getPopup().handleKey(key,
			        type);
		}

		// allow the ticker to handle key events
		if (display.ticker != null
		        && display.ticker.visible) {
			return display.ticker
			        .handleKey(key, type);
		}
		return false;
	}

	public final void handleKey(int key, int type, int[] data) {
		switch (key) {
		case -2035:
		case '\b':
			// Key 8 acts only with type 2. -2035 acts with any type, and if activateSelected
			// returns false it falls through to normal navigation.
			if (('\b' == key && type != 2)) {
				return;
			}
			if (activateSelected()) {
				return;
			}
			// delegate to the default handler
		default:
			controller.handleNavigation(key, type, data);
			break;
		case -8:
			// Key -8 runs the delete action, which checks the selection and asks for confirmation.
			handle((byte) 21, null);
			display.repaint();
			return;
		case -7:
			// a release whose press went elsewhere (an alert it closed) is no soft key of the browser
			if (type == 2 && AppContext.lastKeyCode == key) {
				onCommand(display.getSoftCommand(3));
				return;
			}
			break;
		case -6:
			// Same release check as -7, firing soft command 1 instead of 3.
			if (type == 2 && AppContext.lastKeyCode == key) {
				onCommand(display.getSoftCommand(1));
				return;
			}
			break;
		}
	}

	public final boolean canModify() {
		int attr = getAttributes();
		// With no selection there is nothing to change; flag 2, set on the up row, also blocks
		// changes.
		if (attr == -1) {
			return false;
		}
		if (StringUtil.hasFlag(attr, 2)) {
			return false;
		}
		return true;
	}

	public final boolean canRead() {
		int attr = getAttributes();
		if (attr == -1) {
			return false;
		}
		// Flag 1 in the row attribute marks an entry that cannot be read.
		if (StringUtil.hasFlag(attr, 1)) {
			return false;
		}
		return true;
	}

	private final int getAttributes() {
		// -1 (and no name) with no row selected, as in a folder just listed: the menu offers what needs none
		if (getSelectedData() == null) {
			return -1;
		}
		Object[] item = (Object[]) getEntry(getSelectedData());
		byte attr[] = (byte[]) item[2];
		return attr[1];
	}

	private byte[] getSelectedData() {
		WebPage page = controller.getCurrentItem();
		LayoutNode layout = page.currentBlock;
		int selectedIndex = page.nodeIndex;
		byte[] data = null;
		// No data is returned unless a block exists, the node index is in range and the node is
		// focusable (focusMask not -1).
		if (layout == null || selectedIndex < 0
		        || selectedIndex >= layout.childCount
		        || WebPage.focusMask(WebPage.sizeOfNode(layout, selectedIndex)) == -1) {
			return null;
		}
		// prepare the data
		if (layout != null && selectedIndex != -1) {
			// A child is either raw byte[] data or a LayoutNode that carries the data.
			data = layout.children[selectedIndex] instanceof byte[] ? (byte[]) layout.children[selectedIndex]
			        : ((LayoutNode) layout.children[selectedIndex]).data;
		}
		return data;
	}

	private Object getEntry(byte[] data) {
		WebPage page = controller.getCurrentItem();
		// The row data stores the index of its entry in page.items under ItemMenu.CONTROL_ATTRS.
		int index = LayoutNode.readAttrValue(data,
		        ItemMenu.CONTROL_ATTRS, 0);
		return (Object[]) page.items.elementAt(index);
	}

	private boolean activateSelected() {
		byte[] data = getSelectedData();
		if (data == null) {
			// With nothing selected the key counts as handled; false is returned only for
			// non-browser rows, which are not type 57.
			return true;
		}
		if (data[0] != 57) {
			return false;
		}
		Object[] item = (Object[]) getEntry(data);
		byte[] attr = (byte[]) item[2];
		if (attr[0] == ITEM_TYPE_DIR) {
			if (StringUtil.hasFlag(attr[1], 2)) {
				navigateTo(null);
			} else {
				// item[1] is the folder name for listed rows and the root path for root rows, so
				// "Nand/picture/" opens "/Nand/picture/".
				navigateTo((String) item[1]);
			}
		} else if (attr[0] == ITEM_TYPE_FILE) {
			// A file row's action depends on the mode: upload chooses the folder, attach chooses
			// the file, and full mode opens it in a DownloadPage viewer.
			if (mode == TYPE_UPLOAD) {
				handle(ACTION_SELECT_DIR, null);
			} else if (mode == TYPE_ATTACH) {
				handle((byte) 102, null);
			} else if (mode == TYPE_FULL) {
				DownloadPage imgViewer = new DownloadPage(display);
				imgViewer.openFile(currentFullPath(), this);
			}

		}
		return true;
	}

	private void navigateTo(String src) {
		StringBuffer buf = new StringBuffer(30);
		if (src == null) {
			if (isRoot()) {
				return;
			}
			buf.append(parentPath(currentPath));
		} else {
			
			// From "/c/photos/" the source "trips" gives "/c/photos/trips/". The empty source adds
			// no slash, so it reloads the same folder.
			buf.append(currentPath).append(src);
			if (!"".equals(src) && !src.endsWith("/")) {
				buf.append('/');

			}
		}
		loadAsync(null, buf.toString());
	}

	private static String parentPath(String src) {
		String s = src;
		int level = 0;
		// The first '/' from the end, the trailing one, raises level to 1, and the next sets level
		// to its index. "/c/photos/" gives "/c/" and "/c/" gives "/".
		for (int i = src.length() - 1; i >= 0; i--) {
			if (src.charAt(i) == '/') {
				if (level == 1) {
					level = i;
					break;
				}
				level++;
			}
		}
		if (level >= 0) {
			s = s.substring(0, level + 1);
		}
		return s;
	}

	private static Vector buildRoots() {
		String labels[] = new String[5];
		String paths[] = new String[5];
		Vector o = new Vector(5);
		int i;
		// Root folders come from the file connection system properties when supported; otherwise,
		// on NAND devices, three fixed folders are used.
		if (DeviceInfo.supportsFileConnection()) {
			labels[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
			paths[0] = StringUtil.getProperty("fileconn.dir.graphics");
			labels[1] = StringUtil.getProperty("fileconn.dir.music.name");
			paths[1] = StringUtil.getProperty("fileconn.dir.music");
			labels[2] = StringUtil.getProperty("fileconn.dir.tones.name");
			paths[2] = StringUtil.getProperty("fileconn.dir.tones");
			labels[3] = StringUtil.getProperty("fileconn.dir.photos.name");
			paths[3] = StringUtil.getProperty("fileconn.dir.photos");
			labels[4] = StringUtil.getProperty("fileconn.dir.videos.name");
			paths[4] = StringUtil.getProperty("fileconn.dir.videos");
			String protocol = "file://";
			try {
				int[] defaultns = new int[] { 625, 626, 627, 628, 629 };
				for (i = 0; i < labels.length; i++) {
					labels[i] = baseName(labels[i]);
					// A missing label, or one whose first character is at or below 0x100, is
					// replaced by default string 625 to 629 for that slot.
					if (labels[i] == null
					        || (labels[i] != null && (int) labels[i]
					                .charAt(0) <= 0x100)) {
						labels[i] = Strings.get(defaultns[i]);
					}
				}
				int pathStart = protocol.length();
				for (i = 0; i < paths.length; i++) {
					if ((paths[i] != null) && paths[i].startsWith(protocol)) {
						paths[i] = paths[i].substring(pathStart + 1);
					}
				}
			} catch (Exception ex) {
				
			}
		} else if (DeviceInfo.hasNand()) {
			labels[0] = Strings.get(625);
			paths[0] = "Nand/picture/";
			labels[1] = Strings.get(626);
			paths[1] = "Nand/music/";
			labels[2] = Strings.get(629);
			paths[2] = "Nand/video/";
		}
		for (i = 0; i < labels.length; i++) {
			// Slots without a path produce no row, so a device may show fewer than five roots.
			if (paths[i] != null) {
				o.addElement(new Object[] { labels[i], paths[i],
				        new byte[] { ITEM_TYPE_DIR, ITEM_TYPE_DIR } });
			}
		}
		return o;
	}

	private static String baseName(String prop) {
		// A trailing slash is dropped and the text after the last slash kept, so "/c/photos/"
		// gives "photos". Null and strings of one character are returned unchanged.
		if (prop != null && prop.length() > 1) {
			try {
				if (prop.endsWith("/")) {
					prop = prop.substring(0, prop.length() - 1);
				}
				int slash;
				if ((slash = prop.lastIndexOf('/')) >= 0) {
					if (slash < prop.length()) {
						prop = prop.substring(slash + 1);
					}
				}
			} catch (Exception e) {
			
			}
		}
		return prop;
	}

	private final void buildMenu(int type) {
		// Upload mode offers choosing the folder and leaving; attach mode offers picking,
		// clearing, viewing and leaving.
		menu = new Menu(-121);
		if (type == TYPE_UPLOAD) {
			menu.addTextItem(Strings.get(602),
			        ACTION_SELECT_DIR);
			menu.addTextItem(Strings.get(603),
			        101);
		} else if (type == TYPE_ATTACH) {
			menu.addTextItem(Strings.get(604),
			        102);
			menu.addTextItem(Strings.get(630),
			        103);
			menu.addTextItem(Strings.get(605),
			        ACTION_DEFAULT);
			menu.addTextItem(Strings.get(603),
			        101);
		}
	}

	private static long fileSize(String path) {
		try {
			return FileHandle.open(path, 3).size();
		} catch (Exception e) {
		}
		// -1 marks a file that could not be opened or measured.
		return -1L;
	}

	public static boolean paintEntry(Painter g, WebPage p, int pm[],
	        Object entry) {
		Image icon = null;
		Object[] strings = (Object[]) entry;
		String item = (String) strings[0];
		byte[] attr = (byte[]) strings[2];
		int options = Config.colors[250];
		if (attr[0] == ITEM_TYPE_DIR) {
			// A folder with flag 2, the up row, gets icon 27, other folders 26 and files 28.
			int id = StringUtil.hasFlag(attr[1], 2) ? 27
			        : 26;
			icon = Strings.icon(id);
		} else if (attr[0] == ITEM_TYPE_FILE) {
			int id = 28;
			icon = Strings.icon(id);
		}
		return ItemMenu.paintListRow(g, pm, options, null,
		        icon, item, p.isSelected(entry));
	}

	/** Whether the browser's menu is open over it. */
	public final boolean isVisible() {
		// Either the options menu or a popup open over the list counts as visible.
		return (menu != null && menu.open) || (popup != null && popup.open);
	}

	/** Closes the browser's menus (a second menu key press). */
	public final void hide() {
		if (menu != null && menu.open) {
			menu.hide();
		}
		if (popup != null && popup.open) {
			popup.hide();
		}
		display.repaint();
	}

	/** Sets the soft keys for the folder shown: no menu key at the root. */
	public final void refresh() {
		// Soft keys follow isRoot, so the menu key returns once the browser leaves the root.
		setSoftKeys(menuCommand, upCommand);
		display.repaint();
	}
}
