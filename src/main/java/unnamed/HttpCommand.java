package unnamed;

/**
 * Base of the file-server requests about one attachment. The URL is
 * http(s)://fileHost[:port]/file/&lt;fileId&gt;[details]?uid=..&amp;param=.., with the file id taken
 * from the last line of the attachment's file info and the imei encrypted into param.
 */
public abstract class HttpCommand extends UrlRequest {
    /** Thumbnail edge sizes the file server offers, largest first. */
    public static final int[] sizes = { 160, 45, 40 };

    /** Width and height of the screen. */
    public static final int[] displaySize = { Config.screenManager.getWidth(), Config.screenManager.getHeight() };

    public ImAttachment attachment;

    /**
     * Names sit at even slots and values at odd ones. getRequestUrl overwrites slots 1 and 3 on
     * every call, so each URL carries the uid and imei the account holds at that moment.
     */
    private String[] params = { "uid", null, "param", null };

    public HttpCommand(SsmImClient client, ImAttachment attachment) {
        super(client);
        this.attachment = attachment;
    }

    public abstract String getName();

    public final String getUrlPath() {
        return getName();
    }

    /** Appends the path after "/file"; subclasses add their own parts after this one. */
    public void appendDetails(StringBuffer b) {
        b.append('/').append((String)FileShareUtil.splitFields(attachment.description).elementAt(5));
    }

    public String getRequestUrl() throws AppException {
        StringBuffer path = new StringBuffer("/file");
        appendDetails(path);
        params[1] = owner.account.getUid();
        // Only the encrypted form of the imei is put into the parameters.
        params[3] = encryptParamString("imei=" + owner.account.getImei());
        return buildUrl(ProvisioningManager.getFileHost(), ProvisioningManager.getFilePort(), path.toString(), params);
    }
}
