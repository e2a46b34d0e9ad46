package com.capcomeuro.midp;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's text renderer, which is not part of Missions: its bitmap font files are
 * art nobody ships, so each font id is drawn with a MIDP system font instead (0 the title font,
 * 1 the body font). Anchors are MIDP's: 1 centred in the width, 4 left, 8 right. drawText draws
 * in the colour the caller has set; drawString and drawTextBox, whose callers set none, draw white,
 * the colour a bitmap font's glyphs carry.
 */
public final class SpriteLoader {

    /** The colour mode of the next text drawn; the caller has set the Graphics colour to match. */
    public static int colorMode;

    private final Font[] fonts;

    public SpriteLoader(int fontCount) {
        fonts = new Font[fontCount];
    }

    /** The path and glyph layout describe the bitmap font; here only the title/body choice counts. */
    public void loadFont(int id, String path, byte a, byte b, byte c, short d, byte e) {
        fonts[id] = id == 0 ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
                : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private Font font(int id) {
        return fonts[id] != null ? fonts[id] : Font.getDefaultFont();
    }

    public int stringWidth(String s, int fontId) {
        return font(fontId).stringWidth(s);
    }

    /** Breaks text into lines at "\n" and wherever the next word would pass width. */
    public String[] wrapText(String text, int width, int fontId, int fontSize) {
        if (text == null) {
            return null;
        }
        Font f = font(fontId);
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                String word = para.substring(i, sp < 0 ? para.length() : sp);
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && f.stringWidth(next) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                i = sp < 0 ? para.length() : sp + 1;
            }
            lines.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public void drawText(Graphics g, String s, int x, int y, int width, int anchor, int fontId) {
        if (s == null) {
            return;
        }
        Font f = font(fontId);
        if (anchor == Graphics.HCENTER) {
            x += (width - f.stringWidth(s)) / 2;
        } else if (anchor == Graphics.RIGHT) {
            x += width - f.stringWidth(s);
        }
        g.setFont(f);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String s, int x, int y, int width, int anchor, int fontId) {
        g.setColor(0xFFFFFF);
        drawText(g, s, x, y, width, anchor, fontId);
    }

    /** One line that scrolls left inside width: scroll pixels along, repeated after a gap. */
    public void drawTextBox(Graphics g, String s, int x, int y, int width, int anchor, int fontId, int scroll, int gap, int unused) {
        if (s == null) {
            return;
        }
        Font f = font(fontId);
        int w = f.stringWidth(s);
        g.setColor(0xFFFFFF);
        if (w <= width) {
            drawText(g, s, x, y, width, anchor, fontId);
            return;
        }
        g.setClip(x, y, width, f.getHeight());
        g.setFont(f);
        int from = x - scroll % (w + gap);
        g.drawString(s, from, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, from + w + gap, y, Graphics.TOP | Graphics.LEFT);
    }
}
