/*
 * Supplies button and empty-state strings through the one instance held by LabelProviderHolder.
 * Both button labels pick string 15 or 16 by the flag, and the empty-state methods ignore their
 * width.
 */
package unnamed;

public final class LabelProvider{
	public static final LabelProvider getInstance(){
		return LabelProviderHolder.getInstance();
	}

	public final String getCancelLabel(boolean isMoreOptions){
		return StringTable.getString((isMoreOptions)?15:16);
	}

	public final String getOkLabel(boolean isMoreOptions){
		return StringTable.getString((isMoreOptions)?15:16);
	}

	public final String getEmptyText(int width){
		return "";
	}

	public final String getEmptyHint(int width){
		return "";
	}
}
