/*
 * Marker interface adding no members to ItemListener.
 */
package unnamed;

public interface WireMessage extends ItemListener {
}
