package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The drawing layer over a MIDP Graphics: translation, saved states and clips, fonts by id, text boxes, frames, palette gradients and images. */
public final class Painter {

    /** The Graphics everything is drawn on. */
    private final Graphics g;

    /** The current translation, kept equal to the Graphics translation. */
    public int offsetX;
    public int offsetY;

    /** The font id last set with setFont(int), or -1 when a Font was set directly. */
    public int fontId = -1;

    /** Saved states: each entry is {tx, ty, clipX, clipY, clipW, clipH, color, stroke} plus the font in fontStack. */
    private int[][] stateStack = new int[8][];
    private Font[] fontStack = new Font[8];
    private int[] fontIdStack = new int[8];
    private int stateDepth;

    /** Saved clips, in absolute coordinates: {x, y, w, h}. */
    private int[][] clipStack = new int[8][];
    private int clipDepth;

    public Painter(Graphics g) {
        this.g = g;
        this.offsetX = g.getTranslateX();
        this.offsetY = g.getTranslateY();
    }

    public final Graphics getGraphics() {
        return g;
    }

    // ---------------------------------------------------------------- translation

    /** Moves the origin by dx, dy (relative, as Graphics.translate). */
    public final void translate(int dx, int dy) {
        g.translate(dx, dy);
        offsetX = g.getTranslateX();
        offsetY = g.getTranslateY();
    }

    /** Puts the origin at x, y in absolute coordinates. */
    public final void setTranslation(int x, int y) {
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        offsetX = g.getTranslateX();
        offsetY = g.getTranslateY();
    }

    // ---------------------------------------------------------------- saved states

    /** Saves translation, clip, colour, stroke and font; restore() brings them back. */
    public final void save() {
        if (stateDepth == stateStack.length) {
            int[][] states = new int[stateDepth * 2][];
            System.arraycopy(stateStack, 0, states, 0, stateDepth);
            stateStack = states;
            Font[] fonts = new Font[stateDepth * 2];
            System.arraycopy(fontStack, 0, fonts, 0, stateDepth);
            fontStack = fonts;
            int[] ids = new int[stateDepth * 2];
            System.arraycopy(fontIdStack, 0, ids, 0, stateDepth);
            fontIdStack = ids;
        }
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        stateStack[stateDepth] = new int[] { tx, ty, g.getClipX() + tx, g.getClipY() + ty, g.getClipWidth(), g.getClipHeight(),
                g.getColor(), g.getStrokeStyle() };
        fontStack[stateDepth] = g.getFont();
        fontIdStack[stateDepth] = fontId;
        stateDepth++;
    }

    /** Brings back the state of the matching save(); without one it does nothing. */
    public final void restore() {
        if (stateDepth == 0) {
            return;
        }
        stateDepth--;
        int[] s = stateStack[stateDepth];
        stateStack[stateDepth] = null;
        setTranslation(s[0], s[1]);
        g.setClip(s[2] - s[0], s[3] - s[1], s[4], s[5]);
        g.setColor(s[6]);
        g.setStrokeStyle(s[7]);
        g.setFont(fontStack[stateDepth]);
        fontStack[stateDepth] = null;
        fontId = fontIdStack[stateDepth];
    }

    /** Saves the clip only; popClip() brings it back. */
    public final void pushClip() {
        if (clipDepth == clipStack.length) {
            int[][] clips = new int[clipDepth * 2][];
            System.arraycopy(clipStack, 0, clips, 0, clipDepth);
            clipStack = clips;
        }
        clipStack[clipDepth++] = new int[] { g.getClipX() + g.getTranslateX(), g.getClipY() + g.getTranslateY(), g.getClipWidth(),
                g.getClipHeight() };
    }

    /** Brings back the clip of the matching pushClip(); without one it does nothing. */
    public final void popClip() {
        if (clipDepth == 0) {
            return;
        }
        int[] c = clipStack[--clipDepth];
        clipStack[clipDepth] = null;
        g.setClip(c[0] - g.getTranslateX(), c[1] - g.getTranslateY(), c[2], c[3]);
    }

    // ---------------------------------------------------------------- clip

    /** Replaces the clip. */
    public final void clip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Narrows the clip to its intersection with the rectangle. */
    public final void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public final int getClipX() {
        return g.getClipX();
    }

    public final int getClipY() {
        return g.getClipY();
    }

    public final int getClipWidth() {
        return g.getClipWidth();
    }

    public final int getClipHeight() {
        return g.getClipHeight();
    }

    // ---------------------------------------------------------------- colour, stroke, font

    public final void setColor(int rgb) {
        g.setColor(rgb & 0xFFFFFF);
    }

    /** Sets the line style: 1 (Graphics.DOTTED) dots, any other value draws solid lines. */
    public final void setStrokeStyle(int style) {
        g.setStrokeStyle(style == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    /** Sets the font by its small id (see StringUtil.getFont). */
    public final void setFont(int id) {
        fontId = id;
        g.setFont(StringUtil.getFont(id));
    }

    public final void setFont(Font font) {
        fontId = -1;
        if (font != null) {
            g.setFont(font);
        }
    }

    public final Font getFont() {
        return g.getFont();
    }

    // ---------------------------------------------------------------- shapes

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outline as Graphics.drawRect: covers x..x+w, y..y+h. */
    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** Outline of a box whose outer size is w by h; corner cuts that many pixels off each corner (0 square). */
    public final void drawRect(int x, int y, int w, int h, int corner) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int right = x + w - 1;
        int bottom = y + h - 1;
        if (corner <= 0 || w <= corner * 2 || h <= corner * 2) {
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
        g.drawLine(x + corner, y, right - corner, y);
        g.drawLine(x + corner, bottom, right - corner, bottom);
        g.drawLine(x, y + corner, x, bottom - corner);
        g.drawLine(right, y + corner, right, bottom - corner);
        if (corner > 1) {
            g.drawLine(x, y + corner, x + corner, y);
            g.drawLine(right - corner, y, right, y + corner);
            g.drawLine(x, bottom - corner, x + corner, bottom);
            g.drawLine(right - corner, bottom, right, bottom - corner);
        }
    }

    /** Outline of a box of outer size w by h with its four corner pixels left out. */
    public final void drawFrame(int x, int y, int w, int h) {
        drawRect(x, y, w, h, 1);
    }

    /** Fills a box of size w by h with its four corner pixels left out. */
    public final void fillFrame(int x, int y, int w, int h) {
        if (w <= 2 || h <= 2) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x + 1, y, w - 2, h);
        g.fillRect(x, y + 1, 1, h - 2);
        g.fillRect(x + w - 1, y + 1, 1, h - 2);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** A right-pointing triangle (a play mark) in the box x, y, w, h. */
    public final void fillTriangle(int x, int y, int w, int h) {
        g.fillTriangle(x, y, x, y + h - 1, x + w - 1, y + (h - 1) / 2);
    }

    /** A small filled dot in the box x, y, w, h. */
    public final void fillDot(int x, int y, int w, int h) {
        if (w <= 2 && h <= 2) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillArc(x, y, w, h, 0, 360);
        }
    }

    /**
     * Draws an arrow mark in the current colour, centred in the box x, y, w, h. Kind 8 points right, 16 up, 32 down, 4
     * left.
     */
    public final void drawIcon(int x, int y, int w, int h, int kind) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int half = Math.min(w, h) / 2;
        int depth = (half + 1) / 2 + 1;
        switch (kind) {
        case 4:
            g.fillTriangle(cx - depth / 2, cy, cx + depth / 2, cy - half, cx + depth / 2, cy + half);
            break;
        case 16:
            g.fillTriangle(cx, cy - depth / 2, cx - half, cy + depth / 2, cx + half, cy + depth / 2);
            break;
        case 32:
            g.fillTriangle(cx, cy + depth / 2, cx - half, cy - depth / 2, cx + half, cy - depth / 2);
            break;
        default:
            g.fillTriangle(cx + depth / 2, cy, cx - depth / 2, cy - half, cx - depth / 2, cy + half);
            break;
        }
    }

    /** Paints a 3 by 3 corner tile at x, y; entries of -1 are left untouched. */
    public final void drawCorner(int x, int y, int[][] tile) {
        int color = g.getColor();
        for (int row = 0; row < tile.length; row++) {
            for (int column = 0; column < tile[row].length; column++) {
                if (tile[row][column] != -1) {
                    g.setColor(tile[row][column] & 0xFFFFFF);
                    g.fillRect(x + column, y + row, 1, 1);
                }
            }
        }
        g.setColor(color);
    }

    /** Fills the part of the clip below y, w pixels wide from x, in colour c (a box standing for content not drawn). */
    public final void drawPlaceholder(int x, int y, int w, int c) {
        int bottom = g.getClipY() + g.getClipHeight();
        if (bottom > y) {
            int color = g.getColor();
            g.setColor(c & 0xFFFFFF);
            g.fillRect(x, y, w, bottom - y);
            g.setColor(color);
        }
    }

    public final void drawRGB(int[] rgb, int scanLength, int x, int y, int w, int h) {
        g.drawRGB(rgb, 0, scanLength, x, y, w, h, true);
    }

    // ---------------------------------------------------------------- gradients

    /**
     * Fills the box with count colour bands taken from palette[start] onwards, top to bottom. A palette shorter than that
     * repeats its last colour.
     */
    public final void fillGradient(int[] palette, int x, int y, int w, int h, int start, int count) {
        fillBands(palette, x, y, w, h, start, count, true);
    }

    /** As fillGradient with the palette after the box; vertical false runs the bands left to right. */
    public final void fillSkin(int x, int y, int w, int h, int[] palette, int start, int count, boolean vertical) {
        fillBands(palette, x, y, w, h, start, count, vertical);
    }

    private void fillBands(int[] palette, int x, int y, int w, int h, int start, int count, boolean vertical) {
        if (palette == null || palette.length == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (count <= 0) {
            count = 1;
        }
        int color = g.getColor();
        int size = vertical ? h : w;
        int bands = Math.min(count, size);
        int from = 0;
        for (int i = 0; i < bands; i++) {
            int to = size * (i + 1) / bands;
            int index = Math.min(Math.max(start, 0) + i * count / bands, palette.length - 1);
            g.setColor(palette[index] & 0xFFFFFF);
            if (vertical) {
                g.fillRect(x, y + from, w, to - from);
            } else {
                g.fillRect(x + from, y, to - from, h);
            }
            from = to;
        }
        g.setColor(color);
    }

    /** Fills the box with a smooth gradient from top to bottom (direction 0) or from left to right (any other value). */
    public final void fillGradientRect(int x, int y, int w, int h, int top, int bottom, int direction) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = g.getColor();
        if ((top & 0xFFFFFF) == (bottom & 0xFFFFFF)) {
            g.setColor(top & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else {
            int size = direction == 0 ? h : w;
            for (int i = 0; i < size; i++) {
                g.setColor(blend(top, bottom, size > 1 ? i * 255 / (size - 1) : 0));
                if (direction == 0) {
                    g.fillRect(x, y + i, w, 1);
                } else {
                    g.fillRect(x + i, y, 1, h);
                }
            }
        }
        g.setColor(color);
    }

    /** Mixes two RGB colours; weight 0 gives a, 255 gives b. */
    private static int blend(int a, int b, int weight) {
        int r = ((a >> 16) & 0xFF) + ((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * weight) / 255;
        int gr = ((a >> 8) & 0xFF) + ((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * weight) / 255;
        int bl = (a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * weight) / 255;
        return (r << 16) | (gr << 8) | bl;
    }

    // ---------------------------------------------------------------- images

    public final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Draws the image turned by a Sprite transform (0 = as is, Sprite.TRANS_MIRROR for right-to-left screens). */
    public final void drawImage(Image image, int transform, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (transform == Sprite.TRANS_NONE) {
            g.drawImage(image, x, y, anchor);
        } else {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Draws the image with a colour filter laid over its opaque pixels. The filter is an ARGB colour whose alpha says how
     * strongly it covers (0: no filter, the image is drawn as is).
     */
    public final void drawFilteredImage(Image image, int filter, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        if ((filter >>> 24) == 0) {
            drawImage(image, x, y, anchor);
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int weight = filter >>> 24;
        for (int i = 0; i < rgb.length; i++) {
            int alpha = rgb[i] >>> 24;
            if (alpha != 0) {
                rgb[i] = (alpha << 24) | blend(rgb[i], filter, weight);
            }
        }
        int[] box = anchorBox(x, y, w, h, anchor);
        g.drawRGB(rgb, 0, w, box[0], box[1], w, h, true);
    }

    /** Lays the ARGB filter colour over the screen box x, y, w, h placed by anchor (nothing when its alpha is 0). */
    public final void applyFilter(int filter, int x, int y, int w, int h, int anchor) {
        if ((filter >>> 24) == 0 || w <= 0 || h <= 0) {
            return;
        }
        int[] box = anchorBox(x, y, w, h, anchor);
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = filter;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, box[0], box[1] + j, w, 1, true);
        }
    }

    /** The top-left corner of a w by h box placed at x, y by a Graphics anchor. */
    private static int[] anchorBox(int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        return new int[] { x, y };
    }

    /**
     * Moves a part of the offscreen buffer: the box srcX, srcY, w, h of buffer goes to dstX, dstY, through spare (an
     * image of the same size) so that overlapping boxes copy right.
     */
    public final void scrollArea(int srcX, int srcY, int w, int h, int dstX, int dstY, Image buffer, Image spare) {
        if (buffer == null || w <= 0 || h <= 0) {
            return;
        }
        if (spare == null || !spare.isMutable() || !buffer.isMutable()) {
            if (buffer.isMutable()) {
                buffer.getGraphics().copyArea(srcX, srcY, w, h, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        Graphics sg = spare.getGraphics();
        sg.drawRegion(buffer, srcX, srcY, w, h, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        Graphics bg = buffer.getGraphics();
        bg.drawRegion(spare, dstX, dstY, w, h, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- text

    public final void drawChar(char c, int x, int y) {
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawChars(char[] text, int offset, int length, int x, int y) {
        if (text != null && length > 0) {
            g.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the text with its top-left corner at x, y. */
    public final void drawString(String s, int x, int y) {
        if (s != null) {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws one line in the box: align 1 left/top, 2 centre, 3 right/bottom; a line too long is cut with "...". */
    public final void drawString(String s, int x, int y, int w, int h, int halign, int valign) {
        drawString(s, x, y, w, h, halign, valign, "...", false, 0);
    }

    /**
     * Draws one line in the box x, y, w, h. halign/valign: 1 left/top, 2 centre, 3 right/bottom. A line wider than w is cut
     * and ends with ellipsis (which may be empty). clip keeps the drawing inside the box. shadow 1 draws the text over a
     * darker copy one pixel down and right.
     */
    public final void drawString(String s, int x, int y, int w, int h, int halign, int valign, String ellipsis, boolean clip,
            int shadow) {
        if (s == null || s.length() == 0) {
            return;
        }
        Font font = g.getFont();
        String line = fit(font, s, w, ellipsis);
        int width = font.stringWidth(line);
        int height = font.getHeight();
        int tx = halign == 2 ? x + (w - width) / 2 : halign == 3 ? x + w - width : x;
        int ty = valign == 2 ? y + (h - height) / 2 : valign == 3 ? y + h - height : y;
        int cx = 0, cy = 0, cw = 0, ch = 0;
        if (clip) {
            cx = g.getClipX();
            cy = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();
            g.clipRect(x, y, w, h);
        }
        if (shadow != 0) {
            int color = g.getColor();
            g.setColor((color >> 1) & 0x7F7F7F);
            g.drawString(line, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        g.drawString(line, tx, ty, Graphics.TOP | Graphics.LEFT);
        if (clip) {
            g.setClip(cx, cy, cw, ch);
        }
    }

    /** The text cut to fit width, ending with ellipsis when it was cut. */
    private static String fit(Font font, String s, int width, String ellipsis) {
        if (width <= 0 || font.stringWidth(s) <= width) {
            return s;
        }
        if (ellipsis == null) {
            ellipsis = "";
        }
        int room = width - font.stringWidth(ellipsis);
        int end = s.length();
        while (end > 0 && font.substringWidth(s, 0, end) > room) {
            end--;
        }
        return s.substring(0, end) + ellipsis;
    }

    /** Draws the text wrapped at word breaks (or anywhere in a long word) into the box; lines that do not fit in h are left out. */
    public final void drawWrapped(char[] text, int x, int y, int w, int h) {
        if (text == null) {
            return;
        }
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int top = y;
        int start = 0;
        int length = text.length;
        while (start < length && top + lineHeight <= y + h) {
            if (text[start] == '\n') {
                start++;
                top += lineHeight;
                continue;
            }
            int end = start;
            int lastBreak = -1;
            while (end < length && text[end] != '\n' && font.charsWidth(text, start, end - start + 1) <= w) {
                if (text[end] == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            if (end < length && text[end] != '\n' && lastBreak > start) {
                end = lastBreak;
            }
            if (end == start) {
                end = start + 1;
            }
            g.drawChars(text, start, end - start, x, top, Graphics.TOP | Graphics.LEFT);
            top += lineHeight;
            start = end;
            while (start < length && text[start] == ' ') {
                start++;
            }
            if (start < length && text[start] == '\n') {
                start++;
            }
        }
    }
}
