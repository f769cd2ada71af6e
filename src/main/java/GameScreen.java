/*
 * Drives the game's start-up, menus, tutorial screens and shared visual effects on top of
 * MainCanvas. onStart loads images, level data, sprite templates and texts behind a fading splash
 * with a progress bar, then builds the menus. createScreen assembles each menu by id, and
 * onItemSelected turns an entry's action code into the next screen, a new GameWorld2 engine or a
 * save update. finishLevel decides what follows a finished scene and records progress that
 * writeState and readState persist. Static state ties these together: screenState and the tutorial
 * counters steer drawMenuBackground and applyHint, while onFrameEnd paints fades, cheat text,
 * progress bars and overlays after each frame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MainCanvas {
    /**
     * Game menu built by createScreen(10); it is rebuilt after the save or unlock state changes,
     * so its continue and mode picker entries match that state.
     */
    public static Menu menu;

    /**
     * Seven 16x16 ARGB masks, one per fade level 1..7, filled by buildFadeTable and tiled over the
     * screen by onFrameEnd.
     */
    private static int[][] fadeTable = new int[7][256];
    /**
     * Current fade step: 0 paints solid black and 1..7 pick a mask from fadeTable; stepping past 7
     * or below 0 ends the fade.
     */
    public static byte fadeLevel;
    private static boolean fadingIn;
    private static boolean fadingOut;
    /**
     * While true, onFrameEnd keeps painting the overlay at the current fadeLevel without stepping
     * it; startFade clears it.
     */
    public static boolean fading;

    /**
     * Unlocked levels, one row of 14 per scene type 0..2: the level lists of screens 12, 13 and 14
     * read rows 0, 1 and 2, and their actions 41..43 set sceneType to action minus 41.
     */
    public static boolean[][] unlocked = new boolean[3][];
    /**
     * Level and scene type that continue resumes; -1 in both means no saved run. savedMode holds
     * the scene type to play next, not the one just finished.
     */
    public static byte savedLevel = -1;
    public static byte savedMode = -1;
    /**
     * Set once any level in any row is unlocked; it adds the mode picker entry to the game menu.
     */
    public static boolean hasUnlocked = false;

    /**
     * Which of the two runner positions the cursor marks while screenState is 1;
     * drawMenuBackground changes it from lastKey.
     */
    public static boolean leftRunnerChosen;
    public static int lastKey;
    /**
     * Per-level scores with the same row layout as unlocked; saved alongside it and summed into
     * totalScore.
     */
    public static int[][] scores;

    static {
        scores = new int[3][14];
    }

    public static long totalScore;
    public Sprite hudTop;
    public Sprite hudBottom;
    public Sprite hudLeft;
    public Sprite footer;
    public Sprite leftIcon;
    public static Sprite playerSprite;
    public Sprite statusBar;
    public Sprite frameTiles;
    public Sprite runnerCursor;
    public Sprite hintSprite;

    /**
     * One row per tutorial screenState 0..3; applyHint reads one entry per step: -1 shows no
     * message, 0 and 1 show the step's message with different poses and icons. Row 2, for example,
     * serves steps 11 and 12 of screen 18, and row 3 steps 13 to 16 of screen 20.
     */
    private static final byte[][] tutorialTransitions = {
            {0, 1, 0, 0, 1, 1, 1, -1},
            {0},
            {0, 1},
            {0, 0, 0, -1}
    };

    /**
     * Filled by readTexts in the order labels, messages, extraStrings; messages is indexed by
     * tutorialStep and by fixed numbers in createScreen.
     */
    public static String[] labels;
    public String[] messages;
    public String[] extraStrings;

    /**
     * Entry last drawn with focus by drawItemFrame; a change of entry restarts playerSprite's
     * animation.
     */
    public DialogEntry focusedItem = null;

    /**
     * Millisecond deadline, truncated to int, for the next toggle of the cheat banner.
     */
    public static int cheatUntil = 0;
    public static boolean cheatBlink = false;
    public static byte cheatBlinkCount;
    private static String cheatText = "";

    /**
     * 48-bit linear congruential state for nextRandom, seeded from the clock so each run gives a
     * different sequence.
     */
    private static long rngSeed = System.currentTimeMillis();
    // particle positions and velocities are fixed point with 10 fractional bits
    private static int particleCapacity = 128;
    /**
     * Parallel particle arrays indexed by slot; a slot is live while its life is above zero and
     * its type is non-zero.
     */
    private static int[] particleX = new int[particleCapacity];
    private static int[] particleY = new int[particleCapacity];
    private static int[] particleVx = new int[particleCapacity];
    private static int[] particleVy = new int[particleCapacity];
    private static byte[] particleType = new byte[particleCapacity];
    private static byte[] particleLife = new byte[particleCapacity];
    private static boolean[] particleGravity = new boolean[particleCapacity];
    /**
     * Next slot spawnParticle writes; new particles overwrite older ones in ring order.
     */
    private static int particleIndex = 0;
    /**
     * Values shown by score popups, a ring of five slots matched to particle types 122..126.
     */
    private static short[] popupValues = new short[5];
    private static byte popupIndex = 0;

    /**
     * Scene drawn behind tutorial screens: -1 none, -10 a full-screen message, 0..5 select the
     * assets loaded by loadStateAssets and the branch taken in drawMenuBackground.
     */
    public static byte screenState = -1;
    /**
     * Percent 0..100 drawn by drawProgressBar while showProgressBar is set.
     */
    public int progress = 0;
    public boolean showProgressBar;

    /**
     * Index of the tutorial message on screen; each tutorial screen sets a start value and
     * applyHint only increments it, while onItemSelected compares it with that screen's limit.
     */
    private static int tutorialStep;
    /**
     * Hint kind of the current step, taken from tutorialTransitions; -1 means no message.
     */
    private static byte tutorialHint = -1;
    /**
     * Position within the current screenState's row of tutorialTransitions.
     */
    private static byte tutorialPos;

    public GameScreen(GMIDlet dlet) {
        super(dlet);
        useClockFormat = false;
    }

    /**
     * Runs the whole start-up once; startedAt is handed to updateSplash on each redraw. Any
     * exception from the loading steps ends start-up silently, leaving the canvas in whatever
     * state it had reached.
     */
    public final void onStart() {
        long startedAt = System.currentTimeMillis();
        // The masks must exist before the first transition paints an overlay.
        buildFadeTable();
        state = -3;
        loadSplashImage();
        backgroundColor = 0xFFFFFF;
        // Fades the white splash in and holds it for a second before loading starts.
        transition(true);
        sleep(1000);

        int progressSum = 0;
        try {
            // loadLanguages reports whether the language menu should be shown first.
            boolean showMenu = loadLanguages();

            // The rows must exist before the saved record is read into them.
            unlocked[1] = new boolean[14];
            unlocked[0] = new boolean[14];
            unlocked[2] = new boolean[14];

            loadRecord();

            byte lang = 0;
            // A language already chosen (index above -1) skips the language menu and selects that
            // language's title image; otherwise the first code is used.
            if (languageIndex > -1) {
                showMenu = false;
                lang = languageIndex;
            }

            // The title image for the language stays in a local until slot 0 can be replaced.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ti__".concat(languageCodes[lang])));
            Image titleImage = GMIDlet.loadImage(stream, -1);
            stream.close();

            // Resource /l begins with an image count and one skipped byte, then the images, then
            // the Backlight and level data read below; the reads must keep this exact order.
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/l"));
            byte imageCount = dataStream.readByte();
            dataStream.readByte();
            GMIDlet.initImages(imageCount);
            int loaded = 0;
            // The first four images load before state moves to -1 because the loading screen draws
            // them; drawLoadingScreen uses slots 3 and 4 for the progress bar row.
            GMIDlet.loadImage(dataStream, loaded++);
            GMIDlet.loadImage(dataStream, loaded++);
            GMIDlet.loadImage(dataStream, loaded++);
            GMIDlet.loadImage(dataStream, loaded++);
            // Fades out the splash, puts the title image into slot 0 and fades in the loading
            // screen.
            transition(false);

            splashImage = null;
            GMIDlet.images[0] = titleImage;
            state = -1;
            transition(true);

            // The remaining images fill the bar to about 50 percent: with 24 images stepSize is
            // 50000 / 20 = 2500, and after all 20 progressSum / 1000 is 50. Scaling by 1000 keeps
            // each image's share from rounding to zero when there are more images than percent
            // points.
            int stepSize = 50000 / (imageCount - 4);
            while (loaded < imageCount) {
                GMIDlet.loadImage(dataStream, loaded++);
                progressSum += stepSize;
                setProgress(progressSum / 1000);
            }

            // One byte lies between the images and the Backlight data.
            dataStream.readByte();
            Backlight.load(dataStream);
            setProgress(60);
            GameWorld2.loadLevelData(dataStream);
            dataStream.close();
            setProgress(65);

            // Sprite resource: an unsigned group count, the groups, a short template count, then
            // each template. A failure stops reading templates but not start-up, and finally
            // closes the stream either way.
            InputStream sprStream = getClass().getResourceAsStream("/spr");
            try {
                DataInputStream sprIn = new DataInputStream(sprStream);
                int spriteGroups = sprIn.readByte() & 0xFF;
                Sprite.initGroups(spriteGroups);
                Sprite.readGroups(sprIn);
                short spriteCount = sprIn.readShort();
                Sprite.initTemplates(spriteCount);
                for (int s = 0; s < spriteCount; s++) {
                    Sprite sp = new Sprite();
                    sp.id = s;
                    sp.read(sprIn);
                    Sprite.templates[s] = sp;
                    // Each template redraws the splash with the bar visible, then hides the bar
                    // until the next one.
                    showProgressBar = true;
                    updateSplash(startedAt);
                    showProgressBar = false;
                }
            } catch (Exception e) {
            } finally {
                try {
                    sprStream.close();
                } catch (Exception e) {
                }
            }

            setProgress(70);
            setProgress(77);
            loadTexts();
            setProgress(87);

            // HUD and menu sprites come from level header bytes; playerSprite and leftIcon share
            // one template but are set to animations 1 and 2, after Sprite.loadPending follows the
            // spawns.
            hudTop = GameWorld2.spawnActor(GameWorld2.headerByte34);
            hudBottom = GameWorld2.spawnActor(GameWorld2.headerByte35);
            hudLeft = GameWorld2.spawnActor(GameWorld2.headerByte37);
            footer = GameWorld2.spawnActor(GameWorld2.headerByte36);
            playerSprite = GameWorld2.spawnActor(GameWorld2.headerByte5);
            leftIcon = GameWorld2.spawnActor(GameWorld2.headerByte5);
            statusBar = GameWorld2.spawnActor(GameWorld2.headerByte2);
            frameTiles = GameWorld2.spawnActor(GameWorld2.headerByte38);
            hintSprite = GameWorld2.spawnActor(GameWorld2.headerByte42);
            Sprite.loadPending();
            leftIcon.setAnim(2);
            playerSprite.setAnim(1);
            setProgress(95);

            // Screen 4's result is discarded; menu keeps the game menu built from screen 10.
            createScreen(4, null);
            menu = createScreen(10, mainMenu);
            setProgress(100);

            showProgressBar = false;
            // Waits, redrawing the loading screen every 20 ms, until state reaches 2.
            while (state != 2) {
                showProgressBar = true;
                updateSplash(startedAt);
                showProgressBar = false;
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }

            // Fades out, opens the main or language menu, drops image 1 (the image
            // drawLoadingScreen centres near the bar) and fades in again.
            transition(false);
            showMainMenu(showMenu);
            GMIDlet.images[1] = null;
            startFade(true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replaces the title image with the new language's; slot 0 is cleared first, so a failed load
     * leaves it null rather than keeping the old language's image.
     */
    public final void onLanguageChanged() {
        GMIDlet.images[0] = null;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ti__".concat(languageCodes[languageIndex])));
        try {
            GMIDlet.images[0] = GMIDlet.loadImage(stream, -1);
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void drawSplash() {
        // Splash index 2 is not drawn here; every other index goes to MainCanvas.
        if (splashIndex == 2) return;
        super.drawSplash();
    }

    /**
     * Loading screen: white background, the title at top centre, image 1 centred with its bottom
     * edge 16 px below the top of the progress bar row, and an empty bar on the bottom edge.
     * Anchor 32|1 is BOTTOM|HCENTER and 1|16 is HCENTER|TOP.
     */
    public final void drawLoadingScreen() {
        currentGraphics.setColor(0xFFFFFF);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);

        Image logo = GMIDlet.images[1];
        Image titleImg = GMIDlet.images[0];
        Image pbBar = GMIDlet.images[3];
        Image pbBg = GMIDlet.images[4];
        int y = screenHeight - pbBar.getHeight() + 16;

        if (logo != null && titleImg != null && pbBar != null && pbBg != null) {
            currentGraphics.drawImage(logo, screenWidth >> 1, y, 32 | 1);
            currentGraphics.drawImage(titleImg, screenWidth >> 1, 0, 1 | 16);
            drawProgressBar(0, screenHeight - pbBar.getHeight(), 0);
        }
    }

    /**
     * Draws the focus decoration for entry e only when b is true; menus with flag bit 16 get image
     * 7 left of the item in item-relative coordinates, the others get leftIcon and playerSprite.
     */
    public final void drawItemFrame(Graphics g, int x, Menu m, DialogEntry e, boolean b) {
        if ((m.flags & 1 << 16) != 0) {
            if (b) {
                g.drawImage(GMIDlet.images[7], -(e.getWidth() / 2) - 20, -e.getHeight(), 4 | 16);
            }
        } else {
            if (b) {
                // leftIcon is placed in screen coordinates, so the item translation is removed for
                // the draw and restored afterwards.
                int tx = g.getTranslateX();
                int ty = g.getTranslateY();
                g.translate(-tx, -ty);
                leftIcon.update();
                leftIcon.draw(screenWidth >> 1, 0);
                g.translate(tx, ty);
            }
            if (b) {
                // Moving focus to a new entry restarts playerSprite at animation 1.
                if (focusedItem != e) {
                    focusedItem = e;
                    playerSprite.setAnim(1);
                }
                playerSprite.update();
                playerSprite.draw(0, 0);
            }
        }
    }

    /**
     * MainCanvas builds the screen first; only ids for which it returns null are built here. Every
     * menu built here then passes through the shared tail, which sets the listener, offset -12 and
     * a final layout.
     */
    public final Menu createScreen(int id, Menu parent) {
        Menu m = super.createScreen(id, parent);
        if (m != null) {
            // Base screens 4 and 6 sit 10 px lower.
            if (id == 4 || id == 6) {
                m.top += 10;
            }
            m.offset = -12;
            m.layout();
            return m;
        }

        switch (id) {
            // Loading screen shown while an engine prepares a level; flags 5 also makes
            // drawMenuBackground paint a plain background and a panel.
            case 5: {
                m = new Menu(getWidth() - 16, getHeight(), -1, -1);
                m.flags = 5;
                m.anchor = 1 | 16;
                m.centerX = mainMenu.width >> 1;

                // Footer height counts both bound rows, hence the + 1; screenH is the space above
                // the footer and the bar tiles in which the text is centred.
                int footerH = footer.boundBottom() - footer.boundTop() + 1;
                int screenH = screenHeight - footerH - GMIDlet.images[3].getHeight();

                // In progression (exitState 1) the message depends on the scene type: 0 shows
                // message 7, 1 message 8, 2 message 10; other types add nothing.
                if (GameWorld2.exitState == 1) {
                    int idx = -1;
                    switch (GameWorld2.sceneType) {
                        case 0:
                            idx = 7;
                            break;
                        case 1:
                            idx = 8;
                            break;
                        case 2:
                            idx = 10;
                            break;
                    }
                    if (idx >= 0) m.addText(2, messages[idx], 2);
                }

                if (GameWorld2.exitState == 0) {
                    DialogEntry de = new DialogEntry(1, 31);
                    de.alignment = 2;
                    m.add(de);
                }

                // Centres the items in screenH and lifts them 20 px: with screenH 200, two items
                // and font height 15, top is (200 - 30) / 2 - 20 = 65.
                m.top = (screenH - m.items.size() * Diagnostics.fontHeight(2)) / 2 - 20;
                m.layout();
                break;
            }

            // Score screen showing totalScore under header text 45; the right command returns to
            // mainMenu.
            case 9: {
                m = new Menu(getWidth() - 60, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = mainMenu.width >> 1;
                m.top += 20;

                DialogEntry header = new DialogEntry(1, 45);
                header.alignment = 3;
                m.add(header);

                DialogEntry scoreEntry = new DialogEntry(1, -1, new StringBuffer().append("").append(totalScore).toString());
                scoreEntry.alignment = 3;
                m.add(scoreEntry);

                m.rightCommand = new DialogEntry(3, 14, mainMenu);
                m.rightCommand.slot = 12;
                m.listener = this;
                m.layout();
                break;
            }

            // Game menu: continue (action 54) only with a saved level, new game (action 60)
            // always, and the mode picker (action 53) only once something is unlocked.
            case 10: {
                m = new Menu(getWidth() - 10, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top += 10;

                if (savedLevel >= 0) {
                    DialogEntry continueEntry = new DialogEntry(0, 6);
                    continueEntry.action = 54;
                    m.addAction(continueEntry, 54);
                }

                DialogEntry newEntry = new DialogEntry(0, 44, null);
                m.addAction(newEntry, 60);

                if (hasUnlocked) {
                    DialogEntry specialEntry = new DialogEntry(0, -1, labels[0]);
                    m.addAction(specialEntry, 53);
                }

                // A fresh loading screen is built here as the left command's target.
                m.leftCommand = new DialogEntry(3, 15, createScreen(5, null));
                m.rightCommand = new DialogEntry(3, 14, mainMenu);
                m.rightCommand.slot = 12;
                m.leftCommand.slot = 10;
                m.listener = this;
                m.offset = -12;
                m.layout();
                break;
            }

            // Level list for scene type 0: one entry per unlocked level, labelled with text 41 and
            // the one-based level number, each firing action 41.
            case 12: {
                m = new Menu(getWidth() - 10, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top += 10;

                for (int i = 0; i < 14; i++) {
                    if (unlocked[0][i]) {
                        DialogEntry de = new DialogEntry(0, -1, new StringBuffer().append(MainCanvas.texts[41]).append(" ").append(i + 1).toString());
                        m.addAction(de, 41);
                    }
                }

                m.leftCommand = new DialogEntry(3, 15, menu);
                m.rightCommand = new DialogEntry(3, 14, parent);
                m.leftCommand.slot = 10;
                m.rightCommand.slot = 12;
                m.listener = this;
                m.offset = -12;
                m.layout();
                break;
            }

            // Same list for row 1, firing action 42.
            case 13: {
                m = new Menu(getWidth() - 10, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top += 10;

                for (int i = 0; i < 14; i++) {
                    if (unlocked[1][i]) {
                        DialogEntry tde = new DialogEntry(0, -1, new StringBuffer().append(MainCanvas.texts[41]).append(" ").append(i + 1).toString());
                        m.addAction(tde, 42);
                    }
                }

                m.leftCommand = new DialogEntry(3, 15, menu);
                m.rightCommand = new DialogEntry(3, 14, parent);
                m.rightCommand.slot = 12;
                m.leftCommand.slot = 10;
                m.listener = this;
                m.layout();
                break;
            }

            // Same list for row 2, firing action 43.
            case 14: {
                m = new Menu(getWidth() - 10, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top += 10;

                for (int i = 0; i < 14; i++) {
                    if (unlocked[2][i]) {
                        DialogEntry rde = new DialogEntry(0, -1, new StringBuffer().append(MainCanvas.texts[41]).append(" ").append(i + 1).toString());
                        m.addAction(rde, 43);
                    }
                }

                m.leftCommand = new DialogEntry(3, 15, menu);
                m.rightCommand = new DialogEntry(3, 14, parent);
                m.rightCommand.slot = 12;
                m.leftCommand.slot = 10;
                m.listener = this;
                m.layout();
                break;
            }

            // First tutorial screen (screenState 0): tutorialStep starts at -1, so applyHint shows
            // message 0, and action 55 advances it until step 7.
            case 15: {
                m = new Menu(getWidth() - 10, getHeight(), -1, -1);
                m.flags = 256;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top = 34;

                tutorialStep = -1;
                tutorialPos = 0;
                applyHint(m, 7);

                m.leftCommand = new DialogEntry(0, 6, null);
                m.leftCommand.action = 55;
                m.leftCommand.slot = 10;

                m.offset = 70;
                m.listener = this;
                m.layout();
                break;
            }

            // Runner choice screen (screenState 1): starting at step 8, applyHint shows message 9
            // and the next press of action 56 reaches the limit 10; the left runner is
            // preselected.
            case 16: {
                m = new Menu(getWidth() - 10, getHeight(), -1, -1);
                m.flags = 256;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top = 34;

                screenState = 1;
                tutorialStep = 8;
                tutorialPos = 0;
                applyHint(m, 10);

                m.leftCommand = new DialogEntry(0, 6, null);
                m.leftCommand.action = 56;
                m.leftCommand.slot = 10;

                leftRunnerChosen = true;
                m.offset = 70;
                m.listener = this;
                m.layout();
                break;
            }

            // Between-levels screen built by finishLevel after scene type 2: a blank spacer entry,
            // action 51 to go on, and the screenState 4 assets.
            case 17: {
                m = new Menu(getWidth() - 10, getHeight(), -1, -1);
                m.flags = 256;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;

                DialogEntry spacer = new DialogEntry(1, -1, " ");
                m.addAction(spacer, 42);

                m.leftCommand = new DialogEntry(0, 6, null);
                m.leftCommand.action = 51;
                m.leftCommand.slot = 10;

                m.listener = this;
                m.layout();

                screenState = 4;
                loadStateAssets();
                break;
            }

            // After-level tutorial (screenState 2): steps 11 and 12, with the limit 13 reached
            // through action 57.
            case 18: {
                m = new Menu(getWidth() - 10, getHeight(), -1, -1);
                m.flags = 256;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top = 34;

                screenState = 2;
                tutorialStep = 10;
                tutorialPos = 0;
                applyHint(m, 13);

                m.leftCommand = new DialogEntry(0, 6, null);
                m.leftCommand.action = 57;
                m.leftCommand.slot = 10;

                m.layout();
                break;
            }

            // Mode picker: labels 2, 3 and 1 open the level lists of rows 0, 1 and 2 through
            // actions 46, 47 and 48.
            case 19: {
                m = new Menu(getWidth() - 10, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top += 10;

                m.addAction(new DialogEntry(0, -1, labels[2]), 46);
                m.addAction(new DialogEntry(0, -1, labels[3]), 47);
                m.addAction(new DialogEntry(0, -1, labels[1]), 48);

                m.leftCommand = new DialogEntry(3, 15, createScreen(5, null));
                m.rightCommand = new DialogEntry(3, 14, parent);
                m.leftCommand.slot = 10;
                m.rightCommand.slot = 12;

                m.listener = this;
                m.offset = -12;
                m.layout();
                break;
            }

            // Final tutorial (screenState 3): steps 13 to 16, with the limit 17 reached through
            // action 59.
            case 20: {
                m = new Menu(getWidth() - 10, getHeight(), -1, -1);
                m.flags = 256;
                m.anchor = 1 | 16;
                m.centerX = (mainMenu.width >> 1) + 5;
                m.top = 34;

                screenState = 3;
                tutorialStep = 12;
                tutorialPos = 0;
                applyHint(m, 17);

                m.leftCommand = new DialogEntry(0, 6, null);
                m.leftCommand.action = 59;
                m.leftCommand.slot = 10;

                m.layout();
                break;
            }

            // End screen after the final tutorial; the engine is stopped and released here, so
            // gameEngine must be non-null when this id is built.
            case 21: {
                gameEngine.stop();
                gameEngine = null;

                m = new Menu(getWidth() - 60, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = mainMenu.width >> 1;
                m.top += 20;

                m.addText(2, messages[16], 3);

                m.leftCommand = new DialogEntry(3, 6, mainMenu);
                m.leftCommand.slot = 10;
                break;
            }

            // Confirms starting over when a save exists: the left command runs action 44, the
            // right goes back to menu.
            case 22: {
                m = new Menu(getWidth() - 60, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = mainMenu.width >> 1;
                m.top += 20;

                m.add(2, MainCanvas.texts[46]);

                m.leftCommand = new DialogEntry(0, 15, null);
                m.leftCommand.action = 44;
                m.leftCommand.slot = 10;

                m.rightCommand = new DialogEntry(3, 14, menu);
                m.rightCommand.slot = 12;
                m.listener = this;
                m.offset = -12;
                m.layout();
                break;
            }

            // Two-choice screen: the left command runs action 61, the right action 62; both set
            // flag 3 and return to mainMenu.
            case 23: {
                m = new Menu(getWidth() - 60, getHeight(), 0, -1);
                m.flags |= 1;
                m.anchor = 1 | 16;
                m.centerX = mainMenu.width >> 1;
                m.top += 20;

                DialogEntry terms = new DialogEntry(1, 47);
                terms.alignment = 3;
                m.add(terms);

                m.leftCommand = new DialogEntry(0, 23, null);
                m.leftCommand.action = 61;
                m.leftCommand.slot = 10;

                m.rightCommand = new DialogEntry(0, 24, null);
                m.rightCommand.slot = 11;
                m.rightCommand.action = 62;

                m.listener = this;
                m.layout();
                break;
            }

            // Confirmation screen whose left command runs action 63, ending the MIDlet; the right
            // returns to mainMenu.
            case 24: {
                m = new Menu(getWidth() - 60, getHeight(), 0, -1);
                m.anchor = 1 | 16;
                m.centerX = mainMenu.width >> 1;
                m.top += 20;

                m.addText(2, MainCanvas.texts[50], 3);

                m.leftCommand = new DialogEntry(0, 23, null);
                m.rightCommand = new DialogEntry(3, 24, mainMenu);
                m.leftCommand.slot = 10;
                m.rightCommand.slot = 11;
                m.leftCommand.action = 63;
                break;
            }
        }

        // Shared tail for every id built above; it replaces any listener or offset set inside a
        // case.
        m.listener = this;
        m.offset = -12;
        m.layout();
        return m;
    }

    /**
     * Maps an entry's action code to the next step. Several cases fall through on purpose, so a
     * code near the top can also run the blocks below it; reordering cases changes which blocks
     * run.
     */
    public final void onItemSelected(DialogEntry e, Menu m) {
        super.onItemSelected(e, m);
        if (e == null) return;

        switch (e.action) {
            case 3:
                setScreen(createScreen(9, mainMenu));
                return;

            // Action 12 opens the game menu when there is a save or an unlock; with neither it
            // falls through and starts a new game.
            case 12:
                if (savedLevel >= 0 && savedMode >= 0 || hasUnlocked) {
                    setScreen(menu);
                    return;
                }
                // nothing to continue: falls through to a new game

            case 44:
                savedLevel = -1;
                savedMode = -1;
                levelIndex = 0;
                saveOptions();
                menu = createScreen(10, mainMenu);
                GameWorld2.exitState = 1;
                GameWorld2.sceneType = 0;
                transition(false);
                screenState = -10;
                repaintNow();
                screenState = 0;
                loadStateAssets();
                setScreen(createScreen(15, null));
                transition(true);
                return;

            case 17:
            case 53:
                setScreen(createScreen(19, currentScreen));
                return;

            // Level chosen from a list: scene type is the action minus 41, so 42 gives scene type
            // 1; exitState 0 marks a single level outside progression, and levelIndex takes the
            // chosen entry's list position. A running engine is stopped before a new one replaces
            // it.
            case 41:
            case 42:
            case 43:
                GameWorld.collected = null;
                GameWorld.startNode = -1;
                GameWorld2.sceneType = (byte) (e.action - 41);
                GameWorld2.exitState = 0;
                levelIndex = m.selectedIndex;
                if (gameEngine != null) {
                    gameEngine.stop();
                }
                gameEngine = new GameWorld2(this);
                showProgressBar = true;
                setScreen(createScreen(5, null));
                runPhase = 4;
                // falls through

            case 56:
                applyHint(currentScreen, 10);
                if (tutorialStep < 10) {
                    return;
                }
                releaseAssets();
                // falls through

            case 50:
                // Starts the level with a fresh engine, no tutorial scene behind the loading
                // screen, and runPhase 4.
                if (gameEngine != null) {
                    gameEngine.stop();
                }
                gameEngine = new GameWorld2(this);
                screenState = -1;
                setScreen(createScreen(5, null));
                runPhase = 4;
                return;

            case 46:
                setScreen(createScreen(12, currentScreen));
                return;

            case 47:
                setScreen(createScreen(13, currentScreen));
                return;

            case 48:
                setScreen(createScreen(14, currentScreen));
                return;

            // After-level tutorial: the first press shows step 12 and the second reaches 13 and
            // continues. In demo mode the run ends at the demo screen and the engine is released
            // instead.
            case 57:
                applyHint(currentScreen, 13);
                if (tutorialStep < 13) {
                    return;
                }
                if (demoMode) {
                    screenState = -1;
                    showDemoScreen();
                    gameEngine.stop();
                    gameEngine = null;
                    return;
                }
                GameWorld2.sceneType = 0;
                // falls through

            case 55:
                if (e.action == 55) {
                    applyHint(currentScreen, 7);
                    if (tutorialStep < 7) {
                        return;
                    }
                }
                releaseAssets();
                // falls through

            case 49:
            case 52:
                showProgressBar = true;
                GameWorld.collected = null;
                GameWorld.startNode = -1;
                setScreen(createScreen(5, null));
                GameWorld2.exitState = 1;
                GameWorld2.sceneType = 0;
                if (gameEngine != null) {
                    gameEngine.stop();
                }
                gameEngine = new GameWorld2(this);
                screenState = -1;
                runPhase = 4;
                return;

            // After screen 17: level index 14 leads to the final tutorial and any other to the
            // after-level tutorial; each releases the old background assets before loading the new
            // state's.
            case 51:
                if (levelIndex == 14) {
                    releaseAssets();
                    screenState = 3;
                    loadStateAssets();
                    setScreen(createScreen(20, null));
                } else {
                    releaseAssets();
                    screenState = 2;
                    loadStateAssets();
                    setScreen(createScreen(18, null));
                }
                pendingKey = 0;
                return;

            // Continue: savedMode is the scene type to play next. Scene type 2 opens the runner
            // choice screen first; the others go straight to loading.
            case 54:
                GameWorld2.exitState = 1;
                GameWorld2.sceneType = savedMode;
                levelIndex = savedLevel;
                if (GameWorld2.sceneType == 2) {
                    screenState = 1;
                    loadStateAssets();
                    setScreen(createScreen(16, null));
                } else {
                    if (gameEngine != null) {
                        gameEngine.stop();
                    }
                    gameEngine = new GameWorld2(this);
                    screenState = -1;
                    showProgressBar = true;
                    setScreen(createScreen(5, null));
                    runPhase = 4;
                }
                return;

            case 58:
                runPhase = 5;
                pendingKey = 0;
                return;

            // Final tutorial: once step 17 is reached the save is cleared and the end screen 21
            // follows.
            case 59:
                applyHint(currentScreen, 17);
                if (tutorialStep >= 17) {
                    releaseAssets();
                    levelIndex = 0;
                    savedLevel = -1;
                    savedMode = -1;
                    saveOptions();
                    screenState = -1;
                    menu = createScreen(10, mainMenu);
                    setScreen(createScreen(21, null));
                }
                return;

            // Without a save a new game starts at once by dispatching action 44 through this
            // method; with one the player confirms on screen 22 first.
            case 60:
                if (savedLevel == -1) {
                    DialogEntry newGame = new DialogEntry(0, 15, null);
                    newGame.action = 44;
                    onItemSelected(newGame, m);
                } else {
                    setScreen(createScreen(22, menu));
                }
                return;

            // Flag 3 keeps a non-zero value, while zero becomes 2.
            case 61: {
                int lang = getFlag(3);
                if (lang == 0) lang = 2;
                setFlag(3, lang);
                setScreen(mainMenu);
                return;
            }

            case 62:
                setFlag(3, 0);
                setScreen(mainMenu);
                return;

            case 63:
                midlet.destroyApp(true);
                break;
        }
    }

    /**
     * Reads the three string tables in a fixed order; a failure keeps the tables read so far and
     * skips the rest. GameWorld2.footerLines is cleared alongside.
     */
    public final void readTexts(DataInputStream in) {
        try {
            labels = readStringArray(in);
            messages = readStringArray(in);
            extraStrings = readStringArray(in);
            GameWorld2.footerLines = null;
        } catch (Exception e) {
        }
    }

    /**
     * Cheat codes: 000* toggles cheats and starts the blinking banner, and every other code is
     * ignored while cheats are off. Codes that act on play also need a running engine or a
     * matching scene type.
     */
    public final void onCheatCode(String code) {
        if (!cheatsEnabled && !code.equals("000*")) return;

        if (code.equals("000*")) {
            cheatsEnabled = !cheatsEnabled;
            if (cheatsEnabled) {
                cheatText = "CHEATER!!!";
                cheatUntil = (int) System.currentTimeMillis() + 200;
                cheatBlink = true;
                cheatBlinkCount = 0;
            }
        } else if (code.equals("666*") && GameWorld2.sceneType == 1) {
            // Clears all eight targets of scene type 1 and marks them cleared.
            for (int i = 0; i < 8; i++) SceneOne.targets[i] = -1;
            SceneOne.targetsCleared = true;
        } else if (code.equals("56*")) {
            if (gameEngine != null && cheatsEnabled) {
                // Ends the current level through the handler for its scene type.
                switch (GameWorld2.sceneType) {
                    case 0:
                        GameWorld.completeLevel();
                        break;
                    case 1:
                        SceneOne.completeLevel();
                        break;
                    case 2:
                        GameLevel.endLevel();
                        break;
                }
            }
        } else if (code.equals("2037*")) {
            if (gameEngine != null && cheatsEnabled) {
                switch (GameWorld2.sceneType) {
                    case 1:
                        SceneOne.stage = SceneOne.stageCount - 1;
                        break;
                    case 2:
                        // Moves the scroll and camera, in 10-bit fixed point, near the right end
                        // of layer 1: the camera stops four view widths short of the layer's
                        // width, the scroll a further half view width less 16 px.
                        GameLevel.scrollX = (GameWorld2.layers[1].width - (GameWorld2.viewWidth << 2) - (GameWorld2.viewWidth >> 1) + 16) << 10;
                        GameLevel.cameraX = (GameWorld2.layers[1].width - (GameWorld2.viewWidth << 2)) << 10;
                        break;
                }
            }
        } else if (code.equals("1983*")) {
            // Unlocks all 14 levels in every row, saves, and rebuilds the menu so its mode picker
            // entry appears; ignored in demo mode.
            if (cheatsEnabled && !demoMode) {
                for (int i = 0; i < 14; i++) unlocked[1][i] = true;
                for (int i = 0; i < 14; i++) unlocked[2][i] = true;
                for (int i = 0; i < 14; i++) unlocked[0][i] = true;
                saveOptions();
                hasUnlocked = true;
                menu = createScreen(10, mainMenu);
            }
        } else if (code.equals("363*")) {
            // Only during an active scene type 2 level: jumps to level index 13 and ends it
            // through 56*.
            if (cheatsEnabled && gameEngine != null && !GameWorld2.levelOver && !GameWorld2.loading && GameWorld2.sceneType == 2) {
                levelIndex = 13;
                onCheatCode("56*");
            }
        }
    }

    // builds the fade masks: black with the alpha lowered at each step
    private static void buildFadeTable() {
        // For s = 1, (8 - 1) * 32 = 224 becomes the alpha of fadeTable[0]; s = 7 gives 32. Level 1
        // is therefore the darkest mask and level 7 the lightest, with the RGB part always 0.
        for (int s = 1; s < 8; s++) {
            int shift = (8 - s) * 32 << 24;
            for (int p = 0; p < fadeTable[s - 1].length; p++) {
                fadeTable[s - 1][p] = shift;
            }
        }
    }

    /**
     * Fading in starts at level 0, full black, and counts up; fading out starts at 7, the lightest
     * mask, and counts down. Clearing fading lets onFrameEnd step the level.
     */
    private final void startFade(boolean in) {
        fading = false;
        if (in) {
            fadingIn = true;
            fadeLevel = 0;
        } else {
            fadingOut = true;
            fadeLevel = 7;
        }
    }

    /**
     * Blocks about 240 ms while the repaints run the fade, each repaint letting onFrameEnd draw
     * one level so eight cover levels 0..7. After a fade in, one more repaint draws a frame with
     * the overlay stopped; after a fade out the last frame, level 0, leaves the screen black.
     */
    public final void transition(boolean t) {
        startFade(t);
        for (int i = 0; i < 8; i++) {
            repaintNow();
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
        }
        if (t) repaintNow();
    }

    /**
     * Paints text 31 centred on black over the whole screen, ignoring the current translation;
     * used while screenState is -10.
     */
    public static final void drawMessage() {
        int tx = currentGraphics.getTranslateX();
        int ty = currentGraphics.getTranslateY();
        currentGraphics.translate(-tx, -ty);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(0xFFFFFF);
        currentGraphics.drawString(texts[31], screenWidth / 2, screenHeight / 2, 17);
    }

    /**
     * Runs after each frame's drawing in this order: cheat banner, then either the -10 message or
     * the progress bar, then the fade overlay, then the score over a held fade.
     */
    public final void onFrameEnd() {
        Graphics g;

        if (cheatsEnabled) {
            // Up to 11 toggles 200 ms apart, and the banner is drawn only in the halves where
            // cheatBlink is true; after the last toggle it shows until that deadline passes.
            if (cheatBlinkCount < 11 && (int) System.currentTimeMillis() >= cheatUntil) {
                cheatBlinkCount++;
                cheatUntil = (int) System.currentTimeMillis() + 200;
                cheatBlink = !cheatBlink;
            } else if ((int) System.currentTimeMillis() < cheatUntil && cheatBlink) {
                g = currentGraphics;
                g.setClip(0, 0, screenWidth, screenHeight);
                Diagnostics.drawText(0, cheatText, screenWidth >> 1, screenHeight >> 1, 17);
            }
        }

        // Returning here skips the fade step, so fadeLevel does not advance while the message is
        // up.
        if (screenState == -10) {
            drawMessage();
            return;
        }

        if (showProgressBar) {
            // During start-up (state -1) the bar sits on the bottom edge; with state 2 or while a
            // level loads (runPhase 4) it sits above the footer with hintSprite beside it.
            if (state == -1) {
                drawProgressBar(0, screenHeight - GMIDlet.images[3].getHeight(), progress);
            } else if (state == 2 || runPhase == 4) {
                g = currentGraphics;
                int tx = g.getTranslateX();
                int ty = g.getTranslateY();
                g.translate(-tx, -ty);

                int panelH = footer.boundBottom() - footer.boundTop() + 1;
                drawProgressBar(0, screenHeight - panelH - GMIDlet.images[3].getHeight(), progress);
                hintSprite.draw(16, screenHeight - 5);
                currentGraphics.translate(tx, ty);
            }
        }

        // The overlay covers the screen in 16x16 tiles drawn from the bottom-right back to the
        // origin; the loop bounds add partial tiles where a screen edge is not a multiple of 16,
        // for example rows 84, 68 ... 4, -12 for height 100.
        if (fadingIn || fadingOut || fading) {
            g = currentGraphics;
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);

            if (fadeLevel == 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                for (int yy = screenHeight - 16; yy > -16; yy -= 16) {
                    for (int xx = screenWidth - 16; xx > -16; xx -= 16) {
                        g.drawRGB(fadeTable[fadeLevel - 1], 0, 16, xx, yy, 16, 16, true);
                    }
                }
            }

            // A held fade keeps its level; otherwise the level steps towards 8 when fading in and
            // towards -1 when fading out.
            if (!fading) fadeLevel += fadingIn ? 1 : -1;

            if (fadeLevel >= 8 || fadeLevel < 0) {
                fadingIn = false;
                fadingOut = false;
            }
        }

        // At the end of a level the score is drawn above the held overlay.
        if (GameWorld2.levelOver && fading && gameEngine != null) {
            gameEngine.drawScore();
        }
    }

    /**
     * Advances the 48-bit state with multiplier 25214903917 and increment 11, the constants
     * java.util.Random uses, and returns its top bits, so nextRandom(31) is never negative.
     */
    private static int nextRandom(int bits) {
        rngSeed = (rngSeed * 25214903917l + 11l) & ((1l << 48) - 1l);
        return (int) (rngSeed >>> (48 - bits));
    }

    /**
     * Inclusive range: the 31-bit value modulo (hi - lo + 1), added to lo. When lo equals hi, as
     * in spawnPopup, the result is always lo.
     */
    public static final int randomRange(int lo, int hi) {
        return lo + nextRandom(31) % (hi - lo + 1);
    }

    /**
     * Position and speed ranges are given in pixels and stored shifted left by 10; life is a frame
     * count kept in a byte, so it must stay below 128. The slot written replaces whatever particle
     * was there.
     */
    public static final void spawnParticle(byte type, int x, int y, int minVx, int maxVx, int minVy, int maxVy, int minLife, int maxLife, boolean gravity) {
        particleX[particleIndex] = x << 10;
        particleY[particleIndex] = y << 10;
        particleVx[particleIndex] = randomRange(minVx << 10, maxVx << 10);
        particleVy[particleIndex] = randomRange(minVy << 10, maxVy << 10);
        particleType[particleIndex] = type;
        particleLife[particleIndex] = (byte) randomRange(minLife, maxLife);
        particleGravity[particleIndex] = gravity;
        particleIndex++;
        // The index wraps to 0 on reaching capacity - 1, so writes cycle through slots 0..126.
        if (particleIndex >= particleCapacity - 1) particleIndex = 0;
    }

    /**
     * Moves each live particle by its velocity once per call; gravity adds a fixed 3 px to Y
     * rather than changing the velocity, so such particles drift down at a steady extra speed.
     */
    public static final void updateParticles() {
        for (int i = particleCapacity - 1; i >= 0; i--) {
            if (particleLife[i] > 0 && particleType[i] != 0) {
                particleX[i] += particleVx[i];
                particleY[i] += particleVy[i];
                if (particleGravity[i]) particleY[i] = particleY[i] + (3 << 10);
                particleLife[i]--;
            }
        }
    }

    /**
     * Draws in screen coordinates with a full-screen clip; types 1 and 2 are 2x2 dots, and types
     * 122 and up are score popups.
     */
    public static final void drawParticles(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        for (int i = particleCapacity - 1; i >= 0; i--) {
            if (particleLife[i] > 0 && particleType[i] != 0) {
                int pi = -1;
                byte type = particleType[i];

                // types from 122 up are score popups; the offset selects the value slot
                if (type >= 122) {
                    pi = type - 122;
                    type = 122;
                }

                switch (type) {
                    case 1:
                        g.setColor(0xFFFFFF);
                        g.fillRect(particleX[i] >> 10, particleY[i] >> 10, 2, 2);
                        break;

                    case 2:
                        g.setColor(6590500);
                        g.fillRect(particleX[i] >> 10, particleY[i] >> 10, 2, 2);
                        break;

                    case 122:
                        // In its last ten frames a popup takes back the Y step updateParticles
                        // applied, so it stops rising: with one update and one draw per frame, a
                        // popup spawned with vy -4 px and life 20 climbs about 40 px, then holds.
                        if (particleLife[i] <= 10) particleY[i] = particleY[i] - particleVy[i];
                        Diagnostics.drawText(0, Integer.toString(popupValues[pi]), particleX[i] >> 10, particleY[i] >> 10, 17);
                        break;
                }
            }
        }
    }

    /**
     * Stores val, cut to a short, in the next of five slots and spawns a particle whose type
     * carries that slot; a sixth popup reuses the first slot, changing the value of that popup if
     * it is still on screen.
     */
    public static final void spawnPopup(int x, int y, int val) {
        popupValues[popupIndex] = (short) val;
        spawnParticle((byte) (122 + popupIndex), x, y, 0, 0, -4, -4, 20, 20, false);
        if (++popupIndex >= 5) popupIndex = 0;
    }

    /**
     * Clock in milliseconds truncated to int, the same base as cheatUntil.
     */
    public static final int currentTimeMs() {
        return (int) System.currentTimeMillis();
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Called when a scene ends. reset tears down the scene modules and, in progression, records
     * where to resume; then progression moves to the next scene type, while a single level returns
     * to the game menu.
     */
    public final void finishLevel(boolean reset) {
        GameWorld2.levelOver = false;
        // Every particle dies so none carries over.
        for (int i = particleCapacity - 1; i >= 0; i--) particleLife[i] = 0;

        if (reset) {
            GameWorld.collected = null;
            GameWorld.startNode = -1;
            GameWorld.dispose();
            SceneOne.dispose();
            GameLevel.release();

            // Progression saves the next scene: finishing scene type 0 of level 3 stores level 3,
            // mode 1. Finishing scene type 2 of level 3 stores level 4, mode 0 and unlocks level 3
            // in all three rows; in demo mode that case saves and unlocks nothing.
            if (GameWorld2.exitState == 1) {
                savedLevel = (byte) levelIndex;
                savedMode = (byte) (GameWorld2.sceneType + 1);

                if (GameWorld2.sceneType == 2) {
                    savedLevel = (byte) (levelIndex + 1);
                    savedMode = 0;
                    if (demoMode) {
                        savedLevel = -1;
                        savedMode = -1;
                    }
                    if (!demoMode) {
                        unlocked[1][levelIndex] = true;
                        unlocked[2][levelIndex] = true;
                        unlocked[0][levelIndex] = true;
                        hasUnlocked = true;
                    }
                    if (levelIndex >= 14) {
                        savedLevel = -1;
                        savedMode = -1;
                    }
                }
                saveOptions();
                menu = createScreen(10, mainMenu);
            }
        }

        // sceneType advances here: 3 means all three scenes of the level are done, so the
        // between-levels screen 17 follows and levelIndex moves on; 2 opens the runner choice; 1
        // starts the next scene at once with a fresh engine.
        if (GameWorld2.exitState == 1) {
            GameWorld2.sceneType++;
            if (GameWorld2.sceneType == 3) {
                if (gameEngine != null) gameEngine.stop();
                state = 2;
                runPhase = 3;
                setScreen(createScreen(17, menu));
                screenState = 4;
                // Incremented after screen 17 is built, so its artwork uses the finished level's
                // index.
                levelIndex++;
            } else if (GameWorld2.sceneType == 2) {
                if (gameEngine != null) gameEngine.stop();
                state = 2;
                runPhase = 3;
                screenState = 1;
                loadStateAssets();
                setScreen(createScreen(16, menu));
            } else {
                showProgressBar = true;
                setScreen(createScreen(5, null));
                setProgress(0);
                if (gameEngine != null) gameEngine.stop();
                gameEngine = new GameWorld2(this);
                gameEngine.initGame();
                showProgressBar = false;
                runPhase = 5;
            }
        } else {
            Backlight.play(0);
            state = 2;
            setScreen(menu);
        }
    }

    /**
     * Record layout: savedLevel and savedMode as single bytes (-1 is written as 0xFF and readByte
     * returns -1), then rows 1, 2 and 0, each as 14 pairs of boolean and int: 2 + 3 * 14 * 5 = 212
     * bytes. readState must read in the same order.
     */
    public final void writeState(DataOutputStream out) throws Exception {
        out.write(savedLevel);
        out.write(savedMode);

        for (int i = 0; i < 14; i++) {
            out.writeBoolean(unlocked[1][i]);
            out.writeInt(scores[1][i]);
        }
        for (int i = 0; i < 14; i++) {
            out.writeBoolean(unlocked[2][i]);
            out.writeInt(scores[2][i]);
        }
        for (int i = 0; i < 14; i++) {
            out.writeBoolean(unlocked[0][i]);
            out.writeInt(scores[0][i]);
        }
    }

    public final void readState(DataInputStream in) throws Exception {
        savedLevel = in.readByte();
        savedMode = in.readByte();
        // A saved level of 14 or more, as stored after finishing level index 13, counts as no
        // save.
        if (savedLevel >= 14) {
            savedLevel = -1;
            savedMode = -1;
        }

        for (int i = 0; i < 14; i++) {
            unlocked[1][i] = in.readBoolean();
            // readState only ever sets hasUnlocked, never clears it.
            if (unlocked[1][i]) hasUnlocked = true;
            scores[1][i] = in.readInt();
        }
        for (int i = 0; i < 14; i++) {
            unlocked[2][i] = in.readBoolean();
            if (unlocked[2][i]) hasUnlocked = true;
            scores[2][i] = in.readInt();
        }
        for (int i = 0; i < 14; i++) {
            unlocked[0][i] = in.readBoolean();
            if (unlocked[0][i]) hasUnlocked = true;
            scores[0][i] = in.readInt();
        }

        recomputeTotal();
    }

    /**
     * Sums all 42 scores into a long so the total cannot overflow an int.
     */
    public static final void recomputeTotal() {
        totalScore = 0;
        for (int i = 0; i < 14; i++) {
            totalScore += scores[2][i];
            totalScore += scores[1][i];
            totalScore += scores[0][i];
        }
    }

    /**
     * Background under every menu. Tutorial scenes (screenState 0 or above, away from the game
     * menu) are built from image 8 and the loaded sprites; all other screens get the footer, bar
     * tiles and HUD frame.
     */
    public final void drawMenuBackground() {
        // Reaching the main menu ends any tutorial scene unless the -10 message is showing.
        if (currentScreen == mainMenu && screenState != -10) {
            screenState = -1;
        }

        if (screenState == -10) return;

        if (screenState >= 0 && currentScreen != menu) {
            int iconIdx = 0;

            switch (screenState) {
                case 0:
                case 3:
                case 5:
                    // State 5, and state 3 with no hint, show image 8 alone; otherwise image 8 is
                    // bottom-anchored, the characters are drawn at fixed offsets from the bottom
                    // edge, and a 102 px panel holds any text.
                    if ((screenState == 3 && tutorialHint == -1) || screenState == 5) {
                        currentGraphics.drawImage(GMIDlet.images[8], 0, 0, 4 | 16);
                    } else {
                        currentGraphics.drawImage(GMIDlet.images[8], 0, screenHeight, 32 | 4);
                        GameWorld2.hudB.update();
                        GameWorld2.hudB.draw(93, screenHeight - 59);
                        GameWorld.player.update();
                        GameWorld.player.draw(152, screenHeight - 10);
                        SceneOne.mallet.update();
                        SceneOne.mallet.draw(60, screenHeight - 2);
                        GameLevel.hudA.update();
                        GameLevel.hudA.draw(30, screenHeight - 30);
                        GameWorld2.hudC.update();
                        GameWorld2.hudC.draw(100, screenHeight - 30);

                        if (currentScreen.items.size() > 0) {
                            drawPanel(0, 0, screenWidth, 102);
                        }
                    }
                    break;

                case 1:
                    currentGraphics.drawImage(GMIDlet.images[8], 0, 0, 4 | 16);
                    GameWorld2.hudB.update();
                    GameWorld2.hudB.draw(93, screenHeight - 59);

                    GameLevel.hudA.update();
                    GameLevel.hudA.draw(30, screenHeight - 30);
                    GameWorld2.hudC.update();
                    GameWorld2.hudC.draw(130, screenHeight - 20);

                    // Key codes -3 and '4' pick the left runner, -4 and '6' the right; the choice
                    // persists between frames.
                    if (lastKey == -3 || lastKey == '4') leftRunnerChosen = true;
                    if (lastKey == -4 || lastKey == '6') leftRunnerChosen = false;

                    runnerCursor.update();
                    if (leftRunnerChosen) {
                        runnerCursor.draw(30, screenHeight - 80);
                    } else {
                        runnerCursor.draw(130, screenHeight - 50);
                    }

                    if (currentScreen.items.size() > 0) {
                        drawPanel(0, 0, screenWidth, 102);
                    }
                    break;

                case 2:
                    currentGraphics.drawImage(GMIDlet.images[8], 0, screenHeight, 32 | 4);
                    GameWorld2.hudB.update();
                    GameWorld2.hudB.draw(93, screenHeight - 59);
                    GameWorld.player.update();
                    GameWorld.player.draw(152, screenHeight - 10);
                    SceneOne.mallet.update();
                    SceneOne.mallet.draw(60, screenHeight - 2);
                    GameLevel.hudA.update();
                    GameLevel.hudA.draw(30, screenHeight - 30);
                    GameWorld2.hudC.update();
                    GameWorld2.hudC.draw(100, screenHeight - 30);

                    if (currentScreen.items.size() > 0) {
                        drawPanel(0, 0, screenWidth, 102);
                    }
                    break;

                case 4:
                    // The between-levels screen shows no progress bar.
                    showProgressBar = false;
                    currentGraphics.drawImage(GMIDlet.images[8], 0, screenHeight, 32 | 4);
                    GameWorld2.hudA.update();
                    GameWorld2.hudA.draw(84, screenHeight - 82);
                    break;
            }

            // Hint icon: image 15 for hint 0 and image 16 for hint 1; none is drawn for hint -1.
            if (screenState > -1 && screenState != 4 && tutorialHint > -1) {
                iconIdx = 15;
                if (tutorialHint == 1) iconIdx++;
                currentGraphics.drawImage(GMIDlet.images[iconIdx], 0, 0, 4 | 16);
            }

            return;
        }

        if (currentScreen.flags == 5) {
            currentGraphics.setColor(16765951);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        int y = 0;
        // Footer band: a filled strip, the footer sprite at both edges with frame 0 and twice at
        // the centre with frame 1, then image 3 tiled below footerTop and image 9 tiled above it.
        int footerH = footer.boundBottom() - footer.boundTop() + 1;

        currentGraphics.setColor(11743877);
        currentGraphics.fillRect(0, screenHeight - footerH, screenWidth, footerH);

        footer.direction = 3;
        footer.setFrame(0, 0);
        footer.draw(0, screenHeight);
        footer.setFrame(0, 1);
        footer.draw(screenWidth >> 1, screenHeight);
        footer.direction = 1;
        footer.setFrame(0, 0);
        footer.draw(screenWidth, screenHeight);
        footer.setFrame(0, 1);
        footer.draw(screenWidth >> 1, screenHeight);

        int footerTop = screenHeight - footerH - GMIDlet.images[3].getHeight();
        int x = 0;
        Image tile = GMIDlet.images[3];
        int tileW = tile.getWidth();

        for (x = 0; x < screenWidth; x += tileW) {
            currentGraphics.drawImage(tile, x, footerTop, 4 | 16);
        }

        tile = GMIDlet.images[9];
        tileW = tile.getWidth();
        for (x = 0; x < screenWidth; x += tileW) {
            currentGraphics.drawImage(tile, x, footerTop, 32 | 4);
        }

        // Flags 256 (tutorial screens) get a solid fill and one panel over everything above
        // footerTop; flags 5 (the loading screen) get a panel only; the rest get the HUD frame and
        // statusBar.
        if (currentScreen.flags != 256) {
            if (currentScreen.flags != 5) {
                hudLeft.setFrame(0, 0);
                y = footerTop - hudLeft.boundBottom() - 1;
                hudLeft.draw(screenWidth, y);

                // The HUD pieces sit one pixel below the bar line.
                footerTop++;
                hudTop.update();
                hudTop.direction = 3;
                hudTop.draw(0, footerTop);
                hudTop.direction = 1;
                hudTop.draw(screenWidth, footerTop);
                hudBottom.direction = 3;
                hudBottom.draw(0, 10);
                hudBottom.direction = 1;
                hudBottom.draw(screenWidth, 10);

                y = footerTop - hudLeft.boundBottom() - 1;
                hudLeft.setFrame(0, 1);
                hudLeft.draw(0, y);
                hudLeft.setFrame(0, 2);
                hudLeft.draw(screenWidth, (GMIDlet.images[0].getHeight() >> 1) - hudLeft.boundTop());
            }

            if (currentScreen.flags != 5) {
                statusBar.update();
                statusBar.draw(28, screenHeight >> 1);
            }

            if (currentScreen.flags == 5) {
                y = screenHeight - footerH - GMIDlet.images[3].getHeight() - 1;
                drawPanel(0, 0, screenWidth, y);
            }
        } else {
            currentGraphics.setColor(16738182);
            currentGraphics.fillRect(0, 0, screenWidth, footerTop);
            drawPanel(0, 0, screenWidth, footerTop);
        }
    }

    /**
     * Loads sprites and background image 8 for the current screenState; the path is /bgc1 unless
     * the state selects /bgc2 (state 4) or /bgc0 (state 5). States 0, 2 and 3 load the same sprite
     * set, and only an IOException is caught.
     */
    private void loadStateAssets() {
        DataInputStream s;
        String path = "/bgc1";

        switch (screenState) {
            case 0:
            case 3:
                GameWorld2.hudB = GameWorld2.spawnActor(GameWorld2.headerByte27);
                GameWorld2.hudB.direction = 3;
                GameWorld2.hudB.step = 0;
                GameLevel.hudA = GameWorld2.spawnActor(GameWorld2.headerByte6);
                GameWorld2.hudC = GameWorld2.spawnActor(GameWorld2.headerByte17);
                GameWorld.player = GameWorld2.spawnActor(GameWorld2.headerByte7);
                SceneOne.mallet = GameWorld2.spawnActor(GameWorld2.headerByte3);
                SceneOne.mallet.setAnim(3);
                GameWorld2.hudC.setAnim(7);
                GameLevel.hudA.direction = 1;
                GameWorld2.hudC.direction = 3;
                GameLevel.hudA.setAnim(7);
                // The between-levels sprite is unloaded when present, since these states do not
                // draw it.
                if (GameWorld2.hudA != null) Sprite.unload(GameWorld2.hudA.id);
                Sprite.loadPending();
                break;

            case 1:
                GameWorld2.hudB = GameWorld2.spawnActor(GameWorld2.headerByte27);
                GameWorld2.hudB.direction = 3;
                GameWorld2.hudB.step = 0;
                GameLevel.hudA = GameWorld2.spawnActor(GameWorld2.headerByte6);
                GameWorld2.hudC = GameWorld2.spawnActor(GameWorld2.headerByte17);
                GameLevel.hudA.direction = 1;
                GameWorld2.hudC.direction = 3;
                GameLevel.hudA.setAnim(7);
                GameWorld2.hudC.setAnim(7);
                runnerCursor = GameWorld2.spawnActor(GameWorld2.headerByte39);
                Sprite.loadPending();
                break;

            case 2:
                GameWorld2.hudB = GameWorld2.spawnActor(GameWorld2.headerByte27);
                GameWorld2.hudB.direction = 3;
                GameWorld2.hudB.step = 0;
                GameLevel.hudA = GameWorld2.spawnActor(GameWorld2.headerByte6);
                GameWorld2.hudC = GameWorld2.spawnActor(GameWorld2.headerByte17);
                GameWorld.player = GameWorld2.spawnActor(GameWorld2.headerByte7);
                SceneOne.mallet = GameWorld2.spawnActor(GameWorld2.headerByte3);
                SceneOne.mallet.setAnim(3);
                GameWorld2.hudC.setAnim(7);
                GameLevel.hudA.direction = 1;
                GameWorld2.hudC.direction = 3;
                GameLevel.hudA.setAnim(7);
                if (GameWorld2.hudA != null) Sprite.unload(GameWorld2.hudA.id);
                Sprite.loadPending();
                break;

            case 4:
                path = "/bgc2";
                GameWorld2.hudA = GameWorld2.spawnActor(GameWorld2.headerByte22);
                Sprite.loadPending();
                // The animation number is the level index plus one.
                GameWorld2.hudA.setAnim(levelIndex + 1);
                break;

            case 5:
                path = "/bgc0";
                break;
        }

        try {
            s = new DataInputStream(getClass().getResourceAsStream(path));
            GMIDlet.loadImage(s, 8);
            s.close();
        } catch (IOException e) {
        }
    }

    /**
     * Drops image 8 and unloads the templates of whichever tutorial scene sprites exist.
     */
    private void releaseAssets() {
        GMIDlet.images[8] = null;

        if (GameWorld2.hudC != null) Sprite.unload(GameWorld2.hudC.id);
        if (GameWorld2.hudB != null) Sprite.unload(GameWorld2.hudB.id);
        if (GameLevel.hudA != null) Sprite.unload(GameLevel.hudA.id);
        if (SceneOne.mallet != null) Sprite.unload(SceneOne.mallet.id);
        if (GameWorld.player != null) Sprite.unload(GameWorld.player.id);
    }

    public final void drawPanel(int x, int y, int w, int h) {
        currentGraphics.setColor(16378049);
        currentGraphics.fillRect(x + 7, y + 6, w - 14, h - 14);

        // Corners: frame 0 at the top, frame 1 at the bottom, direction 1 on the left and 3 on the
        // right.
        frameTiles.direction = 1;
        frameTiles.setFrame(0, 0);
        frameTiles.draw(x, y);
        frameTiles.direction = 3;
        frameTiles.setFrame(0, 0);
        frameTiles.draw(x + w, y);
        frameTiles.direction = 1;
        frameTiles.setFrame(0, 1);
        frameTiles.draw(x, y + h);
        frameTiles.direction = 3;
        frameTiles.setFrame(0, 1);
        frameTiles.draw(x + w, y + h);

        // Frame and direction are set back to the top-left corner's before its bounds are read, so
        // the edge lines start and end where the corners stop.
        frameTiles.direction = 1;
        frameTiles.setFrame(0, 0);
        int lineX0 = x + frameTiles.boundRight();
        int lineX1 = x + w - frameTiles.boundRight();

        currentGraphics.setColor(13714624);
        currentGraphics.drawLine(lineX0, y + 6 - 3, lineX1, y + 6 - 3);
        currentGraphics.setColor(14243764);
        currentGraphics.drawLine(lineX0, y + 6 - 2, lineX1, y + 6 - 2);
        currentGraphics.setColor(16378049);
        currentGraphics.drawLine(lineX0, y + 6 - 1, lineX1, y + 6 - 1);

        currentGraphics.setColor(6889829);
        currentGraphics.drawLine(lineX0, y + h + 6 - 8 - 1, lineX1, y + h + 6 - 8 - 1);
        currentGraphics.setColor(10236311);
        currentGraphics.drawLine(lineX0, y + h + 6 - 8 - 2, lineX1, y + h + 6 - 8 - 2);
        currentGraphics.setColor(13714624);
        currentGraphics.drawLine(lineX0, y + h + 6 - 8 - 3, lineX1, y + h + 6 - 8 - 3);
        currentGraphics.setColor(16378049);
        currentGraphics.fillRect(lineX0, y + h + 6 - 8 - 6, lineX1 - lineX0, 3);

        int colY0 = y + frameTiles.boundBottom();
        int colY1 = y + h - frameTiles.boundBottom();

        currentGraphics.setColor(6889829);
        currentGraphics.drawLine(x + 7 - 5, colY0, x + 7 - 5, colY1);
        currentGraphics.setColor(10236311);
        currentGraphics.drawLine(x + 7 - 4, colY0, x + 7 - 4, colY1);
        currentGraphics.setColor(13714624);
        currentGraphics.drawLine(x + 7 - 3, colY0, x + 7 - 3, colY1);
        currentGraphics.setColor(14243764);
        currentGraphics.drawLine(x + 7 - 2, colY0, x + 7 - 2, colY1);
        currentGraphics.setColor(16378049);
        currentGraphics.drawLine(x + 7 - 1, colY0, x + 7 - 1, colY1);

        currentGraphics.setColor(6889829);
        currentGraphics.drawLine(x + w + 7 - 7 - 3, colY0, x + w + 7 - 7 - 3, colY1);
        currentGraphics.setColor(10236311);
        currentGraphics.drawLine(x + w + 7 - 7 - 4, colY0, x + w + 7 - 7 - 4, colY1);
        currentGraphics.setColor(13714624);
        currentGraphics.drawLine(x + w + 7 - 7 - 5, colY0, x + w + 7 - 7 - 5, colY1);
        currentGraphics.setColor(14243764);
        currentGraphics.drawLine(x + w + 7 - 7 - 6, colY0, x + w + 7 - 7 - 6, colY1);
        currentGraphics.setColor(16378049);
        currentGraphics.drawLine(x + w + 7 - 7 - 7, colY0, x + w + 7 - 7 - 7, colY1);
    }

    /**
     * Tiles image 4 across the row, then image 3 up to progress percent of the screen width,
     * clipping the last tile: width 240 at 65 gives end 156, so a 50 px bar tile draws in full at
     * 0, 50 and 100 and clipped to 6 px at 150.
     */
    private void drawProgressBar(int x, int y, int progress) {
        Image bar = GMIDlet.images[3];
        Image bg = GMIDlet.images[4];
        int end = 0;

        if (progress > 0) {
            end = progress * screenWidth / 100;
        } else if (progress == 100) {
            end = screenWidth;
        }

        int px = x;
        for (; px < screenWidth; px += bg.getWidth()) {
            currentGraphics.drawImage(bg, px, y, 4 | 16);
        }

        px = x;
        for (; px < end; px += bar.getWidth()) {
            if (px + bar.getWidth() > end) {
                currentGraphics.setClip(px, y, end - px, bar.getHeight());
                currentGraphics.drawImage(bar, px, y, 4 | 16);
                // The clip is reset to the full screen, not to whatever clip was set before.
                currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                currentGraphics.drawImage(bar, px, y, 4 | 16);
            }
        }
    }

    /**
     * Redraws at once; at 100 or more the bar is hidden only after that redraw, so the full bar is
     * shown once.
     */
    public final void setProgress(int p) {
        progress = p;
        showProgressBar = true;
        repaintNow();
        if (p >= 100) showProgressBar = false;
    }

    /**
     * Advances the tutorial one step on menu m, but only in progression (exitState 1). Below limit
     * it replaces the menu text with message tutorialStep, or none for hint -1, sets the pose for
     * the hint and lays out again; at the limit it only clears the items, and onItemSelected then
     * moves on.
     */
    private void applyHint(Menu m, int limit) {
        if (GameWorld2.exitState != 1) return;

        m.flags |= 1 << 18;
        m.flags |= 1 << 17;
        tutorialStep++;

        if (tutorialStep < limit) {
            tutorialHint = tutorialTransitions[screenState][tutorialPos++];
            m.items.removeAllElements();
            if (tutorialHint >= 0) m.add(2, messages[tutorialStep]);
            m.offset = 70;
            m.layout();

            // Hints -1 and 0 put the player in animation 0 and hint 1 in animation 20; only hint 0
            // sets hudB.step to 1.
            if (tutorialHint == -1) {
                if (GameWorld.player != null) GameWorld.player.setAnim(0);
                GameWorld2.hudB.step = 0;
            } else if (tutorialHint == 0) {
                if (GameWorld.player != null) GameWorld.player.setAnim(0);
                GameWorld2.hudB.step = 1;
            } else if (tutorialHint == 1) {
                if (GameWorld.player != null) GameWorld.player.setAnim(20);
                GameWorld2.hudB.step = 0;
            }

            // A step without a message in the final tutorial switches to state 5 and its /bgc0
            // background.
            if (screenState == 3 && tutorialHint == -1) {
                screenState = 5;
                loadStateAssets();
            }
        } else {
            m.items.removeAllElements();
        }
    }
}
