/*
 * Holds the string form of Boolean true as a shared constant.
 */
package unnamed;

public final class Constants { 

    public static final String trueText = Boolean.TRUE.toString();

    static {
        Boolean.FALSE.toString();
    }
}
