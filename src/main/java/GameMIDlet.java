/*
 * Starts the game on the first startApp by making one MainCanvas, showing it, and starting a
 * thread that repaints it and then sleeps 100 ms. The static instance field ends that thread,
 * because run loops only while instance is this MIDlet. pauseApp and startApp switch the canvas's
 * paused flag, which skips counting and painting without stopping the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: one MainCanvas and the frame loop that paints it about ten times a second.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    static int frameCount;
    static int tick;
    static GameMIDlet instance;
    MainCanvas canvas;

    protected void startApp() {
        // startApp is called again on every resume, and this check keeps a resume from making a
        // second canvas and thread.
        if (this.canvas == null) {
            instance = this;
            this.canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this).start();
        }
        this.canvas.paused = false;
    }

    protected void pauseApp() {
        this.canvas.paused = true;
    }

    protected void destroyApp(final boolean unconditional) {
        // ends the frame loop
        instance = null;
    }

    static void quitApp() {
        final GameMIDlet midlet = instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void run() {
        while (instance == this) {
            if (!this.canvas.paused) {
                ++frameCount;
                ++tick;
                this.canvas.repaint();
                // serviceRepaints waits for the paint to finish, so a frame never overlaps the
                // next one.
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
