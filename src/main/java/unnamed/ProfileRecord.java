/*
 * Holds candidate profile values (privacy, birthday, status and phone number) next to the
 * RecordRef that holds the stored ones, so isChanged can tell whether sending them is needed. The
 * source getters read straight through to that RecordRef.
 */
package unnamed;

import java.util.Calendar;

public final class ProfileRecord implements RecordRef {
    public final int privacy;
    public final Calendar birthday;
    public final String status;
    public final String phoneNumber;
    private final RecordRef source;

    /**
     * The form argument is not kept; source supplies the values compared against.
     */
    public ProfileRecord(AccountSettingsForm accountSettingsForm, int privacy, Calendar birthday, String status, String phoneNumber, RecordRef source) {
        this.privacy = privacy;
        this.birthday = birthday;
        this.status = status;
        this.phoneNumber = phoneNumber;
        this.source = source;
    }

    public int getPrivacy() {
        return this.privacy;
    }

    public Calendar getBirthday() {
        return this.birthday;
    }

    public String getSourceStatus() {
        return this.source.getSourceStatus();
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getSourceNumber() {
        return this.source.getSourceNumber();
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Two null birthdays count as unchanged and one null as changed; otherwise Calendar.equals
     * decides, which compares calendar settings as well as the instant.
     */
    private boolean isBirthdayChanged() {
        boolean changed = true;
        if (this.birthday == null) {
            if (this.source.getBirthday() == null) {
                changed = false;
            }
        } else if (this.birthday.equals(this.source.getBirthday())) {
            changed = false;
        }
        return changed;
    }

    /**
     * True when any of the four values differs from source. Strings compare through the null-safe
     * helper, so two nulls count as equal.
     */
    public boolean isChanged() {
        return (StringUtil.equalsNullSafe(this.status, this.source.getStatus()) && this.privacy == this.source.getPrivacy() && !isBirthdayChanged() && StringUtil.equalsNullSafe(this.phoneNumber, this.source.getPhoneNumber())) ? false : true;
    }
}
