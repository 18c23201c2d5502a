/**
 * The game's static tables. Sprite and animation groups are filled by BattleScreen2's loaders;
 * the battle, name and quest tables come from data 3 (see load).
 */
public final class GameData {

    // Map sprite groups: images, module rectangles {sx, sy, w, h}, frames of parts, and
    // sequences of {frame, ticks}. A group is null until loaded.
    static com.a.a.d.i[] spriteImages = new com.a.a.d.i[200];
    static short[][][] spriteModules = new short[200][][];
    static short[][][][] spriteFrames = new short[200][][][];
    static short[][][][] animations = new short[200][][][];
    // Battle and effect groups: sequences of {frame, ticks}, indexed by group (stage id or effect).
    static short[][][][] animSequences = new short[200][][][];

    static short[][][] layerAnimStates = new short[3][][];
    static short[] cutsceneAnim = new short[5];

    static byte mainQuestStep;
    static byte[] sideQuests;
    static String[][] questNames;
    static String[] speakerNames;

    static byte[] levelBounds;
    static byte[][] tierThresholds;
    static byte[][] dropGroups;
    static short[] itemPrices;
    static byte[] rawBytesA;
    static String[] heroNames;
    static String[] itemNamePrefixes;
    static String[] itemNameSuffixes;

    /**
     * Reads data 3 after its 2-byte header, in file order; the battle tables and the map's names
     * go to BattleScreen2.
     */
    static void load(BattleScreen2 g) {
        byte[] data = g.loadData(3);
        g.readPos = 2;
        levelBounds = g.readByteArray(data);
        tierThresholds = g.readByteMatrix(data);
        dropGroups = g.readByteMatrix(data);
        itemPrices = g.readShortArrayLE(data);
        rawBytesA = g.readByteArray(data);
        BattleScreen2.baseStatRanges = g.readByte3D(data);
        heroNames = g.readStringArray(data);
        itemNamePrefixes = g.readStringArray(data);
        itemNameSuffixes = g.readStringArray(data);
        BattleScreen2.monNames = g.readStringArray(data);
        speakerNames = g.readStringArray(data);
        questNames = g.readStringMatrix(data);
        g.areaNames = g.readStringArray(data);
        g.cellPositions = g.readByteMatrix(data);
        sideQuests = g.readByteArray(data);
        mainQuestStep = 0;
    }

    /**
     * Starts a sequence: frame 0, its ticks, and the draw flag (1 mirrors). Only [0..2] are
     * written, so the cutscene's tile position in [3] and [4] stays.
     */
    static void initAnimation(short[] state, short[][] sequence, int mode) {
        state[0] = 0;
        state[1] = sequence[0][1];
        state[2] = (short) mode;
    }

    /**
     * One tick, the same rule as FrameAnimation.nextFrame: when the ticks run out the next frame
     * starts, and the sequence loops. The entity row is not changed.
     */
    static void advanceAnimation(short[] state, short[][] sequence, byte[] entity) {
        if (state[1] <= 0) {
            state[0]++;
            if (state[0] >= sequence.length) {
                state[0] = 0;
            }
            state[1] = sequence[state[0]][1];
        }
        state[1]--;
    }

    /**
     * The frame of effect group 84's sequence icon at the animation clock tick, looping over the
     * sequence's summed ticks.
     */
    static int frameValue(int tick, int icon) {
        short[][] sequence = animSequences[84][icon];
        int total = 0;
        for (int i = 0; i < sequence.length; i++) {
            total += sequence[i][1] + 1;
        }
        int t = tick % total;
        for (int i = 0; i < sequence.length; i++) {
            t -= sequence[i][1] + 1;
            if (t < 0) {
                return sequence[i][0];
            }
        }
        return sequence[0][0];
    }
}
