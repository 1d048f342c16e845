package unnamed;

public final class ConnectionCommand extends BaseCommand {
    public ConnectionCommand() {
        commandId = 10012;
    }

    /**
     * Creates the instance when none exists yet.
     */
    public final AppSession getMessageStore() {
        SsmIm im;
        if ((im = SsmIm.peekInstance()) == null) {
            SsmIm.getInstance();
            im = SsmIm.peekInstance();
        }
        return im;
    }
}
