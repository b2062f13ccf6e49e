/*
 * Paints a single frame into the shared image and reads single pixels back to check the draw
 * queue, anchors and mirroring. It also checks the box overlap test and the held-key bitmask that
 * screens read input from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The draw queue, boxes and held keys that every screen rests on. */
public class RendererTest extends GameTest {

    private static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, leaving 24-bit RGB.
        return rgb[0] & 0xFFFFFF;
    }

    // State 3 draws nothing of its own, so a frame draws just what a test queued.
    @Test
    public void queueDrawsByDepthAndEqualDepthsInQueuedOrder() {
        state(3);
        Renderer.drawRect((byte)1, 0, 0, 10, 10, true, 20, 0xFF0000, 5);
        Renderer.drawRect((byte)1, 0, 0, 10, 10, true, 20, 0x0000FF, 5);
        // The green rect is queued last but stays hidden, so depth 1 is drawn under depth 5; of
        // the two depth-5 rects, the later, blue one ends on top.
        Renderer.drawRect((byte)1, 0, 0, 10, 10, true, 20, 0x00FF00, 1);
        frames(1);
        assertEquals(0x0000FF, pixel(5, 5));
        assertEquals(0, Renderer.queueCount);
    }

    @Test
    public void shapesHonourBottomRightAndRegionsMirror() {
        state(3);
        // A black background at depth 0 lies under everything else.
        Renderer.drawRect((byte)1, 0, 0, 240, 320, true, 20, 0, 0);
        // Anchor 40 is BOTTOM|RIGHT, so the rect covers 40..49 on both axes: (45,45) is white and
        // (55,55) stays black.
        Renderer.drawRect((byte)1, 50, 50, 10, 10, true, 40, 0xFFFFFF, 1);
        // Anchor 36 is BOTTOM|LEFT, giving x 100..109 and y 40..49.
        Renderer.drawShape((byte)2, 100, 50, 10, 10, 0, 360, true, 36, 0xFFFFFF, 1);
        // /120.png is a red pixel beside a blue one
        Renderer.drawRegion(120, 0, 100, 0, 0, 2, 1, 20, (byte)0, 1);
        // Flag 1 mirrors the region horizontally, which puts the blue pixel at x 0.
        Renderer.drawRegion(120, 0, 110, 0, 0, 2, 1, 20, (byte)1, 1);
        frames(1);
        assertEquals(0xFFFFFF, pixel(45, 45));
        assertEquals(0, pixel(55, 55));
        assertEquals(0xFFFFFF, pixel(105, 45));
        assertEquals(0, pixel(105, 55));
        assertEquals(0xFF0000, pixel(0, 100));
        assertEquals(0x0000FF, pixel(0, 110));
    }

    @Test
    public void boxesStandOnTheirBottomEdge() {
        // y is the bottom edge, so a box spans y-h to y: 91 with height 5 covers 86..91 and meets
        // 90..100, while 90 only touches it.
        assertTrue(Renderer.overlaps(0, 100, 10, 10, 5, 95, 10, 10));
        assertTrue(Renderer.overlaps(0, 100, 10, 10, 0, 91, 10, 5));
        assertFalse("only touching from above", Renderer.overlaps(0, 100, 10, 10, 0, 90, 10, 5));
        assertFalse("only touching at the side", Renderer.overlaps(0, 100, 10, 10, 10, 100, 10, 10));
    }

    @Test
    public void keysStayHeldUntilReleasedOrHidden() {
        final int[] codes = { -1, -2, -3, -4, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
        int all = 0;
        for (int i = 0; i < codes.length; ++i) {
            final int bit = MainCanvas.keyToFlag(codes[i]);
            // Each of the 17 codes gets a single bit of its own, and 35 gets none.
            assertEquals(1, Integer.bitCount(bit));
            assertEquals("a bit of its own", 0, all & bit);
            all |= bit;
        }
        assertEquals(0, MainCanvas.keyToFlag(35));
        MainCanvas.pressKey(-1);
        MainCanvas.pressKey(53);
        MainCanvas.releaseKey(-1);
        assertFalse(MainCanvas.isKeyHeld(-1));
        assertTrue(MainCanvas.isKeyHeld(53));
        // showNotify clears every held key.
        canvas.showNotify();
        assertFalse(MainCanvas.isKeyHeld(53));
    }
}
