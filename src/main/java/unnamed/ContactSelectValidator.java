package unnamed;

/**
 * Proxy class that returns results to the ContactSelectScreen.
 */
public final class ContactSelectValidator implements Validator {
    /** Owning screen. */
    public final ContactSelectScreen owner;

    /**
     * Creates a callback object from the specified select screen.
     *
     * @param parent the parent object.
     */
    ContactSelectValidator(final ContactSelectScreen parent) {
        owner = parent;
    }

    /**
     * Relays the selection to the parent screen.
     *
     * @param selection the selected contacts.
     * @param option    the requesting token.
     * @return the result of the parent's submission.
     */
    public boolean accept(final IntVector selection, final int option) {
        // Relays to the screen's submission, which always returns false, so the caller never pops
        // on this path.
        return owner.submitSelection(selection);
    }

    /**
     * Exits the select screen.
     *
     * @return false.
     */
    public boolean isReady() {
        // Cancelling leaves picker mode here and returns false, so the caller does not pop the
        // screen.
        owner.exitPicker();
        return false;
    }
}
