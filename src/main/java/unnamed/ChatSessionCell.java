/*
 * Table cell that shows one contact as a name label, a status-message label and an icon panel.
 * bind attaches the cell to an account, the app and the messenger, and subscribes to event types
 * 17 and 18 for that account. handle redraws on 17 when an incoming message reaches a chat that
 * includes the contact, and on 18 reloads the contact when the user name matches. onBlur undoes
 * the binding.
 */
package unnamed;

import java.util.Hashtable;

public final class ChatSessionCell extends Section implements AppEventHandler
{
	private Panel rightPanel;
	private MarqueeLabel nameLbl;
	private MarqueeLabel statusLbl;
	public AccountSettings sess = null;
	private ChatApp dialog = null;
	private Messenger msgr = null;

	public ChatSessionCell(String name, ItemListener listener)
	{
		super(name);
		this.rightPanel = new Panel();
		this.nameLbl = new MarqueeLabel();
		this.statusLbl = new MarqueeLabel();
		this.listener = listener;
		this.nameLbl.setFontSize(2);
		this.nameLbl.setAllColors(0xFF000000);
		this.statusLbl.setFontSize(0);
		this.statusLbl.setAllColors(0xFF000000);
		this.body.addChild(this.statusLbl);
		this.rightPanel.setItemListener(this.listener);
		this.rightPanel.alignment = 2;
		this.rightPanel.tag = 8127644;
		this.rightPanel.setImage(3,0);
		this.rightPanel.setImage(4,1);
		this.rightPanel.setImage(4,3);
		this.body.addChild(this.rightPanel);
		this.body.setVerticalPadding(2);
		this.body.setHorizontalPadding(0);
		this.body.addChild(this.nameLbl);
	}

	/**
	 * dialog and msgr are replaced on every call, but subscriptions and the redraw change only for
	 * a different account. dialog is assigned first, so the old subscriptions are removed against
	 * the new dialog.
	 */
	public final void bind(AccountSettings sess, ChatApp dialog, Messenger msgr)
	{
		this.dialog = dialog;
		this.msgr = msgr;
		if((!(this.sess == sess)))
		{
			if(!(this.sess == null))
			{
				EventQueue.unsubscribe(this, 18,this.dialog);
				EventQueue.unsubscribe(this, 17,this.dialog);
			}
			this.sess = sess;
			if(!(this.sess == null))
			{
				EventQueue.subscribe(this, 18, this.dialog);
				EventQueue.subscribe(this, 17, this.dialog);
			}
			this.updateDisplay();
		}
	}

	/**
	 * Refreshes content first so the labels measure their new text, then fixes cell and body at
	 * height 46 and keeps the current position and width.
	 */
	public void onLayoutUpdate()
	{
		Rect r = this.getBounds();
		this.updateDisplay();
		this.nameLbl.onLayoutUpdate();
		this.statusLbl.onLayoutUpdate();
		this.rightPanel.onLayoutUpdate();
		r.size.height = 46;
		this.body.setBounds(r);
		this.setBounds(r);
	}

	private void setTitle(String title)
	{
		this.nameLbl.setText(title);
	}

	private void setSubtitle(String subtitle)
	{
		this.statusLbl.setText(subtitle);
	}

	private void setIcon(NinePatch icon)
	{
		this.rightPanel.imageIndex = -1;
		this.rightPanel.image = icon;
	}

	/**
	 * The icon panel sits at x=1, centred vertically, and both labels start 6 pixels past its
	 * right edge with a 4 pixel right margin. Example: body width 200 and panel width 30 give
	 * labels at x=37 with width 159, and the status label starts at y=6 plus the name height.
	 */
	public void updateChildren()
	{
		super.updateChildren();
		Rect r = this.body.getBounds();
		int rightMargin = 1;
		int labelWidth = 0;
		int availWidth = r.size.width;
		int curY = 0;
		int rightPanelWidth = 0;
		int rightPanelHeight = 0;
		this.rightPanel.onLayoutUpdate();
		this.rightPanel.setPosition(rightMargin,(r.size.height-this.rightPanel.getHeight())/2);
		rightMargin += rightPanelWidth+this.rightPanel.getWidth();
		rightMargin += 6;
		availWidth -= rightMargin+4;
		this.nameLbl.onLayoutUpdate();
		//name label
		this.nameLbl.setBounds(rightMargin, 6, availWidth, this.nameLbl.getHeight());
		curY += 6+this.nameLbl.getHeight()+rightPanelHeight;
		this.statusLbl.onLayoutUpdate();
		this.statusLbl.setBounds(rightMargin,curY,availWidth,this.statusLbl.getHeight());
	}

	public final void handle(AppEvent ev){
		int eventType = ev.type;
		Hashtable eventData = ev.properties;
		switch(eventType)
		{
		case 17:
			long eventField = 0;
			Object eventObj = null;
			if((eventObj = eventData.get("NOTI_PROP_LONG_THREAD_ID")) instanceof Long)
			{
				eventField = ((Long)eventObj).longValue();
				eventObj = null;
				Object eventObj2 = null;
				// Redraws only for a message flagged incoming in a thread that is in the message
				// table under the same id and lists this account as an attendee, so outgoing
				// messages never trigger it.
				if(((eventObj2 = eventData.get("NOTI_PROP_BOOL_IS_INCOMING")) instanceof Boolean)
						&& (!(null == (eventObj = this.dialog.getMessageTable().getById(eventField))))
						&& (((ImChatData)eventObj).threadId == eventField)
						&& ((Boolean)eventObj2).booleanValue()
						&& ((ImChatData)eventObj).containsAttendee(this.sess))
				{
					this.updateDisplay();
				}
			}
			break;
		case 18:
			Object accountId = null;
			if(!(null == eventData))
			{
				accountId = eventData.get("NOTI_PROP_USER_NAME");
			}
			// On a name match the account is replaced by a fresh lookup from the contact store
			// before redrawing.
			if(this.sess.fallbackName.equals(accountId))
			{
				this.sess = this.dialog.getContactStore().findByName(this.sess.fallbackName);
				this.updateDisplay();
			}
			break;
		}
	}

	private void updateDisplay()
	{
		// Without an account, a fallback name or the app, the labels keep their old content, but
		// the cell is still marked dirty.
		if(!(((null == this.sess)
				|| (null == this.sess.fallbackName))
				|| (null == this.dialog)))
		{
			String statusMsg = null;
			if(!(null == this.sess.options))
			{
				statusMsg = this.sess.options.customStatusMessage;
			}
			this.setSubtitle(statusMsg);
			this.setTitle(sess.getDisplayName());
			if(!(null == this.msgr))
			{
				ContactIconCache iconCache = this.msgr.getIconCache();
				if(!(null == iconCache))
				{
					this.setIcon(iconCache.getContactIcon(this.sess));
				}
			}
		}
		this.markDirty();
	}

	/**
	 * Labels scroll on focus only in key mode; in touch mode they stay still.
	 */
	public final void onEnter(){
		if(!Config.touchMode)
		{
			if(!(this.nameLbl == null))
			{
				this.nameLbl.startScrolling();
			}
			if(!(this.statusLbl == null))
			{
				this.statusLbl.startScrolling();
			}
		}
	}

	public final void onExit()
	{
		if(!Config.touchMode)
		{
			if(!(this.nameLbl == null))
			{
				this.nameLbl.stopScrolling();
			}
			if(!(this.statusLbl == null))
			{
				this.statusLbl.stopScrolling();
			}
		}
	}

	/**
	 * Losing focus drops the subscriptions, the account and the icon, so the cell shows no contact
	 * until bind runs again.
	 */
	public final void onBlur()
	{
		super.onBlur();
		EventQueue.unsubscribe(this, 18,this.dialog);
		EventQueue.unsubscribe(this, 17,this.dialog);
		this.sess = null;
		this.rightPanel.imageIndex = -1;
		this.rightPanel.image = null;
	}
}
