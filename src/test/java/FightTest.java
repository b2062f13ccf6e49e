/*
 * Checks the fight itself through the GameTest helpers: loading both fighters for every kind,
 * frame tables matching the 4-byte tables, the player's moves from number keys, the AI, facing,
 * melee hits and guarding, effects and the clock. fight and play drive the canvas through loading,
 * bars and story to the first tick of play. play holds the opponent still with a large pauseTimer,
 * so the positions a test sets stay put.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/** The fight: loading, the player's keys, the opponent's AI, hits, effects, charges and the HUD. */
public class FightTest extends GameTest {

    // Loads kinds player and enemy in the given mode and plays up to the first tick of play.
    // The opponent stands still unless a test lets it think.
    static void fight(final int player, final int enemy, final int mode) {
        MainCanvas.battleMode = (byte)mode;
        // playIntro reads pendingPair to build both fighters, and state 1 starts loading.
        canvas.pendingPair = new byte[] { (byte)player, (byte)enemy };
        state(1);
        play();
    }

    // plays on through loading, the opening bars and the story box up to the first tick of play
    static void play() {
        frames(1);
        // State 7 with phase 2 means update has passed the bars and the story box.
        while (MainCanvas.currentState != 7 || canvas.world.phase < 2) {
            if (GameWorld.actors[1] != null) {
                // pauseTimer is set on every pass, so the opponent never moves before the test
                // takes over.
                GameWorld.actors[1].pauseTimer = 100000;
            }
            // State 14 waits for a key, so -5 is pressed there to close the story box.
            if (MainCanvas.currentState == 14) {
                press(-5);
            }
            else {
                frames(1);
            }
        }
    }

    static SpriteActor player() {
        return GameWorld.actors[0];
    }

    static SpriteActor enemy() {
        return GameWorld.actors[1];
    }

    // sets the enemy dx px right of the player's left edge, both standing
    static void enemyAt(final int dx) {
        enemy().posX = player().posX + dx;
        // One frame lets facing and boxes catch up with the new spot.
        frames(1);
    }

    @Test
    public void loadingCreatesAndPlacesEveryCharacterOnBothSides() {
        for (int k = 0; k < 5; ++k) {
            fight(k, 4 - k, 1);
            assertEquals(k, player().kind);
            assertEquals(k, player().sheetImage);
            assertEquals(4 - k, enemy().kind);
            assertEquals(1, enemy().side);
            assertEquals(0, player().posX);
            // The opponent spawns flush with the right edge of the 240 px stage.
            assertEquals(240 - enemy().bodyWidth, enemy().posX);
            assertEquals(Layout.groundY - 45, enemy().posY);
            assertEquals(60, GameWorld.timeLeft);
        }
    }

    @Test
    public void everyFrameOfEveryStateDrawsFromTheTables() {
        for (int k = 0; k < 5; ++k) {
            fight(k, k, 1);
            // A kind's 4-byte table and its frame table must have the same number of rows.
            assertEquals(canvas.world.loadBytes("s" + k + ".dat").length, canvas.world.loadFrameTable("f" + k + ".dat").length);
            for (int s = 0; s < 29; ++s) {
                player().setState((byte)s);
                for (int i = 0; i < 20; ++i) {
                    player().updateAndSync();
                    player().drawOverlays();
                    // Emptying the queue each pass keeps it from filling over 29 states × 20
                    // ticks.
                    Renderer.queueCount = 0;
                }
            }
        }
    }

    @Test
    public void playerWalksDashesJumpsAttacksAndUsesSpecials() {
        fight(0, 1, 1);
        canvas.keyPressed(54);
        // Holding key code 54 for three ticks starts walking, state 1.
        frames(3);
        assertEquals(1, player().state);
        final int x = player().posX;
        frames(1);
        assertEquals("a tick of walking moves moveSpeed once", x + player().moveSpeed, player().posX);
        canvas.keyReleased(54);
        frames(6);
        assertEquals(0, player().state);
        press(54);
        // Two taps make a dash, state 13.
        press(54);
        frames(1);
        assertEquals("a double tap dashes", 13, player().state);
        frames(4);
        // Code 50 jumps (state 2) and lifts the fighter above groundY - 45, and 53 in the air
        // gives state 12.
        press(50);
        frames(2);
        assertEquals(2, player().state);
        assertTrue(player().posY < Layout.groundY - 45);
        press(53);
        frames(1);
        assertEquals(12, player().state);
        frames(20);
        assertEquals(0, player().state);
        // holding 5 chains the three combo steps
        canvas.keyPressed(53);
        String steps = "";
        // Only changes to a state other than idle are logged, so holding 53 must show 7, 16, 17
        // and 7 again.
        for (int i = 0; i < 20; ++i) {
            final int before = player().state;
            frames(1);
            if (player().state != before && player().state != 0) {
                steps += " " + player().state;
            }
        }
        canvas.keyReleased(53);
        assertTrue(steps, steps.startsWith(" 7 16 17 7"));
        frames(10);
        // Code 55 starts state 8 and leaves the player with 2 charges.
        press(55);
        frames(1);
        assertEquals(8, player().state);
        assertEquals(2, player().charges);
    }

    @Test
    public void opponentMovesAndAttacksByItsAi() {
        // A fixed seed and difficulty make the AI run repeatable, and pauseTimer 0 below lets it
        // think.
        GameWorld.random = new Random(7);
        GameWorld.difficulty = 2;
        fight(2, 3, 1);
        enemy().pauseTimer = 0;
        final int start = enemy().posX;
        boolean attacked = false;
        for (int i = 0; i < 300; ++i) {
            frames(1);
            attacked |= enemy().state == 7 || enemy().state == 8 || enemy().state == 9 || enemy().state == 10;
        }
        assertTrue(enemy().posX != start);
        assertTrue(attacked);
    }

    @Test
    public void fightersFaceEachOther() {
        fight(0, 1, 1);
        // Swapping sides turns both fighters: the player at 200 faces left, and the enemy at 20
        // faces right.
        player().posX = 200;
        enemy().posX = 20;
        frames(1);
        assertFalse(player().opponentOnRight);
        assertTrue(player().facingLeft);
        assertTrue(enemy().opponentOnRight);
        assertFalse(enemy().facingLeft);
    }

    @Test
    public void meleeHitsOncePerAttackStateWithItsHitType() {
        fight(0, 0, 1);
        enemyAt(50);
        player().chargeMeter = 98;
        MainCanvas.pressKey(53);
        frames(1);
        MainCanvas.releaseKey(53);
        frames(5);
        // The combo's hit costs 5 of 200 health once for the whole attack state and puts the enemy
        // in state 4.
        assertEquals(195, enemy().health);
        assertEquals(4, enemy().state);
        assertEquals("hits fill charges", 4, player().charges);
        frames(10);
        // the third combo step (17) knocks down
        player().comboStep = 2;
        enemyAt(60);
        MainCanvas.pressKey(53);
        frames(1);
        MainCanvas.releaseKey(53);
        frames(3);
        assertEquals(190, enemy().health);
        assertEquals(15, enemy().state);
    }

    @Test
    public void walkingAwayGuardsUntilTheBudgetIsSpent() {
        fight(0, 1, 1);
        enemy().posX = 240 - enemy().bodyWidth;
        player().posX = enemy().posX - 50;
        enemy().setState((byte)1);
        // The enemy walks away with velocity 4, so the hit is guarded: no damage, state 11 and a
        // guardBudget of 9.
        enemy().velocityX = 4;
        frames(1);
        MainCanvas.pressKey(53);
        frames(1);
        MainCanvas.releaseKey(53);
        frames(4);
        assertEquals(200, enemy().health);
        assertEquals(9, enemy().guardBudget);
        assertEquals(11, enemy().state);
    }

    @Test
    public void effectsHitOnlyTheOtherSideOnceAndEnd() {
        fight(0, 1, 1);
        enemyAt(150);
        // Code 57 throws an effect that hits the enemy once for 25 and is then removed.
        press(57);
        frames(15);
        assertEquals(175, enemy().health);
        assertEquals(200, player().health);
        assertEquals(0, GameWorld.playerEffects.size());
        // an effect of the enemy's own side passes it by, and ends with its life
        GameWorld.spawnEffect(enemy().posX, enemy().posY, 1, 0, 20, 20, 30, 3, GameWorld.enemyEffects, 0);
        frames(2);
        assertEquals(1, GameWorld.enemyEffects.size());
        frames(1);
        assertEquals(0, GameWorld.enemyEffects.size());
        assertEquals(175, enemy().health);
        // with life 0 it ends when it leaves the stage
        GameWorld.spawnEffect(0, 100, 0, 10, 20, 20, 30, 0, GameWorld.playerEffects, 0);
        frames(2);
        assertEquals(1, GameWorld.playerEffects.size());
        frames(1);
        assertEquals(0, GameWorld.playerEffects.size());
    }

    @Test
    public void timeFallsOneASecondOfPlay() {
        fight(1, 2, 1);
        // Ten ticks make a second, so the clock goes from 60 to 59 and then 58.
        frames(10);
        assertEquals(59, GameWorld.timeLeft);
        frames(10);
        assertEquals(58, GameWorld.timeLeft);
    }
}
