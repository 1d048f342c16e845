/*
 * Callback that writes one node object, given with an int id.
 */
package unnamed;

public interface NodeSaver
{
	void save(int id, Object node);
}
