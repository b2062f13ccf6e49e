/*
 * Drives whole fights through the GameTest helpers state, press and frames, and checks screens by
 * state number. It covers a mode 0 knockout leading to the next turn's opponent, time-out with its
 * health rule, the unlock on the last turn kept in the record store, modes 1 and 2 closing back to
 * character select, story paging, and the fight menu and pause soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Around the fight: its end, the next opponent, win and lose screens, unlocking, menu, pause, story, bars. */
public class FightEndTest extends GameTest {

    // mode 0 from character select with character 0, up to the first tick of play
    private static void startMode0() {
        MainCanvas.battleMode = 0;
        // State 12 is character select, and -5 picks the selected slot.
        state(12);
        MainCanvas.selectedSlot = 0;
        press(-5);
        FightTest.play();
    }

    private static void knockOut(final SpriteActor loser) {
        loser.health = 0;
        // State 6 is the down state checkEnd looks for, and one frame lets it see it.
        loser.setState((byte)6);
        frames(1);
    }

    @Test
    public void knockOutShowsTheWinnerThenTheNextOpponentOfTheTurnOrder() {
        startMode0();
        // The first turn's story text holds the turn number 1.
        assertTrue(MainCanvas.storyText, MainCanvas.storyText.indexOf('1') > 0);
        assertEquals(2, FightTest.enemy().kind);
        knockOut(FightTest.enemy());
        frames(3);
        // 19 is the win pose, and the fight state 7 stays while endTimer counts.
        assertEquals(19, FightTest.player().state);
        assertEquals(7, MainCanvas.currentState);
        frames(20);
        assertState(13);
        // After finish, state 13 loads the next pair, and its opponent is kind 3.
        assertEquals(3, canvas.pendingPair[1]);
        FightTest.play();
        assertEquals(3, FightTest.enemy().kind);
        assertTrue(MainCanvas.storyText.indexOf('2') > 0);
    }

    // runs the clock out and shows the poses 15 ticks later
    private static void timeOut() {
        // With timeLeft at 1, the clock reaches 0 within ten ticks.
        GameWorld.timeLeft = 1;
        while (GameWorld.timeLeft > 0) {
            frames(1);
        }
        frames(15);
    }

    @Test
    public void timeOutGoesToMoreHealthAndATieIsThePlayersLoss() {
        startMode0();
        // 150 is below the player's 200, so the player wins on time.
        FightTest.enemy().health = 150;
        timeOut();
        assertEquals(19, FightTest.player().state);
        assertEquals(21, FightTest.enemy().state);
        startMode0();
        // The second fight keeps equal health, so the tie goes to the enemy.
        timeOut();
        assertEquals(21, FightTest.player().state);
        assertEquals(19, FightTest.enemy().state);
        frames(6);
        // 26 is the lose screen, and -6 leaves it for state 2.
        assertState(26);
        press(-6);
        assertState(2);
    }

    @Test
    public void fifthWinUnlocksTheNextCharacterAndKeepsIt() {
        int next = 1;
        while (GameWorld.unlocked[next][0] != 0) {
            ++next;
        }
        startMode0();
        // turnIndex 5 makes finish take the unlock branch, shown by the win screen 25.
        canvas.turnIndex = 5;
        knockOut(FightTest.enemy());
        frames(21);
        assertState(25);
        assertEquals(1, GameWorld.unlocked[next][0]);
        // Clearing the row in memory before init proves the 1 comes back from the store.
        GameWorld.unlocked[next][0] = 0;
        canvas.world.init();
        assertEquals("read back from the record store", 1, GameWorld.unlocked[next][0]);
        press(-7);
        assertState(2);
    }

    @Test
    public void modesOneAndTwoCloseWithBarsBackToCharacterSelect() {
        FightTest.fight(0, 1, 1);
        // In mode 1 even a player loss closes with the bars (21) and then returns to select (12).
        knockOut(FightTest.player());
        frames(21);
        assertState(21);
        frames(13);
        assertState(12);
        assertEquals(-1, MainCanvas.pickA);
        assertEquals(-1, MainCanvas.pickB);
        // both picks work again
        MainCanvas.selectedSlot = 0;
        press(-5);
        press(-5);
        frames(3);
        assertState(13);
        FightTest.play();
        // Switching to mode 2 during the fight checks the same close after a player win.
        MainCanvas.battleMode = 2;
        knockOut(FightTest.enemy());
        frames(34);
        assertState(12);
        press(-5);
        assertState(13);
    }

    @Test
    public void storyPagesSixteenCharactersAtATime() {
        // 20 characters make a page of 16 and a page of 4. The first press fills page one at once,
        // the next turns to the page starting at 16, and ten frames type the last 4.
        MainCanvas.startStory("ABCDEFGHIJKLMNOPQRST", 0);
        frames(3);
        press(-5);
        assertEquals(16, MainCanvas.storyCharCount);
        press(-5);
        assertEquals(16, MainCanvas.storyScroll);
        frames(10);
        assertEquals(20, MainCanvas.storyCharCount);
        press(-5);
        assertState(7);
    }

    @Test
    public void softKeysOpenTheFightMenuAndPause() {
        FightTest.fight(1, 0, 1);
        press(-6);
        assertState(16);
        press(-5);
        assertState(7);
        press(-7);
        assertState(9);
        final int time = GameWorld.timeLeft;
        frames(30);
        // Pause (9) stops the clock, so 30 frames leave timeLeft unchanged.
        assertEquals(time, GameWorld.timeLeft);
        press(-7);
        assertState(7);
        press(-6);
        // In the fight menu, -1 moves the choice and -5 confirms it, leading to state 2.
        press(-1);
        press(-5);
        assertState(2);
    }
}
