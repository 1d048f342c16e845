/*
 * Integer field holding a result code. The constants name each known value, describe turns a value
 * into that constant's name as text, and validate treats an unset 0 as SUCCESS. Codes are grouped
 * by thousands: 1000 to 1002 form the success group, and the 2000s through 6000s hold the
 * connection, session, authentication, message and database groups. Each of those five groups
 * starts with its general error at x001.
 */
package unnamed;

/**
 * The code itself lives in the inherited value field, which describe and validate read.
 */
public final class ResultCode extends IntField {
    /**
     * SUCCESS is also the value validate substitutes for 0.
     */
    public static final int SUCCESS = 1000;
    public static final int SUCCESS_RECEIVER_ERROR = 1001;
    public static final int SUCCESS_USER_ERROR = 1002;
    /**
     * Connection codes run 2001 to 2006 without gaps.
     */
    public static final int CONNECTION_ERROR_GENERAL = 2001;
    public static final int CONNECTION_ID_EXIST = 2002;
    public static final int CONNECTION_ID_NOT_EXIST = 2003;
    /**
     * describe returns this name exactly as spelled here, so any matching on the string must use
     * the same spelling.
     */
    public static final int CONNECTION_NOT_EXTABLISHED = 2004;
    public static final int CONNECTION_CLOSED = 2005;
    public static final int TOO_MANY_CONNECTION_OPEN = 2006;
    /**
     * Session codes run 3001 to 3008.
     */
    public static final int SESSION_ERROR_GENERAL = 3001;
    public static final int SESSION_ID_EXIST = 3002;
    public static final int SESSION_ID_NOT_EXIST = 3003;
    public static final int SESSION_IS_FULL = 3004;
    public static final int SESSION_USER_EXIST = 3005;
    public static final int SESSION_USER_NOT_EXIST = 3006;
    public static final int SESSION_CLOSED = 3007;
    public static final int TOO_MANY_SESSION_OPEN = 3008;
    /**
     * Authentication codes run 4001 to 4005.
     */
    public static final int AUTH_ERROR_GENERAL = 4001;
    public static final int AUTH_INVALID_USER = 4002;
    public static final int AUTH_CIPHER_KEY_NOT_EXIST = 4003;
    public static final int AUTH_CIPHER_KEY_IS_WRONG = 4004;
    public static final int AUTH_NOT_REG_USER = 4005;
    /**
     * Message codes run 5001 to 5011, the largest group.
     */
    public static final int MESSAGE_ERROR_GENERAL = 5001;
    public static final int MESSAGE_CORRUPT_HEADER = 5002;
    public static final int MESSAGE_CORRUPT_BODY = 5003;
    public static final int MESSAGE_UNSUPPORT_TYPE = 5004;
    public static final int MESSAGE_WRONG_PARAM = 5005;
    public static final int MESSAGE_WRONG_CHATTYPE = 5006;
    public static final int MESSAGE_WRONG_SESSIONID = 5007;
    public static final int MESSAGE_INVITEUSER_NOT_EXIST = 5008;
    public static final int MESSAGE_BLOCK_RECEIVER = 5009;
    public static final int MESSAGE_OVER_LIMIT_MESSAGE_LENGTH = 5010;
    public static final int MESSAGE_FAILED = 5011;
    /**
     * Database codes run 6001 to 6011.
     */
    public static final int DB_ERROR_GENERAL = 6001;
    public static final int DB_INVALID_RECEIVER = 6002;
    public static final int DB_ERROR_INSERT_MESSAGE = 6003;
    public static final int DB_ERROR_SELECT_REG_UID = 6004;
    public static final int DB_ERROR_SELECT_REGINFO = 6005;
    public static final int DB_ERROR_SELECT_BLOCKLIST = 6006;
    public static final int DB_ERROR_SELECT_INBOX = 6007;
    public static final int DB_ERROR_DELETE_INBOX = 6008;
    public static final int DB_ERROR_DELETE_ALL_INBOX = 6009;
    public static final int DB_ERROR_SELECT_DEVICEINFO = 6010;
    public static final int DB_ERROR_SELECT_DEVICELIST = 6011;

    /**
     * Each declared constant maps to a string equal to its own identifier; for example, 5004 gives
     * MESSAGE_UNSUPPORT_TYPE. The switch compares exact values, so a number between declared
     * codes, such as 2500, gets no name and falls to the default branch.
     */
    @Override
	public final String describe() {
	switch (this.value) {
	    case SUCCESS: {
		 final String TOSTRING = "SUCCESS";
		return TOSTRING;
	    }
	    case SUCCESS_RECEIVER_ERROR: {
		 final String TOSTRING2 = "SUCCESS_RECEIVER_ERROR";
		return TOSTRING2;
	    }
	    case SUCCESS_USER_ERROR: {
		 final String TOSTRING3 = "SUCCESS_USER_ERROR";
		return TOSTRING3;
	    }
	    case CONNECTION_ERROR_GENERAL: {
		 final String TOSTRING4 = "CONNECTION_ERROR_GENERAL";
		return TOSTRING4;
	    }
	    case CONNECTION_ID_EXIST: {
		 final String TOSTRING5 = "CONNECTION_ID_EXIST";
		return TOSTRING5;
	    }
	    case CONNECTION_ID_NOT_EXIST: {
		 final String TOSTRING6 = "CONNECTION_ID_NOT_EXIST";
		return TOSTRING6;
	    }
	    case CONNECTION_NOT_EXTABLISHED: {
		 final String TOSTRING7 = "CONNECTION_NOT_EXTABLISHED";
		return TOSTRING7;
	    }
	    case CONNECTION_CLOSED: {
		 final String TOSTRING8 = "CONNECTION_CLOSED";
		return TOSTRING8;
	    }
	    case TOO_MANY_CONNECTION_OPEN: {
		 final String TOSTRING9 = "TOO_MANY_CONNECTION_OPEN";
		return TOSTRING9;
	    }
	    case SESSION_ERROR_GENERAL: {
		 final String TOSTRING10 = "SESSION_ERROR_GENERAL";
		return TOSTRING10;
	    }
	    case SESSION_ID_EXIST: {
		 final String TOSTRING11 = "SESSION_ID_EXIST";
		return TOSTRING11;
	    }
	    case SESSION_ID_NOT_EXIST: {
		 final String TOSTRING12 = "SESSION_ID_NOT_EXIST";
		return TOSTRING12;
	    }
	    case SESSION_IS_FULL: {
		 final String TOSTRING13 = "SESSION_IS_FULL";
		return TOSTRING13;
	    }
	    case SESSION_USER_EXIST: {
		 final String TOSTRING14 = "SESSION_USER_EXIST";
		return TOSTRING14;
	    }
	    case SESSION_USER_NOT_EXIST: {
		 final String TOSTRING15 = "SESSION_USER_NOT_EXIST";
		return TOSTRING15;
	    }
	    case SESSION_CLOSED: {
		 final String TOSTRING16 = "SESSION_CLOSED";
		return TOSTRING16;
	    }
	    case TOO_MANY_SESSION_OPEN: {
		 final String TOSTRING17 = "TOO_MANY_SESSION_OPEN";
		return TOSTRING17;
	    }
	    case AUTH_ERROR_GENERAL: {
		 final String TOSTRING18 = "AUTH_ERROR_GENERAL";
		return TOSTRING18;
	    }
	    case AUTH_INVALID_USER: {
		 final String TOSTRING19 = "AUTH_INVALID_USER";
		return TOSTRING19;
	    }
	    case AUTH_CIPHER_KEY_NOT_EXIST: {
		 final String TOSTRING20 = "AUTH_CIPHER_KEY_NOT_EXIST";
		return TOSTRING20;
	    }
	    case AUTH_CIPHER_KEY_IS_WRONG: {
		 final String TOSTRING21 = "AUTH_CIPHER_KEY_IS_WRONG";
		return TOSTRING21;
	    }
	    case AUTH_NOT_REG_USER: {
		 final String TOSTRING22 = "AUTH_NOT_REG_USER";
		return TOSTRING22;
	    }
	    case MESSAGE_ERROR_GENERAL: {
		 final String TOSTRING23 = "MESSAGE_ERROR_GENERAL";
		return TOSTRING23;
	    }
	    case MESSAGE_CORRUPT_HEADER: {
		 final String TOSTRING24 = "MESSAGE_CORRUPT_HEADER";
		return TOSTRING24;
	    }
	    case MESSAGE_CORRUPT_BODY: {
		 final String TOSTRING25 = "MESSAGE_CORRUPT_BODY";
		return TOSTRING25;
	    }
	    case MESSAGE_UNSUPPORT_TYPE: {
		 final String TOSTRING26 = "MESSAGE_UNSUPPORT_TYPE";
		return TOSTRING26;
	    }
	    case MESSAGE_WRONG_PARAM: {
		 final String TOSTRING27 = "MESSAGE_WRONG_PARAM";
		return TOSTRING27;
	    }
	    case MESSAGE_WRONG_CHATTYPE: {
		 final String TOSTRING28 = "MESSAGE_WRONG_CHATTYPE";
		return TOSTRING28;
	    }
	    case MESSAGE_WRONG_SESSIONID: {
		 final String TOSTRING29 = "MESSAGE_WRONG_SESSIONID";
		return TOSTRING29;
	    }
	    case MESSAGE_INVITEUSER_NOT_EXIST: {
		 final String TOSTRING30 = "MESSAGE_INVITEUSER_NOT_EXIST";
		return TOSTRING30;
	    }
	    case MESSAGE_BLOCK_RECEIVER: {
		 final String TOSTRING31 = "MESSAGE_BLOCK_RECEIVER";
		return TOSTRING31;
	    }
	    case MESSAGE_OVER_LIMIT_MESSAGE_LENGTH: {
		 final String TOSTRING32 = "MESSAGE_OVER_LIMIT_MESSAGE_LENGTH";
		return TOSTRING32;
	    }
	    case MESSAGE_FAILED: {
		 final String TOSTRING33 = "MESSAGE_FAILED";
		return TOSTRING33;
	    }
	    case DB_ERROR_GENERAL: {
		 final String TOSTRING34 = "DB_ERROR_GENERAL";
		return TOSTRING34;
	    }
	    case DB_INVALID_RECEIVER: {
		 final String TOSTRING35 = "DB_INVALID_RECEIVER";
		return TOSTRING35;
	    }
	    case DB_ERROR_INSERT_MESSAGE: {
		 final String TOSTRING36 = "DB_ERROR_INSERT_MESSAGE";
		return TOSTRING36;
	    }
	    case DB_ERROR_SELECT_REG_UID: {
		 final String TOSTRING37 = "DB_ERROR_SELECT_REG_UID";
		return TOSTRING37;
	    }
	    case DB_ERROR_SELECT_REGINFO: {
		 final String TOSTRING38 = "DB_ERROR_SELECT_REGINFO";
		return TOSTRING38;
	    }
	    case DB_ERROR_SELECT_BLOCKLIST: {
		 final String TOSTRING39 = "DB_ERROR_SELECT_BLOCKLIST";
		return TOSTRING39;
	    }
	    case DB_ERROR_SELECT_INBOX: {
		 final String TOSTRING40 = "DB_ERROR_SELECT_INBOX";
		return TOSTRING40;
	    }
	    case DB_ERROR_DELETE_INBOX: {
		 final String TOSTRING41 = "DB_ERROR_DELETE_INBOX";
		return TOSTRING41;
	    }
	    case DB_ERROR_DELETE_ALL_INBOX: {
		 final String TOSTRING42 = "DB_ERROR_DELETE_ALL_INBOX";
		return TOSTRING42;
	    }
	    case DB_ERROR_SELECT_DEVICEINFO: {
		 final String TOSTRING43 = "DB_ERROR_SELECT_DEVICEINFO";
		return TOSTRING43;
	    }
	    case DB_ERROR_SELECT_DEVICELIST: {
		 final String TOSTRING44 = "DB_ERROR_SELECT_DEVICELIST";
		return TOSTRING44;
	    }
	    // An unknown value is shown with its number; for example, 7 gives ?(7) and -3 gives ?(-3).
	    default: {
		 final String TOSTRING45 = "?(" + this.value + ')';
		return TOSTRING45;
	    }
	}
    }

    /**
     * Always 0, so no flag bits are reported for this field.
     */
    public final int getFlags() {
	return 0;
    }

    /**
     * An unset value of 0 becomes SUCCESS. Every other value, including ones describe cannot name,
     * is left as it is, and nothing is thrown here.
     */
    public final void validate() throws MessagingIOException {
	if (this.value == 0) {
	    this.value = SUCCESS;
	}
    }
}
