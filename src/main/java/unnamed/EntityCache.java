/*
 * Browses the device file system one directory at a time, starting at a root directory and never
 * climbing above it. start sets the root, the filters and the listener, and loadDirectory fills
 * entries from currentDir with subdirectories plus files whose lowercased names end with a filter.
 * Choosing a row enters a directory or opens a preview dialog (tag 302). Confirming that dialog
 * hands the full path to the listener and sets pendingExit, so the next onClose clears the state.
 * A memory-card event closes the screen when the card holding currentDir is reported as removed.
 */
package unnamed;

import com.samsung.chaton.Image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class EntityCache extends ListScreen
{
	/**
	 * Lowercase extensions, fit to pass as filters because loadDirectory compares them against
	 * lowercased entry names.
	 */
	public static final String[] IMAGE_EXTENSIONS = { ".jpeg", ".jpg", ".png", ".gif" };

	private String rootDir;
	private String currentDir;
	private String[] filters = null;

	public Vector entries = new Vector();

	/**
	 * Set when leaving from the root or after a file is chosen; onClose then calls start with
	 * nulls, and onHide clears it.
	 */
	private boolean pendingExit = false;

	public FileSelectListener listener;
	private String selectedName = null;

	public final int[] getCommandIds()
	{
		return new int[] { 70 };
	}
	
	/**
	 * Only stores state and clears old entries; the listing is filled later by loadDirectory, for
	 * example through refresh.
	 */
	public final void start(String title, String documentDir, String[] filters, FileSelectListener listener)
	{
		this.listener = listener;
		rootDir = documentDir;
		currentDir = documentDir;
		entries.removeAllElements();
		this.filters = filters;
		setTitle(title);
	}

	/**
	 * Directory entries from FileConnection.list end with "/" and always pass the filter; with
	 * filters null every file passes. For example, with filters {".jpg"}, "Photo.JPG" is kept and
	 * "notes.txt" is dropped. Failures are logged and leave the list empty, which shows the
	 * empty-folder text.
	 */
	public final void loadDirectory()
	{
		FileConnection fc = null;
		int count = 0;
		entries.removeAllElements();
		try
		{
			fc = (FileConnection) Connector.open(currentDir, Connector.READ);
			if (fc.exists())
			{
				Enumeration enumeration = fc.list();
				while (enumeration.hasMoreElements())
				{
					String entryName = (String) enumeration.nextElement();
					boolean addToList = true;
					if (!entryName.endsWith("/") && filters != null)
					{
						addToList = false;
						for (int j = 0; j < filters.length; j++)
						{
							if (entryName.toLowerCase().endsWith(filters[j]))
							{
								addToList = true;
								break;
							}
						}
					}
					if (addToList)
					{
						entries.addElement(entryName);
						count++;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.writeError(new StringBuffer("Exception caught getting directory listing:").append(currentDir).toString(), e);
		}
		finally
		{
			if (fc != null)
			{
				try
				{
					fc.close();
				}
				catch (Exception e2)
				{
				}
			}
		}

		if (count == 0)
		{
			showText(StringTable.getString(1172), -1);
		}
		else
		{
			hideDialog();
		}
		getTableView().relayout();
		refreshLayout();
	}

	/**
	 * Maps a row to a code by kind, checked in this order: directory 38, image 39, vCard 43,
	 * vCalendar 42, anything else 41.
	 */
	public final int getRowValue(int index)
	{
		String entryName = (String) entries.elementAt(index);
		if (entryName.endsWith("/"))
		{
			return 38;
		}
		String mimeType = MimeTypes.getMimeType(entryName);
		if (MimeTypes.isImage(mimeType))
		{
			return 39;
		}
		if (MimeTypes.isVCard(mimeType))
		{
			return 43;
		}
		if (MimeTypes.isVCalendar(mimeType))
		{
			return 42;
		}
		return 41;
	}

	/**
	 * Hides the preview or size-warning dialog, found by id 302 and checked by tag 302, so it does
	 * not outlive the screen.
	 */
	public final void onClose()
	{
		super.onClose();
		Widget widget = App.getInstance().getMainLayer().findById(302);
		if (widget instanceof Dialog)
		{
			Dialog dlg = (Dialog) widget;
			if (dlg.tag == 302)
			{
				dlg.hide();
			}
		}
		if (pendingExit)
		{
			start(null, null, null, null);
		}
	}

	public final void onHide()
	{
		super.onHide();
		pendingExit = false;
	}

	public final void refresh()
	{
		super.refresh();
		loadDirectory();
		// Dialog tagged 301; when it is answered, onRecordAdded pops the screen.
		if (entries == null || entries.size() == 0)
		{
			Dialog dlg = new Dialog(null, StringTable.getString(1191),
											this, 1094);
			dlg.tag = 301;
			dlg.show();
		}
	}

	public final Widget getFocusedPanel()
	{
		if (!Config.suspended)
		{
			return getTableView();
		}
		return null;
	}

	public final void onRecordAdded(Dialog source, int selectedButton)
	{
		super.onRecordAdded(source, selectedButton);
		if (source.tag == 301)
		{
			popChild();
		}
		else if (source.tag == 302)
		{
			if (selectedButton == 1121)
			{
				selectFile();
			}
		}
	}

	public final void onRightPressed()
	{
		if (rootDir.equals(currentDir))
		{
			pendingExit = true;
			super.onRightPressed();
		}
		else
		{
			int pos = currentDir.lastIndexOf('/', currentDir.length() - 2);
			currentDir = currentDir.substring(0, pos + 1);
			loadDirectory();
			getTableView().relayout();
		}
	}

	/**
	 * Entry names from the listing are relative, so a directory name such as "b/" is appended to
	 * currentDir, giving a path that still ends with "/".
	 */
	public final boolean onDragStart(Section section, TableView table, int colNo, int rowNo)
	{
		String name = (String) entries.elementAt(rowNo);
		if (name.endsWith("/"))
		{
			String cd = currentDir;
			currentDir = new StringBuffer(String.valueOf(cd)).append(name).toString();
			loadDirectory();
		}
		else if (StringUtil.isNotEmpty(name))
		{
			// The preview path runs only with a listener, because selectFile calls it without a
			// null check.
			if (listener != null)
			{
				previewEntry(rowNo);
			}
		}
		return true;
	}

	/**
	 * Has three stages. Files over 1 MiB get a warning dialog tagged 302 and null is returned; for
	 * example, 2,097,152 bytes shows "2048 KB". Next, the optional device scaler is tried, and
	 * then a direct decode of files under 128 KiB. A missing result or one wider than 180 pixels
	 * is replaced by stock image 41.
	 */
	private NinePatch loadThumbnail(String fileName, int maxDimension)
	{
		NinePatch np = null;

		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open(fileName, Connector.READ);
			if (fc != null && fc.exists())
			{
				long size = fc.fileSize();
				if (size > (1024L * 1024L)) // greater than 1Meg, give a warning
				{
					Dialog dlg = new Dialog(null, this.selectedName + " (" + (size/1024) + " KB)\n" + StringTable.getString(1262),
						this, 1094, 0x27);
					dlg.tag = 302;
					dlg.show();
					return null;
				}
			}
		}
		catch (IOException e)
		{
			Log.writeError("Could not create an image. IOExcept", e);
		}
		catch (Exception e)
		{
			Log.writeError("Could not create an image.", e);
		}
		finally
		{
			if (fc != null)
			{
				try
				{
					fc.close();
				}
				catch (Exception e)
				{
				}
			}
		}


		boolean haveImageClass = true;
		try
		{
			// Checked by name first, so on devices without the class the scaler branch is skipped
			// instead of failing when Image is first used.
			Class.forName("com.samsung.chaton.Image");
		}
		catch (ClassNotFoundException e)
		{
			Log.writeError("OEM scaler not found.", e);
			haveImageClass = false;
		}

		if (haveImageClass)
		{
			Image i = null;

			try
			{
				Log.write(new StringBuffer("Calling new com.samsung.chaton.Image(").append(fileName).append(')').toString());
				i = new Image(fileName);
				// resize returns the byte length of the scaled encoding, which is then read in
				// full.
				int outputSize = i.resize(maxDimension, maxDimension);
				byte[] bytes = new byte[outputSize];
				int read = 0;
				int pos = 0;
				// read may return fewer bytes than asked, so the loop continues until outputSize
				// bytes are filled; a negative count ends it with an exception.
				while (pos < outputSize)
				{
					read = i.read(bytes, pos, outputSize - pos);
					if (read < 0)
					{
						throw new IOException("Unexpected EOF during read from OEM image scaler.");
					}
					pos += read;
				}
				javax.microedition.lcdui.Image smallImage = javax.microedition.lcdui.Image.createImage(bytes, 0, outputSize);
				np = new NinePatch(smallImage);
			}
			catch (Exception e)
			{
				Log.writeError("Could not use OEM image exception.", e);
			}
			catch (Throwable e)
			{
				Log.writeError("Could not use OEM image scaler.", e);
			}
			finally
			{
				if (i != null)
				{
					i.destroy();
				}
			}
		}

		if (np == null) // fall back to loading the image directly
		{
			FileConnection fc2 = null;
			InputStream is = null;
			try
			{
				fc2 = (FileConnection) Connector.open(fileName, Connector.READ);
				if (fc2 != null && fc2.exists())
				{
					long size = fc2.fileSize();
					// Zero-length and large files are skipped here, leaving np null, so the stock
					// image is used instead.
					if (size > 0 && size < 128*1024) // max 128K image for thumbnail picture
					{
						is = fc2.openInputStream();
						javax.microedition.lcdui.Image smallImage = javax.microedition.lcdui.Image.createImage(is);
						np = new NinePatch(smallImage);
					}
				}
			}
			catch (IOException e)
			{
				Log.writeError("Could not create an image. IOExcept", e);
			}
			catch (Exception e)
			{
				Log.writeError("Could not create an image.", e);
			}
			finally
			{
				if (is != null)
					try
					{
						is.close();
					}
					catch (Exception e)
					{
					}
				if (fc2 != null)
				{
					try
					{
						fc2.close();
					}
					catch (Exception e2)
					{
					}
				}
			}
		}

		if (np == null || np.getWidth() > 180)
		{
			np = ImageResources.getInstance().getImage(41);
		}

		return np;
	}

	/**
	 * selectedName is kept so that selectFile and the size warning in loadThumbnail can use it
	 * after the dialog closes.
	 */
	private void previewEntry(int rowNo)
	{
		selectedName = (String) entries.elementAt(rowNo);
		String fileName = new StringBuffer(String.valueOf(currentDir)).append(selectedName).toString();
		NinePatch np = loadThumbnail(fileName, 180);

		// A null result means the size-warning dialog is already showing; its tag is also 302, so
		// both dialogs lead to selectFile through onRecordAdded.
		if (np != null)
		{
			Dialog dlg = new Dialog(null, selectedName,
												this, new int[] { 1039, 1121 }, np);
			dlg.tag = 302;
			dlg.show();
		}
	}

	public final void handle(AppEvent event)
	{
		if (event == null)
			return;
		switch (event.type)
		{
		case 70:
			Hashtable props = event.properties;
			String basePath = null;
			Boolean cardExists = null;

			if (props != null)
			{
				basePath = (String) props.get("NotiPropStrExtMemCardPath");
				cardExists = (Boolean) props.get("NotiPropExtMemCardExists");
			}
			// Without the flag the card is taken as present, so only an explicit false can close
			// the screen.
			if (cardExists == null) // treat a missing flag as card present
			{
				cardExists = Boolean.TRUE;
			}
			if (StringUtil.isNotEmpty(basePath) && currentDir.startsWith(basePath) && !cardExists.booleanValue())
			{
				popChild();
			}
			break;
		default:
			super.handle(event);
		}
	}

	/**
	 * The dialog is popped before the listener runs. pendingExit makes the following onClose reset
	 * the screen through start.
	 */
	private void selectFile()
	{
		popChild();
		String selectedPath = new StringBuffer(String.valueOf(currentDir)).append(selectedName).toString();
		this.listener.onFileSelected(this, selectedPath, selectedName);
		this.pendingExit = true;
	}

	public final Vector getItems()
	{
		return entries;
	}
}
