/*
 * Collects draw calls in parallel arrays indexed by entry number, so a frame is drawn in depth
 * order rather than call order. Every public draw method ends in queue, which fills the next slot
 * and writes that slot's index into drawQueue. sortQueue hands the ordering to MainCanvas, and
 * drawQueued then draws one entry by index. queueCount is reset outside this class, as the tests
 * do. Images are loaded on first use and kept for the rest of the run.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue. Draw calls are queued with a depth during a frame, and MainCanvas sorts them
 * and draws them at its end. Entry kinds: 0 an image region, 1 a rectangle, 2 an arc, 4 text.
 */
public class Renderer {
    /**
     * All the per-entry arrays share this size.
     */
    static final int QUEUE_SIZE = 256;
    /**
     * Sorting reorders these indices while the data arrays stay where queue wrote them.
     */
    static int[] drawQueue = new int[QUEUE_SIZE];
    static int[] depths = new int[QUEUE_SIZE];
    static int queueCount;
    private static byte[] kinds = new byte[QUEUE_SIZE];
    private static Object[] items = new Object[QUEUE_SIZE];
    // per entry: x, y, w, h, a, b, c, anchor, color. a and b are the source corner of an image
    // region or the angles of an arc; c is an image's transform or a shape's fill flag.
    private static int[][] values = new int[QUEUE_SIZE][9];
    /**
     * Indexed by picture id, so ids run from 0 to 127.
     */
    private static Image[] images = new Image[128];

    private static void queue(final byte kind, final Object item, final int x, final int y, final int w, final int h, final int a, final int b, final int c, final int anchor, final int color, final int depth) {
        // Slots and their int[9] rows are reused every frame and overwritten in place.
        final int k = queueCount++;
        kinds[k] = kind;
        items[k] = item;
        final int[] v = values[k];
        v[0] = x;
        v[1] = y;
        v[2] = w;
        v[3] = h;
        v[4] = a;
        v[5] = b;
        v[6] = c;
        v[7] = anchor;
        v[8] = color;
        depths[k] = depth;
        // drawQueue starts as the identity, so an unsorted queue draws in call order.
        drawQueue[k] = k;
    }

    // pictures are /<id>.png, each loaded once
    private static Image image(final int id) {
        // An IOException becomes a RuntimeException naming the path.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("/" + id + ".png: " + e);
            }
        }
        return images[id];
    }

    static void drawSprite(final int id, final int x, final int y, final int anchor, final byte transform, final int depth) {
        final Image img = image(id);
        // A whole image uses its own width and height, with the source corner at 0, 0.
        queue((byte)0, img, x, y, img.getWidth(), img.getHeight(), 0, 0, transform, anchor, 0, depth);
    }

    static void drawRegion(final int id, final int x, final int y, final int sx, final int sy, final int w, final int h, final int anchor, final byte transform, final int depth) {
        queue((byte)0, image(id), x, y, w, h, sx, sy, transform, anchor, 0, depth);
    }

    static void drawFrame(final int id, final int x, final int y, final int sx, final int sy, final int w, final int h, final int anchor, final byte transform, final int depth) {
        drawRegion(id, x, y, sx, sy, w, h, anchor, transform, depth);
    }

    static void drawFrame(final int id, final int x, final int y, final short[] rect, final int anchor, final byte transform, final int depth) {
        // The region's x, y, width and height come from the first four elements of rect.
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    static void drawFrame(final int id, final int x, final int y, final byte[] rect, final int anchor, final byte transform, final int depth) {
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    static void drawFrame(final int id, final int x, final int y, final int[] rect, final int anchor, final byte transform, final int depth) {
        drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    static void drawEffectFrame(final int id, final int x, final int y, final byte[] rect, final int anchor, final byte transform, final int depth) {
        drawFrame(id, x, y, rect, anchor, transform, depth);
    }

    static void drawRect(final byte kind, final int x, final int y, final int w, final int h, final boolean fill, final int anchor, final int color, final int depth) {
        // Kind 1 draws a rectangle and kind 2 an arc in drawQueued, and drawRect passes angles of
        // 0.
        drawShape(kind, x, y, w, h, 0, 0, fill, anchor, color, depth);
    }

    static void drawShape(final byte kind, final int x, final int y, final int w, final int h, final boolean fill, final int anchor, final int color, final int depth) {
        drawShape(kind, x, y, w, h, 0, 0, fill, anchor, color, depth);
    }

    static void drawShape(final byte kind, final int x, final int y, final int w, final int h, final int startAngle, final int arcAngle, final boolean fill, final int anchor, final int color, final int depth) {
        // The fill flag is stored as 1 or 0 in slot c.
        queue(kind, null, x, y, w, h, startAngle, arcAngle, fill ? 1 : 0, anchor, color, depth);
    }

    static void drawText(final byte kind, final String s, final int x, final int y, final int anchor, final int color, final int depth) {
        // A text entry keeps its string in items and uses only position, anchor and colour.
        queue(kind, s, x, y, 0, 0, 0, 0, 0, anchor, color, depth);
    }

    static void drawQueued(final Graphics g, final int k) {
        final int[] v = values[k];
        // Colour is set for every kind, but image regions ignore it.
        g.setColor(v[8]);
        switch (kinds[k]) {
            case 0: {
                // Only bit 0 of the transform is read, and any odd value mirrors the region.
                g.drawRegion((Image)items[k], v[4], v[5], v[2], v[3], (v[6] & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, v[0], v[1], v[7]);
                break;
            }
            case 4: {
                g.drawString((String)items[k], v[0], v[1], v[7]);
                break;
            }
            default: {
                // Shapes take no anchor in MIDP, so RIGHT and BOTTOM move the corner here.
                final int x = (v[7] & Graphics.RIGHT) != 0 ? v[0] - v[2] : v[0];
                final int y = (v[7] & Graphics.BOTTOM) != 0 ? v[1] - v[3] : v[1];
                if (kinds[k] == 1 && v[6] != 0) {
                    g.fillRect(x, y, v[2], v[3]);
                }
                else if (kinds[k] == 1) {
                    g.drawRect(x, y, v[2], v[3]);
                }
                else if (v[6] != 0) {
                    g.fillArc(x, y, v[2], v[3], v[4], v[5]);
                }
                else {
                    g.drawArc(x, y, v[2], v[3], v[4], v[5]);
                }
            }
        }
    }

    // Boxes have y at their bottom edge and reach up by their height, like posY and the hit,
    // hurt and reach tables.
    static boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // The comparisons are strict, so boxes that only share an edge do not overlap: x1 0 with
        // w1 10 does not touch x2 10.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
    }

    static int toUnsigned(final byte b) {
        // Gives the byte's value from 0 to 255, so -1 becomes 255.
        return b & 0xFF;
    }

    static void sortQueue() {
        MainCanvas.instance.sortDrawQueue();
    }

    static void playSound(final int n) {
        Options.playSound(n);
    }
}
