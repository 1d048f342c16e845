/*
 * Shows FAQ question titles in a list that a background thread started from the constructor
 * downloads. Choosing a row opens a text screen, and a second thread fills it with the downloaded
 * answer. questionList (the JSON) and questions (the titles) are shared between the download
 * thread and the UI methods. getItems treats a null questionList as still loading: it shows a
 * progress dialog and schedules a 60-second timeout, which fire turns into an error status.
 */
package unnamed;

import java.util.Vector;

public final class FaqScreen extends ListScreen implements TimerCallback {
    private JsonArray questionList;
	private final Vector questions = new Vector();
	private Runnable refresher = null;

	public FaqScreen(int screenId) {
        setScreenId(screenId);

        setTitle(StringTable.getString(1067));

		new Thread("faqDownloadQuestions") {
            public final void run() {
                try {
					questions.removeAllElements();
                    questionList = new FaqDownloader().fetchFeatureList();
        		    for (int i = 0; i < questionList.size(); i++) {
    					try {
                            JsonObject question = questionList.get(i);

        		        	questions.addElement(question.getString("title"));
    					} catch (JsonException e) {
    		        		// A question whose title cannot be read gets an empty title, so row
    		        		// indexes stay aligned with questionList.
    		        		questions.addElement("");
    					}
                    }

		            // The list is rebuilt once every title is in.
		            refreshContainer();
                } catch (Exception e) {
                    Log.writeError("Trouble downloading faq question list", e);
					// Any download failure replaces the progress dialog with the error status.
					showError();
                }
            }
		}.start();
    }

    public final int getCellHeight(TableView table, int row, int section) {
    	Section cell = createCell(table, row, section);
		// The body width is the table width minus the cell's and the table's horizontal padding.
		// For example, a 240-wide table with 4 of cell padding on each side and no table padding
		// gives 232. The height is then the body height plus the vertical padding.
		cell.getBody().setWidth(getTableView().getWidth() - cell.paddingLeft - cell.paddingRight - table.paddingLeft - table.paddingRight);
		
		return cell.getBody().getHeight() + cell.paddingTop + cell.paddingBottom;
    }

    public final Section createCell(TableView table, int row, int section) {
    	Section cell = table.findReusableCell("faq");
        if (cell == null) {
			cell = new Section("faq");
			cell.setVerticalPadding(2);
			cell.setHorizontalPadding(4);
			// The wrap mode is set only on newly created cells; reused cells keep it from
			// creation.
			cell.getBody().setWrapMode(-1);
        }

		// The last argument is used as the index into the title list.
		cell.setText((String)getItems().elementAt(section));
        
        return cell;
    }

    /**
     * Called for rows, so the first call before data arrives schedules a single 60 s timeout; once
     * loaded it hides progress and cancels the stored timeout.
     */
    public final Vector getItems() {
		if (questionList == null) {
		    // Each call made before the download finishes shows the progress dialog again, but the
		    // timeout is scheduled only once.
		    showMessageDialog(StringTable.getString(1138), 0, 1033);
            if (refresher == null) {
                refresher = Config.scheduler.scheduleCall(this, 1138, 60000L);
            }
		} else {
		    clearDialog();
            Config.scheduler.cancel(refresher);
		}

		return questions;
    }

    public final boolean onDragStart(Section group, TableView table, int row, int section) {
    	try {
            // The same index selects the JSON entry. If the list is not loaded yet, the exception
            // is caught below and the tap still reports handled.
            final JsonObject faq = questionList.get(section);

    		final TextEditor prompt;
    		(prompt = new TextEditor(screenId, null)).setTitle(StringTable.getString(1067));
    		push(prompt);

    		prompt.showMessageDialog(StringTable.getString(1138), 0, 1033);

			new Thread("faqDownloadAnswer") {
	            public void run() {
					try {
		                // The answer is fetched by the entry's faqId, and both fields are read
		                // with the opt getters.
		                String answer = new FaqDownloader().fetchFaq(faq.optString("faqId"));
    		        	
		                prompt.setContent(StringTable.getString(1067), faq.optString("title"), answer);
	        		    prompt.clearDialog();
					} catch (Exception e) {
						Log.writeError("Trouble downloading faq answer", e);
						prompt.clearDialog();
						// On failure the answer screen drops its progress dialog and shows the
						// error status.
						prompt.updateStatus(StringTable.getString(1043), -1, 1);
					}
	            }
			}.start();
    	} catch (Exception e) {
    	}

        return true;
    }
	
    public final void onAction(int requestId, int error) {
        super.onAction(requestId, error);

		// 1033 is the value passed to the progress dialogs, so an action reporting it pops the
		// child screen.
		if (error == 1033) {
            popChild();
		}
    }

	public final void fire(int task) {
		switch (task) {
		// 1138 is the task id scheduled in getItems, so the 60-second timeout ends in the error
		// status.
		case 1138:
			showError();
			break;
		}
	}

	private void showError() {
		clearDialog();
        updateStatus(StringTable.getString(1043), -1, 1);
	}

}
