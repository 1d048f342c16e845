/*
 * Two shared ARGB colours, each made by applying a fixed alpha to a base colour.
 */
package unnamed;

public final class Colors {
	
	public static final int SHADOW_COLOR = ArgbUtil.withAlpha(-16777216, 128);
	public static final int HIGHLIGHT_COLOR = ArgbUtil.withAlpha(-1185826, 224);
}
