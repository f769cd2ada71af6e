/*
 * Walks the menu screens from the main menu with key codes: the high score total, the sound
 * setting kept on leaving, help scrolling, the about page, the language switch, the Play menu's
 * entries, and pausing and quitting a game. It then checks Menu's own rules on bare instances:
 * focus moves and wraps, option entries cycle, and text wraps to a width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The menu screens, driven with the phone's keys from the main menu
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    /**
     * Each test ends by backing out to the main menu; waiting here keeps a slow return from
     * spilling into the next test.
     */
    @Before
    public void home() {
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
    }

    /**
     * Reads the text of the current screen's last item, which must be a DialogEntry.
     */
    static String lastLine() {
        return ((DialogEntry) Phone.screen().items.lastElement()).getText();
    }

    @Test
    public void highScoreShowsTheTotalOfTheBestScores() {
        GameScreen.scores[1][2] = 700;
        GameScreen.scores[2][0] = 45;
        // The total adds up the best scores of every mode and level; with all the others still 0,
        // 700 + 45 gives 745.
        GameScreen.recomputeTotal();
        Phone.choose(MainCanvas.texts[28]);
        assertEquals("745", lastLine());
        Phone.key(-7);
    }

    @Test
    public void settingsSwitchTheSoundAndSaveItOnBack() {
        Phone.choose(MainCanvas.texts[3]);
        // The first item's text has two leading characters before the label texts[22].
        assertEquals(MainCanvas.texts[22], ((DialogEntry) Phone.screen().items.elementAt(0)).getText().substring(2, MainCanvas.texts[22].length() + 2));
        Phone.key(-4);
        assertEquals(1, MainCanvas.getFlag(3));
        Phone.key(-7);
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
        // Clearing the flags in memory and then reloading the record shows that the flag was
        // stored when the screen was left.
        MainCanvas.optionFlags = 0;
        Phone.canvas.loadRecord();
        assertEquals(1, MainCanvas.getFlag(3));
        // Puts the flag back to 0 so that other tests start from the same setting.
        MainCanvas.setFlag(3, 0);
    }

    @Test
    public void helpScrollsWithinItsPage() {
        Phone.choose(MainCanvas.texts[7]);
        Menu help = Phone.screen();
        assertEquals(0, help.offset);
        Phone.key(-2, -2);
        assertTrue(help.offset > 0);
        // Sixty presses go past the end of the help text, so the offset has reached its limit and
        // one more press must not move it.
        for (int i = 0; i < 60; i++) {
            help.onKey(-2);
        }
        int end = help.offset;
        help.onKey(-2);
        assertEquals(end, help.offset);
        Phone.key(-7);
    }

    @Test
    public void aboutEndsWithTheVersion() {
        Phone.choose(MainCanvas.texts[8]);
        assertEquals(MainCanvas.texts[25] + ": 1.0.0", lastLine());
        Phone.key(-7);
    }

    @Test
    public void languageSwitchInSettingsReloadsTheTexts() {
        Phone.choose(MainCanvas.texts[3]);
        // -2 moves to the second settings entry and -4 switches it to language 1; texts[12] holds
        // the current language's name, so it shows which texts are loaded.
        Phone.key(-2, -4);
        assertEquals(1, MainCanvas.languageIndex);
        assertEquals("Deutsch", MainCanvas.texts[12]);
        Phone.key(-3);
        assertEquals("English", MainCanvas.texts[12]);
        Phone.key(-7);
    }

    @Test
    public void playMenuOffersLevelSelectOnceALevelIsUnlocked() {
        Phone.choose(MainCanvas.texts[4]);
        Phone.await("the first tutorial", () -> GameScreen.screenState == 0);
        GameScreen.unlocked[1][0] = true;
        GameScreen.hasUnlocked = true;
        GameScreen.savedLevel = 0;
        GameScreen.savedMode = 1;
        // The unlock and the saved story are set first, since the menu is built from that state.
        GameScreen.menu = ((GameScreen) Phone.canvas).createScreen(10, Phone.canvas.mainMenu);
        Phone.canvas.setScreen(Phone.canvas.mainMenu);
        Phone.choose(MainCanvas.texts[4]);
        assertEquals(MainCanvas.texts[6], Phone.focusedText());
        // Continue is an entry of its own: the canvas's entry of the same text keeps its action
        assertEquals(15, Phone.canvas.aboutItem.action);
        Phone.key(-2);
        // a new game asks first when a story is saved
        Phone.choose(MainCanvas.texts[44]);
        assertEquals(MainCanvas.texts[46].substring(0, 5), firstLineStart());
        Phone.key(-7);
        Phone.choose(GameScreen.labels[0]);
        Phone.choose(GameScreen.labels[3]);
        // Only level 1 of mode 1 is unlocked, so the level list holds a single entry.
        assertEquals(1, Phone.screen().items.size());
        Phone.choose(MainCanvas.texts[41] + " 1");
        Phone.startScene();
        assertEquals(1, GameWorld2.sceneType);
        assertEquals(0, GameWorld2.exitState);
        // the right soft key pauses; Back to game resumes; Quit game asks, then ends the game
        Phone.pause();
        Phone.resume();
        Phone.pause();
        Phone.choose(MainCanvas.texts[13]);
        Phone.key(-6);
        Phone.await("the main menu", () -> Phone.screen() == Phone.canvas.mainMenu);
        assertNull(MainCanvas.gameEngine);
    }

    static String firstLineStart() {
        return ((DialogEntry) Phone.screen().items.elementAt(0)).getText().substring(0, 5);
    }

    // the rules the menus rest on

    @Test
    public void focusSkipsWhatCannotBeSelectedAndWrapsOnlyWhenAsked() {
        // Items 0 and 2 are plain lines that cannot take focus, so layout puts the focus on item
        // 1, the first action.
        Menu menu = new Menu(150, 176, 0, -1);
        menu.add(1, "title");
        menu.addAction(new DialogEntry(0, 4), 12);
        menu.add(2, "note");
        menu.addAction(new DialogEntry(0, 3), 7);
        menu.layout();
        assertEquals(1, menu.selectedIndex);
        menu.onKey(-2);
        assertEquals(3, menu.selectedIndex);
        menu.onKey(-2);
        // Without wrapping, -2 at the last action leaves the focus where it is; bit 0x1 of flags
        // turns wrapping on, so the same key returns to item 1 and -1 goes back round to item 3.
        assertEquals(3, menu.selectedIndex);
        menu.flags |= 0x1;
        menu.onKey(-2);
        assertEquals(1, menu.selectedIndex);
        menu.onKey(-1);
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void optionEntryCyclesThroughItsChoices() {
        Menu menu = new Menu(150, 176, 0, -1);
        DialogEntry option = new DialogEntry(0, new int[] {21, 22, 23}, null);
        menu.add(option);
        menu.layout();
        menu.onKey(-3);
        // From the start, -3 lands on the last of the three choices; from 2, two presses of -4
        // wrap past the end to land on 1, and -5 then steps forward to 2.
        assertEquals(2, option.selectedIndex);
        menu.onKey(-4);
        menu.onKey(-4);
        assertEquals(1, option.selectedIndex);
        menu.onKey(-5);
        assertEquals(2, option.selectedIndex);
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidth() {
        String text = "A long line of text that has to be broken into several lines to fit";
        String[] lines = Menu.wrapText(text, 60, 2);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Diagnostics.fonts[2].stringWidth(lines[i]) <= 60);
            // Joining the lines with single spaces gives back the text, so lines break only at
            // spaces, the space at each break is dropped and no word is lost.
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        assertSame(1, Menu.wrapText("word", 60, 0).length);
    }
}
