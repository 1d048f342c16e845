package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Management of clips by pushing new rectangles onto a stack 
 * and then popping them off when going back to the previous clip.
 */
public final class ClipStack {

	/** The clip rectangles, shifted by the translation at push time. */
	private static Stack clipStack;

	static {
		clipStack = new Stack();
	}
	
	/**
	 * Empties the stack and starts it with the given clip.
	 */
	public static final void pushClip(Graphics g, Rect newClip){
		int curDx= g.getTranslateX();
		int curDy= g.getTranslateY();
		// Any clips from a previous frame are dropped; this is always the bottom level.
		clipStack.removeAllElements();
		Rect transl;
		transl=new Rect(newClip);
			// Stores the rectangle in absolute coordinates by shifting it by the current
			// translation, so later levels compare in one frame.
			transl.translate(curDx, curDy);
		clipStack.push(transl);
		g.setClip(newClip.position.x, newClip.position.y, 
				newClip.size.width, newClip.size.height);
	}
	
	public static final void pushIntersectClip(Graphics g, Rect newClip){
		int dx, dy;
		int curDx= dx = g.getTranslateX();
		int curDy= dy = g.getTranslateY();
		Rect lastLevel, transl;
		// Precondition: pushClip has run, or peek on the empty stack throws.
		lastLevel=(Rect)clipStack.peek();
		
		transl=new Rect(newClip);
		transl.translate(curDx, curDy);
		Rect smallest = lastLevel.intersection(transl);
		clipStack.push(smallest);
		
		// Back into current coordinates: absolute x 30 with translation 10 gives setClip x 20.
		g.setClip(smallest.position.x - dx, smallest.position.y - dy, 
				smallest.size.width, smallest.size.height);
	}

	public static final Rect peekClip(Graphics g){
		Rect r = null;
		int dx, dy;
		dx= g.getTranslateX();
		dy= g.getTranslateY();
		if(clipStack.size() > 0){
			r = new Rect((Rect)clipStack.peek());
		}
		if(r != null){
			// Returned in coordinates relative to the current translation.
			r.translate(-dx, -dy);
		}
		return r;
	}
	
	/**
	 * Pops the top clip and applies the one below it. The last remaining
	 * clip is not popped, only copied.
	 * 
	 * @return the clip rectangle in the current translation,
	 * or <code>null</code> when the stack is empty.
	 */
	public static final Rect popClip(Graphics g){
		Rect r = null;
		int elements = clipStack.size();
		int dx, dy;
		dx= g.getTranslateX();
		dy= g.getTranslateY();
		// The bottom level is never popped, so pushIntersectClip always finds a level to intersect
		// with.
		if(elements > 1){
			r = (Rect)clipStack.pop();
			
			Rect newTop = (Rect)clipStack.peek();
			g.setClip(newTop.position.x - dx, newTop.position.y - dy, 
					newTop.size.width, newTop.size.height);
		} else if(elements == 1){
			// no change to the clip
			r = new Rect((Rect)clipStack.peek());
		}
		if(r != null){
			r.translate(-dx, -dy);
		}
		
		return r;
	}
}
