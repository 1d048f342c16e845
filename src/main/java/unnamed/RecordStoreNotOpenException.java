package unnamed;

public final class RecordStoreNotOpenException extends AppException2
{
	public RecordStoreNotOpenException(String name)
	{
		super(StringUtil.formatOne("RecordStore %s is not open.", name));
	}
}
