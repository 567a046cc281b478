/*
 * Shared font and text sizes; titleSize is largeSize but never below 24, so a scaled 20 still
 * gives 24.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface UiConstants
{
	public static final Font font = Font.getFont (0, 0, Font.SIZE_SMALL);
	public static final int smallSize = Draw.scale(12);
	public static final int largeSize = Draw.scale(14);
	
	public final static int defaultSize = smallSize;
	public final static int titleSize = largeSize > 24 ? largeSize : 24;
}
