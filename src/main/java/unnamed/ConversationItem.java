package unnamed;

import java.util.Hashtable;

/**
 * Chat list row: the icon panel at the left, the chat's name (the attendees' names, with the
 * unread count) and the preview of its newest message beside it.
 */
public final class ConversationItem extends Section implements AppEventHandler
{
	private Panel iconPanel;
	private MarqueeLabel nameLbl;
	private MarqueeLabel previewLbl;
	public ImChatData conversation = null;
	private ChatApp app = null;
	private Messenger msgr = null;

	public ConversationItem(String name, ItemListener listener)
	{
		super(name);
		this.iconPanel = new Panel();
		this.nameLbl = new MarqueeLabel();
		this.previewLbl = new MarqueeLabel();
		this.listener = listener;
		this.nameLbl.setFontSize(2);
		this.nameLbl.setAllColors(0xFF000000);
		this.previewLbl.setFontSize(0);
		this.previewLbl.setAllColors(0xFF000000);
		this.iconPanel.setItemListener(this.listener);
		this.iconPanel.alignment = 2;
		this.body.addChild(this.iconPanel);
		this.body.addChild(this.nameLbl);
		this.body.addChild(this.previewLbl);
		this.body.setVerticalPadding(2);
		this.body.setHorizontalPadding(0);
	}

	/**
	 * Event listeners are re-registered only when the chat changes.
	 */
	public final void bind(ImChatData conversation, ChatApp app, Messenger msgr)
	{
		this.app = app;
		this.msgr = msgr;
		// Compared by identity: binding the same chat object again only refreshes the labels.
		if(this.conversation != conversation)
		{
			if(this.conversation != null)
			{
				EventQueue.unsubscribe(this, 17, this.app);
			}
			this.conversation = conversation;
			if(this.conversation != null)
			{
				EventQueue.subscribe(this, 17, this.app);
			}
		}
		this.updateDisplay();
	}

	/**
	 * Labels start after the icon panel plus 6 pixels of margin.
	 */
	public void updateChildren()
	{
		super.updateChildren();
		Rect r = this.body.getBounds();
		this.iconPanel.onLayoutUpdate();
		// Centres the icon vertically in the body.
		this.iconPanel.setPosition(1, (r.size.height - this.iconPanel.getHeight()) / 2);
		// Example: a 40-pixel icon puts the labels at x = 48 (1 + 40 + 6 + 1 would be 48; here 1 +
		// 40 + 6 = 47), and the width leaves 4 pixels free at the right.
		int left = 1 + this.iconPanel.getWidth() + 6;
		int width = r.size.width - left - 4;
		this.nameLbl.onLayoutUpdate();
		// The name starts 6 pixels down and the preview sits right below it.
		this.nameLbl.setBounds(left, 6, width, this.nameLbl.getHeight());
		this.previewLbl.onLayoutUpdate();
		this.previewLbl.setBounds(left, 6 + this.nameLbl.getHeight(), width, this.previewLbl.getHeight());
	}

	/**
	 * Event 17 (a message stored in a thread) refreshes the row of that thread.
	 */
	public final void handle(AppEvent ev)
	{
		Hashtable eventData = ev.properties;
		Object threadId;
		// The thread id must be a Long. A missing key or any other type is ignored.
		if(ev.type == 17 && this.conversation != null && eventData != null
				&& (threadId = eventData.get("NOTI_PROP_LONG_THREAD_ID")) instanceof Long
				&& ((Long)threadId).longValue() == this.conversation.threadId)
		{
			this.updateDisplay();
		}
	}

	private void updateDisplay()
	{
		if(this.conversation != null && this.app != null)
		{
			IndexedRecordTable contacts = this.app.getContactStore();
			StringBuffer title = new StringBuffer();
			AccountSettings first = null;
			for(int i = 0; i < this.conversation.getAttendeeCount(); i++)
			{
				String name = this.conversation.getAttendeeName(i);
				// An attendee who is not in the contacts is shown by the raw name.
				AccountSettings contact = contacts.findByName(name);
				if(i == 0)
				{
					first = contact;
				}
				else
				{
					title.append(", ");
				}
				title.append(contact != null ? contact.getDisplayName() : name);
			}
			MessageStore messages = this.app.getMessageDb();
			int unread = messages.countMessages((short)1, false, this.conversation.threadId, 0);
			if(unread > 0)
			{
				// Example: two attendees and 3 unread messages give "A, B (3)".
				title.append(" (").append(unread).append(')');
			}
			this.nameLbl.setText(title.toString());
			MessageDetails last = messages.findMessage(this.conversation.threadId);
			this.previewLbl.setText(last != null ? last.getBodyText(true) : "");
			// The icon is cleared first, so a recycled row never keeps the previous chat's
			// picture.
			this.iconPanel.imageIndex = -1;
			this.iconPanel.image = null;
			// Only a one-to-one chat shows its contact's picture.
			if(this.conversation.isNormal() && first != null && this.msgr != null && this.msgr.getIconCache() != null)
			{
				this.iconPanel.image = this.msgr.getIconCache().getContactIcon(first);
			}
		}
		// Invalidates even when no chat is bound.
		this.invalidate();
	}

	/**
	 * Unregisters and drops the chat on blur, so a recycled row holds no old chat.
	 */
	public final void onBlur()
	{
		super.onBlur();
		EventQueue.unsubscribe(this, 17, this.app);
		// With conversation null, the next bind always subscribes again, even for the same chat.
		this.conversation = null;
	}
}
