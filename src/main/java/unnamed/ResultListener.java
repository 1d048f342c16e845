package unnamed;

/**
 * An event delegate implemented by a producer/ controller to manage when and
 * how its generated contents will be made available to the UI Layer.
 */
public interface ResultListener {
	/**
	 * The method that the framework will submit results to.
	 * @param result Component representing the screen previously requested by
	 *          the UI Layer.
	 */
	public void deliver( final Widget result );
}
