package unnamed;

import java.util.Calendar;

/**
 * The user's own profile as sent in a profile update. getPhoneNumber is the display name the
 * account form edits, and getPrivacy is the birthday format: 1 month and day, 2 the full date.
 * getSourceStatus and getSourceNumber are the e-mail addresses, which the form does not edit.
 */
public interface RecordRef {
    String getStatus();

    int getPrivacy();

    /**
     * Only month and day apply when getPrivacy is 1.
     */
    Calendar getBirthday();

    String getPhoneNumber();

    String getSourceStatus();

    String getSourceNumber();
}
