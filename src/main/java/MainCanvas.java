/*
 * Runs a MIDP game's single screen. The canvas paints a splash, a loading view, menus or the
 * running game depending on its state. A loop thread started from run() passes keys to the current
 * menu, or in the game phase ticks the engine and opens the pause menu. Menus are built by numeric
 * id in createScreen and answered by action code in onItemSelected, and setScreen switches between
 * menu state and game state. Options, five scrambled save slots and a five-entry score table share
 * one record store record, written by saveRecord and read back in the same order by loadRecord.
 * Texts, languages and link settings come from bundled resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets this same object serve as the body of the loop thread that run() spawns in phase
 * 1.
 */
public class MainCanvas extends Canvas implements Runnable
{
    /**
     * Set by the constructor; the static loadTexts reaches resources and the readTexts hook
     * through it.
     */
    public static MainCanvas instance = null;
    /**
     * Target length of one menu-loop pass; a pass that finishes early waits out the remainder on
     * sleepLock.
     */
    private static final int LOOP_SLEEP_MS = 70;
    /**
     * Time after which the menu loop calls Backlight.play(0) once; Long.MAX_VALUE means nothing is
     * pending. pollInputGate sets it one second after the canvas is shown again, and hideNotify
     * resets it.
     */
    public long idleDeadline = Long.MAX_VALUE;
    public static GMIDlet midlet;
    public final Display display;
    public Image splashImage;
    public int backgroundColor;
    public byte splashIndex;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Display state read by paint: -3 splash, -1 loading, 1 running game; any other value (2 is
     * used) draws currentScreen over the menu background.
     */
    public int state;
    /**
     * Step of run(): 1 shows the canvas and spawns the loop thread, 2 start-up, 3 menu loop, 4
     * game init, 5 game loop; -1 ends the loop and destroys the MIDlet.
     */
    public int runPhase;
    public static long startTime;
    public static boolean cheatsEnabled;
    /**
     * After '#' is pressed it collects key codes as chars, and it is cleared once ten are held or
     * '*' arrives.
     */
    private StringBuffer keyBuffer;
    private boolean cheatCapture;
    public static Thread loopThread;
    /**
     * Latest key from keyPressed on the event thread, which the loop thread takes and zeroes; a
     * newer press before the loop reads it replaces the older one.
     */
    public int pendingKey;
    /**
     * Zeroed by hideNotify and set by showNotify; pollInputGate waits while it is zero or less.
     */
    public long lastShowTime;
    public long lastHideTime;
    /**
     * Added to 6 to give the top of the settings screen built by createScreen(3).
     */
    public int lastScore;
    /**
     * Held while paint draws screens flagged 0x2000, which is the settings screen when it carries
     * the language entry.
     */
    private final Object paintLock;
    /**
     * Used only for timed waits in the loop and in pollInputGate; nothing in this class notifies
     * it.
     */
    private final Object sleepLock;
    public static int spareA;
    public static int spareB;
    public static boolean useClockFormat;
    public static int levelIndex;
    /**
     * Menu that receives keys from the loop and that paint draws in menu state.
     */
    public Menu currentScreen;
    public Menu mainMenu;
    public Menu pauseMenu;
    public Menu loadScreen;
    public Menu saveScreen;
    public Menu gameOverScreen;
    public DialogEntry startItem;
    public DialogEntry quitItem;
    public DialogEntry soundItem;
    public DialogEntry languageItem;
    public DialogEntry settingsBackItem;
    public DialogEntry resetScoresItem;
    public DialogEntry loadItem;
    public DialogEntry saveItem;
    public DialogEntry returnItem;
    public DialogEntry aboutItem;
    public DialogEntry helpItem;
    public DialogEntry quitGameItem;
    public DialogEntry settingsItem;
    public DialogEntry backToGameItem;
    /**
     * Selectable entries of the current load or save screen, indexed by slot number;
     * onItemSelected finds the slot by identity. setScreen drops the array when another screen is
     * shown.
     */
    private DialogEntry[] slotItems;
    /**
     * Persisted option bits, defaulting to 7; mask 3 holds the sound entry's setting (see
     * setFlag).
     */
    public static byte optionFlags;
    public static String[] texts;
    public static byte languageCount;
    public static byte languageIndex;
    /**
     * Codes whose text resource opened, packed at the front by loadLanguages; only the first
     * languageCount entries are used.
     */
    public static String[] languageCodes;
    public static String portalUrl;
    /**
     * Five save slots as raw byte arrays, null when empty; saveRecord stores them scrambled.
     */
    public static byte[][] savedRecords;
    /**
     * Five scores; the first zero ends the list that buildScoresScreen shows.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    /**
     * Lets paint draw only once per repaintNow. It starts true, so system paints before the first
     * repaintNow draw nothing.
     */
    private static boolean skipPaint;
    public DialogEntry exitItem;
    public static String demoMessage;
    public static boolean demoMode;
    public static String demoUrl;
    /**
     * Non-null only while a game exists; paint in state 1, keyPressed, setScreen(null) and action
     * 6 all dereference it.
     */
    public static GameWorld2 gameEngine;
    public static Graphics currentGraphics;
    
    /**
     * Starts in splash state and setup phase, and registers itself statically for Menu and
     * loadTexts; languageIndex -1 means no language has been chosen.
     */
    public MainCanvas(final GMIDlet midlet) {
        this.state = -3;
        this.runPhase = 1;
        this.keyBuffer = new StringBuffer(3);
        this.paintLock = new Object();
        this.sleepLock = new Object();
        MainCanvas.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        MainCanvas.instance = this;
        Menu.canvas = this;
        MainCanvas.languageIndex = -1;
    }
    
    /**
     * Runs phase 1 on the caller's thread, which shows the canvas, spawns the loop thread and
     * returns at once.
     */
    public final void startLoop() {
        this.run();
    }
    
    /**
     * Draws according to state, then calls the onFrameEnd hook. The Graphics is published to
     * GMIDlet, Diagnostics and GameWorld2 so their drawing code uses this frame's context.
     */
    public final void paint(final Graphics graphics) {
        if (MainCanvas.skipPaint) {
            return;
        }
        // Set before drawing, so a second paint before the next repaintNow returns early.
        MainCanvas.skipPaint = true;
        GMIDlet.graphics = (MainCanvas.currentGraphics = graphics);
        Diagnostics.graphics = MainCanvas.currentGraphics;
        GameWorld2.screenGraphics = MainCanvas.currentGraphics;
        if (this.state == 1) {
            MainCanvas.gameEngine.render();
        }
        else if (this.state == -3) {
            this.drawSplash();
        }
        else if (this.state == -1) {
            this.drawLoadingScreen();
        }
        else if (this.currentScreen != null) {
            this.drawMenuBackground();
            // Screens flagged 0x2000 are drawn while paintLock is held.
            if ((this.currentScreen.flags & 0x2000) != 0x0) {
                synchronized (this.paintLock) {
                    this.currentScreen.draw(GMIDlet.graphics);
                }
            }
            else {
                this.currentScreen.draw(MainCanvas.currentGraphics);
            }
        }
        this.onFrameEnd();
    }
    
    /**
     * Fills with backgroundColor and centres splashImage; on a 240x320 screen the anchor point is
     * 120,160.
     */
    public void drawSplash() {
        final int width = this.getWidth();
        final int height = this.getHeight();
        MainCanvas.currentGraphics.setColor(this.backgroundColor);
        MainCanvas.currentGraphics.fillRect(0, 0, width, height);
        if (this.splashImage != null) {
            MainCanvas.currentGraphics.drawImage(this.splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    public void drawMenuBackground() {
        // Fills the whole cached screen size with a fixed colour before a menu draws over it.
        GMIDlet.graphics.setColor(5263360);
        GMIDlet.graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    public void onFrameEnd() {
    }
    
    /**
     * Draws a filled, outlined bar behind an entry, only on menus flagged 0x10000 (the language
     * picker) and only when b is true. The caller's colour is restored afterwards. The bar spans
     * the screen minus 4 px on each side, starts 2 px above the entry top and is 2 px taller than
     * the entry. An odd n shifts it left by half the screen: at 240 px wide, x goes from 4 to
     * -116.
     */
    public void drawItemFrame(final Graphics graphics, int n, final Menu menu, final DialogEntry dialogEntry, final boolean b) {
        if ((menu.flags & 0x10000) == 0x0 || !b) {
            return;
        }
        int n2 = 0;
        final int color = graphics.getColor();
        int n4 = dialogEntry.getHeight() + 2;
        if ((n & 0x1) != 0x0) {
            n2 -= MainCanvas.screenWidth >> 1;
        }
        graphics.setColor(2577467);
        graphics.fillRect(n2 + 4, dialogEntry.top - 2, MainCanvas.screenWidth - 8, n4);
        graphics.setColor(5085549);
        graphics.drawRect(n2 + 4, dialogEntry.top - 2, MainCanvas.screenWidth - 8, n4);
        graphics.setColor(color);
    }
    
    public void drawLoadingScreen() {
    }
    
    /**
     * Reads the resource /br followed by splashIndex; any failure leaves splashImage as it was.
     */
    public final void loadSplashImage() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/br").append(this.splashIndex).toString()));
            this.splashImage = GMIDlet.loadImage(dataInputStream, -1);
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * n is the time the splash started, and each splash index gets (index+1)*1500 ms counted from
     * it. With index 0, after 1500 ms the index becomes 1, which ends the splash. The state then
     * becomes 2 if the main menu exists, otherwise -1 for loading. Returns true only in loading
     * state, and switches to 2 once mainMenu has been built.
     */
    public final boolean updateSplash(final long n) {
        final long currentTimeMillis = System.currentTimeMillis();
        int n2 = (this.splashIndex + 1) * 1500;
        if (this.state == -3 && currentTimeMillis - n > n2) {
            ++this.splashIndex;
            // Only index 0 is ever shown, so reaching 1 ends the sequence and frees the image.
            if (this.splashIndex >= 1) {
                if (this.mainMenu != null) {
                    this.state = 2;
                }
                else {
                    this.state = -1;
                }
                this.splashImage = null;
            }
            else {
                this.loadSplashImage();
            }
            this.repaintNow();
            return false;
        }
        if (this.state == -1) {
            if (this.mainMenu != null) {
                this.state = 2;
            }
            else {
                this.repaintNow();
            }
            return true;
        }
        return false;
    }
    
    public void onStart() {
    }
    
    /**
     * This timestamp releases the wait in pollInputGate.
     */
    public final void showNotify() {
        this.lastShowTime = System.currentTimeMillis();
    }
    
    /**
     * Marks the hide for pollInputGate, clears any idle deadline, stops Backlight and pauses a
     * running game.
     */
    public final void hideNotify() {
        this.lastHideTime = System.currentTimeMillis();
        this.lastShowTime = 0L;
        this.idleDeadline = Long.MAX_VALUE;
        Backlight.stop();
        if (MainCanvas.gameEngine != null) {
            MainCanvas.gameEngine.pause();
        }
    }
    
    /**
     * Clears skipPaint so paint will draw, then serviceRepaints blocks until painting is done,
     * which keeps frames in step with the loop.
     */
    public final void repaintNow() {
        MainCanvas.skipPaint = false;
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Runs twice. Phase 1 on the starting thread only shows the canvas and spawns loopThread on
     * this object. That thread re-enters at phase 2 and stays until runPhase becomes -1. Screen
     * size is cached on each entry for code that reads screenWidth and screenHeight.
     */
    public final void run() {
        long currentTimeMillis = 0L;
        MainCanvas.screenWidth = this.getWidth();
        MainCanvas.screenHeight = this.getHeight();
        while (this.runPhase != -1) {
            switch (this.runPhase) {
                case 1: {
                    if (this.display.getCurrent() != this) {
                        this.display.setCurrent(this);
                    }
                    this.runPhase = 2;
                    MainCanvas.loopThread = new Thread(this);
                    MainCanvas.loopThread.start();
                    return;
                }
                case 2: {
                    // Clears both bits of mask 3 at start-up, which also stops Backlight.
                    setFlag(3, 0);
                    this.onStart();
                    this.runPhase = 3;
                    continue;
                }
                case 3: {
                    while (this.runPhase == 3) {
                        this.pollInputGate();
                        final long currentTimeMillis2 = System.currentTimeMillis();
                        // Fires once per deadline; Backlight.held, set by pollInputGate outside a
                        // game, suppresses the play.
                        if (currentTimeMillis2 > this.idleDeadline) {
                            this.idleDeadline = Long.MAX_VALUE;
                            if (!Backlight.held) {
                                Backlight.play(0);
                            }
                        }
                        final int key;
                        // GameScreen.lastKey receives the same key, or 0 when there is none.
                        GameScreen.lastKey = key = this.pendingKey;
                        this.pendingKey = 0;
                        if (key != 0) {
                            this.updateCurrent(key);
                        }
                        this.repaintNow();
                        // Time spent on this pass. For example, a 20 ms pass waits 50 ms more, so
                        // each pass takes about 70 ms.
                        currentTimeMillis = System.currentTimeMillis() - currentTimeMillis2;
                        Thread.yield();
                        if (currentTimeMillis < LOOP_SLEEP_MS) {
                            synchronized (this.sleepLock) {
                                try {
                                    this.sleepLock.wait(LOOP_SLEEP_MS - currentTimeMillis);
                                }
                                catch (InterruptedException ex2) {}
                            }
                        }
                    }
                    continue;
                }
                case 4: {
                    MainCanvas.gameEngine.initGame();
                    this.runPhase = 5;
                    continue;
                }
                case 5: {
                    while (this.runPhase == 5) {
                        final boolean pollInputGate = this.pollInputGate();
                        // Pauses when the canvas came back from being hidden, or on key -7, unless
                        // the world is loading or a level is over. keyPressed keeps -7 out of the
                        // engine and leaves it in pendingKey for this check.
                        if (pollInputGate || (pendingKey == -7 && !GameWorld2.loading && !GameWorld2.levelOver)) {
                            GameScreen.fading = false;
                            this.pendingKey = 0;
                            this.runPhase = 3;
                            MainCanvas.gameEngine.pause();
                            this.pauseMenu.layout();
                            this.setScreen(this.pauseMenu);
                            // A key-triggered pause also stops Backlight; after a hide, hideNotify
                            // has already done so.
                            if (!pollInputGate) {
                                Backlight.stop();
                                break;
                            }
                            break;
                        }
                        // When updateFrame returns true the game ends: the engine is stopped and
                        // dropped, and the loop goes back to phase 3 with whatever screen is
                        // current.
                        if (MainCanvas.gameEngine.updateFrame()) {
                            MainCanvas.gameEngine.stop();
                            MainCanvas.gameEngine = null;
                            this.runPhase = 3;
                            break;
                        }
                    }
                    continue;
                }
            }
        }
        Backlight.stop();
        MainCanvas.midlet.notifyDestroyed();
    }
    
    public final void updateCurrent(final int n) {
        if (this.currentScreen != null) {
            this.currentScreen.onKey(n);
        }
    }
    
    public void onCheatCode(final String string) {
    }
    
    /**
     * '#' starts capturing up to ten keys, and '*' ends the capture early. The collected string
     * goes to onCheatCode unless it equals the fixed string tested here. Keys taken during
     * capture, and the '#' itself, stop here only when cheatsEnabled is true. In game state every
     * key except -7 goes straight to the engine on the event thread; other keys wait in pendingKey
     * for the loop.
     */
    public final void keyPressed(final int n) {
        if (this.cheatCapture) {
            this.keyBuffer.append((char)n);
            if (this.keyBuffer.length() == 10 || n == KEY_STAR) {
                final String string = this.keyBuffer.toString();
                if (!string.equals("57*")) {
                    this.onCheatCode(string);
                }
                this.keyBuffer.setLength(0);
                this.cheatCapture = false;
            }
            if (MainCanvas.cheatsEnabled) {
                return;
            }
        }
        else if (n == KEY_POUND) {
            this.cheatCapture = true;
            if (MainCanvas.cheatsEnabled) {
                return;
            }
        }
        if (this.state == 1 && n != -7) {
            MainCanvas.gameEngine.pressKey(n);
            return;
        }
        this.pendingKey = n;
    }
    
    public final void keyReleased(final int n) {
        if (this.state == 1) {
            MainCanvas.gameEngine.releaseKey(n);
        }
    }
    
    public void writeState(final DataOutputStream dataOutputStream) throws Exception {
    }
    
    public void readTexts(final DataInputStream dataInputStream) {
    }
    
    /**
     * The record starts with optionFlags and languageIndex, then whatever writeState adds, then
     * the slots and scores from saveRecord; loadRecord reads in the same order. Exceptions are
     * swallowed, so a save that fails before the store is written leaves the stored record
     * unchanged.
     */
    public final void saveOptions() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(150);
            final DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(MainCanvas.optionFlags);
            dataOutputStream.writeByte(MainCanvas.languageIndex);
            this.writeState(dataOutputStream);
            saveRecord(dataOutputStream, byteArrayOutputStream, true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns 1 when any bit of mask n is set; getFlag(3) is 1 for flags 5 or 6 and 0 for 4.
     */
    public static final int getFlag(final int n) {
        if ((n & MainCanvas.optionFlags) > 0) {
            return 1;
        }
        return 0;
    }
    
    /**
     * For masks other than 3, any non-zero value sets all of the mask's bits; for mask 3 the
     * value's own bits are used. Examples: flags 4 with setFlag(3,1) give 5, and setFlag(3,0) on 7
     * gives 4. b records whether mask 3 was clear beforehand. Turning it on from clear while no
     * game runs plays Backlight 0, and turning it off stops Backlight.
     */
    public static final void setFlag(final int n, int n2) {
        final boolean b = (MainCanvas.optionFlags & 0x3) == 0x0;
        if (n != 3 && n2 != 0) {
            n2 = -1;
        }
        MainCanvas.optionFlags = (byte)((MainCanvas.optionFlags & ~n) | (n2 & n));
        if (n == 3) {
            if (n2 == 0) {
                Backlight.stop();
            }
            else if (MainCanvas.gameEngine == null && b) {
                Backlight.play(0);
            }
        }
    }
    
    /**
     * With b true and several languages, the language picker is shown first; otherwise Diagnostics
     * is reloaded and screen 23 is shown.
     */
    public final void showMainMenu(final boolean b) {
        if (b && MainCanvas.languageCount > 1) {
            this.setScreen(this.createScreen(7, null));
        }
        else {
            Diagnostics.load(this.getClass());
            this.setScreen(this.createScreen(23, null));
        }
    }
    
    /**
     * Builds a menu by id and returns null for any id it has no case for; menu is the screen that
     * a back command returns to. Cases 2, 6, 7 and 8 read mainMenu's width, and case 3 uses
     * soundItem, so case 4 must run first. Case 4 also builds the pause menu through case 6.
     */
    public Menu createScreen(final int n, final Menu menu) {
        Menu menu2 = null;
        switch (n) {
            // Confirmation screen: message 30, startItem on the left (built once and reused), and
            // a back command to menu on the right.
            case 1: {
                (menu2 = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1)).anchor = 5;
                menu2.centerX = menu2.width / 2;
                menu2.add(2, 30, null);
                if (this.startItem == null) {
                    this.startItem = new DialogEntry(0, 23);
                }
                menu2.leftCommand = this.startItem;
                menu2.rightCommand = new DialogEntry(3, 24, menu);
                menu2.listener = this;
                menu2.layout();
                break;
            }
            // Main menu. The numbers given to addAction are the action codes that onItemSelected
            // switches on; the load and save entries built here are matched by identity instead.
            case 4: {
                (this.mainMenu = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1)).flags |= 0x1;
                this.mainMenu.anchor = 17;
                this.mainMenu.centerX = (this.mainMenu.width >> 1) + 5;
                this.loadItem = new DialogEntry(0, 26);
                this.saveItem = new DialogEntry(0, 27);
                (this.aboutItem = new DialogEntry(0, 6)).action = 15;
                (this.resetScoresItem = new DialogEntry(0, 29)).action = 1;
                final DialogEntry dialogEntry = new DialogEntry(0, 4);
                this.mainMenu.addAction(dialogEntry, 12);
                final DialogEntry dialogEntry2 = new DialogEntry(0, 28);
                this.mainMenu.addAction(dialogEntry2, 3);
                // The portal entry appears only when /lang named a portalURL.
                if (MainCanvas.portalUrl != null) {
                    final DialogEntry dialogEntry3 = new DialogEntry(0, 42);
                    this.mainMenu.addAction(dialogEntry3, 18);
                }
                this.settingsItem = new DialogEntry(0, 3);
                this.mainMenu.addAction(this.settingsItem, 7);
                this.helpItem = new DialogEntry(0, 7);
                this.mainMenu.addAction(this.helpItem, 13);
                final DialogEntry dialogEntry4 = new DialogEntry(0, 8);
                this.mainMenu.addAction(dialogEntry4, 14);
                final DialogEntry dialogEntry5 = new DialogEntry(0, 1);
                this.mainMenu.addAction(dialogEntry5, 4);
                (this.mainMenu.leftCommand = new DialogEntry(4, null, GMIDlet.images[10])).alignment = 15;
                this.mainMenu.layout();
                (menu2 = this.mainMenu).listener = this;
                final int[] array = new int[2];
                array[0] = 22;
                array[1] = 21;
                (this.soundItem = new DialogEntry(0, array, null)).alignment = 18;
                this.soundItem.action = 8;
                if (MainCanvas.languageCount > 1) {
                    // One choice per available language, each showing text 12; action 10 copies
                    // the picked index into languageIndex.
                    final int[] array2 = new int[MainCanvas.languageCount];
                    for (int i = 0; i < MainCanvas.languageCount; ++i) {
                        array2[i] = 12;
                    }
                    (this.languageItem = new DialogEntry(0, array2, null)).alignment = 11;
                    this.languageItem.action = 10;
                }
                this.backToGameItem = new DialogEntry(0, 17);
                new DialogEntry(0, 5);
                this.quitGameItem = new DialogEntry(0, 13);
                this.returnItem = new DialogEntry(3, 2, this.mainMenu);
                // Builds pauseMenu, which needs backToGameItem and quitGameItem from above.
                this.createScreen(6, null);
                (menu2 = this.mainMenu).layout();
                break;
            }
            // Settings screen. The sound entry reflects getFlag(3). The language entry is added
            // only when no game exists, and it flags the screen 0x2000 so paint draws it under
            // paintLock. The back command carries action 11, which saves options.
            case 3: {
                (menu2 = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1)).top = this.lastScore + 6;
                this.soundItem.selectedIndex = getFlag(3);
                menu2.addAction(this.soundItem, this.soundItem.action);
                if (MainCanvas.gameEngine == null && MainCanvas.languageCount > 1) {
                    this.languageItem.selectedIndex = MainCanvas.languageIndex;
                    this.languageItem.top = 0;
                    menu2.addAction(this.languageItem, this.languageItem.action);
                    menu2.flags |= 0x2000;
                }
                menu2.leftCommand = new DialogEntry(4, null, GMIDlet.images[13]);
                menu2.leftCommand.alignment = 16;
                this.settingsBackItem = new DialogEntry(3, 14, menu);
                this.settingsBackItem.action = 11;
                menu2.rightCommand = this.settingsBackItem;
                menu2.rightCommand.slot = 12;
                menu2.listener = this;
                menu2.layout();
                break;
            }
            // Quit-game confirmation: quitItem on the left (action 6, ends the game and returns to
            // the main menu), and a command back to pauseMenu on the right.
            case 2: {
                (menu2 = new Menu(this.getWidth() - 60, this.getHeight(), 0, -1)).anchor = 17;
                menu2.centerX = this.mainMenu.width >> 1;
                menu2.top += 20;
                menu2.addText(2, MainCanvas.texts[40], 3);
                if (this.quitItem == null) {
                    (this.quitItem = new DialogEntry(0, 23, this.mainMenu)).action = 6;
                    this.quitItem.slot = 10;
                }
                menu2.leftCommand = this.quitItem;
                menu2.rightCommand = new DialogEntry(3, 24, this.pauseMenu);
                menu2.rightCommand.slot = 11;
                menu2.listener = this;
                menu2.layout();
                break;
            }
            // Pause menu; it shares settingsItem and helpItem with the main menu, so the same
            // actions apply from both.
            case 6: {
                (this.pauseMenu = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1)).flags |= 0x1;
                this.pauseMenu.anchor = 17;
                this.pauseMenu.centerX = (this.mainMenu.width >> 1) + 5;
                this.pauseMenu.addAction(this.backToGameItem, 16);
                this.pauseMenu.add(this.settingsItem);
                this.pauseMenu.add(this.helpItem);
                this.pauseMenu.addAction(this.quitGameItem, 5);
                (this.pauseMenu.leftCommand = new DialogEntry(4, null, GMIDlet.images[10])).alignment = 15;
                this.pauseMenu.layout();
                (menu2 = this.pauseMenu).listener = this;
                break;
            }
            // Portal confirmation; the left command's action 19 opens portalUrl and exits.
            case 8: {
                (menu2 = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1)).anchor = 17;
                menu2.flags = 256;
                menu2.centerX = (this.mainMenu.width >> 1) + 5;
                menu2.top = 20;
                menu2.add(2, MainCanvas.texts[43]);
                (menu2.leftCommand = new DialogEntry(0, 23, this.mainMenu)).slot = 10;
                menu2.leftCommand.action = 19;
                menu2.rightCommand = new DialogEntry(3, 24, this.mainMenu);
                menu2.rightCommand.slot = 11;
                menu2.layout();
                menu2.listener = this;
                break;
            }
            // Language picker, flagged 0x10000 so drawItemFrame gives its entries the bar. Each
            // language's picture comes from /lp__ plus its code, stored as a short byte count
            // followed by image data. Entry j gets action 20 + j, so the third language is action
            // 22 and maps back to index 2. A picture that fails to load is skipped with a console
            // note.
            case 7: {
                (menu2 = new Menu(this.getWidth() - 10, this.getHeight(), 0, -1)).anchor = 17;
                menu2.centerX = (this.mainMenu.width >> 1) + 5;
                menu2.flags |= 0x10000;
                menu2.top = 20;
                DialogEntry dialogEntry6 = null;
                for (int j = 0; j < MainCanvas.languageCount; ++j) {
                    try {
                        final DataInputStream dataInputStream;
                        final byte[] array3 = new byte[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lp__".concat(MainCanvas.languageCodes[j])))).readShort()];
                        dataInputStream.readFully(array3);
                        dataInputStream.close();
                        (dialogEntry6 = menu2.add(0, Image.createImage(array3, 0, array3.length))).action = 20 + j;
                    }
                    catch (Exception ex2) {
                        System.out.println(new StringBuffer().append("language picture read error:").append(MainCanvas.languageCodes[j]).toString());
                    }
                }
                // The left command uses the /lpok picture, which has the same length-prefixed
                // layout.
                try {
                    final DataInputStream dataInputStream2;
                    final byte[] array4 = new byte[(dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/lpok"))).readShort()];
                    dataInputStream2.readFully(array4);
                    dataInputStream2.close();
                    final Image image = Image.createImage(array4, 0, array4.length);
                    dialogEntry6 = new DialogEntry(4, null, image);
                }
                catch (Exception ex3) {
                    System.out.println("language picture read error: lpok");
                }
                dialogEntry6.alignment = 15;
                menu2.leftCommand = dialogEntry6;
                menu2.layout();
                menu2.listener = this;
                break;
            }
        }
        return menu2;
    }
    
    /**
     * Dispatches first on dialogEntry.action, then tests the language range and entry identity, so
     * several paths can run for one selection. Every call clears Backlight.held, even when no
     * entry is given.
     */
    public void onItemSelected(final DialogEntry dialogEntry, final Menu menu) {
        Backlight.held = false;
        if (dialogEntry == null) {
            return;
        }
        switch (dialogEntry.action) {
            case 1: {
                this.setScreen(this.createScreen(1, menu));
                break;
            }
            case 4: {
                this.setScreen(this.createScreen(24, this.mainMenu));
                break;
            }
            case 5: {
                this.setScreen(this.createScreen(2, menu));
                break;
            }
            case 13: {
                this.showTextPage(4, menu);
                break;
            }
            case 7: {
                this.setScreen(this.createScreen(3, menu));
                break;
            }
            case 10: {
                if (MainCanvas.languageCount > 1) {
                    MainCanvas.languageIndex = (byte)this.languageItem.selectedIndex;
                    loadTexts();
                    Diagnostics.load(this.getClass());
                    this.currentScreen.onShow();
                    this.onLanguageChanged();
                    break;
                }
                break;
            }
            case 8: {
                setFlag(3, this.soundItem.selectedIndex);
                break;
            }
            case 14: {
                this.showTextPage(5, menu);
                break;
            }
            case 2: {
                // Clears scores in memory, rewrites the record, then shows the now empty score
                // list with only a back command.
                initScores();
                this.saveOptions();
                final Menu scoresScreen;
                (scoresScreen = this.buildScoresScreen(-1)).rightCommand = new DialogEntry(3, 14, this.mainMenu);
                scoresScreen.leftCommand = null;
                this.setScreen(scoresScreen);
                break;
            }
            // A null screen switches to game state and resumes the engine; phase 5 makes the loop
            // run the game.
            case 16: {
                this.setScreen(null);
                this.runPhase = 5;
                Backlight.play(1);
                break;
            }
            case 11: {
                this.settingsBackItem = null;
                GameScreen.menu = this.createScreen(10, this.mainMenu);
                this.saveOptions();
                break;
            }
            case 19: {
                try {
                    MainCanvas.midlet.platformRequest(MainCanvas.portalUrl);
                }
                catch (Exception ex2) {}
                MainCanvas.midlet.destroyApp(true);
                return;
            }
            case 18: {
                this.setScreen(this.createScreen(8, menu));
                break;
            }
            // Requires a running engine, which is stopped and dropped here.
            case 6: {
                this.quitItem = null;
                this.setScreen(this.mainMenu);
                MainCanvas.gameEngine.stop();
                MainCanvas.gameEngine = null;
                break;
            }
        }
        // Handles language picker entries: action 22 selects index 2. GMIDlet.images[7] is
        // cleared, texts and Diagnostics are reloaded, the choice is saved and screen 23 is shown.
        if (dialogEntry.action >= 20 && menu != null && (menu.flags & 0x10000) != 0x0) {
            if (MainCanvas.languageCount > 1) {
                MainCanvas.languageIndex = (byte)(dialogEntry.action - 20);
                GMIDlet.images[7] = null;
                loadTexts();
                Diagnostics.load(this.getClass());
                this.onLanguageChanged();
                this.saveOptions();
                this.setScreen(this.createScreen(23, null));
            }
        }
        if (dialogEntry == this.loadItem) {
            this.loadScreen = this.buildSlotsScreen(true, menu);
            this.setScreen(this.loadScreen);
        }
        else if (dialogEntry == this.saveItem) {
            this.saveScreen = this.buildSlotsScreen(false, menu);
            this.setScreen(this.saveScreen);
        }
        else if (this.loadScreen != null && menu == this.loadScreen && dialogEntry.action != 15 && dialogEntry.kind != 3) {
            int n;
            // Finds the slot index by identity, matching buildSlotsScreen, which stores slot i at
            // slotItems[i].
            for (n = 0; dialogEntry != this.slotItems[n]; ++n) {}
            if (dialogEntry != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(MainCanvas.savedRecords[n]));
                try {
                    try {
                        // Load failures are swallowed, and the stream is closed either way.
                        GameWorld2.loadProgress(dataInputStream);
                    }
                    finally {
                        try {
                            dataInputStream.close();
                        }
                        catch (IOException ex3) {}
                    }
                }
                catch (Exception ex) {
                    try {
                        dataInputStream.close();
                    }
                    catch (IOException ex4) {}
                }
                this.onItemSelected(this.aboutItem, menu);
            }
        }
        else if (this.saveScreen != null && menu == this.saveScreen && dialogEntry.kind != 3) {
            int n2;
            for (n2 = 0; dialogEntry != this.slotItems[n2]; ++n2) {}
            if (dialogEntry != null) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                writeRecord: {
                    try {
                        try {
                            GameWorld2.saveProgress(dataOutputStream);
                            MainCanvas.savedRecords[n2] = byteArrayOutputStream.toByteArray();
                            break writeRecord;
                        }
                        catch (IOException ex5) {}
                    }
                    finally {
                        try {
                            dataOutputStream.close();
                        }
                        catch (IOException ex6) {}
                    }
                    try {
                        dataOutputStream.close();
                    }
                    catch (IOException ex2) {}
                }
                this.saveOptions();
                final Menu owner = (Menu)menu.rightCommand.target;
                owner.rightCommand = this.returnItem;
                this.setScreen(owner);
            }
        }
        // Demo screen exit: opens demoUrl, ignoring failures, then destroys the MIDlet.
        if (dialogEntry == this.exitItem) {
            try {
                MainCanvas.midlet.platformRequest(MainCanvas.demoUrl);
            }
            catch (Exception ex7) {}
            MainCanvas.midlet.destroyApp(true);
        }
    }
    
    public void onLanguageChanged() {
    }
    
    /**
     * A non-null screen becomes current, game or loading state moves to menu state 2, and onShow
     * is called. A null screen enters game state and resumes gameEngine, so a game must exist.
     * slotItems survive only while a slot screen is shown.
     */
    public final void setScreen(final Menu currentScreen) {
        if (currentScreen != this.loadScreen && currentScreen != this.saveScreen) {
            this.slotItems = null;
        }
        if (currentScreen != null) {
            this.currentScreen = currentScreen;
            // Loading state moves to 2 only for the main menu or game-over screen, while any
            // screen ends game state.
            if ((this.state == -1 && (currentScreen == this.mainMenu || currentScreen == this.gameOverScreen)) || this.state == 1) {
                this.state = 2;
            }
            this.currentScreen.onShow();
            if (currentScreen != this.loadScreen) {
                this.loadScreen = null;
            }
            else if (currentScreen != this.saveScreen) {
                this.saveScreen = null;
            }
            // Showing the main menu lays it out again unless Backlight.held is set, then plays
            // Backlight 0.
            if (currentScreen == this.mainMenu) {
                if (!Backlight.held) {
                    this.mainMenu.layout();
                }
                Backlight.play(0);
            }
        }
        else {
            Menu.focused = null;
            this.state = 1;
            MainCanvas.gameEngine.resume();
        }
    }
    
    /**
     * With useClockFormat the value counts tenths of a second: 1234 gives 123 s, shown as 2:03:4,
     * and seconds under 10 get a leading zero. Otherwise the value is plain decimal.
     */
    public static final String formatScore(final int n) {
        String string;
        if (MainCanvas.useClockFormat) {
            final int n2 = n / 10;
            string = new StringBuffer().append(n2 / 60).append(":").append((n2 % 60 < 10) ? "0" : "").append(n2 % 60).append(":").append(n % 10).toString();
        }
        else {
            string = Long.toString(n);
        }
        return string;
    }
    
    /**
     * An empty table (first score 0) gives one line, text 33. Otherwise there is one row per score
     * up to the first zero, as "rank: name score", wrapped to the menu width and added line by
     * line; a null name prints as empty.
     */
    public final Menu buildScoresScreen(final int n) {
        final Menu menu = new Menu(this.getWidth() - 10, this.getHeight(), 0, 28);
        if (MainCanvas.highScores[0] == 0) {
            menu.add(1, 33, null);
        }
        else {
            for (int i = 0; i < 5 && MainCanvas.highScores[i] != 0; ++i) {
                final String s = MainCanvas.highScoreNames[i];
                final String s2 = new StringBuffer().append(i + 1).append(": ").append((s != null) ? s : "").append(" ").append(formatScore(MainCanvas.highScores[i])).toString();
                final String[] wrapText = Menu.wrapText(s2, menu.width, 0);
                for (int j = 0; j < wrapText.length; ++j) {
                    menu.add(1, wrapText[j]);
                }
            }
        }
        menu.layout();
        menu.listener = this;
        return menu;
    }
    
    /**
     * b true builds the load screen (title 26) and false the save screen (title 27); menu is where
     * the back command returns.
     */
    public final Menu buildSlotsScreen(final boolean b, final Menu menu) {
        final Menu menu2 = new Menu(this.getWidth() - 10, this.getHeight(), 0, b ? 26 : 27);
        try {
            this.slotItems = new DialogEntry[5];
            int n = 0;
            for (int i = 0; i < 5; ++i) {
                if (MainCanvas.savedRecords[i] != null) {
                    final String[] summary = new String[2];
                    final DataInputStream dataInputStream;
                    // readSaveInfo fills the two summary strings and returns a status code.
                    final int saveSummary = GameWorld2.readSaveInfo(dataInputStream = new DataInputStream(new ByteArrayInputStream(MainCanvas.savedRecords[i])), summary);
                    dataInputStream.close();
                    ++n;
                    // when loading, only records whose summary reports 1 can be picked
                    if (!b || saveSummary == 1) {
                        (this.slotItems[i] = menu2.add(8, summary)).spacing = 0;
                    }
                    else {
                        // Shown but not selectable, and left out of slotItems.
                        menu2.add(2, summary);
                    }
                }
                else if (!b) {
                    // Empty slots are offered only when saving.
                    this.slotItems[i] = menu2.add(0, 20, null);
                }
            }
            // A load screen with no saved slot shows a single text 20 entry.
            if (b) {
                if (n == 0) {
                    menu2.add(1, 20, null);
                }
            }
            ((DialogEntry)menu2.items.elementAt(0)).top = 0;
        }
        catch (IOException ex) {}
        menu2.rightCommand = new DialogEntry(3, 14, menu);
        menu2.layout();
        menu2.listener = this;
        return menu2;
    }
    
    /**
     * Called by the loop on each pass. After a hide it blocks in 100 ms waits until showNotify
     * sets lastShowTime, then returns true once. Outside a game it sets Backlight.held. In menu
     * state with no game it schedules the idle Backlight play for one second after the show.
     * Returns false when no hide occurred.
     */
    public final boolean pollInputGate() {
        if (this.lastHideTime > 0L) {
            this.lastHideTime = 0L;
            if (this.state != 1) {
                Backlight.held = true;
            }
            while (this.lastShowTime <= 0L) {
                synchronized (this.sleepLock) {
                    try {
                        this.sleepLock.wait(100L);
                    }
                    catch (InterruptedException ex) {}
                }
            }
            if (this.state == 2 && MainCanvas.gameEngine == null) {
                this.idleDeadline = this.lastShowTime + 1000L;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Format is a signed short count followed by that many writeUTF strings.
     */
    public static final String[] readStringArray(final DataInputStream dataInputStream) throws IOException {
        final short short1;
        final String[] array = new String[short1 = dataInputStream.readShort()];
        for (int i = 0; i < short1; ++i) {
            array[i] = dataInputStream.readUTF();
        }
        return array;
    }
    
    /**
     * Reads /text__<code>.txt for languageIndex: its first string array becomes texts, and
     * readTexts consumes the rest. On any failure it retries once with index 0. For example,
     * languageIndex -1 after a failed loadRecord throws on the array access and falls back to
     * language 0. If index 0 also fails, texts can be left null.
     */
    public static final synchronized void loadTexts() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(MainCanvas.languageCodes[MainCanvas.languageIndex]).append(".txt").toString()));
            MainCanvas.texts = null;
            MainCanvas.texts = readStringArray(dataInputStream);
            MainCanvas.instance.readTexts(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex) {
            if (MainCanvas.languageIndex != 0) {
                MainCanvas.languageIndex = 0;
                loadTexts();
            }
        }
    }
    
    /**
     * Reads /lang: an array of language codes followed by setting strings. A code whose text
     * resource fails to open or close is dropped, the remaining codes are packed to the front, and
     * languageCount counts them. The scan ends by exception at the end of the resource, so the
     * catch block computes the result. It returns true only when no language was chosen yet and
     * more than one is available, telling the caller to offer the picker; languageIndex then
     * defaults to 0.
     */
    public final boolean loadLanguages() {
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        try {
            MainCanvas.languageCodes = readStringArray(dataInputStream);
            MainCanvas.languageCount = 0;
            DataInputStream dataInputStream2 = null;
            for (int i = 0; i < MainCanvas.languageCodes.length; ++i) {
                try {
                    dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(MainCanvas.languageCodes[i]).append(".txt").toString()));
                    dataInputStream2.close();
                    System.gc();
                }
                catch (Exception ex) {
                    MainCanvas.languageCodes[i] = null;
                    continue;
                }
                MainCanvas.languageCodes[MainCanvas.languageCount++] = MainCanvas.languageCodes[i];
            }
            // key/value pairs are read until the end of the resource
            while (true) {
                final String utf;
                // 'portalURL' is followed by its value, which is resolved through resolveUrl;
                // 'demo' on its own turns on demo mode; any other string is read and passed over.
                if ("portalURL".equals(utf = dataInputStream.readUTF())) {
                    MainCanvas.portalUrl = resolveUrl(dataInputStream.readUTF());
                }
                if (!"demo".equals(utf)) {
                    continue;
                }
                MainCanvas.demoMode = true;
            }
        }
        catch (Exception ex2) {
            if (MainCanvas.languageIndex < 0) {
                MainCanvas.languageIndex = 0;
                if (MainCanvas.languageCount > 1) {
                    return true;
                }
            }
            return false;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * The text resource holds string blocks, each a short count followed by length-prefixed
     * strings, and block 0 is the texts array. The first n blocks are skipped by reading each
     * string's two-byte length and skipping that many bytes; block n then fills the page. n is 4
     * for help (action 13) and 5 for the about page (action 14). The about page adds a DEMO line
     * in demo mode and a version line from MIDlet-Version. On errors the current screen stays.
     */
    private final void showTextPage(final int n, final Menu menu) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(MainCanvas.languageCodes[MainCanvas.languageIndex]).append(".txt").toString()));
            final Menu menu2;
            (menu2 = new Menu(this.getWidth() - 20, this.getHeight(), -1, -1)).flags = 256;
            menu2.anchor = 20;
            menu2.centerX = 10;
            menu2.top = 20;
            for (int i = 0; i < n; ++i) {
                for (int short1 = dataInputStream.readShort(), j = 0; j < short1; ++j) {
                    dataInputStream.skipBytes(dataInputStream.readShort());
                }
            }
            final int short2 = dataInputStream.readShort();
            if (MainCanvas.demoMode && n == 5) {
                menu2.add(1, "DEMO");
            }
            for (int k = 0; k < short2; ++k) {
                menu2.add(2, dataInputStream.readUTF());
            }
            dataInputStream.close();
            if (n == 5) {
                menu2.add(1, " ");
                menu2.add(1, MainCanvas.texts[25].concat(": ").concat(MainCanvas.midlet.getAppProperty("MIDlet-Version")));
            }
            menu2.rightCommand = new DialogEntry(3, 14, menu);
            menu2.rightCommand.slot = 12;
            menu2.maxY = MainCanvas.screenHeight - 50;
            menu2.layout();
            this.setScreen(menu2);
        }
        catch (Exception ex) {}
    }
    
    // xor with the key, then rotate right by the shift within one byte
    public static final int scrambleByte(final int n, final int n2, final int n3) {
        final int xor = n3 ^ n;
        // Example: key 1, shift 1, input 3 gives xor 2, and rotating right by one bit gives 1.
        return 0xFF & ((0xFF & xor) >> n2 | xor << 8 - n2);
    }
    
    // inverse of scrambleByte
    public static final int unscrambleByte(final int n, final int n2, final int n3) {
        // Rotates left by the shift, then applies the xor: 1 rotated left once is 2, and xor with
        // key 1 gives 3 back.
        return (0xFF & ((0xFF & n3) >> 8 - n2 | n3 << n2)) ^ n;
    }
    
    /**
     * Replaces both score arrays with empty ones, so every score reads 0 and every name null.
     */
    public static final void initScores() {
        MainCanvas.highScores = new int[5];
        MainCanvas.highScoreNames = new String[5];
    }
    
    /**
     * Appends slots and scores to the stream that already holds the option header. The whole
     * buffer is then written as record 1 of the options store, added instead when the store is
     * empty. b true closes the streams first, which flushes the data stream. Store errors are
     * swallowed.
     */
    public static final void saveRecord(final DataOutputStream dataOutputStream, final ByteArrayOutputStream byteArrayOutputStream, final boolean b) throws Exception {
        // the scramble key is derived from the clock and stored ahead of the records
        int n = 1 + Math.abs((int)(System.currentTimeMillis() % 253L));
        // The shift starts between 1 and 7, and the key between 1 and 253.
        int n2 = 1 + Math.abs((int)((System.currentTimeMillis() & 0xFFFF00L) >> 8) % 7);
        dataOutputStream.writeByte(n);
        dataOutputStream.writeByte(n2);
        // Slots are written from last to first, each as a short length (0 for empty) followed by
        // its bytes in reverse. Key and shift advance on every byte: the key wraps as a byte, and
        // the shift cycles mod 8, so 7 becomes 0. loadRecord replays the same sequence.
        for (int i = MainCanvas.savedRecords.length - 1; i >= 0; --i) {
            final byte[] array;
            if ((array = MainCanvas.savedRecords[i]) != null) {
                dataOutputStream.writeShort(array.length);
                for (int j = array.length - 1; j >= 0; --j) {
                    dataOutputStream.writeByte((byte)scrambleByte(n, n2, array[j]));
                    n = (byte)(n + 1);
                    n2 = (byte)((n2 + 1) % 8);
                }
            }
            else {
                dataOutputStream.writeShort(0);
            }
        }
        // Scores follow as an int plus a UTF name, with an empty string when there is no name.
        for (int k = 0; k < 5; ++k) {
            dataOutputStream.writeInt(MainCanvas.highScores[k]);
            if (MainCanvas.highScoreNames[k] != null) {
                dataOutputStream.writeUTF(MainCanvas.highScoreNames[k]);
            }
            else {
                dataOutputStream.writeUTF("");
            }
        }
        if (b) {
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("shitshitoptions", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
    }
    
    public void readState(final DataInputStream dataInputStream) throws Exception {
    }
    
    /**
     * Reads record 1 in saveRecord's order. If the store cannot be opened or read, it is deleted;
     * the stream is then null, so reading fails. Any read failure zeroes the scores and marks no
     * language chosen, while optionFlags keeps whatever it held. Slots already read keep their new
     * contents.
     */
    public final void loadRecord() {
        DataInputStream dataInputStream = null;
        RecordStore openRecordStore = null;
        boolean b = false;
        try {
            openRecordStore = RecordStore.openRecordStore("shitshitoptions", false);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(1)));
        }
        catch (Exception ex) {
            b = true;
        }
        finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (RecordStoreException ex4) {}
            }
            if (b) {
                try {
                    RecordStore.deleteRecordStore("shitshitoptions");
                }
                catch (RecordStoreException ex5) {}
            }
        }
        MainCanvas.highScores = new int[5];
        MainCanvas.highScoreNames = new String[5];
        try {
            MainCanvas.optionFlags = dataInputStream.readByte();
            MainCanvas.languageIndex = dataInputStream.readByte();
            this.readState(dataInputStream);
            // These are the key and shift written by saveRecord; the loop below mirrors its order
            // and its per-byte advance.
            byte byte1 = dataInputStream.readByte();
            byte b2 = dataInputStream.readByte();
            for (int i = MainCanvas.savedRecords.length - 1; i >= 0; --i) {
                final short short1;
                if ((short1 = dataInputStream.readShort()) > 0) {
                    final byte[] array = new byte[short1];
                    for (int j = array.length - 1; j >= 0; --j) {
                        array[j] = (byte)unscrambleByte(byte1, b2, dataInputStream.readByte());
                        // The byte arithmetic matches saveRecord's (byte) cast of the key, so the
                        // wrapping stays in step.
                        ++byte1;
                        b2 = (byte)((b2 + 1) % 8);
                    }
                    MainCanvas.savedRecords[i] = array;
                }
                else {
                    MainCanvas.savedRecords[i] = null;
                }
            }
            for (int k = 0; k < 5; ++k) {
                MainCanvas.highScores[k] = dataInputStream.readInt();
                MainCanvas.highScoreNames[k] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex2) {
            for (int l = 0; l < 5; ++l) {
                MainCanvas.highScores[l] = 0;
                MainCanvas.highScoreNames[l] = null;
                MainCanvas.languageIndex = -1;
            }
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex8) {}
            }
        }
    }
    
    /**
     * Shows the demo message for the current language. When a demo URL exists, exitItem on the
     * left opens it and exits, and the right command returns to the main menu.
     */
    public final void showDemoScreen() {
        final Menu demoScreen;
        (demoScreen = new Menu(MainCanvas.screenWidth - 10, MainCanvas.screenHeight, -1, -1)).flags = 256;
        demoScreen.anchor = 17;
        demoScreen.centerX = MainCanvas.screenWidth >> 1;
        demoScreen.top = 20;
        this.loadDemoStrings();
        demoScreen.add(2, MainCanvas.demoMessage);
        if (MainCanvas.demoUrl != null) {
            if (this.exitItem == null) {
                this.exitItem = new DialogEntry(0, 6);
            }
            demoScreen.leftCommand = this.exitItem;
            demoScreen.rightCommand = new DialogEntry(3, 14, this.mainMenu);
        }
        else {
            demoScreen.rightCommand = new DialogEntry(3, 14, this.mainMenu);
        }
        demoScreen.listener = this;
        demoScreen.layout();
        this.setScreen(demoScreen);
    }
    
    /**
     * Rescans /lang, skipping the code array, for the keys demoMsg__ and demoURL__ followed by the
     * lower-cased current code; the string after a matching key is its value. Reading stops by
     * exception at the end of the resource, and keys that are not found leave both fields null.
     */
    private void loadDemoStrings() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/lang");
        try {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            readStringArray(dataInputStream);
            final String string = new StringBuffer().append("demoMsg__").append(MainCanvas.languageCodes[MainCanvas.languageIndex].toLowerCase()).toString();
            final String string2 = new StringBuffer().append("demoURL__").append(MainCanvas.languageCodes[MainCanvas.languageIndex].toLowerCase()).toString();
            MainCanvas.demoMessage = null;
            MainCanvas.demoUrl = null;
            while (true) {
                final String utf;
                if (string.equals(utf = dataInputStream.readUTF())) {
                    MainCanvas.demoMessage = dataInputStream.readUTF();
                }
                if (!string2.equals(utf)) {
                    continue;
                }
                MainCanvas.demoUrl = resolveUrl(dataInputStream.readUTF());
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    // "jad:" values name an application property, optionally followed by "|prefix"
    private static String resolveUrl(final String s) {
        // Values without the jad: prefix are used as they are.
        if (!s.startsWith("jad:")) {
            return s;
        }
        final String substring;
        final int lastIndex;
        // The prefix form applies only when a '|' exists with non-blank text after the last one.
        if ((lastIndex = (substring = s.substring(4)).lastIndexOf(124)) != -1 && substring.substring(lastIndex + 1).trim().length() != 0) {
            final String substring2 = substring.substring(0, lastIndex);
            final String substring3 = substring.substring(lastIndex + 1);
            final String appProperty;
            if ((appProperty = GMIDlet.instance.getAppProperty(substring2)) == null) {
                return null;
            }
            final String string;
            // Example: prefix pre and property value "a b" give pre&url=a+b. Past 128 chars the
            // bare property value is returned instead.
            if ((string = new StringBuffer().append(substring3).append("&url=").append(urlEncode(appProperty)).toString()).length() > 128) {
                return appProperty;
            }
            return string;
        }
        else {
            // With no '|', or only blank text after it, the name without that tail is looked up
            // directly; a missing property gives null.
            final String s2 = (lastIndex == -1) ? substring : substring.substring(0, lastIndex);
            return GMIDlet.instance.getAppProperty(s2);
        }
    }
    
    /**
     * Form-style encoding per char: a space becomes +, while letters, digits, -, _ and . stay.
     * Every other char becomes % plus upper-case hex, zero-padded below 16, so / gives %2F and a
     * tab gives %09.
     */
    private static String urlEncode(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char char1;
            if ((char1 = s.charAt(i)) == ' ') {
                sb.append("+");
            }
            else if ((char1 >= '0' && char1 <= '9') || (char1 >= 'A' && char1 <= 'Z') || (char1 >= 'a' && char1 <= 'z')) {
                sb.append(char1);
            }
            else if (char1 == '-' || char1 == '_' || char1 == '.') {
                sb.append(char1);
            }
            else {
                sb.append("%");
                if (char1 < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(char1).toUpperCase());
            }
        }
        return sb.toString();
    }
    
    static {
        // Defaults before loadRecord runs: cheats off, option bits 0-2 set, no language chosen,
        // five empty save slots, and painting suppressed until the first repaintNow.
        MainCanvas.cheatsEnabled = false;
        MainCanvas.optionFlags = 7;
        MainCanvas.languageIndex = -1;
        MainCanvas.savedRecords = new byte[5][];
        MainCanvas.skipPaint = true;
    }
}
