package unnamed;

/**
 * Reports the end or the failure of a transfer of a chat item
 * to the UI handler.
 */
public final class ItemAssociationTask extends ErrorReporter {
	private long itemId;
	private long groupId;
	private MessageDetails target;

	public ItemAssociationTask(SsmImClient context, 
			long itemId, long groupId, MessageDetails fi,
			int err, String errDesc) {
		super(context);
		this.itemId = itemId;
		this.groupId = groupId;
		target = fi;
		setError(err, errDesc);
	}
	
	public final void update() {
		ImChatData item = context.store.getById(itemId);
		MessageDetails msg = context.messageDao.findById(groupId);
		LoggingListener listener = context.uiHandler;
		// A cancelled transfer is reported as ended, and the error code is then ignored.
		if(cancelled){
			listener.handleTransferEnd(item, msg, target);
			return;
		}

		// With no cancellation and error code 0, nothing is reported.
		if(errorCode != 0){
			listener.handleTransferError(item, msg, target, errorCode, errorMessage);
		}
	}
}
