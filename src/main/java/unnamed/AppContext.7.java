package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

// This file is one section of the AppContext class. It handles special URL schemes
// (ext:, u:, tel:, rtsp:, sms:) and routes each one to the matching page, download,
// popup or settings action.
// Members used here without a declaration are declared in other sections.
public final class AppContext extends BaseScreen2 implements MenuHost, CommandListener {
    public static int NO_INDEX = -99999;

    public int direction = -1;

    public byte target = 0;

    public WebClient webClient = null;

    public Display display = null;

    public ItemMenu currentPage2 = null;

    private byte lastMode = -1;

    public byte state = -1;

    public Vector history = new Vector(4);

    public byte backgroundState;

    public static byte layoutMode = 0;

    public static byte phase = 0;

    public static byte orientation = 0;

    public static boolean enabled2 = true;

    public Command2 position2;

    public Command2 cmdNext;

    public Command backCommand;

    public static boolean flagA = false;

    public static String locale = "en-us";

    public short pageHeight;

    public MenuBar bottomBar2;

    public DeviceChecker dialog = null;

    private static boolean busy2 = false;

    /**
     * Routes one navigation request before normal loading. request holds the url at 0, post data
     * at 3, field names at 5, field values at 6 and an int[] at 9 whose slot 0 is the open mode
     * and slot 1 the link kind. context holds the menu at 0, the page at 1 and an int[] status at
     * 2. Returns true when the url was consumed here, false when the caller should load it as
     * usual.
     */
    public final boolean handleUrlCommand(Object[] request, Object[] context) {
        String url = (String)request[0];
        String postData = (String)request[3];
        String[] fieldNames = (String[])request[5];
        int[] flags = (int[])request[9];
        int openMode = flags[0];
        int linkKind = flags[1];
        int[] status = (int[])context[2];
        ItemMenu menu = (ItemMenu)context[0];
        int statusCode = status[0];
        WebPage page = (WebPage)context[1];
        // Urls that StringUtil.isNavigable rejects are swallowed, not loaded.
        if(!StringUtil.isNavigable(url)) {
            return true;
        } else if(this.handleTelUrl(url)) {
            return true;
        } else if(this.handleRtspUrl(url)) {
            return true;
        } else if(this.handleSmsUrl(url)) {
            return true;
        } else if(linkKind != 2 && this.runPageCommand(openMode, url, menu)) {
            return true;
        } else if(url != null && url.startsWith("u:")) {
            String[] names = null;
            String[] values = null;
            if(url.equals("u:bsc")) {
                names = new String[]{"command"};
                values = new String[]{"favo_fn"};
            } else if(url.equals("u:bsd")) {
                names = new String[]{"command"};
                values = new String[]{"downloadfavo_fn"};
            } else if(url.equals("u:bsu")) {
                // The fields are command, protocol, then one per exported entry: favoData for the
                // first, then favoData2, favoData3 and so on. With 3 entries the arrays hold 5
                // fields, and the loop fills slots 3 and 4 with favoData2 = exported[1] and
                // favoData3 = exported[2].
                String[] exported = BookmarkScreen.exportBookmarks();
                names = new String[exported.length + 2];
                values = new String[exported.length + 2];
                names[0] = "command";
                values[0] = "uploadfavo_fn";
                names[1] = "protocol";
                values[1] = "20091212";
                names[2] = "favoData";
                values[2] = exported[0];
                for(int index = 3; index <= exported.length + 1; ++index) {
                    names[index] = new StringBuffer().append("favoData").append(index - 1).toString();
                    values[index] = exported[index - 2];
                }
            } else if(url.equals("u:cc")) {
                names = new String[]{"command"};
                values = new String[]{"delck"};
            }

            if(names != null && values != null) {
                request[5] = names;
                request[6] = values;
                request[0] = "";
                flags[0] = 0;
                this.sendRequest(request, context);
            }

            return true;
        } else if(url != null && url.startsWith("ext:") && statusCode != -2) {
            // Branches that only rewrite request[0], and possibly the open mode, fall through to
            // the single sendRequest at the end of this block. All other branches return on their
            // own.
            if("ext:bmk".equals(url)) {
                this.dispatchEvent((byte)4);
            } else {
                if("ext:shortcut_key".equals(url)) {
                    // Rewritten to the help page with its key anchor and sent below.
                    request[0] = "ext:lp:lp_help#key";
                } else {
                    if("ext:sms".equals(url)) {
                        this.handleEvent((byte)43, (byte)-1, request);
                        return true;
                    }

                    if("ext:startpage".equals(url)) {
                        this.pushPage();
                        return true;
                    }

                    if("ext:back".equals(url)) {
                        this.dispatchEvent((byte)12);
                        return true;
                    }

                    if("ext:upload_favo".equals(url)) {
                        // Reissued as the u:bsu upload command by the sendRequest below.
                        request[0] = "u:bsu";
                    } else {
                        if("ext:dwsave".equals(url)) {
                            this.handleEvent((byte)103, (byte)-1, page);
                            return true;
                        }

                        if("ext:ds".equals(url)) {
                            this.handleEvent((byte)105, (byte)-1, page);
                            return true;
                        }

                        if("ext:pagesave".equals(url)) {
                            this.handleEvent((byte)108, (byte)-1, page);
                            return true;
                        }

                        // The file name is the first "||"-separated piece after the first "||".
                        // For "ext:dwbywap:x||a.jar||y" it is "a.jar".
                        if(url.startsWith("ext:dwbywap:")) {
                            String[] fileNames = new String[1];
                            fileNames[0] = StringUtil.split(url.substring(url.indexOf("||") + "||".length()), "||")[0];
                            this.showChoiceSoftkeys(new String[]{Strings.get(400)}, new Command2(Strings.get(69), (short)-98, fileNames),
                                    new Command2(Strings.get(107), (short)24));
                            return true;
                        }

                        if(url.startsWith("ext:add_dl/")) {
                            this.runAction(menu, this.parseDownloadParams(url), (byte)0);
                            return true;
                        }

                        if(url.startsWith("ext:uc_dw:")) {
                            this.openUcDownload(this.getCurrentPage(), url);
                            return true;
                        }

                        if(url.startsWith("ext:uc_dw_batch:")) {
                            this.handleBatchDownload(this.getCurrentPage(), url);
                            return true;
                        }

                        if(url.equals("ext:refresh")) {
                            this.loadCurrentPage();
                            return true;
                        }

                        if(url.equals("ext:close_window")) {
                            this.refreshLayout();
                            this.invalidateView();
                            return true;
                        }

                        // One colon after the prefix is dropped, so "ext:web_share:abc" and
                        // "ext:web_shareabc" both pass "abc".
                        if(url != null && url.startsWith("ext:web_share")) {
                            String shared = url.substring("ext:web_share".length());
                            if(shared.startsWith(":")) {
                                shared = shared.substring(1);
                            }

                            this.handleEvent((byte)31, (byte)-128, shared);
                            return true;
                        }

                        if(url.equals("ext:manager_theme")) {
                            this.refreshLayout();
                            this.dispatchEvent((byte)6);
                            return true;
                        }

                        if(url.equals("ext:clear_history")) {
                            this.refreshLayout();
                            this.dispatchEvent((byte)34);
                            return true;
                        }

                        if(url.equals("ext:clear_data")) {
                            this.dispatchEvent((byte)34);
                            return true;
                        }

                        if(url.equals("ext:reset_default")) {
                            this.dispatchEvent((byte)46);
                            return true;
                        }

                        if(url.equals("ext:feed_back")) {
                            this.refreshLayout();
                            this.setDirtyFlags(2359418);
                            this.dispatchEvent((byte)95);
                            return true;
                        }

                        if(url.equals("ext:help_page")) {
                            this.refreshLayout();
                            this.dispatchEvent((byte)7);
                            return true;
                        }

                        if(url == null) {
                            return true;
                        }

                        // Open mode 1 is used here and for ext:as:, 0 elsewhere. executeCommand
                        // pairs 1 with Config.autoFollowAbsolute and 0 with
                        // Config.autoFollowDirect.
                        if(url.startsWith("ext:a:")) {
                            request[0] = url.substring("ext:a:".length());
                            flags[0] = 1;
                        } else {
                            if(url.startsWith("ext:play:")) {
                                this.openExternalOrPrompt(url.substring("ext:play:".length()));
                                return true;
                            }

                            // The inner url is sent with open mode 0, except that a nested
                            // ext:play: target is opened directly.
                            if(url.startsWith("ext:e:")) {
                                int prefixLength = "ext:e:".length();
                                request[0] = url.substring(prefixLength);
                                if(url.substring(prefixLength).startsWith("ext:play:")) {
                                    this.openExternalOrPrompt(url.substring(prefixLength).substring("ext:play:".length()));
                                    return true;
                                }

                                flags[0] = 0;
                            } else if(url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                                int absolute = url.startsWith("ext:as:")?1:0;
                                int prefixLength = (absolute == 1?"ext:as:":"ext:es:").length();
                                int colonIndex = url.indexOf(58, prefixLength);
                                String tag = url.substring(prefixLength, colonIndex);
                                String destination = url.substring(colonIndex + 1, url.length());
                                CardContext.track((Object)tag, 1);
                                request[0] = destination;
                                flags[0] = absolute == 1?1:0;
                            } else if(url.startsWith("ext:asb:")) {
                                int prefixLength = "ext:asb:".length();
                                flags[0] = 0;
                                // Sent under the t:asb: scheme with the same remainder.
                                request[0] = new StringBuffer().append("t:asb:").append(url.substring(prefixLength)).toString();
                            } else {
                                if(url.startsWith("ext:lp:")) {
                                    // The page name is the text before '#'. For
                                    // "ext:lp:lp_help#key" it is "lp_help", with the '#' at index
                                    // 7.
                                    String rest = url.substring("ext:lp:".length(), url.length());
                                    int hashIndex = rest.indexOf(35);
                                    String pageName = hashIndex == -1?rest:rest.substring(0, hashIndex);
                                    WebPage localPage = null;
                                    ItemMenu pageMenu = menu != null?menu:this.getCurrentPage();
                                    // A local page is found or created unless two things hold: the
                                    // current item already shows this ext:lp: page, and the url
                                    // has an anchor after a nonempty name. In that case the
                                    // current page is kept and only the anchor request goes out.
                                    if(pageName == null || !(new StringBuffer().append("ext:lp:").append(pageName).toString()).equals(pageMenu.getCurrentItem().url) || hashIndex <= 0) {
                                        localPage = this.findLocalPage(pageName);
                                        if(localPage == null) {
                                            localPage = this.createLocalPage(pageName);
                                        }
                                    }

                                    if(localPage != null) {
                                        pageMenu.addItem(localPage);
                                    }

                                    // The anchored url is resent with status -2 so that it skips
                                    // the ext: block on its way through.
                                    if(hashIndex > 0) {
                                        flags[0] = 0;
                                        status[0] = -2;
                                        this.sendRequest(request, context);
                                    }

                                    // localPage is null here when the current page was kept.
                                    pageMenu.openSlide(localPage);
                                    this.invalidateView();
                                    return true;
                                }

                                if(url.startsWith("ext:cp:")) {
                                    this.addToHistory(url.substring("ext:cp:".length(), url.length()), this);
                                    return true;
                                }

                                // The exact "ext:sms" url was handled above, so this url has at
                                // least 8 characters, and the separator after "ext:sms" is
                                // skipped. The pipe-separated fields are reordered: the first goes
                                // to slot 1, the second to slot 0 and the third to slot 2. Missing
                                // fields become "". "ext:sms:123|hi" gives {"hi", "123", ""}.
                                if(url.startsWith("ext:sms")) {
                                    String smsData = url.substring(8);
                                    String[] smsFields = new String[3];
                                    String[] parts = StringUtil.split(smsData, "|");
                                    smsFields[1] = parts.length > 0 && parts[0] != null?parts[0]:"";
                                    smsFields[0] = parts.length > 1 && parts[1] != null?parts[1]:"";
                                    smsFields[2] = parts.length > 2 && parts[2] != null?parts[2]:"";
                                    this.handleEvent((byte)41, (byte)-128, smsFields);
                                    return true;
                                }

                                if(url.startsWith("ext:wo:")) {
                                    if(this.hasPendingPages()) {
                                        this.refreshLayout();
                                    }

                                    // 7 is the length of "ext:wo:".
                                    this.createPageForUrl(url.substring(7));
                                    this.invalidateView();
                                    return true;
                                }

                                if(url.equals("ext:nw")) {
                                    KeyCodes.getInstance().open();
                                    return true;
                                }

                                if(url.startsWith("ext:check_network")) {
                                    this.dispatchEvent((byte)39);
                                    return true;
                                }

                                if(url.startsWith("ext:help_checkupdate")) {
                                    this.dispatchEvent((byte)54);
                                    return true;
                                }

                                // Applied only when SidebarParamStore.isTrustedHost accepts the
                                // current item's url; otherwise the url is consumed with no
                                // change. scan_before_dl can only be switched off, while
                                // pre_read_www can be switched on or off. When both appear, only
                                // scan_before_dl is read. The config is saved whenever the host
                                // check passes, even if nothing changed.
                                if(url.startsWith("ext:settings")) {
                                    if(SidebarParamStore.isTrustedHost(menu.getCurrentItem().url)) {
                                        int optionIndex = url.indexOf("/scan_before_dl");
                                        if(optionIndex != -1) {
                                            if(url.indexOf("|false|", optionIndex) != -1) {
                                                Config.scanBeforeDownload = false;
                                                this.showMessage(Strings.get(240));
                                            }
                                        } else {
                                            optionIndex = url.indexOf("/pre_read_www");
                                            if(optionIndex != -1) {
                                                if(url.indexOf("|false|", optionIndex) != -1) {
                                                    Config.disableOption(1);
                                                    this.showMessage(Strings.get(246));
                                                } else if(url.indexOf("|true|", optionIndex) != -1) {
                                                    Config.enableOption(1);
                                                    this.showMessage(Strings.get(245));
                                                }
                                            }
                                        }

                                        Config.save();
                                    }

                                    return true;
                                }

                                if(url.startsWith("ext:use_theme:")) {
                                    this.handleEvent((byte)15, (byte)-128, url.substring("ext:use_theme:".length()));
                                    return true;
                                }

                                if(url.startsWith("ext:delete_theme:")) {
                                    this.handleEvent((byte)16, (byte)-128, url.substring("ext:delete_theme:".length()));
                                    return true;
                                }

                                if(url.startsWith("ext:cf:")) {
                                    // Text after a second "ext:cf:" becomes param, the value
                                    // shared by the buttons.
                                    String[] parts0 = StringUtil.split(url.substring("ext:cf:".length()), "ext:cf:");
                                    Command2 wv = null;
                                    Command2 wv_1 = null;
                                    Command2 wv2 = null;
                                    String label0 = null;
                                    String label0_1 = null;
                                    String label0_2 = null;
                                    String url2 = null;
                                    String url0 = null;
                                    String url3 = null;
                                    String[] labels = null;
                                    String param = null;
                                    String key2 = null;
                                    String key0 = null;
                                    String key3 = null;
                                    if(parts0 != null && parts0.length > 0) {
                                        if(parts0.length > 1) {
                                            param = parts0[1];
                                        }

                                        // Segments: message lines, then up to three "label:target" buttons
                                        String[] segments;
                                        if((segments = StringUtil.split(parts0[0], "`")) != null && segments.length > 0) {
                                            // Message lines are split on the two characters
                                            // backslash and n, not on a newline character.
                                            labels = StringUtil.split(segments[0], "\\n");
                                            int colonIndex;
                                            // A label ends at the first colon, so the target keeps
                                            // any later colons.
                                            if(segments.length > 1 && segments[1] != null && (colonIndex = segments[1].indexOf(58)) != -1) {
                                                label0 = segments[1].substring(0, colonIndex);
                                                url2 = segments[1].substring(colonIndex + 1);
                                            }

                                            int colonIndex1;
                                            if(segments.length > 2 && segments[2] != null && (colonIndex1 = segments[2].indexOf(58)) != -1) {
                                                label0_1 = segments[2].substring(0, colonIndex1);
                                                url0 = segments[2].substring(colonIndex1 + 1);
                                            }

                                            int colonIndex2;
                                            if(segments.length > 3 && segments[3] != null && (colonIndex2 = segments[3].indexOf(58)) != -1) {
                                                label0_2 = segments[3].substring(0, colonIndex2);
                                                url3 = segments[3].substring(colonIndex2 + 1);
                                            }
                                        }
                                    }

                                    // The same target rules apply to all three buttons. An empty
                                    // target gives param. "ext:param:key" gives param and records
                                    // key. Any other target is resolved against page.baseUrl.
                                    // Buttons with empty labels stay null.
                                    // "ext:cf:Delete?`OK:ext:param:id`Cancel:ext:cf:42" shows
                                    // "Delete?" with OK (key "id", value "42") and Cancel (value
                                    // "42").
                                    if(StringUtil.hasText(label0)) {
                                        String value;
                                        if(StringUtil.hasText(url2)) {
                                            if(!url2.startsWith("ext:param:")) {
                                                value = StringUtil.resolve(page.baseUrl, url2);
                                            } else {
                                                key2 = url2.substring("ext:param:".length());
                                                value = param;
                                            }
                                        } else {
                                            value = param;
                                        }

                                        wv = new Command2(label0, (short)121, new Object[]{request, context, key2, value});
                                    }

                                    if(StringUtil.hasText(label0_1)) {
                                        String value;
                                        if(StringUtil.hasText(url0)) {
                                            if(!url0.startsWith("ext:param:")) {
                                                value = StringUtil.resolve(page.baseUrl, url0);
                                            } else {
                                                key0 = url0.substring("ext:param:".length());
                                                value = param;
                                            }
                                        } else {
                                            value = param;
                                        }

                                        wv_1 = new Command2(label0_1, (short)121, new Object[]{request, context, key0, value});
                                    }

                                    if(StringUtil.hasText(label0_2)) {
                                        String value;
                                        if(StringUtil.hasText(url3)) {
                                            if(!url3.startsWith("ext:param:")) {
                                                value = StringUtil.resolve(page.baseUrl, url3);
                                            } else {
                                                key3 = url3.substring("ext:param:".length());
                                                value = param;
                                            }
                                        } else {
                                            value = param;
                                        }

                                        wv2 = new Command2(label0_2, (short)121, new Object[]{request, context, key3, value});
                                    }

                                    this.showChoiceBar(labels, wv, wv_1, wv2);
                                    return true;
                                }

                                if(url.startsWith("ext:fresh_us_data")) {
                                    // Same host check as ext:settings; otherwise the url is
                                    // consumed silently.
                                    if(SidebarParamStore.isTrustedHost(menu.getCurrentItem().url)) {
                                        this.showChoicesWithCode(new String[]{Strings.get(175)}, (byte)-56);
                                    }

                                    return true;
                                }

                                if(url.startsWith("ext:add_favorite")) {
                                    this.openEditor();
                                    return true;
                                }

                                if(url.startsWith("ext:dwo_new:")) {
                                    // The home screen is shown before the download starts and the
                                    // list is reloaded.
                                    this.showHome();
                                    DownloadPage downloads = DownloadPage.instance;
                                    downloads.startDownload(url);
                                    downloads.reloadList();
                                    return true;
                                }

                                if(url.startsWith("ext:dwlist_offline")) {
                                    this.refreshLayout();
                                    this.showHome();
                                    DownloadPage.instance.reloadList();
                                    return true;
                                }

                                if(url.startsWith("ext:dl_by_netdisk:")) {
                                    this.handleNetdiskDownload(url, menu);
                                    return true;
                                }

                                // CC00 and CC01 set Config.cloudMode to false and true before the
                                // inner url is sent. CC02 sends it without touching the mode. Any
                                // other ext: url that reaches here is consumed with nothing sent.
                                if(url.startsWith("ext:CC00:") || url.startsWith("ext:CC01:")) {
                                    boolean cloud;
                                    if(url.startsWith("ext:CC00:")) {
                                        request[0] = url.substring("ext:CC00:".length());
                                        cloud = false;
                                    } else {
                                        request[0] = url.substring("ext:CC01:".length());
                                        cloud = true;
                                    }

                                    Config.cloudMode = cloud;
                                } else {
                                    if(!url.startsWith("ext:CC02:")) {
                                        return true;
                                    }

                                    request[0] = url.substring("ext:CC02:".length());
                                }
                            }
                        }
                    }
                }

                this.sendRequest(request, context);
            }

            return true;
        } else {
            // A plain url is consumed only as an in-page anchor jump: no field names, no post
            // data, status not -1 and the current item not isTypeTwoSub2. isSamePageAnchor can
            // scroll the page, and it is evaluated last, so it only runs when the other tests
            // pass.
            boolean hasPostData = url != null && StringUtil.hasText(postData);
            if(fieldNames == null && !hasPostData && statusCode != -1 && !menu.getCurrentItem().isTypeTwoSub2() && this.isSamePageAnchor(url, menu)) {
                return true;
            }

            return false;
        }
    }

    public final boolean handleTelUrl(String url) {
        boolean handled = false;
        int prefixLength;
        if(url != null && (prefixLength = url.startsWith("tel:")?4:(url.startsWith("ext:tel/")?8:(url.startsWith("wtai://wp/mc;")?13:-1))) != -1) {
            String number = url.substring(prefixLength);
            ++SidebarParamStore.telCount;
            this.openUrl3(number);
            handled = true;
        }

        return handled;
    }

    private boolean handleRtspUrl(String url) {
        if(!StringUtil.isEmpty(url) && url.startsWith("rtsp:")) {
            this.openExternalOrPrompt(url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles sms: and smsto:. The number is the text after the first colon up to a comma. Without
     * a comma it runs up to a question mark. Without either it is the rest of the url, but only
     * when there is no body=. "sms:123,body=hi" gives number "123" and body "hi". The message is
     * passed on and counted even when no number is found.
     */
    private boolean handleSmsUrl(String url) {
        if(StringUtil.isEmpty(url)) {
            return false;
        } else if(!url.startsWith("sms:") && !url.startsWith("smsto:")) {
            return false;
        } else {
            boolean handled = false;
            if(StringUtil.hasText(url)) {
                String number = "";
                String body = "";
                int colonIndex = url.indexOf(58);
                // Full-width comma and question mark are accepted as separators too
                int commaIndex = url.indexOf(44);
                if(commaIndex == -1) {
                    commaIndex = url.indexOf('\uff0c');
                }

                int questionIndex = url.indexOf(63);
                if(questionIndex == -1) {
                    questionIndex = url.indexOf('\uff1f');
                }

                if(colonIndex != -1) {
                    if(commaIndex != -1) {
                        // A comma directly after the colon leaves the number empty.
                        if(commaIndex - 1 > colonIndex) {
                            number = url.substring(colonIndex + 1, commaIndex);
                        }
                    } else if(questionIndex != -1 && colonIndex < questionIndex) {
                        number = url.substring(colonIndex + 1, questionIndex);
                    } else if(url.indexOf("body=") == -1) {
                        number = url.substring(colonIndex + 1);
                    }
                }

                int bodyIndex = url.indexOf("body=");
                if(bodyIndex != -1) {
                    // The body runs from just after "body=", which is 5 characters, to the end of
                    // the url.
                    body = url.substring(bodyIndex + 5);
                }

                if(StringUtil.hasText(body)) {
                    try {
                        // If decoding fails, the raw body text is kept.
                        body = StringUtil.decode(body, "UTF-8");
                    } catch (Exception ignored) {
                    }
                }

                ++SidebarParamStore.smsCount;
                this.sendSms(StringUtil.cleanPhoneNumber(number), body, null);
                handled = true;
            }

            return handled;
        }
    }

    /**
     * The url's host is tracked only when a pending page was shown.
     */
    private boolean runPageCommand(int direction, String url, ItemMenu itemMenu) {
        boolean flag;
        if(flag = this.executeCommand(direction, url, itemMenu)) {
            CardContext.track((Object)(new StringUtil(url)).host, 0);
        }

        return flag;
    }

    /**
     * Shows the page stored as pending for url, if any. result turns true as soon as one is found,
     * so an exception in the later steps still reports success. All exceptions are swallowed.
     */
    private boolean executeCommand(int flag, String url, ItemMenu menu) {
        boolean result = false;

        try {
            WebPage page = menu.takePending(url);
            if(page != null) {
                result = true;
                page.clearFlag(0);
                menu.addItem(page);
                this.isSamePageAnchor(url, menu);
                CardContext card;
                // Steps 1 and 2 of the menu transition run only when it targets this page;
                // failures there are ignored.
                if(!page.testFlagBit(0) && (card = menu.transition) != null && page.equals(card.page)) {
                    try {
                        card.advance(1);
                        card.advance(2);
                    } catch (Exception ignored) {
                    }
                }

                menu.requestRepaint();
                if(!this.isAutoMode()) {
                    this.recordVisit(page, (String)null);
                }

                // The notice is queued once, as linkParts[1], the url and linkParts[0] on separate
                // lines. The parts are then cleared.
                if(page.linkParts != null) {
                    CardContext.pendingNotices.addElement(StringUtil.concat(page.linkParts[1], "\n", page.url, "\n", page.linkParts[0]));
                }

                page.linkParts = null;
                // && binds tighter than ||. The redirect is followed when the page has image data
                // and an image node and is not isTypeTwo. It is also followed when the open mode's
                // auto-follow setting is on: 0 checks direct, 1 checks absolute.
                if(!page.isTypeTwo() && page.imageData != null && page.imageNode != null || flag == 0 && Config.autoFollowDirect() || flag == 1 && Config.autoFollowAbsolute()) {
                    this.openRedirect(menu, page);
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Queues the request stored with the page's image data as a new page. It returns false with no
     * request when that data is missing, when flag 0 is set, or when the target is this same url
     * plus a fragment. The new page gets flag 0 and the current linkParts. It is registered as
     * pending under the target url before the request is sent.
     */
    public final boolean openRedirect(ItemMenu menu, WebPage pageData) {
        if(pageData == null || pageData.imageNode == null || pageData.imageData == null) {
            return false;
        } else if(pageData.hasFlag(0)) {
            return false;
        } else {
            Object[] redirect = pageData.nodeStore.requestFor(pageData.imageData, 2);
            String redirectUrl = (String)redirect[0];
            int redirectIndex;
            if((redirectIndex = redirectUrl.indexOf(35)) != -1 && pageData.url.equals(redirectUrl.substring(0, redirectIndex))) {
                return false;
            } else {
                WebPage nextPage = PageNavigator.contextFor(((int[])redirect[9])[0]);
                nextPage.linkParts = pageData.linkParts;
                nextPage.setFlag(0);
                menu.putPending(nextPage, (String)redirect[0]);
                this.sendRequest(redirect, PageNavigator.newFrameIndexed(menu, pageData, 0, nextPage));
                return true;
            }
        }
    }

    public final boolean isSamePageAnchor(String url, ItemMenu menu) {
        boolean matched = false;
        int hashIndex;
        if(url != null && menu != null && (hashIndex = url.lastIndexOf(35)) != -1) {
            String anchor = url.substring(hashIndex + 1, url.length());
            String base = url.substring(0, hashIndex);
            WebPage current = menu.getCurrentItem();
            int currentHashIndex;
            String currentBase = current.url != null && (currentHashIndex = current.url.lastIndexOf(35)) != -1
                    ? current.url.substring(0, currentHashIndex) : current.url;
            // An empty current url never matches.
            if(StringUtil.isEmpty(currentBase)) {
                return false;
            }

            String normalizedBase = new StringUtil(currentBase, false).toUrl();
            if(anchor != null && anchor.length() != 0) {
                if(base.length() == 0 || base.equals(normalizedBase)) {
                    int found = 0;
                    // One-element holders shared by every findAttribute call; the scroll reads the
                    // located node and offset from them.
                    LayoutNode[] nodes = new LayoutNode[1];
                    nodes[0] = current.rootNode;
                    int[] offsets = new int[1];
                    offsets[0] = -1;

                    // Walk the named nodes until one carries the wanted anchor name
                    while(true) {
                        byte[] name;
                        if((name = current.nodeStore.findAttribute(current.rootNode, 134217728L, null, nodes, offsets, 1)) != null
                                && anchor.equals(LayoutNode.readString(name, WebPage.ANCHOR_KEY, 0))) {
                            byte[] located = name;
                            // Pages that are not isTypeOne need a second lookup, and they scroll
                            // only if it returns data.
                            if(!current.isTypeOne()) {
                                located = current.nodeStore.findAttribute(current.rootNode, -2310491728513387781L, null, nodes, offsets, 1);
                            }

                            if(located != null) {
                                if(located != null) {
                                    int[] position = current.nodePosition(nodes[0], offsets[0]);
                                    current.scrollTo(position[0], position[1] - 2);
                                }

                                found = 1;
                                ((BaseScreen2)this).requestUpdate(2359418);
                            }
                        } else if(name != null) {
                            // A named node with another name continues the search. A null result
                            // ends the loop.
                            continue;
                        }

                        matched = found != 0 || base.length() == 0;
                        break;
                    }
                }

                if(base.startsWith("ext:lp:")) {
                    matched = true;
                }
            } else {
                matched = base.equals(normalizedBase);
            }
        }

        return matched;
    }
}
