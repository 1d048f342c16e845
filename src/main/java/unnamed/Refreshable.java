package unnamed;

/**
 * Component that can be refreshed.
 */
public interface Refreshable {

    void refresh();
}
