/*
 * A server address and port decoded from and encoded to the wire format: parseField reads fields 1
 * and 2, writeTo writes them under the same numbers, and clear returns both to their defaults of
 * null and 0.
 */
package unnamed;

import java.io.IOException;

public final class ServerInfo extends ViewHolder {
    public String address;
    public int port;

    public ServerInfo() {
        this.address = null;
    }

    public final void describe(final StringBuffer sb) {
        sb.append("ServerInfo:{address:").append(this.address);
        sb.append(", port:").append(this.port);
        sb.append('}');
    }

    /**
     * Returns false for unknown field numbers.
     */
    public final boolean parseField(final WireReader reader) throws IOException, MessagingIOException {
        boolean read = true;
        switch (reader.fieldNumber) {
            case 1: {
                this.address = reader.readString();
                break;
            }
            case 2: {
                this.port = reader.readInt32();
                break;
            }
            default: {
                read = false;
                break;
            }
        }
        return read;
    }

    public final void writeTo(final ProtoOutputStream writer) throws IOException {
        // These field numbers must match parseField, or an encoded value would not decode back
        // into the same member.
        writer.writeString(1, this.address);
        writer.writeInt32(2, this.port);
    }

    public final void clear() {
        this.address = null;
        this.port = 0;
    }
}
