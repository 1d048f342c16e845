/*
 * Draws one conversation message as a row with two parts. The first is a bubble widget holding the
 * sender name, the attachment icon or preview and the parsed body text. The second is a separate
 * decoration widget beside it holding the timestamp and delivery indicators. bind fills these
 * widgets from a MessageDetails, and layoutCell, reached through layoutFor and updateChildren,
 * sizes and places them for a given width. getBubbleType turns the message state into a type from
 * 0 to 4 that picks colours, insets, minimum sizes, background and the side the bubble sits on.
 * Children are looked up by their TAG_ values, so the trees built here must carry the tags that
 * bind and layoutCell search for.
 */
package unnamed;

import java.util.Calendar;

public final class ConversationCell extends Section {
    public static final int TAG_CLIP = 5008;
    public static final int TAG_COMPOSITE = 5003;
    public static final int TAG_BODY = 5002;
    public static final int TAG_HEADER = 5001;
    public static final int TAG_HEADER_PANEL = 5009;
    public static final int TAG_TRANSFER_PANEL = 5010;
    public static final int TAG_FOOTER = 5012;
    public static final int TAG_LOADING = 5011;
    public static final int TAG_STATUS = 5004;
    public static final int TAG_WARNING = 5005;
    public static final int TAG_TRANSFER = 5006;
    public static final int TAG_SENDER = 5007;
    public static final int TAG_ATTACHMENT = 8127648;
    public static final int TAG_STATUS_ICON = 8127649;
    public static final int LOADING_ID = 76;
    public static final int LOADING_CELL = 75;
    public MessageDetails message;
    /**
     * Bubble types laid out with right-side (complex) decoration; getCachedHeight measures each of
     * them to find the widest.
     */
    public static final int[] mediaTypes = {1, 3, 4};
    /**
     * -1 marks a cache that is not yet computed. The three caches are shared by every cell and are
     * filled only inside getCachedHeight under a class lock.
     */
    private static int cachedLineHeight = -1;
    private static int cachedWideHeight = -1;
    private static int cachedNarrowHeight = -1;

    public ConversationCell(String id, CellActionListener listener, ItemListener fwd) {
        super(id);

        // The ItemListener goes to the panels, while the CellActionListener is handed only to the
        // body text item.
        this.listener = fwd;
        
        message = null;
        
        setMode(0);

        // The Section's own root receives two children: the decoration tree first, then the bubble
        // composite.
        Widget root = this.body;
        ParsedTextItem body;

        body = new ParsedTextItem();
        body.setAlignment(0);
        body.setColor(0xff000000, 3);

        if (listener != null) {
            body.listener = listener;
        }
        
        // The decoration tree comes back already tagged and clipped; the tag and clip flag are set
        // again here.
        Widget clip = createContentTree();
        clip.tag = ConversationCell.TAG_CLIP;
        clip.clipToBounds = true;
        root.addChild(clip);

        // The composite is the bubble itself, and the body text is its first child.
        Widget composite = new Widget();
        body.tag = ConversationCell.TAG_BODY;
        composite.tag = ConversationCell.TAG_COMPOSITE;
        root.addChild(composite);
        composite.addChild(body);
        
        MarqueeLabel header1 = new MarqueeLabel();
        header1.tag = ConversationCell.TAG_SENDER;
        header1.setAllColors(0xff4c4c4c);
        header1.setFontSize(0);
        header1.setTextAlignment(2);
        header1.setWrapMode(1);
        composite.addChild(header1);
        
        Panel stem1 = new Panel();
        stem1.setItemListener(this.listener);
        stem1.alignment = 2;
        stem1.tag = ConversationCell.TAG_ATTACHMENT;
        stem1.clipToBounds = true;
        stem1.fillMode = 2;
        stem1.onLayoutUpdate();
        composite.addChild(stem1);
        
        CollapsingLayout cl1 = new CollapsingLayout();
        cl1.tag = ConversationCell.TAG_TRANSFER;
        cl1.imageIndex = ConversationCell.LOADING_ID;
        cl1.setBackgroundMode(2);
        cl1.content.imageIndex = ConversationCell.LOADING_CELL;
        cl1.content.setBackgroundMode(2);
        cl1.setSize(45, 18);
        composite.addChild(cl1);
        
        AnimatedImageView img = new AnimatedImageView();
        img.tag = ConversationCell.TAG_STATUS;
        img.setMaxLoops(2000);
        img.setFrameDelay(1500L);
        img.setBackgroundMode(1);
        img.onLayoutUpdate();
        composite.addChild(img);

        MarqueeLabel warning = new MarqueeLabel();
        warning.tag = ConversationCell.TAG_WARNING;
        warning.setFontSize(1);
        warning.setText("(!)");
        warning.setSize(17, 17);
        warning.setAllColors(0xffff0000);
        warning.onLayoutUpdate();
        composite.addChild(warning);
    }

    public final void bind(MessageDetails message, AccountSettings account, AttachmentStore store) {
    	this.message = message;

        ParsedTextItem body = (ParsedTextItem)findById(ConversationCell.TAG_BODY);
        MarqueeLabel header = (MarqueeLabel)findById(ConversationCell.TAG_HEADER);

        // The type is computed once and drives the text colour, the timestamp colour and whether
        // the sender name is shown.
        int type = getBubbleType(message);

        body.clearItems();

        // Text-only messages get the full body with URL, phone-number and policy matchers.
        // Messages with attachments get only a caption or a fixed label.
        if (!message.hasAttachments()) {
	        setBodyText(body, this.message.getBodyText(true), type);
	        body.addItem(new UrlDetector(body.mode));
	        body.addItem(new PhoneNumberParser(body.mode));
            body.addItem(SsmIm.peekInstance().getPolicy().createMatcher());
            
	        // Links are enabled or disabled from the cell's active flag and the message state.
	        applyBubbleStyle(body);
	
	        body.setDisabled(false);
        } else {
        	String text = null;
        	ImAttachment attachment = store.loadAttachment(
                message.getAttachmentAt(0));
            // If the attachment fails to load, text stays null and falls through to the blank
            // branch below.
            if (attachment != null) {
        		if (attachment.isImage()) {
                    text = this.message.getBodyText(false);
        		} else {
                    text = StringTable.getString(1203);
        		}
            }
            
            body.setMode(0);
            
        	// This covers both a failed attachment load and an image with no caption: the body is
        	// left with a single space and disabled.
        	if (StringUtil.isEmpty(text)) {
        		body.setText(" ");
        		body.setDisabled(true);
        	} else {
            	body.setText(text);
            	body.setDisabled(false);
        	}
        }

        // A positive overflow count adds a "(n) " prefix to the timestamp.
        setTimestamp(header, this.message.timestamp, type, this.message.getOverflowCount());
        
        bindAttachment(this.message, store);

        MarqueeLabel sender = (MarqueeLabel)findById(ConversationCell.TAG_SENDER);
        // A null account passes a null name, and setStatus shows a name only for type 2 bubbles in
        // group chats.
        setStatus(sender, account == null ? null : account.getDisplayName(), type);
        
        markDirty();
    }

    private void applyBubbleStyle(ParsedTextItem item) {
        // Links stay active only while the cell is not in active mode and the message is not in
        // transit state 3.
        if (!active && message.transitState != 3) {
            item.setLinksEnabled(true);
        } else {
            item.setLinksEnabled(false);
        }
    }

    /**
     * Reloads the attachment icon or preview from the store without touching the text or
     * timestamp.
     */
    public final void refresh(AttachmentStore store) {
    	bindAttachment(message, store);
    	
    	markDirty();
    }

    public final int layoutFor(int width) {
        return layoutCell(width);
    }

    public final void updateChildren() {
        super.updateChildren();

        // Relays out the cell for the body's current width after the base class has updated its
        // children.
        layoutCell(body.getWidth());
    }

    public final boolean handleKey(int repeat, int key) {
        // Keys reach the body only for messages in a settled state. Transit states 0 and 3,
        // messages needing a preview and truncated messages all report the key as unhandled.
        if (message.transitState == 3
            || message.transitState == 0
            || message.needsPreview() || message.truncated) {
            return false;
        }
        
        boolean result = false;
    	ParsedTextItem body = (ParsedTextItem)findById(ConversationCell.TAG_BODY);
    	if (body != null) {
            // The repeat count is not forwarded; the body always receives 0.
            result = body.handleKey(0, key);
    	}
    	
    	return result;
    }

    private static void setBodyText(ParsedTextItem item, String text, int sender) {
        item.setText(text);
        DataUtil.containsCjk(text);
        item.setMode(0);
        item.setCookingType(0);

        // Type 0 (deleted) gets grey text, and every other type gets black.
        if (sender == 0) {
            item.setStyle(0xffaaaaaa);
        } else {
        	item.setStyle(0xff000000);
        }
    }

    private static void setTimestamp(MarqueeLabel item, long timestamp, int sender, int overflowCount) {
    	String prefix = "";
    	
    	// For example, an overflow count of 3 gives "(3) " followed by the formatTime output; a
    	// count of 0 gives no prefix.
    	if (overflowCount > 0) {
    		prefix += "(" + overflowCount + ")";
    		prefix += " ";
    	}
    	
        item.setText(prefix + ConversationCell.formatTime(timestamp));
        
        // Right-side types 1, 3 and 4 get an orange timestamp, and types 0 and 2 get grey.
        switch (sender) {
        case 1:
        case 3:
        case 4:
            item.setAllColors(0xfff37a04);
        	break;
        	
        default:
            item.setAllColors(0xffaaaaaa);
        	break;
        }
    }

    private void setStatus(MarqueeLabel item, String nick, int sender) {
    	// The group-chat check reads the current conversation from the messenger object taken from
    	// ObjectFactory.
    	ImChatData chat = ((Messenger)ObjectFactory.getBase(10012)).conversation;
        
    	// The sender name appears only on type 2 bubbles in group chats; every other case hides
    	// the label.
    	if (sender == 2 && chat.isGroupChat()) {
            item.setText(nick);
            item.setDisabled(false);
        } else {
        	item.setDisabled(true);
        }
    }
    
    private void bindAttachment(MessageDetails message, AttachmentStore attachments) {
        Panel stem = (Panel)findById(ConversationCell.TAG_ATTACHMENT);
        if (stem == null) {
            return;
        }

        // Both callers pass this.message, so the count check and the attachment load refer to the
        // same message.
        if (this.message == null || this.message.getAttachmentCount() <= 0) {
            stem.setDisabled(true);
        } else {
            stem.setDisabled(false);
            
            ImAttachment attachment = attachments.loadAttachment(
                message.getAttachmentAt(0));

            // A failed load hides the attachment widget rather than leaving a stale icon.
            if (attachment == null) {
                Log.write("ConversationViewController.cellForSectionAndRow() ERROR in attachmentDatabase: ATACHMENT SHOULD NOT BE NULL HERE");
                
				stem.setDisabled(true);
				return;
            }

            String mimeType = attachment.mimeType;

            // The first matching MIME check wins. Non-image types show a fixed icon in every state
            // and clear any preview image. Unrecognised types fall back to icon 41.
            if (MimeTypes.isVCalendar(mimeType)) {
                stem.setAllImages(42);
                stem.image = null;
                stem.onLayoutUpdate();
            } else if (MimeTypes.isVCard(mimeType)) {
            	stem.setAllImages(43);
                stem.image = null;
                stem.onLayoutUpdate();
            } else if (MimeTypes.isImage(mimeType)) {
                // Images show the store's preview, or placeholder image 39 when there is none. The
                // state images are cleared and the size is fixed at 42×42.
                NinePatch scaled = null;
                
                scaled = attachments.getPreview(attachment);
                if (scaled != null) {
                    stem.image = scaled;
                } else {
                    stem.image = ImageResources.getInstance().getImage(39);
                }
	            stem.setImage(-1, 0);
	            stem.setImage(-1, 1);
	            stem.setSize(42, 42);
            } else if (MimeTypes.isAudio(mimeType)) {
                stem.setAllImages(37);
                stem.image = null;
                stem.onLayoutUpdate();
        	} else if (MimeTypes.isVideo(mimeType)) {
                stem.setAllImages(44);
                stem.image = null;
                stem.onLayoutUpdate();
        	} else if (MimeTypes.isMap(mimeType)) {
                stem.setAllImages(40);
                stem.image = null;
                stem.onLayoutUpdate();
            } else {
                stem.setAllImages(41);
                stem.image = null;
                stem.onLayoutUpdate();
            }
        }
    }

    public final void onAttach() {
        ParsedTextItem body = (ParsedTextItem)findById(ConversationCell.TAG_BODY);
        
        // Focus moves to the body only when it already has an active item.
        if (body.hasActiveItem()) {
            focus(body);
        }
    }

    /**
     * This cell never claims a key in advance; handleKey decides case by case.
     */
    public final boolean blocksKey(int key) {
    	return false;
    }

    public final Paintable getTextSelection() {
        ParsedTextItem body = (ParsedTextItem)findById(ConversationCell.TAG_BODY);
	    return body.getSelectedItem();
    }

    public final void setActive(boolean active) {
        super.setActive(active);
		
        ParsedTextItem body = (ParsedTextItem)findById(ConversationCell.TAG_BODY);
        applyBubbleStyle(body);
    }

    public final void onBlur() {
        // Leaving active mode before the base blur resets the link state of the body.
        setActive(false);
        super.onBlur();
    }

    public static final String formatTime(long timestamp) {
        // ServiceLocator.formatDate turns the timestamp into a Date, which is read in the default
        // time zone and formatted with pattern string 1080.
        Calendar tmp = Calendar.getInstance(DateFormatter.defaultTimeZone);
        tmp.setTime(ServiceLocator.getInstance().formatDate(timestamp));

        String format = StringTable.getString(1080);

        return DateFormatter.format(format, tmp, LabelProvider.getInstance());
    }
    
    /**
     * The insets depend only on the type. For example, type 2 has left 10 and right 18, types 1, 3
     * and 4 have left 20 and right 6, and type 0 has 6 on both sides.
     */
    private static int leftInset(int sender) {
        switch (sender) {
        case 1:
        case 3:
        case 4:
            return 20;
        	
        case 2:
            return 10;
        }

        return 6;
    }

    private static int rightInset(int sender) {
        switch (sender) {
        case 1:
        case 3:
        case 4:
            return 6;
            
        case 2:
            return 18;
        }

        return 6;
    }

    /**
     * The top inset is 6 for every type; the switch does not change the result.
     */
    private static int topInset(int sender) {
        switch (sender) {
        case 1:
        case 2:
        case 3:
        case 4:
            return 6;
        }

        return 6;
    }

    /**
     * The bottom inset is 8 for types 1 to 4 and 6 for type 0 or any other value.
     */
    private static int bottomInset(int sender) {
        switch (sender) {
        case 1:
        case 2:
        case 3:
        case 4:
            return 8;
        }

        return 6;
    }

    /**
     * The minimum box size is 41×29 for types 1, 3 and 4, 33×29 for type 2, and 12×12 otherwise.
     */
    private static int minHeight(int sender) {
        switch (sender) {
        case 1:
        case 3:
        case 4:
            return 29;
            
        case 2:
            return 29;
        }
        
        return 12;
    }
    
    private static int minWidth(int sender) {
        switch (sender) {
        case 1:
        case 3:
        case 4:
            return 41;
            
        case 2:
            return 33;
        }
        
        return 12;
    }

    /**
     * Deletion takes priority over transit state. Otherwise transit state 0 maps to 3, 1 to 1, 3
     * to 4, and any other state to 2.
     */
    public static final int getBubbleType(MessageDetails message) {
    	if (message.deleted) {
            return 0;
    	}

        switch (message.transitState) {
        case 0:
            return 3;
        case 1:
            return 1;
        case 3:
            return 4;
        }

        return 2;
    }

    /**
     * Chooses the bubble background image. Left-side types 0 and 2 use 8, or 9 when focused;
     * right-side types 1, 3 and 4 use 6, or 7 when focused.
     */
    private int getRowGravity(int sender) {
        switch (sender) {
        case 0:
        case 2:
            if (focused) {
                return 9;
            }
            return 8;

        case 1:
        case 3:
        case 4:
        	if (focused) {
        		return 7;
        	}
            return 6;
        	
        default:
            return 8;
        }
    }

    /**
     * Builds the decoration tree for each cell and also for the throwaway trees used in measuring.
     * The status icon exists only when Config.enabled is set, and layoutBubble calls methods on it
     * only under that same flag.
     */
    private Widget createContentTree() {
        Widget root = new Widget();
        
        root.tag = ConversationCell.TAG_CLIP;
        root.clipToBounds = true;
        
        MarqueeLabel header = new MarqueeLabel();
        header.imageIndex = 15;
        header.setBackgroundMode(2);
        header.setInsets(7, 7, 3, 7);
        header.setFontSize(0);
        header.tag = ConversationCell.TAG_HEADER;
        
        root.addChild(header);
        
    	if (Config.enabled) {
            Panel stem = new Panel();
            stem.tag = ConversationCell.TAG_STATUS_ICON;
            stem.setItemListener(listener);
            stem.alignment = 2;
            stem.setImage(79, 0);
            stem.setImage(80, 3);
            stem.onLayoutUpdate();
            root.addChild(stem);
        }

        AnimatedImageView img = new AnimatedImageView();
        img.tag = TAG_LOADING;
        img.setMaxLoops(2000);
        img.setFrameDelay(1500L);
        img.setBackgroundMode(1);
        img.onLayoutUpdate();
        root.addChild(img);

        MarqueeLabel warning = new MarqueeLabel();
        warning.tag = TAG_FOOTER;
        warning.setFontSize(0);
        warning.imageIndex = 2;
        warning.setSize(17, 17);
        warning.setAllColors(0xffff0000);
        warning.onLayoutUpdate();
        root.addChild(warning);

        CollapsingLayout transfer = new CollapsingLayout();
        transfer.tag = TAG_TRANSFER_PANEL;
        transfer.imageIndex = LOADING_ID;
        transfer.setBackgroundMode(2);
        transfer.content.imageIndex = LOADING_CELL;
        transfer.content.setBackgroundMode(2);
        transfer.setSize(45, 18);
        root.addChild(transfer);

        MarqueeLabel sender = new MarqueeLabel();
        sender.tag = TAG_HEADER_PANEL;
        root.addChild(sender);

        return root;
    }

    /**
     * Locks on the class because the caches are static and shared by all cells. The key mapping
     * is: complex with attachment gives the wide cache, complex alone gives the line cache, and
     * non-complex gives the narrow cache whatever the attachment flag. The cached value is the
     * width returned by layoutBubble.
     */
    private int getCachedHeight(boolean complex, boolean attachment) {
    	synchronized (getClass()) {
    		int prefHeight = 0;
    		
    		if (complex) {
    		    if (attachment) {
    		        prefHeight = ConversationCell.cachedWideHeight;
    		    } else {
    		        prefHeight = ConversationCell.cachedLineHeight;
    		    }
    		} else {
    		    prefHeight = ConversationCell.cachedNarrowHeight;
    		}
    		
    		if (prefHeight == -1) {
    			Widget tree = createContentTree();
    			MarqueeLabel items = (MarqueeLabel)tree.findById(TAG_HEADER);

                Calendar tmp = Calendar.getInstance(DateFormatter.defaultTimeZone);
                tmp.setTime(ServiceLocator.getInstance().getNow());
                
                // Measuring uses a fixed sample time of 20:00 today. Complex layouts also use an
                // overflow count of 99, so the measured text includes a "(99) " prefix.
                tmp.set(Calendar.HOUR_OF_DAY, 20);
                tmp.set(Calendar.MINUTE, 0);

    			setTimestamp(items, tmp.getTime().getTime(), 1, complex ? 99: 0);

    			if (complex) {
    				// Takes the widest decoration across types 1, 3 and 4, so every right-side
    				// bubble reserves the same width.
    				for (int n = 0; n < ConversationCell.mediaTypes.length; n++) {
    					prefHeight = Math.max(prefHeight, layoutBubble(tree, complex, ConversationCell.mediaTypes[n], attachment, false, false, null));
    				}

    				if (attachment) {
    				    ConversationCell.cachedWideHeight = prefHeight;
                    } else {
                        ConversationCell.cachedLineHeight = prefHeight;
                    }
    			} else {
                	// Non-complex layouts reserve the wider of two variants: with the loading
                	// animation shown, and with the status icon shown.
                	int prefHeightWithPreview = layoutBubble(tree, complex, 2, attachment, true, false, null);
                    int prefHeightNoPreview = layoutBubble(tree, complex, 2, attachment, false, true, null);

                    ConversationCell.cachedNarrowHeight = prefHeight = Math.max(prefHeightWithPreview, prefHeightNoPreview);
        		}
    		}
    		
			return prefHeight;
 		}
    }
    
	private int layoutBubble(Widget root, boolean complex, int sender,
		boolean wide, boolean overflow, boolean more, MessageDetails message) {

    	// Hides every decoration first and then enables only those the case needs. The root is
    	// sized w×h, and the method returns w. The 8 added to each width covers a 4-pixel margin
    	// on both sides, matching the x=4 placements.
    	int w = 0, h = 0;
    	
        AnimatedImageView loading = (AnimatedImageView)root.findById(TAG_LOADING);
        loading.setDisabled(true);
        
        CollapsingLayout transfer = (CollapsingLayout)root.findById(TAG_TRANSFER_PANEL);
        transfer.setDisabled(true);

        MarqueeLabel footer = (MarqueeLabel)root.findById(TAG_FOOTER);
        footer.setDisabled(true);

        Panel stem = (Panel)root.findById(TAG_STATUS_ICON);
        if (Config.enabled) {
            stem.setDisabled(true);
        }

        MarqueeLabel label = (MarqueeLabel)root.findById(TAG_HEADER_PANEL);
        label.setDisabled(true);

        MarqueeLabel timestamp = (MarqueeLabel)root.findById(TAG_HEADER);
        timestamp.setDisabled(true);
        timestamp.setWrapMode(1);
        timestamp.onLayoutUpdate();

    	if (complex) {
    		// Type 4 shows the red warning footer, with the status icon to its left when enabled.
    		// For example, with the 17×17 footer and no icon, w = 25 and h = 17, and the footer
    		// sits at (4, 0).
    		if (sender == 4) {
    			int spare = 4;

    			footer.setDisabled(false);
    			
    			w = 8 + footer.getWidth();
    			h = footer.getHeight();

                if (Config.enabled) {
                    stem.setDisabled(false);

                    stem.setImage(79, 0);
                    stem.setImage(80, 3);

                    w += stem.getWidth() + 1;
                    h = Math.max(h, stem.getHeight());

                    stem.setPosition(4, h - stem.getHeight());
                    spare = 4 + (stem.getWidth() + 1);
                }

                footer.setPosition(spare, h - footer.getHeight());
    		} else if (sender == 1) {
    			timestamp.setDisabled(false);
    			
    			w = 8 + timestamp.getWidth();
    			h = timestamp.getHeight();

                timestamp.setPosition(4, 0);
    		} else {
    			// The remaining complex case shows the loading animation, and when wide it also
    			// shows the transfer progress bar above it.
    			loading.setDisabled(false);
    			loading.startAnimation();
    			
    			int width = loading.getWidth();
    			h = loading.getHeight();

                transfer.setDisabled(!wide);
                // The transfer bar is 45 wide, so with a narrower animation the width becomes 45
                // and the height grows by the bar height plus 1. Its progress values come from the
                // message's syncStamp and syncVersion.
                if (wide) {
    			    h += transfer.getHeight() + 1;
    			    width = Math.max(width, transfer.getWidth());

    			    if (message != null) {
    			        transfer.setCurrentSize(message.syncStamp);
    			        transfer.setFullSize(message.syncVersion);
    			    }
                }

                w = 8 + width;
                int spare = 4;

                if (Config.enabled) {
                    stem.setImage(111, 0);
                    stem.setImage(112, 3);

                    stem.setDisabled(false);
                    
                    w += stem.getWidth() + 1;
                    h = Math.max(h, stem.getHeight());

                    stem.setPosition(4, h - stem.getHeight());
                    spare = stem.getRight() + 1;
                }

                // The animation is right-aligned within the reserved width and bottom-aligned in
                // the row.
                loading.setPosition(spare + width - loading.getWidth(), h - loading.getHeight());
    			
    			if (!transfer.disabled) {
                    // The transfer bar sits 1 pixel above the animation.
                    transfer.setPosition(spare, loading.getY() - transfer.getHeight() - 1);
    			}
    		}
    	} else {
            int x = timestamp.getRight();
            timestamp.setDisabled(false);
            w = 8 + timestamp.getWidth();
			h = timestamp.getHeight();
			
    		// In the non-complex case the loading animation appears only when overflow (the
    		// truncated flag in layoutCell) is set.
    		loading.setDisabled(!overflow);
    		if (!loading.disabled) {
    			loading.startAnimation();
    			
    			w += loading.getWidth() + 1;
    			h = Math.max(h, loading.getHeight());

				loading.setPosition(x + 1, h - loading.getHeight());
    		}
    		
            // The status icon appears only when a preview is needed and the message is not
            // truncated.
            if (Config.enabled && !overflow && more) {
                stem.setDisabled(false);

                stem.setImage(79, 0);
                stem.setImage(80, 3);

                w += stem.getWidth() + 1;
                h = Math.max(h, stem.getHeight());

                stem.setPosition(x + 1, h - stem.getHeight());
            }
            
            // The timestamp is bottom-aligned at x = 4.
            timestamp.setPosition(4, h - timestamp.getHeight());
    	}

    	root.setSize(w, h);

    	return w;
    }
    
    private int layoutCell(int availableWidth) {
        Widget box = findById(TAG_COMPOSITE);
        ParsedTextItem body = (ParsedTextItem)findById(TAG_BODY);
        Panel attachment = (Panel)findById(TAG_ATTACHMENT);
        MarqueeLabel sender = (MarqueeLabel)findById(TAG_SENDER);
        CollapsingLayout transfer = (CollapsingLayout)findById(TAG_TRANSFER);        
        transfer.setDisabled(true);
        AnimatedImageView status = (AnimatedImageView)findById(TAG_STATUS);
        status.setDisabled(true);
        MarqueeLabel warning = (MarqueeLabel)findById(TAG_WARNING);
        warning.setDisabled(true);

        int type = getBubbleType(message);

        Widget clip = findById(TAG_CLIP);
        
        Widget accessory = this.accessory;
        boolean overflow = false;
    	// Types 1, 3 and 4 put the bubble on the right with the decoration to its left; types 0
    	// and 2 reverse this.
    	switch (type) {
        case 1:
        case 3:
        case 4:
        	overflow = true;
            break;
            
        default:
        	overflow = false;
        	break;
        }
        
        // Lays out the real decoration from the message's truncated and preview state, treating a
        // visible attachment as the wide case.
        layoutBubble(clip, overflow, type, !attachment.disabled, message.truncated, message.needsPreview(), message);
    	// Subtracts the cached widest decoration width, so the body width does not change with
    	// delivery state. For example, with availableWidth 240, a cached 60 and type 2, the body
    	// width becomes 240 - 60 - 10 - 18 = 152.
    	int availableBarWidth = availableWidth - getCachedHeight(overflow, !attachment.disabled);

        // In active mode the decoration is hidden, and the accessory's width is given back to the
        // bubble.
        if (active) {
        	clip.setDisabled(true);
        	
        	if (accessory != null) {
        		availableBarWidth += accessory.getWidth();
        	}
        } else {
        	clip.setDisabled(false);
        }

        int left = leftInset(type);
 		int right = rightInset(type);
 		int top = topInset(type);
 		int bottom = bottomInset(type);
		int bodyWidth = availableBarWidth - left - right;
		int barWidth = 0;
		int y = top;

		// The sender name comes first, followed by a 2-pixel gap.
		if (!sender.disabled) {
			sender.onLayoutUpdate();
			sender.setPosition(right, y);

			barWidth = Math.max(0, sender.getWidth());
			y += sender.getHeight() + 2;
		}

		// The attachment comes below the name, also followed by a 2-pixel gap.
		if (!attachment.disabled) {
            attachment.setPosition(right, y);
            barWidth = Math.max(barWidth, attachment.getWidth());
            y += attachment.getHeight();
			y += 2;

			// the attachment only reacts while the cell is not in active mode
			if (!active) {
				attachment.enabled = true;
			} else {
				attachment.enabled = false;
			}
		}

        // The body is clamped to the computed width and placed below the name and attachment.
        body.setWidthClamped(bodyWidth);
        body.setPosition(right, y);

        int width = Math.max(barWidth, body.getWidth());
        int height = y + (body.getHeight() + bottom);

        box.imageIndex = getRowGravity(type);
        box.setBackgroundMode(2);
        // For example, a 100-wide body in a type 2 bubble gives max(100 + 10 + 18, 33) = 128.
        box.setSize(Math.max(width + left + right, minWidth(type)), Math.max(height, minHeight(type)));

        int boxY = 0;
        int clipY = 0;
		
        // Bottom-aligns the two parts: the taller one starts at y = 0, and the shorter one is
        // moved down by the difference.
        if (clip.getHeight() > box.getHeight()) {
            boxY = 0 + (clip.getHeight() - box.getHeight());
        } else {
            clipY = box.getHeight() - clip.getHeight();
        }
        
        // Right-side bubbles sit flush with availableWidth, with the decoration just to their
        // left. Left-side bubbles start at 0, with the decoration right after them.
        if (overflow) {
        	box.setPosition(availableWidth - box.getWidth(), boxY);
        	clip.setPosition(box.getX() - clip.getWidth(), clipY);
        } else {
            box.setPosition(0, boxY);
        	clip.setPosition(box.getRight(), clipY);
        }
        
        // The row height is that of the taller part.
        return Math.max(clip.getHeight(), box.getHeight()) + 0;
    }
}
