// Stand-in for the vendor device's native address-book delta (com.samsung.chaton.ContactList), which
// MicroEmulator lacks. The emulated device reports no changed contacts, so nothing is uploaded.
package com.samsung.chaton;

import java.io.IOException;

public class ContactList {
    public ContactList(long sinceTimestamp) {
    }

    public int getCount() {
        return 0;
    }

    public byte[] getJSONItems() throws IOException {
        return null;
    }

    public void destroy() {
    }
}
