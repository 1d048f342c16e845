/*
 * Keeps an ordered list of descendant widgets and passes key events along that order, moving from
 * the child that holds focus forward or backward. children2 and childIndexes are parallel vectors:
 * insertView puts each view in the slot where its sort key lands in childIndexes, so the two must
 * always change together. While the view is attached, allowPrevious and allowNext decide which key
 * states it accepts at all.
 */
package unnamed;

import java.util.Vector;

public class FlowView extends Widget
{
    /**
     * Views in flow order; element i pairs with the key at position i of childIndexes.
     */
    private Vector children2 = new Vector(5);
    private IntVector childIndexes = new IntVector(5, 5, true);
    
    public boolean allowPrevious;
    public boolean allowNext;
    
    public FlowView()
    {
        // With both flags false, an attached flow returns false for every key state.
        this(false, false);
    }
    
    public FlowView(boolean allowPrevious)
    {
        // With a single flag exactly one direction is enabled: true allows only previous, false
        // only next.
        this(allowPrevious, ! allowPrevious);
    }
    
    public FlowView(boolean allowPrevious, boolean allowNext)
    {
        childIndexes.checkDuplicates = false;
        
        this.allowPrevious = allowPrevious;
        this.allowNext = allowNext;
    }
    
    public final void insertView(Widget view, int at)
    {
        if (view == null || view == this)
        {
            return;
        }
        
        // Only descendants may join the flow; null and the flow itself were already ignored above.
        if (! isAncestorOf(view))
            throw new IllegalStateException("View must be a descendent to add to flow.");
        
        // Prevent duplication in vectors.
        int dupIndex = children2.indexOf(view);
        
        // A view already present is taken out of both vectors first, so adding it again moves it
        // to the new key.
        if (dupIndex >= 0)
        {
            children2.removeElementAt(dupIndex);
            childIndexes.removeAt(dupIndex);
        }
        
        // The sorted insert returns the slot for the key, and the view goes into that same slot to
        // keep the vectors aligned.
        int newIndex = childIndexes.insertSorted(at);
        children2.insertElementAt(view, newIndex);
    }
    
    public final void appendView(Widget view)
    {
        int index = 0;
        
        // Uses one past the last key, so keys 0 and 3 give 4; an empty flow starts at 0.
        if (childIndexes.size > 0)
            index = childIndexes.last() + 1;
        
        addView(view, index);
    }
    
    public final void addView(Widget view, int at)
    {
        insertView(view, at);
    }
    
    public final void clearViews()
    {
        children2.removeAllElements();
        childIndexes.clear();
    }
    
    public boolean handleKey(int key, int state)
    {
        boolean consumed = false;
        
        // While attached, states 0 and 1 need allowPrevious and states 2 and 3 need allowNext.
        if (attached &&
            ! (((state == 1 || state == 0) && allowPrevious) ||
               ((state == 2 || state == 3) && allowNext))
        )
        {
            return false;
        }
        
        Widget child = null;
        int focusChild = -1;
        int count = children2.size();
        
        for (int i = 0; i < count; i++)
        {
            child = (Widget)children2.elementAt(i);
            
            if (containsFocus(child))
            {
                focusChild = i;
                break;
            }
        }
        
        int startIndex = 0;
        int endIndex = count;
        int diff = 1;
        
        // States 1 and 2 walk the flow backwards.
        if (state == 1 || state == 2)
        {
            startIndex = -1;
            endIndex = -1;
            diff = -1;
        }
        
        // Resumes one step past the focused child, clamped to the end marker: with 3 children,
        // focus at index 2 and a forward state, start becomes 3, the loop does not run and the key
        // goes back unhandled.
        if (attached && focusChild != -1)
        {
            if (diff < 0)
                startIndex = Math.max(endIndex, focusChild + diff);
            else
                startIndex = Math.min(endIndex, focusChild + diff);
        }
        else
        {
            // If we're starting anew, then either start at beginning or end.
            startIndex = (endIndex == -1) ? (count - 1) : 0;
        }
        
        // Offers the key to each child in turn until one consumes it.
        for (int i = startIndex; i != endIndex && ! consumed; i += diff)
        {
            child = (Widget)children2.elementAt(i);
            consumed = child.handleKey(key, state);
        }
        
        return consumed;
    }
}
