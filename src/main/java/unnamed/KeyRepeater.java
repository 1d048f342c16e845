/*
 * Produces key repeats in software when the canvas reports no native repeat events, using one
 * shared RepeatTask on Config.scheduler. Starting stores the key and schedules the task once after
 * 1000 ms, or after 1000 ms and then every 250 ms; the task calls keyRepeated with the stored key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyRepeater {

    private static RepeatTask repeater = new RepeatTask();

    public static final void startKeyRepeat(int keyCode, boolean repeat) {
        if (((Canvas) Config.screenManager).hasRepeatEvents()) {
            return;
        }

        repeater.keyCode = keyCode;
        repeater.repeatCount = 0;

        if (repeat) {
            Config.scheduler.scheduleRepeating(repeater, 1000L, 250L);
            return;
        }
        Config.scheduler.schedule(repeater, 1000L);
    }

    public static final boolean isKeyRepeating(int keyCode) {
        int unused = 0;

        boolean removed;
        // Cancels the task as a side effect. It returns false when a scheduled task was removed
        // and true when nothing was pending; keyCode is not read.
        if ((removed = Config.scheduler.cancel(repeater))) {
            return false;
        } else {
            return true;
        }

    }

    public static final void stopKeyRepeat() {
        Config.scheduler.cancel(repeater);
    }

    private static final class RepeatTask
            implements Runnable {

        public int keyCode = 0;
        public int repeatCount = 0;

        private RepeatTask() {
        }

        public final void run() {
            repeatCount++;
            Config.screenManager.keyRepeated(keyCode);
        }
    }
}
