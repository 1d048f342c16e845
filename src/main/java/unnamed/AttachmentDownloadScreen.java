/*
 * Shows one chat attachment as a preview image with its name and size in a scroll view, and lets
 * the user save it to a device folder. setAttachment must run before the screen is used: it fills
 * the labels and calls loadPreview. loadPreview tries the attachment's own file URL first, then a
 * preview from the store, then a stock icon. Confirming the save picks a target path, starts the
 * download and shows a cancel prompt. Dialog replies come back through onRecordAdded, told apart
 * by tag, and the download result arrives as events in handle. The event subscriptions are made in
 * refresh and removed in onClose.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class AttachmentDownloadScreen extends GameScreen {

    private ImageView preview;
    private MarqueeLabel titleLabel;
    private MarqueeLabel sizeLabel;
    private ScrollView scrollView;

    /**
     * Supplies the fallback preview in loadPreview when no image can be read from the attachment's
     * URL.
     */
    private AttachmentStore attachmentForm;
    private ImAttachment attachmentInfo;
    /**
     * Set true by startDownload and cleared by the completion or failure event; the
     * cancel-confirmation reply reads it to decide whether to reopen the cancel prompt.
     */
    private boolean downloading;
    private Readiness downloadTask;
    /**
     * Holds the last dialog created here; dismissDialog hides it, and each new dialog replaces the
     * reference.
     */
    private Dialog dialog;
    /**
     * Chooses between the per-type icons and a single icon in loadPreview, and between messages in
     * handle.
     */
    private boolean m_allowDownload;
    /**
     * Set at the start of loadPreview and cleared only in the fallback branch, so it stays true
     * after an image was read from the file URL. layoutBody then disables the left button or sets
     * code 2, and onBackPressed refuses the save confirmation in both cases.
     */
    private boolean pending;

    public AttachmentDownloadScreen() {
        downloading = false;
        m_allowDownload = true;
        scrollView = new ScrollView();
        titleLabel = new MarqueeLabel();
        preview = new ImageView();
        sizeLabel = new MarqueeLabel();
        pending = false;
        setTitle(StringTable.getString(1102));
    }

    /**
     * Adds the preview, then the title, then the size label; onChildAdded stacks them in this same
     * vertical order.
     */
    public Widget createRootPanel() {
        scrollView.updater = this;
        scrollView.addToContent(preview);
        titleLabel.setWrapMode(1);
        titleLabel.setFontSize(2);
        titleLabel.setAllColors(0xff000000);
        scrollView.addToContent(titleLabel);
        sizeLabel.setWrapMode(1);
        sizeLabel.setAllColors(0xff000000);
        sizeLabel.setFontSize(2);
        scrollView.addToContent(sizeLabel);
        return scrollView;
    }

    private void loadPreview() {
        NinePatch previewImage = null;
        pending = true;
        // Reading from the file URL is tried only for attachments that have a URL and an image
        // mime type; all others go straight to the fallback below.
        if(attachmentInfo.hasUrl() && MimeTypes.isImage(attachmentInfo.mimeType)) {
            FileConnection fc = null;
            InputStream is = null;
            try {
                // A null connection or a missing file leaves previewImage null, so the store
                // preview is used instead.
                if((fc = (FileConnection)Connector.open(attachmentInfo.url, Connector.READ)) != null && fc.exists()) {
                    is = fc.openInputStream();
                    Image originalImage = Image.createImage(is);
                    // The drawn rectangle covers the whole image. For example, on a 241-pixel-wide
                    // screen a 241-wide image is drawn 240 wide, while a 240-wide image is left as
                    // is.
                    Rect rcDest = new Rect(0, 0, originalImage.getWidth(), originalImage.getHeight());
                    int screenWidth = HttpCommand.displaySize[0];
                    // an odd width equal to the screen width is made even
                    if(rcDest.size.width == screenWidth && screenWidth % 2 == 1)
						rcDest.size.width--;
                    previewImage = new NinePatch(originalImage, rcDest);
                }
            }

            catch(IOException ioexception) {
                Log.writeError("Could not create an image. IOExcept", ioexception);
            }

            catch(Exception e) {
                Log.writeError("Could not create an image.", e);
            }

            finally {
                // Close failures are swallowed so that the fallback below still runs after a read
                // error.
                if(is != null)
                    try {
                        is.close();
                    }

                    catch(Exception ignoreException) { }

                if(fc != null)
                    try {
                        fc.close();
                    }

                    catch(Exception ignoreException) { }

            }
        }

        if(previewImage == null) {
            // Second source for the preview, used when the file URL gave no image.
            previewImage = attachmentForm.createPreview(attachmentInfo);
            if(previewImage == null) {
                // When the store also has no preview, the attachment is passed to the host's
                // sendAttachment before a stock icon is picked.
                ObjectFactory.getBase(screenId).getHost().sendAttachment(attachmentInfo);
                if(m_allowDownload) {
                    if(MimeTypes.isAudio(attachmentInfo.mimeType))
                        previewImage = ImageResources.getInstance().getImage(37);
                    else
                    if(MimeTypes.isVideo(attachmentInfo.mimeType))
                        previewImage = ImageResources.getInstance().getImage(44);
                    else
                        previewImage = ImageResources.getInstance().getImage(39);
                } else
                    previewImage = ImageResources.getInstance().getImage(41);
            }
            pending = false;
        }
        // Installs whatever preview was found, then marks the header dirty and relayouts the
        // screen.
        preview.previewOverride = previewImage;
        getHeaderPanel().markDirty();
        refreshLayout();
    }

    /**
     * Lays out the children top to bottom with an 8-pixel margin. For example, a 100-high preview
     * sits at y=8 and the title starts at 8+100+8=116. Each label is clamped to the panel width
     * minus 8 and centred. An empty size label is disabled and adds no height, and the final y
     * becomes the content height.
     */
    public void onChildAdded(Widget widget) {
        int margin = 8;
        int scrollPanelWidth = widget.getWidth();
        int yPos = 0;
        if(preview != null) {
            preview.onLayoutUpdate();
            preview.setPosition((scrollPanelWidth - preview.getWidth()) / 2, margin);
            yPos += margin + (preview.getHeight() + margin);
        }
        int x = scrollPanelWidth - margin;
        titleLabel.setWidthClamped(x);
        titleLabel.setPosition((scrollPanelWidth - titleLabel.getWidth()) / 2, yPos);
        yPos += margin + titleLabel.getHeight();
        sizeLabel.setWidthClamped(x);
        if(StringUtil.isNotEmpty(sizeLabel.text)) {
            sizeLabel.setDisabled(false);
            sizeLabel.setPosition((scrollPanelWidth - sizeLabel.getWidth()) / 2, yPos);
            yPos += margin + sizeLabel.getHeight();
        } else {
            sizeLabel.setDisabled(true);
        }
        ((ScrollView)widget).setContentSize(scrollPanelWidth, yPos);
    }

    /**
     * Subscribes to every id from getOptionIds; onClose removes the same list, so both stay
     * matched only while that method returns the same ids.
     */
    public void refresh() {
        super.refresh();
        int option[] = getOptionIds();
        if(option != null) {
            for(int i = 0; i < option.length; i++) {
                int id = option[i];
                EventQueue.subscribe(this, id, null);
            }

            return;
        }
    }

    public void onClose() {
        super.onClose();
        int option[] = getOptionIds();
        if(option != null) {
            for(int i = 0; i < option.length; i++) {
                int id = option[i];
                EventQueue.unsubscribe(this, id, null);
            }

            return;
        }
    }

    /**
     * Encrypted attachments get a message with no name or size. Otherwise the size is shown as
     * timestamp/1024 rounded down, so 5000 shows as "(4 KB)". Tag 11 routes the reply in
     * onRecordAdded.
     */
    private void showConfirm() {
        String sText = null;
        if(attachmentInfo.encrypted)
            sText = StringTable.getString(1226) + ". " + StringTable.getString(1197);
        else
            sText = StringTable.getString(1197) + "\n" + attachmentInfo.name + "\n" + '(' + String.valueOf(attachmentInfo.timestamp / 1024L) + " KB)";
        dialog = new Dialog(null, sText, this, Dialog.CONFIRM, null);
        dialog.tag = 11;
        dialog.show();
    }

    /**
     * Uses the attachment's own base name in the folder for its media type, but only if the name
     * is non-empty, the mime type guessed from the path equals the attachment's, and no file
     * exists there. Any exception while checking rejects the name. Otherwise a name is built from
     * the current time in milliseconds, keeping the candidate's extension or, when it has none,
     * the extension for the mime type.
     */
    private void chooseFileName() {
        String mime = attachmentInfo.mimeType;
        DateFormatSettings sv = ServiceLocator.getInstance();
        String dir;
        if(MimeTypes.isAudio(mime))
            dir = sv.getMusicDir();
        else
        if(MimeTypes.isVideo(mime))
            dir = sv.getVideosDir();
        else
            dir = sv.getPhotosDir();
        String fileName = baseName(attachmentInfo.name);
        String sUrlToFile = dir + fileName;

        boolean suggestedFilenameSatisfieds = false;
        Connection connection = null;
        try {
            if(fileName.length() > 0 && MimeTypes.getMimeType(sUrlToFile).equals(attachmentInfo.mimeType)) {
                FileConnection fileConnection = (FileConnection)Connector.open(sUrlToFile, Connector.READ);
                connection = fileConnection;
                suggestedFilenameSatisfieds = !fileConnection.exists();
            }
        }

        catch(Exception e) { }

        finally {
            if(connection != null)
                try {
                    connection.close();
                }

                catch(Exception ignoreException) { }
        }

        if(!suggestedFilenameSatisfieds) {
            String ext = MimeTypes.getExtension(sUrlToFile);
            if(StringUtil.isEmpty(ext))
                ext = MimeTypes.getExtensionForMime(attachmentInfo.mimeType);
            sUrlToFile = dir + "chatOn_" + System.currentTimeMillis() + '.' + ext;
        }
        startDownload(sUrlToFile);
    }

    /**
     * Keeps only the text after the last '/' or '\\', or after the encoded forms %2f and %5c in
     * any case. For example, "x%2Fy.png" gives "y.png". It returns "" for null and for "." or ".."
     * segments, plain or %2e-encoded, so chooseFileName treats them as unusable.
     */
    private static String baseName(String name) {
        if(name == null)
            return "";
        String lower = name.toLowerCase();
        int start = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
        int enc = Math.max(lower.lastIndexOf("%2f"), lower.lastIndexOf("%5c"));
        if(enc >= 0)
            start = Math.max(start, enc + 3);
        String base = name.substring(start);
        String b = base.toLowerCase();
        if(b.equals(".") || b.equals("..") || b.equals("%2e") || b.equals("%2e%2e")
                || b.equals(".%2e") || b.equals("%2e."))
            return "";
        return base;
    }

    /**
     * Keeps the task so a confirmed cancel can reach it, then shows the cancel prompt (tag 12).
     */
    private void startDownload(String sUrlToFile) {
        Log.write("downloadAttachmentToFile(\"" + sUrlToFile + "\")");
        SsmImClient client = screenSession.getHost();
        downloading = true;
        downloadTask = client.downloadAttachment(attachmentInfo, sUrlToFile, null);
        showCancelPrompt();
    }

    private void showCancelPrompt() {
        // Button code 1033 is the one onRecordAdded checks for tag 12 to open the cancel
        // confirmation.
        dialog = new Dialog(null, StringTable.getString(1179), this, 1033, 0);
        dialog.tag = 12;
        dialog.show();
    }

    /**
     * Tag 11 with button 1178 or 1157 starts the file-name choice and download. Tag 12 with 1033
     * asks for cancel confirmation as tag 13. Tag 13 with 1157 calls isReady on the task and
     * closes the screen, and with 1086 while a download runs it reopens the cancel prompt.
     */
    public void onRecordAdded(Dialog dialog, int button) {
        int requestCode = dialog.tag;
        if(requestCode != 11) {
            if(requestCode == 12) {
                if(button == 1033) {
                    Log.write("Cancel Download");
                    this.dialog = new Dialog(null, StringTable.getString(1198), this, Dialog.CONFIRM, null);
                    this.dialog.tag = 13;
                    this.dialog.show();
                }
            } else
            if(requestCode == 13)
                if(button == 1157) {
                    Log.write("Cancel Attachment Download.");
                    if(downloadTask != null)
                        downloadTask.isReady();
                    popChild();
                } else
                if(button == 1086 && downloading)
                    showCancelPrompt();
        } else
        if(button == 1178 || button == 1157)
            chooseFileName();
    }

    /**
     * Does nothing without a frame. In both Config.autoSend modes, pending makes the left button
     * unusable for onBackPressed.
     */
    public final void layoutBody() {
        if(!hasFrame())
            return;
        if(Config.autoSend) {
            if(pending)
                getLeftButton().setDisabled(true);
            else
                setLeftButton(1178);
            setRightButtonState(1);
        } else {
            if(pending)
                setLeftButton(2);
            else
                setLeftButton(1178);
            setRightButton(1016);
        }
    }

    public void onLeftPressed() {
        onBackPressed();
    }

    /**
     * A disabled left button or left code 2 both mean pending is set, so no save confirmation is
     * shown.
     */
    public void onBackPressed() {
        if(!getLeftButton().disabled && getLeftButtonCode() != 2)
            showConfirm();
    }

    /**
     * Returns a new array on each call. handle acts on 49, 50 and 48 and passes every other type
     * to the superclass.
     */
    public int[] getOptionIds() {
        return (new int[] {
                9, 11, 49, 50, 55, 56, 48
        });
    }

    public void onRightPressed() {
        popChild();
    }

    /**
     * A null event is ignored. Type 49 clears downloading, hides the cancel prompt, shows a
     * message chosen by m_allowDownload and the image mime type, and reloads the preview so the
     * saved file can appear. Type 50 does the same without the reload, and type 48 only reloads.
     */
    public void handle(AppEvent event) {
        if(event != null) {
            switch(event.type) {
                case 49:
                    Log.write("Noti: Download Complete");
                    downloading = false;
                    dismissDialog();
                    String sMsg = null;
                    if(m_allowDownload)
                        if(MimeTypes.isImage(attachmentInfo.mimeType))
                            sMsg = StringTable.getString(1160);
                        else
                            sMsg = StringTable.getString(1199);
                    else
                        sMsg = StringTable.getString(1199);
                    dialog = new Dialog(null, sMsg, null, 1094);
                    dialog.show();
                    loadPreview();
                    getHeaderPanel().markDirty();
                    break;

                case 50:
                    Log.write("Noti: Download Failed");
                    downloading = false;
                    dismissDialog();
                    String sError = null;
                    if(m_allowDownload)
                        sError = StringTable.getString(1209);
                    else
                        sError = StringTable.getString(1209);
                    dialog = new Dialog(null, sError, null, 1094);
                    dialog.show();
                    break;

                case 48:
                    loadPreview();
                    break;

                default:
                    super.handle(event);
                    break;
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Hides the dialog only if it is shown; the reference is kept otherwise.
     */
    private void dismissDialog() {
        if(dialog != null && dialog.shown) {
            dialog.hide();
            dialog = null;
        }
    }

    /**
     * Must be called before the screen is used, since loadPreview and the labels read
     * attachmentInfo without a null check.
     */
    public void setAttachment(AttachmentStore form, ImAttachment attach) {
        attachmentForm = form;
        attachmentInfo = attach;
        loadPreview();
        titleLabel.setText(attachmentInfo.name);
        sizeLabel.setText('(' + String.valueOf(attachmentInfo.timestamp / 1024L) + " KB)");
    }

    /**
     * The icon choice in loadPreview reads this flag, so calling it after setAttachment changes
     * the icon only at the next preview reload.
     */
    public void setAllowDownload(boolean allowDownload) {
        m_allowDownload = allowDownload;
        if(!allowDownload)
            setTitle(StringTable.getString(1203));
    }

    /**
     * Events 7, 8 and 9 go to onCancelKey. Event 0 scrolls by 20 pixels and event 1 by -20.
     * Anything unconsumed goes to the superclass.
     */
    public boolean handleKeyEvent(int key, int event) {
        boolean consumed = false;
        switch(event) {
            case 7:
            case 8:
            case 9:
                onCancelKey();
                consumed = true;
                break;

            case 0:
            case 1:
                if(scrollView != null) {
                    int dy = 20;
                    if(event == 1)
                        dy = -20;
                    scrollView.scrollBy(0, dy);
                    consumed = true;
                }
                break;
        }
        if(!consumed)
            consumed = super.handleKeyEvent(key, event);
        return consumed;
    }

}
