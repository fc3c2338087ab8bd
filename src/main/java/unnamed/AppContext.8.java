package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * 应用主类
 */
public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {

	private WebPage cachedPage = null;
	
	private static boolean started = false;

	public static int initialSelection = -99999;

	public int previousScheme = -1;
	
	public byte state = 0;
	public WebClient webClient = null;
	
	public Display display = null;
	public ItemMenu rootMenu = null;

	private byte actionState = -1;
	
	public byte focusState = -1;
	public Vector items = new Vector(4);
	public static byte styleIndex = (byte)-1;


	private int scrollOffset = 0;
	
	public byte viewMode;
	public static byte pageCount = 0;

	public static byte networkFlag = 0;
	public static int documentBgColor = 16777215; // 0xffffff

	public Vector localPages = null;
	public byte[] buffer = null;

	private static boolean autoRefreshStarted = false;
	
	public Stack pageStack = new Stack();
	
	public static Image[] cachedImages = new Image[25];
	public int scrollX = 0;
	public int scrollY = 0;

	public int[] scrollPosition = new int[2];
	public short documentLength = 0;

	public static long lastClickTime = 0L;
	
	public Command2 cancelCommand;
	public Command2 menuCommand;
	private Command goCommand;
	public Command selectCommand;
	public Command homeCommand;
	public Command pasteCommand;
	public Command copyCommand;
	public Command backCommand;
	public Command exitCommand;
	public Command optionsCommand;
	public Command2 softCommand;
	
	
	public static final int SHADE_LEVELS[] = {0,51,102,153,204};
	public boolean installPending = false;
	public SidebarParamStore paramStore = null;
	public SearchPanel searchPanel;
	private ButtonWidget topLeftButton;
	private ButtonWidget topRightButton;
	private ButtonWidget bottomLeftButton;
	private ButtonWidget bottomRightButton;
	public BottomBar bottomBar;
	private ButtonWidget leftSoftButton;
	private ButtonWidget rightSoftButton;
	public byte bottomBarMode = 2;
	public short contentTop;
	public short pageWidth;
	public short pageHeight;
	public MenuBar menuBar;
	public DeviceChecker deviceChecker = null;
	public Menu challengeMenu = null;
	
	
	
	/**
	 * 根据lpurl从storage中取出一个页面
	 */
	public final WebPage findLocalPage(String cstringbuffer) {
		WebPage cu2 = null;
		if (StringUtil.isEmpty(cstringbuffer))
			return null;
		String cstring = "ext:lp:";
		int i3 = 0;
		if (localPages != null)
			i3 = localPages.size();
		// Entries are Object arrays holding the URL in slot 0 and the page in slot 2; the first
		// entry whose URL is "ext:lp:" plus the argument wins. Returns null when nothing matches.
		for (int i4 = 0; i4 < i3; i4++) {
			Object aobj[] = (Object[]) localPages.elementAt(i4);
			String cstring1;
			if ((cstring1 = (String) aobj[0]).startsWith(cstring)
					&& cstringbuffer.equals(cstring1
							.substring(cstring.length(), cstring1.length()))) {
				PageViewer.display(((WebPage) aobj[2]));
				cu2 = getDrawContext();
				getCurrentPage().applyOption(cu2, i4);
				break;
			}
		}

		return cu2;
	}

	/**
	 * 显示提示信息
	 */
	public final void showInfo() {
		showAlert(Strings.get(429), (Displayable) null);
	}

	/**
	 * 显示历史记录页面
	 */
	private void showHistory() {
		navigate("ext:lp:lp_history", 0);
	}

	/**
	 * 显示帮助页面
	 */
	private void showHelp() {
		navigate("ext:lp:lp_help", 0); 
	}

	public final WebPage createLocalPage(String cstringbuffer) {
		BookmarkEntry ctEntry = null;
		WebPage cu2 = null;
		
		try {
			// "ext:lp:" is 7 characters long; a name without the prefix is used unchanged.
			cstringbuffer = cstringbuffer.startsWith("ext:lp:") ? cstringbuffer.substring(7) : cstringbuffer;
			ctEntry = SidebarParamStore.newEntry();
			Vector vector1 = PageLoader.find(getParamStore().store, cstringbuffer, ctEntry, this);  
			// ctEntry is reassigned so the finally block closes the entry taken from the search
			// result, or nothing when the search found none.
			ctEntry = null;
			if (vector1 != null && vector1.size() > 0)
				ctEntry= (BookmarkEntry)vector1.elementAt(0);
		    if (ctEntry != null){
		    	
		    	WebPage cu3 = WebPage.createWPDirect(2, 4);
		    	
		    	cu3.setUrl("ext:lp:" + cstringbuffer);
		    	
		    	cu3.docFlags |= 4;
		    	
		    	cu3.hideZone(9);
		        cu3.hideZone(14);
		        cu3.hideZone(21);
		        
		    	paramStore.apply(cu3, ctEntry);
		    	cu2 = cu3;
		    	
		    }
			
		} catch (Exception exception) {
			
		} finally {
			StringUtil.closeQuietly(ctEntry);
		}
		// When no stored entry exists, only lp_help and lp_history are generated here; any other
		// name returns an empty page.
		if (cu2 == null) {
			cu2 = WebPage.create();
			// The prefix is added back, so both "lp_help" and "ext:lp:lp_help" reach this branch.
			if ("ext:lp:lp_help".equals("ext:lp:" + cstringbuffer)) {
				cu2.setUrl("ext:lp:lp_help");
				buildHelpPage(cu2);
			} else if ("ext:lp:lp_history".equals("ext:lp:" + cstringbuffer)) {
				cu2.setUrl("ext:lp:lp_history");
				WebPage cu3 = cu2;
				AppContext uct = this;
				try {
				    cu3.markDirty();
				    cu3.addFlag(2);

					cu3.setTitle (Strings.get(43));
					cu3.encoding = styleIndex;
					cu3.hideZone(13);

					uct.getParamStore().fillHistory(cu3);
				} catch (Exception _ex) {
				}
			}
		} 
		return cu2;
	}

	private void buildHelpPage(WebPage cu2) {
		cu2.setTitle(Strings.get(465));
		cu2.startLoad();
		Style ct2 = new Style();
		ct2.set(0, 0x95a6b7, (byte) 17);  
	    ct2.set(38, 2000, (byte) 9);
	    ct2.set(40, 2000, (byte) 9);
	    ct2.set(41, 4000, (byte) 9);
		cu2.addStyle(ct2);
		cu2.popNodeAgain();

		Style ct3 = new Style();
		ct3.set(4, 0xffffff, (byte) 17);
		cu2.addStyle(ct3);

		cu2.addText(Strings.get(450));
		cu2.popNode();
		
		String cstring = Strings.get(453);
	    if (StringUtil.notEmpty(cstring)) {
		    // The separator is the two characters backslash and n, not a newline; each piece is
		    // followed by a break.
		    String ac1[] = StringUtil.split(cstring, "\\n");
		    for (int j = 0; j < ac1.length; j++) {
		    	cu2.addText(ac1[j]);
		    	cu2.pushBd(); 
		    }
	    }

	    cu2.addLink(Strings.get(455), null);
	    cu2.addText(Strings.get(454));
	    cu2.closeNodeRange();
	    
		cu2.addStyle(ct2);
		cu2.popNodeAgain();

		cu2.addStyle(ct3);
		cu2.addText(Strings.get(452));
		cu2.popNode();
		
		cu2.addText(Strings.get(456));
		cu2.addLink(Strings.get(457), null);
		cu2.addText(Strings.get(457));
		cu2.closeNodeRange();
		cu2.pushBd();
		cu2.addText(Strings.get(458));
		cu2.addLink(Strings.get(459), null);
		cu2.addText(Strings.get(459));
		cu2.closeNodeRange();
		cu2.pushBd();
		cu2.addText(Strings.get(460));
		cu2.addLink(Strings.get(462), null);
		cu2.addText(Strings.get(461));
		cu2.closeNodeRange();
		cu2.pushBd();
		cu2.addText(Strings.get(463));
		cu2.pushBd();
		cu2.addText(Strings.get(464));
		SidebarParamStore.appendInfo(cu2, "ver_info");
		cu2.stopLoad();
	}

	private final void handleDownloadInfo(Object aobj[]) {

		String s3[] = (String[]) aobj[5];
		String s4[] = (String[]) aobj[6];
		try {
			String s2 = PageNavigator.lookupMapped(s3, s4, "ext:num");
			String s = PageNavigator.lookupMapped(s3, s4, "txt");
			String s5 = PageNavigator.lookupMapped(s3, s4, "url");
			AppContext uct = this;
			// The static fields are set before the thread starts, so the thread sees these values.
			StringUtil.number = s2;
			StringUtil.text = s;
			new TickThread(10, uct).start();
			// A non-empty "url" entry navigates there; otherwise event 12 is dispatched instead.
			if (StringUtil.notEmpty(s5)) {
				navigate(s5, 0);
				return;
			}
			this.dispatchEvent((byte) 12);
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private final void initTabs() {
		// Steps to the next scheme and wraps around, e.g. scheme 3 of 4 becomes 0; 31 sets all
		// five flag bits of applyColorScheme.
		applyColorScheme((Config.colorScheme + 1) % Strings.count(), 31);
	}

	/**
	 * 检测定时刷新
	 */
	public final boolean checkTimedRefresh(int i2) {
		
	     boolean flag = false;
	        // Zero forces a manual refresh at once and leaves the timer alone.
	        if (i2 == 0)
	        {
	            startTask("t:cp:", 0, 12, getCurrentPage());
	            return true;
	        }
	        // The automatic refresh fires at most once, since nothing here clears
	        // autoRefreshStarted. A built-in interval of 0 disables it; the custom interval has no
	        // such check. Example: interval 60000 ms and 61000 ms elapsed triggers it.
	        if (!autoRefreshStarted)
	        {
	            long l1 = System.currentTimeMillis() - Config.lastRefreshTime;
	            if (!Config.useCustomInterval && l1 > Config.refreshInterval && Config.refreshInterval != 0L
	                    || Config.useCustomInterval && l1 > Config.customRefreshInterval)
	            {
	                Config.lastRefreshTime = System.currentTimeMillis();
	                autoRefreshStarted = true;
	                flag = true;
	                startTask("t:acp:", 0, 12, getCurrentPage());
	            }
	        }
	        
	    return flag;
	}

	private void clearIconCache() {
		for (int i2 = 0; i2 < cachedImages.length; i2++)
			cachedImages[i2] = null;

		scrollY = 0;
		scrollX = 0;
		scrollPosition[0] = 0;
		scrollPosition[1] = 0;
	}

	private final void reloadSettings(boolean flag) {
		// The scheme is read before the reset so the palette is reapplied, with a cache trim, only
		// when the reset changed it.
		byte byte0 = Config.colorScheme;
		if (flag) {
			Config.reset((byte) 0);
			Config.reset((byte) 3);
			Config.reset((byte) 5);
			
			// Stored settings are wiped and then reloaded and saved, so defaults are written back
			// to storage.
			Config.storage().clear();
			Config.load();
			Config.save();
			
			clearIconCache();
		} else {
			clearIconCache();
			Config.resetDefaults();
		}
		if (byte0 != Config.colorScheme)
			applyColorScheme(Config.colorScheme, 4);

		initEvents();
		updateLayout();

		DeviceChecker.check();
		StringUtil.clearState();
		Config.persist();
	}

	/**
	 * 显示收藏夹
	 */
	private final void showFavorites() {
		String s = "lp_favor";
		AppContext uct = this;
		WebPage cu2;
		if ((cu2 = findLocalPage(s)) != null) {
			uct.getCurrentPage().addItem(cu2);
			uct.requestRedraw(2359418);
		}
	}

	private final void setColorIndex(int i2) {
		Config.sizeIndex = (byte) i2;
		Config.persist();
		initEvents();
		requestRedraw(2359418);
	}

	
	public static void drawTiled(Painter cu2, int i2, int i3, int i4, int i5) {
		if(Config.grayLevel > 0 && DeviceInfo.supportsImages() && DeviceInfo.supportsAlpha()){
			// grayLevel indexes SHADE_LEVELS, so it must stay within 0..4; level 2 gives alpha
			// 102, and level 0 draws nothing.
			int alpha = SHADE_LEVELS[Config.grayLevel];
			drawTiled(cu2,i2,i3,i4,i5,alpha);
			}
	}
	
	/**
	 * 用半透明图块平铺填充指定区域
	 */
	public static void drawTiled(Painter cu2, int i2, int i3, int i4, int i5,
			int alpha) {
		if (!DeviceInfo.supportsImages() || !DeviceInfo.supportsAlpha())   
			return;
		// The tile is built once and then reused, so later calls with a different alpha still draw
		// the first tint until clearIconCache() empties slot 20.
		if (cachedImages[20] == null) {
			try {
				int j2 = 1 + 15;
			    int l2 = 1 + 15;
				
				Image image = Image.createImage(j2, l2);
				
				Graphics graphics = image.getGraphics();
				
				graphics.setColor(0);
				graphics.fillRect(0, 0, j2, l2);
				
				cachedImages[20] = StringUtil.tintImage(alpha, image);
				
			} catch (Exception exception) {
			}

		}
		cu2.save();
		cu2.clipRect(i2, i3, i4, i5);
		int i6 = cachedImages[20].getWidth();
		int i7 = cachedImages[20].getHeight();
		// The loop steps by whole tiles, so the last row and column can overhang the area; the
		// clip set above trims them, and restore() drops that clip again.
		for (int j3 = i2; j3 < i2 + i4; j3 += i6) {
			for (int i8 = i3; i8 < i3 + i5; i8 += i7)
				cu2.drawImage(cachedImages[20], j3, i8, 20);

		}

		cu2.restore();
	}

	public final int applyColorScheme(int i, int j2) {
		int i2 = Strings.indexOf(i);
		
		if (i2 >= 0) {
			// Bit 1 stores the new scheme and remembers the old one; bits 2, 4, 8 and 16 clear
			// icons, trim the memory cache, redraw and reset the palette. A negative index from
			// Strings.indexOf skips everything and is returned as is.
			if ((j2 & 1) == 1 && Config.colorScheme != i2) {
				previousScheme = Config.colorScheme;
				Config.colorScheme = (byte) i2;
				Config.persist();
			}
			
			Config.setPalette(Config.paletteId);

			String s = "color:#" + Integer.toHexString(Config.palette[142])
					+ ";";
			

			if (StringUtil.hasFlag(j2, 2))
				clearIconCache();
			if (StringUtil.hasFlag(j2, 4))
				MemoryCache.trim(2, null);
			if (StringUtil.hasFlag(j2, 8))
				requestRedraw(2359418);
			     
			if (StringUtil.hasFlag(j2, 16))
				Config.resetPalette();
			
			NativeInput.getInstance().flush();
			AppContext uct = this;
			
			int i3 = StringUtil.withAlpha(Config.palette[422], 671088640);
			int j3 = StringUtil.withAlpha(Config.palette[422], 16777216);    
			int k3 = StringUtil.withAlpha(Config.palette[418], 1677721600);
			if (uct.topLeftButton != null) {
				uct.topLeftButton.color = i3;
				uct.topLeftButton.shade = k3;
			}
			if (uct.topRightButton != null) {
				uct.topRightButton.color = i3;
				uct.topRightButton.shade = k3;
			}
			if (uct.bottomLeftButton != null) {
				uct.bottomLeftButton.color = i3;
				uct.bottomLeftButton.shade = k3;
			}
			if (uct.bottomRightButton != null) {
				uct.bottomRightButton.color = i3;
				uct.bottomRightButton.shade = k3;
			}
			if (uct.leftSoftButton != null) {
				uct.leftSoftButton.color = j3;
				uct.leftSoftButton.shade = k3;
			}
			if (uct.rightSoftButton != null) {
				uct.rightSoftButton.color = j3;
				uct.rightSoftButton.shade = k3;
			}
		}

		return i2;
	}

	public final int applyColorSchemeAll(int i2) {
		return applyColorScheme(i2, 31);
	}

	private final void promptInstall(ItemMenu menu) {
		
		 if(!DeviceChecker.isEnabled() || menu.isLocked())
			 return;
		
		    Menu auschoice;
		   
			    DeviceChecker.register((auschoice = new Menu(-125)));

	    	    // The popup is centered on the width of a fixed sample label and placed 5 pixels
	    	    // above the menu bar's height.
	    	    int j3 = (pageWidth - StringUtil.textWidth(styleIndex,"1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd"))/2;
	            int k3 = menuBar.getHeight()-5;
	    	    showPopup(auschoice, j3,k3);
	    	    requestRedraw(2359418); 

	}
	
	
	public static boolean isInstallable(String cstring) {
		// The match is case-insensitive and anywhere in the string, so "app.jar?x=1" and
		// "a.jad.txt" both count.
		String acstring[] = { ".jar", ".jad" };
		for (int j2 = 0; !StringUtil.isEmpty(cstring) && j2 < acstring.length; j2++)
			if (cstring.toLowerCase().indexOf(acstring[j2]) != -1)
				return true;

		return false;
	}

	private static boolean isDescriptorType(String cstring) {
		String cstring1 = cstring;
		if (StringUtil.notEmpty(cstring)) {
			// The whole type must equal one of the two MIME types, ignoring case; a value with
			// parameters such as "; charset" does not match.
			if (cstring1.toLowerCase().equals(
					"text/vnd.sun.j2me.app-descriptor")
					|| cstring1.toLowerCase().equals(
							"application/java-archive"))
				return true;
		}
		return false;
	}

	public static String sanitizeFileName(String cstringbuffer) {
		if (DeviceInfo.supportsDotRename())
	        if(isInstallable(cstringbuffer))
			{
		      try {
		    	  // Every dot is replaced, e.g. "game.jar" becomes "game_jar", only on devices
		    	  // that report dot renaming and only for installable names.
		    	  cstringbuffer = cstringbuffer.replace('.','_');   
		      } catch (Exception exception) {
		      }
		      return cstringbuffer;
	        }
		return cstringbuffer;
	}

	
	public final void reloadCurrent() {
		pushPage(2, 0);
	}

	/**
	 * 生成下载页面
	 */
	private void buildDownloadPage(byte abyte0[],
			byte abyte1[], String cstring, String cstring1, Command2 command2,
			Command2 command3,
			boolean flag, Object obj) {

		WebPage cu2 = WebPage.create();
		cu2.keepAlive = true;
		cu2.addFlag(7);
		try {
			ItemMenu v1 = getCurrentPage();
			openPageWith(cu2, command2, command3, null, obj).parent = v1;
		} catch (Exception exception) {
		}

		WebPage cu4;
		cu4 = cu2;
		AppContext uct = this;
		try {
			cu4.url = cstring1;
			cu4.encoding = styleIndex;
			cu4.startLoad();              
			cu4.popNodeAgain();  
			cu4.setTitleBytes(abyte0);   
		         Style ct = new Style();                                                                       
		         ct.set(25, 8000, (byte) 9);
		         ct.set(23, 8000, (byte) 9);  
		         ct.set(22, 5000, (byte) 9);
		         ct.set(24, 9000, (byte) 9);
		         cu4.addStyle(ct);
		         cu4.popNodeAgain();
		         cu4.addText(Strings.get(609));
		         // The "dwfn" field holds the file name that trySaveDownload and saveDownload read
		         // back; it accepts up to 1024 characters and is four pixels taller than the font.
		         byte abyte7[] = StringUtil.toBytes("dwfn");
		         int	j2 = StringUtil.sizeOf(styleIndex)
					 + 4;
		         cu4.addField(0, abyte7, null, abyte1, uct.pageWidth, j2, 1024, 1, 0, false, false, false, false);
		         cu4.popNode();
		         cu4.addStyle(ct);
		         cu4.popNodeAgain();
		         cu4.addText(Strings.get(611));
		         int k2 = cu4.addElement(StringUtil.toBytes(cstring1), 1, 0, null, null);
	
		         byte abyte8[] = StringUtil.toBytes("dwurl");
		         // A bare "/" is shown as a fixed string instead of the path.
		         byte abyte9[] = StringUtil.toBytes("/".equals(cstring)? Strings.get(612): cstring); 
		    	 cu4.addFormItem(k2, abyte8, abyte8, abyte9, abyte9, null, -1, uct.pageWidth, j2, 2, 0);
	
		     
		     cu4.popNode();
		     Style ct6 = new Style();
	         ct6.set(4, 0x8097b3, (byte) 17);
	         ct6.set(25, 8000, (byte) 9);
	         ct6.set(23, 8000, (byte) 9);
		     cu4.addStyle(ct6);
		     cu4.pushBd();
		     cu4.addText(Strings.get(632));
		     cu4.pushBd();
		     
		     if(flag){
		         cu4.addStyle(ct6);
		         cu4.addText(StringUtil.concat(Strings.get(619), Strings.get(620)));
		         cu4.pushBd();
		     }
		     
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(636));
		     cu4.pushBd();
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(633));
		     cu4.pushBd();
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(634));
		     cu4.pushBd();
		     cu4.addStyle(ct6);
		     cu4.addText(Strings.get(635));
		     cu4.pushBd();
		     cu4.finishNodes();
		     cu4.stopLoad();
		} catch (Exception exception) {
		}
	}

	public final void onPageAction(WebPage cu2) {
		if (cu2.url.equals("ext:pagesave")) {
			pushPage(1, 1);
			return;
		}
		pushPage(1, 0);
	}

	/**
	 * 保存当前下载
	 */
	private final void saveCurrentPage() {
		
		WebPage cu2 = getCurrentPage().getCurrentItem();
		
		try {
			if (trySaveDownload(getCurrentPage().userData, cu2)) {
				closePage();
				showPage(2);
				DownloadPage.instance.clearFinished();
			}
			return;
		} catch (Exception exception) {
			// Only a plain Exception whose message is exactly "exist" matches, because toString()
			// yields the class name, ": " and the message; a subclass or another message falls
			// through to the generic save error.
			if (exception.toString().trim().equals("java.lang.Exception: exist")) {
				showAlert(Strings.get(616), (Displayable) null);
				return;
			}
			showSaveError();
			return;
		}
	}
	
	
	
	public final void showSaveError(){
		showChoicesTitled(Strings.get(617),           
				new String[]{Strings.get(614), Strings.get(615)});
		requestRedraw(2359418);
	}
	

	private boolean trySaveDownload(Object globalParam, WebPage cu2) {
		showPage(1);

		DownloadPage downloadpage = DownloadPage.instance;
		if (downloadpage != null) {
			if (globalParam instanceof String[]) {
				if (cu2 != null) {
					String as[][] = cu2.nodeStore.getEntries();
					globalParam = withFileName(PageNavigator.lookupMapped(as[0], as[1], "dwfn"), globalParam);
				}
				DownloadPage.addTask((String[]) globalParam,
						DownloadPage.downloadDir, (byte) 0);
				return true;
			}
			// Each entry is queued only if its form field "file"+k is non-empty. Failures do not
			// stop the loop; only the first exception is kept for the message, and the result is
			// true whenever any entry was queued, even if another failed.
			if (globalParam instanceof String[][] && cu2 != null) {
				// 多文件下载：逐个保存已填写文件名的条目
				String saveRoutine[][]=cu2.nodeStore.getEntries();
				boolean flag1=false;
				Exception exception = null;
				for (int k2 = 0; k2 < ((String[][]) globalParam).length; k2++) { 
					try {
							if (!PageNavigator.lookupMapped(saveRoutine[0], saveRoutine[1], StringUtil.concat("file",
									(new StringBuffer()).append("").append(k2).toString())).equals("")) {
							DownloadPage.addTask(((String[][]) globalParam)[k2], 
									DownloadPage.downloadDir, (byte) 0);
							flag1 = true;
						}
					} catch (Exception exception1) {
						if (exception == null)
							exception = exception1;
					}
				}

				if (exception != null) {
					if (exception.toString().trim().equals(
							"java.lang.Exception: exist")) {
						String s1 = Strings.get(381);
						globalParam = null;
						showAlert(s1, (Displayable) null);
					} else {
						showSaveError();
					}
				} else if (!flag1) {
					String s2 = Strings.get(382);
					globalParam = null;
					showAlert(s2, (Displayable) null);
				}
				return flag1;
			}
			return false;
		}
		return false;
	}
	/**
	 * 随着文件SAVE指令增加文件名
	 * @param fname
	 * @param dwParams
	 * @return
	 */
	private static Object withFileName(String fname,Object dwParams){
		Object ret=dwParams;
		// An empty or missing name leaves the parameters unchanged.
		if(fname==null || fname.length()<=0) return ret;
	        String []dparam=(String[])dwParams;
	       if(dparam.length<3)  return ret;
    
	        try {
              // Slot 3 of the caller's array is overwritten, so the same parameter array handed to
              // addTask carries the edited file name.
              if(dparam[3]!=fname)   dparam[3]=fname;
		 } catch (Exception e) {
		}
		return dwParams;
	}
	
	
	/**
	 * 关掉当前的页面
	 */
	public final void closePage() {
		refreshLayout();
		requestRedraw(2359418); 
		if (getCurrentPage() != null) {
			// Both fields are cleared so the closed page no longer keeps download parameters or
			// data.
			getCurrentPage().userData = null;
			getCurrentPage().data = null;
		}
		DeviceInfo.resetSession();
	}
	/**
	 * 把当前页面的数据保存到下载目录
	 */
	private final void saveDownload() {

		String as[][] = getCurrentPage().getCurrentItem().nodeStore.getEntries();
		String cstring1;
		
		cstring1 = PageNavigator.lookupMapped(as[0], as[1], 
				  "dwfn");
		
			DownloadPage downloadpage = new DownloadPage(this);
			// The bytes written come from the parent page's data, under the name typed into the
			// "dwfn" field.
			byte abyte2[] = getCurrentPage().parent.data;
			int length = abyte2.length;
			
			downloadpage.writeFile(DownloadPage.downloadDir, cstring1, abyte2);
			
			DownloadPage.instance.registerFile(DownloadPage.downloadDir, cstring1, length, (byte) 0);
	}

	
	/**
	 * 显示网址输入框
	 */
	private final void showUrlInput() {

		// Constraint 4 is TextField.URL; the maximum size is the device limit, capped by the value
		// 512.
		int j3 = DeviceInfo.get().limit(512);
		TextBox textbox = new TextBox(Strings.get(656),"",
				  j3, 4);
		textbox.addCommand(goCommand);
		textbox.addCommand(backCommand);
		textbox.addCommand(pasteCommand);
		textbox.addCommand(copyCommand);
		textbox.addCommand(homeCommand);

		textbox.setCommandListener(this);

		display.setCurrent(textbox);
		
	}

	/**
	 * @param cstring the download url
	 */
	private final boolean showInstallPage(String cstring) {
		WebPage cu2 = WebPage.create();
		String as[] = new String[7];
		as[0] = cstring;
		as[1] = null;
		as[2] = null;
		as[3] = null;
		as[4] = null;
		as[5] = null;
		as[6] = null;
		buildDownloadOptions(cu2, StringUtil.buildParams(as[0], as[1], as[2], as[3],
				as[4], as[5], as[6]), (byte) 1);
		addPage((byte) 2, cu2, (byte) 0);
		return true;
	}

	public final void openDownload(ItemMenu cv2, String string[]) {
		processDownload(cv2, string);
	}

	private void processDownload(ItemMenu cv2, String as[]) {
		try {
			ItemMenu menu = cv2 == null ? getCurrentPage() : cv2;
			String as2[] = new String[7];

			// Copying into a fresh 7-slot array pads shorter inputs with null; more than 7 fields
			// throws, and the catch below drops the request silently.
			System.arraycopy(as, 0, as2, 0, as.length);
			String as3[];
			// Names ending in ".uct" are queued directly as task type 3. installPending lets only
			// one such task be queued; a display mode of 5 or more refuses it.
			if ((as3 = StringUtil.buildParams(as2[0], as2[1], as2[2], as2[3], as2[4], as2[5], as2[6]))[3] != null
					&& as3[3].endsWith(".uct")) {
				String s7ace;
				if (Config.getDisplayMode() >= 5) {
					s7ace = StringUtil.join(Strings.get(112), ",", Strings.get(49));
				} else if (installPending) {
					s7ace = Strings.get(50);
				} else {
					installPending = true;
					DownloadPage.addTask(as3, null, (byte) 3);
					s7ace = Strings.get(53);
					DownloadPage.instance.clearFinished();
				}
				WebClient.screen.showAlert(s7ace, (Displayable) null);
			} else {
				WebPage cu2 = WebPage.create();
				buildDownloadOptions(cu2, as3, (byte) 0);
				menu.addItem(cu2);
			}
				
			requestRedraw(2359418);
			return;
		} catch (Exception exception) {
			return;
		}

	}
	
	
	private void buildDownloadOptions(WebPage cu2, String as[], byte byte0) {
		try {
			String s2 = as[3];
			String cstring;
			WebPage cu3 = cu2;
			// ff collects the bits passed to drawHelp: 3 for installable files, 5 otherwise, plus
			// 0x20 for the WAP install link or 8 for the plain download link.
			short ff = 3;
			cu3.startLoad();
			cu3.popNodeAgain();
			cu3.setTitle(Strings.get(89));

			cu3.addText(" ");

			Style ct = new Style();
			ct.set(10, 0x26, (byte) 16);
			cu3.addStyle(ct);
			String cstring2 = Strings.get(103);
			cu3.addText(StringUtil.concat(cstring2, ": "));
			cu3.addText(s2);
			
			cu3.pushBd();

			if (isInstallable(as[0]) || isDescriptorType(as[5])) {
				cstring = Strings.get(104);
				ff = 3;
			} else {

				cstring = Strings.get(105);
				ff = 5;
			}
			cu3.addText("  ");
			
			if ((isInstallable(as[0]) || isDescriptorType(as[5]))
			&& DeviceInfo.supportsWap()) {
                cu3.addLink(StringUtil.join("ext:dwbywap:", "||", as[0]), null);
				cstring = StringUtil.concat(cstring,Strings.get(115)); 
			} else {
			  	// Both branches add the same link; only the label gets the extra text.
			  	cu3.addLink(StringUtil.join("ext:dwbywap:", "||", as[0]), null);  
			}
			cu3.addText(cstring);
			cu3.closeNodeRange();
			

			cu3.pushBd();
			if (DeviceInfo.supportsDownloadMenu()) {
				
				cstring = Strings.get(106);
				
				cu3.addText("  ");
                 if(DeviceInfo.supportsWap() && (isInstallable(as[0]) || isDescriptorType(as[5]))){
                	 ff|= 0x20;
				     cu3.addLink(encodeDownloadParams("ext:add_dl/", as), null);
				     cu3.addText(StringUtil.concat(cstring,Strings.get(116)));
				     cu3.closeNodeRange();
					
				}else{
					cu3.addLink(encodeDownloadParams("ext:add_dl/", as), null);
					cu3.addText(cstring);
					cu3.closeNodeRange();
					ff|=8;
				}
				
				cu3.pushBd();
			
			}
			
			// Byte 0 adds a back link; showInstallPage passes 1, so its page has none.
			if(byte0 == 0){
				cstring = Strings.get(107);
				cu3.addText("  ");
				cu3.addLink("ext:back", null);
				cu3.addText(cstring);
				cu3.closeNodeRange();
			}
			getParamStore();
   		    SidebarParamStore.drawHelp(cu3, ff);
			
			cu3.finishNodes();
			cu3.stopLoad();
			return;

		} catch (Exception exception) {
			return;
		}
	}
	

	public static String encodeDownloadParams(String cstring, String as[]) {
		if (as == null)
			return null;
		StringBuffer stringbuffer = new StringBuffer(1 + (as.length << 1));
		stringbuffer.append(cstring);
		// Fields are joined with "||" after the prefix, so the field encoding must keep "||" from
		// appearing inside a field.
		for (int j2 = 0; j2 < as.length; j2++) {
			stringbuffer.append(StringUtil.encodeField(as[j2])).append(
					j2 != as.length - 1 ? "||" : "");
		}

		return stringbuffer.toString();
	}

	private static String[] parseDownloadParams(String cstring) {
		// The prefix is cut by length without checking it is there.
		return StringUtil.split(cstring.substring("ext:add_dl/"
				.length()), "||");
	}

	private void openUcDownload(ItemMenu cv2, String cstring) {
		if (StringUtil.isEmpty(cstring))
			return;
		String s2 = null;
		try {
			// A string shorter than the prefix throws here, leaving s2 null so the method returns.
			s2 = cstring.substring("ext:uc_dw:".length());
		} catch (Exception exception) {
		}
		if (StringUtil.isEmpty(s2))
			return;

		String as[];
		if ((as = parseMenuItem(s2)) == null) {
			return;
		} else {
			processDownload(cv2, as);
			return;
		}
	}
			
}
