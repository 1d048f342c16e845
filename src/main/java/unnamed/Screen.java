package unnamed;

/**
 * Screen is a part of the UI with its own frame. Screens may be pushed on
 * top of each other; only the top one is shown.
 */
public class Screen extends Component implements AppEventHandler
{

    /**
     * Screen this one was pushed on.
     */
    public Screen parent = null;
    /**
     * Screen pushed on top of this one.
     */
    public Screen child = null;

    /**
     * Frame holding the visual controls of this screen; created on demand.
     */
    private Widget frame = null;

    public boolean paused = false;

    /**
     * Orientation the screen was last laid out for.
     */
    public int lastOrientation = App.getOrientation();

    /**
     * Whether the frame was attached when the screen was last left; the frame
     * is activated again when the screen is entered.
     */
    public boolean focused = false;

    public final Widget getFrame()
    {
        if (frame == null)
        {
            createFrame();
        }
        return frame;
    }
    
    public final boolean hasFrame()
    {
        if (frame != null) 
        {
            return true;
        }
        return false;
    }

    /**
     * Replaces any existing frame, then builds its content through initComponents and onCreate.
     */
    public final void createFrame()
    {
        if(frame != null) frame.removeFromParent();
        frame = new Widget();
        frame.host = this;
        initComponents();
        onCreate();
    }

    public boolean initComponents()
    {
        return false;
    }
    
    public void onCreate()
    {
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * The frame joined the widget tree: the screen is shown.
     */
    public void refresh()
    {
    }

    /**
     * The frame was painted for the first time since it joined the tree.
     */
    public void onHide()
    {
    }

    /**
     * The frame is about to leave the widget tree.
     */
    public void onClose()
    {
    }
    
    /**
     * Attaches the frame to the root layer with the root bounds, re-laying out if the orientation
     * changed while away.
     */
    private void enter()
    {
        Widget frame = getFrame();
        EventQueue.subscribe(this, 13, null);
        checkOrientation();
        frame.setBounds(App.getInstance().rootLayer.getBounds());
        RootContainer rootLayer = App.getInstance().rootLayer;
        rootLayer.addChild(frame);
        if (focused)
        {
            frame.activate();
        }
    }
    
    private void checkOrientation()
    {
        if (lastOrientation != App.getOrientation())
        {
            // lastOrientation is updated only when a subclass reports the change, so onOrientationChanged
            // gets the old orientation.
            boolean changed = acceptsOrientation(App.getOrientation());
            if (changed)
            {
                int oldOrientation = lastOrientation;
                lastOrientation = App.getOrientation();
                onOrientationChanged(oldOrientation);
            }
        }
    }
    
    public boolean acceptsOrientation(int orientation)
    {
    	return false;
    }
    
    public void onOrientationChanged(int oldOrientation) 
    {
        
    }


    public final boolean hasActiveChild()
    {
        if (hasFrame() && getFrame().focusChild != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Records whether the frame was attached, so enter can activate it again.
     */
    private void exit()
    {
        Widget frame = null;
        if (hasFrame())
        {
            frame = getFrame();
        }
        if (frame != null)
        {
            focused = frame.attached;
            frame.removeFromParent();
        }
        EventQueue.unsubscribe(this, 13, null);        
    }

    /**
     * Shows the given screen on top of this one, replacing any screens that
     * were already pushed.
     */
    public final void push(Screen screen)
    {
        if (screen == null)
        {
            return;
        }
        // Only the first push hides this screen; otherwise the previous pushed screen was already
        // exited.
        boolean firstChild = true;

        if (child != null)
        {
            // Find the leaf, unlinking the chain on the way
            Screen root = null;
            root = child;
            while (root.child != null)
            {
                root.parent = null;
                root = root.child;
                root.parent.child = null;
            }
            App.getLock().acquire();
            try
            {
                root.exit();
                root.parent = null;
            }
            finally
            {
                App.getLock().release();
            }
            firstChild = false;
        }

        child = screen;
        child.parent = this;
        // The lock keeps the exit and enter of frames from running alongside other rendering.
        App.getLock().acquire();
        try
        {
            if (firstChild)
            {
                exit();
            }
            child.enter();
        }
        finally
        {
            App.getLock().release();
        }

    }


    /**
     * Removes the pushed screens and shows this one again; without pushed
     * screens the request goes to the parent.
     */
    public final void popChild()
    {
        if (child != null)
        {
            // Find the leaf, unlinking the chain on the way
        	Screen root = null;
            root = child;
            while (root.child != null)
            {
                root.parent = null;
                root = root.child;
                root.parent.child = null;
            }
            App.getLock().acquire();
            try
            {
                root.exit();
                root.parent = null;

                enter();
            }
            finally
            {
                App.getLock().release();
            }
            child = null;
        }
        else if(parent != null) 
        {
            parent.popChild();
        }
    }

    public void setPaused(boolean flag)
    {
        paused = flag;
    }

    public final Component getFrameContent()
    {
        if (frame != null)
        {
            return frame.focusChild;
        }
        return null;
    }

    public void handle(AppEvent event)
    {
        if (event.type == 13)
        {
            checkOrientation();
        }
    }
    
    public boolean isTransient()
    {
    	return false;
    }
    
    public String getSectionTitle(TableView listWidget,int index) 
    {
        return null;
    }
    
    public static final void enterScreen(Screen screen)
    {
        if (screen != null)
        {
            screen.enter();
        }
    }
}
