// Stand-in for the vendor device's native phone-book flag (com.samsung.chaton.Contact), which
// MicroEmulator lacks. The emulated device has no native phone book to mark, so the call does nothing.
package com.samsung.chaton;

public class Contact {
    private static final Contact instance = new Contact();

    public static Contact getInstance() {
        return instance;
    }

    public void setUserToPhoneBook(String name, String title, boolean value) {
    }
}
