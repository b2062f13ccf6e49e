/*
 * Starts the game once through MicroEmulator's headless launcher, waits for its canvas, pauses it,
 * and keeps the canvas and a 240x320 off-screen image in static fields that every subclass shares.
 * Tests then drive the game themselves: each frames call paints into that image, press sends a key
 * down and up, and state forces a screen directly.
 */
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator's headless launcher, once, and lets the tests paint
 * its canvas frame by frame instead of the frame loop.
 */
public abstract class GameTest {
    static MainCanvas canvas;
    static Image screen;
    static byte launchState;

    @Before
    public void launch() throws Exception {
        if (GameMIDlet.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
            while (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null) {
                Thread.sleep(20);
            }
            // The quit test nulls the instance, so launch() can run again; canvas is set by then,
            // so launchState keeps what the first launch opened on.
            if (canvas == null) {
                launchState = MainCanvas.currentState;
            }
            GameMIDlet.instance.pauseApp();
            Thread.sleep(300);
            canvas = MainCanvas.instance;
            screen = Image.createImage(240, 320);
        }
        // Static game state survives between tests, so sound and held keys are reset before each
        // one.
        Options.soundOn = false;
        MainCanvas.keysHeld = 0;
    }

    static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            canvas.paint(screen.getGraphics());
        }
    }

    static void press(final int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void state(final int state) {
        MainCanvas.setState((byte)state);
    }

    static void assertState(final int expected) {
        org.junit.Assert.assertEquals(expected, MainCanvas.currentState);
    }
}
