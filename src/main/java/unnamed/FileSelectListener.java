/*
 * Callback that receives the full path and bare name of the file the user confirms in EntityCache.
 */
package unnamed;

public interface FileSelectListener
{
	public void onFileSelected(EntityCache source, String filePath, String name);
}
