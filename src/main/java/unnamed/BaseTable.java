package unnamed;

/**
 * Base of the static lookup tables such as StringTable; it holds no state of its own.
 */
public class BaseTable {
}
