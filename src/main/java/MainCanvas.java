/*
 * Runs the game's screens as a state machine. currentState decides which draw routine paint runs
 * on each frame and how keyPressed reacts. Draw routines queue their calls through Renderer with a
 * depth, and paint ends by sorting that queue by depth and drawing it. setState resets the shared
 * counters step, anim, slideIn, subState and subMenuIndex, so each screen's animation starts from
 * zero; step serves as menu cursor, help page or frame counter depending on the state. Key presses
 * also update a bit set of held keys, and hideNotify parks the screen in a call-pause state that
 * the next key press undoes. Most methods first compare a static seed with an entry of
 * Guard.guardSeeds and do nothing when they differ.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {

    /**
     * The drawing code below uses the literals 240 and 320 directly, so these values must stay in
     * step with them.
     */
    public static final int   SCREEN_WIDTH  = 240;
    public static final int   SCREEN_HEIGHT = 320;
    /**
     * paint sets this font on every frame before dispatching.
     */
    protected static final Font fontSmall   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font fontDefault = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font fontLarge   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * The handlers below switch on the literal values -1 to -7 rather than these names.
     */
    public static final int   KEY_UP  = -1;
    public static final int   KEY_DOWN = -2;
    public static final int   KEY_LEFT  = -3;
    public static final int   KEY_RIGHT  = -4;
    public static final int   KEY_SOFT_LEFT  = -6;
    public static final int   KEY_SOFT_RIGHT  = -7;
    public static final int   KEY_FIRE = -5;
    /**
     * Has the same value as KEY_RIGHT, so the two cannot be told apart in a switch.
     */
    public static final int   KEY_RIGHT_ALT  = -4;
    /**
     * These equal the MIDP Canvas.KEY_NUM0..KEY_NUM9 codes, which are the ASCII digits.
     */
    public static final byte  KEY_0     = 48;
    public static final byte  KEY_1     = 49;
    public static final byte  KEY_2     = 50;
    public static final byte  KEY_3     = 51;
    public static final byte  KEY_4     = 52;
    public static final byte  KEY_5     = 53;
    public static final byte  KEY_6     = 54;
    public static final byte  KEY_7     = 55;
    public static final byte  KEY_8     = 56;
    public static final byte  KEY_9     = 57;
    public static final byte  KEY_STAR  = 42;
    public static final byte  KEY_POUND = 35;
    /**
     * paint and keyPressed switch on these numbers as literals, so renumbering a state means
     * editing both switches.
     */
    protected static final byte STATE_TITLE_3         = -3;
    protected static final byte STATE_TITLE_2         = -2;
    protected static final byte STATE_TITLE_1         = -1;
    protected static final byte STATE_INTRO           = 0;
    protected static final byte STATE_LOADING         = 1;
    protected static final byte STATE_MAIN_MENU       = 2;
    protected static final byte STATE_RESERVED_3       = 3;
    protected static final byte STATE_SETTINGS_ENTRY   = 4;
    protected static final byte STATE_HELP             = 5;
    protected static final byte STATE_GAME             = 7;
    protected static final byte STATE_PAUSE            = 9;
    protected static final byte STATE_CHARACTER_SELECT = 12;
    protected static final byte STATE_BATTLE_STAGE     = 13;
    protected static final byte STATE_STORY            = 14;
    protected static final byte STATE_CREDITS          = 15;
    protected static final byte STATE_FIGHT_MENU       = 16;
    protected static final byte STATE_TRANSITION_OUT   = 19;
    protected static final byte STATE_OPENING_BARS     = 20;
    protected static final byte STATE_CLOSING_BARS     = 21;
    protected static final byte STATE_SOUND_PROMPT     = 24;
    protected static final byte STATE_WIN              = 25;
    protected static final byte STATE_LOSE             = 26;
    /**
     * The game starts on the sound prompt. previousState lets settings and help return to
     * whichever screen opened them, but only one level deep.
     */
    static byte currentState = STATE_SOUND_PROMPT;
    static byte previousState = STATE_SOUND_PROMPT;
    /**
     * Shared per-state counter: the menu cursor on the main and fight menus, the page on help, and
     * a frame count on splash, loading, battle, wipes and about. setState zeroes it.
     */
    static int step = 0;
    static byte mode = 0;
    /**
     * Index of the most recently chosen opponent, set on every path into the battle stage.
     */
    static int lastPick = 1;
    /**
     * Copied from main menu rows 0 to 2. Mode 0 follows a preset opponent order, mode 1 takes two
     * manual picks, and mode 2 takes a random opponent.
     */
    static byte battleMode = 0;
    GameWorld world;
    static Options options = new Options();
    /**
     * Set by the constructor, so it refers to the last canvas built.
     */
    static MainCanvas instance;
    /**
     * Main menu frame counter: 0 to 13 slide the entries in, it holds at 14 while idle, and 14 to
     * 24 slide them out after a choice.
     */
    static int anim;
    /**
     * Set when a main menu row is confirmed. keyPressed ignores menu keys while it is set, and
     * updateMainMenuPanel clears it when the slide-out ends.
     */
    static boolean panelOpen;
    /**
     * Cursor on the character grid, kept in 0..4 by wrapping.
     */
    static int selectedSlot;
    /**
     * Portrait slide-in frame, 0 to 3. It is reset whenever the grid cursor moves.
     */
    static int slideIn = 0;
    /**
     * Frames to wait after the second pick in battle mode 1 before the battle stage starts.
     */
    static int delay;
    /**
     * Slots chosen in battle mode 1; -1 means not chosen yet.
     */
    static int pickA;
    static int pickB;
    /**
     * Source rectangle {x, y, width, height} in image 30 for each of the five characters, indexed
     * by slot.
     */
    short[][] spriteRects = new short[][]{
        {0,0,28,66},{28,0,34,66},{62,0,35,92},{97,0,33,66},{130,0,30,66}
    };
    int tick = 0;
    int menuTop = 40;
    /**
     * Settings row: 0 is sound, 1 is difficulty.
     */
    static int subMenuIndex = 0;
    /**
     * 26 lines shown seven per page, so drawHelp computes (26-1)/7+1 = 4 pages, and the last page
     * holds five lines.
     */
    static final String[] helpTexts = new String[]{
        "\u64cd\u4f5c\u8bf4\u660e","\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:","\u5de6\u79fb",
        "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:","\u53f3\u79fb","\u53cc\u51fb\u53ef\u5feb\u901f\u79fb\u52a8",
        "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:","\u8df3\u8dc3","\u6570\u5b57\u952e1/\u6570\u5b57\u952e3:","\u5de6\u8df3/\u53f3\u8df3",
        "\u6570\u5b57\u952e5:\u653b\u51fb","\u6570\u5b57\u952e7:\u6280\u80fd1","\u6570\u5b57\u952e8:\u6280\u80fd2",
        "\u6570\u5b57\u952e9:\u6280\u80fd3","\u5de6\u8f6f\u952e:\u786e\u5b9a","\u53f3\u8f6f\u952e:\u8fd4\u56de",
        "\u751f\u6b7b\u6a21\u5f0f\u4e0b\u9009\u62e9\u67d0","\u4e2a\u89d2\u8272\u901a\u5173\u540e\u5c06\u987a","\u5e8f\u5f00\u542f\u4e0b\u4e2a\u4eba\u7269","","\u5bf9\u6218\u6a21\u5f0f\u73a9\u5bb6\u53ef\u81ea",
        "\u7531\u9009\u62e9\u5df2\u5f00\u901a\u4eba\u7269","\u4f5c\u4e3a\u5bf9\u624b","","\u5c0f\u8bd5\u8eab\u624b\u4e13\u4e3a\u73a9\u5bb6","\u719f\u6089\u6e38\u620f\u64cd\u4f5c\u8bbe\u7f6e"
    };
    final int pageSize = 7;
    /**
     * Written by drawHelp on each frame and read by keyPressed to bound the right arrow. It is 0
     * until help has been drawn once.
     */
    private int pageCount;
    /**
     * Eight lines that drawAboutScroll moves up the screen.
     */
    private static final String[] aboutLines = new String[]{
        "\u5173      \u4e8e","\u793a\u4f8b\u6e38\u620f","\u5de5\u4f5c\u5ba4","\u5ba2\u670d\u7535\u8bdd:",
        "000-00000000","E-MAIL:","support@","studio.example"
    };
    static byte subState;
    /**
     * One preset row from setTurnOrder. turnIndex is the next position pickTurn will read.
     */
    byte[] turnOrder;
    int turnIndex;
    /**
     * {player slot, opponent slot}, read by drawBattleStage.
     */
    byte[] pendingPair;
    byte keyState = 0;
    static final byte STATE_RESERVED_8 = 8;
    static final byte STATE_RESERVED_2 = 2;
    /**
     * storyScroll is the index of the first character in the visible window; storyCharCount is the
     * end index revealed so far.
     */
    static String storyText;
    static int storyScroll;
    static int storyCharCount;
    static int boxStyle;
    public boolean paused = false;
    /**
     * Entered only from hideNotify, never through setState.
     */
    protected static final byte STATE_CALL_PAUSE = 50;
    /**
     * Keeps stateBeforeCall from being overwritten with 50 if hideNotify runs again before a key
     * resumes.
     */
    boolean wasCallPaused;
    byte stateBeforeCall;
    // bit set of currently held keys, see keyToFlag
    static int keysHeld;
    /**
     * Each method compares one of these with the matching index of Guard.guardSeeds and returns
     * early on a mismatch, so changing either side silently disables those methods.
     */
    public static int guardSeed14 = 25379;
    public static int guardSeed15 = 64235;
    public static int guardSeed16 = 6347;
    public static int guardSeed17 = 12325;

    /**
     * The world is created and initialised here, before the first paint can reach it.
     */
    public MainCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        this.world = new GameWorld();
        this.world.init();
    }

    /**
     * Records the old state and zeroes the per-screen counters. Returning with
     * setState(previousState) overwrites previousState with the screen being left; for example
     * main menu, then settings, then back sets previousState to 4.
     */
    public static void setState(byte state) {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return;}
        MainCanvas.step = 0;
        MainCanvas.previousState = MainCanvas.currentState;
        MainCanvas.currentState = state;
        MainCanvas.slideIn = 0;
        MainCanvas.subState = 0;
        MainCanvas.subMenuIndex = 0;
        MainCanvas.anim = 0;
    }

    /**
     * Queues the main menu and advances anim by one per frame. After the slide-out it acts on the
     * row in step.
     */
    private void updateMainMenuPanel(final int x, final int y, final int depth_z) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        Renderer.drawSprite(6, x, y, 20, (byte)0, depth_z);
        // Maps each row to its icon in image 26; icons are 18 px tall, so icon k starts at y =
        // 18*k.
        final byte[] menuIcons = { 0, 1, 2, 4, 3, 5, 6 };
        if (MainCanvas.anim > 3) {
            if (!MainCanvas.panelOpen) {
                // menu entries slide in from the right
                final int i = MainCanvas.anim - 4;
                for (int j = 0; j < menuIcons.length; ++j) {
                    // The selected row uses the second 26 px frame of image 27 as its highlight.
                    Renderer.drawRegion(27, Math.max(x + 120 - 45, x + 240 + (j - i) * 50), y + 15 + 27 * j, 0, 26 * ((j == MainCanvas.step) ? 1 : 0), 90, 26, 20, (byte)0, depth_z);
                    Renderer.drawRegion(26, Math.max(x + 120 - 31, x + 240 + (j - i) * 50), y + 15 + 27 * j + 4, 0, 18 * menuIcons[j], 62, 18, 20, (byte)0, depth_z);
                }
            }
            else {
                // menu entries slide out to the left after a choice
                final int i = MainCanvas.anim - 14;
                for (int j = 0; j < menuIcons.length; ++j) {
                    Renderer.drawRegion(27, Math.max(x - 91, x + 120 - 45 + Math.min(0, (j - i) * 50)), y + 15 + 27 * j, 0, 26 * ((j == MainCanvas.step) ? 1 : 0), 90, 26, 20, (byte)0, depth_z);
                    Renderer.drawRegion(26, Math.max(x - 91 + 11, x + 120 - 31 + Math.min(0, (j - i) * 50)), y + 15 + 27 * j + 4, 0, 18 * menuIcons[j], 62, 18, 20, (byte)0, depth_z);
                }
            }
        }
        // After the slide-out ends at anim 24, the panel is closed and the chosen row's screen is
        // entered.
        if (MainCanvas.anim < 14) {
            ++MainCanvas.anim;
        }
        else if (MainCanvas.panelOpen) {
            ++MainCanvas.anim;
            if (MainCanvas.anim == 24) {
                MainCanvas.panelOpen = false;
                // Rows 3, 4 and 5 open settings, help and about (state 15), row 6 quits, and rows
                // 0 to 2 open character select with battleMode equal to the row.
                switch (MainCanvas.step) {
                    case 3: {
                        setState((byte)4);
                        break;
                    }
                    case 4: {
                        setState((byte)5);
                        break;
                    }
                    case 5: {
                        setState((byte)15);
                        break;
                    }
                    case 6: {
                        GameMIDlet.quitApp();
                        break;
                    }
                    case 0:
                    case 1:
                    case 2: {
                        battleMode = (byte)MainCanvas.step;
                        setState((byte)12);
                        // Menu music stops on the way into character select. Mode 1 also clears
                        // both picks and arms the three-frame delay.
                        Options.stopLoop();
                        if (battleMode == 1) {
                            MainCanvas.delay = 3;
                            MainCanvas.pickA = -1;
                            MainCanvas.pickB = -1;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Queues the in-game menu over the world: four icons 25 px apart from y+40, with an arrow on
     * each side of row step.
     */
    private void drawMenuSelector(final int x, final int y) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        this.drawDialogBackground(x, y, 3000);
        final byte[] menuIcons = { 7, 4, 3, 8 };
        for (int i = 0; i < menuIcons.length; ++i) {
            Renderer.drawRegion(26, x + 120 - 31, y + 40 + 25 * i, 0, 18 * menuIcons[i], 62, 18, 20, (byte)0, 3000);
        }
        Renderer.drawSprite(76, x + 120 - 43 - 15, y + 40 + 25 * MainCanvas.step + 1, 20, (byte)0, 3000);
        Renderer.drawSprite(76, x + 120 + 42, y + 40 + 25 * MainCanvas.step + 1, 20, (byte)1, 3000);
    }

    /**
     * Fills the 240x320 screen at the layout origin with the value itemId, at depth 0.
     */
    public void drawBackground(final int itemId) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        Renderer.drawRect((byte)1, Layout.originX, Layout.originY, 240, 320, true, 20, itemId, 0);
    }

    /**
     * Shows the splash sprite for a state on frames 1 to 19. On the 20th frame it calls keyPressed
     * with the digit-0 code, so the screen moves on as if a key were pressed.
     */
    private void drawSplashFrame(final Graphics g, final int key) {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return;}
        switch (key) {
            case -1: {
                if (++MainCanvas.step < 20) {
                    this.drawBackground(16777215);
                    Renderer.drawSprite(7, 120, 160, 3, (byte)0, 20);

                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -2: {
                if (++MainCanvas.step < 20) {
                    this.drawBackground(16777215);
                    Renderer.drawSprite(78, 120, 160, 3, (byte)0, 20);

                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -3: {
                if (++MainCanvas.step < 20) {
                    this.drawBackground(16777215);
                    Renderer.drawSprite(28, 120, 160, 3, (byte)0, 20);

                    break;
                }
                this.keyPressed(48);
                break;
            }
        }
    }

    /**
     * Queues the selection grid, the selected portrait, the animated cursor and the mode-1 pick
     * markers.
     */
    private void drawCharacterGrid(final int x, final int y) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        final int offsetX = 30;
        final int offsetY = 26;
        Renderer.drawSprite(6, x, y, 20, (byte)0, 0);
        for (int i = 0; i < 5; ++i) {
            // Odd slots sit 13 px further right, which gives a zigzag column with rows 28 px
            // apart.
            final int slotX = x + offsetX + i % 2 * 13;
            final int slotY = y + offsetY + i * 28;
            // Locked characters show frame 5 of image 16 instead of their own.
            final int imageSlot = GameWorld.unlocked[i][0] != 0 ? i : 5;
            Renderer.drawRegion(16, slotX, slotY, 25 * imageSlot, 0, 25, 38, 20, (byte)0, 1);
        }
        if (this.world.unlocked[MainCanvas.selectedSlot][0] != 0) {
            // The portrait enters from the right at 15 px per frame for three frames: x+240,
            // x+225, x+210, then x+195.
            Renderer.drawFrame(30, x + 240 - 15 * MainCanvas.slideIn, y + 55, this.spriteRects[MainCanvas.selectedSlot], 20, (byte)0, 1);
            if (MainCanvas.slideIn < 3) {
                ++MainCanvas.slideIn;
            }
        }
        // The cursor cycles through four 31 px frames of image 15 using the global frame count.
        Renderer.drawRegion(15, x + offsetX + MainCanvas.selectedSlot % 2 * 13 - 3, y + offsetY + MainCanvas.selectedSlot * 28 - 3, 31 * (GameMIDlet.frameCount % 4), 0, 31, 44, 20, (byte)0, 1);
        if (MainCanvas.battleMode == 1) {
            if (MainCanvas.pickA != -1) {
                Renderer.drawRegion(41, x + offsetX + MainCanvas.pickA % 2 * 13 + 14, y + offsetY + MainCanvas.pickA * 28 + 11, 0, 0, 13, 10, 20, (byte)0, 1);
            }
            if (MainCanvas.pickB != -1) {
                Renderer.drawRegion(41, x + offsetX + MainCanvas.pickB % 2 * 13 + 14, y + offsetY + MainCanvas.pickB * 28 + 22, 13, 0, 13, 10, 20, (byte)0, 1);
            }
            // The delay counts down only after pickB is set, so three frames after the second pick
            // (3, 2, 1, 0) the pair is stored and the battle stage starts. The > 0 test stops it
            // from running below zero.
            if (MainCanvas.pickB != -1 && MainCanvas.delay > 0 && --MainCanvas.delay == 0) {
                Renderer.sortQueue();
                this.pendingPair = new byte[] { (byte)MainCanvas.pickA, (byte)MainCanvas.pickB };
                MainCanvas.lastPick = MainCanvas.pickB;
                setState((byte)13);
            }
        }
    }

    /**
     * Splits text into consecutive chunks of charsPerLine characters, one row per chunk, 18 px
     * apart. For example, 20 characters at 8 per line give 0-8, 8-16 and 16-20 at y, y+18 and
     * y+36. charsPerLine must be positive, because with 0 the index never advances.
     */
    public static void drawWrappedText(final String text, final int x, final int y, final int anchor, final int depth_z, final int charsPerLine) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        int i = 0;
        int j = 0;
        final int n = text.length();
        int min;
        do {
            min = Math.min(i + charsPerLine, n);
            Renderer.drawText((byte)4, text.substring(i, min), x, y + j * 18, 20, anchor, depth_z);
            i = min;
            ++j;
        } while (min < n);
    }

    /**
     * Queues the title art and a blinking prompt, and counts step up to 20.
     */
    public void drawPressAnyKey(final int x, final int y, final int depth_z) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        Renderer.drawSprite(32, x, y, 20, (byte)0, depth_z);
        // The prompt appears once step passes 3 and shows on two of every four frames. keyPressed
        // in state 0 also waits for step 4, so keys only work once the prompt can appear.
        if (MainCanvas.step > 3 && GameMIDlet.frameCount % 4 / 2 == 0) {
            Renderer.drawText((byte)4, "\u6309\u4efb\u610f\u952e", x + 120, y + 320 - 40, 17, 16777215, depth_z);
        }
        if (MainCanvas.step < 20) {
            ++MainCanvas.step;
        }
    }

    /**
     * Called on each repaint. The state switch only queues draws, except in state 7, where the
     * world is also updated, so game logic advances once per repaint. States with no case queue
     * nothing, but the queue is still flushed.
     */
    protected void paint(final Graphics g) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        g.setFont(MainCanvas.fontSmall);
        switch (MainCanvas.currentState) {
            case -3: {
                this.drawSplashFrame(g, -3);
                break;
            }
            case -2: {
                this.drawSplashFrame(g, -2);
                break;
            }
            case -1: {
                this.drawSplashFrame(g, -1);
                break;
            }
            case 0: {
                this.drawPressAnyKey(Layout.originX, Layout.originY, 10);
                break;
            }
            case 1: {
                this.drawLoading();
                break;
            }
            case 2: {
                this.updateMainMenuPanel(Layout.originX, Layout.originY, 0);
                break;
            }
            case 4: {
                this.drawSettings(g, Layout.originX, Layout.originY);
                break;
            }
            case 9: {
                Renderer.drawText((byte)4, "\u6682\u505c", Layout.originX + 120, Layout.originY + 160, 17, 16777215, 100);
                break;
            }
            case 5: {
                this.drawHelp(g, Layout.originX, Layout.originY);
                break;
            }
            case 7: {
                this.world.update();
                this.world.render(g);
                break;
            }
            case 20: {
                this.world.render(g);
                this.drawWipeOut();
                break;
            }
            case 21: {
                this.drawWipeIn();
                break;
            }
            case 12: {
                this.drawCharacterGrid(Layout.originX, Layout.originY);
                break;
            }
            case 13: {
                this.drawBattleStage(Layout.originX, Layout.originY);
                break;
            }
            case 14: {
                this.drawStoryText(0, 320);
                break;
            }
            case 16: {
                this.world.render(g);
                this.drawMenuSelector(Layout.originX, Layout.originY);
                break;
            }
            case 15: {
                this.drawAboutScroll(g, Layout.originX, Layout.originY);
                break;
            }
            case 24: {
                this.drawSoundPrompt();
                break;
            }
            case 25: {
                this.drawWinScreen(Layout.originX, Layout.originY);
                break;
            }
            case 26: {
                this.drawLoseScreen(Layout.originX, Layout.originY);
                break;
            }
            case 50: {
                this.drawBackground(0);
                Renderer.drawText((byte)4, "\u6765\u7535\u6682\u505c", Layout.originX + 120, Layout.originY + 160 - 10, 17, 16777215, 1);
                Renderer.drawText((byte)4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Layout.originX + 120, Layout.originY + 160 + 20, 17, 16777215, 1);

                break;
            }
        }
        // Draws everything queued this frame in depth order and empties the queue.
        this.flushDrawQueue(g);
    }

    /**
     * Queues the settings dialog. The difficulty row and cursor appear only when the dialog was
     * opened from the main menu.
     */
    public void drawSettings(final Graphics g, final int x, final int y) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        this.drawDialogBackground(x, y, 3000);
        Renderer.drawText((byte)4, "\u8bbe\u7f6e\u9009\u9879", 121 + x, 10 + y, 17, 16777215, 3000);
        Renderer.drawText((byte)4, "\u58f0\u97f3", 110 + x, 40 + y, 24, 16777215, 3000);
        Renderer.drawText((byte)4, Options.soundOn ? "\u5f00\u542f" : "\u5173\u95ed", 130 + x, 40 + y, 20, 16711680, 3000);
        // difficulty can only be changed when coming from the main menu
        if (MainCanvas.previousState == 2) {
            Renderer.drawText((byte)4, "\u96be\u5ea6", 110 + x, 70 + y, 24, 16777215, 3000);
            final String[] diffNames = { "\u7b80\u5355", "\u4e2d\u7b49", "\u56f0\u96be" };
            // world.difficulty is kept in 0..2 by the settings handler, which matches the three
            // names.
            Renderer.drawText((byte)4, diffNames[this.world.difficulty], 130 + x, 70 + y, 20, 16711680, 3000);
            // The cursor sits at y+40 for sound or y+70 for difficulty.
            Renderer.drawSprite(76, x + 120 - 50, y + ((MainCanvas.subMenuIndex == 0) ? 40 : 70), 24, (byte)0, 3000);
        }
        this.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de", x, y, 3000);
    }

    /**
     * Queues one help page of up to seven lines, with page arrows only where another page exists
     * in that direction.
     */
    private void drawHelp(final Graphics g, final int x, final int y) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        this.drawDialogBackground(x, y, 3000);
        this.pageCount = (MainCanvas.helpTexts.length - 1) / 7 + 1;
        if (MainCanvas.step >= this.pageCount || MainCanvas.step < 0) {
            // Wraps step into range. With 4 pages, step 4 becomes 0 and step -1 becomes 3. A value
            // below -pageCount would stay negative.
            MainCanvas.step = (MainCanvas.step + this.pageCount) % this.pageCount;
        }
        final int startIndex = MainCanvas.step * 7;
        Renderer.drawText((byte)4, "\u6e38\u620f\u5e2e\u52a9", x + 120 + 1, y + 30, 17, 16777215, 3000);
        for (int i = 0; i < 7 && startIndex + i < MainCanvas.helpTexts.length; ++i) {
            Renderer.drawText((byte)4, MainCanvas.helpTexts[startIndex + i], x + 120, y + 55 + i * 30, 17, 16777215, 3000);
        }
        if (MainCanvas.step != 0) {
            Renderer.drawText((byte)4, "<<", x + 120 - 1, y + 280, 24, 16777215, 3000);
        }
        if (MainCanvas.step != this.pageCount - 1) {
            Renderer.drawText((byte)4, ">>", x + 120 + 1, y + 280, 20, 16777215, 3000);
        }
        this.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de", x, y, 3000);
    }

    /**
     * Fills the whole screen at the given depth, so draws queued at lower depths stay hidden
     * behind it.
     */
    public void drawDialogBackground(final int x, final int y, final int depth_z) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        Renderer.drawRect((byte)1, x, y, 240, 320, true, 20, 0, depth_z);
    }

    /**
     * Line i is drawn at y+320-2*step+20*i, so the block starts below the screen and rises 2 px
     * per frame.
     */
    private void drawAboutScroll(final Graphics g, final int x, final int y) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        Renderer.drawRect((byte)1, x, y, 240, 320, true, 20, 0, 0);
        for (int i = 0; i < MainCanvas.aboutLines.length; ++i) {
            Renderer.drawText((byte)4, MainCanvas.aboutLines[i], x + 120, y + 320 - MainCanvas.step * 2 + i * 20, 17, 16777215, 1);
        }
        // The limit is (320+160)/2+10 = 250. At step 250 the last line is at y+320-500+140 = y-40,
        // off the top, so the scroll restarts.
        if (++MainCanvas.step > (320 + MainCanvas.aboutLines.length * 20) / 2 + 10) {
            MainCanvas.step = 0;
        }
    }

    /**
     * Returns param == 1 when opcode is 1, and param == 0 for any other opcode.
     */
    public boolean checkFlag(final int opcode, final int param) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return false;}
        if (opcode == 1) {
            return param == 1;
        }
        return param == 0;
    }

    /**
     * Clears the key's held bit first. Only the game state forwards releases.
     */
    public void keyReleased(final int keyCode) {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return;}
        releaseKey(keyCode);
        switch (MainCanvas.currentState) {
            case 7: {
                this.world.onKeyReleased(keyCode);
                break;
            }
        }
    }

    public void resumeMenuMusic() {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        // The menu music (sound 2) restarts only when the current state is the main menu or the
        // intro.
        if (MainCanvas.currentState == 2 || MainCanvas.currentState == 0) {
            Options.playLoop(2);
        }
    }

    /**
     * Sets the held bit, then applies the current state's action for this key.
     */
    public void keyPressed(final int keyCode) {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return;}
        pressKey(keyCode);
        switch (MainCanvas.currentState) {
            // Any key on the first splash skips to the second. On the second, any key skips to the
            // intro and starts menu loop 2.
            case -3: {
                Renderer.playSound(28);
                setState((byte)-2);
                break;
            }
            case -2: {
                Renderer.playSound(78);
                Options.playLoop(2);
                setState((byte)0);
                break;
            }
            // Only the two soft keys leave the win or lose screen; both go back to the main menu.
            case 25: {
                switch (keyCode) {
                    case -7:
                    case -6: {
                        setState((byte)2);
                        this.resumeMenuMusic();
                        break;
                    }
                }
                break;
            }
            case 26: {
                switch (keyCode) {
                    case -7:
                    case -6: {
                        setState((byte)2);
                        this.resumeMenuMusic();
                        break;
                    }
                }
                break;
            }
            case 0: {
                // Keys are ignored until the press-any-key prompt has had time to appear.
                if (MainCanvas.step < 4) {
                    break;
                }
                setState((byte)2);
                break;
            }
            // Fire or 5 moves the story on. If all text is revealed, the game starts. If the
            // two-line window of 16 characters is still revealing, it is filled at once; otherwise
            // the window moves to start at the end of the revealed text. For example, with scroll
            // 0 and count 10, count becomes 16; the next press sets scroll to 16.
            case 14: {
                switch (keyCode) {
                    case -5:
                    case 53: {
                        final int len = MainCanvas.storyText.length();
                        if (MainCanvas.storyCharCount >= len) {
                            setState((byte)7);
                            break;
                        }
                        if (MainCanvas.storyCharCount < MainCanvas.storyScroll + 16) {
                            MainCanvas.storyCharCount = Math.min(MainCanvas.storyScroll + 16, len);
                            break;
                        }
                        MainCanvas.storyScroll = MainCanvas.storyCharCount;
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (keyCode) {
                    case -7: {
                        setState((byte)7);
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Input is ignored until the slide-in reaches 14 and while a chosen entry slides
                // out.
                if (MainCanvas.anim < 14 || MainCanvas.panelOpen) {
                    break;
                }
                switch (keyCode) {
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        // Seven rows, wrapping 6 to 0 and 0 to 6.
                        MainCanvas.step = ((MainCanvas.step + 1 > 6) ? 0 : (MainCanvas.step + 1));
                        break;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        MainCanvas.step = ((MainCanvas.step - 1 < 0) ? 6 : (MainCanvas.step - 1));
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // The choice takes effect only after the ten-frame slide-out in
                        // updateMainMenuPanel.
                        MainCanvas.panelOpen = true;
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        // Confirming a locked slot does nothing.
                        if (this.world.unlocked[MainCanvas.selectedSlot][0] == 0) {
                            break;
                        }
                        switch (MainCanvas.battleMode) {
                            case 0: {
                                Renderer.sortQueue();
                                // Mode 0 loads the chosen character's preset opponent order and
                                // takes its first opponent.
                                this.setTurnOrder(MainCanvas.selectedSlot);
                                this.pickTurn(MainCanvas.selectedSlot);
                                setState((byte)13);
                                break;
                            }
                            case 1: {
                                // Mode 1: the first confirm sets pickA and the second sets pickB.
                                // Later confirms are ignored until drawCharacterGrid starts the
                                // battle.
                                if (MainCanvas.pickB != -1) {
                                    break;
                                }
                                if (MainCanvas.pickA == -1) {
                                    MainCanvas.pickA = MainCanvas.selectedSlot;
                                    break;
                                }
                                MainCanvas.pickB = MainCanvas.selectedSlot;
                                break;
                            }
                            case 2: {
                                Renderer.sortQueue();
                                // The unsigned shift clears the sign bit, so the modulo gives an
                                // opponent slot in 0..4.
                                this.pendingPair = new byte[] { (byte)MainCanvas.selectedSlot, (byte)((this.world.random.nextInt() >>> 1) % 5) };
                                MainCanvas.lastPick = this.pendingPair[1];
                                setState((byte)13);
                                break;
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        // Adding 5 before the modulo keeps the result non-negative, so slot 0
                        // wraps to 4.
                        MainCanvas.selectedSlot = (MainCanvas.selectedSlot - 1 + 5) % 5;
                        MainCanvas.slideIn = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        MainCanvas.selectedSlot = (MainCanvas.selectedSlot + 1) % 5;
                        MainCanvas.slideIn = 0;
                        break;
                    }
                    // In mode 1, back first undoes pickA and only then leaves for the menu. It is
                    // ignored once pickB is chosen.
                    case -7: {
                        if (MainCanvas.battleMode != 1) {
                            Renderer.sortQueue();
                            setState((byte)2);
                            Options.playLoop(2);
                            break;
                        }
                        if (MainCanvas.pickB != -1) {
                            break;
                        }
                        if (MainCanvas.pickA == -1) {
                            Renderer.sortQueue();
                            setState((byte)2);
                            Options.playLoop(2);
                            break;
                        }
                        MainCanvas.pickA = -1;
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (keyCode) {
                    case -3:
                    case 52: {
                        // Help pages are bounded at the ends, not wrapped. pageCount comes from
                        // the last drawHelp.
                        if (MainCanvas.step > 0) {
                            --MainCanvas.step;
                            break;
                        }
                        break;
                    }
                    case -4:
                    case 54: {
                        if (MainCanvas.step < this.pageCount - 1) {
                            ++MainCanvas.step;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case -6:
                    case 53:
                    case -7: {
                        // Any confirm or back key returns to the screen that opened help.
                        setState(MainCanvas.previousState);
                        break;
                    }
                }
                break;
            }
            case 7: {
                this.world.onKeyPressed(keyCode);
                break;
            }
            case 4: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        // Moving down is allowed only when the difficulty row is shown, which is
                        // only when settings came from the main menu.
                        if (MainCanvas.previousState == 2) {
                            MainCanvas.subMenuIndex = 1;
                            break;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        MainCanvas.subMenuIndex = 0;
                        break;
                    }
                    case -5:
                    case -6:
                    case 53: {
                        switch (MainCanvas.subMenuIndex) {
                            case 0: {
                                Options.soundOn = !Options.soundOn;
                                // Turning sound on starts the menu music only when settings came
                                // from the main menu. Turning it off calls stopLoop from any
                                // screen.
                                if (Options.soundOn) {
                                    if (MainCanvas.previousState == 2) {
                                        Options.playLoop(2);
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    Options.stopLoop();
                                    break;
                                }
                            }
                            case 1: {
                                // Cycles difficulty 0, 1, 2, 0.
                                this.world.difficulty = (this.world.difficulty + 1) % 3;
                                break;
                            }
                        }
                        break;
                    }
                    case -7: {
                        setState(MainCanvas.previousState);
                        break;
                    }
                }
                break;
            }
            case 15: {
                switch (keyCode) {
                    case -7: {
                        setState((byte)2);
                        break;
                    }
                }
                break;
            }
            case 16: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        // Four rows wrapping 3 to 0: resume, settings, help, main menu.
                        MainCanvas.step = ((MainCanvas.step + 1 > 3) ? 0 : (MainCanvas.step + 1));
                        break;
                    }
                    case -1:
                    case 50: {
                        MainCanvas.step = ((MainCanvas.step - 1 < 0) ? 3 : (MainCanvas.step - 1));
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        switch (MainCanvas.step) {
                            case 0: {
                                setState((byte)7);
                                break;
                            }
                            case 1: {
                                setState((byte)4);
                                break;
                            }
                            case 2: {
                                setState((byte)5);
                                break;
                            }
                            case 3: {
                                Renderer.sortQueue();
                                setState((byte)2);
                                // Leaving to the main menu restarts the menu music.
                                Options.playLoop(2);
                            }
                        }
                        break;
                    }
                    case -7: {
                        setState((byte)7);
                        break;
                    }
                }
                break;
            }
            case 24: {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        // Stores the answer to the sound question and moves to the first splash.
                        Options.soundOn = true;
                        setState((byte)-3);
                        break;
                    }
                    case -7: {
                        Options.soundOn = false;
                        setState((byte)-3);
                        break;
                    }
                }
                break;
            }
            case 50: {
                // Restores the saved state directly rather than through setState, so step, anim
                // and previousState keep their values from before the call.
                MainCanvas.currentState = this.stateBeforeCall;
                this.resumeMenuMusic();
                this.wasCallPaused = false;
                break;
            }
        }
    }

    /**
     * Loads the preset row for the chosen slot, which must be in 0..4. For example, slot 0 gives
     * the order 2, 3, 1, 4, 0.
     */
    public void setTurnOrder(final int opponentIndex) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        final byte[][] presets = { { 2, 3, 1, 4, 0 }, { 3, 2, 4, 1, 0 }, { 1, 3, 4, 2, 0 }, { 4, 1, 2, 3, 0 }, { 1, 2, 3, 4, 0 } };
        this.turnOrder = presets[opponentIndex];
        this.turnIndex = 0;
    }

    /**
     * Pairs the player with the next opponent in turnOrder and advances. setTurnOrder must run
     * first, and at most five calls fit before the index passes the row.
     */
    public void pickTurn(final int playerChoice) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        this.pendingPair = new byte[] { (byte)playerChoice, this.turnOrder[this.turnIndex] };
        ++this.turnIndex;
        MainCanvas.lastPick = this.pendingPair[1];
    }

    private void flushDrawQueue(final Graphics g) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        // Sorting before drawing makes higher depths paint over lower ones.
        this.sortDrawQueue();
        for (int i = 0; i < Renderer.queueCount; ++i) {
            Renderer.drawQueued(g, Renderer.drawQueue[i]);
        }
        Renderer.queueCount = 0;
    }

    // insertion sort of the queued draw calls by depth
    void sortDrawQueue() {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        // The strict < keeps equal depths in the order they were queued, so a later call at the
        // same depth draws on top.
        final int n = Renderer.queueCount;
        for (int i = 1; i < n; ++i) {
            final int key = Renderer.drawQueue[i];
            // Entries already in order skip the inner shift loop.
            if (Renderer.depths[key] < Renderer.depths[Renderer.drawQueue[i - 1]]) {
                int j;
                for (j = i - 1; j >= 0 && Renderer.depths[key] < Renderer.depths[Renderer.drawQueue[j]]; --j) {
                    Renderer.drawQueue[j + 1] = Renderer.drawQueue[j];
                }
                Renderer.drawQueue[j + 1] = key;
            }
        }
    }

    /**
     * Plays a 20-frame versus animation from pendingPair, then enters loading (state 1).
     */
    public void drawBattleStage(final int x, final int y) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        if (MainCanvas.step == 0) {
            Renderer.sortQueue();
        }
        Renderer.drawSprite(6, x, y, 20, (byte)0, 0);
        final int t = Math.min(MainCanvas.step, 4);
        // Over four frames, the player portrait slides from x+240 to x+120 at the top, and the
        // opponent slides from x to x+120 anchored at the bottom.
        Renderer.drawFrame(30, x + 240 - 30 * t, y, this.spriteRects[this.pendingPair[0]], 20, (byte)0, 1);
        Renderer.drawFrame(30, x + 30 * t, y + 320, this.spriteRects[this.pendingPair[1]], 40, (byte)0, 3);
        if (MainCanvas.step > 6) {
            // On steps 7 to 9 the two halves of image 82 close toward the centre. phase 1, 2 and 3
            // put the top half at y+77, y+130 and y+184.
            final int phase = Math.min(MainCanvas.step, 9) - 6;
            Renderer.drawRegion(82, x + 120, y + 160 * phase / 3 + 24, 0, 0, 39, 48, 40, (byte)0, 4);
            Renderer.drawRegion(82, x + 120, y + 320 - 160 * phase / 3 - 24, 39, 0, 39, 48, 20, (byte)0, 4);
        }
        if (MainCanvas.step >= 9 && MainCanvas.step < 14) {
            final byte[] frameX = { 0, -10, -17, -24, -27 };
            final byte[] frameY = { 0, 16, 25, 38, 45 };
            final byte[][] impactRects = { { 0, 0, 7, 8 }, { 7, 0, 26, 40 }, { 34, 3, 40, 57 }, { 74, 0, 56, 82 }, { 0, 60, 60, 89 } };
            // Steps 9 to 13 show five growing impact frames, each offset so the effect stays
            // centred.
            final int idx = Math.min(MainCanvas.step, 13) - 9;
            Renderer.drawEffectFrame(22, x + 120 - 4 + frameX[idx], y + 160 + 4 + frameY[idx], impactRects[idx], 36, (byte)0, 5);
        }
        if (++MainCanvas.step >= 20) {
            setState((byte)1);
        }
    }

    /**
     * Stores the text and box style and opens the story state with an empty window.
     */
    static void startStory(final String text, final int boxType) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        MainCanvas.storyText = text;
        MainCanvas.storyScroll = 0;
        MainCanvas.storyCharCount = 0;
        MainCanvas.boxStyle = boxType;
        setState((byte)14);
    }

    /**
     * Draws the revealed part of the window in rows of 8 characters, 18 px apart, above y. For
     * example, with scroll 0 and count 12, the rows are 0-8 and 8-12. The loop runs once even when
     * nothing is revealed yet.
     */
    public void drawStoryText(final int x, final int y) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        this.drawBox(x, y - 1, MainCanvas.boxStyle);
        int i = MainCanvas.storyScroll;
        int j = 0;
        int min;
        do {
            min = Math.min(i + 8, MainCanvas.storyCharCount);
            Renderer.drawText((byte)4, MainCanvas.storyText.substring(i, min), x + 40, y - 18 + j * 18 - 1, 36, 16777215, 100);
            i = min;
            ++j;
        } while (min < MainCanvas.storyCharCount);
        // reveal one more character per frame, up to two lines of text
        if (MainCanvas.storyCharCount < Math.min(MainCanvas.storyScroll + 16, MainCanvas.storyText.length())) {
            ++MainCanvas.storyCharCount;
        }
    }

    public void drawBox(final int x, final int y, final int style) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        // A 37 px filled bar with a one-pixel outline, drawn at depth 100 so it stays above
        // lower-depth layers.
        Renderer.drawRect((byte)1, x, y, 240, 37, true, 36, 11626764, 100);
        Renderer.drawRect((byte)1, x, y, 239, 36, false, 36, 16773995, 100);
    }

    /**
     * Two bars shrink from 110 px at step 0 to 0 at step 11, top and bottom, over the world.
     */
    private void drawWipeOut() {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        if (MainCanvas.step < 12) {
            Renderer.drawRect((byte)1, 0, 0, 240, 10 * (11 - MainCanvas.step), true, 20, 0, 1000);
            Renderer.drawRect((byte)1, 0, 0, 239, 10 * (11 - MainCanvas.step) - 1, false, 20, 16777215, 1000);
            Renderer.drawRect((byte)1, 0, 320 - 10 * (11 - MainCanvas.step), 240, 10 * (11 - MainCanvas.step), true, 20, 0, 1000);
            Renderer.drawRect((byte)1, 0, 320 - 10 * (11 - MainCanvas.step), 239, 10 * (11 - MainCanvas.step) - 1, false, 20, 16777215, 1000);
        }
        else {
            setState((byte)7);
            // setState zeroes step, and the -1 here, followed by the increment below, leaves the
            // game state starting at step 0.
            MainCanvas.step = -1;
        }
        ++MainCanvas.step;
    }

    /**
     * Bars grow from 0 to 110 px over twelve frames. The screen then switches to character select
     * and the world is started.
     */
    private void drawWipeIn() {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return;}
        if (MainCanvas.step < 12) {
            Renderer.drawRect((byte)1, 0, 0, 240, 10 * MainCanvas.step, true, 20, 0, 1000);
            Renderer.drawRect((byte)1, 0, 0, 239, 10 * MainCanvas.step - 1, false, 20, 16777215, 1000);
            Renderer.drawRect((byte)1, 0, 320 - 10 * MainCanvas.step, 240, 10 * MainCanvas.step, true, 20, 0, 1000);
            Renderer.drawRect((byte)1, 0, 320 - 10 * MainCanvas.step, 239, 10 * MainCanvas.step - 1, false, 20, 16777215, 1000);
            ++MainCanvas.step;
        }
        else {
            setState((byte)12);
            this.world.startGame();
        }
    }

    public void onIdle() {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
    }

    /**
     * Asks the sound question on a black screen, with labels in the bottom corners beside the left
     * soft key (yes) and the right soft key (no).
     */
    private void drawSoundPrompt() {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        this.drawBackground(0);
        Renderer.drawText((byte)4, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 269, 17, 16777215, 10);
        Renderer.drawText((byte)4, "\u662f", 10, 314, 36, 16777215, 10);
        Renderer.drawText((byte)4, "\u5426", 230, 314, 40, 16777215, 10);
    }

    private void drawLoading() {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        // Intro stages 0, 1 and 2 run at steps 1, 10 and 15. At step 20 the game starts and
        // nothing is drawn that frame.
        switch (MainCanvas.step) {
            case 1: {
                this.world.playIntro(0);
                break;
            }
            case 10: {
                this.world.playIntro(1);
                break;
            }
            case 15: {
                this.world.playIntro(2);
                break;
            }
            case 20: {
                setState((byte)7);
                return;
            }
        }
        this.drawBackground(0);
        // The bar grows 4 px per step, reaching 76 px at step 19, inside the outline.
        Renderer.drawRect((byte)1, 80 + Layout.originX, 295 + Layout.originY, MainCanvas.step * 4, 3, true, 20, 15442758, 0);
        Renderer.drawRect((byte)1, 80 + Layout.originX, 295 + Layout.originY, 79, 2, false, 20, 7749120, 0);
        ++MainCanvas.step;
    }

    private void drawWinScreen(final int x, final int y) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        // The queue is sorted only on the first frame, and step is set to 1 so that this does not
        // repeat.
        if (MainCanvas.step == 0) {
            Renderer.sortQueue();
            MainCanvas.step = 1;
        }
        this.drawDialogBackground(x, y, 0);
        Renderer.drawText((byte)4, "\u606d\u559c\u6311\u6218\u6210\u529f!", x + 120, y + 160, 17, 16711680, 1);
        this.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de", x, y, 3000);
    }

    private void drawLoseScreen(final int x, final int y) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        // The same first-frame step as drawWinScreen.
        if (MainCanvas.step == 0) {
            Renderer.sortQueue();
            MainCanvas.step = 1;
        }
        this.drawDialogBackground(x, y, 0);
        Renderer.drawText((byte)4, "\u6311\u6218\u5931\u8d25", x + 120, y + 160, 17, 16711680, 1);
        this.drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de", x, y, 3000);
    }

    public void showNotify() {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return;}
        // Held keys are cleared because releases that happen while the canvas is hidden are not
        // delivered.
        MainCanvas.keysHeld = 0;
        Options.stopLoop();
    }

    public void hideNotify() {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        MainCanvas.keysHeld = 0;
        Options.stopLoop();
        // Saves the real state only on the first hide, so a second hide does not store 50 as the
        // state to return to.
        if (!this.wasCallPaused) {
            this.stateBeforeCall = MainCanvas.currentState;
        }
        this.wasCallPaused = true;
        MainCanvas.currentState = 50;
    }

    // maps a key code to its bit in keysHeld
    public static int keyToFlag(final int keyCode) {
        if (MainCanvas.guardSeed14 != Guard.guardSeeds[14]) {return 0;}
        // Each mapped key gets its own bit: fire is 64 and the right soft key is 32. Unmapped
        // codes give 0, so pressing or releasing them leaves keysHeld unchanged.
        switch (keyCode) {
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 8;
            }
            case -6: {
                return 16;
            }
            case -5: {
                return 64;
            }
            case -7: {
                return 32;
            }
            case 48: {
                return 128;
            }
            case 49: {
                return 256;
            }
            case 50: {
                return 512;
            }
            case 51: {
                return 1024;
            }
            case 52: {
                return 2048;
            }
            case 53: {
                return 4096;
            }
            case 54: {
                return 8192;
            }
            case 55: {
                return 16384;
            }
            case 56: {
                return 32768;
            }
            case 57: {
                return 65536;
            }
            default: {
                return 0;
            }
        }
    }

    public static boolean isKeyHeld(final int keyCode) {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return false;}
        // Unmapped keys report not held.
        return (MainCanvas.keysHeld & keyToFlag(keyCode)) != 0x0;
    }

    public static void pressKey(final int keyCode) {
        if (MainCanvas.guardSeed17 != Guard.guardSeeds[17]) {return;}
        MainCanvas.keysHeld |= keyToFlag(keyCode);
    }

    public static void releaseKey(final int keyCode) {
        if (MainCanvas.guardSeed16 != Guard.guardSeeds[16]) {return;}
        MainCanvas.keysHeld &= ~keyToFlag(keyCode);
    }

    private void drawSoftKeys(final String leftText, final String rightText, final int ox, final int oy, final int depth) {
        if (MainCanvas.guardSeed15 != Guard.guardSeeds[15]) {return;}
        // Anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit 3 px
        // above the bottom, 2 px in from each side.
        Renderer.drawText((byte)4, leftText, ox + 2, oy + 320 - 3, 36, 16777215, depth);
        Renderer.drawText((byte)4, rightText, ox + 240 - 2, oy + 320 - 3, 40, 16777215, depth);
    }

}
