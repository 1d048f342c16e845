/*
 * Animates a multi-frame image with a background thread that repeatedly invalidates the view,
 * sleeps for the frame delay and advances a shared frame index, counting one loop each time the
 * index wraps. Painting reads that index and selects the frame before drawing it, and it restarts
 * the animation if it is marked running but has no thread. A lock guards creating and clearing the
 * thread reference, so only one animation thread is registered at a time. The thread ends when the
 * animation is stopped, when the loop count reaches the maximum, or when the view is no longer
 * shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedImageView extends ImageView {
    /**
     * Defaults to 0, and the animation loop runs only while loopsPlayed is below this, so nothing
     * animates until a positive value is set.
     */
    private int maxLoops = 0;
    private int frameTotal = 0;
    private int loopsPlayed = 0;
    private int currentFrame = 0;
    private long frameDelay = 0L;
    public boolean running = false;
    private Thread thread = null;
    private Lock threadSemaphore;

    public AnimatedImageView() {
        this.threadSemaphore = new Lock("AnimatedImageView.AnimationThreadSemaphore");
    }

    public final void setMaxLoops(int loops) {
        if (loops >= 0) {


            this.maxLoops = loops;

        }
    }

    private void updateFrameCount() {
        NinePatch image;
        if ((image = this.getImage()) != null) {
            this.frameTotal = image.getFrameCount();
        }
    }

    public final void startAnimation() {
        this.currentFrame = 0;
        this.loopsPlayed = 0;
        this.updateFrameCount();
        if (this.frameTotal < 1) {

        } else {
            // Enforces a floor of 50 ms per frame; with the default delay of 0 the delay becomes
            // 50.
            this.frameDelay = Math.max(50L, this.frameDelay);
            this.running = true;
            this.threadSemaphore.acquire();

            try {
                // If a thread is already registered, it keeps running with the counters just
                // reset, and no second thread is started.
                if (this.thread == null) {
                    this.thread = new Thread("AnimatedImageView animation") {
                        @Override
                        public final void run() {
                            try {
                                // Example: with 3 frames and maxLoops 2, the frames run
                                // 0,1,2,0,1,2 and the loop exits after the second wrap.
                                while (this == AnimatedImageView.this.thread && AnimatedImageView.this.running && AnimatedImageView.this.loopsPlayed < AnimatedImageView.this.maxLoops && AnimatedImageView.this.isShown()) {
                                    AnimatedImageView.this.invalidate();
                                    Thread.sleep(AnimatedImageView.this.frameDelay);
                                    // Checked again after the sleep so that a stop during the
                                    // sleep does not advance the frame.
                                    if (AnimatedImageView.this.running) {
                                        ++AnimatedImageView.this.currentFrame;
                                        if (AnimatedImageView.this.currentFrame >= AnimatedImageView.this.frameTotal) {
                                            AnimatedImageView.this.currentFrame = 0;
                                            ++AnimatedImageView.this.loopsPlayed;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                 Log.write("ImageView animation" + ex.getMessage());
                            } finally {

                                // The reference is cleared under the lock only if it still points
                                // to this thread, so a later startAnimation sees null and can
                                // start a new one.
                                AnimatedImageView.this.threadSemaphore.acquire();

                                try {
                                    if (AnimatedImageView.this.thread == this) {
                                        AnimatedImageView.this.thread = null;
                                    }
                                } finally {
                                    AnimatedImageView.this.threadSemaphore.release();
                                }

                                // Resetting to frame 0 and repainting leaves the first frame
                                // showing once the animation ends.
                                AnimatedImageView.this.currentFrame = 0;
                                AnimatedImageView.this.invalidate();
                            }

                        }
                    };
                    this.thread.start();
                }
            } finally {
                this.threadSemaphore.release();
            }

        }
    }

    public final void setFrameDelay(long l) {
        if (l > 0L) {
            this.frameDelay = l;
        }
    }

    @Override
    public final void paintBackground(Graphics graphics, Rect clip) {
        int color = this.fillColor;
        // In mode 1 with a fill colour that is not fully transparent, a rounded background is
        // drawn before the frame.
        if ((this.backgroundMode == 1) && ArgbUtil.getAlpha(color) != 0) {

            graphics.setColor(color);
            graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
        }
        NinePatch frames;
        if ((frames = this.getImage()) != null) {
            if (this.running) {
                // Painting while marked running with no thread restarts the animation, which also
                // resets the frame and loop counts.
                if (this.thread == null) {
                    this.startAnimation();
                }
                frames.setFrame(currentFrame);
            }
            frames.paint(graphics, paddingLeft, paddingTop);
        }
    }

    public final void stopAnimation() {
        this.running = false;
    }
}
