/*
 * Runs a side-scrolling shooter on one full-screen canvas. A thread started by startThread calls
 * repaint and serviceRepaints about every 46 ms, and paint sends each frame to renderGame while
 * state is 3, or to updateScreen for every other screen. The key callbacks only set held flags,
 * the fire latch and a four-digit ring; the per-frame code reads them and acts once per press
 * through latches. Screens follow a set order: logo (0), title pictures and resource setup (10),
 * sprite loading (12), title menu (1), level setup (2), briefing (9), play (3) and mission result
 * (8), with help (5) and name entry (4) reached from the menu and from game over. All state is
 * static and shared by paint, the key callbacks, the static helpers that move and draw aliens,
 * shots and effects, and the code that reads and writes the score record, so initGame has to run
 * before the loading screen reads its loader.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the instance callbacks and the static helpers share one set of values,
 * and the constructor resets some of them for whichever instance is built.
 */
public final class DefenderCanvas extends FullCanvas implements Runnable {

    /**
     * Used only to end the application from the QUIT menu item.
     */
    static Startup midlet;
    /**
     * Holds the Graphics of the current paint call; every static drawing helper draws through it,
     * so they work only while paint is running.
     */
    static Graphics graphics = null;
    /**
     * The loop in run keeps going only while this still points at its own thread, so replacing or
     * clearing it ends an older loop.
     */
    private static Thread gameThread;
    public static boolean running = false;
    public static ImageLoader loader;
    /**
     * Read from the canvas in initGame and again on the logo screen; every layout offset below is
     * computed from them.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screens 5, 8 and 9 draw themselves once and then only poll fire; setting this to true makes
     * them draw again on the next frame.
     */
    public static boolean needsRedraw;
    /**
     * The five held flags are set by keyPressed and cleared by keyReleased, and are read once per
     * frame during paint.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean fireHeld = false;
    public static boolean downHeld = false;
    /**
     * Set when a fire press has been acted on and cleared only when the FIRE game action is
     * released, so one press triggers one action even when the screen changes under it.
     */
    public static boolean fireLatched = false;
    /**
     * frameStartMillis and frameEndMillis bracket the paint of the current frame and set how long
     * run sleeps.
     */
    public static long frameStartMillis;
    public static long frameEndMillis;
    /**
     * Start of the current timed screen; the logo compares it with frameEndMillis of the previous
     * frame.
     */
    public static long stateStartMillis;
    /**
     * With framesThisSecond, counts frames in the current one-second window; run resets both once
     * more than 1000 ms have passed.
     */
    public static long lastSecondMillis;
    public static int framesThisSecond;
    /**
     * Selects the screen drawn by paint: 0 logo, 1 title menu, 2 level setup, 3 play, 4 name
     * entry, 5 help, 8 mission result, 9 briefing, 10 title pictures, 11 demo notice, 12 sprite
     * loading.
     */
    public static byte state;
    /**
     * Set at every level setup and cleared by checkHighScore; while set, menu item 0 reads UNPAUSE
     * and returns to play without rebuilding the level.
     */
    public static boolean paused;
    /**
     * Seeded with the construction time. Callers use (nextInt() << 1 >>> 1) % n, which clears the
     * sign bit so each result lies in 0..n-1.
     */
    static Random random;
    /**
     * Lowest selectable menu item: 0 when Continue or Unpause is offered, else 1. showTitle picks
     * it, and maxMenuItem stays 3.
     */
    public static byte minMenuItem;
    public static byte menuSelection;
    public static byte maxMenuItem;
    /**
     * Up and down latches for the menu, reused for left and right in name entry; each is cleared
     * only while its key is up.
     */
    static boolean upLatched = false;
    static boolean downLatched = false;
    /**
     * Counts 0..23 on the loading screen, one sprite per frame; nothing resets it, so loading
     * happens once.
     */
    public static int introStep;
    public static boolean soundOn = true;
    /**
     * Ring of the last four digit keys pressed. cheatIndex is the slot the next digit goes into,
     * and checkCheatCode compares slots 0..3 in order.
     */
    public static byte[] cheatKeys;
    public static byte cheatIndex;
    public static boolean cheatEnabled;
    /**
     * Five scores kept in descending order with their names; checkHighScore inserts a new score in
     * its place and drops the lowest.
     */
    public static int[] highScores;
    /**
     * Slot of the score whose name is being entered, or 10 when the last game made no entry;
     * drawHighScores blinks that slot.
     */
    public static int newScoreIndex;
    public static String[] highScoreNames;
    public static StringBuffer scoreText;
    /**
     * Name entry position from 27 to 54: 27 is DELETE, 28 is ENTER, and 29..54 are the letters
     * A..Z, written as the character nameCursor + 36.
     */
    public static int nameCursor;
    /**
     * Counts down from 24 to 0 and restarts, a 25-frame blink cycle.
     */
    public static int blinkTimer;
    /**
     * Starts as a blank 128 by 80 image and is replaced by /tit.png in showTitle; the title, menu
     * icons and loading banner are clipped out of it.
     */
    static Image spriteSheet;
    /**
     * On the title it drives the parallax phases; during play it cycles 3, 2, 1, 0.
     */
    static byte animTick;
    /**
     * On the title it counts down from 300 and chooses between title art and high scores; during
     * play it counts up to 100 and restarts.
     */
    static int timer;
    /**
     * bobOffset moves by bobDirection each title frame, between -4 and 3, to raise and lower the
     * selected menu icon.
     */
    static int bobOffset;
    static int bobDirection;
    /**
     * World x of the left and right edges of the view, each folded into the 512-pixel looping
     * world; when cameraX is not below cameraRight, the view crosses the seam.
     */
    public static int cameraX;
    public static int cameraRight;
    /**
     * Added to world y to get screen y; screenHeight minus 128 puts world y 128 at the bottom edge
     * of the screen.
     */
    public static int layerY;
    /**
     * Number of 16-pixel tiles drawn per parallax row, enough to cover the width with one tile to
     * spare.
     */
    public static int visibleColumns;
    static int scrollBase;
    /**
     * Phases of the four parallax layers, each the negated remainder of a position modulo 16, 32,
     * 64 or 256. Later shifts by 1, 2 and 3 make the last three layers move at half, quarter and
     * eighth speed.
     */
    static int scrollFar;
    static int scrollMid;
    static int scrollNear;
    static int scrollClose;
    /**
     * worldSprites holds background tiles (0, 1, 2, 6), radar dots (3, 4, 5, 9) and the two door
     * images (7, 8); alienSprites and peepSprites are indexed by each entity's phase.
     */
    static Image[] worldSprites;
    static Image[] alienSprites;
    static Image[] peepSprites;
    /**
     * fontImage is the 8-pixel glyph grid used by drawText and the HUD; shipImage supplies the
     * ship frames, shots and radar dots; fxImage supplies the effect frames.
     */
    static Image fontImage;
    static Image shipImage;
    static Image fxImage;
    /**
     * Two entries per level: the sky colour at level*2 and the ground colour at level*2+1. The
     * title and help screens use entries 4 and 5.
     */
    public static int[] palette;
    /**
     * Start offsets of images inside /world1.dat, passed to loader.loadImage. Indexes 0..23 serve
     * the level background tiles, 24 and 25 the doors, 26..38 the peeps and 38..48 the aliens.
     */
    public static int[] spriteOffsets = {0, 184, 292, 414, 556, 672, 779, 898, 1054, 1142, 1229, 1360, 1519, 1661, 1762, 1877, 2010,
            2160, 2267, 2377, 2508, 2616, 2723, 2840, 3018, 3351, 3677, 3939, 4199, 4461, 4726, 4988, 5253, 5515, 5778,
            6043, 6307, 6570, 6828, 7091, 7356, 7608, 7861, 8126, 8389, 8655, 8912, 9175, 9439};
    /**
     * level picks the palette pair and background tiles. mission picks the setupLevel row and
     * keeps growing, with every mission from 5 on using the same row.
     */
    static byte level;
    static byte mission;
    /**
     * Only read here: while true, saveHighScores leaves the best and saved progress untouched.
     */
    static boolean replaying = false;
    /**
     * bestLevel and bestMission record the furthest progress; savedLevel and savedMission are
     * where Continue resumes. All four are stored after the five score entries.
     */
    static int bestLevel;
    static int bestMission;
    static int savedLevel;
    static int savedMission;
    /**
     * The player and three entity lists. initResources creates them, and clearEntities empties the
     * lists before each level.
     */
    static Player ship;
    static EntityList aliens;
    static EntityList shots;
    static EntityList effects;
    /**
     * Number of peeps placed at level setup, the denominator of the result percentage.
     */
    static int quota;
    /**
     * Decremented each time a peep dies, whether taken or sent through the door; at zero the
     * mission result screen opens.
     */
    static int peepsLeft;
    /**
     * Percentage of peeps that must go through the door for the mission to pass.
     */
    static int safeTarget;
    /**
     * Peeps sent through the open door in this mission; updateAliens counts them up, and the HUD
     * shows the count as one digit.
     */
    static int diamonds;
    /**
     * Goes from 0 to 1 the first time the play timer passes 100 after setup, and setupLevel resets
     * it to 0.
     */
    static int flashCount;
    /**
     * Codes of the two soft keys. Both stay 0 until the logo ends, and 0 disables the check in
     * keyPressed.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;

    /**
     * Leaves state at 0 so the first frames show the logo, and records its start time for the
     * 2-second logo check.
     */
    public DefenderCanvas() throws IOException {
        paused = false;
        state = 0;
        maxMenuItem = 3;
        needsRedraw = true;
        stateStartMillis = System.currentTimeMillis();
        random = new Random(stateStartMillis);
        graphics = null;
        gameThread = null;
    }

    /**
     * The Graphics is stored in the static field before drawing so that the static helpers can use
     * it.
     */
    public final void paint(final Graphics g) {
        graphics = g;
        if (state == 3) {
            renderGame();
        } else {
            updateScreen();
        }
    }

    /**
     * Order matters: the screen size is read first, then the loader and score record are set up,
     * and only then does the thread start, because the loading screen uses the loader and the
     * title uses the scores.
     */
    final synchronized void initGame() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        loader = new ImageLoader("/pal");
        loadHighScores();
        startThread();
    }

    /**
     * Starts a loop only if none is current, so repeated showNotify calls never run two loops;
     * running is set before start so the new loop does not exit at once.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
    }

    /**
     * resumeGame runs first, so hiding or pausing mid-game lands on the title menu. Clearing
     * gameThread lets startThread create a new thread on the next showNotify or startApp, and ends
     * the old loop even if running is set again before it wakes.
     */
    public final void stopThread() {
        resumeGame();
        running = false;
        gameThread = null;
    }

    /**
     * Each pass paints one frame synchronously, then sleeps to make the frame about 46 ms long.
     */
    public final void run() {
        lastSecondMillis = System.currentTimeMillis();
        while (running && gameThread == Thread.currentThread()) {
            frameStartMillis = System.currentTimeMillis();
            repaint();
            // Waits until paint has finished, so the frame timing below includes the drawing.
            serviceRepaints();
            int sleepMs;
            frameEndMillis = System.currentTimeMillis();
            // More than 1000 ms since the window opened starts a new one with the count at 0.
            if (frameEndMillis - lastSecondMillis > 1000L) {
                lastSecondMillis = System.currentTimeMillis();
                framesThisSecond = 0;
            } else {
                framesThisSecond += 1;
            }
            // Work under 44 ms sleeps for the rest of a 46 ms frame: 30 ms of work gives 16 ms of
            // sleep, about 21 frames a second. Slower frames still sleep 2 ms.
            if (frameEndMillis - frameStartMillis < 44L) {
                sleepMs = 46 - (int) (frameEndMillis - frameStartMillis);
            } else {
                sleepMs = 2;
            }
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Draws and steps every screen except play. A case that changes state returns at once, so the
     * new screen is first drawn on the next frame.
     */
    public final void updateScreen() {
        switch (state) {
            // The logo is centred with half-size offsets of 36 and 22 and stays for more than 2000
            // ms, measured to the end of the previous frame; then the soft keys are enabled and
            // the title pictures follow.
            case 0:
                screenWidth = getWidth();
                screenHeight = getHeight();
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                try {
                    final Image logo = Image.createImage("/lg");
                    graphics.drawImage(logo, (screenWidth >> 1) - 36, (screenHeight >> 1) - 22, 0);
                } catch (IOException ex) {
                }
                if (frameEndMillis - stateStartMillis > 2000L) {
                    setSoftKeys();
                    state = 10;
                    stateStartMillis = System.currentTimeMillis();
                    return;
                }
                break;
            // Title menu: a scrolling landscape, title art or the score table, four icons and the
            // name of the selected item, with up, down and fire each acting once per press.
            case 1:
                int centerX = screenWidth >> 1;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(palette[4]);//cielo
                graphics.fillRect(0, 0, screenWidth, screenHeight - 64);
                graphics.setColor(palette[5]);//suelo
                graphics.fillRect(0, screenHeight - 48, screenWidth, 32);
                // Starting from showTitle's 300, the title art shows while timer is above 200 (100
                // frames) and the score table for the next 201 frames; at 0 it jumps to 512, so
                // the next title spell lasts 312 frames.
                if (timer > 0) {
                    timer--;
                } else {
                    timer += 512;
                }
                if (animTick < 512) {
                    animTick += 1;
                } else {
                    animTick -= 512;
                }
                if (blinkTimer > 0) {
                    blinkTimer--;
                } else {
                    blinkTimer = 24;
                }
                if (timer > 200) {
                    graphics.setClip(centerX - 64, 0, 128, 26);//titulo
                    graphics.drawImage(spriteSheet, centerX - 64, 0, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHighScores();
                }
                // With animTick 20 the phases are -4, -20, -20 and -20; after the shifts below,
                // the layers start at -4, -10, -5 and -3, so each drifts at its own speed.
                scrollFar = -(animTick & 15);
                scrollMid = -(animTick & 31);
                scrollNear = -(animTick & 63);
                scrollClose = -(animTick & 255);
                int farX = scrollFar + (visibleColumns << 4);
                int midX = (scrollMid >> 1) + (visibleColumns << 4);
                int nearX = (scrollNear >> 2) + (visibleColumns << 4);
                int closeX = (scrollClose >> 3) + (visibleColumns << 4);
                // Tiles are laid right to left from the right edge, 16 px apart, or 32 px for the
                // closest layer. Each clip cuts one strip of the sprite sheet, and the closest
                // layer is skipped once a tile lies wholly left of the screen.
                int col = visibleColumns;
                while (--col >= 0) {
                    farX -= 16;
                    midX -= 16;
                    nearX -= 16;
                    closeX -= 32;
                    graphics.setClip(farX, screenHeight - 16, 16, 16);
                    graphics.drawImage(spriteSheet, farX, screenHeight - 42, 20);
                    graphics.setClip(midX, screenHeight - 24, 16, 8);
                    graphics.drawImage(spriteSheet, midX - 16, screenHeight - 58, 20);
                    graphics.setClip(nearX, screenHeight - 32, 16, 8);
                    graphics.drawImage(spriteSheet, nearX - 16, screenHeight - 58, 20);
                    graphics.setClip(closeX, screenHeight - 64, 32, 16);
                    if (closeX > -32) {
                        graphics.drawImage(spriteSheet, closeX - 32, screenHeight - 90, 20);
                    }
                }
                // The direction flips at 3 and below -3, so bobOffset swings between -4 and 3.
                bobOffset += bobDirection;
                if (bobOffset >= 3) {
                    bobDirection = -1;
                } else if (bobOffset < -3) {
                    bobDirection = 1;
                }
                // The selected icon is drawn raised by bobOffset from one sprite column and the
                // others level from another. Icon 0 appears only when it is selectable, and the
                // other three then shift 8 px right to make room.
                if (menuSelection == 0) {
                    graphics.setClip(centerX - 40, 80 + bobOffset, 16, 16);//continue
                    graphics.drawImage(spriteSheet, centerX - 40, 38 + bobOffset, 20);
                } else if (minMenuItem == 0) {
                    graphics.setClip(centerX - 40, 80, 16, 16);
                    graphics.drawImage(spriteSheet, centerX - 104, 38, 20);
                }
                int iconXOffset = centerX;
                if (minMenuItem == 0) {
                    iconXOffset = centerX + 8;
                }
                if (menuSelection == 1) {
                    graphics.setClip(iconXOffset - 28, 80 + bobOffset, 16, 16);
                    graphics.drawImage(spriteSheet, iconXOffset - 44, 38 + bobOffset, 20);
                } else {
                    graphics.setClip(iconXOffset - 28, 80, 16, 16);
                    graphics.drawImage(spriteSheet, iconXOffset - 108, 38, 20);
                }
                if (menuSelection == 2) {
                    graphics.setClip(iconXOffset - 8, 80 + bobOffset, 16, 16);
                    graphics.drawImage(spriteSheet, iconXOffset - 40, 38 + bobOffset, 20);
                } else {
                    graphics.setClip(iconXOffset - 8, 80, 16, 16);
                    graphics.drawImage(spriteSheet, iconXOffset - 104, 38, 20);
                }
                if (menuSelection == 3) {
                    graphics.setClip(iconXOffset + 12, 80 + bobOffset, 17, 16);
                    graphics.drawImage(spriteSheet, iconXOffset - 36, 38 + bobOffset, 20);
                } else {
                    graphics.setClip(iconXOffset + 12, 80, 16, 16);
                    graphics.drawImage(spriteSheet, iconXOffset - 100, 38, 20);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                switch (menuSelection) {
                    case 0:
                        if (paused) {
                            drawText("UNPAUSE", -1, 70);
                        } else {
                            drawText("CONTINUE", -1, 70);
                        }
                        break;
                    case 1:
                        drawText("NEW GAME", -1, 70);
                        break;
                    case 2:
                        drawText("INSTRUCTIONS", -1, 70);
                        break;
                    default:
                        drawText("QUIT", -1, 70);
                        break;
                }
                // Each direction moves at most one step per press and is clamped to
                // minMenuItem..maxMenuItem.
                if (upHeld) {
                    if (!upLatched) {
                        if (menuSelection > minMenuItem) {
                            menuSelection--;
                        }
                        upLatched = true;
                    }
                } else {
                    upLatched = false;
                }
                if (downHeld) {
                    if (!downLatched) {
                        if (menuSelection < maxMenuItem) {
                            menuSelection++;
                        }
                        downLatched = true;
                    }
                } else {
                    downLatched = false;
                }
                if (fireHeld && !fireLatched) {
                    fireLatched = true;
                    switch (menuSelection) {
                        case 0:
                            // Unpausing returns straight to play with the current entities.
                            // Otherwise Continue restores the saved level and mission, clears the
                            // score digits and goes through level setup.
                            if (paused) {
                                System.gc();
                                needsRedraw = true;
                                state = 3;
                            } else {
                                level = (byte) savedLevel;
                                mission = (byte) savedMission;
                                ship.clearScoreDigits();
                                state = 2;
                            }
                            return;
                        // New game starts at level 1, mission 1 and goes through level setup with
                        // fresh score digits.
                        case 1:
                            level = 1;
                            mission = 1;
                            ship.clearScoreDigits();
                            menuSelection = 0;
                            state = 2;
                            needsRedraw = true;
                            return;
                        case 2:
                            state = 5;
                            needsRedraw = true;
                            menuSelection = 0;
                            timer = 0;
                            return;
                        // QUIT stores the record before exiting, so this session's scores and
                        // progress are kept.
                        default:
                            saveHighScores();
                            midlet.exitApp();
                            return;
                    }
                }
                break;
            // Builds a level in a single frame without drawing: entities are cleared and placed,
            // the level's background tiles are loaded, and the briefing follows.
            case 2:
                clearEntities();
                System.gc();
                setupLevel();
                loadWorldSprites();
                diamonds = 0;
                animTick = 0;
                // paused is set so that leaving play for the menu offers UNPAUSE. The held flags
                // are cleared so that a key held from the menu does not steer the new ship.
                paused = true;
                state = 9;
                leftHeld = false;
                rightHeld = false;
                upHeld = false;
                downHeld = false;
                return;
            // Name entry: shows the new score, the name so far and a strip of seven glyphs centred
            // on the one under the cursor.
            case 4:
                clearScreen();
                drawText("HI-SCORES:", -1, 3);
                drawText(scoreText.toString(), -1, 16);
                drawText(highScoreNames[newScoreIndex].toUpperCase(), -1, 32);//nombre
                graphics.setColor(35, 21, 213);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 44, screenWidth, 8);
                int nameX = (screenWidth >> 1) + 27;
                // Glyphs are drawn right to left from charIndex nameCursor+6 down to nameCursor,
                // so the fourth, nameCursor+3, lands 3 px left of centre inside the cursor box. A
                // letter's glyph is its code minus 33, and the letter at cursor n is n+36, so its
                // glyph is n+3: cursor 29 shows glyph 32, 'A'.
                int charIndex = nameCursor + 6;
                int slot = 7;
                while (--slot >= 0) {
                    int glyphIndex = charIndex;
                    // Cursor positions 27 and 28 put charIndex 30 and 31 in the box, drawn as font
                    // glyphs 3 and 4; only charIndex 30..57, cursor 27..54, is drawn.
                    if (charIndex == 30) {
                        glyphIndex = 3;
                    }
                    if (charIndex == 31) {
                        glyphIndex = 4;
                    }
                    if (charIndex > 29 && charIndex < 58) {
                        graphics.setClip(nameX, 44, 8, 8);
                        graphics.drawImage(fontImage, nameX - ((glyphIndex & 15) << 3), 44 - (glyphIndex >> 4 << 3), 20);
                    }
                    nameX -= 10;
                    charIndex--;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The label under the strip names the two command positions; letters get no label.
                if (nameCursor == 27) {
                    drawText("DELETE", -1, 54);//borrar
                }
                if (nameCursor == 28) {
                    drawText("ENTER", -1, 54);//aceptar
                }
                graphics.setColor(255, 255, 255);
                graphics.drawRect((screenWidth >> 1) - 5, 42, 10, 10);
                // Left and right reuse upLatched and downLatched and, as in the menu, are
                // edge-triggered: one step per press, the latch cleared only when the key is up.
                // The cursor stays within 27..54.
                if (leftHeld && !upLatched) {
                    if (nameCursor > 27) {
                        nameCursor--;
                    }
                    upLatched = true;
                } else if (!leftHeld) {
                    upLatched = false;
                }
                if (rightHeld && !downLatched) {
                    if (nameCursor < 54) {
                        nameCursor++;
                    }
                    downLatched = true;
                } else if (!rightHeld) {
                    downLatched = false;
                }
                if (fireHeld && !fireLatched) {
                    fireLatched = true;
                    // DELETE drops the last letter if there is one, and ENTER stores the record
                    // and returns to the title. A letter is appended only while the name is
                    // shorter than 3.
                    switch (nameCursor) {
                        case 27:
                            if (highScoreNames[newScoreIndex].length() > 0) {
                                highScoreNames[newScoreIndex] = highScoreNames[newScoreIndex].substring(0, highScoreNames[newScoreIndex].length() - 1);//borrar letra
                            }
                            return;
                        case 28:
                            saveHighScores();
                            showTitle();
                            return;
                        default:
                            if (highScoreNames[newScoreIndex].length() < 3) {
                                highScoreNames[newScoreIndex] = highScoreNames[newScoreIndex] + ((char) (nameCursor + 36));//escribir nuevo letra (cursor)
                            }
                            return;
                    }
                }
                break;
            // Help shows two pages, each drawn once over the landscape using the scroll phases the
            // title left behind; fire moves to the second page, then back to the title.
            case 5:
                if (needsRedraw) { // help screen
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(palette[4]);
                    graphics.fillRect(0, 0, screenWidth, screenHeight - 64);
                    graphics.setColor(palette[5]);
                    graphics.fillRect(0, screenHeight - 48, screenWidth, 32);
                    farX = scrollFar + (visibleColumns << 4);
                    midX = (scrollMid >> 1) + (visibleColumns << 4);
                    nearX = (scrollNear >> 2) + (visibleColumns << 4);
                    closeX = (scrollClose >> 3) + (visibleColumns << 4);
                    col = visibleColumns;
                    while (--col >= 0) {
                        farX -= 16;
                        midX -= 16;
                        nearX -= 16;
                        closeX -= 32;
                        graphics.setClip(farX, screenHeight - 16, 16, 16);
                        graphics.drawImage(spriteSheet, farX, screenHeight - 42, 20);
                        graphics.setClip(midX, screenHeight - 24, 16, 8);
                        graphics.drawImage(spriteSheet, midX - 16, screenHeight - 58, 20);
                        graphics.setClip(nearX, screenHeight - 32, 16, 8);
                        graphics.drawImage(spriteSheet, nearX - 16, screenHeight - 58, 20);
                        graphics.setClip(closeX, screenHeight - 64, 32, 16);
                        if (closeX > -32) {
                            graphics.drawImage(spriteSheet, closeX - 32, screenHeight - 90, 20);
                        }
                    }
                    int labelX;
                    switch (menuSelection) {
                        case 0:
                            drawText("GAMEPLAY", -1, 0);
                            drawText("DEFEND THE PEEPS", -1, 10);
                            drawText("BY KILLING THE", -1, 18);
                            drawText("ALIEN ABDUCTORS", -1, 26);
                            drawText("COLLECT DIAMONDS", -1, 34);
                            drawText("TO OPEN THE EXIT", -1, 42);
                            drawText("AND PEEPS WILL", -1, 50);
                            drawText("TELEPORT THRU IT", -1, 58);
                            break;
                        case 1:
                            // Page two builds a key diagram around labelX, 69 px left of centre,
                            // with the ship and font images clipped in and sample aliens and a
                            // peep beside their labels.
                            labelX = (screenWidth >> 1) - 69;
                            graphics.setClip(labelX + 23, 6, 12, 8);
                            graphics.drawImage(shipImage, labelX + 11, 6, 20);
                            graphics.setClip(labelX + 23, 25, 13, 7);
                            graphics.drawImage(fontImage, labelX - 57, 1, 20);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(alienSprites[0], labelX + 58, 33, 20);
                            graphics.drawImage(alienSprites[4], labelX + 66, 33, 20);
                            graphics.drawImage(alienSprites[9], labelX + 74, 33, 20);
                            graphics.drawImage(peepSprites[0], labelX + 66, 50, 20);
                            graphics.drawImage(alienSprites[7], labelX + 108, 33, 20);
                            graphics.drawImage(alienSprites[8], labelX + 116, 33, 20);
                            drawText("2", labelX + 17, 17);
                            drawText("4", labelX + 5, 25);
                            drawText("6", labelX + 29, 25);
                            drawText("8", labelX + 17, 33);
                            drawText("SHOOT", labelX + 43, 25);
                            drawText("GET", labelX + 96, 25);
                            drawText("PROTECT", labelX + 34, 61);
                            break;
                        default:
                            break;
                    }
                    needsRedraw = false;
                }
                // menuSelection serves as the page number here; it starts at 0 because the menu's
                // help action resets it.
                if (fireHeld && !fireLatched) {
                    fireLatched = true;
                    if (menuSelection < 1) {
                        menuSelection = (byte) (menuSelection + 1);
                        needsRedraw = true;
                    } else {
                        showTitle();
                    }
                    return;
                }
                break;
            // Mission result. The percentage is diamonds*100/quota: 3 of 6 peeps gives 3000/60 =
            // 50, which passes a target of 50. After any setupLevel, quota is at least 6, so the
            // division never sees 0.
            case 8:
                int percent = diamonds * 1000 / (quota * 10);
                if (needsRedraw) {
                    clearScreen();
                    graphics.setColor(88, 92, 141);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int centerY = screenHeight >> 1;
                    centerX = screenWidth >> 1;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(centerX - 34, centerY - 34, 68, 68);
                    try {
                        final Image cartoon = Image.createImage("/cartoon.png");
                        graphics.drawImage(cartoon, centerX - 32, centerY - 32, 20);
                    } catch (IOException ex) {
                    }
                    graphics.setClip(centerX - 19, centerY + 40, 38, 10);
                    graphics.drawImage(fontImage, centerX - 99, centerY + 8, 20);
                    graphics.setClip(centerX + 9, centerY + 52, 10, 10);
                    graphics.drawImage(fontImage, centerX - 109, centerY + 20, 20);
                    if (percent < safeTarget) {
                        drawText("FAILED", -1, centerY - 46);
                    } else {
                        drawText("COMPLETED", -1, centerY - 46);//completado/fallo
                    }
                    // The percentage digits are drawn right to left, ending 10 px left of centre.
                    // They use the font's glyph column but a fixed 32 px row offset and a 10 px
                    // clip, unlike drawText.
                    final String text = Integer.toString(percent);
                    int digitX = centerX - 10;
                    int digitIndex = text.length();
                    while (--digitIndex >= 0) {
                        char ch;
                        if ((ch = text.charAt(digitIndex)) != '\n' && ch != ' ') {
                            char glyph;
                            if (ch > '@') {
                                glyph = (char) (ch - 33);
                            } else {
                                glyph = (char) (ch - 32);
                            }
                            graphics.setClip(digitX, centerY + 52, 8, 10);
                            graphics.drawImage(fontImage, digitX - ((glyph & 15) << 3), centerY + 20, 20);
                        }
                        digitX -= 8;
                    }
                    drawText("PRESS FIRE", -1, screenHeight - 8);
                    needsRedraw = false;
                }
                // A pass advances mission and level; a failure leaves both, so the same mission is
                // played again. Either way setup runs again.
                if (fireHeld && !fireLatched) {
                    fireLatched = true;
                    if (percent >= safeTarget) {
                        mission = (byte) (mission + 1);
                        level = (byte) (level + 1);
                        // level must stay within 0..5. palette reads level*2 and level*2+1 of its
                        // 12 entries, and loadWorldSprites reads
                        // spriteOffsets[20-4*level]..[23-4*level], which reaches index 0 at level
                        // 5.
                        if (level > 5) {
                            level = 0;
                        }
                    }
                    state = 2;
                    return;
                }
                break;
            // Briefing: shows the mission number, the peeps to protect and the required
            // percentage, drawn once; fire starts play.
            case 9:
                if (needsRedraw) {
                    clearScreen();
                    graphics.setColor(88, 92, 141);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int centerY = screenHeight >> 1;
                    centerX = screenWidth >> 1;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(centerX - 34, centerY - 44, 68, 68);
                    try {
                        final Image cartoon = Image.createImage("/cartoon.png");
                        graphics.drawImage(cartoon, centerX - 32, centerY - 42, 20);
                    } catch (IOException ex) {
                    }
                    drawText("MISSION " + mission, -1, centerY - 53);
                    drawText("PEEPS :  " + Integer.toString(peepsLeft), -1, centerY + 30);
                    drawText("SAFE  :  " + Integer.toString(safeTarget) + "/", -1, centerY + 42);
                    drawText("PRESS FIRE", -1, screenHeight - 8);
                    needsRedraw = false;
                }
                if (fireHeld && !fireLatched) {
                    fireLatched = true;
                    state = 3;
                    return;
                }
                break;
            // Draws the two title images, builds the shared resources and then sets the loading
            // screen. This overwrites the state of 1 that showTitle set, and loading sets it again
            // when done.
            case 10:
                try {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    final Image logoA = Image.createImage("/titlea.png");
                    graphics.drawImage(logoA, (screenWidth >> 1) - 64, 0, 0);
                    final Image logoB = Image.createImage("/titleb.png");
                    graphics.drawImage(logoB, (screenWidth >> 1) - 64, screenHeight - 64, 0);
                } catch (IOException ex) {
                }
                initResources();
                showTitle();
                state = 12;
                return;
            case 11:
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawText("DEMO", -1, 8);
                drawText("FEATURES:", -1, 16);
                drawText("HIGH DIFFICULTY", -1, 24);
                drawText("ONLY 1 MISSION", -1, 32);
                drawText("THE FULL GAME", -1, 48);
                drawText("WILL HAVE MORE", -1, 56);
                drawText("MISSIONS", -1, 64);
                drawText("AND EASIER START", -1, 72);
                drawText("PRESS FIRE", -1, 84);
                if (fireHeld && !fireLatched) {
                    fireLatched = true;
                    showTitle();
                    return;
                }
                break;
            // Each frame loads one image: steps 0..12 fill peepSprites[0..12] from offsets 38 down
            // to 26, and steps 13..23 fill alienSprites[0..10] from offsets 48 down to 38.
            case 12:
                if (introStep < 13) {
                    peepSprites[introStep] = loader.loadImage("/world1.dat", spriteOffsets[38 - introStep]);
                } else {
                    alienSprites[introStep - 13] = loader.loadImage("/world1.dat", spriteOffsets[48 - (introStep - 13)]);
                }
                graphics.setClip((screenWidth >> 1) - 24, (screenHeight >> 1) - 20, 48, 16);
                graphics.drawImage(spriteSheet, (screenWidth >> 1) - 104, (screenHeight >> 1) - 46, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.drawRect((screenWidth >> 1) - 24, (screenHeight >> 1) - 3, 48, 6);
                graphics.setColor(160);
                // The bar grows 2 px per step inside the 48 px frame and reaches 46 px at step 23.
                graphics.fillRect((screenWidth >> 1) - 23, (screenHeight >> 1) - 2, introStep << 1, 4);
                introStep += 1;
                // After step 23 the title menu starts; showTitle already ran in state 10, so its
                // sprite sheet is in place.
                if (introStep > 23) {
                    state = 1;
                }
                break;
        }
    }

    /**
     * One play frame: background and parallax, ship steering, then camera, ship, door, aliens,
     * shots and effects, and last the lives, energy and diamond HUD.
     */
    public final void renderGame() {
        int farX;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(palette[level << 1]);
        graphics.fillRect(0, 0, screenWidth, screenHeight - 64);
        graphics.setColor(palette[(level << 1) + 1]);
        graphics.fillRect(0, screenHeight - 48, screenWidth, 32);
        int boxX = (screenWidth >> 1) - 32;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(boxX, 0, 64, 16, 2, 2);//radar
        // During play animTick cycles 3, 2, 1, 0.
        if (animTick > 0) {
            animTick--;
        } else {
            animTick = 3;
        }
        // timer restarts after passing 100, and the first restart after setup raises flashCount to
        // 1.
        timer++;
        if (timer > 100) {
            timer = 0;
            if (flashCount == 0) {
                flashCount++;
            }
        }
        // The same parallax as the title, but with tiles from worldSprites and phases from ship.x.
        // Those phases are set after ship.update below, so this frame uses the previous frame's
        // position.
        farX = scrollFar + (visibleColumns << 4);
        int midX = (scrollMid >> 1) + (visibleColumns << 4);
        int nearX = (scrollNear >> 2) + (visibleColumns << 4);
        int closeX = (scrollClose >> 3) + (visibleColumns << 4);
        int col = visibleColumns;
        while (--col >= 0) {
            farX -= 16;
            midX -= 16;
            nearX -= 16;
            closeX -= 32;
            graphics.drawImage(worldSprites[0], farX, screenHeight - 16, 20);
            graphics.drawImage(worldSprites[2], midX, screenHeight - 24, 20);
            graphics.drawImage(worldSprites[1], nearX, screenHeight - 32, 20);
            if (closeX > -32) {
                graphics.drawImage(worldSprites[6], closeX, screenHeight - 64, 20);
            }
        }
        // Left or right sets the facing, which stays after the key is released.
        if (leftHeld) {
            ship.dirX = -1;
        } else if (rightHeld) {
            ship.dirX = 1;
        }
        // Up speeds the ship upward to at most 4 per frame and keeps y no smaller than
        // 128-screenHeight; with layerY at screenHeight-128, that is screen row 0.
        if (upHeld) {
            if (ship.speedY > -4) {
                ship.speedY--;
            }
            if (ship.y < 128 - screenHeight) {
                ship.y = 128 - screenHeight;
            }
        } else if (downHeld) {
            // Down speeds it to at most 4. At the floor, y 96 or screen row screenHeight-32, a
            // downward speed is reversed so the ship bounces.
            if (ship.speedY < 4) {
                ship.speedY++;
            }
            if (ship.y > 96) {
                ship.y = 96;
                if (ship.speedY > 0) {
                    ship.speedY = -ship.speedY;
                }
            }
        } else {
            // With neither up nor down held, the vertical speed moves one step toward 0 each
            // frame.
            if (ship.speedY > 0) {
                ship.speedY--;//desacelerar
            }
            if (ship.speedY < 0) {
                ship.speedY++;//desacelerar
            }
        }
        // fire is called on every frame that fireCooldown reads 0.
        if (ship.fireCooldown == 0) {
            ship.fire(shots);
        }
        try {
            // Any exception from here to the radar is printed and ends that part of the frame, but
            // the HUD below is still drawn.
            ship.update();
            // The camera's left edge sits half the visible columns (in 16 px tiles) left of the
            // ship, moved by 21 minus cameraLead. Both edges are then folded into the 512 px
            // world. With 13 columns, ship.x 40 and cameraLead 0, cameraX is 40-96+21 = -35,
            // folded to 477, and cameraRight is -35+208 = 173.
            cameraX = ship.x - (visibleColumns >> 1 << 4) + (21 - ship.cameraLead);
            cameraRight = cameraX + (visibleColumns << 4);
            if (cameraX < 0) {
                cameraX += 512;
            }
            if (cameraRight > 512) {
                cameraRight -= 512;
            }
            scrollFar = -(ship.x & 15);
            scrollMid = -(ship.x & 31);
            scrollNear = -(ship.x & 63);
            scrollClose = -(ship.x & 255);
            int screenX;
            // hitPause 0 means the ship is drawn. Other values skip it, and values other than 1
            // add an explosion on every fifth value.
            if (ship.hitPause == 0) {
                // map world x into screen space, accounting for wrap-around at 512
                screenX = ship.x;
                // When cameraX < cameraRight the view does not cross the seam. Otherwise x at or
                // beyond cameraX-16 lies left of the seam, and smaller x lies past it and is
                // measured back from the right edge. With cameraX 477, cameraRight 173 and a 208
                // px span, x 40 gives 208-(173-40) = 75, and x 490 gives 13.
                if (cameraX < cameraRight) {
                    screenX -= cameraX;
                } else if (screenX >= cameraX - 16) {
                    screenX -= cameraX;
                } else if (screenX < cameraX) {
                    screenX = (visibleColumns << 4) - (cameraRight - screenX);
                }
                farX = layerY + ship.y;
                ship.screenX = screenX;
                final int trailOffset;
                // The trail sits behind the ship: 12 px to its right when facing left, 16 px to
                // its left when facing right.
                if (ship.dirX < 0) {
                    trailOffset = 12;
                } else {
                    trailOffset = -16;
                }
                graphics.setClip(screenX, farX, 12, 8);
                graphics.drawImage(shipImage, screenX - ship.tilt, farX - ship.frameOffset, 20);//ship
                farX -= 16;
                // The marker 16 px above the ship is drawn only on a frame where abductionAlert is
                // set, and the flag is then cleared.
                if (ship.abductionAlert) {
                    graphics.setClip(screenX, farX, 6, 12);
                    graphics.drawImage(shipImage, screenX - 36, farX, 20);
                    ship.abductionAlert = false;
                }
                farX += 16;
                graphics.setClip(screenX + trailOffset, farX, 16, 8);
                graphics.drawImage(shipImage, screenX + trailOffset - ship.animFrame, farX - (16 + ship.frameOffset), 20);
                if (ship.respawnTimer > 0) {
                    drawText("GET READY", -1, screenHeight >> 1);
                }
            } else {
                if (ship.hitPause != 1) {
                    if (ship.hitPause % 5 == 0) {
                        // Each explosion lands at a random offset of 0..15 px right of and below
                        // the ship's world position.
                        effects.add(new Effect(ship.x + (random.nextInt() << 1 >>> 1) % 16, ship.y + (random.nextInt() << 1 >>> 1) % 16, (byte) 0));
                    }
                }
            }
            // GAME OVER is drawn hitPause px above the centre. Once hitPause is below 2,
            // checkHighScore leaves play for name entry or the title.
            if (ship.lives == 0) {
                drawText("GAME OVER", -1, (screenHeight >> 1) - ship.hitPause);//game over
                if (ship.hitPause < 2) {
                    checkHighScore();
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The door stands at world x 248 and is mapped to the screen like any entity;
            // worldSprites[8] shows while ship.flashing, otherwise [7].
            screenX = 248;
            if (cameraX < cameraRight) {
                screenX = 248 - cameraX;
            } else if (248 >= cameraX - 16) {
                screenX = 248 - cameraX;
            } else if (248 < cameraX) {
                screenX = (visibleColumns << 4) - (cameraRight - 248);
            }
            farX = screenHeight - 32;
            if (screenX > -16 && screenX < screenWidth) {
                if (ship.flashing) {
                    graphics.drawImage(worldSprites[8], screenX, farX, 20);
                } else { //target door
                    graphics.drawImage(worldSprites[7], screenX, farX, 20);
                }
            }
            // These updates use cameraX, cameraRight and ship.screenX computed above, so they must
            // stay after the camera and ship update.
            updateAliens();
            updateShots();
            updateEffects();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            screenX = (screenWidth >> 1) - 32;
            // Radar dots divide world coordinates by 8, so the 512 px world fits the 64 px radar
            // box.
            graphics.drawImage(worldSprites[3], screenX + (ship.x >> 3), ship.y >> 3, 20);//radar
            if (ship.flashTimer > 0) {
                drawText("DOOR OPENED", -1, screenHeight >> 1);//porta abierta
            }
        } catch (Exception ex) {
            System.out.println("GameLoop(Exception)" + ex);
        }
        // One icon from the font's first cell per life, 8 px apart from the left edge.
        for (int life = 0; life < ship.lives; life++) {
            graphics.setClip(life << 3, 0, 8, 8);
            graphics.drawImage(fontImage, life << 3, 0, 20);
        }
        // energy/40 sets both the bar length and its colour: energy 1000 gives a 25 px bar
        // coloured (200, 100, 50).
        int energyBar = ship.energy / 40;
        graphics.setClip(1, screenHeight - 9, 27, 5);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(1, screenHeight - 9, 27, 5);
        graphics.setColor(energyBar << 3, energyBar << 2, energyBar << 1);
        graphics.fillRect(2, screenHeight - 8, energyBar, 3);
        // The label comes from a fixed font cell, and the diamond digit from column diamonds of
        // the same row, 42 px to its right.
        int counterX = screenWidth - 52;
        graphics.setClip(counterX, screenHeight - 10, 38, 10);
        graphics.drawImage(fontImage, counterX - 80, screenHeight - 42, 20);
        int digitX = counterX + 42;
        graphics.setClip(digitX, screenHeight - 10, 8, 10);
        graphics.drawImage(fontImage, digitX - (diamonds << 3), screenHeight - 42, 20);
    }

    /**
     * Empties the entity lists and stops the loop; gameThread is left set, so startThread will not
     * start another.
     */
    public final void shutdown() {
        clearEntities();
        System.gc();
        running = false;
    }

    /**
     * Presses only set flags. The exceptions are the soft keys, which go to the title from any
     * screen once enabled, and '*' and '#' on the title.
     */
    protected final void keyPressed(final int keyCode) {
        if (leftSoftKey != 0 && keyCode == leftSoftKey) {
            showTitle();
        }
        if (rightSoftKey != 0 && keyCode == rightSoftKey) {
            showTitle();
        }
        if (state == 1) {
            // On the title screen, '*' restarts the four-digit ring at slot 0 and '#' checks it.
            if (keyCode == Canvas.KEY_STAR) {
                cheatIndex = 0;
            } else if (keyCode == Canvas.KEY_POUND) {
                checkCheatCode();
            }
        }
        // Game actions and digit keys set flags independently, so a digit that the device also
        // maps to a game action sets the same flag from both checks.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                upHeld = true;
                break;
            case Canvas.LEFT:
                leftHeld = true;
                break;
            case Canvas.RIGHT:
                rightHeld = true;
                break;
            case Canvas.DOWN:
                downHeld = true;
                break;
            case Canvas.FIRE:
                fireHeld = true;
                break;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            leftHeld = true;
            upHeld = true;
            // Keys 1..9 also act as directions: 1, 3, 7 and 9 are diagonals and 5 is fire. Each
            // press writes its digit into the four-slot ring, which wraps after slot 3.
            cheatKeys[cheatIndex] = 1;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM2) {
            upHeld = true;
            cheatKeys[cheatIndex] = 2;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM3) {
            rightHeld = true;
            upHeld = true;
            cheatKeys[cheatIndex] = 3;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM4) {
            leftHeld = true;
            cheatKeys[cheatIndex] = 4;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM5) {
            fireHeld = true;
            cheatKeys[cheatIndex] = 5;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM6) {
            rightHeld = true;
            cheatKeys[cheatIndex] = 6;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM7) {
            leftHeld = true;
            downHeld = true;
            cheatKeys[cheatIndex] = 7;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM8) {
            downHeld = true;
            cheatKeys[cheatIndex] = 8;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
        if (keyCode == Canvas.KEY_NUM9) {
            rightHeld = true;
            downHeld = true;
            cheatKeys[cheatIndex] = 9;
            cheatIndex = (byte) (cheatIndex + 1);
            if (cheatIndex > 3) {
                cheatIndex = 0;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releasing '*' during play goes to the title; paused is still set from level setup, so
        // item 0 offers UNPAUSE.
        if (keyCode == Canvas.KEY_STAR && state == 3) {
            showTitle();
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                upHeld = false;
                break;
            case Canvas.LEFT:
                leftHeld = false;
                break;
            case Canvas.RIGHT:
                rightHeld = false;
                break;
            case Canvas.DOWN:
                downHeld = false;
                break;
            case Canvas.FIRE:
                fireHeld = false;
                // Only the FIRE game action re-arms fireLatched; releasing key 5 clears fireHeld
                // alone.
                fireLatched = false;
                break;
        }
        // Each digit release clears exactly the flags its press set.
        if (keyCode == Canvas.KEY_NUM1) {
            leftHeld = false;
            upHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            upHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            rightHeld = false;
            upHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            leftHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            fireHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            rightHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            leftHeld = false;
            downHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            downHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            rightHeld = false;
            downHeld = false;
        }
    }

    /**
     * Leaving the screen ends the loop, and a game in play goes to the title menu first.
     */
    protected final void hideNotify() {
        stopThread();
    }

    /**
     * Coming back starts a new loop, because stopThread cleared gameThread.
     */
    protected final void showNotify() {
        startThread();
    }

    /**
     * stopThread calls this. A game in play goes to the title, and a fire key still held is
     * latched so that the press does not pick a menu item as soon as the menu appears.
     */
    public final void resumeGame() {
        needsRedraw = true;
        if (state == 3) {
            showTitle();
            if (fireHeld) {
                fireLatched = true;
            }
        }
    }

    /**
     * Empties the three entity lists and asks for a collection; the ship is not reset here.
     */
    public static final void clearEntities() {
        aliens.clear();
        shots.clear();
        effects.clear();
        System.gc();
    }

    /**
     * Draws text from 8 by 8 cells of fontImage, last character first. An x of -1 centres the
     * text; any other x puts the first character at x+8.
     */
    public static final void drawText(final String text, int x, final int y) {
        final int textLength = text.length();
        int px;
        if (x == -1) {
            // When centred, the last character starts at half-width + (length-1)*4 - 4. "GAME
            // OVER" on a 176 px screen gives 116, so the text spans 52..124, centred on 88.
            px = (screenWidth >> 1) + (textLength - 1 << 2) - 4;
        } else {
            px = x + (textLength << 3);
        }
        int index = textLength;
        while (--index >= 0) {
            char ch;
            // Spaces and newlines draw nothing but still use up a cell.
            if ((ch = text.charAt(index)) != '\n' && ch != ' ') {
                char glyph;
                // Codes above '@' lose 33 and the rest lose 32, so space..'?' are glyphs 0..31 and
                // 'A' is 32; callers upper-case names before drawing them.
                if (ch > '@') {
                    glyph = (char) (ch - 33);
                } else {
                    glyph = (char) (ch - 32);
                }
                graphics.setClip(px, y, 8, 8);
                // Glyph g is read from column g & 15 and row g >> 4 of a 16-column grid: 'A',
                // glyph 32, is row 2, column 0.
                graphics.drawImage(fontImage, px - ((glyph & 15) << 3), y - (glyph >> 4 << 3), 20);
            }
            px -= 8;
        }
    }

    /**
     * Loads the two door images from offsets 24 and 25 into slots 8 and 7, collecting garbage
     * before and after.
     */
    public static final void loadDoorSprites() {
        System.gc();
        worldSprites[8] = loader.loadImage("/world1.dat", spriteOffsets[24]);
        worldSprites[7] = loader.loadImage("/world1.dat", spriteOffsets[25]);
        System.gc();
    }

    /**
     * Loads the level's four background tiles: level 1 reads offsets 19, 18, 17 and 16 into slots
     * 0, 1, 2 and 6.
     */
    public final void loadWorldSprites() {
        worldSprites[0] = loader.loadImage("/world1.dat", spriteOffsets[23 - (level << 2)]);
        worldSprites[1] = loader.loadImage("/world1.dat", spriteOffsets[22 - (level << 2)]);
        worldSprites[2] = loader.loadImage("/world1.dat", spriteOffsets[21 - (level << 2)]);
        worldSprites[6] = loader.loadImage("/world1.dat", spriteOffsets[20 - (level << 2)]);
    }

    /**
     * Sets the mission's targets and fills the alien list. clearEntities has to run first, or
     * these entities join those of the previous level.
     */
    public static final void setupLevel() {
        int swingerCount, bouncerCount;
        
        // Missions 1..4 each have their own row. Every later mission uses the default: 85% of 8
        // peeps, with 6 enemies of each type.
        switch (mission) {
            case 1:
                safeTarget = 50;
                peepsLeft = 6;
                swingerCount = 0;
                bouncerCount = 0;
                break;
            case 2:
                safeTarget = 85;
                peepsLeft = 8;
                swingerCount = 0;
                bouncerCount = 0;
                break;
            case 3:
                safeTarget = 50;
                peepsLeft = 6;
                swingerCount = 6;
                bouncerCount = 0;
                break;
            case 4:
                safeTarget = 50;
                peepsLeft = 6;
                swingerCount = 6;
                bouncerCount = 4;
                break;
            default:
                safeTarget = 85;
                peepsLeft = 8;
                swingerCount = 6;
                bouncerCount = 6;
                break;
        }
        // Enemies of types 2 and 3 start at random x 0..499 and y 0..79.
        if (swingerCount > 0) {
            int remaining = swingerCount;
            while (--remaining >= 0) {
                aliens.add(new Enemy((random.nextInt() << 1 >>> 1) % 500, (random.nextInt() << 1 >>> 1) % 80, (byte) 2, null));
            }
        }
        if (bouncerCount > 0) {
            int remaining = bouncerCount;
            while (--remaining >= 0) {
                aliens.add(new Enemy((random.nextInt() << 1 >>> 1) % 500, (random.nextInt() << 1 >>> 1) % 80, (byte) 3, null));
            }
        }
        // quota keeps the starting peep count for the result percentage while peepsLeft counts
        // down. Peeps, type 1, start on the ground row, y 104.
        quota = peepsLeft;
        int remainingPeeps = peepsLeft;
        while (--remainingPeeps >= 0) {
            aliens.add(new Enemy((random.nextInt() << 1 >>> 1) % 500, 104, (byte) 1, null));
        }
        flashCount = 0;
        ship.spawn(16, 3);
        timer = 0;
    }

    public static final void clearScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads five score entries, each an int and a UTF name, then best and saved level and mission
     * and the sound flag, the same order saveHighScores writes.
     */
    public static final void loadHighScores() {
        final SaveStore store = new SaveStore("Defender");
        highScores = new int[5];
        highScoreNames = new String[5];
        newScoreIndex = 0;
        try {
            // With no record, five entries of 1000 and "pix" are written and the progress fields
            // start at 1. Only the entries are written here; the rest follow on the next save.
            if (store.open()) {
                for (int i = 0; i < 5; ++i) {
                    highScores[i] = store.in.readInt();
                    // Names are kept lower-cased here and upper-cased when drawn.
                    highScoreNames[i] = store.in.readUTF().toLowerCase();
                }
                bestLevel = store.in.readInt();
                bestMission = store.in.readInt();
                savedLevel = store.in.readInt();
                savedMission = store.in.readInt();
                soundOn = store.in.readBoolean();
            } else {
                for (int i = 0; i < 5; ++i) {
                    highScores[i] = 1000;
                    highScoreNames[i] = "pix";
                    store.out.writeInt(1000);
                    store.out.writeUTF("pix");
                }
                store.close();
                bestLevel = 1;
                bestMission = 1;
                savedLevel = 1;
                savedMission = 1;
                soundOn = true;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Updates progress unless replaying, then rewrites the whole record in the order
     * loadHighScores reads it.
     */
    public static final void saveHighScores() {
        // Best progress moves only when the level is at least the best so far, and the best
        // mission only ever rises.
        if (level >= bestLevel && !replaying) {
            bestLevel = level;
            if (mission > bestMission) {
                bestMission = mission;
            }
        }
        // The saved level and mission are whatever is current, so Continue resumes here even if
        // that is below the earlier save.
        if (!replaying) {
            savedLevel = level;
            savedMission = mission;
        }
        final SaveStore store = new SaveStore("Defender");
        try {
            for (int i = 0; i < 5; ++i) {
                store.out.writeInt(highScores[i]);
                store.out.writeUTF(highScoreNames[i]);
            }
            store.out.writeInt(bestLevel);
            store.out.writeInt(bestMission);
            store.out.writeInt(savedLevel);
            store.out.writeInt(savedMission);
            store.out.writeBoolean(soundOn);
            store.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Rows are drawn from slot 4 up to 0 at y 12 + slot*8. The entry just made is hidden while
     * blinkTimer is 15..24, for 10 of every 25 frames.
     */
    public static final void drawHighScores() {
        drawText("HI-SCORES:", -1, 3);
        int slot = 5;
        while (--slot >= 0) {
            if (slot != newScoreIndex || blinkTimer < 15) {
                String scoreString;
                // Scores are left-padded with zeros to 7 digits: 1000 becomes 0001000 and is shown
                // as 0001000...PIX.
                for (scoreString = Integer.toString(highScores[slot]); scoreString.length() < 7; scoreString = "0" + scoreString) {
                }
                drawText((scoreString + "..." + highScoreNames[slot]).toUpperCase(), -1, 12 + (slot << 3));
            }
        }
    }

    /**
     * Finds where the final score belongs. A qualifying score opens name entry; otherwise the
     * record is saved and the title shown. Either way paused is cleared, so the menu offers
     * Continue rather than UNPAUSE.
     */
    public static final void checkHighScore() {
        newScoreIndex = 10;
        boolean qualified = false;
        paused = false;
        // The scan runs from slot 4 to 0 and keeps the last match, the highest slot the score
        // meets. With 5000, 4000, 3000, 2000, 1000 and a score of 3500, slots 4, 3 and 2 match, so
        // the index is 2.
        for (int i = 4; i >= 0; i--) {
            if (ship.score >= highScores[i]) {
                qualified = true;
                newScoreIndex = i;
            }
        }
        if (qualified) {
            // Slots from the index to 3 move down one, dropping the old slot 4; the new entry gets
            // an empty name, and the cursor starts on 'A'.
            for (int i = 3; i >= newScoreIndex; i--) {
                highScores[i + 1] = highScores[i];
                highScoreNames[i + 1] = highScoreNames[i];
            }
            highScores[newScoreIndex] = ship.score;
            highScoreNames[newScoreIndex] = "";
            nameCursor = 29;
            scoreText = new StringBuffer(Integer.toString(highScores[newScoreIndex]));
            state = 4;
        } else {
            saveHighScores();
            showTitle();
        }
    }

    /**
     * Builds everything later screens draw with; it runs from the title-picture screen, before
     * loading and the title menu.
     */
    public static final void initResources() {
        cheatKeys = new byte[4];
        cheatEnabled = false;
        worldSprites = new Image[40];
        // Radar dots are small images cut from ship.png: 2 by 2 from columns 48, 50 and 52 for the
        // ship, peeps and type 0 aliens, and 4 by 4 from column 54 for type 4 aliens.
        worldSprites[3] = Image.createImage(2, 2);
        worldSprites[4] = Image.createImage(2, 2);
        worldSprites[5] = Image.createImage(2, 2);
        worldSprites[9] = Image.createImage(4, 4);
        alienSprites = new Image[24];
        peepSprites = new Image[13];
        spriteSheet = Image.createImage(128, 80);
        try {
            fontImage = Image.createImage("/ft.png");
            shipImage = Image.createImage("/ship.png");
            fxImage = Image.createImage("/fx.png");
        } catch (IOException ex) {
        }
        worldSprites[3].getGraphics().drawImage(shipImage, -48, -1, 20);
        worldSprites[4].getGraphics().drawImage(shipImage, -50, -1, 20);
        worldSprites[5].getGraphics().drawImage(shipImage, -52, -1, 20);
        worldSprites[9].getGraphics().drawImage(shipImage, -54, -1, 20);
        ship = new Player();
        aliens = new EntityList();
        shots = new EntityList();
        effects = new EntityList();
        // A 176 px wide screen gives (192 >> 4) + 1 = 13 columns, 208 px; a 208 px high screen
        // gives layerY 80.
        visibleColumns = (screenWidth + 16 >> 4) + 1;
        layerY = screenHeight - 128;
        palette = new int[12];
        palette[0] = 10013694;
        palette[1] = 16777215;
        palette[2] = 10013694;
        palette[3] = 16755490;
        palette[4] = 4542353;//cielo
        palette[5] = 0;//suelo
        palette[6] = 0;
        palette[7] = 0;
        palette[8] = 10013694;
        palette[9] = 16777215;
        palette[10] = 4542353;
        palette[11] = 0;
        // On a 176 px screen: 512 - 88 - 0 = 424, and since 176 is a multiple of 16, the low bits
        // of 424, that is 8, are taken off, giving 416.
        scrollBase = 512 - (screenWidth >> 1) - (screenWidth - (screenWidth >> 4 << 4) << 1);
        if ((screenWidth & 15) == 0) {
            scrollBase -= 512 - (screenWidth >> 1) & 15;
        }
        // Play starts from level 1 until a menu choice sets it. The door images use fixed offsets,
        // so they are loaded once here for every level.
        level = 1;
        loadDoorSprites();
    }

    /**
     * Reloads the title sheet, restarts the title timers and decides whether item 0 is offered.
     * Dropping the old sheet first lets it be collected before the new one is created.
     */
    public static final void showTitle() {
        System.gc();
        try {
            spriteSheet = null;
            spriteSheet = Image.createImage("/tit.png");
        } catch (IOException ex) {
        }
        timer = 300;
        blinkTimer = 12;
        // Continue or Unpause is offered only when progress beyond level 1, mission 1 has been
        // saved or a game is paused.
        if (savedLevel > 1 || savedMission > 1 || paused) {
            minMenuItem = 0;
        } else {
            minMenuItem = 1;
        }
        menuSelection = minMenuItem;
        bobOffset = 0;
        bobDirection = 1;
        state = 1;
        System.gc();
    }

    /**
     * Reads the ring in slot order, so the digits count from the last '*' press on the title. The
     * sequence 4, 6, 3, 1 toggles cheatEnabled and vibrates; 7, 9, 7, 7 only vibrates.
     */
    public final void checkCheatCode() {
        if (cheatKeys[0] == 4 && cheatKeys[1] == 6 && cheatKeys[2] == 3 && cheatKeys[3] == 1) {
            cheatEnabled = !cheatEnabled;
            vibrate(100);
        }
        if (cheatKeys[0] == 7 && cheatKeys[1] == 9 && cheatKeys[2] == 7 && cheatKeys[3] == 7) {
            vibrate(100);
        }
    }

    public static final void updateShots() {
        // Slots are walked from the top down, and null slots are skipped. A shot that leaves the
        // visible span is marked dead and removed in the same frame.
        for (int slot = shots.count; --slot >= 0;) {
            Shot shot;
            if ((shot = (Shot) shots.get(slot)) != null) {
                // move runs first, so a shot that dies while moving is removed before any hit test
                // or drawing.
                shot.move();
                if (shot.dead) {
                    shots.removeAt(slot);
                } else {
                    // The test uses ship.screenX, so renderGame must set it before this runs.
                    if (shot.collide(ship.screenX, ship.y + 2, 10, 6, 1)) {
                        ship.loseLife();
                    }
                    // Shots are drawn from shipImage, clipped to their hit box and offset by
                    // spriteX and spriteY.
                    int screenY = shot.y + layerY;
                    int screenX = shot.x;
                    if (cameraX < cameraRight) {
                        screenX -= cameraX;
                    } else if (screenX >= cameraX - 16) {
                        screenX -= cameraX;
                    } else if (screenX < cameraX) {
                        screenX = (visibleColumns << 4) - (cameraRight - screenX);
                    }
                    shot.hitX = screenX;
                    if (screenX > -16 && screenX < screenWidth) {
                        graphics.setClip(screenX, screenY, shot.hitWidth, shot.hitHeight);
                        graphics.drawImage(shipImage, screenX - shot.spriteX, screenY - shot.spriteY, 20);
                    } else {
                        shot.dead = true;
                    }
                    if (shot.dead) {
                        shots.removeAt(slot);
                    }
                }
            }
        }
    }

    /**
     * Updates every alien and peep. Dead ones either return as prevType or leave the list, and
     * live ones are drawn along with a radar dot.
     */
    public static final void updateAliens() {
        for (int slot = aliens.count; --slot >= 0;) {
            Enemy alien;
            if ((alien = (Enemy) aliens.get(slot)) != null) {
                alien.update(cameraX);
                if (alien.dead) {
                    // A peep's death counts whether it was taken or sent through the door, and the
                    // last one opens the result screen. Any other death scores through
                    // ship.addScore.
                    if (alien.type == 1) {
                        peepsLeft--;
                        if (peepsLeft == 0) {
                            needsRedraw = true;
                            state = 8;
                        }
                    } else {
                        ship.addScore(0, 0, 0, 2, 5);
                    }
                    // A returning alien is placed 128 px past the ship plus 0..299, wrapped into
                    // the world. With ship.x 400 and a random value of 250, x is 778 - 512 = 266;
                    // 400 is not below 266, so speedX is 3.
                    if (alien.prevType != 0) {
                        alien.type = alien.prevType;
                        alien.x = ship.x + 128 + (random.nextInt() << 1 >>> 1) % 300;
                        while (alien.x > 512) {
                            alien.x -= 512;
                        }
                        if (alien.x < 0) {
                            alien.x = 0;
                        }
                        alien.y = (random.nextInt() << 1 >>> 1) % 80;
                        if (ship.x < alien.x) {
                            alien.speedX = -3;
                        } else {
                            alien.speedX = 3;
                        }
                        alien.reset();
                        alien.dead = false;
                    } else {
                        aliens.removeAt(slot);
                    }
                } else if (alien.type == 1) {
                    // A peep is drawn 8 by 8 from the sprite for its phase when on screen, but its
                    // radar dot is drawn even when it is not.
                    int screenY = layerY + alien.y;
                    int screenX = alien.x;
                    if (cameraX < cameraRight) {
                        screenX -= cameraX;
                    } else if (screenX >= cameraX - 16) {
                        screenX -= cameraX;
                    } else if (screenX < cameraX) {
                        screenX = (visibleColumns << 4) - (cameraRight - screenX);
                    }
                    if (screenX > -16 && screenX < screenWidth) {
                        graphics.setClip(screenX, screenY, 8, 8);
                        graphics.drawImage(peepSprites[alien.phase], screenX, screenY, 20);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(worldSprites[4], (screenWidth >> 1) - 32 + (alien.x >> 3), alien.y >> 3, 20);//peep
                    // While the door is open, a peep at x 249..263 leaves through it: it dies with
                    // timer 100, and a diamond is counted.
                    if (ship.flashing && alien.x > 248 && alien.x < 264) {
                        alien.dead = true;
                        alien.timer = 100;
                        diamonds++;
                    }
                    // When a peep's timer reads 1, a type 0 enemy is added at random x and y 0,
                    // with the peep as its last argument.
                    if (alien.timer == 1) {
                        aliens.add(new Enemy((random.nextInt() << 1 >>> 1) % 500, 0, (byte) 0, alien));
                    }
                } else {
                    int screenY = layerY + alien.y;
                    int screenX = alien.x;
                    if (cameraX < cameraRight) {
                        screenX -= cameraX;
                    } else if (screenX >= cameraX - 16) {
                        screenX -= cameraX;
                    } else if (screenX < cameraX) {
                        screenX = (visibleColumns << 4) - (cameraRight - screenX);
                    }
                    // The shot tests below are given this screen x together with the alien's world
                    // y.
                    alien.hitX = screenX;
                    // Types below 4 can be hit by the ship's shots. Each hit adds an effect at the
                    // alien's world position.
                    if (alien.type < 4) {
                        int shotSlot = shots.count;
                        while (--shotSlot >= 0) {
                            Shot shot;
                            if ((shot = (Shot) shots.get(shotSlot)) != null) {
                                if (shot.collide(screenX, alien.y, 8, 8, 0)) {
                                    effects.add(new Effect(alien.x, alien.y, (byte) 0));
                                    alien.release();
                                }
                            }
                        }
                    }
                    // checkHit runs after the shot tests on every frame, whether or not a shot
                    // struck.
                    alien.checkHit();
                    // Aliens are drawn from -8 px, so partly visible ones still show; radar dots
                    // are drawn only for types 0 and 4.
                    if (screenX > -8 && screenX < screenWidth) {
                        graphics.drawImage(alienSprites[alien.phase], screenX, screenY, 20);
                    }
                    if (alien.type == 0) {
                        graphics.drawImage(worldSprites[5], (screenWidth >> 1) - 32 + (alien.x >> 3), alien.y >> 3, 20);//alien
                    } else if (alien.type == 4) {
                        graphics.drawImage(worldSprites[9], (screenWidth >> 1) - 33 + (alien.x >> 3), alien.y >> 3, 20);//alien
                    }
                }
            }
        }
    }

    /**
     * Advances each effect, removes finished ones and draws the rest as 16 by 16 frames of
     * fxImage, from column stage*16 with row offset spriteY.
     */
    public static final void updateEffects() {
        int total = 0;
        int slot = effects.count;
        while (--slot >= 0) {
            Effect effect;
            if ((effect = (Effect) effects.get(slot)) != null) {
                effect.advance();
                if (effect.done) {
                    effects.removeAt(slot);
                } else {
                    int screenY = layerY + effect.y;
                    int screenX = effect.x;
                    if (cameraX < cameraRight) {
                        screenX -= cameraX;
                    } else if (screenX >= cameraX - 16) {
                        screenX -= cameraX;
                    } else if (screenX < cameraX) {
                        screenX = (visibleColumns << 4) - (cameraRight - screenX);
                    }
                    if (screenX > -16 && screenX < screenWidth) {
                        graphics.setClip(screenX, screenY, 16, 16);
                        graphics.drawImage(fxImage, screenX - (effect.stage << 4), screenY - effect.spriteY, 20);
                    }
                }
            }
        }
    }

    /**
     * Enables the soft-key checks in keyPressed with these two codes.
     */
    protected final void setSoftKeys() {
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    /**
     * Passes 100 as the first argument and duration as the second; any exception is ignored so the
     * caller goes on.
     */
    public static final void vibrate(int duration) {
        try {
            DeviceControl.startVibra(100, duration);
        } catch (Exception ex) {
        }
    }
}
