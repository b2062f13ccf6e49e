/**
 * The integrity values that MainCanvas (guardSeed14 to guardSeed17) and SpriteActor (stampZero to
 * stampSeven) compare with before doing anything.
 */
public class Guard {
    static int[] guardSeeds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25379, 64235, 6347, 12325 };
    static int[] checks = new int[] { 33273, 47537, 19537, 15399, 12325, 16331, 12247, 10287 };
}
