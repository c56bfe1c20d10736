package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font drawn from an image whose glyph rows are stacked top to bottom. Row r of edges lists the x
 * positions where the glyphs of image row r start, plus the end of the last one. The characters of
 * charset follow the glyphs in order, row after row; characters past the last glyph come from the
 * icons image, split into equal cells.
 */
public final class BitmapFont {

    private final Image glyphs;
    private final Image icons;
    private final String charset;
    private final int rows;
    // Per glyph, in charset order: its row, its left x and its width in the glyph image.
    private final int[] glyphRow;
    private final int[] glyphX;
    private final int[] glyphWidth;
    private int spacing;

    public BitmapFont(Image glyphs, Image icons, String charset, int[][] edges) {
        this.glyphs = glyphs;
        this.icons = icons;
        this.charset = charset;
        rows = edges.length;
        int count = 0;
        for (int row = 0; row < rows; row++) {
            count += edges[row].length - 1;
        }
        glyphRow = new int[count];
        glyphX = new int[count];
        glyphWidth = new int[count];
        int glyph = 0;
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < edges[row].length - 1; i++, glyph++) {
                glyphRow[glyph] = row;
                glyphX[glyph] = edges[row][i];
                glyphWidth[glyph] = edges[row][i + 1] - edges[row][i];
            }
        }
    }

    /**
     * Sets the extra pixels drawn between glyphs.
     */
    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public final int getHeight() {
        return glyphs.getHeight() / rows;
    }

    private int iconWidth() {
        return icons.getWidth() / (charset.length() - glyphX.length);
    }

    /**
     * Width of one character; one the charset lacks takes no room.
     */
    private int charWidth(char c) {
        int index = charset.indexOf(c);
        if (index < 0) {
            return 0;
        }
        return (index >= glyphX.length ? iconWidth() : glyphWidth[index]) + spacing;
    }

    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Draws text placed by the MIDP anchor, inside the clip already set; the clip is kept.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = charset.indexOf(c);
            if (index < 0) {
                continue;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (index >= glyphX.length) {
                int cell = iconWidth();
                graphics.clipRect(x, y, cell, icons.getHeight());
                graphics.drawImage(icons, x - (index - glyphX.length) * cell, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.clipRect(x, y, glyphWidth[index], getHeight());
                graphics.drawImage(glyphs, x - glyphX[index], y - glyphRow[index] * getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws text number id of the current language.
     */
    public final void drawText(Graphics graphics, int id, int x, int y, int anchor) {
        drawString(graphics, Resources.getString(id), x, y, anchor);
    }

    /**
     * Splits text into lines no wider than width, breaking after a word at one of the separators,
     * or inside a word too long for a line. The newline character always starts a new line.
     */
    public final String[] wrap(String text, int width, String separators, char newline) {
        Vector lines = new Vector();
        int start = 0;
        int lastBreak = -1;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == newline) {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastBreak = -1;
            } else if (separators.indexOf(c) >= 0) {
                lastBreak = i;
            } else if (i > start && stringWidth(text.substring(start, i + 1)) > width) {
                // The line ends at the last separator, or before this character when there is
                // none; this character is looked at again on the new line.
                lines.addElement(text.substring(start, lastBreak >= 0 ? lastBreak : i));
                start = lastBreak >= 0 ? lastBreak + 1 : i;
                lastBreak = -1;
                continue;
            }
            i++;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
