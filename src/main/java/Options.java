import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound: one looping track at a time and short effects, each from /<n>.wav.
 */
public class Options {
    static boolean soundOn;
    private static Player track;

    // starts sound n looping in place of the current track
    static void playLoop(final int n) {
        stopLoop();
        if (soundOn) {
            track = play(n, -1);
        }
    }

    static void stopLoop() {
        if (track != null) {
            track.close();
            track = null;
        }
    }

    static void playSound(final int n) {
        if (soundOn) {
            play(n, 1);
        }
    }

    private static Player play(final int n, final int loops) {
        try {
            final Player player = Manager.createPlayer(Options.class.getResourceAsStream("/" + n + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            // With no sound device the player throws, and the game goes on silent.
            return null;
        }
    }
}
