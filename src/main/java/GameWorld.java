/*
 * Runs one fight between actors[0], the player, and actors[1], the opponent, and chooses what
 * follows it. playIntro builds the two fighters in parts 0 and 1 and places them in part 2. The
 * first two updates start the opening bars and, in mode 0, the story box. Each later update is a
 * tick of play: facing, keys and AI, actor updates, melee strikes, effects, sparks, the clock and
 * the end check. After an end, update counts endTimer for 20 more ticks before finish picks the
 * next screen. The effect and spark lists and the unlocked table are static, and clear empties the
 * lists for each new fight.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The fight around the two fighters: loading them, one tick of play with its hits, effects and
 * sparks, the HUD, the end of a fight and what follows it, and the unlocked characters, which are
 * kept in a record store.
 */
public class GameWorld {
    /**
     * Index 0 is always the player's fighter and index 1 the opponent, and each tick handles them
     * in that order.
     */
    static SpriteActor[] actors = new SpriteActor[2];
    /**
     * Each effect is an int[10] holding x, y, direction (1 moves right), speed, width, height,
     * damage, life, vertical speed and ticks lived.
     */
    static Vector playerEffects = new Vector();
    static Vector enemyEffects = new Vector();
    /**
     * Each spark is x, y and its age in ticks.
     */
    static Vector sparks = new Vector();
    static Layout layout = new Layout();
    static Random random = new Random();
    static int difficulty;
    static int timeLeft;
    /**
     * One row per character, where byte 0 is 1 if the character is open.
     */
    static byte[][] unlocked;
    // 0 before the opening bars, 1 before the story box, 2 in play
    int phase;
    /**
     * Counts ticks of play, and every tenth one lowers timeLeft.
     */
    int ticks;
    // ticks since the fight ended, 0 while it runs
    int endTimer;
    /**
     * Set by checkEnd; finish compares it with actors[0] to tell a win from a loss.
     */
    SpriteActor winner;

    // Row i is record i + 1 of the store. A first run opens character 0 only.
    void init() {
        // These defaults stay in place if the store throws.
        unlocked = new byte[][] { { 1 }, { 0 }, { 0 }, { 0 }, { 0 } };
        try {
            final RecordStore store = RecordStore.openRecordStore("unlocked", true);
            // An empty store gets the five defaults as records 1 to 5; otherwise each row is
            // replaced by its stored record.
            final boolean firstRun = store.getNumRecords() == 0;
            for (int i = 0; i < 5; ++i) {
                if (firstRun) {
                    store.addRecord(unlocked[i], 0, 1);
                }
                else {
                    unlocked[i] = store.getRecord(i + 1);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // played without keeping what is unlocked
        }
    }

    private static void saveUnlocked(final int i) {
        try {
            final RecordStore store = RecordStore.openRecordStore("unlocked", true);
            // RMS record ids start at 1, so row i is record i + 1, as init wrote it.
            store.setRecord(i + 1, unlocked[i], 0, unlocked[i].length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // played without keeping what is unlocked
        }
    }

    /**
     * Reads a whole resource one byte at a time, and an IOException becomes a RuntimeException
     * that names the file.
     */
    private static byte[] read(final String name) {
        try {
            final InputStream in = GameWorld.class.getResourceAsStream("/" + name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /**
     * Cuts data into rows of size bytes, and length / size rounds down, so a short tail is
     * dropped. For example, 10 bytes at size 4 give two rows, bytes 0 to 3 and 4 to 7.
     */
    private static byte[][] rows(final byte[] data, final int size) {
        final byte[][] table = new byte[data.length / size][size];
        for (int i = 0; i < table.length; ++i) {
            System.arraycopy(data, i * size, table[i], 0, size);
        }
        return table;
    }

    byte[][] loadBytes(final String name) {
        return rows(read(name), 4);
    }

    byte[][] loadShadowTable(final String name) {
        return rows(read(name), 2);
    }

    // Each frame is a count byte and then that many 5-byte records.
    byte[][] loadFrameTable(final String name) {
        final byte[] data = read(name);
        final Vector frames = new Vector();
        // Each step passes over the count byte and its records. A frame with count 2 spans 11
        // bytes, and a count of 0 gives an empty frame one byte long.
        for (int i = 0; i < data.length; i += 1 + 5 * data[i]) {
            final byte[] run = new byte[5 * data[i]];
            System.arraycopy(data, i + 1, run, 0, run.length);
            frames.addElement(run);
        }
        // copyInto keeps file order, so frame n of the table is the n-th frame in the file.
        final byte[][] table = new byte[frames.size()][];
        frames.copyInto(table);
        return table;
    }

    /**
     * Phase 0 makes the next update open with the bars, and endTimer 0 marks the fight as running.
     */
    private void clear() {
        playerEffects.removeAllElements();
        enemyEffects.removeAllElements();
        sparks.removeAllElements();
        this.phase = 0;
        this.ticks = 0;
        this.endTimer = 0;
    }

    // Parts 0 and 1 create the player's fighter and the opponent, part 2 places both.
    void playIntro(final int part) {
        // Holds the kinds of the player's fighter and the opponent.
        final byte[] pair = MainCanvas.instance.pendingPair;
        if (part < 2) {
            actors[part] = new SpriteActor(this, pair[part], part);
            // The sheet image id is the kind itself.
            actors[part].sheetImage = pair[part];
            return;
        }
        // Part 2 reaches both actors, so parts 0 and 1 must have run before it.
        for (int i = 0; i < 2; ++i) {
            actors[i].initAtSpawn();
            actors[i].updateAndSync();
        }
        this.clear();
        // Sixty seconds, at ten ticks of play per second.
        timeLeft = 60;
    }

    // after the closing bars, back on character select
    void startGame() {
        this.clear();
        // Both picks go back to -1, so character select takes two new ones.
        MainCanvas.pickA = -1;
        MainCanvas.pickB = -1;
        MainCanvas.delay = 3;
    }

    /**
     * The left soft key opens the fight menu, the right one pauses, and every other key goes to
     * the player's fighter.
     */
    void onKeyPressed(final int key) {
        switch (key) {
            case MainCanvas.KEY_SOFT_LEFT: {
                MainCanvas.setState(MainCanvas.STATE_FIGHT_MENU);
                break;
            }
            case MainCanvas.KEY_SOFT_RIGHT: {
                MainCanvas.setState(MainCanvas.STATE_PAUSE);
                break;
            }
            default: {
                actors[0].handleKey(key);
            }
        }
    }

    void onKeyReleased(final int key) {
        // Releases are not told apart by key, so each release calls resetIfIdle.
        actors[0].resetIfIdle();
    }

    static void spawnEffect(final int x, final int y, final int dir, final int speed, final int width, final int height, final int damage, final int life, final Vector list, final int vy) {
        // The last slot counts ticks lived from 0, and a life of 0 means the effect lasts until it
        // leaves the stage.
        list.addElement(new int[] { x, y, dir, speed, width, height, damage, life, vy, 0 });
    }

    static void spawnSpark(final int x, final int y, final int type, final int flip) {
        // Sparks start at age 0, and render draws each one as a ring that grows with age.
        sparks.addElement(new int[] { x, y, 0 });
    }

    // the hit type of each attacking state
    static int hitType(final int state) {
        switch (state) {
            case SpriteActor.STATE_COMBO_END: {
                return 1;
            }
            case SpriteActor.STATE_SPECIAL_B: {
                return 2;
            }
            case SpriteActor.STATE_AIR_ATTACK: {
                return 3;
            }
            case SpriteActor.STATE_SPECIAL_A:
            case SpriteActor.STATE_SPECIAL_C: {
                return 4;
            }
        }
        // States not listed give type 0, the same type that effects pass.
        return 0;
    }

    private static boolean touches(final int x, final int y, final int w, final int h, final SpriteActor target) {
        final short[] box = target.hurtbox;
        // A target with a nonzero invulnTimer cannot be touched at all.
        return target.invulnTimer == 0 && Renderer.overlaps(x, y, w, h, box[0], box[1], box[2], box[3]);
    }

    // An attack state hits once: frameChanged stays set until the next setState.
    private static void strike(final SpriteActor attacker, final SpriteActor target) {
        final short[] box = attacker.hitbox;
        // A hitbox width of 0 means this frame has no active box.
        if (box[2] > 0 && !attacker.frameChanged && touches(box[0], box[1], box[2], box[3], target)) {
            attacker.frameChanged = true;
            target.applyDamage(attacker.attackPower, hitType(attacker.state));
            // Charge grows by the same attackPower the target was hit with.
            attacker.accumulateCharge(attacker.attackPower);
        }
    }

    // Effects of one side move, hit the other side once and end on a hit, when their life runs
    // out or, with life 0, when they leave the stage.
    private void moveEffects(final Vector list, final SpriteActor target) {
        // Walking backwards means removing element i does not skip the next effect.
        for (int i = list.size() - 1; i >= 0; --i) {
            final int[] e = (int[])list.elementAt(i);
            // Direction 1 moves right by speed, and any other value moves left.
            e[0] += e[2] == 1 ? e[3] : -e[3];
            e[1] += e[8];
            ++e[9];
            // Once the fight has ended, effects still move and expire but no longer hit.
            final boolean hit = this.endTimer == 0 && touches(e[0], e[1], e[4], e[5], target);
            if (hit) {
                target.applyDamage(e[6], 0);
            }
            // With life 3 the age reaches 3 on the third tick, and the effect goes then. With life
            // 0, an effect at x 0 moving left 10 with width 20 has its right edge at 10, then 0,
            // then -10, so it goes on the third tick.
            if (hit || (e[7] > 0 ? e[9] >= e[7] : e[0] + e[4] < Layout.stageLeft || e[0] > Layout.stageLeft + Layout.stageWidth)) {
                list.removeElementAt(i);
            }
        }
    }

    void update() {
        // Phase 0 spends a whole update starting the opening bars, and play waits.
        if (this.phase == 0) {
            this.phase = 1;
            MainCanvas.setState(MainCanvas.STATE_OPENING_BARS);
            return;
        }
        if (this.phase == 1) {
            // Modes other than 0 fall through and play in this same update.
            this.phase = 2;
            if (MainCanvas.battleMode == 0) {
                // The story text carries turnIndex, so each turn shows its own number.
                MainCanvas.startStory("\u7b2c" + MainCanvas.instance.turnIndex + "\u5173\uff0c\u5f00\u59cb\u6311\u6218\uff01", 0);
                return;
            }
        }
        for (int i = 0; i < 2; ++i) {
            final SpriteActor a = actors[i];
            final SpriteActor o = actors[1 - i];
            // Facing compares body centres. With posX 0 and 200 and width 40 the centres are 20
            // and 220, so actor 0 has its opponent on the right.
            a.opponentOnRight = a.posX + a.bodyWidth / 2 < o.posX + o.bodyWidth / 2;
            if (a.state == SpriteActor.STATE_IDLE || a.state == SpriteActor.STATE_WALK) {
                // Only an idle or walking fighter turns, so a fighter mid-move keeps its
                // direction.
                a.facingLeft = !a.opponentOnRight;
            }
        }
        // After the end, keys and AI stop, but the updates below still run so the poses play.
        if (this.endTimer == 0) {
            actors[0].handleHeldKeys();
            actors[1].thinkAi(actors[0]);
        }
        actors[0].update();
        actors[1].update();
        if (this.endTimer == 0) {
            // Strikes run after both updates, so each uses the boxes of this tick's frames.
            strike(actors[0], actors[1]);
            strike(actors[1], actors[0]);
        }
        this.moveEffects(playerEffects, actors[1]);
        this.moveEffects(enemyEffects, actors[0]);
        // a spark shows for three frames
        for (int i = sparks.size() - 1; i >= 0; --i) {
            if (++((int[])sparks.elementAt(i))[2] > 3) {
                sparks.removeElementAt(i);
            }
        }
        if (this.endTimer > 0) {
            // checkEnd sets endTimer to 1, so finish runs on the twentieth update after the end
            // tick, when the count passes 20.
            if (++this.endTimer > 20) {
                this.finish();
            }
            return;
        }
        // ten ticks are a second of play
        if (++this.ticks % 10 == 0 && timeLeft > 0) {
            --timeLeft;
        }
        this.checkEnd();
    }

    // A fighter down in state 6 loses; at the end of time more health wins and a tie is the
    // player's loss.
    private void checkEnd() {
        final SpriteActor player = actors[0];
        final SpriteActor enemy = actors[1];
        if (player.state == SpriteActor.STATE_DOWN || enemy.state == SpriteActor.STATE_DOWN) {
            // If both fighters are down, the enemy wins, because the player's down state is
            // checked first.
            this.winner = player.state == SpriteActor.STATE_DOWN ? enemy : player;
        }
        else if (timeLeft == 0) {
            // On time-out only the loser gets STATE_LOSE, while a knocked-out loser stays in its
            // down state.
            this.winner = player.health > enemy.health ? player : enemy;
            (this.winner == player ? enemy : player).setState(SpriteActor.STATE_LOSE);
        }
        else {
            return;
        }
        this.winner.setState(SpriteActor.STATE_WIN);
        // A nonzero endTimer stops keys, AI, strikes and effect hits, and starts the count in
        // update.
        this.endTimer = 1;
    }

    private void finish() {
        final MainCanvas canvas = MainCanvas.instance;
        // Modes other than 0 close with the bars whoever wins.
        if (MainCanvas.battleMode != 0) {
            MainCanvas.setState(MainCanvas.STATE_CLOSING_BARS);
        }
        else if (this.winner != actors[0]) {
            MainCanvas.setState(MainCanvas.STATE_LOSE);
        }
        else if (canvas.turnIndex < canvas.turnOrder.length) {
            // pickTurn gets the player's own kind, and the next opponent then shows up in
            // pendingPair[1] before loading starts again.
            canvas.pickTurn(canvas.pendingPair[0]);
            MainCanvas.setState(MainCanvas.STATE_BATTLE_STAGE);
        }
        else {
            // the fifth win opens the next locked character
            for (int i = 0; i < 5; ++i) {
                if (unlocked[i][0] == 0) {
                    unlocked[i][0] = 1;
                    saveUnlocked(i);
                    break;
                }
            }
            MainCanvas.setState(MainCanvas.STATE_WIN);
        }
    }

    void render(final Graphics g) {
        // At depth 0, image 6 sorts apart from everything else queued here, which uses depths 300
        // to 2000.
        Renderer.drawSprite(6, Layout.originX, Layout.originY, 20, (byte)0, 0);
        for (int i = 0; i < 2; ++i) {
            final SpriteActor a = actors[i];
            a.drawOverlays();
            final Vector list = i == 0 ? playerEffects : enemyEffects;
            for (int j = 0; j < list.size(); ++j) {
                final int[] e = (int[])list.elementAt(j);
                // Each side's effects are drawn through its own actor at depth 300, and the flag
                // passed is whether the direction is 0.
                a.drawEffectIcon(e[0], e[1], e[2] == 0, 300);
            }
            // health bar and charges, the player's on the left
            final int x = i == 0 ? 4 : 236;
            // Anchor 20 is TOP|LEFT, so the player's bar grows right from x 4. Anchor 24 is
            // TOP|RIGHT, so the opponent's bar ends at x 236.
            final int anchor = i == 0 ? 20 : 24;
            // The fill width is health scaled to 100 px, so 150 of 200 gives 75. The outline below
            // is drawn at the same depth.
            Renderer.drawRect((byte)1, x, Layout.hudTop + 4, 100 * a.health / a.maxHealth, 8, true, anchor, 16711680, 2000);
            Renderer.drawRect((byte)1, x, Layout.hudTop + 4, 100, 8, false, anchor, 16777215, 2000);
            Renderer.drawText((byte)4, "" + a.charges, x, Layout.hudTop + 14, anchor, 16776960, 2000);
        }
        for (int i = 0; i < sparks.size(); ++i) {
            final int[] s = (int[])sparks.elementAt(i);
            // The ring's size is 8 + 8 × age, so 16 px at age 1 and 32 at age 3. Anchor 36 is
            // BOTTOM|LEFT, so the ring sits above s[1].
            Renderer.drawShape((byte)2, s[0], s[1], 8 + 8 * s[2], 8 + 8 * s[2], 0, 360, false, 36, 16776960, 1002);
        }
        // Anchor 17 is TOP|HCENTER, which centres the clock on x 120.
        Renderer.drawText((byte)4, "" + timeLeft, 120, Layout.hudTop + 2, 17, 16777215, 2000);
    }
}
