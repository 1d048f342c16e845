/*
 * Keeps an enabled flag that enable and disable set and reset clears. Each tap, release, long-tap
 * and point-input hook returns false unless a subclass overrides it.
 */
package unnamed;

public abstract class ActivatableView extends View {
    public boolean enabled = false;

    public final void enable(){
        enabled = true;
    }

    public final void disable(){
        enabled = false;
    }

    public void reset(){
        if(enabled){
            disable();
        }
    }

    public boolean onTap(int x, int y){ return false; }
    public boolean onRelease(int x, int y){ return false; }
    public boolean onLongTap(int x, int y, long time){ return false; }
    public boolean onInput(Point p){ return false; }
    public boolean onInputEnd(Point p){ return false; }
    public boolean onInputMove(Point p){ return false; }
}
