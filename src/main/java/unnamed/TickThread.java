package unnamed;

import javax.microedition.midlet.MIDlet;

/** A worker thread that runs one background job of its target, chosen by a small id. */
public final class TickThread extends Thread {

    /**
     * id selects the job, and target must be of the type that case casts to.
     */
    private final int id;
    private final Object target;

    public TickThread(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    public void run() {
        try {
            switch (id) {
                case 3:
                    // rebuild the download list after a change
                    ((DownloadPage) target).reload();
                    break;
                case 4:
                    // rename the file of the selected download (DownloadPage.pendingArgs)
                    ((DownloadPage) target).applyRename();
                    break;
                case 5:
                    ((FileBrowser) target).paste();
                    break;
                case 6:
                    ((FileBrowser) target).renameEntry();
                    break;
                case 7:
                    ((FileBrowser) target).deleteSelected();
                    break;
                case 10:
                    sendSms();
                    break;
                case 12:
                    // write the page data under the name typed into the download form
                    ((AppContext) target).saveDownload();
                    break;
                case 13:
                    ((TouchInput) target).runHoldLoop();
                    break;
                case 19:
                    TextSelector.getInstance().scrollLoop();
                    break;
                case 20: {
                    // {FileBrowser, WebPage, path}: list a folder into the page
                    Object[] args = (Object[]) target;
                    ((FileBrowser) args[0]).browse((WebPage) args[1], (String) args[2]);
                    break;
                }
                case 23:
                    ((DownloadPage) target).syncLoop();
                    break;
                case 27:
                    ((TextEntry) target).runLoop();
                    break;
                case 29:
                    ((FileBrowser) target).createFolder();
                    break;
                default:
                    break;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Throwable t) {
        }
    }

    /** Hands the message in StringUtil.number / StringUtil.text to the phone's messaging application. */
    private void sendSms() {
        String number = StringUtil.cleanPhoneNumber(StringUtil.number);
        // Nothing is sent without a usable number.
        if (StringUtil.isEmpty(number)) {
            return;
        }
        // The request has the form "sms:<number>", with "?body=<encoded text>" only when there is
        // text.
        StringBuffer url = new StringBuffer("sms:").append(number);
        if (StringUtil.isNotEmpty(StringUtil.text)) {
            url.append("?body=").append(StringUtil.encode(StringUtil.text));
        }
        try {
            MIDlet midlet = cn.uc.application.app.WebClient.midlet;
            // Without the MIDlet no request is made.
            if (midlet != null) {
                midlet.platformRequest(url.toString());
            }
        } catch (Exception e) {
            // A failure is shown as an alert only when the target is an AppContext.
            if (target instanceof AppContext) {
                ((AppContext) target).showAlert(e.getMessage(), (javax.microedition.lcdui.Displayable) null);
            }
        }
    }
}
