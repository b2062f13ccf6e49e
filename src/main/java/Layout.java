/**
 * Screen and stage geometry. The stage is the whole 240 px screen, with no camera, and standing
 * feet sit on groundY - 45.
 */
public class Layout {
    static int originX = 0;
    static int originY = 0;
    static int screenWidth = MainCanvas.SCREEN_WIDTH;
    static int stageLeft = 0;
    static int stageWidth = MainCanvas.SCREEN_WIDTH;
    static int groundY = MainCanvas.SCREEN_HEIGHT;
    static int hudTop = 0;
    // written by SpriteActor when a special starts and when a guard breaks
    int hudStyle;
    int chargeHint;
}
