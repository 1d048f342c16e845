/*
 * An IOException subtype with an optional message and no state of its own.
 */
package unnamed;

import java.io.IOException;

public final class MessagingIOException extends IOException {
    public MessagingIOException() {
    }

    public MessagingIOException(String msg) {
        super(msg);
    }
}
