/*
 * Creates three system fonts once, at class load, and derives a line height one pixel below the
 * small font's height and a baseline from that same font.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font smallFont, boldFont, largeFont;

    private static int lineHeight;
    private static final int baseline;
    
    static {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        lineHeight = smallFont.getHeight() - 1;
        baseline = smallFont.getBaselinePosition();
    }
}
