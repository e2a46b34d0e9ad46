import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.capcomeuro.midp.SpriteLoader;

public final class MissionsCanvas extends Canvas implements Runnable {
    private boolean paused = false;
    private int frame = 0;
    private static MissionsMIDlet midlet;

    private byte state;
    private byte nextMode;
    private int frameCount;
    private static int fontStyle;

    private int screenWidth;
    private int screenHeight;
    private int characterIndex;
    private byte colorIndex;
    private int highlightY;
    private int lineOffset;
    private static Random random;

    private int roundMode;
    private Image buttonImage;
    private Image bannerImage;
    private Image bannerImage2;
    private Image backgroundImage;
    private Image fontImage;
    private static SpriteLoader textRenderer;
    private AudioPlayer audioPlayer;
    private String[] labels2;
    private byte pageIndex;
    private int panelWidth;
    private int offsetX;
    private String statusText;
    private boolean fastColors = true;
    private static byte gameMode;

    private void drawScrollableList(Graphics g, int x, int y, int width, int visibleItems, int staticRows, String[] items, int bgFillColor, boolean drawBg, int textAlign) {
        int itemCount = 0;

        // In state 12 with a game mode set, the list scrolls one row at a time
        if (state == 12 && gameMode > -1) {
          staticRows = visibleItems-1;
        }

        // draw list
        drawGradientBar(g,x,y, width, 5 + (20 * visibleItems),-1,2);

        int totalSlots = 0;
        int totalGroups = 0;

        if (items != null) {
          // if scrolling is needed
          if (drawBg) {
             // calculate total scrolling slots
            if (pageIndex < 0) { 
              pageIndex = 0; 
            }
            else {
                if (items.length == visibleItems) {
                  pageIndex = 0;
                }
                // minus empty rows etc
                else if (pageIndex * visibleItems >= items.length) { 

                    byte pagePos = pageIndex;

                    // With static rows each page advances by visibleItems - staticRows, so walk
                    // pages the way the drawing loop counts rows until one reaches the end of the
                    // list.
                    if (staticRows != 0) {
                        int base;
                        pageIndex = 0;
                        while (true) {
                            base = pageIndex * (visibleItems - staticRows);

                            while ((base < items.length) && (itemCount < visibleItems)) {
                                if ((itemCount != 0) || (!items[base].equals("") && !items[base].equals("\n"))) {
                                    if ((base < items.length) && (items[base] != null)) {
                                        itemCount++;
                                    }
                                }
                                base++;
                            }

                            if (base >= items.length) {
                                break;
                            }

                            itemCount = 0;
                            pageIndex++;
                        }
                    }
                    else {
                        // Without static rows pages are whole blocks; e.g. 7 items in 3 rows gives
                        // last page 2.
                        pageIndex = (byte) ((items.length - 1) / visibleItems);
                    }

                    // Only an out-of-range page is pulled back; a smaller requested page is kept.
                    if (pagePos < pageIndex) {
                        pageIndex = pagePos;
                    }
                }
            }
            
            int r=0, s;

            // Each page starts visibleItems - staticRows items after the previous one, so
            // staticRows rows repeat from page to page.
            for (s = pageIndex * (visibleItems - staticRows); (s < items.length) && (r < visibleItems); s++) {
                // A blank or newline item is skipped only in the first row; later blank items
                // still take a row.
                if ((r != 0) || (!items[s].equals("") && !items[s].equals("\n"))) {

                    if ((s < items.length) && (items[s] != null)) {
                        // The five-character "[alt]" prefix is stripped and the rest drawn in
                        // style 3.
                        if (items[s].startsWith("[alt]")) {
                            drawSelectableText(g, items[s].substring(5), alignX(textAlign,x), 4 + y + (r * 20), panelWidth, textAlign, fontStyle, 3);
                        }
                        else { 
                          // In state 18 the last entry of labels2 is replaced by the scrolling
                          // footerText.
                          if (state == 18) {
                            if (s != labels2.length-1) {
                              drawSelectableText(g, items[s], alignX(textAlign,x), 4 + y + (r * 20), panelWidth, textAlign, fontStyle, 0);
                            }
                            else{
                              g.setColor(0xffffff);
                              drawMarqueeText(g, footerText, 8 + offsetX, 4 + y + (r * 20), panelWidth - 16 - 9, 1, fontStyle, (frameCount)<<1, 20, 0);
                            }
                          } else {
                            if (state == 21) {
                              // The speaker name is drawn first in grey one pixel down and right
                              // as a shadow, then the whole line over it.
                              if (items[s].startsWith("LEON:")) {
                                g.setColor(0x787878);
                                drawSelectableText(g, "LEON:", alignX(textAlign,x)+1, 4 + y + (r * 20)+1, panelWidth, textAlign, fontStyle, 3);
                                g.setColor(0xffffff);
                              } else if (items[s].startsWith("INGRID:")) {
                                g.setColor(0x787878);
                                drawSelectableText(g, "INGRID:", alignX(textAlign,x)+1, 4 + y + (r * 20)+1, panelWidth, textAlign, fontStyle, 3);
                                g.setColor(0xffffff);
                              } 
                            }
                            drawSelectableText(g, items[s], alignX(textAlign,x), 4 + y + (r * 20), panelWidth, textAlign, fontStyle, 0);
                          }
                        }
                        r++;
                    }
                }
            }

            // Bit 1 means an earlier page exists, bit 2 means items remain after the last drawn
            // row.
            byte b = (byte) ((pageIndex != 0) ? 1 : 0);
  

            if (s < items.length) {
                b = (byte) (b | 2);
            }

            if (b != 0) {

                // Clear the 9 px arrow column before drawing arrows over it.
                if (drawBg) {
                    g.setColor(bgFillColor);
                    g.fillRect((x + width) - 9, y + 2, 9, (visibleItems * 20) + 2);
                }
                // Arrows blink off for one frame in every 15.
                if (((b & 1) != 0) && (frameCount % 15 != 1)) {
                    drawArrow(g, x + width - 9 + 1, y + 3, 0);
                }
                if (((b & 2) != 0) && (frameCount % 15 != 1)) {
                    drawArrow(g, x + width - 9 + 1, y + (visibleItems * 20) - 2, 1);
                }
            }
          } else {

            // Without scrolling, the first visibleItems non-null items are drawn at x + 4 and
            // alignX is not applied to the main text.
            for (int m = 0; (m < items.length) && (totalGroups < visibleItems); m++) {

                if ((m < items.length) && (items[m] != null)) {
                  if (items[m].startsWith("[alt]")) {
                    drawSelectableText(g, items[m].substring(5), 4 + x, 4 + y + (totalGroups * 20), panelWidth, textAlign, fontStyle, 3);
                  } else{
                    if (state == 21) {
                      if (items[m].startsWith("LEON:")) {
                        g.setColor(0x787878);
                        drawSelectableText(g, "LEON:", alignX(textAlign,x)+1, 4 + y + (totalGroups * 20)+1, panelWidth, textAlign, fontStyle, 3);
                        g.setColor(0xffffff);
                      } else if (items[m].startsWith("INGRID:")) {
                        g.setColor(0x787878);
                        drawSelectableText(g, "INGRID:", alignX(textAlign,x)+1, 4 + y + (totalGroups * 20)+1, panelWidth, textAlign, fontStyle, 3);
                        g.setColor(0xffffff);
                      } 
                    }
                    drawSelectableText(g, items[m], 4 + x, 4 + y + (totalGroups * 20), panelWidth, textAlign, fontStyle, 0);
                  }
                  totalGroups++;
                }
            }
          }
        }
    }

    /**
     * _z picks the point: 0 up, 1 down, 2 left, 3 right; each is a four-step triangle 7 px across.
     * Any other value draws nothing.
     */
    private static void drawArrow(Graphics g, int _x, int _y, int _z) {
        int c = 1;
        int d = 3;

        g.setColor(0xffffff);
        if (_z == 0) {

            c = 1;
            d = 3;
            for (int v = 0; v < 4; v++) {
                g.fillRect(_x + d, _y + v, c, 1);
                c += 2;
                d--;
            }
        } else if (_z == 1) {

            c = 1;
            d = 3;
            for (int v = 4; v > 0; v--) {
                g.fillRect(_x + d, _y + v, c, 1);
                c += 2;
                d--;
            }
        } else if (_z == 2) {
            c = 1;
            d = 3;

            for (int v = 0; v < 4; v++) {
                g.fillRect(_x + v, _y + d, 1, c);
                c += 2;
                d--;
            }
        } else if (_z == 3) {

            c = 1;
            d = 3;
            for (int v = 4; v > 0; v--) {
                g.fillRect(_x + v, _y + d, 1, c);
                c += 2;
                d--;
            }
        }
    }

    private void drawPulseRect(Graphics g, int _x, int _y, int _z, int a2) {
        int[] c = {0xD80000, 0xE01818, 0xE03030, 0xE84848, 0xE86060, 0xF07878, 0xF89090, 0xFFA8A8, 0xF89090, 0xF07878, 0xE86060, 0xE84848, 0xE03030, 0xE01818, 0xD80000};

        // The table is symmetric, so one step per call pulses dark red to pale and back every 15
        // calls. State 33 draws green but the index still advances.
        colorIndex = (byte) ((colorIndex + 1) % c.length);

        if (state == 33) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(c[colorIndex]);
        }
        g.fillRect(_x, _y, _z, a2);
    }

    private void drawInfoPanel(Graphics g, int number, String text, int x, int y, int style, boolean active) {
        // The scroll moves 2 px per call, so its speed follows the call rate.
        lineOffset += 2;

        g.setColor(0x000000);
        g.fillRect(x, 67, 174, 39);

        g.setColor(90, 90, 90);
        g.fillRect(x, 67, 20, 39);
        drawGradientBar(g, x, 67, 174, 39,-1,2);

        if (style == 0) {
            drawSpriteTile(g, 16, x - 5, 75);
        }
        drawSelectableText(g, strings[24] + " " + number, x + 20 + 3, 68, 0, 4, fontStyle, (style != 0) ? 0 : 3);
        int oStr = textRenderer.stringWidth(text, fontStyle);
        // Clip to the 150 px text strip so scrolled text stays inside the panel.
        g.setClip(x + 20 + 1, 89, 150, 20);

        // scroll text that is wider than the panel
        if ((lineOffset > 0) && (oStr > 150)) {
            int oMax = oStr + 33;
            // Two copies spaced by the text width plus a 33 px gap make the scroll wrap without a
            // jump; e.g. width 200 gives a 233 px period, so at lineOffset 250 the copies start 17
            // px left and 216 px right of the text origin.
            drawSelectableText(g, text, x + 20 + 3 - (lineOffset % oMax), 89, 0, 4, fontStyle, (style != 0) ? 0 : 3);
            drawSelectableText(g, text, x + 20 + 3 + oMax - (lineOffset % oMax), 89, 0, 4, fontStyle, (style != 0) ? 0 : 3);
        } else {
            drawSelectableText(g, text, x + 20 + 3, 89, 0, 4, fontStyle, (style != 0) ? 0 : 3);
        }

        // Restore the full-screen clip, or later drawing stays confined to the text strip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawSpriteTile(Graphics g, int _dy, int _dx, int a) {
        // Tiles are 32x24 in a sheet four tiles wide; tile 16 is read from (0, 96). Anchor 20 is
        // TOP|LEFT.
        g.drawRegion(fontImage, (_dy % 4) << 5, (_dy / 4) * 24, 32, 24, 0, _dx, a, 20);
    }

    private void addParticle(int[] particle) {
        // Particles beyond MAX_PARTICLES are dropped silently.
        if (particleCount < MAX_PARTICLES) {
            particles[particleCount++] = particle;
        }
    }

    /**
     * Offsets into each int[11] particle.
     */
    private static final int PT_X = 0;
    private static final int PT_Y = 1;
    private static final int PT_VX = 2;
    private static final int PT_VY = 3;
    private static final int PT_GRAVITY = 4;
    private static final int PT_SIZE = 5;
    private static final int PT_BASE_COLOR = 6;
    private static final int PT_FADE_COLOR = 7;
    private static final int PT_AGE = 8;
    private static final int PT_LIFE = 9;
    private static final int PT_ACTIVE = 10;

    private void spawnParticles(int _x, int y, int effect, int wind) {
        // Only one effect is live at a time; spawning discards any particles still moving. An
        // unknown effect leaves none.
        clearParticles();

        switch (effect) {
            case 10: {
                // addParticle caps the total at MAX_PARTICLES however large wind is.
                int cntA = randomInt(10) + wind;

                for (int i = 0; i < cntA; i++) {
                    int[] p = new int[11];
                    p[PT_X] = _x - 1;
                    p[PT_Y] = y;
                    // levelData row per character: [0] life, [1] speed range, [2] gravity percent.
                    // The remainder keeps the sign of nextInt, so speeds spread both ways within
                    // plus or minus range - 1.
                    p[PT_VX] = random.nextInt() % levelData[characterIndex][1];
                    p[PT_VY] = random.nextInt() % levelData[characterIndex][1];
                    p[PT_GRAVITY] = levelData[characterIndex][2];
                    if (characterIndex == 1) {
                        p[PT_SIZE] = ((randomInt(10) < 4) ? 2 : 1);
                    } else {
                        p[PT_SIZE] = ((randomInt(10) < 1) ? 2 : 1);
                    }
                    if (fastColors) {
                        // Addition binds tighter than the shift, so this is red 150-249 with blue
                        // 0-19.
                        p[PT_BASE_COLOR] = (randomInt(100) + 150 << 16) | randomInt(20);
                    } else {
                        p[PT_BASE_COLOR] = (randomInt(30) + 220 << 16) | (randomInt(30) + 220 << 8) | randomInt(20);
                    }
                    p[PT_FADE_COLOR] = 0xFFFFAA;
                    p[PT_AGE] = 0;
                    p[PT_LIFE] = levelData[characterIndex][0];
                    p[PT_ACTIVE] = 1;

                    addParticle(p);
                }
                return;
            }
            case 11: {
                int cntA = 30;

                for (int i = 0; i < cntA; i++) {
                    int[] p = new int[11];
                    p[PT_X] = _x - 1;
                    p[PT_Y] = y;
                    p[PT_VX] = random.nextInt() % 800;
                    p[PT_VY] = random.nextInt() % 800;
                    p[PT_GRAVITY] = 85;
                    p[PT_SIZE] = ((randomInt(10) < 5) ? 2 : 1);
                    p[PT_BASE_COLOR] = randomInt(155) + 100 << 16 | randomInt(155) << 8 | randomInt(100);
                    p[PT_FADE_COLOR] = 0xffffff;
                    p[PT_AGE] = 0;
                    p[PT_LIFE] = 19;
                    p[PT_ACTIVE] = 1;

                    addParticle(p);
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateParticles() {
        int[] p;

        for (int i = 0; i < MAX_PARTICLES; i++) {
            p = particles[i];
            if (p[PT_ACTIVE] == 1) {
                p[PT_X] += (p[PT_VX] * p[PT_AGE]) / 100;
                p[PT_Y] += (p[PT_VY] * p[PT_AGE]) / 100;
                // Velocity is scaled by PT_GRAVITY as a percentage each step, with 5 added to the
                // vertical speed first so particles sink; e.g. vy 0 with gravity 85 becomes 4.
                p[PT_VY] = ((p[PT_VY] + 5) * p[PT_GRAVITY]) / 100;
                p[PT_VX] = (p[PT_VX] * p[PT_GRAVITY]) / 100;

                // Age advances twice per call, once in this test and once below, so a life of 19
                // deactivates the particle on the eleventh update.
                if (++p[PT_AGE] > p[PT_LIFE]) {
                    p[PT_ACTIVE] = 0;
                }
                p[PT_AGE]++;
            }
        }

    }

    /**
     * Every slot of particles must already hold an int[11]; this and the update and draw loops
     * touch all MAX_PARTICLES slots, not only particleCount.
     */
    private void clearParticles() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            particles[i][PT_ACTIVE] = 0;
        }
        particleCount = 0;
    }

    private void drawParticles(Graphics g) {
        int[] p;

        for (int i = 0; i < MAX_PARTICLES; i++) {
            p = particles[i];
            if (p[PT_ACTIVE] == 1) {
                // A negative fade colour turns fading off.
                if ((p[PT_FADE_COLOR] < 0) || (p[PT_AGE] == 0)) {
                    g.setColor(p[PT_BASE_COLOR]);
                } else if (p[PT_AGE] >= p[PT_LIFE]) {
                    g.setColor(p[PT_FADE_COLOR]);
                } else {
                    int rgbBase_r = (p[PT_BASE_COLOR] >> 16) & 0xFF;
                    int rgbBase_g = (p[PT_BASE_COLOR] >> 8) & 0xFF;
                    int rgbBase_b = p[PT_BASE_COLOR] & 0xFF;

                    int rgbFade_r = (p[PT_FADE_COLOR] >> 16) & 0xFF;
                    int rgbFade_g = (p[PT_FADE_COLOR] >> 8) & 0xFF;
                    int rgbFade_b = p[PT_FADE_COLOR] & 0xFF;

                    // Each channel moves linearly from base to fade colour, but the per-step
                    // difference is truncated before multiplying; e.g. red 200 toward 255 over
                    // life 19 steps by -2, giving 220 at age 10. This branch runs only when 0 <
                    // age < life, so the divisor is never zero.
                    g.setColor(
                      rgbBase_r - ((rgbBase_r - rgbFade_r) / p[PT_LIFE]) * (p[PT_AGE]),
                      rgbBase_g - ((rgbBase_g - rgbFade_g) / p[PT_LIFE]) * (p[PT_AGE]),
                      rgbBase_b - ((rgbBase_b - rgbFade_b) / p[PT_LIFE]) * (p[PT_AGE]));
                }
                g.fillRect(offsetX + p[PT_X], p[PT_Y], p[PT_SIZE], p[PT_SIZE]);
            }
        }
    }

    private static int randomInt(int i) {
        // Result is 0 to i - 1; i must not be zero.
        return Math.abs(random.nextInt() % i);
    }

    /**
     * When hidden, audio stops and state 6 becomes 10, state 9 becomes 7.
     */
    protected final void hideNotify() {
        MissionsCanvas _this = this;

        if (audioPlayer != null) {
            _this.audioPlayer.stop();
        }
        if (_this.state == 6) {
            _this.setState((byte) 10);
        } else if (_this.state == 9) {
            _this.setState((byte) 7);
        }
    }

    protected final void showNotify() {
    }

    public static void log(String s) {
        System.out.println(s);
    }

    private void drawAnimatedBorder(Graphics g, int startY) {
        // Triangle wave from 0 up to 16 and back, one cycle every 1.6 s (32 steps of 50 ms).
        int cycle = (int) (System.currentTimeMillis() / 50 % 32);
        if (cycle > 16) {
            cycle = 32 - cycle;
        }
        
        for (int i = 0; i < 8; i++) {
            // Blocks nearer the middle are brighter; e.g. cycle 16 at i = 7 gives 162, with a
            // floor of 16.
            int intensity = (cycle * 7) + 95 - (16 - i) * 5;
            if (intensity < 16) {
                intensity = 16;
            }
            // Green and blue are 95/110 and 81/110 of red, giving a warm tint.
            g.setColor((intensity << 16) | ((intensity * 95 / 110) << 8) | (intensity * 81 / 110));
            g.fillRect(i * (15) + offsetX, startY - 1, (15), (3 + 15));
            // Mirrored pairs at i and 15 - i fill sixteen 15 px blocks, 240 px from offsetX.
            g.fillRect((15 - i) * (15) + offsetX, startY - 1, (15), (3 + 15));
        }
    }

    private static String getMoreGamesLink() {
        // Returns null when disabled or when the application property is not defined.
        if (!KeyMap.isMoreGamesEnabled()) {
            return null;
        } else {
            return midlet.getAppProperty("GetMoreGames-Link");
        }
    }

    private static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void drawGradientBar(Graphics g, int _x, int _y, int _width, int _height, int _colorDraw, int _sizeLine) {

        // These states draw no bar.
        switch (state) {
            case 19:
            case 22:
            case 23:
            case 24:
            case 32:
            case 34:
                return;
            default:
                // Segment width is one thirtieth of the bar; e.g. 174 px gives 5 px segments.
                int width = _width / 2 / 15;
                int color = 0x5a;

                g.setColor(90, 90, 90);

                g.fillRect(_x, _y, _sizeLine, _height);
                g.fillRect(_x + _width - _sizeLine, _y, _sizeLine, _height);

                for (int i = _sizeLine + 0; i < _width; i += width) {
                    if (i + width > _width) {
                        width = _width - i;
                    }

                    // Brightness climbs 11 per segment toward the centre and falls after it, held
                    // between 0x5a and 0xff.
                    if (i < _width / 2) {
                        color += 11;
                    } else {
                        color -= 11;
                    }

                    if (color < 0x5a) {
                        color = 0x5a;
                    }
                    if (color > 0xff) {
                        color = 0xff;
                    }
                    g.setColor(color, color, color);

                    g.fillRect(_x + i, _y, width, _sizeLine);
                    g.fillRect(_x + i, _y + _height - _sizeLine, width, _sizeLine);
                }
                return;
        }
    }

    private InputStream resourceStream;
    private int bytesRead;
    private byte[] buffer;

    /**
     * Reads into the existing buffer, which must already be allocated; failures are swallowed,
     * leaving bytesRead at the count read before the failure.
     */
    private void loadResource(String name) {
        try {
            resourceStream = getClass().getResourceAsStream(name);
        } catch (Exception e) {
        }

        try {
            // fill the buffer until the stream ends
            bytesRead = 0;
            int b;
            while ((b = resourceStream.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
                bytesRead += b;
            }
        } catch (Exception e) {
        }

        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    private void decodeResourceText() {
        if (buffer != null && bytesRead > 0) {
            char[] tmp = new char[bytesRead];

            // One char per byte, with no charset decoding.
            for (int i = 0; i < bytesRead; i++) {
                tmp[i] = (char) buffer[i];
            }
            playerName = new String(tmp);
        } else {
            // Nothing read clears playerName.
            playerName = null;
        }
    }

    public final void releaseResources() {
        AudioPlayer.release();
    }
  private String[] strings;
  private String footerText;
  private short[][] levelData;
  private int[][] particles;
  private int particleCount;
  private String playerName;
  private static final int MAX_PARTICLES = 30;
}
