/*
 * Walks the screens before a fight by forcing numeric states, painting frames and sending key
 * codes, then checking currentState, step and static fields of Options, GameWorld and MainCanvas.
 * Every test shares one running game, so each test forces the state it starts from rather than
 * relying on test order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens before a fight: start, main menu, settings, help, about, quit, character select, call screen. */
public class MenuTest extends GameTest {

    @Test
    public void startAsksForSoundThenShowsSplashesIntroAndMenu() {
        // The game opens on state 24: -7 answers without sound, -5 turns sound on and moves to the
        // first splash, -3.
        assertEquals(24, launchState);
        state(24);
        press(-7);
        assertFalse(Options.soundOn);
        state(24);
        press(-5);
        assertTrue(Options.soundOn);
        assertState(-3);
        // each splash ends by itself after 20 frames
        frames(20);
        assertState(-2);
        press(53);
        assertState(0);
        // the intro takes a key only once its prompt shows
        press(53);
        assertState(0);
        // Four frames bring up the prompt, so the next 53 leads on to the main menu, state 2.
        frames(4);
        press(53);
        assertState(2);
    }

    // opens the main menu and chooses entry n
    private static void choose(final int n) {
        // Fourteen frames cover the slide-in, and after the confirm the tenth frame leaves the
        // menu, as the next test shows.
        state(2);
        frames(14);
        // step is written directly rather than reached by keys, so n is the entry index from 0 to
        // 6.
        MainCanvas.step = n;
        press(-5);
        frames(10);
    }

    @Test
    public void mainMenuWrapsAndActsOnTheChosenEntry() {
        state(2);
        press(-1);
        assertEquals("keys wait for the slide-in", 0, MainCanvas.step);
        frames(14);
        press(-1);
        // After the slide-in, -1 from entry 0 wraps to the last entry, 6, and -2 wraps back to 0.
        assertEquals(6, MainCanvas.step);
        press(-2);
        assertEquals(0, MainCanvas.step);
        press(-5);
        press(-2);
        assertEquals("the choice is fixed while it slides out", 0, MainCanvas.step);
        frames(9);
        assertState(2);
        frames(1);
        assertState(12);
        // Entries 0 to 2 all open character select, 3 settings, 4 help and 5 about; entry 6 quits
        // and has its own test.
        final int[] screens = { 12, 12, 12, 4, 5, 15 };
        for (int n = 0; n < screens.length; ++n) {
            choose(n);
            assertState(screens[n]);
        }
        assertEquals(2, MainCanvas.battleMode);
    }

    @Test
    public void settingsToggleSoundAndCycleDifficultyFromTheMainMenuOnly() {
        choose(3);
        // GameTest turned sound off, so the first confirm on row 0 turns it on; -2 then moves to
        // the difficulty row.
        press(-5);
        assertTrue(Options.soundOn);
        press(-5);
        assertFalse(Options.soundOn);
        press(-2);
        final int before = GameWorld.difficulty;
        press(-5);
        // Difficulty cycles through 0, 1 and 2, so three confirms bring it back to where it began.
        assertEquals((before + 1) % 3, GameWorld.difficulty);
        press(-5);
        press(-5);
        assertEquals(before, GameWorld.difficulty);
        frames(1);
        press(-7);
        assertState(2);
        // opened from the in-fight menu there is no difficulty row
        state(16);
        state(4);
        // With no difficulty row, -2 leaves the cursor on sound, so the confirm turns sound back
        // on.
        press(-2);
        press(-5);
        assertEquals(before, GameWorld.difficulty);
        assertTrue(Options.soundOn);
        press(-7);
        assertState(16);
    }

    @Test
    public void helpHasFourPagesAndReturnsToItsOpener() {
        choose(4);
        frames(1);
        // -3 on page 0 does not wrap, and five -4 presses stop at the last page, 3.
        press(-3);
        assertEquals(0, MainCanvas.step);
        for (int i = 0; i < 5; ++i) {
            press(-4);
        }
        assertEquals(3, MainCanvas.step);
        press(-7);
        assertState(2);
        state(16);
        state(5);
        press(-5);
        assertState(16);
    }

    @Test
    public void aboutScrollsAndRestarts() {
        choose(5);
        // step counts frames on the about screen up to 250, and the next frame starts it over at
        // 0.
        frames(250);
        assertEquals(250, MainCanvas.step);
        frames(1);
        assertEquals(0, MainCanvas.step);
        press(-7);
        assertState(2);
    }

    @Test
    public void quitEndsTheMidlet() {
        choose(6);
        assertNull(GameMIDlet.instance);
    }

    @Test
    public void characterSelectSkipsLockedSlotsAndGoesBack() {
        choose(0);
        assertState(12);
        // -1 from slot 0 wraps to slot 4, and -2 from slot 4 wraps to 0.
        press(-1);
        assertEquals(4, MainCanvas.selectedSlot);
        press(-2);
        assertEquals(0, MainCanvas.selectedSlot);
        // The lock is saved and put back because GameWorld is static and shared with later tests.
        final byte open = GameWorld.unlocked[1][0];
        GameWorld.unlocked[1][0] = 0;
        press(-2);
        press(-5);
        assertState(12);
        GameWorld.unlocked[1][0] = open;
        press(-7);
        assertState(2);
        // mode 1: two picks, back undoes the first
        choose(1);
        MainCanvas.selectedSlot = 0;
        press(-5);
        // Confirming slot 0 stores it as the first pick; the first back clears it to -1, and only
        // the second back leaves for the menu.
        assertEquals(0, MainCanvas.pickA);
        press(-7);
        assertEquals(-1, MainCanvas.pickA);
        press(-7);
        assertState(2);
    }

    @Test
    public void callScreenResumesWhereItStood() {
        state(5);
        frames(1);
        press(-4);
        canvas.hideNotify();
        // The second hideNotify, while already on 50, must not replace the saved screen, since 53
        // still returns to help page 1.
        canvas.hideNotify();
        assertState(50);
        frames(1);
        press(53);
        assertState(5);
        assertEquals(1, MainCanvas.step);
    }
}
