/*
 * Toggles a text field's cursor visibility on each scheduled run and repaints only the cursor
 * rectangle. Once the field stops editing or is no longer shown, the task cancels its own schedule
 * through stopBlinkStatic.
 */
package unnamed;

public final class BlinkCursorTask implements Runnable
{
    public final TextFieldItem target;

    private BlinkCursorTask(TextFieldItem target)
    {
        this.target = target;
    }

    public final void run()
    {
        try
        {
            blinkCursor();
        }
        catch (Exception e)
        {
            Log.writeError("Exception in TextField.BlinkCursorTask.run", e);
        }
    }

    private void blinkCursor()
    {
        if ((TextFieldItem.isEditing(target)) && (target.isShown()))
        {
            TextFieldItem.setCursorVisible(target, !TextFieldItem.isCursorVisible(target));
            target.invalidateRect(TextFieldItem.getCursorRect(target), true);
        }
        else
        {
            TextFieldItem.stopBlinkStatic(target);
        }
    }

    /**
     * The second argument is ignored; TextFieldItem.startBlink passes null.
     */
    public BlinkCursorTask(TextFieldItem target, BlinkCursorTask blinkcursortask)
    {
        this(target);
    }
}
