import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MissionsCanvas extends Canvas implements Runnable
{
    private boolean paused = false;
    private int frame = 0;
    private int screenWidth;
    private int screenHeight;

    private int cameraX;
    private int bandHeight;
    private int panelWidth;
    private int offsetX;
    private int frameCount;

    private boolean dirty2;
    private byte screenId;
    private byte subState;
    private byte previousScreenId;

    private int[][] units;

    private byte altIndex;
    private byte lastMission;

    private int jumpY;

    // Menu state
    private byte menuSelection;
    private byte itemCount;

    private boolean pausedFlag;
    private int elapsedTicks;


    private String[] labels;
    private boolean clearOnStart;
    private int[] cursor;

    private String[] dialogLines;
    private int dialogIndex;
    private boolean canUp;
    private boolean answered;


    private byte mode;
    private byte nextMode;
    private byte lastMode;

    private int scrollOffset;

    private static int fontId;

    private boolean dirty;
    private boolean failed;
    private AudioPlayer audioPlayer;

    private byte[] channelVolume;
    {
        channelVolume = new byte[3];
    }

    private void updateState() {
        switch (subState) {
        case 0:
        itemCount = 0;
        menuSelection = 0;
        setLabel(0, "");
        setLabel(1, "");
        if (clearOnStart) {
            cursor[0] = -1;
            cursor[1] = -1;
        }
        altIndex = 10;
        resetUnits();
        initAttackUnit(1, 4, 6, 0, spawnPoints[12][0], spawnPoints[12][1], 100, 0, 99999999, 0, 0, 0);
        subState = 2;
        break;
        case 2:
        for (int i = 0; i < units.length; i ++) {
            if (units[i][1] == 6) {
                // Units in state 6 advance one frame per tick. When the last frame is reached, the
                // frame resets and the unit goes to placeBoss. The return ends this tick's loop,
                // so units after it are not updated.
                if (++ units[i][2] >= animationFrames[units[i][0]][units[i][1]].length) {
                    units[i][2] = 0;
                    placeBoss(i);
                }
                return;
            } else if (units[i][1] == 3) {
                dirty = true;
                // Short-circuit: on ticks where frameCount is a multiple of 3, the frame does not
                // advance. Otherwise it wraps to 0 after the last frame.
                if ((frameCount % 3 == 0) || ++ units[i][2] < animationFrames[units[i][0]][units[i][1]].length) {
                    continue;
                }
                units[i][2] = 0;
            } else if (units[i][1] != 2) {
                continue;
            } else if (frameCount % 5 != 0 && ++ units[i][2] >= animationFrames[units[i][0]][units[i][1]].length) {
                altIndex = 1;
                setState((byte) 3);
                failed = true;
            }
        }
        break;
        case 10:
        if (dirty) {
            for (int i = 0; i < units.length; i ++) {
                // Only units not in state -1 are restarted in state 2.
                if (units[i][1] != -1) {
                    units[i][2] = 0;
                    units[i][1] = 2;
                }
            }
            menuSelection = 0;
            lastMission = 0;
            altIndex = 1;
            channelVolume[0] = 1;
            channelVolume[1] = - 1;
            channelVolume[2] = - 1;
        }
        subState = 2;
        if (audioPlayer != null) {
            AudioPlayer.reset();
        }
        }
    }

    private void forwardEvent(byte eventId, byte value) {
        if (eventId > 11) {
            audioPlayer.handleEvent(eventId, value);
        }
    }

    private void setState(byte screenIndex) {
        // While paused, previousScreenId keeps the screen from before the pause.
        if (!this.pausedFlag) {
            this.previousScreenId = this.screenId;
        }
        this.screenId = screenIndex;
        this.subState = 0;
        this.elapsedTicks = 0;
        jumpY = -20;
        this.canUp = false;
        this.answered = false;
    }

    private void drawMenu(Graphics g) {
        // Long lists show 5 rows with 2 above the selection. Short lists show 3 rows with 1 above,
        // drawn 20px lower.
        int V = dialogIndex >= 5 ? 2 : 1;
        int ITEM_H = dialogIndex >= 5 ? 5 : 3;
        int STEP_PX = (ITEM_H == 3) ? 20 : 0;

        g.setClip(0 + offsetX, STEP_PX + 180, panelWidth, ITEM_H * 19);
        drawAnimatedBorder(g, 200 + 19);

        for (int i = -V; i <= ITEM_H; i ++) {
            // wrap the index around the item list
            int C = i + (menuSelection - V);
            // One add or subtract of itemCount wraps C. With itemCount 4, menuSelection 0 and V 1,
            // i = -1 gives C = -2, which becomes 2.
            if (C >= 0) {
                C = C >= itemCount ? (C - itemCount) : C;
            } else {
                C += itemCount;
            }
            drawMenuItem(g, dialogLines[C], 0 + offsetX, scrollOffset + 180 + i * 20, panelWidth, 1, fontId, (C == menuSelection && mode == 0) ? 0 : 3);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        if (mode == lastMode) {
            // Each frame moves 10px, so a 20px row scrolls in two frames before the selection
            // steps. On screen 3, item 1 is skipped while dirty2 is false by keeping the scroll
            // going.
            scrollOffset -= 10;
            if (scrollOffset <= -20) {
                scrollOffset = 0;
                mode = 0;
                menuSelection = (menuSelection < (byte) (itemCount - 1)) ? ((byte) (menuSelection + 1)) : 0;
                if ((screenId == 3) && (menuSelection == 1) && !dirty2) {
                    mode = lastMode;
                }
            }
        } else if (mode == nextMode) {
            scrollOffset += 10;
            if (scrollOffset >= 20) {
                scrollOffset = 0;
                mode = 0;
                menuSelection = (menuSelection == 0) ? ((byte) (itemCount - 1)) : ((byte) (menuSelection - 1));
                if ((screenId == 3) && (menuSelection == 1) && !dirty2) {
                    mode = nextMode;
                }
            }
        }

        if (!canUp) {
            drawArrow(g, offsetX + panelWidth / 2 - 3, (200 - 25) + STEP_PX, 0);
        } else {
            // An arrow hidden by this flag is hidden for one frame only.
            canUp = false;
        }

        if (!answered) {
            drawArrow(g, offsetX + panelWidth / 2 - 3, (200 - 20) + STEP_PX + 20 * ITEM_H - ITEM_H, 1);
        } else {
            answered = false;
        }
    }

    private void setLabel(int index, String text) {
        if (clearOnStart) {
            return;
        }
        this.labels[index] = text;
    }
}
