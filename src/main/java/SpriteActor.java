/*
 * Runs one fighter in a two-fighter match. A human drives it through handleKey and handleHeldKeys,
 * and the computer through thinkAi. State changes go through setState into queuedState and take
 * effect at the next update or updateAndSync, which reset frameIndex before the kind's
 * animateKindN picks a frame. Each update runs the timers, the queued switch, accelerate and
 * computeStep, the animation step, and then moveBy, which lands, pushes the other fighter and
 * clamps to the stage. The current frameId keys the shared per-kind tables that drawing, hurt
 * boxes and hit boxes read, and applyDamage feeds hits back into the same queue.
 */
import java.util.Vector;

public class SpriteActor {
    /**
     * These codes are what state and queuedState hold, but every switch below matches the bare
     * numbers, so a value changed here must also be changed in those switches. No constant is
     * defined for 3 or for 22 to 26. Only animateKind1 has cases for 27 and 28.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_KNOCKED = 5;
    public static final byte STATE_DOWN = 6;
    public static final byte STATE_COMBO_1 = 7;
    public static final byte STATE_SPECIAL_A = 8;
    public static final byte STATE_SPECIAL_B = 9;
    public static final byte STATE_SPECIAL_C = 10;
    public static final byte STATE_DODGE = 11;
    public static final byte STATE_AIR_ATTACK = 12;
    public static final byte STATE_DASH_FORWARD = 13;
    public static final byte STATE_DASH_BACK = 14;
    public static final byte STATE_FALL = 15;
    public static final byte STATE_COMBO_2 = 16;
    public static final byte STATE_COMBO_END = 17;
    public static final byte STATE_WIN = 18;
    public static final byte STATE_WIN_HOLD = 19;
    public static final byte STATE_LOSE = 20;
    public static final byte STATE_LOSE_HOLD = 21;
    public static final byte STATE_VANISH = 27;
    public static final byte STATE_REAPPEAR = 28;
    /**
     * Side 0 starts on the left facing right, and side 1 on the right facing left. The side also
     * picks playerEffects (0) or enemyEffects (1) for spawned effects, and the opponent is the
     * entry of GameWorld.actors at the other index.
     */
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_RIGHT = 1;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_DOWN = 3;
    public static final byte DIR_LEFT = 4;
    /**
     * Only the constructor uses host, to load this kind's tables the first time an actor of that
     * kind is made.
     */
    GameWorld host;
    /**
     * drawSprite and drawSprites pass this as the first argument of Renderer.drawFrame.
     */
    byte sheetImage;
    byte flags;
    /**
     * kind selects the row of every static per-kind table and which animateKindN runs, so it must
     * be 0 to 4.
     */
    int kind;
    int side;
    /**
     * posX is the left edge of the body box, so posX + bodyWidth / 2 is its centre. posY equals
     * Layout.groundY - 45 while standing and is smaller in the air, since moveBy never lets it
     * grow past that value.
     */
    int posX;
    int posY;
    /**
     * update and updateAndSync recompute drawX and drawY after each move, from posX, posY and the
     * current frame's rect. drawOverlays draws the body from them, while the boxes use posX and
     * posY directly.
     */
    int drawX;
    int drawY;
    int prevX;
    int prevY;
    /**
     * loadFrameRects copies these four from frameRects[kind][frameId]. Entry 0 is subtracted from
     * posX facing right and entry 1 facing left, and entry 3 is added to posY for drawY.
     */
    public int frameOffsetRight;
    public int frameOffsetLeft;
    public int frameWidth;
    public int frameHeight;
    /**
     * A state that plays a sequence replaces frames with a new array on each animation call. A
     * state that shows a fixed frameId leaves the previous array here.
     */
    public byte[] frames;
    /**
     * setState writes only queuedState. state changes when update or updateAndSync copies the
     * queue over, so code run later in the same tick still sees the old state.
     */
    public byte state;
    public byte queuedState;
    /**
     * frameIndex counts ticks within the current state. Looping states wrap it to 0, one-shot
     * states queue their next state once it reaches the end, and hold states leave it alone.
     */
    public int frameIndex;
    /**
     * frameId indexes this kind's entries in framePieces, frameRects, bodyRects and shadowRects,
     * and getHitRect switches on it. Every value an animateKindN assigns therefore needs an entry
     * in each of those tables.
     */
    public int frameId;
    public String label;
    /**
     * facingLeft mirrors sprites, frame offsets and every box about the body: an offset x becomes
     * posX + bodyWidth - x - width instead of posX + x.
     */
    public boolean facingLeft;
    /**
     * The constructor's switch on kind sets these. They size the box used for pushing, for
     * clamping to the stage and for mirroring rectangles.
     */
    int bodyWidth;
    int bodyHeight;
    int hurtTimer;
    int moveTimer;
    int stunTimer;
    int chargeTimer;
    /**
     * attackPower is 5 for every kind. Kind 0's state 10 effect passes attackPower * 5 (25) to
     * spawnEffect, and kind 3's state 8 effects pass attackPower * 4 (20).
     */
    int attackPower;
    int comboCount;
    /**
     * moveSpeed is the walking velocity in pixels per tick. Dashes use twice it, kind 2's state 10
     * three times it, and a launch into state 15 half of it.
     */
    int moveSpeed;
    int health;
    /**
     * accumulateCharge fills chargeMeter and turns it into charges at chargeThreshold. Charges are
     * spent one per special, which key codes 55, 56 and 57 start.
     */
    int chargeMeter;
    int maxHealth;
    int chargeThreshold;
    int hitCount;
    /**
     * Velocities are in pixels per tick, negative y being up. accelerate adds gravity each tick
     * and caps velocityY at 30, while landings, hits and animation frames overwrite both
     * velocities.
     */
    int velocityX;
    int velocityY;
    int bounceCount;
    int landCount;
    /**
     * accelX is 0 and no method here changes it, so horizontal velocity stays constant between
     * explicit writes. update sets gravity to 0 for kind 1 in state 9 and to 6 otherwise.
     */
    int accelX = 0;
    int gravity = 6;
    /**
     * computeStep sets stepX and stepY from the velocities, and update passes them to moveBy as
     * this tick's displacement.
     */
    int stepX;
    int stepY;
    boolean frameChanged;
    /**
     * hitbox and hurtbox hold absolute {x, y, width, height} rectangles, rebuilt by moveBy and
     * updateAndSync. A hitbox of width 0 means the current frame has no attack area, which thinkAi
     * tests before dodging.
     */
    short[] hitbox;
    short[] hurtbox;
    /**
     * hitStreak counts unguarded hits taken. Each such hit sets streakTimer to 20, update clears
     * the streak when the timer runs out, and updateAirState clears it while a knocked-down actor
     * lies on the ground.
     */
    int hitStreak;
    int streakTimer;
    /**
     * charges starts at 3 and accumulateCharge raises it to at most 5. handleKey spends one for
     * each special it starts, and findHitSlots offers special slots only while it is above 0.
     */
    int charges;
    /**
     * invulnTimer counts down once per update. Starting a special sets it to 2, and kinds 1, 2 and
     * 4 set it to 3 when state 5 ends.
     */
    int invulnTimer;
    int idleTimer;
    /**
     * guardBudget is the number of guarded hits left before a guard breaks. initAtSpawn and each
     * break set it to 10.
     */
    int guardBudget;
    /**
     * KIND_COUNT matches the length 5 that the static initialiser gives each per-kind cache, and
     * the five cases of the constructor's size switch.
     */
    public static final byte KIND_COUNT = 5;
    /**
     * These are the positions within a 4-element rectangle. The code indexes rectangles with the
     * literals 0 to 3 in this same order.
     */
    static final byte RECT_X = 0;
    static final byte RECT_Y = 1;
    static final byte RECT_WIDTH = 2;
    static final byte RECT_HEIGHT = 3;
    /**
     * A fall that lands and bounces into state 5 clears bounceLanded, and the next ground contact
     * in state 5 sets it. That landing's spark and sound therefore play once, although
     * updateAirState runs on every grounded tick.
     */
    boolean bounceLanded;
    /**
     * These four are per-actor positions in the looping cycles of drawSparks, drawFlashEffect,
     * drawAimMarker and drawEffectIcon. Each advances once per draw call, so the cycles follow the
     * draw rate rather than the state's frameIndex.
     */
    int sparkIndex;
    int flashStep = 0;
    int aimStep = 0;
    int iconStep = 0;
    /**
     * airAttackUsed allows one air attack (state 12) per jump: every jump key clears it and the
     * attack sets it.
     */
    boolean airAttackUsed;
    /**
     * tapWindow is the tick countdown for a double tap. tapCountLeft and tapCountRight count taps
     * of each direction within it and are capped at 2, the value that starts a dash.
     */
    byte tapWindow;
    byte tapCountLeft;
    byte tapCountRight;
    /**
     * comboStep is the next link of the chain 7, 16, 17 that advanceComboStep runs, cycling 0, 1,
     * 2 and back to 0. recoverTimer is the countdown that keeps a link's comboStep alive after it
     * ends.
     */
    byte comboStep;
    byte recoverTimer;
    /**
     * opponentOnRight sets the direction of knockback, guarding, the fall launch and the AI moves.
     * No method in this class writes it.
     */
    boolean opponentOnRight;
    static final byte PHASE_IDLE = 0;
    static final byte PHASE_WINDUP = 1;
    static final byte PHASE_ACTIVE = 2;
    static final byte PHASE_RECOVER = 3;

    /**
     * pickAiBehavior sets pauseTimer to 5, and thinkAi then skips that many calls, holding the
     * chosen move.
     */
    public int pauseTimer = 0;
    /**
     * The marker fields drive kind 2's state 10 effect. setMarker places the marker and restarts
     * markerFrame, and drawMarker shows frames 0 to 2, one per call, then clears markerActive.
     */
    public boolean markerActive;
    public int markerX;
    public int markerY;
    public int markerSlot;
    public int markerFrame;
    /**
     * markerFrames holds the source rectangle of each marker frame. markerOffsets holds the x
     * shift for slot 1 in entry 0 and for slot 0 in entry 1, and the y shift in entry 3.
     */
    byte[][] markerFrames;
    public byte[][] markerOffsets;
    // Integrity stamps: each method does nothing unless its stamp equals the matching Guard.checks entry.
    public static int stampZero = 33273;
    public static int stampOne = 47537;
    public static int stampTwo = 19537;
    public static int stampThree = 15399;
    public static int stampFour = 12325;
    public static int stampFive = 16331;
    public static int stampSix = 12247;
    public static int stampSeven = 10287;
    /**
     * hitboxTable[kind] holds four probe rectangles {x, y, width, height} relative to the body
     * facing right. findHitSlots tests them against the opponent, and the index of each probe that
     * reaches becomes an action slot for performAction.
     */
    static short[][][] hitboxTable;
    static short[][] platformRects;
    static short[][] wallRects;
    static short[][] doorRects;
    static short[][] markerRects;
    /**
     * flashSheets, aimSheets and iconSheets hold a source rectangle per animation step. The
     * matching Rects rows give the x shift facing right (entry 0), facing left (entry 1) and the y
     * shift (entry 3), applied by drawFlashEffect, drawAimMarker and drawEffectIcon.
     */
    static byte[][] flashSheets;
    static byte[][] flashRects;
    static byte[][] aimSheets;
    static byte[][] aimRects;
    static byte[][] iconSheets;
    static byte[][] iconRects;
    /**
     * drawStatusIcon picks a statusSheets row directly by its index argument and uses it as the
     * source rectangle.
     */
    static byte[][] statusSheets;
    static short[][] zoneRects;
    static byte[][] portraitRects;
    /**
     * counterSheets rows are source rectangles. counterRects rows give the x shifts facing right
     * (entry 0) and facing left (entry 1) that drawCounterIcon applies.
     */
    static short[][] counterSheets;
    static byte[][] counterRects;
    /**
     * behaviorWeights[GameWorld.difficulty] gives four percentages for thinkAi: entry 0 is the
     * chance of an air attack in reach, 1 of ignoring an available hit slot, 2 of using a chosen
     * special slot, and 3 of dodging an incoming hit. Row 0 reads 20, 80, 20, 30 and row 2 reads
     * 80, 20, 80, 80, so higher rows act on more openings.
     */
    static byte[][] behaviorWeights;
    /**
     * These per-kind caches are indexed by kind, then frame id (spriteSheets by kind, then sheet
     * entry). The constructor fills them lazily from files.
     */
    static byte[][][] framePieces;
    static byte[][][] frameRects;
    static byte[][][] spriteSheets;
    static byte[][][] bodyRects;
    static byte[][][] shadowRects;
    
    static {
        // Each cache gets one slot per kind, left null until the constructor of the first actor of
        // that kind fills it.
        framePieces = new byte[5][][];
        frameRects = new byte[5][][];
        spriteSheets = new byte[5][][];
        bodyRects = new byte[5][][];
        shadowRects = new byte[5][][];
        // Example for kind 0, slot 0 {28, -3, 80, 24}: facing right the probe starts at posX + 28.
        // Facing left it starts at posX + 40 - 28 - 80 = posX - 68, bodyWidth being 40. Either way
        // it spans 80 px from posY - 3.
        hitboxTable = new short[][][] { { { 28, -3, 80, 24 }, { 0, 0, 100, 50 }, { 0, 0, 100, 150 }, { -36, 0, 200, 50 } }, { { 18, -14, 36, 19 }, { -150, 0, 300, 100 }, { -15, 0, 50, 100 }, { 0, 0, 200, 50 } }, { { 20, -14, 46, 15 }, { -50, 0, 100, 60 }, { 0, -26, 46, 36 }, { 0, 0, 200, 50 } }, { { 26, -13, 28, 24 }, { -50, 0, 140, 100 }, { -20, 0, 70, 100 }, { 0, 0, 200, 76 } }, { { 24, -10, 50, 62 }, { 0, -10, 110, 50 }, { 24, -20, 70, 70 }, { 0, 0, 200, 50 } } };
        platformRects = new short[][] { new short[] { 0, 0, 55, 53 }, new short[] { 55, 0, 33, 77 }, new short[] { 88, 4, 27, 73 }, new short[] { 115, 5, 61, 72 } };
        wallRects = new short[][] { new short[] { 0, 2, 34, 80 }, new short[] { 34, 28, 51, 54 }, new short[] { 85, 39, 42, 43 }, new short[] { 85, 5, 47, 34 }, new short[] { 34, 0, 48, 28 } };
        doorRects = new short[][] { new short[] { 0, 0, 48, 79 }, new short[] { 48, 18, 41, 61 }, new short[] { 89, 18, 39, 61 }, new short[] { 128, 32, 61, 47 } };
        markerRects = new short[][] { new short[] { 0, 0, 51, 3 }, new short[] { 10, 4, 33, 3 }, new short[] { 9, 7, 36, 20 }, new short[] { 15, 29, 24, 15 } };
        flashSheets = new byte[][] { new byte[] { 0, 0, 23, 34 }, new byte[] { 0, 34, 59, 35 }, new byte[] { 0, 0, 72, 34 }, new byte[] { 0, 34, 100, 35 }, new byte[] { 0, 0, 95, 34 } };
        flashRects = new byte[][] { new byte[] { 0, 23, 17, 17 }, new byte[] { 1, 58, 19, 16 }, new byte[] { 0, 72, 17, 17 }, new byte[] { 1, 99, 19, 16 }, new byte[] { 0, 95, 17, 17 } };
        aimSheets = new byte[][] { new byte[] { 0, 41, 27, 41 }, new byte[] { 27, 0, 46, 82 }, new byte[] { 73, 0, 39, 82 } };
        aimRects = new byte[][] { new byte[] { 0, 27, 41, 0 }, new byte[] { 0, 46, 82, 0 }, new byte[] { -8, 47, 79, 0 } };
        iconSheets = new byte[][] { new byte[] { 0, 0, 100, 35 }, new byte[] { 9, 35, 91, 21 }, new byte[] { 12, 56, 88, 3 } };
        iconRects = new byte[][] { new byte[] { 15, 85, 18, 17 }, new byte[] { -1, 92, 10, 11 }, new byte[] { -23, 110, 1, 2 } };
        statusSheets = new byte[][] { new byte[] { 0, 0, 52, 20 }, new byte[] { 29, 20, 43, 51 }, new byte[] { 0, 21, 29, 40 } };
        zoneRects = new short[][] { new short[] { 0, 0, 76, 50 }, new short[] { 76, 0, 60, 41 }, new short[] { 0, 50, 64, 67 }, new short[] { 65, 51, 43, 49 }, new short[] { 110, 50, 41, 3 }, new short[] { 116, 55, 18, 3 }, new short[] { 115, 60, 3, 12 }, new short[] { 121, 61, 3, 10 }, new short[] { 136, 55, 2, 29 }, new short[] { 142, 55, 2, 30 } };
        portraitRects = new byte[][] { new byte[] { 76, 76, 25, 25 }, new byte[] { 59, 61, 20, 21 }, new byte[] { 63, 65, 30, 37 }, new byte[] { 95, 96, 69, 73 }, new byte[] { 95, 97, 80, 86 } };
        counterSheets = new short[][] { new short[] { 0, 0, 72, 61 }, new short[] { 72, 0, 73, 62 }, new short[] { 145, 0, 61, 62 } };
        counterRects = new byte[][] { new byte[] { 34, 38, 61, 0 }, new byte[] { 34, 39, 62, 0 }, new byte[] { 34, 38, 61, 0 }, new byte[] { 34, 39, 62, 0 }, new byte[] { 34, 38, 61, 0 }, new byte[] { 34, 39, 62, 0 }, new byte[] { 34, 38, 61, 0 }, new byte[] { 34, 27, 62, 0 } };
        // Rows are difficulty levels 0 to 2, and columns are read by thinkAi as described at the
        // field.
        behaviorWeights = new byte[][] { new byte[] { 20, 80, 20, 30 }, new byte[] { 50, 50, 50, 50 }, new byte[] { 80, 20, 80, 80 } };
    }
    
    /**
     * kind is 0 to 4, the size of the static caches, and side is 0 or 1. Resource
     * tables are loaded once per kind and shared by every actor of that kind, so a second actor of
     * the same kind reads no files. A kind outside 0 to 4 throws on the first cache lookup.
     */
    public SpriteActor(final GameWorld host, final int kind, final int side) {
        // Unlike the static tables, the marker tables are allocated for each actor.
        this.markerFrames = new byte[][]{new byte[]{0, 30, 67, 23}, new byte[]{0, 0, 70, 29}, new byte[]{70, 0, 48, 75}};
        this.markerOffsets = new byte[][]{new byte[]{36, 31, 12, 11}, new byte[]{36, 34, 14, 15}, new byte[]{24, 24, 38, 37}};
        this.host = host;
        this.kind = kind;
        this.side = side;
        // Each file is read only while its cache slot is empty, so the order of these loads does
        // not matter and later actors of the kind reuse them.
        if (spriteSheets[kind] == null) {
            spriteSheets[kind] = this.host.loadBytes("r" + kind + ".dat");
        }
        if (framePieces[kind] == null) {
            framePieces[kind] = this.host.loadFrameTable("f" + kind + ".dat");
        }
        if (frameRects[kind] == null) {
            frameRects[kind] = this.host.loadBytes("s" + kind + ".dat");
        }
        if (bodyRects[kind] == null) {
            bodyRects[kind] = this.host.loadBytes("h" + kind + ".dat");
        }
        if (shadowRects[kind] == null) {
            shadowRects[kind] = this.host.loadShadowTable("sh" + kind + ".dat");
        }
        // Kinds 3 and 4 share one body size and the rest differ. These sizes shape pushing,
        // clamping and every mirrored box.
        switch (kind) {
            case 0: {
                this.bodyWidth = 40;
                this.bodyHeight = 51;
                break;
            }
            case 1: {
                this.bodyWidth = 18;
                this.bodyHeight = 46;
                break;
            }
            case 2: {
                this.bodyWidth = 20;
                this.bodyHeight = 46;
                break;
            }
            case 3: {
                this.bodyWidth = 24;
                this.bodyHeight = 54;
                break;
            }
            case 4: {
                this.bodyWidth = 24;
                this.bodyHeight = 54;
                break;
            }
        }
        // Every kind starts with the same speed, power, charges (3), health cap (200) and charge
        // threshold (100). initAtSpawn fills health itself.
        this.moveSpeed = 4;
        this.attackPower = 5;
        this.comboCount = 0;
        this.charges = 3;
        this.maxHealth = 200;
        this.chargeThreshold = 100;
        this.invulnTimer = 0;
        this.idleTimer = 0;
    }
    
    public void initAtSpawn() {
        if (SpriteActor.stampSeven != Guard.checks[7]) return;
        // The two sides are placed symmetrically: side 0's right edge sits 120 px left of the
        // screen centre and side 1's left edge 120 px right of it. The bodies therefore start 240
        // px apart, whatever the kinds.
        switch (this.side) {
            case 0: {
                this.posX = Layout.screenWidth / 2 - 120 - this.bodyWidth;
                this.facingLeft = false;
                break;
            }
            case 1: {
                this.posX = Layout.screenWidth / 2 + 120;
                this.facingLeft = true;
                break;
            }
        }
        // This is the same ground line that moveBy clamps to, so the actor starts out grounded.
        this.posY = (short)(Layout.groundY - 45);
        // state and queuedState are set directly rather than through setState, so the actor is
        // idle at once instead of after the next update.
        this.state = 0;
        this.queuedState = this.state;
        this.health = this.maxHealth;
        this.guardBudget = 10;
    }
    
    public void accelerate() {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        // Only downward speed is capped. A jump at -30 loses 6 per tick and reaches 0 after 5
        // ticks. velocityY never exceeds 30, so with gravity 6 stepY never exceeds 27.
        this.velocityX += this.accelX;
        this.velocityY += this.gravity;
        this.velocityY = Math.min(30, this.velocityY);
    }
    
    /**
     * Gives the mean velocity over the tick: the velocity just updated minus half its
     * acceleration. These values are the displacements passed to moveBy, not a position. Example:
     * with gravity 6, velocityY going from -30 to -24 gives stepY -27, midway between them.
     */
    public void computeStep() {
        if (SpriteActor.stampOne != Guard.checks[1]) return;
        this.stepX = this.velocityX - this.accelX / 2;
        this.stepY = this.velocityY - this.gravity / 2;
    }
    
    /**
     * Advances kind 0 by one tick of its current state. Each case shows frames[frameIndex] or a
     * fixed frameId and mostly increments frameIndex. At the end it wraps to 0 (states 0 and 1) or
     * queues a follow-up through setState; states 2, 6, 19 and 21 hold one frame without counting.
     * Because setState only queues, frameIndex sits at the end value until the queued state is
     * applied. Velocities set here move the actor from the next tick.
     */
    public void animateKind0() {
        if (SpriteActor.stampSix != Guard.checks[6]) return;
        switch (this.state) {
            case 0: {
                this.frames = new byte[] { 0, 0, 1, 1 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.frames = new byte[] { 1, 2, 3, 4 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.frameId = 21;
                break;
            }
            // Hurt shows frame 5 for 5 ticks and then returns to idle. applyDamage resets
            // frameIndex, so a repeat hit restarts the count.
            case 4: {
                this.frameId = 5;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            // State 5 runs 10 ticks and then stands up, counting even while the actor is still
            // bouncing. updateAirState moves an actor with no health to state 6 instead when it
            // touches down.
            case 5: {
                this.frameId = 7;
                ++this.frameIndex;
                if (this.frameIndex >= 10) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 6: {
                this.frameId = 7;
                break;
            }
            // First combo link. The recoverTimer of 4 set after queuing idle keeps comboStep
            // alive, so an attack within those 4 ticks continues with state 16.
            case 7: {
                this.frames = new byte[] { 22, 23, 24, 25 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 8: {
                this.frames = new byte[] { 26, 40, 41, 42, 43, 40, 41, 42, 43, 40, 41, 42, 43 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            // Frames 1 and 2 drive forward at 2 * moveSpeed, and frames 3 to 7 set velocityY -18.
            // Since the step is fixed before this runs, the actor moves 8 px on each of the ticks
            // of frames 2 and 3 (16 px). It then rises 15 px a tick (-18 + 6 = -12, minus 3) on
            // the ticks of frames 4 to 8, 75 px in all. Frame 8 then zeroes the velocity, and the
            // state ends as a jump (2) that lands normally.
            case 9: {
                this.frames = new byte[] { 29, 13, 13, 13, 30, 36, 37, 38, 39, 17, 17, 16, 21, 21, 21 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex < 3 && this.frameIndex != 0) {
                    this.velocityX = (this.facingLeft ? (-2 * this.moveSpeed) : (2 * this.moveSpeed));
                }
                if (this.frameIndex >= 3 && this.frameIndex < 8) {
                    this.velocityX = 0;
                    this.velocityY = -18;
                }
                else if (this.frameIndex == 8) {
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            // On frameIndex 1, one effect is spawned into this side's list, 92 px left of the body
            // centre when facing left or 40 px right of it when facing right.
            case 10: {
                this.frames = new byte[] { 34, 35, 35, 35, 35 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 1) {
                    Vector list;
                    if (this.side == 0) {
                        list = GameWorld.playerEffects;
                    }
                    else {
                        list = GameWorld.enemyEffects;
                    }
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + (this.facingLeft ? -92 : 40), this.posY, this.facingLeft ? 0 : 1, 10, 15, 40, this.attackPower * 5, 0, list, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.velocityX = 0;
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            // State 11 lasts 5 ticks. It then goes straight into walking if a direction key is
            // still held, reading MainCanvas directly rather than any input passed in.
            case 11: {
                this.frames = new byte[] { 8, 8, 8, 9, 9 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                        this.setState((byte)1);
                        this.velocityX = -this.moveSpeed;
                        break;
                    }
                    if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
                        this.setState((byte)1);
                        this.velocityX = this.moveSpeed;
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 12: {
                this.frames = new byte[] { 16, 17, 18, 19, 20 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    this.velocityY = 0;
                    break;
                }
                break;
            }
            // Dashes show one frame for 3 ticks at the velocity set when they were queued. They
            // then stop and clear both tap counts, so the next tap starts a fresh double tap.
            case 13: {
                this.frameId = 13;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 14: {
                this.frameId = 12;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            // A fall never ends here: frameIndex keeps counting, and only updateAirState moves the
            // actor to state 5 when it touches the ground. The sign of velocityY picks between the
            // two frames.
            case 15: {
                this.frameId = ((this.velocityY >= 0) ? 6 : 5);
                ++this.frameIndex;
                break;
            }
            case 16: {
                this.frames = new byte[] { 29, 30, 31, 32, 33 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 17: {
                this.frames = new byte[] { 26, 27, 28 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            // Win plays two frames and settles into state 19, which holds frame 15. Loss (20)
            // shows frame 10 for 2 ticks and then holds frame 11 in state 21.
            case 18: {
                this.frames = new byte[] { 14, 15 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)19);
                    break;
                }
                break;
            }
            case 19: {
                this.frameId = 15;
                break;
            }
            case 20: {
                this.frameId = 10;
                ++this.frameIndex;
                if (this.frameIndex >= 2) {
                    this.setState((byte)21);
                    break;
                }
                break;
            }
            case 21: {
                this.frameId = 11;
                break;
            }
        }
    }
    
    /**
     * Steps kind 1 with the same per-tick pattern as animateKind0, using its own frame numbers.
     * Its state 8 ends by vanishing (27) and reappearing (28). Its state 9 floats because update
     * turns gravity off for it, and recovering from state 5 grants 3 ticks of invulnTimer.
     */
    public void animateKind1() {
        if (SpriteActor.stampZero != Guard.checks[0]) return;
        switch (this.state) {
            case 0: {
                this.frames = new byte[] { 0, 0, 1, 1 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.frames = new byte[] { 2, 3, 4, 5, 6, 4 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.frameId = ((this.velocityY >= 0) ? 11 : 9);
                break;
            }
            case 4: {
                this.frameId = 15;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 5: {
                this.frameId = 17;
                ++this.frameIndex;
                if (this.frameIndex >= 10) {
                    this.setState((byte)0);
                    this.invulnTimer = 3;
                    break;
                }
                break;
            }
            case 6: {
                this.frameId = 17;
                break;
            }
            case 7: {
                this.frames = new byte[] { 24, 25, 26, 27 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            // State 8 sparks at frameIndex 1. When its four ticks end it queues the vanish state
            // and spawns four effects at posX, two in each facing, the second pair passing -15
            // instead of 0 as the last argument.
            case 8: {
                this.frames = new byte[] { 23, 23, 23, 23 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 1) {
                    GameWorld.spawnSpark(this.posX + this.bodyWidth / 2 - 18, this.posY, 5, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)27);
                    Vector list;
                    if (this.side == 0) {
                        list = GameWorld.playerEffects;
                    }
                    else {
                        list = GameWorld.enemyEffects;
                    }
                    GameWorld.spawnEffect(this.posX, this.posY, 0, 30, 50, 40, 20, 10, list, 0);
                    GameWorld.spawnEffect(this.posX, this.posY, 1, 30, 50, 40, 20, 10, list, 0);
                    GameWorld.spawnEffect(this.posX, this.posY, 0, 30, 50, 40, 20, 10, list, -15);
                    GameWorld.spawnEffect(this.posX, this.posY, 1, 30, 50, 40, 20, 10, list, -15);
                    break;
                }
                break;
            }
            // With gravity 0 in this state, the velocityY of -8 set at frameIndex 1 is never
            // reduced. The actor climbs 8 px a tick over the eight ticks of frameIndex 2 to 9, 64
            // px in all, then falls under normal gravity as a jump.
            case 9: {
                this.frames = new byte[] { 23, 31, 32, 33, 31, 32, 33, 31, 32, 33 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 1) {
                    this.velocityX = 0;
                    this.velocityY = -8;
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            // At frameIndex 2, three effects spawn at once: two at x offset +22 (or -69 facing
            // left), at posY and posY - 40, and one further out at +54 (or -101), at posY - 20.
            case 10: {
                this.frames = new byte[] { 23, 34, 35, 35, 35, 35, 35, 35 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 2) {
                    Vector list;
                    if (this.side == 0) {
                        list = GameWorld.playerEffects;
                    }
                    else {
                        list = GameWorld.enemyEffects;
                    }
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + (this.facingLeft ? -69 : 22), this.posY, this.facingLeft ? 0 : 1, 20, 34, 7, 15, 11, list, 0);
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + (this.facingLeft ? -69 : 22), this.posY - 40, this.facingLeft ? 0 : 1, 20, 34, 7, 15, 11, list, 0);
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + (this.facingLeft ? -101 : 54), this.posY - 20, this.facingLeft ? 0 : 1, 20, 34, 7, 15, 11, list, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 11: {
                this.frameId = 18;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                        this.setState((byte)1);
                        this.velocityX = -this.moveSpeed;
                        break;
                    }
                    if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
                        this.setState((byte)1);
                        this.velocityX = this.moveSpeed;
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 12: {
                this.frames = new byte[] { 12, 13, 14 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 13: {
                this.frameId = 7;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 14: {
                this.frameId = 8;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 15: {
                this.frameId = ((this.velocityY >= 0) ? 16 : 15);
                ++this.frameIndex;
                break;
            }
            case 16: {
                this.frames = new byte[] { 28, 29, 30 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 17: {
                this.frames = new byte[] { 30, 31, 32, 33 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 18: {
                this.frames = new byte[] { 34, 0, 0 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)19);
                    break;
                }
                break;
            }
            case 19: {
                this.frameId = 0;
                break;
            }
            case 20: {
                this.frameId = 21;
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)21);
                    break;
                }
                break;
            }
            case 21: {
                this.frameId = 21;
                break;
            }
            // Vanish lasts 5 ticks, in which drawOverlays skips the body sprite. Reappear then
            // sparks on its first tick and returns to idle after 3 ticks.
            case 27: {
                this.frameId = 23;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    this.setState((byte)28);
                    break;
                }
                break;
            }
            case 28: {
                this.frameId = 23;
                if (this.frameIndex == 0) {
                    GameWorld.spawnSpark(this.posX + this.bodyWidth / 2 - 18, this.posY, 6, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Steps kind 2 with the common pattern. Its state 10 is a 3 * moveSpeed dash that places the
     * ground marker drawn by drawMarker on frameIndex 1 and again, with the slot swapped, on
     * frameIndex 6.
     */
    public void animateKind2() {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        switch (this.state) {
            case 0: {
                this.frames = new byte[] { 0, 0, 1, 1 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.frames = new byte[] { 2, 3, 4, 5, 4, 6 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.frameId = ((this.velocityY >= 0) ? 24 : 23);
                break;
            }
            case 4: {
                this.frameId = 30;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 5: {
                this.frameId = 32;
                ++this.frameIndex;
                if (this.frameIndex >= 10) {
                    this.setState((byte)0);
                    this.invulnTimer = 3;
                    break;
                }
                break;
            }
            case 6: {
                this.frameId = 32;
                break;
            }
            case 7: {
                this.frames = new byte[] { 7, 8, 9, 10 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            // At frameIndex 2, two effects spawn 30 px to either side of the body centre, each
            // shifted left by a further 22 px.
            case 8: {
                this.frames = new byte[] { 20, 26, 27, 27, 27, 26, 0, 0 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 2) {
                    Vector list;
                    if (this.side == 0) {
                        list = GameWorld.playerEffects;
                    }
                    else {
                        list = GameWorld.enemyEffects;
                    }
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 - 30 - 22, this.posY, this.facingLeft ? 0 : 1, 0, 44, 20, 40, 9, list, 0);
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + 30 - 22, this.posY, this.facingLeft ? 0 : 1, 0, 44, 20, 40, 9, list, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 9: {
                this.frames = new byte[] { 20, 7, 34, 35, 36, 37, 38, 38, 38 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            // The velocity set at frameIndex 1 moves the actor 12 px on each tick of frameIndex 2
            // to 7, 72 px, until the state ends and velocityX is zeroed. setMarker gets slot 1
            // when facing right on the way out, and the opposite slot on frameIndex 6.
            case 10: {
                this.frames = new byte[] { 20, 10, 10, 10, 10, 10, 10, 10 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 1) {
                    this.setMarker(this.posX + this.bodyWidth / 2, this.posY - 26, this.facingLeft ? 0 : 1);
                    this.velocityX = (this.facingLeft ? (-this.moveSpeed) : this.moveSpeed) * 3;
                }
                else if (this.frameIndex == 6) {
                    this.setMarker(this.posX + this.bodyWidth / 2, this.posY - 26, this.facingLeft ? 1 : 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    break;
                }
                break;
            }
            case 11: {
                this.frameId = 12;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                        this.setState((byte)1);
                        this.velocityX = -this.moveSpeed;
                        break;
                    }
                    if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
                        this.setState((byte)1);
                        this.velocityX = this.moveSpeed;
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 12: {
                this.frames = new byte[] { 13, 14, 15, 16 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 13: {
                this.frameId = 18;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 14: {
                this.frameId = 19;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 15: {
                this.frameId = ((this.velocityY >= 0) ? 31 : 30);
                ++this.frameIndex;
                break;
            }
            case 16: {
                this.frames = new byte[] { 13, 14, 15, 16 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 17: {
                this.frames = new byte[] { 20, 21, 22, 10 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 18: {
                this.frames = new byte[] { 20, 20, 20, 20, 20 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)19);
                    break;
                }
                break;
            }
            case 19: {
                this.frameId = 20;
                break;
            }
            case 20: {
                this.frameId = 28;
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)21);
                    break;
                }
                break;
            }
            case 21: {
                this.frameId = 28;
                break;
            }
        }
    }
    
    /**
     * Steps kind 3 with the common pattern. Its state 8 throws paired effects both ways at
     * frameIndex 4. State 10 charges forward at 2 * moveSpeed from frameIndex 1 to frameIndex 10,
     * and the win states show frame 7 throughout.
     */
    public void animateKind3() {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        switch (this.state) {
            case 0: {
                this.frames = new byte[] { 0, 0, 1, 1 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.frames = new byte[] { 2, 3, 4 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.frameId = 40;
                break;
            }
            case 4: {
                this.frameId = 13;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 5: {
                this.frameId = 15;
                ++this.frameIndex;
                if (this.frameIndex >= 10) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 6: {
                this.frameId = 15;
                break;
            }
            case 7: {
                this.frames = new byte[] { 10, 18, 19, 20, 21 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 8: {
                this.frames = new byte[] { 10, 31, 32, 33, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 4) {
                    Vector list;
                    if (this.side == 0) {
                        list = GameWorld.playerEffects;
                    }
                    else {
                        list = GameWorld.enemyEffects;
                    }
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + 20, this.posY, 1, 0, 35, 35, this.attackPower * 4, 2, list, 0);
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 - 20 - 35, this.posY, 0, 0, 35, 35, this.attackPower * 4, 2, list, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.velocityX = 0;
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 9: {
                this.frames = new byte[] { 10, 31, 32, 33, 34, 35, 31, 32, 33, 34, 35 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            // The velocity set at frameIndex 1 moves the actor 8 px on each tick of frameIndex 2
            // to 10, 72 px. The 0 set at frameIndex 10 stops it from the next tick.
            case 10: {
                this.frames = new byte[] { 10, 27, 39, 37, 37, 37, 37, 37, 37, 37, 37, 37, 38, 39, 39 };
                this.frameId = this.frames[this.frameIndex];
                switch (this.frameIndex) {
                    case 1: {
                        this.velocityX = (this.facingLeft ? (-this.moveSpeed * 2) : (this.moveSpeed * 2));
                        break;
                    }
                    case 10: {
                        this.velocityX = 0;
                        break;
                    }
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 11: {
                this.frameId = 5;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                        this.setState((byte)1);
                        this.velocityX = -this.moveSpeed;
                        break;
                    }
                    if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
                        this.setState((byte)1);
                        this.velocityX = this.moveSpeed;
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 12: {
                this.frames = new byte[] { 40, 41, 42, 43 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 13: {
                this.frameId = 16;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 14: {
                this.frameId = 17;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 15: {
                this.frameId = ((this.velocityY >= 0) ? 14 : 13);
                ++this.frameIndex;
                break;
            }
            case 16: {
                this.frames = new byte[] { 10, 22, 23, 24, 25, 26 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 17: {
                this.frames = new byte[] { 10, 27, 28, 29, 30, 29 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            // The frames array here only sets the length, 3 ticks, while frameId stays 7 in both
            // win states.
            case 18: {
                this.frames = new byte[] { 9, 10, 11 };
                this.frameId = 7;
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)19);
                    break;
                }
                break;
            }
            case 19: {
                this.frameId = 7;
                break;
            }
            case 20: {
                this.frameId = 8;
                ++this.frameIndex;
                if (this.frameIndex >= 2) {
                    this.setState((byte)21);
                    break;
                }
                break;
            }
            case 21: {
                this.frameId = 9;
                break;
            }
        }
    }
    
    /**
     * Steps kind 4 with the common pattern. Its specials only pick frames, except state 10, which
     * spawns one forward effect at frameIndex 2. drawOverlays adds its dash bursts and special
     * overlays by frame id.
     */
    public void animateKind4() {
        if (SpriteActor.stampOne != Guard.checks[1]) return;
        switch (this.state) {
            case 0: {
                this.frames = new byte[] { 0, 0, 1, 1 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.frames = new byte[] { 2, 3, 4, 3 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.frameId = 18;
                break;
            }
            case 4: {
                this.frameId = 27;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 5: {
                this.frameId = 29;
                ++this.frameIndex;
                if (this.frameIndex >= 10) {
                    this.setState((byte)0);
                    this.invulnTimer = 3;
                    break;
                }
                break;
            }
            case 6: {
                this.frameId = 29;
                break;
            }
            case 7: {
                this.frames = new byte[] { 5, 6, 7, 7, 7 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 8: {
                this.frames = new byte[] { 0, 12, 13, 14, 15, 15, 15, 15, 15, 15 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 9: {
                this.frames = new byte[] { 0, 16, 17, 7 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 10: {
                this.frames = new byte[] { 0, 8, 9, 10, 11, 11, 11 };
                this.frameId = this.frames[this.frameIndex];
                if (this.frameIndex == 2) {
                    Vector list;
                    if (this.side == 0) {
                        list = GameWorld.playerEffects;
                    }
                    else {
                        list = GameWorld.enemyEffects;
                    }
                    GameWorld.spawnEffect(this.posX + this.bodyWidth / 2 + (this.facingLeft ? -86 : 50), this.posY, this.facingLeft ? 0 : 1, 20, 36, 70, 20, 4, list, 0);
                }
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.velocityX = 0;
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 11: {
                this.frameId = 22;
                ++this.frameIndex;
                if (this.frameIndex >= 5) {
                    if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                        this.setState((byte)1);
                        this.velocityX = -this.moveSpeed;
                        break;
                    }
                    if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
                        this.setState((byte)1);
                        this.velocityX = this.moveSpeed;
                        break;
                    }
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 12: {
                this.frames = new byte[] { 9, 10, 11 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 13: {
                this.frameId = 20;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 14: {
                this.frameId = 21;
                ++this.frameIndex;
                if (this.frameIndex >= 3) {
                    this.setState((byte)0);
                    this.velocityX = 0;
                    this.tapCountLeft = 0;
                    this.tapCountRight = 0;
                    break;
                }
                break;
            }
            case 15: {
                this.frameId = ((this.velocityY >= 0) ? 28 : 27);
                ++this.frameIndex;
                break;
            }
            case 16: {
                this.frames = new byte[] { 8, 9, 10, 11, 11 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 17: {
                this.frames = new byte[] { 12, 13, 14, 15, 15 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)0);
                    this.recoverTimer = 4;
                    break;
                }
                break;
            }
            case 18: {
                this.frames = new byte[] { 30, 31 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)19);
                    break;
                }
                break;
            }
            case 19: {
                this.frameId = 31;
                break;
            }
            case 20: {
                this.frames = new byte[] { 25, 26 };
                this.frameId = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.setState((byte)21);
                    break;
                }
                break;
            }
            case 21: {
                this.frameId = 26;
                break;
            }
        }
    }
    
    /**
     * Applies one tick's displacement of dx and dy pixels: vertical first with landing, then
     * horizontal with body pushing, then the stage clamp and a box refresh. The opponent is the
     * other entry of GameWorld.actors, so exactly two actors with sides 0 and 1 are expected.
     */
    public void moveBy(final int dx, final int dy) {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        final SpriteActor spriteActor = GameWorld.actors[(this.side == 0) ? 1 : 0];
        // Frame rects are loaded for the frameId the animation picked this tick before moving, so
        // the drawX and drawY that update computes next use this frame's offsets.
        this.loadFrameRects(this.frameId);
        this.posY += dy;
        // Reaching or passing the ground line snaps posY to it and runs the landing logic. This
        // happens on every grounded tick, which is why updateAirState guards repeated effects with
        // bounceLanded.
        if (this.posY >= Layout.groundY - 45) {
            this.posY = Layout.groundY - 45;
            this.updateAirState();
        }
        else if (this.state == 4) {
            // A hurt actor above the ground line becomes a fall, so an airborne hurt ends in the
            // bounce that updateAirState handles.
            this.setState((byte)15);
        }
        this.posX += dx;
        // Example: this actor at posX 100 and the other at 110, both 20 wide. This centre 110 is
        // left of 120, and the overlap is 40 - (110 + 20 - 100) = 10. The other moves +5 to 115,
        // and this actor is set flush at 115 - 20 = 95, so each yields 5 px. An opponent held at
        // the stage edge leaves this actor to take the whole 10.
        if (Renderer.overlaps(this.posX, this.posY, this.bodyWidth, this.bodyHeight, spriteActor.posX, spriteActor.posY, spriteActor.bodyWidth, spriteActor.bodyHeight)) {
            final boolean b = this.posX + this.bodyWidth / 2 < spriteActor.posX + spriteActor.bodyWidth / 2;
            spriteActor.moveHorizontal(((b ? 1 : -1) * (this.bodyWidth + spriteActor.bodyWidth - (b ? (spriteActor.posX + spriteActor.bodyWidth - this.posX) : (this.posX + this.bodyWidth - spriteActor.posX)))) / 2);
            // The opponent has just been pushed, so its new position is used here.
            this.posX = b ? (spriteActor.posX - this.bodyWidth) : (spriteActor.posX + spriteActor.bodyWidth);
        }
        // The clamp comes after the push, so an actor pushed toward an edge stops there. posX is
        // narrowed to short, matching the short box arrays built from it.
        this.posX = (short)Math.max(Layout.stageLeft, this.posX);
        this.posX = (short)Math.min(this.posX, Layout.stageLeft + Layout.stageWidth - this.bodyWidth);
        // Boxes are rebuilt at the final position, so collision checks made after this tick see
        // where the actor now stands.
        this.hitbox = this.getHitRect(this.kind, this.frameId);
        this.hurtbox = this.getHurtRect(this.kind, this.frameId);
    }
    
    /**
     * Moves by dx and clamps to the stage only. Unlike moveBy it does no body pushing and leaves
     * the boxes as they were.
     */
    public void moveHorizontal(final int dx) {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        this.posX += dx;
        this.posX = (short)Math.max(Layout.stageLeft, this.posX);
        this.posX = (short)Math.min(this.posX, Layout.stageLeft + Layout.stageWidth - this.bodyWidth);
    }
    
    /**
     * Applies landing rules whenever moveBy finds the actor on the ground. A jump or air attack
     * lands into idle. A fall bounces into state 5 with half its sideways speed. State 5 then
     * stops dead, and on its first touch plays the landing and, with no health left, lies down as
     * state 6. Other states pass through unchanged.
     */
    private void updateAirState() {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        if (this.state == 2 || this.state == 12) {
            this.setState((byte)0);
            this.velocityX = 0;
            this.velocityY = 0;
            GameWorld.spawnSpark(this.posX + this.bodyWidth / 2 - 22, this.posY, 1, 0);
            Options.playSound(3);
        }
        else if (this.state == 15) {
            this.setState((byte)5);
            // Integer division truncates toward zero, so a sideways speed of 2 or -2 becomes 1 or
            // -1, and 1 becomes 0.
            this.velocityX /= 2;
            // This velocity lifts the actor off again. On the next tick velocityY is -4 and stepY
            // -7, then 2 and -1, then 8 and 5, then 14 and 11. The second contact, handled by the
            // state 5 branch, comes on the fourth tick.
            this.velocityY = -10;
            GameWorld.spawnSpark(this.posX + this.bodyWidth / 2 - 22, this.posY, 1, 0);
            this.bounceLanded = false;
            Options.playSound(3);
        }
        else if (this.state == 5) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.hitStreak = 0;
            if (!this.bounceLanded) {
                this.bounceLanded = true;
                GameWorld.spawnSpark(this.posX + this.bodyWidth / 2 - 22, this.posY, 1, 0);
                Options.playSound(3);
                if (this.health <= 0) {
                    this.setState((byte)6);
                }
            }
        }
    }
    
    public void handleHeldKeys() {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        // Held keys act only while both the current and the queued state are idle or walking, so
        // walking never overwrites an action already queued, for example by handleKey.
        if ((this.state == 0 || this.state == 1) && (this.queuedState == 0 || this.queuedState == 1)) {
            // Holding the attack key (53 or -5) keeps the combo running. advanceComboStep queues
            // the next link, and later calls wait until the actor is back to idle or walking.
            if (MainCanvas.isKeyHeld(53) || MainCanvas.isKeyHeld(-5)) {
                this.advanceComboStep();
            }
            else if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                if (this.tapCountLeft != 2) {
                    this.setState((byte)1);
                    this.velocityX = -this.moveSpeed;
                }
            }
            else if ((MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) && this.tapCountRight != 2) {
                this.setState((byte)1);
                this.velocityX = this.moveSpeed;
            }
        }
    }
    
    public void update() {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        // Timers count down at the start of each update, so a timer set to n during a tick expires
        // n updates later. For example, streakTimer 20 clears hitStreak on the 20th update after
        // the hit.
        if (this.invulnTimer > 0) {
            --this.invulnTimer;
        }
        if (this.streakTimer > 0) {
            --this.streakTimer;
            if (this.streakTimer == 0) {
                this.hitStreak = 0;
            }
        }
        // Each finished combo link sets recoverTimer to 4. If no attack comes before it reaches 0,
        // comboStep returns to 0 and the next attack starts the chain again from state 7.
        if (this.recoverTimer > 0) {
            --this.recoverTimer;
            if (this.recoverTimer == 0) {
                this.comboStep = 0;
            }
        }
        // tapWindow opens for 5 ticks on the first tap of 4 or 6 in handleKey. When it runs out
        // both tap counts clear, so a later tap counts as a new first tap.
        if (this.tapWindow > 0) {
            --this.tapWindow;
            if (this.tapWindow == 0) {
                this.tapCountLeft = 0;
                this.tapCountRight = 0;
            }
        }
        // A queued state is applied here, before physics and animation. Every animateKindN sees
        // frameIndex 0 on the first tick of a new state, so a frames array is never read with an
        // index left over from a longer one. Entering state 15 launches the actor with velocityY
        // -16 and velocityX at half of moveSpeed (2 or -2 at the default 4), the sign taken from
        // opponentOnRight.
        if (this.state != this.queuedState) {
            this.state = this.queuedState;
            this.frameIndex = 0;
            if (this.state == 15) {
                this.velocityY = -16;
                this.velocityX = (this.opponentOnRight ? (-this.moveSpeed) : this.moveSpeed) / 2;
            }
        }
        // Kind 1's state 9 float needs zero gravity. The value is set on every tick, so leaving
        // state 9 restores 6 on the next update.
        if (this.state == 9 && this.kind == 1) {
            this.gravity = 0;
        }
        else {
            this.gravity = 6;
        }
        // Physics runs before the animation step, so stepX and stepY are fixed before
        // animateKindN changes any velocity. A velocity set by an animation frame therefore moves
        // the actor from the next tick on, one tick after that frame.
        this.accelerate();
        this.computeStep();
        switch (this.kind) {
            case 0: {
                this.animateKind0();
                break;
            }
            case 1: {
                this.animateKind1();
                break;
            }
            case 2: {
                this.animateKind2();
                break;
            }
            case 3: {
                this.animateKind3();
                break;
            }
            case 4: {
                this.animateKind4();
                break;
            }
        }
        // moveBy applies the step fixed before the animation ran, then refreshes the boxes for the
        // frame just chosen.
        this.moveBy(this.stepX, this.stepY);
        // drawX and drawY are set after the move, from the offsets that loadFrameRects read for
        // this tick's frame.
        this.drawX = this.posX - (this.facingLeft ? this.frameOffsetLeft : this.frameOffsetRight);
        this.drawY = this.posY + this.frameHeight;
        // frameIndex is 1 just after a special's first frame, so restartSparks runs once as a
        // special begins, and the spark cycle drawOverlays uses starts from its first entry.
        if (this.frameIndex == 1 && (this.state == 8 || this.state == 9 || this.state == 10)) {
            this.restartSparks();
        }
    }
    
    /**
     * Draws the shadow, then the body sprite from drawX and drawY, then effects tied to particular
     * frames of the current move. Kind 1 hides its body in state 27, and kind 2 also draws the
     * ground marker. The overlay methods advance their own step counters, so they animate at the
     * rate drawOverlays is called.
     */
    public void drawOverlays() {
        if (SpriteActor.stampZero != Guard.checks[0]) return;
        // The shadow's width is the frame's shadowRects entry 1 and its x shift entry 0, mirrored
        // when facing left. Example with shift 5 and width 30: facing right the span starts at
        // posX - 5 and centres on posX + 10. Facing left it starts at posX + bodyWidth - 25 and
        // centres on posX + bodyWidth - 10.
        final byte n = shadowRects[this.kind][this.frameId][1];
        int n2;
        if (this.facingLeft) {
            n2 = this.posX + this.bodyWidth + shadowRects[this.kind][this.frameId][0] - n;
        }
        else {
            n2 = this.posX - shadowRects[this.kind][this.frameId][0];
        }
        drawShadow(n2 + n / 2, Layout.hudTop + Layout.groundY - 45 - 2, n, 10, 200);
        switch (this.kind) {
            case 0: {
                this.drawSprite(this.drawX, this.drawY, this.frameId);
                int sparkOffsetX = 0;
                int sparkOffsetY = 0;
                // Kind 0 attaches sparks to frames 26, 29 and 34, each with its own offset from
                // drawX and above drawY, but only during specials 8 to 10.
                switch (this.frameId) {
                    case 26:
                    case 29:
                    case 34: {
                        if (this.frameId == 26) {
                            sparkOffsetX = this.facingLeft ? -4 : 44;
                            sparkOffsetY = 40;
                        }
                        else if (this.frameId == 29) {
                            sparkOffsetX = this.facingLeft ? 28 : 5;
                            sparkOffsetY = 57;
                        }
                        else if (this.frameId == 34) {
                            sparkOffsetX = this.facingLeft ? 21 : 19;
                            sparkOffsetY = 62;
                        }
                        if (this.state == 8 || this.state == 9 || this.state == 10) {
                            this.drawSparks(this.drawX + sparkOffsetX, this.drawY - sparkOffsetY, 201);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                if (this.state != 27) {
                    this.drawSprite(this.drawX, this.drawY, this.frameId);
                }
                // Kind 1's frames 31, 32 and 33 in state 9 each draw one of the three status
                // sheets at a frame-specific offset.
                switch (this.frameId) {
                    case 23: {
                        if (this.state == 8 || this.state == 9 || this.state == 10) {
                            this.drawSparks(this.drawX + (this.facingLeft ? 15 : 19), this.drawY - 28, 1001);
                            break;
                        }
                        break;
                    }
                    case 31: {
                        if (this.state == 9) {
                            this.drawStatusIcon(this.drawX + (this.facingLeft ? -5 : 0), this.drawY, 0, 1001, this.facingLeft);
                            break;
                        }
                        break;
                    }
                    case 32: {
                        if (this.state == 9) {
                            this.drawStatusIcon(this.drawX + (this.facingLeft ? -13 : 15), this.drawY + 3, 1, 1001, this.facingLeft);
                            break;
                        }
                        break;
                    }
                    case 33: {
                        if (this.state == 9) {
                            this.drawStatusIcon(this.drawX + (this.facingLeft ? -11 : 29), this.drawY - 8, 2, 1001, this.facingLeft);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.drawSprite(this.drawX, this.drawY, this.frameId);
                switch (this.frameId) {
                    case 20: {
                        if (this.state == 8 || this.state == 9 || this.state == 10) {
                            this.drawSparks(this.drawX + (this.facingLeft ? 15 : 19), this.drawY - 28, 1001);
                            break;
                        }
                        break;
                    }
                }
                // drawMarker returns at once unless setMarker has activated it, so this draws
                // nothing outside kind 2's state 10 effect.
                this.drawMarker(1001);
                break;
            }
            case 3: {
                this.drawSprite(this.drawX, this.drawY, this.frameId);
                switch (this.frameId) {
                    case 10: {
                        if (this.state == 8 || this.state == 9 || this.state == 10) {
                            this.drawSparks(this.drawX + (this.facingLeft ? 2 : 39), this.drawY, 201);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.drawSprite(this.drawX, this.drawY, this.frameId);
                // Frames 20 and 21 are kind 4's two dash frames. Each draws one of two burst
                // pieces depending on whether frameIndex is even or odd, and frame 21's pieces are
                // flipped against the facing.
                switch (this.frameId) {
                    case 0: {
                        if (this.state == 8 || this.state == 9 || this.state == 10) {
                            this.drawSparks(this.posX + this.bodyWidth / 2, this.drawY - 28, 1001);
                            break;
                        }
                        break;
                    }
                    // Frames 7, 16 and 17 add the aim overlay in state 9, and frames 14 and 15 add
                    // the flash in state 8, both positioned from posX rather than drawX.
                    case 7:
                    case 16:
                    case 17: {
                        if (this.state == 9) {
                            this.drawAimMarker(this.posX + (this.facingLeft ? -24 : 50), this.posY, this.facingLeft, 1000);
                            break;
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        if (this.state == 8) {
                            this.drawFlashEffect(this.posX + (this.facingLeft ? 0 : 24), this.posY - 28, this.facingLeft, 1000);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.frameIndex % 2 == 0) {
                            this.drawMarkerBurst(this.drawX + (this.facingLeft ? 49 : -18), this.posY, 0, 1000);
                            break;
                        }
                        this.drawMarkerBurst(this.drawX + (this.facingLeft ? 55 : -12), this.posY, 1, 1000);
                        break;
                    }
                    case 21: {
                        if (this.frameIndex % 2 == 0) {
                            this.drawMarkerBurst(this.drawX + (this.facingLeft ? -18 : 23), this.posY, 2, 1000);
                            break;
                        }
                        this.drawMarkerBurst(this.drawX + (this.facingLeft ? -12 : 29), this.posY, 3, 1000);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    public void drawFlashEffect(int n, final int n2, final boolean b, final int n3) {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        // The cycle has nine steps: sheet 0 once, then sheets 1 to 4 twice, repeating every nine
        // calls. The x shift is entry 1 facing left or entry 0 facing right, and entry 3 is added
        // to y.
        final byte[] array = { 0, 1, 2, 3, 4, 1, 2, 3, 4 };
        final byte b2 = array[this.flashStep];
        if (b) {
            n -= flashRects[b2][1];
        }
        else {
            n -= flashRects[b2][0];
        }
        Renderer.drawFrame(23, n, n2 + flashRects[b2][3], flashSheets[b2], 36, b ? (byte)1 : 0, n3);
        ++this.flashStep;
        if (this.flashStep >= array.length) {
            this.flashStep = 0;
        }
    }
    
    public void drawAimMarker(int n, final int n2, final boolean b, final int n3) {
        if (SpriteActor.stampSix != Guard.checks[6]) return;
        // A three-step cycle through aim sheets 0 to 2, one per call, shifted the same way as in
        // drawFlashEffect.
        final byte[] array = { 0, 1, 2 };
        final byte b2 = array[this.aimStep];
        if (b) {
            n -= aimRects[b2][1];
        }
        else {
            n -= aimRects[b2][0];
        }
        Renderer.drawFrame(75, n, n2 + aimRects[b2][3], aimSheets[b2], 36, b ? (byte)1 : 0, n3);
        ++this.aimStep;
        if (this.aimStep >= array.length) {
            this.aimStep = 0;
        }
    }
    
    public void drawEffectIcon(int n, final int n2, final boolean b, final int n3) {
        if (SpriteActor.stampZero != Guard.checks[0]) return;
        // A three-step cycle through icon sheets 0 to 2, one per call, shifted the same way as in
        // drawFlashEffect.
        final byte[] array = { 0, 1, 2 };
        final byte b2 = array[this.iconStep];
        if (b) {
            n -= iconRects[b2][1];
        }
        else {
            n -= iconRects[b2][0];
        }
        Renderer.drawFrame(91, n, n2 + iconRects[b2][3], iconSheets[b2], 36, b ? (byte)1 : 0, n3);
        ++this.iconStep;
        if (this.iconStep >= array.length) {
            this.iconStep = 0;
        }
    }
    
    public void drawStatusIcon(final int n, final int n2, final int n3, final int n4, final boolean b) {
        if (SpriteActor.stampOne != Guard.checks[1]) return;
        // n3 picks the status sheet, 0 to 2. Nothing advances it here, so the caller chooses the
        // step.
        Renderer.drawFrame(83, n, n2, statusSheets[n3], 36, b ? (byte)1 : 0, n4);
    }
    
    /**
     * Rewinds the spark cycle, so the next drawSparks call draws its first entry, local rect 2.
     */
    public void restartSparks() {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        this.sparkIndex = 0;
        GameWorld.layout.hudStyle = 5;
    }
    
    /**
     * Six-step cycle through the local rect table in the order 2, 3, 1, 0, 4, 5. Only the first
     * five steps draw, so the sixth leaves one empty call before the cycle repeats. The counter
     * advances per draw call and is restarted by restartSparks.
     */
    public void drawSparks(final int n, final int n2, final int n3) {
        if (SpriteActor.stampFive != Guard.checks[5]) return;
        final int[][] array = { { 16, 29, 10, 10 }, { 0, 25, 16, 16 }, { 0, 0, 26, 25 }, { 0, 41, 28, 29 }, { 28, 3, 47, 48 }, { 74, 0, 79, 63 } };
        final int[] order = { 2, 3, 1, 0, 4, 5 };
        final int n4 = order[this.sparkIndex];
        if (this.sparkIndex < 5) {
            Renderer.drawFrame(77, n, n2, array[n4], 3, (byte)0, n3);
        }
        ++this.sparkIndex;
        if (this.sparkIndex >= order.length) {
            this.sparkIndex = 0;
        }
    }
    
    /**
     * Piece 0 stacks three marker rects, the top two offset by facing. Piece 1 draws rect 3 alone.
     * Pieces 2 and 3 repeat rects 2 and 3, flipped the other way from the facing.
     */
    public void drawMarkerBurst(final int n, final int n2, final int n3, final int n4) {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        switch (n3) {
            case 0: {
                Renderer.drawFrame(29, n + (this.facingLeft ? -19 : 4), n2 - 34, markerRects[0], 36, this.facingLeft ? (byte)1 : 0, n4);
                Renderer.drawFrame(29, n + (this.facingLeft ? -5 : 8), n2 - 14, markerRects[1], 36, this.facingLeft ? (byte)1 : 0, n4);
                Renderer.drawFrame(29, n, n2, markerRects[2], 36, this.facingLeft ? (byte)1 : 0, n4);
                break;
            }
            case 1: {
                Renderer.drawFrame(29, n, n2, markerRects[3], 36, this.facingLeft ? (byte)1 : 0, n4);
                break;
            }
            case 2: {
                Renderer.drawFrame(29, n, n2, markerRects[2], 36, !this.facingLeft ? (byte)1 : 0, n4);
                break;
            }
            case 3: {
                Renderer.drawFrame(29, n, n2, markerRects[3], 36, !this.facingLeft ? (byte)1 : 0, n4);
                break;
            }
        }
    }
    
    public void drawCounterIcon(final int n, final int n2, final int n3, final int n4) {
        if (SpriteActor.stampOne != Guard.checks[1]) return;
        // n3 is a step from 0 to 7, mapped to sheets 0, 1, 0, 1, 0, 1, 0, 2, so sheets 0 and 1
        // alternate and sheet 2 shows on the last step. A value outside 0 to 7 throws. The x shift
        // comes from counterRects of that sheet, and the image is never flipped.
        final byte[] array = { 0, 1, 0, 1, 0, 1, 0, 2 };
        Renderer.drawFrame(62, n - (this.facingLeft ? counterRects[array[n3]][1] : counterRects[array[n3]][0]), n2, counterSheets[array[n3]], 36, (byte)0, n4);
    }
    
    /**
     * Turns one key press into a queued action. In idle or walking states, double taps dash, jump
     * keys jump, and from standing the three special keys start states 8 to 10 for one charge
     * each. In a jump, the attack key starts one air attack. Other states ignore keys.
     * performAction and the AI pickers call this too, so its rules also bind computer moves.
     */
    public void handleKey(final int key) {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        switch (this.state) {
            default: {
                return;
            }
            case 0:
            case 1: {
                // Two taps of 6 within the 5-tick tapWindow queue a dash at twice moveSpeed. The
                // count is capped at 2, so extra taps keep it there until the window clears. The
                // dash state, 13 or 14, depends on facingLeft, while the velocity sign is fixed by
                // the key.
                switch (key) {
                    case -4:
                    case 54: {
                        ++this.tapCountRight;
                        if (this.tapCountRight == 1) {
                            this.tapWindow = 5;
                        }
                        this.tapCountRight = (byte)Math.min(this.tapCountRight, 2);
                        if (this.tapCountRight == 2) {
                            // Example: facing right, two taps of 6 within the window queue state
                            // 13 with velocityX 8. Facing left, the same taps queue state 14,
                            // still at +8.
                            this.setState(this.facingLeft ? ((byte)14) : ((byte)13));
                            this.velocityX = this.moveSpeed * 2;
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        ++this.tapCountLeft;
                        if (this.tapCountLeft == 1) {
                            this.tapWindow = 5;
                        }
                        this.tapCountLeft = (byte)Math.min(this.tapCountLeft, 2);
                        if (this.tapCountLeft == 2) {
                            this.setState(this.facingLeft ? ((byte)13) : ((byte)14));
                            this.velocityX = -this.moveSpeed * 2;
                        }
                        break;
                    }
                    // Key 2 jumps straight up with velocityY -30, steered by a held 4 or 6. Every
                    // jump clears airAttackUsed, allowing one air attack per jump.
                    case -1:
                    case 50: {
                        this.airAttackUsed = false;
                        this.setState((byte)2);
                        if (MainCanvas.isKeyHeld(52) || MainCanvas.isKeyHeld(-3)) {
                            this.velocityX = -this.moveSpeed;
                        }
                        else if (MainCanvas.isKeyHeld(54) || MainCanvas.isKeyHeld(-4)) {
                            this.velocityX = this.moveSpeed;
                        }
                        this.velocityY = -30;
                        break;
                    }
                    // Key 49 jumps to the left and 51 to the right at fixed velocities, whatever
                    // keys are held.
                    case 49: {
                        this.airAttackUsed = false;
                        this.setState((byte)2);
                        this.velocityX = -this.moveSpeed;
                        this.velocityY = -30;
                        break;
                    }
                    case 51: {
                        this.airAttackUsed = false;
                        this.setState((byte)2);
                        this.velocityX = this.moveSpeed;
                        this.velocityY = -30;
                        break;
                    }
                }
                // setState only queued a change, so state still reads as it did at entry. Specials
                // therefore start only from standing (state 0), and a walk in progress blocks
                // them.
                if (this.state == 0) {
                    switch (key) {
                        case 55: {
                            // A special costs one charge and gives 2 ticks of invulnTimer. With no
                            // charges left the key does nothing.
                            if (this.charges > 0) {
                                --this.charges;
                                this.setState((byte)8);
                                this.invulnTimer = 2;
                            }
                            break;
                        }
                        case 56: {
                            if (this.charges > 0) {
                                --this.charges;
                                this.setState((byte)9);
                                this.invulnTimer = 2;
                            }
                            break;
                        }
                        case 57: {
                            if (this.charges > 0) {
                                --this.charges;
                                this.setState((byte)10);
                                this.invulnTimer = 2;
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 2: {
                switch (key) {
                    case -5:
                    case 53: {
                        if (!this.airAttackUsed) {
                            this.setState((byte)12);
                            this.airAttackUsed = true;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Queues the next combo link and stops sideways motion: step 0 starts state 7, step 1 state 16
     * and step 2 state 17, wrapping back to 0. recoverTimer is cleared so that a countdown left by
     * the previous link cannot reset comboStep before this link ends.
     */
    public void advanceComboStep() {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        this.velocityX = 0;
        this.recoverTimer = 0;
        switch (this.comboStep) {
            case 0: {
                this.comboStep = 1;
                this.setState((byte)7);
                break;
            }
            case 1: {
                this.comboStep = 2;
                this.setState((byte)16);
                break;
            }
            case 2: {
                this.comboStep = 0;
                this.setState((byte)17);
                break;
            }
        }
    }
    
    /**
     * oldX is this actor's posX from before the hit. This actor is knocked 2 * moveSpeed (8 at the
     * default) in the direction given by opponentOnRight. Any part of that knock the stage clamp
     * refuses is passed to the opponent in the opposite direction. Example: knock -8 with 3 px to
     * the left edge. This actor moves -3, and the opponent moves -3 - (-8) = 5. With no clamp the
     * opponent moves 0.
     */
    public void pushOpponent(final int oldX) {
        if (SpriteActor.stampSix != Guard.checks[6]) return;
        final int knock = this.opponentOnRight ? (-this.moveSpeed * 2) : (this.moveSpeed * 2);
        this.moveHorizontal(knock);
        GameWorld.actors[(this.side == 0) ? 1 : 0].moveHorizontal(this.posX - oldX - knock);
    }
    
    /**
     * type is the hit type, 0 to 4. Health at or below 0 is clamped to 0 and always
     * becomes a fall (state 15), whatever the type. The combo chain is cut on every hit, guarded
     * or not.
     */
    public void applyDamage(final int damage, final int type) {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        this.comboStep = 0;
        // posX is saved before any knockback, so pushOpponent can measure how far the stage clamp
        // let this actor move.
        final int posX = this.posX;
        // The hit is guarded when the actor is in state 11, or is walking with velocityX below 0
        // while opponentOnRight is set (above 0 while it is clear). A guarded hit spends one of
        // guardBudget's uses, does no damage and restarts state 11 from its first frame. Once
        // the budget is spent the hit lands as a plain hurt and the budget refills to 10.
        if (this.state == 11 || (this.state == 1 && ((this.opponentOnRight && this.velocityX < 0) || (!this.opponentOnRight && this.velocityX > 0)))) {
            if (this.guardBudget > 0) {
                --this.guardBudget;
                this.setState((byte)11);
                // When the actor is already in state 11, queuedState equals state and
                // updateAndSync will not reset frameIndex, so it is cleared here to restart the
                // guard.
                this.frameIndex = 0;
                this.velocityX = 0;
                Options.playSound(1);
            }
            else {
                Options.playSound(0);
                this.health -= damage;
                if (this.health <= 0) {
                    this.health = 0;
                    this.setState((byte)15);
                }
                else {
                    GameWorld.layout.chargeHint = 2;
                    this.guardBudget = 10;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.setState((byte)4);
                    // A hit taken while already in state 4 likewise leaves no state change for
                    // updateAndSync to reset on, so frameIndex is cleared here and the hurt runs
                    // its full 5 ticks again.
                    this.frameIndex = 0;
                }
            }
            this.pushOpponent(posX);
        }
        else {
            Options.playSound(0);
            this.health -= damage;
            if (this.health <= 0) {
                this.health = 0;
                this.setState((byte)15);
            }
            else {
                // Hit types: 0 is a normal hit that keeps an actor already in state 5 or 15
                // falling; 1 always knocks down; 2 pops the actor up; 3 gives a small hop; 4 stops
                // it in place. Only types 0 and 1 knock this actor back through pushOpponent, and
                // any other type only costs health.
                switch (type) {
                    default: {
                        break;
                    }
                    case 0: {
                        if (this.state == 5 || this.state == 15) {
                            this.setState((byte)15);
                        }
                        else {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.setState((byte)4);
                            this.frameIndex = 0;
                        }
                        this.pushOpponent(posX);
                        break;
                    }
                    case 1: {
                        this.setState((byte)15);
                        this.pushOpponent(posX);
                        break;
                    }
                    case 2: {
                        this.velocityX = 0;
                        // On the next tick velocityY becomes -10 and stepY -13. moveBy then turns
                        // the airborne hurt into a fall, whose entry sets velocityY back to -16.
                        this.velocityY = -16;
                        this.setState((byte)4);
                        this.frameIndex = 0;
                        break;
                    }
                    case 3: {
                        this.velocityX = 0;
                        // The small hop still leaves the ground on the next tick: velocityY
                        // becomes -5 + 6 = 1, and stepY is 1 - 3 = -2. moveBy then sees a hurt
                        // actor 2 px above the ground line and turns it into a fall.
                        this.velocityY = -5;
                        this.setState((byte)4);
                        this.frameIndex = 0;
                        break;
                    }
                    case 4: {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.setState((byte)4);
                        this.frameIndex = 0;
                        break;
                    }
                }
            }
            // Places a hit spark at a random point in the middle of the body. For a 20 by 46 body,
            // x is posX + 5 + (0 to 9) - 12 and y is posY - (0 to 22) - 11.
            GameWorld.spawnSpark(this.posX + this.bodyWidth / 4 + randomInt(this.bodyWidth / 2) - 12, this.posY - randomInt(this.bodyHeight / 2) - this.bodyHeight / 4, 2, this.opponentOnRight ? 1 : 0);
            this.streakTimer = 20;
            ++this.hitStreak;
        }
        // updateAndSync applies the queued hurt, fall or guard state at once, so the frame and
        // boxes change within this tick rather than at the next update.
        this.updateAndSync();
        // This second spark is drawn for guarded and unguarded hits alike.
        GameWorld.spawnSpark(this.posX + this.bodyWidth / 4 + randomInt(this.bodyWidth / 2) - 12, this.posY - randomInt(this.bodyHeight / 2) - this.bodyHeight / 4, 0, 0);
    }
    
    /**
     * Grants at most one charge per call and keeps the rest in the meter. Example: threshold 100,
     * meter 90, amount 25 gives 115, so one charge is added and the meter drops to 15. At the cap
     * of 5 charges the meter is held at threshold - 1, so the next gain past the threshold
     * immediately grants a charge once one has been spent.
     */
    public void accumulateCharge(final int amount) {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        this.chargeMeter += amount;
        if (this.chargeMeter >= this.chargeThreshold) {
            if (this.charges < 5) {
                ++this.charges;
                this.chargeMeter -= this.chargeThreshold;
            }
            else {
                this.chargeMeter = this.chargeThreshold - 1;
            }
        }
    }
    
    /**
     * Applies a queued state and one animation step without physics or timers, then reloads frame
     * rects, boxes and draw position at the unchanged posX and posY. Its queue switch repeats
     * update's, including the state 15 launch, so the two must change together. Because it also
     * advances frameIndex, a call between two updates moves the animation on by an extra tick.
     */
    public void updateAndSync() {
        if (SpriteActor.stampOne != Guard.checks[1]) return;
        if (this.state != this.queuedState) {
            this.state = this.queuedState;
            this.frameIndex = 0;
            if (this.state == 15) {
                this.velocityY = -16;
                this.velocityX = (this.opponentOnRight ? (-this.moveSpeed) : this.moveSpeed) / 2;
            }
        }
        switch (this.kind) {
            case 0: {
                this.animateKind0();
                break;
            }
            case 1: {
                this.animateKind1();
                break;
            }
            case 2: {
                this.animateKind2();
                break;
            }
            case 3: {
                this.animateKind3();
                break;
            }
            case 4: {
                this.animateKind4();
                break;
            }
        }
        this.loadFrameRects(this.frameId);
        this.hitbox = this.getHitRect(this.kind, this.frameId);
        this.hurtbox = this.getHurtRect(this.kind, this.frameId);
        this.drawX = this.posX - (this.facingLeft ? this.frameOffsetLeft : this.frameOffsetRight);
        this.drawY = this.posY + this.frameHeight;
    }
    
    /**
     * Stops walking. From idle or walking with nothing else queued it queues idle and zeroes
     * velocityX, leaving any queued attack, jump or dash alone.
     */
    public void resetIfIdle() {
        if (SpriteActor.stampZero != Guard.checks[0]) return;
        if ((this.state == 0 || this.state == 1) && (this.queuedState == 0 || this.queuedState == 1)) {
            this.setState((byte)0);
            this.velocityX = 0;
        }
    }
    
    /**
     * Values are read as signed bytes, -128 to 127, unlike the sprite-sheet entries that
     * drawSprite widens with Renderer.toUnsigned.
     */
    public void loadFrameRects(final int frame) {
        if (SpriteActor.stampSeven != Guard.checks[7]) return;
        this.frameOffsetRight = frameRects[this.kind][frame][0];
        this.frameOffsetLeft = frameRects[this.kind][frame][1];
        this.frameWidth = frameRects[this.kind][frame][2];
        this.frameHeight = frameRects[this.kind][frame][3];
    }
    
    /**
     * Each frame in framePieces is a run of 5-byte records: a sprite-sheet entry index, the x
     * offset facing right, the y offset, the x offset facing left, and a transform value. The
     * length must be a multiple of 5. A negative frame id draws nothing.
     */
    public void drawSprite(final int x, final int y, final int frame) {
        if (SpriteActor.stampFour != Guard.checks[4]) return;
        if (frame < 0) return;
        for (int i = 0; i < framePieces[this.kind][frame].length; i += 5) {
            // Facing left, x comes from byte 3 instead of byte 1, and the transform byte has its
            // lowest bit inverted.
            final byte b = (byte)(framePieces[this.kind][frame][i + 4] ^ 0x1);
            // The sheet entry index and the four source-rect bytes go through Renderer.toUnsigned,
            // so each can range from 0 to 255.
            final int unsigned = Renderer.toUnsigned(framePieces[this.kind][frame][i]);
            Renderer.drawFrame(this.sheetImage, x + framePieces[this.kind][frame][i + (this.facingLeft ? 3 : 1)], y + framePieces[this.kind][frame][i + 2], Renderer.toUnsigned(spriteSheets[this.kind][unsigned][0]), Renderer.toUnsigned(spriteSheets[this.kind][unsigned][1]), Renderer.toUnsigned(spriteSheets[this.kind][unsigned][2]), Renderer.toUnsigned(spriteSheets[this.kind][unsigned][3]), 36, this.facingLeft ? b : framePieces[this.kind][frame][i + 4], 200);
        }
    }
    
    /**
     * On odd ticks the ellipse is 2 px narrower and 1 px flatter, so shadows alternate size from
     * tick to tick; x is centred on n. Example: a 30 by 10 shadow alternates with 28 by 9.
     */
    public static void drawShadow(final int n, final int n2, int n3, int n4, final int n5) {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        if (GameMIDlet.tick % 2 != 0) {
            n3 -= 2;
        }
        if (GameMIDlet.tick % 2 != 0) {
            --n4;
        }
        Renderer.drawShape((byte)2, n - n3 / 2, n2 + n4 / 2, n3, n4, 0, 360, true, 36, 3881787, n5);
    }
    
    /**
     * Only the last setState before the queue is applied counts. For example, a dash queued by
     * handleKey and a later setState(0) in the same tick leave the actor idle.
     */
    public void setState(final byte queuedState) {
        if (SpriteActor.stampSeven != Guard.checks[7]) return;
        this.queuedState = queuedState;
        this.frameChanged = false;
    }
    
    /**
     * Makes one AI decision per call against the given opponent. pauseTimer skips calls after a
     * movement choice. Standing or walking, it may first dodge an incoming attack, then either
     * attacks with a slot from findHitSlots or falls back to pickAiBehavior. In a jump it may
     * air-attack when a fixed frame's hit rect would reach. The percentages come from
     * behaviorWeights for GameWorld.difficulty.
     */
    public void thinkAi(final SpriteActor spriteActor) {
        if (SpriteActor.stampSeven != Guard.checks[7]) return;
        if (this.pauseTimer > 0) { --this.pauseTimer; return; }
        switch (this.state) {
            case 0:
            case 1: {
                // The dodge needs a roll below column 3, and the opponent's hitbox must be
                // non-empty and overlap this hurtbox widened by 5 px on each side.
                if (randomInt(100) < behaviorWeights[GameWorld.difficulty][3] && spriteActor.hitbox[2] != 0
                        && Renderer.overlaps(this.hurtbox[0] - 5, this.hurtbox[1], this.hurtbox[2] + 10, this.hurtbox[3], spriteActor.hitbox[0], spriteActor.hitbox[1], spriteActor.hitbox[2], spriteActor.hitbox[3])) {
                    // With 30 or less time left and this actor's health not above the opponent's,
                    // it neither dodges nor does anything else on this call.
                    if (this.health <= spriteActor.health && GameWorld.timeLeft <= 30) {
                        return;
                    }
                    this.enterDodge();
                    return;
                }
                // Worked numbers at difficulty 0: with slots available it ignores them 80% of the
                // time. A chosen special slot is used only 20% of the time, while slot 0, the
                // combo, is always used.
                final byte[] slots = this.findHitSlots(spriteActor);
                if (slots == null) {
                    this.pickAiBehavior(spriteActor);
                    break;
                }
                if (randomInt(100) < behaviorWeights[GameWorld.difficulty][1]) {
                    this.pickAiBehavior(spriteActor);
                    break;
                }
                final byte b = slots[randomInt(slots.length)];
                if (b != 0) {
                    if (randomInt(100) < behaviorWeights[GameWorld.difficulty][2]) {
                        this.performAction(b);
                        break;
                    }
                    this.pickAiBehavior(spriteActor);
                    break;
                }
                this.performAction(b);
                break;
            }
            case 2: {
                // In the air, it tests the hit rect of one fixed frame per kind (21, 12, 14, 18 or
                // 9) at the current position, and presses the attack key with the column 0 chance.
                // handleKey then allows the attack only once per jump.
                final short[] hitRect = this.getHitRect(this.kind, new byte[] { 21, 12, 14, 18, 9 }[this.kind]);
                if (Renderer.overlaps(hitRect[0], hitRect[1], hitRect[2], hitRect[3], spriteActor.hurtbox[0], spriteActor.hurtbox[1], spriteActor.hurtbox[2], spriteActor.hurtbox[3]) && randomInt(100) < behaviorWeights[GameWorld.difficulty][0]) {
                    this.handleKey(53);
                }
                break;
            }
        }
    }
    
    /**
     * Returns the indices of the hitboxTable probes that reach the opponent's hurtbox. Slot 0 is
     * always eligible, and slots 1 to 3 only with a charge. It returns null, not an empty array,
     * when none reach. Probes are mirrored as in getHitRect, and the four-entry buffer matches the
     * table's four rows.
     */
    public byte[] findHitSlots(final SpriteActor spriteActor) {
        if (SpriteActor.stampFour != Guard.checks[4]) return null;
        final byte[] array = new byte[4];
        int n = 0;
        for (int i = 0; i < hitboxTable[this.kind].length; ++i) {
            if (Renderer.overlaps(this.facingLeft ? (this.posX + this.bodyWidth - hitboxTable[this.kind][i][0] - hitboxTable[this.kind][i][2]) : (this.posX + hitboxTable[this.kind][i][0]), this.posY + hitboxTable[this.kind][i][1], hitboxTable[this.kind][i][2], hitboxTable[this.kind][i][3], spriteActor.hurtbox[0], spriteActor.hurtbox[1], spriteActor.hurtbox[2], spriteActor.hurtbox[3]) && (i == 0 || this.charges > 0)) {
                array[n] = (byte)i;
                ++n;
            }
        }
        if (n > 0) {
            final byte[] array2 = new byte[n];
            for (int j = 0; j < n; ++j) {
                array2[j] = array[j];
            }
            return array2;
        }
        return null;
    }
    
    /**
     * Unlike resetIfIdle, this queues idle from any state.
     */
    public void idleReset() {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        this.setState((byte)0);
        this.velocityX = 0;
    }
    
    /**
     * Slot 0 runs the combo directly, bypassing handleKey's state checks. Slots 1 to 3 press key
     * codes 55, 56 and 57 through handleKey, so they start only from standing and cost a charge.
     */
    public void performAction(final int slot) {
        if (SpriteActor.stampOne != Guard.checks[1]) return;
        switch (slot) {
            case 0: {
                this.advanceComboStep();
                break;
            }
            case 1: {
                this.handleKey(55);
                break;
            }
            case 2: {
                this.handleKey(56);
                break;
            }
            case 3: {
                this.handleKey(57);
                break;
            }
        }
    }
    
    /**
     * Queues state 11 and stops the actor; applyDamage treats that state as guarding.
     */
    public void enterDodge() {
        if (SpriteActor.stampSix != Guard.checks[6]) return;
        this.setState((byte)11);
        this.velocityX = 0;
        this.velocityY = 0;
    }
    
    /**
     * From idle or walking only: 10% stand, 30% pickRetreat, 60% pickApproach. The velocity is zeroed
     * first, so a move not chosen leaves the actor still. pauseTimer then holds the choice for 5
     * calls.
     */
    public void pickAiBehavior(final SpriteActor spriteActor) {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        switch (this.state) {
            case 0:
            case 1: {
                this.velocityX = 0;
                this.velocityY = 0;
                final int randomInt = randomInt(100);
                if (randomInt < 10) {
                    this.idleReset();
                }
                else if (randomInt < 40) {
                    this.pickRetreat(spriteActor);
                }
                else {
                    this.pickApproach(spriteActor);
                }
                this.pauseTimer = 5;
                break;
            }
        }
    }
    
    /**
     * 60% walk, 20% dash in state 13 at twice moveSpeed, and 20% diagonal jump. All three go in
     * the same direction: +moveSpeed while opponentOnRight is set, -moveSpeed while it is clear.
     */
    public void pickApproach(final SpriteActor spriteActor) {
        if (SpriteActor.stampSix != Guard.checks[6]) return;
        final int randomInt = randomInt(100);
        if (randomInt < 60) {
            this.setState((byte)1);
            this.velocityX = (this.opponentOnRight ? this.moveSpeed : (-this.moveSpeed));
        }
        else if (randomInt < 80) {
            this.setState((byte)13);
            this.velocityX = 2 * (this.opponentOnRight ? this.moveSpeed : (-this.moveSpeed));
        }
        else {
            // The jump goes through handleKey, which acts only in states 0 and 1, the states
            // pickAiBehavior already requires.
            this.handleKey(!this.opponentOnRight ? 49 : 51);
        }
    }
    
    /**
     * The mirror of pickApproach: the same odds, the opposite direction and dash state 14.
     */
    public void pickRetreat(final SpriteActor spriteActor) {
        if (SpriteActor.stampSeven != Guard.checks[7]) return;
        final int randomInt = randomInt(100);
        if (randomInt < 60) {
            this.setState((byte)1);
            this.velocityX = (this.opponentOnRight ? (-this.moveSpeed) : this.moveSpeed);
        }
        else if (randomInt < 80) {
            this.setState((byte)14);
            this.velocityX = 2 * (this.opponentOnRight ? (-this.moveSpeed) : this.moveSpeed);
        }
        else {
            this.handleKey(this.opponentOnRight ? 49 : 51);
        }
    }
    
    /**
     * The unsigned shift clears the sign bit, so the result lies in 0 to bound - 1. bound must be
     * positive, since bound = 0 throws ArithmeticException. Returns 0 when the stamp check fails.
     */
    public static int randomInt(final int bound) {
        if (SpriteActor.stampFive != Guard.checks[5]) return 0;
        return (GameWorld.random.nextInt() >>> 1) % bound;
    }
    
    /**
     * Looks up the attack rectangle of frame n2 for kind n, relative to the body facing right, and
     * returns it in absolute coordinates, mirrored when facing left. Frames without an entry give
     * width and height 0. Example: kind 0 frame 18 {53, -5, 36, 25} starts at posX + 53 facing
     * right, or at posX + 40 - 53 - 36 = posX - 49 facing left.
     */
    public short[] getHitRect(final int n, final int n2) {
        if (SpriteActor.stampFour != Guard.checks[4]) return null;
        short[] array = { 0, 0, 0, 0 };
        switch (n) {
            case 0: {
                switch (n2) {
                    default: {
                        break;
                    }
                    case 31: {
                        array = new short[] { 33, 7, 25, 66 };
                        break;
                    }
                    case 41: {
                        array = new short[] { 46, 0, 39, 22 };
                        break;
                    }
                    case 42: {
                        array = new short[] { 46, 0, 39, 22 };
                        break;
                    }
                    case 43: {
                        array = new short[] { 40, -22, 57, 22 };
                        break;
                    }
                    case 36: {
                        array = new short[] { 30, -20, 18, 76 };
                        break;
                    }
                    case 37: {
                        array = new short[] { 30, -20, 18, 76 };
                        break;
                    }
                    case 38: {
                        array = new short[] { 30, -20, 18, 76 };
                        break;
                    }
                    case 18: {
                        array = new short[] { 53, -5, 36, 25 };
                        break;
                    }
                    case 24: {
                        if (this.state != 13) {
                            array = new short[] { 47, -7, 23, 23 };
                            break;
                        }
                        break;
                    }
                    case 30: {
                        if (this.state != 16) {
                            array = new short[] { 23, 5, 39, 20 };
                            break;
                        }
                        break;
                    }
                    case 27: {
                        array = new short[] { 47, -25, 53, 11 };
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (n2) {
                    case 12: {
                        array = new short[] { 18, -13, 31, 17 };
                        break;
                    }
                    case 33: {
                        array = new short[] { -16, 0, 16, 31 };
                        break;
                    }
                    case 31: {
                        array = new short[] { 18, -5, 21, 40 };
                        break;
                    }
                    case 32: {
                        array = new short[] { -6, -30, 38, 17 };
                        break;
                    }
                    case 28: {
                        array = new short[] { 18, -13, 54, 16 };
                        break;
                    }
                    case 25: {
                        array = new short[] { 18, -14, 36, 19 };
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (n2) {
                    case 14: {
                        array = new short[] { 20, 0, 41, 53 };
                        break;
                    }
                    case 35: {
                        array = new short[] { 0, -26, 46, 36 };
                        break;
                    }
                    case 21: {
                        array = new short[] { 20, -22, 58, 10 };
                        break;
                    }
                    case 10: {
                        // Frame 10 hits only in state 10. The combo states that also show it get
                        // no attack area from it.
                        if (this.state == 10) {
                            array = new short[] { 20, -24, 46, 8 };
                            break;
                        }
                        break;
                    }
                    case 8: {
                        array = new short[] { 20, -14, 46, 15 };
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (n2) {
                    case 41: {
                        array = new short[] { 20, 0, 33, 34 };
                        break;
                    }
                    case 39: {
                        array = new short[] { 26, 0, 76, 76 };
                        break;
                    }
                    case 37: {
                        array = new short[] { 26, 0, 79, 76 };
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35: {
                        // Frames 31 to 35 appear in both state 8 and state 9 but give an attack
                        // area only in state 9.
                        if (this.state == 9) {
                            array = new short[] { -20, -30, 70, 50 };
                            break;
                        }
                        break;
                    }
                    case 28: {
                        array = new short[] { 54, -13, 41, 31 };
                        break;
                    }
                    case 25: {
                        array = new short[] { 35, -32, 38, 36 };
                        break;
                    }
                    case 18: {
                        array = new short[] { 29, -7, 51, 35 };
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (n2) {
                    case 12: {
                        array = new short[] { 24, -20, 79, 14 };
                        break;
                    }
                    case 16: {
                        array = new short[] { 24, -24, 46, 46 };
                        break;
                    }
                    case 9: {
                        array = new short[] { 12, 0, 52, 54 };
                        break;
                    }
                    case 7:
                    case 17: {
                        // Frame 7 also ends kind 4's first combo link, where it gives no attack
                        // area; it hits only in state 9.
                        if (this.state == 9) {
                            array = new short[] { 24, 0, 64, 83 };
                            break;
                        }
                        break;
                    }
                    case 5: {
                        array = new short[] { 24, -10, 50, 62 };
                        break;
                    }
                    case 14:
                    case 15: {
                        // Frames 14 and 15 are also shown by state 17, but give an attack area
                        // only in state 8.
                        if (this.state == 8) {
                            array = new short[] { 24, -20, 79, 14 };
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return new short[] { (short)(this.facingLeft ? (this.posX + this.bodyWidth - array[0] - array[2]) : (this.posX + array[0])), (short)(this.posY + array[1]), array[2], array[3] };
    }
    
    /**
     * Reads the body rectangle of a frame from bodyRects as signed bytes and mirrors it the same
     * way as getHitRect. Unlike getHitRect, it has no default, so every frame needs an entry.
     */
    public short[] getHurtRect(final int n, final int n2) {
        if (SpriteActor.stampSix != Guard.checks[6]) return null;
        final byte[] array = bodyRects[n][n2];
        return new short[] { (short)(this.facingLeft ? (this.posX + this.bodyWidth - array[0] - array[2]) : (this.posX + array[0])), (short)(this.posY + array[1]), (short)array[2], (short)array[3] };
    }
    
    /**
     * Draws frame n3 at (n, n2) the way drawSprite does, but takes the facing from n4 instead of
     * facingLeft. n4 equal to 0 draws it as drawSprite does facing left, and any other value as
     * facing right.
     */
    public void drawSprites(final int n, final int n2, final int n3, final int n4) {
        if (SpriteActor.stampThree != Guard.checks[3]) return;
        for (int i = 0; i < framePieces[this.kind][n3].length; i += 5) {
            final byte b = (byte)(framePieces[this.kind][n3][i + 4] ^ 0x1);
            final int unsigned = Renderer.toUnsigned(framePieces[this.kind][n3][i]);
            Renderer.drawFrame(this.sheetImage, n + framePieces[this.kind][n3][i + ((n4 == 0) ? 3 : 1)], n2 + framePieces[this.kind][n3][i + 2], Renderer.toUnsigned(spriteSheets[this.kind][unsigned][0]), Renderer.toUnsigned(spriteSheets[this.kind][unsigned][1]), Renderer.toUnsigned(spriteSheets[this.kind][unsigned][2]), Renderer.toUnsigned(spriteSheets[this.kind][unsigned][3]), 36, (n4 == 0) ? b : framePieces[this.kind][n3][i + 4], 200);
        }
    }
    
    /**
     * Restarts the marker at frame 0 even while one is showing, so a second call cuts the first
     * short.
     */
    public void setMarker(final int markerX, final int markerY, final int markerSlot) {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        this.markerActive = true;
        this.markerX = markerX;
        this.markerY = markerY;
        this.markerFrame = 0;
        this.markerSlot = markerSlot;
    }
    
    /**
     * Each call draws a band 400 px wide and 3 px tall, 26 px above the standing posY, and the
     * current marker frame, then advances. After frame 2 the marker turns off, so it lasts three
     * calls. Slot 0 flips the frame and takes its x shift from markerOffsets entry 1.
     */
    public void drawMarker(final int n) {
        if (SpriteActor.stampTwo != Guard.checks[2]) return;
        if (!this.markerActive) return;
        Renderer.drawShape((byte)1, 0, Layout.groundY - 45 - 26, 400, 3, true, 36, 16777215, n);
        Renderer.drawFrame(93, this.markerX - this.markerOffsets[this.markerFrame][(this.markerSlot == 0) ? 1 : 0], this.markerY + this.markerOffsets[this.markerFrame][3], this.markerFrames[this.markerFrame], 36, (this.markerSlot == 0) ? (byte)1 : 0, n);
        ++this.markerFrame;
        if (this.markerFrame >= 3) {
            this.markerActive = false;
            this.markerFrame = 0;
        }
    }
}
