/*
 * Runs the overworld. For the current mapId it loads entity tables, tile layers, roaming monsters
 * and byte-coded event scripts from game data and saved records. Each frame, update() finishes the
 * hero's step, runs routes and scripts through updateHeroMovement, moves scripted and wandering
 * objects and monsters, and performs a pending map switch. drawScene paints the layers in depth
 * order around the hero and then the overlays, and handleKeyPress turns keys into moves,
 * interactions and menu answers. The static sceneState, shared by all three, gates what may happen
 * in a frame, and mapFlags, mapStates and scriptProgress carry per-map state between visits and
 * into saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;


public final class MapScene {
    private static com.a.a.d.h screenGraphics;
    /**
     * Scene mode read by update, drawScene and handleKeyPress. 0 lets the hero roam and monsters
     * chase, and 6 runs a map switch on the next update. In 10 handleKeyPress drops every key
     * while a script drives the scene, and 16 and 20 show the save and heal prompts and freeze
     * update(). Script ops set values such as 1, 2, 11, 19 and 21 while they wait for the player.
     */
    static byte sceneState;
    private static Painter painter;
    /**
     * Tile image set of the current map, taken from mapImages[mapId]. reloadMapData picks its
     * module files by it, and updateAreaTheme picks its theme by it.
     */
    byte mapDataId;
    /**
     * Map size in 16-pixel tiles, read from the map's .mid file; mapPixelWidth and mapPixelHeight
     * hold the same sizes shifted left by 4.
     */
    private short mapWidth;
    private short mapHeight;
    private short scrollTileX;
    private short scrollTileY;
    /**
     * Screen offset added to map pixel coordinates when drawing. It is positive only when a map no
     * larger than the 240x320 screen is centred; otherwise it is 0 or negative.
     */
    int cameraX;
    int cameraY;
    /**
     * Repetitions already made for the current (direction, count) pair of script op 12.
     */
    private byte loopCount;
    /**
     * Hero frame drawn while a step runs: heroFrameBase plus the step's offset from animSteps, set
     * in update().
     */
    private byte heroFrame;
    /**
     * Row picked by the last interaction: an objects row in sceneState 2, a doors row while a
     * chest opens, and a warpPoints row when sceneState is 5.
     */
    private byte interactTarget;
    /**
     * Pixels added to the hero on every frame of the current step; update() also scrolls the
     * camera by them while the hero is inside the scroll limits.
     */
    private byte moveDeltaX;
    private byte moveDeltaY;
    private short mapPixelHeight;
    /**
     * Texts of the map; objects column 5 is a 1-based index into this list, so 0 means the object
     * has no text.
     */
    private String[] elementNames;
    private int scriptCount;
    private short hintHeroX;
    /**
     * Warp rows: [0],[1] tile, [2] direction 1 to 4 that triggers it, [3] target warp index or -1
     * to go back to the previous map, [4] target map, and [5]. When [5] is 1 the warp fires on
     * walking onto the tile; when it is 0 it fires when the hero stands on it and pushes against
     * the map edge.
     */
    byte[][] warpPoints;
    private String[] npcNames;
    private byte textCount;
    /**
     * Action code for applyDirectionAction: 1 to 4 walk up, down, left or right, 5 or -53
     * interacts, and -48 deactivates the game. It also indexes pushOffsets and cornerRules, and
     * while a menu is open it keeps the last key.
     */
    private byte pendingDir;
    /**
     * Byte offset of the current pair inside script op 12; it steps by 2.
     */
    private byte stateCounter;
    private short mapPixelWidth;
    /**
     * Tile cell under test, written by applyDirectionAction and queryTile and compared by
     * findTileIndex against every row.
     */
    private byte tileCellX;
    private byte tileCellY;
    /**
     * Body of each script of the map. It is null when the script's saved position is already at or
     * past its length, and the interpreter then skips it.
     */
    byte[][] scriptBytes;
    /**
     * Current op offset per script. It is the same array object as scriptProgress[mapId], so
     * advancing a script also updates what saveGame stores.
     */
    private short[] scriptPos;
    private byte scriptTemp;
    private byte scriptIndex;
    /**
     * Frames left for op 68's wait.
     */
    private byte waitFrames;
    private byte spriteId;
    /**
     * Frame of the chest-opening animation in updateEntity, advanced on every second frameTick up
     * to 6.
     */
    private byte chestFrame;
    private com.a.a.d.i imgLoading; // 地图切换时的载入画面
    /**
     * Scratch value of the running op: the text offset for op 8, the entity id for ops 14, 33 and
     * 64, and a done marker for op 36. resetScript zeroes it.
     */
    private byte scriptArg;
    private short hintHeroY;
    /**
     * Hero pixel range inside which update() scrolls the camera with each step. loadMapData sets
     * it to 112 up to width-128 on x, and 152 up to height-168 on y.
     */
    private short scrollLimitX;
    private short scrollLimitXMax;
    private short scrollLimitY;
    private short scrollLimitYMax;
    /**
     * Set while script op 46 keeps the hero on the mount. Ops 6 and 37 do not fire during it, and
     * a map switch clears it.
     */
    private boolean forcedRide;
    /**
     * Chest rows: [0],[1] tile, [2] state (1 closed, 2 opening, -1 opened) and [3],[4] the reward
     * passed to addReward.
     */
    byte[][] doors;
    /**
     * Entity tables of the three layers: objects 0, triggers 1, npcs 2. Columns are [0],[1] tile,
     * [2] sprite group, [3] 2 for extra resources, [4] visibility (1 or 2 drawn, 1 or 3 solid),
     * [5] 1-based text index, [6] push or icon counter, [7] animation index (its sign picks the
     * mode), [8] behaviour and [9] 1 when the row is saved.
     */
    byte[][] objects;
    byte[][] triggers;
    byte[][] npcs;
    /**
     * One row per objects row: {direction 0 to 3, frame within the tile step (100 when idle, above
     * 100 counting down as a pause), frames per tile}.
     */
    private byte[][] moverState;
    /**
     * One row per objects row. For path movers it holds pairs {direction 0 to 3, tiles} that
     * advanceMover consumes; for behaviour 5 it holds the rectangle {minX, minY, maxX, maxY} of
     * the random walk. It is null when the object has no path.
     */
    private byte[][] moverPath;
    // Top two bits select the entity table, the low six bits the row in it.
    private byte[] tileInfo;
    /**
     * Full-screen animation started by op 62. It is drawn while effectState is not -1, and
     * handleKeyPress ends it.
     */
    private FrameAnimation pendingEffect;
    private byte effectLevel;
    /**
     * Transition shape chosen by op 31, 0 to 7, as drawn at the end of drawScene.
     */
    private byte fadeType;
    /**
     * Six shorts per spawn point: [0] state (0 wandering, above 0 alerted, -1 removed), [1],[2]
     * pixel position, [3],[4] wander target (-1 for none) and [5] alert icon counter.
     */
    private short[] monsters;
    /**
     * Spawn tile pairs of the map; monster n in monsters (offset 6n) belongs to pair n (offset
     * 2n).
     */
    private byte[] spawnPoints;
    /**
     * Offset into monsters of the monster drawn with group 93. If that monster starts a fight, it
     * sets bossBattle.
     */
    private byte bossMonsterSlot;
    private int lastScreenX;
    /**
     * [0] and [1] bound the enemy levels, and from [2] on the entries are the enemy ids drawn for
     * random battles on this map.
     */
    byte[] monsterPool;
    private int lastScreenY;
    private int offsetX = 0;
    private byte hintState = -1;
    public byte[] returnPoint = new byte[3];
    /**
     * When 0 or above, handleKeyPress sends confirm keys to the three menu actions and other keys
     * to menu navigation.
     */
    byte menuMode = -1;
    /**
     * Map and warp the hero last left through a warp; a warp whose target is -1 uses them to go
     * back, and they are saved with the hero record.
     */
    private byte prevMapId = -1;
    /**
     * Frames in the current step. The hero moves while moveStep is below this, and moveStep 100
     * marks that no step is running.
     */
    private byte moveSteps = 4;
    private byte moveStep = 100;
    /**
     * Hero movement mode indexing animSteps, moveOffsets and animBaseFrames: 0 walking, 1 pushing,
     * 3 riding. Row 2 of those tables drives the walk of objects.
     */
    private byte sceneType = 0;
    private boolean heroVisible = true;
    byte mapId = 0;
    private byte scriptContinue = 0;
    /**
     * Saved entity bytes per map id, for 76 maps. saveMapState fills an entry, and the
     * constructor, loadMapTables and saveGame move entries to and from records 10 and up.
     * readEntryTable and readByteTable use an entry when mapFlags marks that map as saved.
     */
    private byte[][] mapStates = new byte[76][];
    private com.a.a.d.i[] imgUI = new com.a.a.d.i[3];
    private byte targetMapId = 0;
    private byte targetWarpIndex = 0;
    /**
     * -2 when the coming switch uses a warp (interactTarget); -1 when startMap has set targetMapId
     * and the arrival position.
     */
    private byte switchMode = -2;
    /**
     * One flag per script index, 1 once a waiting op has run its one-time setup. resetScript
     * clears it, and every map switch replaces the array.
     */
    private byte[] scriptStarted = new byte[16];
    /**
     * sceneState kept by op 68 and restored when its wait ends; op 2 also writes 1 here.
     */
    private byte savedState = 0;
    /**
     * Lets op 56 pass once per map visit; the map switch resets it to 0.
     */
    private byte eventLatch = 0;
    /**
     * Eight countdown timers for op 73; each frame the op runs, it decrements its timer, floored
     * at 0.
     */
    private short[] scriptTimers = new short[8];
    private byte heroCostume = 0;
    private short frameTick = 0;
    /**
     * Zone of zoneBounds the hero is in on map 65 (-1 for none). zoneStep counts frames spent
     * there, up to 5, for the marker animation.
     */
    private byte zoneIndex = -1;
    private byte zoneStep = -1;
    /**
     * Rectangles {x1, y1, x2, y2} in screen tiles for map 65, tested against (hero pixel + camera)
     * / 16, so they follow the screen rather than the map.
     */
    private byte[][] zoneBounds = new byte[][] {
            { 6, 16, 10, 18 },
            { 6, 8, 9, 11 },
            { 1, 12, 4, 14 },
            { 11, 11, 13, 13 },
            { 6, 2, 9, 3 } };
    short itemIndex = -1;
    String npcName = null;
    /**
     * Price shown in the heal prompt; op 66 recomputes it from the party before sceneState 20.
     */
    private short healCost = 500;
    /**
     * Frame count of the op 64 move animation, -1 when none runs. drawScene adds one per frame;
     * the op moves the animation at 9 and finishes at 16.
     */
    private byte cutsceneStep = -1;
    /**
     * Standing frame indexed by hero direction 1 to 4, or by a mover's 0-based direction plus one.
     * Left and right share frame 13, and left is drawn mirrored.
     */
    private final byte[] standFrames = new byte[] { 0, 14, 12, 13, 13 };
    /**
     * First riding frame per hero direction; drawHero adds 0 or 1 to alternate between two frames.
     */
    private final byte[] faceFrames = new byte[] { 0, 0, 2, 4, 6 };
    /**
     * FrameAnimation instances started by op 54. drawScene draws them, steps them and removes each
     * one once it is finished.
     */
    private Vector effects = new Vector();
    /**
     * Set by op 69 to stop moves and the soft-key menus in handleKeyPress.
     */
    private boolean menuBlocked = false;
    private byte walkPhase = 0; // 走动换步时在两组帧之间交替
    /**
     * Makes a corner slide in applyDirectionAction wait for one blocked attempt before it starts.
     */
    private byte blockedCount = 0;
    /**
     * Outcome of the last move attempt: -1 free, 6 solid, otherwise a blocking code. Op 38 swaps
     * its axis preference when this is not -1.
     */
    private byte lastMoveResult = 0;
    /**
     * Rows {image index, source x, source y, width, height} for tile pieces, read by reloadMapData
     * and used by drawSpriteList.
     */
    short[][] moduleFrames = null;
    /**
     * Triples {tile x, tile y, code} from the map file. groundLayer is drawn under all entities,
     * and overLayer above most of them.
     */
    private short[] groundLayer = null;
    private short[] overLayer = null;
    /**
     * One value per tile: -1 when walkable, otherwise the collision code (the file value shifted
     * right by 3).
     */
    private short[][] walkGrid = null;
    com.a.a.d.i[] moduleImages = null;
    /**
     * Tile image set per map id, read from block 15.
     */
    private byte[] mapImages = null;
    /**
     * Objects row the hero rides along during op 23. advanceMover sets it back to -1 when that
     * object's path ends, and that ends the op's wait.
     */
    private byte pathTarget = -1;
    /**
     * Set by op 52: 0 none, 1 black bands grow, 2 bands shrink and then switch off, 3 full cover
     * drawn late, 4 full cover drawn before the objects.
     */
    private byte screenCoverMode = 0;
    /**
     * Counts from 8 down to 0, once per frame in drawScene; at -1 the fade is over and sceneState
     * returns to 0.
     */
    private byte fadeCounter = -1;
    /**
     * Progress through pathLists[pathIndex]: the row and the column of the next point. Column 0 of
     * a row holds its map id, and pathIndex is -1 when no route runs.
     */
    private byte pathRow = 0;
    private byte pathCol = 0;
    private byte pathIndex = -1;
    /**
     * One row per tier: {wander radius, alert range, chase range, chase step}. loadMonsters picks
     * the tier by comparing the lead hero's stats[17] with the map's level range.
     */
    private byte[][] monsterTierTable = new byte[][] { { 30, 33, 70, 1 }, { 33, 35, 70, 3 },
            { 25, 50, 70, 4 } };
    public boolean bossBattle = false;
    private byte monsterRange = 24;
    private byte alertRange = 33;
    private byte chaseRange = 70;
    private byte chaseStep = 3;
    /**
     * Spawn index of the last monster that chased the hero; clearMonsterTarget removes that
     * monster.
     */
    private byte monsterHitIndex = -1;
    private byte monsterTier = 1;
    /**
     * -1 when no op 62 effect is shown, 0 while one is. handleKeyPress uses it to find the sprite
     * group 94 + effectState to unload.
     */
    private byte effectState = -1;
    /**
     * Frames before monsters act again; showMessage sets 50 and op 68 sets 20, and update() counts
     * it down while no dialog is open.
     */
    byte idleTimer = 50;
    BattleScreen2 game;
    /**
     * Tables from data block 12: frame offsets per mode step, base frames per mode and direction,
     * pixel deltas per mode and direction, tile deltas per 0-based direction, corner-slide probes,
     * and push offsets per direction.
     */
    private byte[][] animSteps;
    private byte[][] animBaseFrames;
    private byte[][][] moveOffsets;
    private byte[] dirDx;
    private byte[] dirDy;
    private byte[][] cornerRules;
    private byte[][] pushOffsets;
    /**
     * Map loaded before the current one, -1 at start, so loadMapData reloads tile images only when
     * the image set changes.
     */
    private byte lastMapId;
    /**
     * Saved script positions per map, 78 rows, stored in record 3. A row is null until that map's
     * scripts are first loaded without saved state.
     */
    private short[][] scriptProgress;
    int heroPixelX;
    int heroPixelY;
    /**
     * 1 up, 2 down, 3 left, 4 right; heroDirection - 1 indexes dirDx, dirDy and animBaseFrames.
     */
    private byte heroDirection;
    private byte heroFrameBase;
    private byte prevWarpIndex;
    private byte extraState;
    /**
     * Bits set by op 63. Bit 0, with costume 0, enables riding on key '9' and its HUD icon.
     */
    private byte unlockFlags;
    /**
     * Two shorts per map. [2m] above 0 means saved entity state exists in mapStates; [2m+1] has
     * bit i set once script i of map m has finished.
     */
    private short[] mapFlags;
    /**
     * 1 for maps whose mapStates entry has not yet been written to its record; saveGame writes
     * those and clears the mark.
     */
    private byte[] dirtyMaps;
    /**
     * PNG ids per image set that reloadMapData loads; -1 entries leave the image slot null.
     */
    private byte[][] moduleImageIds;
    /**
     * Routes for startPath: pathLists[p][row] = {map id, x0, y0, x1, y1, ...} in tiles, one row
     * per map crossed.
     */
    private byte[][][] pathLists;

    /**
     * Reads the static tables from block 12, then the hero record 2. If its first byte is -1 there
     * is no save, so a default record and an empty script-progress table are written first. The
     * hero fields are read in the order saveGame writes them, and maps marked dirty get their
     * saved entity bytes. The current map is then built in the order tables, layers, monsters,
     * scripts, texts, which the map switch in update() repeats.
     */
    public MapScene(BattleScreen2 instance) {
        game = instance;
        byte[] record = game.loadData(12);
        // Block 12 starts with a 2-byte header before the tables.
        game.readPos = 2;
        animSteps = game.readByteMatrix(record);
        animBaseFrames = game.readByteMatrix(record);
        moveOffsets = game.readByte3D(record);
        dirDx = game.readByteArray(record);
        dirDy = game.readByteArray(record);
        cornerRules = game.readByteMatrix(record);
        pushOffsets = game.readByteMatrix(record);
        lastMapId = -1;
        game.accessRecord(2, null, 0);
        byte[] heroRecord = game.accessRecord(2, null, 1);
        // The defaults, in read order, are map 34, tile (2,4), direction 2, frame base 6, previous
        // map 1 and warp 0, gold 0 as a four-byte int, 30, 5, return tile -1,-1, 0, costume 0,
        // story flags 63, unlock flags 0 and party mode 0.
        if (heroRecord[0] == -1) {
            heroRecord = new byte[30];
            game.readPos = 0;
            game.writeByte(heroRecord, 34);
            game.writeByte(heroRecord, 2);
            game.writeByte(heroRecord, 4);
            game.writeByte(heroRecord, 2);
            game.writeByte(heroRecord, 6);
            game.writeByte(heroRecord, 1);
            game.writeByte(heroRecord, 0);
            game.writeInt(heroRecord, 0);
            game.writeByte(heroRecord, 30);
            game.writeByte(heroRecord, 5);
            game.writeByte(heroRecord, -1);
            game.writeByte(heroRecord, -1);
            game.writeByte(heroRecord, 0);
            game.writeByte(heroRecord, 0);
            game.writeByte(heroRecord, 63);
            game.writeByte(heroRecord, 0);
            game.writeByte(heroRecord, 0);
            game.accessRecord(2, heroRecord, 2);
            scriptProgress = new short[78][];
            game.accessRecord(3, packShortArrays(scriptProgress), 2);
        } else
            scriptProgress = readScriptProgress();
        game.readPos = 0;
        mapId = game.readByte(heroRecord);
        // The record stores tiles, so shifting by 4 gives pixels: tile 2 becomes x 32.
        heroPixelX = game.readByte(heroRecord) << 4;
        heroPixelY = game.readByte(heroRecord) << 4;
        heroDirection = game.readByte(heroRecord);
        heroFrameBase = game.readByte(heroRecord);
        prevMapId = game.readByte(heroRecord);
        prevWarpIndex = game.readByte(heroRecord);
        // resetFrame needs heroDirection, read just above, to pick the base frame for the facing.
        resetFrame();
        game.gold = game.readInt(heroRecord);
        game.maxTurns = game.readByte(heroRecord);
        game.captureLimit = game.readByte(heroRecord);
        returnPoint[1] = game.readByte(heroRecord);
        returnPoint[2] = game.readByte(heroRecord);
        extraState = game.readByte(heroRecord);
        heroCostume = game.readByte(heroRecord);
        game.storyFlags = game.readByte(heroRecord);
        unlockFlags = game.readByte(heroRecord);
        game.partyMode = game.readByte(heroRecord);
        // Record 8 holds the mapFlags shorts, two per map.
        mapFlags = game.readShortArray(game.accessRecord(8, null, 1));
        dirtyMaps = game.accessRecord(1, null, 1);
        // Preloads the saved bytes of every map marked dirty, because saveGame writes mapStates[i]
        // for exactly those maps.
        for (int i = 0; i < dirtyMaps.length; ++i)
            if (dirtyMaps[i] == 1 && mapStates[i] == null)
                mapStates[i] = game.accessRecord(i + 10, null, 1);
        // loadMapTables resets readPos and dataPos and builds the entity tables that initLayers
        // and the switch code read; mapFlags and mapStates must already be loaded for it.
        loadMapTables();
        // Block 15 gives the image set per map, the PNG ids per image set and the route lists for
        // startPath.
        record = game.loadData(15);
        game.readPos = 2;
        mapImages = game.readByteArray(record);
        moduleImageIds = game.readByteMatrix(record);
        pathLists = game.readByte3D(record);
        loadMapData();
        initLayers();
        loadMonsters();
        loadScripts();
        loadMapTexts();
        imgUI[0] = game.canvas.loadImage("/data/ui/left.png");
        imgUI[1] = game.canvas.loadImage("/data/ui/right.png");
        imgUI[2] = game.canvas.loadImage("/jian.png");
    }

    /**
     * Reads a count-prefixed list of length-prefixed rows. For a saved map the rows come from
     * mapStates[mapId] at dataPos, continuing after the rows readEntryTable took; otherwise they
     * come from the map data at readPos. Doors must therefore be read before warpPoints, the order
     * saveMapState writes them.
     */
    private byte[][] readByteTable(byte[] data) {
        byte[][] ret;
        if (mapFlags[mapId << 1] > 0) {
            byte[] saved = mapStates[mapId];
            ret = new byte[saved[game.dataPos++]][];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = new byte[saved[game.dataPos++]];
                for (int j = 0; j < ret[i].length; j++)
                    ret[i][j] = saved[game.dataPos++];
            }
        } else {
            ret = new byte[data[game.readPos++]][];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = new byte[data[game.readPos++]];
                for (int j = 0; j < ret[i].length; j++)
                    ret[i][j] = data[game.readPos++];
            }
        }
        return ret;
    }

    /**
     * Allows a 48 px margin so sprites straddling the edge still draw, and leaves the position in
     * lastScreenX/lastScreenY. Tile (2,3) with camera (−16,0) gives (16,48).
     */
    private boolean isOnScreen(byte[] obj) {
        lastScreenX = cameraX + (obj[0] << 4);
        lastScreenY = cameraY + (obj[1] << 4);
        return lastScreenX >= -48 && lastScreenX < 288 && lastScreenY >= -48 && lastScreenY < 368;
    }

    /**
     * Confirm keys are 53 (the '5' key) and the negative codes -5 and -6; -6 also opens the game
     * menu when the hero is free to move.
     */
    private static boolean isConfirmKey(int key) {
        return key == -6 || key == 53 || key == -5;
    }

    /**
     * True when the hero's y is below a point one tile above the entity row. For an entity on row
     * 5 the threshold is 64, so a hero at y 80 counts as below and drawScene draws the entity
     * before the hero.
     */
    private boolean isBelow(byte[] e) {
        return heroPixelY > (e[1] << 4) - 16;
    }

    /**
     * Horizontal centre of a tile on screen, the x anchor for sprites.
     */
    private int screenX(int tileX) {
        return cameraX + (tileX << 4) + 8;
    }

    /**
     * Complement of isBelow: these entities are drawn after the hero so they can cover it.
     */
    private boolean isAbove(byte[] e) {
        return heroPixelY <= (e[1] << 4) - 16;
    }

    /**
     * Ends an op. It clears the op's scratch values and start flag and returns the scene to mode
     * 0. Setting scriptContinue makes the do-while in updateHeroMovement run the script's next op
     * in the same frame.
     */
    private void resetScript(int idx) {
        scriptArg = 0;
        textCount = 0;
        scriptStarted[idx] = 0;
        scriptContinue = 1;
        sceneState = 0;
    }

    /**
     * Resolves a 0-based script entity id through tileInfo. For example, byte -126 is 130
     * unsigned, which gives kind 2 and row 2, so npcs[2]. Kind 3 yields null.
     */
    private byte[] getTable(int idx) {
        int kind = (tileInfo[idx] & 255) >> 6;
        int index = tileInfo[idx] & 63;
        return kind == 0 ? objects[index] : (kind == 1 ? triggers[index] : (kind == 2 ? npcs[index] : null));
    }

    /**
     * Row part only. Callers that use it to index objects do so whatever kind the entry names.
     */
    private byte tableIndex(int idx) {
        return (byte) (tileInfo[idx] & 63);
    }

    /**
     * Advances an object one frame along its moverPath pairs {direction, tiles}. moverState[1]
     * counts frames up to moverState[2]; when a tile ends (or at once when the object is idle at
     * 100), the pair's count drops by one, the tile coordinate moves by dirDx/dirDy and the frame
     * count restarts at 0. The coordinate thus jumps at the start of a step, and walkOffsetX/Y
     * draw the slide from the old tile. Returns the remaining path, or null once it ends.
     */
    private byte[] advanceMover(int idx) {
        if (moverPath[idx] != null) {
            if (moverState[idx][1] != 100)
                moverState[idx][1]++;
            // Trace: path {1, 2} at 4 frames per tile moves one tile on the first call (count 1),
            // one more four frames later (count 0), and ends four frames after that when the count
            // reaches -1.
            if (moverState[idx][1] >= moverState[idx][2]) {
                moverState[idx][1] = 100;
                moverPath[idx][1]--;
                if (moverPath[idx][1] < 0) {
                    // A path of one pair (two bytes) ends here and also releases a hero riding it.
                    // Longer paths drop their first pair, and the next count is decremented
                    // because this frame already starts one of its tiles.
                    if (moverPath[idx].length < 4) {
                        moverPath[idx] = null;
                        moverState[idx][1] = 100;
                        if (pathTarget != -1) {
                            pathTarget = -1;
                            sceneState = 0;
                        }
                        return moverPath[idx];
                    }
                    byte[] next = new byte[moverPath[idx].length - 2];
                    System.arraycopy(moverPath[idx], 2, next, 0, next.length);
                    moverPath[idx] = next;
                    moverPath[idx][1]--;
                }
                moverState[idx][1] = 0;
                moverState[idx][0] = moverPath[idx][0];
                objects[idx][0] += dirDx[moverPath[idx][0]];
                objects[idx][1] += dirDy[moverPath[idx][0]];
            }
        }
        return moverPath[idx];
    }

    /**
     * Turns the hero without moving: a one-frame step with zero deltas, so moveStep reaches
     * moveSteps on the next update and movement input is accepted again.
     */
    private void setDirection(int dir) {
        heroDirection = (byte) dir;
        resetFrame();
        moveSteps = 1;
        moveStep = 0;
        moveDeltaX = 0;
        moveDeltaY = 0;
    }

    /**
     * Starts a step of mode anim in the current direction. It lasts animSteps[anim].length frames
     * and moves moveOffsets[anim][heroDirection] pixels per frame.
     */
    private void setAnim(int anim) {
        moveStep = 0;
        sceneType = (byte) anim;
        moveSteps = (byte) animSteps[anim].length;
        moveDeltaX = moveOffsets[sceneType][heroDirection][0];
        moveDeltaY = moveOffsets[sceneType][heroDirection][1];
        resetFrame();
    }

    private int screenY(int tileY) {
        return cameraY + (tileY << 4) + 16;
    }

    /**
     * Switches between walking (0) and riding (3), loading sprite group 5 for riding and unloading
     * it for walking. The hero snaps to its tile, and moveStep is set to 100 after setAnim, so the
     * mode changes without a step being walked.
     */
    private void enterScene(int type) {
        if (type == 3) {
            game.loadIndexedResource(5);
        } else if (type == 0) {
            BattleScreen2.unloadMapSprite(5);
        }
        snapToTile();
        setAnim(type);
        sceneState = 0;
        moveStep = 100;
    }

    private static boolean isCancelKey(int key) {
        return key == -7;
    }

    /**
     * Starts route path at its first row, column 1, because column 0 holds the row's map id.
     */
    private void startPath(int path) {
        pathIndex = (byte) path;
        pathRow = 0;
        pathCol = 1;
    }

    /**
     * Searches from the last row to the first, so of two rows on the same cell the higher index is
     * returned; -1 when no row matches or entries is empty.
     */
    private byte findTileIndex(byte[][] entries) {
        int idx;
        for (idx = (byte) (entries.length - 1); idx >= 0; idx--, idx = (byte) idx) {
            if (entries[idx][0] == tileCellX && entries[idx][1] == tileCellY)
                return (byte) idx;
        }
        return -1;
    }

    /**
     * Fail path of the check ops 18, 40, 44 and 50. The current script restarts at 0, and when
     * offset is 0 or more, script number offset moves 3 bytes forward.
     */
    private void branchScript(int idx, byte offset) {
        if (offset >= 0)
            scriptPos[offset] += 3;
        scriptPos[idx] = 0;
        sceneState = 0;
    }

    private void drawFrameAt(int group, int frame, int x, int y, int flags) {
        game.drawAnimFrame(
                screenGraphics,
                GameData.spriteImages[group],
                GameData.spriteModules[group],
                GameData.spriteFrames[group],
                frame, x, y, flags);
    }

    /**
     * Draws a chest by its state: -1 with frame 2, 1 with frame 0, and 2 playing animation 100,
     * row 2. After 6 opening frames it grants the reward stored in doors[interactTarget]. If
     * addReward returns 1 the chest becomes opened (-1); otherwise it closes again (1) and can be
     * opened anew. Either way the scene returns to mode 0.
     */
    private void updateEntity(int idx, byte[][] entries) {
        switch (entries[idx][2]) {
            case -1:
                drawFrameAt(100, 2, screenX(entries[idx][0]), screenY(entries[idx][1]), 0);
                break;
            case 1:
                drawFrameAt(100, 0, screenX(entries[idx][0]), screenY(entries[idx][1]), 0);
                break;
            case 2:
                drawFrameAt(100, GameData.animations[100][2][chestFrame][0], screenX(entries[idx][0]),
                        screenY(entries[idx][1]), 0);
                // The frame advances on even ticks only, so the six frames last about twelve
                // draws.
                if (frameTick % 2 == 0)
                    chestFrame++;
                if (chestFrame >= 6) {
                    chestFrame = 0;
                    if (game.addReward(doors[interactTarget][3], doors[interactTarget][4]) == 1)
                        entries[idx][2] = -1;
                    else
                        entries[idx][2] = 1;
                    sceneState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a visible entity (column 4 is 1 or 2) that is on screen, choosing the way by behaviour
     * column 8. Behaviours 0 and 3 are still sprites, 1 can be pushed, 2 and 5 walk with
     * directional frames, and 4 walks while playing its own animation. Afterwards its animation
     * advances, so entities that were not drawn keep their frame.
     */
    private void drawEntity(int idx, byte[][] entries, int layer) {
        int mirror = 1;
        if (isOnScreen(entries[idx]) && (entries[idx][4] == 1 || entries[idx][4] == 2)) {
            switch (entries[idx][8]) {
                case 0:
                    drawEntitySprite(idx, entries, layer);
                    break;
                case 1: {
                    // A pushable object at rest is drawn on its tile.
                    if (entries[idx][6] == 0) {
                        this.spriteId = entries[idx][2];
                        drawFrameAt(this.spriteId,
                                GameData.animations[this.spriteId][Math.abs(entries[idx][7])][GameData.layerAnimStates[layer][idx][0]][0],
                                screenX(entries[idx][0]), screenY(entries[idx][1]),
                                GameData.layerAnimStates[layer][idx][2]);
                        break;
                    }
                    // While column 6 counts, the object is drawn next to the hero at
                    // pushOffsets[pendingDir]. The counter wraps to 0 after moveSteps frames,
                    // which ends the push display and releases op 6.
                    this.spriteId = entries[idx][2];
                    short frame = GameData.animations[this.spriteId][Math.abs(entries[idx][7])][GameData.layerAnimStates[layer][idx][0]][0];
                    int baseX = heroPixelX + cameraX + 8;
                    int x = pushOffsets[pendingDir][0] + baseX;
                    int baseY = heroPixelY + cameraY + 16;
                    drawFrameAt(this.spriteId, frame, x, pushOffsets[pendingDir][1] + baseY,
                            GameData.layerAnimStates[layer][idx][2]);
                    entries[idx][6]++;
                    if (entries[idx][6] >= moveSteps)
                        entries[idx][6] = 0;
                    break;
                }
                case 2:
                case 5: {
                    // Idle or pausing mover (step 100, or above 100 during a wander pause):
                    // standing frame of its 0-based direction, mirrored for direction 2.
                    if (moverState[idx][1] >= 100) {
                        this.spriteId = entries[idx][2];
                        drawFrameAt(this.spriteId, standFrames[moverState[idx][0] + 1],
                                screenX(entries[idx][0]), screenY(entries[idx][1]),
                                (moverState[idx][0] != 2) ? 0 : mirror);
                        break;
                    }
                    byte slot = entries[idx][2];
                    byte dir = moverState[idx][0];
                    byte step = moverState[idx][1];
                    // Walking frame: the direction's base frame plus the step's offset in
                    // animSteps row 2, drawn at the new tile minus the slide still left.
                    byte frameIdx = step == 100 ? 0 : step;
                    int frameBase = animBaseFrames[2][dir] + animSteps[2][frameIdx];
                    int px = screenX(entries[idx][0]);
                    int x = walkOffsetX(moverState[idx][0], moverState[idx][1], moverState[idx][2]) + px;
                    int py = screenY(entries[idx][1]);
                    drawFrameAt(slot, frameBase, x,
                            walkOffsetY(moverState[idx][0], moverState[idx][1], moverState[idx][2]) + py,
                            (moverState[idx][0] != 2) ? 0 : mirror);
                    break;
                }
                case 3:
                    drawEntitySprite(idx, entries, layer);
                    break;
                case 4: {
                    this.spriteId = entries[idx][2];
                    short frame = GameData.animations[this.spriteId][Math.abs(entries[idx][7])][GameData.layerAnimStates[layer][idx][0]][0];
                    int px = screenX(entries[idx][0]);
                    int x = walkOffsetX(moverState[idx][0], moverState[idx][1], moverState[idx][2]) + px;
                    int py = screenY(entries[idx][1]);
                    drawFrameAt(this.spriteId, frame, x,
                            walkOffsetY(moverState[idx][0], moverState[idx][1], moverState[idx][2]) + py,
                            GameData.layerAnimStates[layer][idx][2]);
                    break;
                }
                default:
                    break;
            }
            GameData.advanceAnimation(GameData.layerAnimStates[layer][idx],
                    GameData.animations[entries[idx][2]][Math.abs(entries[idx][7])], entries[idx]);
        }
    }

    /**
     * Writes every row whose column 9 is 1, with no count or length. readEntryTable finds them
     * again by the same flag and by the row lengths in the map data. Write exceptions are caught
     * and dropped.
     */
    private static void writeFlaggedEntries(ByteArrayOutputStream stream, byte[][] entries) {
        int idx = 0;
        try {
            for (; idx < entries.length; idx++) {
                if (entries[idx][9] == 1) {
                    stream.write(entries[idx]);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws layer triples {tile x, tile y, code}. A negative code is skipped; code >> 3 selects
     * the moduleFrames row, code & 7 is the transform passed to drawRegion, and an odd code & 3
     * swaps width and height for the visibility test. Example: code 26 gives row 3 and transform
     * 2. The y position is the tile's bottom edge minus offsetY, and frames wholly outside clipW x
     * clipH are skipped.
     */
    private void drawSpriteList(short[] positions, com.a.a.d.i[] images, int offsetX, int offsetY,
            short[][] frames, com.a.a.d.h graphics, int clipW, int clipH, boolean clear) {
        int adjY = offsetY - 16;
        if (clear) {
            graphics.p(0, 0, clipW, clipH);
            graphics.setColor(0);
            graphics.o(0, 0, clipW, clipH);
        }
        for (int k = 0; k < positions.length; k += 3) {
            if (positions[k + 2] >= 0) {
                int frameIdx = positions[k + 2] >> 3;
                int orient = positions[k + 2] & 3;
                int dx = (positions[k] << 4) - offsetX;
                int dy = (positions[k + 1] << 4) - adjY;
                short w;
                short h;
                if (orient % 2 == 1) {
                    w = frames[frameIdx][4];
                    h = frames[frameIdx][3];
                } else {
                    w = frames[frameIdx][3];
                    h = frames[frameIdx][4];
                }
                if (w + dx >= 0 && dx <= clipW && dy >= 0 && dy - h <= clipH) {
                    game.drawRegion(images[frames[frameIdx][0]], frames[frameIdx][1], frames[frameIdx][2],
                            frames[frameIdx][3], frames[frameIdx][4], dx, dy, 36,
                            positions[k + 2] & 7, graphics);
                }
            }
        }
    }

    /**
     * Allocates one 3-short animation state per row of the layer. For each drawn row (column 4 is
     * 1 or 2) it loads the sprite group, as an extra resource when column 3 is 2, and starts
     * animation |column 7|, in mode 1 when column 7 is negative.
     */
    private void initLayerFrames(byte[][] entries, int layer) {
        int[] dims = new int[] { entries.length, 3 };
        GameData.layerAnimStates[layer] = (short[][]) Array.newInstance(short.class, dims);
        if (entries != null) {
            for (int idx = entries.length - 1; idx >= 0; idx--) {
                if (entries[idx][4] == 1 || entries[idx][4] == 2) {
                    if (entries[idx][3] == 2)
                        game.loadExtraResource(entries[idx][2]);
                    else
                        game.loadIndexedResource(entries[idx][2]);
                    int mode = (entries[idx][7] >= 0) ? 0 : 1;
                    GameData.initAnimation(GameData.layerAnimStates[layer][idx],
                            GameData.animations[entries[idx][2]][Math.abs(entries[idx][7])], mode);
                }
            }
        }
    }

    /**
     * Layout: a count byte, then per array a length byte (0 for null) and each short as low byte
     * then high byte. Example: {{5, 300}, null} becomes 2, 2, 5, 0, 44, 1, 0. Counts and lengths
     * keep only their low 8 bits, and an empty array reads back as null.
     */
    private static byte[] packShortArrays(short[][] arrays) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(arrays.length);
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i] == null) {
                stream.write(0);
            } else {
                stream.write(arrays[i].length);
                for (int j = 0; j < arrays[i].length; j++) {
                    stream.write(arrays[i][j] & 255);
                    stream.write(arrays[i][j] >> 8 & 255);
                }
            }
        }
        return stream.toByteArray();
    }

    /**
     * Only during a map switch (sceneState 6): stores stage 0 to 8 and flushes the screen, so the
     * loading bars move between load steps. drawScene places the bars at stage * 20 px, 160 at
     * stage 8.
     */
    private void updateLoadProgress(int value) {
        if (sceneState == 6) {
            game.canvas.loadProgress = (byte) value;
            game.canvas.flushScreen();
        }
    }

    /**
     * Still sprite at its tile with the current animation frame and flags; rows whose column 4 is
     * 4 are not drawn.
     */
    private void drawEntitySprite(int idx, byte[][] entries, int layer) {
        if (entries[idx][4] != 4) {
            spriteId = entries[idx][2];
            drawFrameAt(spriteId,
                    GameData.animations[spriteId][Math.abs(entries[idx][7])][GameData.layerAnimStates[layer][idx][0]][0],
                    screenX(entries[idx][0]), screenY(entries[idx][1]), GameData.layerAnimStates[layer][idx][2]);
        }
    }

    /**
     * A count byte, then per row a length byte and the row's bytes, the layout readByteTable
     * reads; values above 255 keep only their low 8 bits.
     */
    private static void writeByteArrays(ByteArrayOutputStream stream, byte[][] arrays) {
        try {
            stream.write(arrays.length);
            for (int i = 0; i < arrays.length; i++) {
                stream.write(arrays[i].length);
                stream.write(arrays[i]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs an active startPath route, then every map script. A route first puts the hero on the
     * mount, then moves it toward the next point. Scripts are byte-coded: byte 0 is the op and the
     * later bytes are its arguments. An op either waits, leaving scriptContinue at 0 so it runs
     * again next frame, or finishes through resetScript and lets the next op run at once.
     */
    private void updateHeroMovement() {
        if (pathIndex >= 0 && sceneState == 0) {
            if (sceneType == 0) {
                enterScene(3);
            } else if (sceneType == 3) {
                byte[][] path = pathLists[pathIndex];
                int targetX = path[pathRow][pathCol] << 4;
                int targetY = path[pathRow][pathCol + 1] << 4;
                int step = 8;
                int dx = targetX - heroPixelX;
                int dy = targetY - heroPixelY;
                // Up to 8 px per axis each frame, 6 when both gaps are 8 or more. Example: hero
                // (32,0) and point (80,48) have equal gaps of 48, so the step is 6, the hero goes
                // to (38,6) and faces down (2), because only a strictly larger horizontal gap
                // turns it sideways.
                if (Math.abs(dx) >= 8 && Math.abs(dy) >= 8)
                    step = 6;
                if (Math.abs(dx) >= step)
                    heroPixelX += dx / Math.abs(dx) * step;
                if (Math.abs(dy) >= step)
                    heroPixelY += dy / Math.abs(dy) * step;
                updateCamera();
                if ((((dy != 0) ? 1 : 0) | ((dx != 0) ? 1 : 0)) != 0 && Math.abs(dy) < Math.abs(dx)) {
                    if (dx > 0) {
                        heroDirection = 4;
                    } else {
                        heroDirection = 3;
                    }
                } else if (dy > 0) {
                    heroDirection = 2;
                } else {
                    heroDirection = 1;
                }

                // Within one step of the point the hero snaps onto it and takes the next pair. A
                // finished row moves to the next one; after the last row the hero walks again. A
                // row on another map starts a switch there at its first point, keeping the facing,
                // since startMap adds 1 back.
                if (Math.abs(heroPixelX - targetX) < step && Math.abs(heroPixelY - targetY) < step) {
                    heroPixelX = targetX;
                    heroPixelY = targetY;
                    pathCol += 2;
                    if (pathCol >= path[pathRow].length) {
                        pathCol = 1;
                        pathRow++;
                        if (pathRow >= path.length) {
                            pathIndex = -1;
                            updateCamera();
                            enterScene(0);
                        } else if (path[pathRow][0] != mapId)
                            startMap(path[pathRow][0], path[pathRow][pathCol],
                                    path[pathRow][pathCol + 1], heroDirection - 1);
                    }
                }
            }
        }
        // Every script of the map runs every frame in index order; a script whose bytes are null
        // or whose position is at or past its end is done.
        for (int idx = 0; idx < scriptCount; idx++) {
            if (scriptBytes[idx] != null && scriptPos[idx] < scriptBytes[idx].length) {
                do {
                    scriptContinue = 0;
                    // Reaching the end sets bit idx in the map's done mask mapFlags[2*mapId+1];
                    // loadScripts then puts the script past its end on later visits.
                    if (scriptPos[idx] >= scriptBytes[idx].length) {
                        mapFlags[(mapId << 1) + 1] |= 1 << idx;
                        break;
                    }
                    switch (scriptBytes[idx][scriptPos[idx]]) {
                        // Op -1, 4 bytes: sets a game flag once, then waits until pendingFlag and
                        // loaderDoneTicks are both negative.
                        case -1: {
                            if (scriptStarted[idx] == 0) {
                                game.setFlag(readScriptOp(idx, 2), readScriptOp(idx, 3));
                                scriptStarted[idx] = 1;
                            } else if (game.pendingFlag < 0 && game.loaderDoneTicks < 0) {
                                scriptPos[idx] += 4;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 1, 7 bytes: the four bytes become the object's moverPath, and for
                        // behaviour 5 they are its wander rectangle. Entity ids in ops are
                        // 1-based, hence the -1.
                        case 1: {
                            byte slot = tableIndex(readScriptOp(idx, 2) - 1);
                            byte[] mover = new byte[] { readScriptOp(idx, 3), readScriptOp(idx, 4),
                                    readScriptOp(idx, 5), readScriptOp(idx, 6) };
                            moverPath[slot] = mover;
                            scriptPos[idx] += 7;
                            resetScript(idx);
                            break;
                        }
                        // Op 2, 3 bytes: waits until the player interacts with the given object
                        // (sceneState 2) while its column 4 is not 0. It then advances without
                        // resetScript, so sceneState stays 2 and the next op runs in the same
                        // frame.
                        case 2: {
                            if (sceneState == 2) {
                                byte slot = tableIndex(readScriptOp(idx, 2) - 1);
                                if (interactTarget == slot && objects[slot][4] != 0) {
                                    scriptPos[idx] += 3;
                                    scriptContinue = 1;
                                    savedState = 1;
                                }
                            }
                            break;
                        }
                        // Op 3, 4 bytes: starts a pause of byte2 * byte3 through startPause, then
                        // waits until game.phase is back at -10.
                        case 3: {
                            if (scriptStarted[idx] == 0) {
                                scriptStarted[idx] = 1;
                                game.startPause(readScriptOp(idx, 2) * readScriptOp(idx, 3));
                            } else if (game.phase == -10) {
                                scriptPos[idx] += 4;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 4, 4 bytes: waits until script byte3 of map byte2 has finished, that
                        // is, until its bit in that map's done mask is set.
                        case 4: {
                            if ((mapFlags[(readScriptOp(idx, 2) << 1) + 1] & 1 << readScriptOp(idx, 3)) != 0) {
                                scriptPos[idx] += 4;
                                scriptContinue = 1;
                            }
                            break;
                        }
                        // Op 5, 3 bytes. Mode 1 continues when item 10 is missing; otherwise it
                        // marks this script done and parks it. Mode 2 opens the purchase menu in
                        // limit mode and continues. Mode 3 continues when item 10 is present and
                        // otherwise restarts the script.
                        case 5: {
                            byte mode = readScriptOp(idx, 2);
                            if (mode == 1) {
                                if (!game.battleSystem.hasItem(10)) {
                                    scriptPos[idx] += 3;
                                    resetScript(idx);
                                } else {
                                    mapFlags[(mapId << 1) + 1] |= 1 << idx;
                                    if (scriptProgress[mapId] != null)
                                        scriptProgress[mapId][idx] = 24224;
                                }
                            } else if (mode == 2) {
                                game.battleSystem.setMode(PurchaseMenu.MODE_LIMIT);
                                scriptPos[idx] += 3;
                                resetScript(idx);
                            } else if (mode == 3) {
                                if (game.battleSystem.hasItem(10)) {
                                    scriptPos[idx] += 3;
                                    resetScript(idx);
                                } else {
                                    scriptPos[idx] = 0;
                                    sceneState = 0;
                                }
                            }
                            break;
                        }
                        // Op 6, 5 bytes: waits until an entity stands on tile (byte3, byte4). Id 0
                        // is the hero, which must be exactly on the tile and not on a forced ride;
                        // for other ids, a pushable row must also have finished its push (column 6
                        // back to 0).
                        case 6: {
                            int entityId = readScriptOp(idx, 2);
                            if (entityId == 0) {
                                if (heroPixelX == readScriptOp(idx, 3) << 4
                                        && heroPixelY == readScriptOp(idx, 4) << 4
                                        && !forcedRide) {
                                    clearInputLock();
                                    scriptPos[idx] += 5;
                                    resetScript(idx);
                                }
                            } else {
                                entityId--;
                                byte[] entry = getTable(entityId);
                                if (entry[0] == readScriptOp(idx, 3) && entry[1] == readScriptOp(idx, 4)
                                        && (entry[8] != 1 || entry[6] == 0)) {
                                    scriptPos[idx] += 5;
                                    resetScript(idx);
                                }
                            }
                            break;
                        }
                        // Op 7: byte1 is three times the enemy count, followed by one triple per
                        // enemy. It fills enemyGroup, starts a scripted battle (battleType -1) and
                        // skips byte1 + 2 bytes without resetScript, so the script's next op runs
                        // on a later frame.
                        case 7: {
                            game.enemyCount = (byte) (readScriptOp(idx, 1) / 3);
                            int[] dims = new int[] { game.enemyCount, 3 };
                            game.enemyGroup = (byte[][]) Array.newInstance(byte.class, dims);
                            scriptTemp = 0;
                            while (scriptTemp < game.enemyCount) {
                                game.enemyGroup[scriptTemp][0] = readScriptOp(idx, scriptTemp * 3 + 2);
                                game.enemyGroup[scriptTemp][1] = readScriptOp(idx, scriptTemp * 3 + 3);
                                game.enemyGroup[scriptTemp][2] = readScriptOp(idx, scriptTemp * 3 + 4);
                                scriptTemp++;
                            }
                            scriptPos[idx] += readScriptOp(idx, 1) + 2;
                            game.battleType = -1;
                            game.startBattle();
                            break;
                        }
                        // Op 8, choices. byte1 is the number of entries; each entry has a length
                        // byte L followed by L two-byte characters, so scriptArg grows by 2L + 1.
                        // It opens the choice list in mode 11, with the first entry selected.
                        case 8: {
                            if (scriptStarted[idx] == 0) {
                                textCount = readScriptOp(idx, 1);
                                game.choiceTexts = new String[textCount];
                                for (int i = 0; i < textCount; i++) {
                                    game.choiceTexts[i] = BattleScreen2.decodeString(scriptBytes[idx],
                                            scriptPos[idx] + 2 + scriptArg + 1,
                                            readScriptOp(idx, scriptArg + 2));
                                    scriptArg += (readScriptOp(idx, scriptArg + 2) << 1) + 1;
                                }
                                game.actionIndex = 0;
                                game.actionType = 0;
                                scriptStarted[idx] = 1;
                                sceneState = 11;
                            } else if (game.actionType == 12) {
                                scriptArg += 2;
                                short value = (short) ((readScriptOp(idx, scriptArg + (game.actionIndex << 1)) & 0xFF) << 8
                                        | readScriptOp(idx, scriptArg + (game.actionIndex << 1) + 1) & 0xFF);
                                scriptPos[idx] = (short) (value + (scriptArg + (textCount << 1)) + scriptPos[idx]);
                                game.actionIndex = -1;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 9: grants a reward through addReward, waits in mode 11 until
                        // dialogState is 0, then skips byte1 + 2 bytes.
                        case 9: {
                            if (scriptStarted[idx] == 0) {
                                game.addReward(readScriptOp(idx, 2), readScriptOp(idx, 3));
                                scriptStarted[idx] = 1;
                                sceneState = 11;
                            } else if (game.dialogState == 0) {
                                scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 10, 4 bytes: marks script byte3 of map byte2 done and parks its saved
                        // position when that map already has a progress row.
                        case 10: {
                            scriptTemp = readScriptOp(idx, 2);
                            scriptIndex = readScriptOp(idx, 3);
                            mapFlags[(scriptTemp << 1) + 1] |= 1 << scriptIndex;
                            if (scriptProgress[scriptTemp] != null)
                                scriptProgress[scriptTemp][scriptIndex] = 24224;
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 11, 4 bytes: sets an object's text. byte3 is 0-based and column 5 is
                        // 1-based, so byte3 0 selects elementNames[0].
                        case 11: {
                            scriptTemp = (byte) (readScriptOp(idx, 2) - 1);
                            scriptIndex = (byte) (readScriptOp(idx, 3) + 1);
                            objects[tableIndex(scriptTemp)][5] = scriptIndex;
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 12 walks the hero through byte1 bytes of pairs {0-based direction,
                        // repeats}, holding mode 10. A move starts only when the previous step has
                        // finished. A pair's first repeat only turns the hero if it faces another
                        // way, because applyDirectionAction turns before it walks.
                        case 12: {
                            if (scriptStarted[idx] == 0) {
                                stateCounter = 0;
                                loopCount = 0;
                                scriptStarted[idx] = 1;
                            }
                            if (stateCounter < readScriptOp(idx, 1)) {
                                sceneState = 10;
                                if (moveStep >= moveSteps) {
                                    if (loopCount < readScriptOp(idx, stateCounter + 2 + 1)) {
                                        loopCount++;
                                        pendingDir = (byte) (readScriptOp(idx, stateCounter + 2) + 1);
                                        applyDirectionAction();
                                        // A move that enters a warp (sceneState 5) skips the rest
                                        // of the op without resetScript, so the switch can run.
                                        if (sceneState == 5)
                                            scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                    } else {
                                        stateCounter += 2;
                                        loopCount = 0;
                                    }
                                }
                            } else {
                                scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 14: speech headed by the name of entity byte2 (none for 0, and the
                        // name is cleared when it is the generic passerby label), with byte3
                        // characters starting at offset 4. It ends riding first, then waits until
                        // the message is closed (menuIndex -1). Its size is byte3*2 + 4: 5
                        // characters take 14 bytes.
                        case 14: {
                            if (scriptStarted[idx] == 0) {
                                if (sceneType == 3) {
                                    sceneType = 0;
                                    snapToTile();
                                }
                                scriptArg = readScriptOp(idx, 2);
                                if (scriptArg == 0) {
                                    game.title = null;
                                } else {
                                    game.title = npcNames[tableIndex(scriptArg - 1)];
                                    if (game.title.equals("路人"))
                                        game.title = null;
                                }
                                showMessage(BattleScreen2.decodeString(scriptBytes[idx], scriptPos[idx] + 4,
                                        readScriptOp(idx, 3)));
                                scriptStarted[idx] = 1;
                            } else if (game.menuIndex == -1) {
                                scriptPos[idx] += (readScriptOp(idx, 3) << 1) + 4;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 16, 3 bytes: finishes first, then opens shop byte2 - 1.
                        case 16: {
                            byte arg = readScriptOp(idx, 2);
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            game.openShop(arg - 1);
                            break;
                        }
                        // Op 18, 5 bytes: counts pets in slots below captureLimit that can act and
                        // whose stats[13] is at least byte3. It continues when the count reaches
                        // byte2, else calls branchScript with byte4.
                        case 18: {
                            int j = game.captureLimit - 1;
                            int count = 0;
                            for (; j >= 0; j--) {
                                if (game.allPets[j] != null && game.allPets[j].canAct()
                                        && game.allPets[j].stats[13] >= readScriptOp(idx, 3)) {
                                    count++;
                                    count = (byte) count;
                                }
                            }
                            if (count >= readScriptOp(idx, 2)) {
                                scriptPos[idx] += 5;
                                resetScript(idx);
                            } else
                                branchScript(idx, readScriptOp(idx, 4));
                            break;
                        }
                        // Op 19: restarts the script and returns to mode 0. scriptContinue stays
                        // 0, so no further op runs this frame.
                        case 19: {
                            scriptPos[idx] = 0;
                            sceneState = 0;
                            break;
                        }
                        // Op 21, 4 bytes: consume(byte2, byte3) on the game, then continue.
                        case 21: {
                            game.consume(readScriptOp(idx, 2), readScriptOp(idx, 3));
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 22: byte1 - 2 path bytes from offset 4 become the object's moverPath,
                        // and byte3 its frames per tile. The whole op takes byte1 + 2 bytes.
                        case 22: {
                            byte[] entry = new byte[readScriptOp(idx, 1) - 2];
                            byte slot = tableIndex(readScriptOp(idx, 2) - 1);
                            System.arraycopy(scriptBytes[idx], scriptPos[idx] + 4, entry, 0, entry.length);
                            moverPath[slot] = entry;
                            moverState[slot][2] = readScriptOp(idx, 3);
                            scriptPos[idx] += readScriptOp(idx, 1) + 2;
                            resetScript(idx);
                            break;
                        }
                        // Op 23: like op 22 with a mode byte, path bytes starting at offset 5.
                        // Mode 0 makes the hero ride the object (pathTarget), ends riding mode and
                        // waits in mode 10 until advanceMover finishes the path; other modes only
                        // start the path.
                        case 23: {
                            if (scriptStarted[idx] == 0) {
                                byte[] path = new byte[readScriptOp(idx, 1) - 3];
                                byte mode = readScriptOp(idx, 2);
                                pathTarget = tableIndex(readScriptOp(idx, 3) - 1);
                                System.arraycopy(scriptBytes[idx], scriptPos[idx] + 5, path, 0, path.length);
                                moverPath[pathTarget] = path;
                                moverState[pathTarget][2] = readScriptOp(idx, 4);
                                if (mode == 0) {
                                    scriptStarted[idx] = 1;
                                    sceneState = 10;
                                    if (sceneType == 3) {
                                        snapToTile();
                                        sceneType = 0;
                                    }
                                } else {
                                    pathTarget = -1;
                                    scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                    resetScript(idx);
                                }
                            } else if (pathTarget == -1) {
                                scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 24, 4 bytes: sets bit byte2 of storyFlags to byte3.
                        case 24: {
                            game.storyFlags = BattleScreen2.setBitOf(game.storyFlags, readScriptOp(idx, 2),
                                    readScriptOp(idx, 3));
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 25 pans the camera toward the view centred on the hero (id 0) or on
                        // an entity. Each frame it moves by radius 4, 8 or 16 (byte3 picks one)
                        // per axis, and it finishes when both gaps are below the radius. Example:
                        // gap dx -30 at radius 8 moves cameraX by -8 this frame.
                        case 25: {
                            int entityId = readScriptOp(idx, 2);
                            byte speedIndex = readScriptOp(idx, 3);
                            byte radius = (new byte[] { 4, 8, 16 })[speedIndex];
                            byte targetX;
                            byte targetY;
                            if (entityId == 0) {
                                targetX = (byte) (heroPixelX / 16);
                                targetY = (byte) (heroPixelY / 16);
                            } else {
                                entityId--;
                                byte[] entry = getTable(entityId);
                                targetX = entry[0];
                                targetY = entry[1];
                            }
                            sceneState = 10;
                            int dx = centerOffset(targetX, mapWidth, 15, 8, 240) - cameraX;
                            int dy = centerOffset(targetY, mapHeight, 20, 10, 320) - cameraY;
                            if (Math.abs(dy) < radius && Math.abs(dx) < radius) {
                                scriptPos[idx] += 4;
                                resetScript(idx);
                            } else {
                                if (Math.abs(dx) >= radius) {
                                    cameraX = dx / Math.abs(dx) * radius + cameraX;
                                }
                                if (Math.abs(dy) >= radius) {
                                    cameraY = dy / Math.abs(dy) * radius + cameraY;
                                }
                            }
                            break;
                        }
                        // Op 27, 4 bytes: waits until the hero is within byte3 pixels on both axes
                        // of the object's drawn position, slide offset included.
                        case 27: {
                            byte slot = tableIndex(readScriptOp(idx, 2) - 1);
                            int baseX = (objects[slot][0] << 4)
                                    + walkOffsetX(moverState[slot][0], moverState[slot][1], moverState[slot][2]);
                            int baseY = objects[slot][1] << 4;
                            if (isInRange(baseX,
                                    walkOffsetY(moverState[slot][0], moverState[slot][1], moverState[slot][2])
                                            + baseY,
                                    heroPixelX, heroPixelY, readScriptOp(idx, 3))) {
                                scriptPos[idx] += 4;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 29: shows text in a dialog. Mode byte2 0 uses sceneState 19, closed
                        // by key '0' in handleKeyPress; other modes use 21 with dialogStep 3. The
                        // op waits until dialogStep and dialogState are both 0, then skips byte3*2
                        // + 4 bytes.
                        case 29: {
                            if (scriptStarted[idx] == 0) {
                                scriptStarted[idx] = 1;
                                String text = BattleScreen2.decodeString(scriptBytes[idx], scriptPos[idx] + 4,
                                        readScriptOp(idx, 3));
                                int next;
                                if (readScriptOp(idx, 2) == 0) {
                                    next = 19;
                                } else {
                                    next = 21;
                                }
                                sceneState = (byte) next;
                                if (next == 19) {
                                    game.dialogState = -1;
                                    game.showDialog(text);
                                } else if (sceneState == 21) {
                                    game.dialogStep = 3;
                                    game.dialogState = 0;
                                    game.showDialog(text);
                                }
                                clearInputLock();
                            } else if (game.dialogStep == 0 && game.dialogState == 0) {
                                scriptPos[idx] += (readScriptOp(idx, 3) << 1) + 4;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 31, 3 bytes: starts fade type byte2 with fadeCounter 8. drawScene
                        // counts it down and sets mode 0 at -1, which ends the wait.
                        case 31: {
                            if (scriptStarted[idx] == 0) {
                                byte arg = readScriptOp(idx, 2);
                                fadeCounter = 8;
                                fadeType = arg;
                                sceneState = 10;
                                scriptStarted[idx] = 1;
                            } else if (fadeCounter == -1) {
                                scriptPos[idx] += 3;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 32, 3 bytes: heals the party and continues.
                        case 32: {
                            game.healParty();
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 33, 6 bytes: sets an entity's behaviour, visibility and animation
                        // index. It loads the sprite when the entity becomes drawn and restarts
                        // its animation in the layer named by its tileInfo kind. Id 0 changes
                        // nothing.
                        case 33: {
                            scriptArg = readScriptOp(idx, 2);
                            if (scriptArg != 0) {
                                scriptArg--;
                                byte[] entry = getTable(scriptArg);
                                entry[8] = readScriptOp(idx, 3);
                                entry[4] = readScriptOp(idx, 4);
                                entry[7] = readScriptOp(idx, 5);
                                if (entry[4] == 1 || entry[4] == 2) {
                                    if (entry[3] == 2)
                                        game.loadExtraResource(entry[2]);
                                    else
                                        game.loadIndexedResource(entry[2]);
                                }
                                byte entityIndex = scriptArg;
                                byte layer = (byte) ((tileInfo[entityIndex] & 255) >> 6);
                                byte column = tableIndex(entityIndex);
                                byte[] entityRow = getTable(entityIndex);
                                int mode = entityRow[7] >= 0 ? 0 : 1;
                                GameData.initAnimation(
                                        GameData.layerAnimStates[layer][column],
                                        GameData.animations[entityRow[2]][Math.abs(entityRow[7])],
                                        mode);
                            }
                            scriptPos[idx] += 6;
                            resetScript(idx);
                            break;
                        }
                        // Op 36: changes gold by byte2 * byte3, which may be negative, and shows
                        // the gain or the loss as a positive figure. It waits until dialogState is
                        // 0, then skips byte1 + 2 bytes.
                        case 36: {
                            if (scriptStarted[idx] == 0) {
                                BattleScreen2 g = game;
                                int amount = readScriptOp(idx, 2) * readScriptOp(idx, 3);
                                if (amount >= 0) {
                                    g.gold += amount;
                                    g.showText("得到金钱#2" + amount, 0);
                                } else {
                                    g.gold += amount;
                                    g.showText("失去金钱#2" + (-amount), 0);
                                }
                                scriptArg = 1;
                                scriptStarted[idx] = 1;
                                sceneState = 11;
                            } else if (game.dialogState == 0) {
                                if (scriptArg == 1) {
                                    scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                    resetScript(idx);
                                } else {
                                    sceneState = 0;
                                    scriptPos[idx] = 0;
                                }
                            }
                            break;
                        }
                        // Op 37, 6 bytes: waits until the hero stands, with its step finished,
                        // inside the tile rectangle (byte2, byte3) to (byte4, byte5) and is not on
                        // a forced ride.
                        case 37: {
                            if (moveStep >= moveSteps && !forcedRide
                                    && heroTileX() >= readScriptOp(idx, 2) && heroTileX() <= readScriptOp(idx, 4)
                                    && heroTileY() >= readScriptOp(idx, 3)
                                    && heroTileY() <= readScriptOp(idx, 5)) {
                                clearInputLock();
                                scriptPos[idx] += 6;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 55, 3 bytes. byte2 0 sets party mode 1, loads only heroes[0] at stage
                        // 40 and gives it one item slot table; other values set mode 0 and load
                        // two heroes with their own tables.
                        case 55: {
                            BattleScreen2 g = game;
                            if (readScriptOp(idx, 2) == 0) {
                                g.partyMode = 1;
                                g.heroes[0].loadStage(35, 40, 0, 1);
                                byte[][] firstSlots = { { 0, 1, 3, 2, 4, -1 }, { 2, 2, 2, 2, 2, 2 } };
                                g.heroes[0].itemSlots = firstSlots;
                            } else {
                                g.partyMode = 0;
                                g.heroes[0].loadStage(35, 1, 0, 1);
                                g.heroes[1].loadStage(36, 3, 0, 1);
                                byte[][] firstSlots = { { 0, -1, -1, -1, -1, -1 }, { 0, 0, 0, 0, 0, 0 } };
                                byte[][] secondSlots = { { 9, 7, -1, -1, -1, -1 }, { 0, 0, 0, 0, 0, 0 } };
                                g.heroes[0].itemSlots = firstSlots;
                                g.heroes[1].itemSlots = secondSlots;
                            }
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 38, 4 bytes: walks the hero one tile at a time to (byte2, byte3) in
                        // mode 10, and continues once it stands there with its step done. It tries
                        // the axis with the larger gap first; equal gaps go vertical.
                        case 38: {
                            if (heroTileX() == readScriptOp(idx, 2) && heroTileY() == readScriptOp(idx, 3)) {
                                if (moveStep >= moveSteps) {
                                    scriptPos[idx] += 4;
                                    resetScript(idx);
                                }
                            } else {
                                sceneState = 10;
                                if (moveStep >= moveSteps) {
                                    int dx = heroTileX() - readScriptOp(idx, 2);
                                    int dy = heroTileY() - readScriptOp(idx, 3);
                                    if (Math.abs(dx) > Math.abs(dy)) {
                                        pendingDir = (dx > 0) ? (byte) 3 : (byte) 4;
                                    } else {
                                        pendingDir = (dy > 0) ? (byte) 1 : (byte) 2;
                                    }
                                    // After a blocked attempt (result not -1) the axis preference
                                    // swaps so the hero can get round an obstacle: when the
                                    // preferred move was vertical, a horizontal move is tried
                                    // first.
                                    if (lastMoveResult != -1) {
                                        if (pendingDir != 3 && pendingDir != 4) {
                                            if (dx > 0) {
                                                pendingDir = 3;
                                            } else if (dx < 0) {
                                                pendingDir = 4;
                                            } else if (dy > 0) {
                                                pendingDir = 1;
                                            } else if (dy < 0) {
                                                pendingDir = 2;
                                            }
                                        } else if (dy > 0) {
                                            pendingDir = 1;
                                        } else if (dy < 0) {
                                            pendingDir = 2;
                                        } else if (dx > 0) {
                                            pendingDir = 3;
                                        } else if (dx < 0) {
                                            pendingDir = 4;
                                        }
                                    }
                                    applyDirectionAction();
                                }
                            }
                            break;
                        }
                        // Op 39, 3 bytes: switches the hero costume and reloads the hero sprite;
                        // riding with key '9' needs costume 0.
                        case 39: {
                            heroCostume = readScriptOp(idx, 2);
                            BattleScreen2.unloadMapSprite(0);
                            game.loadHeroSprite(readScriptOp(idx, 2));
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 40, 5 bytes: continues when the game has skill (byte2, byte3), else
                        // calls branchScript with byte4.
                        case 40: {
                            if (game.hasSkill(readScriptOp(idx, 2), readScriptOp(idx, 3))) {
                                scriptPos[idx] += 5;
                                resetScript(idx);
                            } else
                                branchScript(idx, readScriptOp(idx, 4));
                            break;
                        }
                        // Op 41: switches to map byte2 at tile (byte3, byte4) facing byte5 + 1. If
                        // byte6 is 0 the script is marked done; otherwise it restarts at 0 for the
                        // next visit.
                        case 41: {
                            resetScript(idx);
                            startMap(readScriptOp(idx, 2), readScriptOp(idx, 3), readScriptOp(idx, 4),
                                    readScriptOp(idx, 5));
                            if (readScriptOp(idx, 6) == 0) {
                                scriptPos[idx] = (short) scriptBytes[idx].length;
                                mapFlags[(mapId << 1) + 1] |= 1 << idx;
                            } else {
                                scriptPos[idx] = 0;
                                scriptContinue = 0;
                            }
                            break;
                        }
                        // Op 42, 5 bytes: while the hero stands on tile (byte2, byte3), shows a
                        // key hint above it and remembers the position. It continues when the last
                        // key pressed matches the hint.
                        case 42: {
                            if (heroPixelX == readScriptOp(idx, 2) << 4 && heroPixelY == readScriptOp(idx, 3) << 4) {
                                hintHeroX = (short) heroPixelX;
                                hintHeroY = (short) heroPixelY;
                                hintState = readScriptOp(idx, 4);
                                // 48 is the code of '0', so hint 3 waits for key '3' (51).
                                if (hintState + 48 == GameCanvas.lastKey) {
                                    hintState = -1;
                                    scriptPos[idx] += 5;
                                    resetScript(idx);
                                }
                                break;
                            }
                            if (hintHeroX == heroPixelX && hintHeroY == heroPixelY)
                                break;
                            hintState = -1;
                            break;
                        }
                        // Op 43: speech with speaker byte2, whose name comes from speakerNames,
                        // and pose byte3, with byte4 characters starting at offset 5. It ends
                        // riding first and waits until the message closes, then clears the
                        // speaker.
                        case 43: {
                            if (scriptStarted[idx] == 0) {
                                if (sceneType == 3) {
                                    sceneType = 0;
                                    snapToTile();
                                }
                                game.speakerIndex = readScriptOp(idx, 2);
                                game.title = GameData.speakerNames[game.speakerIndex];
                                game.speakerPose = readScriptOp(idx, 3);
                                showMessage(BattleScreen2.decodeString(scriptBytes[idx], scriptPos[idx] + 5,
                                        readScriptOp(idx, 4)));
                                scriptStarted[idx] = 1;
                            } else if (game.menuIndex == -1) {
                                game.speakerIndex = -1;
                                scriptPos[idx] += (readScriptOp(idx, 4) << 1) + 5;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 44, 4 bytes: continues when a bagSlots[1] entry holds item byte2 with
                        // column 3 not -1, else calls branchScript with byte3.
                        case 44: {
                            BattleScreen2 g = game;
                            byte itemId = readScriptOp(idx, 2);
                            int length = g.bagSlots[1].length;
                            int j = 0;
                            boolean found;
                            while (true) {
                                if (j >= length) {
                                    found = false;
                                    break;
                                }
                                if (g.bagSlots[1][j][0] == itemId && g.bagSlots[1][j][3] != -1) {
                                    found = true;
                                    break;
                                }
                                j++;
                                j = (byte) j;
                            }
                            if (found) {
                                scriptPos[idx] += 4;
                                resetScript(idx);
                            } else
                                branchScript(idx, readScriptOp(idx, 3));
                            break;
                        }
                        // Op 45, 3 bytes: starts a step of mode byte2 in the current direction.
                        case 45: {
                            setAnim(readScriptOp(idx, 2));
                            clearInputLock();
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 46, 3 bytes: once the hero's step is done, byte2 1 mounts it from
                        // walking as a forced ride and 0 dismounts it. The op continues when
                        // sceneState is back at 0.
                        case 46: {
                            if (scriptStarted[idx] == 0 && moveStep >= moveSteps) {
                                scriptArg = readScriptOp(idx, 2);
                                if (sceneState == 0) {
                                    if (sceneType == 0 && scriptArg == 1) {
                                        forcedRide = true;
                                        enterScene(3);
                                    } else if (sceneType == 3 && scriptArg == 0) {
                                        forcedRide = false;
                                        enterScene(0);
                                    }
                                }
                                scriptStarted[idx] = 1;
                            } else if (sceneState == 0) {
                                scriptPos[idx] += 3;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 47, 3 bytes: starts route byte2; updateHeroMovement drives it from
                        // the next frame on, and handleKeyPress ignores keys until it ends.
                        case 47: {
                            startPath(readScriptOp(idx, 2));
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 48, 5 bytes: waits until the hero stands on tile (byte2, byte3)
                        // facing byte4 + 1.
                        case 48: {
                            if (heroTileX() == readScriptOp(idx, 2) && heroTileY() == readScriptOp(idx, 3)
                                    && heroDirection == readScriptOp(idx, 4) + 1) {
                                scriptPos[idx] += 5;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 49, 4 bytes: makes script byte3 of map byte2 runnable again. The XOR
                        // clears its done bit only when the bit is set, and its saved position
                        // goes back to 0.
                        case 49: {
                            byte targetMap = readScriptOp(idx, 2);
                            byte targetScript = readScriptOp(idx, 3);
                            if ((mapFlags[(targetMap << 1) + 1] & 1 << targetScript) != 0)
                                mapFlags[(targetMap << 1) + 1] ^= 1 << targetScript;
                            if (scriptProgress[targetMap] != null)
                                scriptProgress[targetMap][targetScript] = 0;
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 50, 3 bytes: continues while petCount is below captureLimit, else
                        // calls branchScript with byte2.
                        case 50: {
                            if (game.petCount < game.captureLimit) {
                                scriptPos[idx] += 3;
                                resetScript(idx);
                            } else
                                branchScript(idx, readScriptOp(idx, 2));
                            break;
                        }
                        // Op 51, 6 bytes: like op 48, but the hero must also be in movement mode
                        // byte5.
                        case 51: {
                            if (heroTileX() == readScriptOp(idx, 2) && heroTileY() == readScriptOp(idx, 3)
                                    && heroDirection == readScriptOp(idx, 4) + 1
                                    && sceneType == readScriptOp(idx, 5)) {
                                scriptPos[idx] += 6;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 52, 3 bytes: sets screenCoverMode. Mode 1 starts the bands at level 0
                        // so they grow, and mode 2 starts them at 8 so they shrink.
                        case 52: {
                            byte arg = readScriptOp(idx, 2);
                            screenCoverMode = arg;
                            if (arg == 1) {
                                effectLevel = 0;
                            } else if (arg == 2)
                                effectLevel = 8;
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 53, 3 bytes: shows the hero when byte2 is not 0, hides it when byte2
                        // is 0.
                        case 53: {
                            heroVisible = readScriptOp(idx, 2) != 0;
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 54, 4 bytes: plays sequence byte3 of group 84 once, 8 px right of and
                        // 20 px above the hero or the object; it runs on while the script
                        // continues.
                        case 54: {
                            int entityId = readScriptOp(idx, 2);
                            byte sequence = readScriptOp(idx, 3);
                            FrameAnimation effect = new FrameAnimation();
                            int baseX;
                            int baseY;
                            if (entityId == 0) {
                                baseX = heroPixelX;
                                baseY = heroPixelY;
                            } else {
                                entityId--;
                                byte slot = tableIndex(entityId);
                                baseX = objects[slot][0] << 4;
                                baseY = objects[slot][1] << 4;
                            }
                            baseX += 8;
                            effect.playOnce(84, sequence, baseX, baseY - 20, 0);
                            effects.addElement(effect);
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 56, 3 bytes: passes once per map visit, because eventLatch stays 1
                        // until the next map switch.
                        case 56: {
                            if (eventLatch == 0) {
                                eventLatch = 1;
                                scriptPos[idx] += 3;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 57, 4 bytes. Mode 0 waits until a return map is stored; mode 1
                        // travels there facing up and restarts the script.
                        case 57: {
                            if (readScriptOp(idx, 2) == 0) {
                                if (returnPoint[0] >= 0) {
                                    scriptPos[idx] += 4;
                                    resetScript(idx);
                                }
                            } else {
                                resetScript(idx);
                                // returnPoint[0] holds a return map (-1 once used) and [1], [2] its
                                // tile. Only [1] and [2] are written to the save record.
                                startMap(returnPoint[0], returnPoint[1], returnPoint[2], 0);
                                returnPoint[0] = -1;
                                scriptPos[idx] = 0;
                                scriptContinue = 0;
                            }
                            break;
                        }
                        // Op 58: adds item byte2 with values byte3 and byte4 to the bag, waits
                        // until dialogState is 0, then skips byte1 + 2 bytes.
                        case 58: {
                            if (scriptStarted[idx] == 0) {
                                game.addItemToBag(readScriptOp(idx, 2), readScriptOp(idx, 3), readScriptOp(idx, 4));
                                scriptStarted[idx] = 1;
                                sceneState = 11;
                            } else if (game.dialogState == 0) {
                                scriptPos[idx] += readScriptOp(idx, 1) + 2;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 60, 4 bytes: sets the icon drawn above an object (column 6).
                        // drawScene shows it while it is above 0 and the object is not pushable.
                        case 60: {
                            int entityId = readScriptOp(idx, 2);
                            byte icon = readScriptOp(idx, 3);
                            if (entityId != 0) {
                                entityId--;
                                objects[tableIndex(entityId)][6] = icon;
                            }
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 61, 4 bytes: sets a 0-based facing. Id 0 turns the hero through
                        // setDirection, and only when its facing differs; other ids set the
                        // mover's direction.
                        case 61: {
                            scriptTemp = (byte) (readScriptOp(idx, 2) - 1);
                            scriptIndex = readScriptOp(idx, 3);
                            if (scriptTemp == -1) {
                                if (heroDirection != scriptIndex + 1)
                                    setDirection(scriptIndex + 1);
                            } else
                                moverState[tableIndex(scriptTemp)][0] = scriptIndex;
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            break;
                        }
                        // Op 62: shows a full-screen animation of group 94 with a dialog of byte3
                        // characters. It waits until handleKeyPress resets effectState to -1, then
                        // skips byte3*2 + 4 bytes.
                        case 62: {
                            if (scriptStarted[idx] == 0) {
                                String text = BattleScreen2.decodeString(scriptBytes[idx], scriptPos[idx] + 4,
                                        scriptBytes[idx][scriptPos[idx] + 3]);
                                game.loadSprite(94);
                                pendingEffect = new FrameAnimation();
                                pendingEffect.playOnce(94, 0, 0, 0, 0);
                                effectState = 0;
                                game.showDialog(text);
                                scriptStarted[idx] = 1;
                            } else if (effectState == -1) {
                                scriptPos[idx] += (scriptBytes[idx][scriptPos[idx] + 3] << 1) + 4;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 63, 3 bytes: sets bit byte2 of unlockFlags; bit 0 enables riding.
                        case 63: {
                            unlockFlags = BattleScreen2.setBitOf(unlockFlags, readScriptOp(idx, 2), 1);
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 64, 6 bytes: moves the hero or an entity to tile (byte3, byte4) with
                        // animation 101. The first frame hides the subject and starts the
                        // animation at its tile. At step 9 the animation moves to the destination,
                        // and at 16 the subject appears there. byte5 0 jumps straight to step 16,
                        // so the move happens at once.
                        case 64: {
                            scriptArg = (byte) (readScriptOp(idx, 2) - 1);
                            if (readScriptOp(idx, 5) == 0)
                                cutsceneStep = 16;
                            if (cutsceneStep == -1) {
                                cutsceneStep = 0;
                                if (scriptArg == -1) {
                                    heroVisible = false;
                                    GameData.cutsceneAnim[3] = heroTileX();
                                    GameData.cutsceneAnim[4] = heroTileY();
                                } else {
                                    byte[] entry = getTable(scriptArg);
                                    GameData.cutsceneAnim[3] = entry[0];
                                    GameData.cutsceneAnim[4] = entry[1];
                                    entry[0] = -100;
                                    entry[1] = -100;
                                }
                                game.loadIndexedResource(101);
                                GameData.initAnimation(GameData.cutsceneAnim, GameData.animations[101][0], 0);
                                break;
                            }
                            if (cutsceneStep == 9) {
                                GameData.cutsceneAnim[3] = readScriptOp(idx, 3);
                                GameData.cutsceneAnim[4] = readScriptOp(idx, 4);
                                break;
                            }
                            if (cutsceneStep == 16) {
                                cutsceneStep = -1;
                                BattleScreen2.unloadMapSprite(101);
                                if (scriptArg == -1) {
                                    heroVisible = true;
                                    heroPixelX = readScriptOp(idx, 3) << 4;
                                    heroPixelY = readScriptOp(idx, 4) << 4;
                                    resetFrame();
                                    moveStep = 100;
                                } else {
                                    byte[] entry = getTable(scriptArg);
                                    entry[0] = readScriptOp(idx, 3);
                                    entry[1] = readScriptOp(idx, 4);
                                }
                                scriptPos[idx] += 6;
                                resetScript(idx);
                            }
                            break;
                        }
                        // Op 65, 4 bytes: continues when gold is at least byte2 * byte3; otherwise
                        // it shows a message and the script restarts at 0, ending this frame's
                        // run.
                        case 65: {
                            int amount = readScriptOp(idx, 2) * readScriptOp(idx, 3);
                            if (game.gold >= amount) {
                                scriptPos[idx] += 4;
                                resetScript(idx);
                            } else {
                                game.showText("你的钱不够", 0);
                                scriptPos[idx] = 0;
                                scriptContinue = 0;
                            }
                            break;
                        }
                        // Op 66, 3 bytes. 0 opens the save prompt (mode 16). 1 opens the heal
                        // prompt (mode 20) when a party member's HP is not full, else the save
                        // prompt, and restarts the script. 2 heals at once.
                        case 66: {
                            byte arg = readScriptOp(idx, 2);
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            switch (arg) {
                                case 0:
                                    game.prevMode = game.phase;
                                    sceneState = 16;
                                    break;
                                case 1: {
                                    game.prevMode = game.phase;
                                    boolean need = false;
                                    int j = 0;
                                    while (true) {
                                        if (j >= game.party.length) {
                                            break;
                                        }
                                        if (game.party[j].id != -1 && !game.party[j].isHpFull()) {
                                            need = true;
                                            break;
                                        }
                                        j++;
                                        j = (byte) j;
                                    }
                                    if (need) {
                                        int total = 0;
                                        for (int i = 0; i < game.party.length; i++) {
                                            if (game.party[i].partyState == 1) {
                                                total += game.party[i].stats[17];
                                            }
                                        }
                                        // The price grows with the square of the summed stats[17]
                                        // of members whose partyState is 1: a total of 20 gives
                                        // 400/10 + 510 = 550.
                                        healCost = (short) (total * total / 10 + 510);
                                        sceneState = 20;
                                    } else {
                                        sceneState = 16;
                                    }
                                    scriptPos[idx] = 0;
                                    break;
                                }
                                case 2:
                                    game.healParty();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Op 67, 3 bytes: advances the main quest step and shows the update
                        // notice.
                        case 67: {
                            GameData.mainQuestStep++;
                            scriptPos[idx] += 3;
                            game.showText("主线任务更新，按#21键#0查看", 0);
                            resetScript(idx);
                            break;
                        }
                        // Op 68, 3 bytes: waits byte2 frames in mode 10, then restores the
                        // sceneState it found and sets idleTimer to 20, so monsters pause a little
                        // longer.
                        case 68: {
                            if (scriptStarted[idx] == 0) {
                                waitFrames = readScriptOp(idx, 2);
                                scriptStarted[idx] = 1;
                                savedState = sceneState;
                                sceneState = 10;
                            } else {
                                waitFrames--;
                                if (waitFrames <= 0) {
                                    scriptPos[idx] += 3;
                                    resetScript(idx);
                                    sceneState = savedState;
                                    idleTimer = 20;
                                }
                            }
                            break;
                        }
                        // Op 69, 3 bytes: byte2 0 blocks moves and menus in handleKeyPress; any
                        // other value allows them.
                        case 69: {
                            if (readScriptOp(idx, 2) == 0)
                                menuBlocked = true;
                            else
                                menuBlocked = false;
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 70, 4 bytes: sets side quest byte2 to state byte3. State 2 shows a
                        // completion notice with the quest's name; other states show the update
                        // notice.
                        case 70: {
                            byte questState = readScriptOp(idx, 3);
                            byte questId = readScriptOp(idx, 2);
                            GameData.sideQuests[questId] = questState;
                            scriptPos[idx] += 4;
                            resetScript(idx);
                            if (questState == 2) {
                                game.showText("#2" + GameData.questNames[questId][0] + "#0任务完成", 0);
                            } else
                                game.showText("支线任务更新，按#23键#0查看", 0);
                            break;
                        }
                        // Op 71, 3 bytes: applies party layout byte2.
                        case 71: {
                            game.applyPartyLayout(readScriptOp(idx, 2));
                            scriptPos[idx] += 3;
                            resetScript(idx);
                            break;
                        }
                        // Op 73, 5 bytes. A positive byte3 * byte4 sets timer byte2 and continues.
                        // Zero or a negative value waits, ticking the timer down once per frame,
                        // until it reaches 0.
                        case 73: {
                            byte arg = readScriptOp(idx, 2);
                            int amount = readScriptOp(idx, 3) * readScriptOp(idx, 4);
                            scriptTimers[arg]--;
                            if (scriptTimers[arg] < 0)
                                scriptTimers[arg] = 0;
                            if (amount <= 0) {
                                if (scriptTimers[arg] <= 0) {
                                    scriptPos[idx] += 5;
                                    resetScript(idx);
                                }
                            } else {
                                scriptTimers[arg] = (short) amount;
                                scriptPos[idx] += 5;
                                resetScript(idx);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } while (scriptContinue == 1);
            }
        }
    }

    /**
     * Pulls the camera back inside the map. The checks run in the order bottom, top, left, right,
     * and only the first that matches is applied. Maps no larger than the screen (20 rows, 15
     * columns) are left as centred.
     */
    private void clampCamera() {
        if (cameraY + mapPixelHeight < 320 && mapHeight > 20) {
            cameraY = 320 - (mapHeight << 4);
        } else if (cameraY > 0 && mapHeight > 20) {
            cameraY = 0;
        } else if (cameraX > 0 && mapWidth > 15) {
            cameraX = 0;
        } else if (cameraX + mapPixelWidth < 240 && mapWidth > 15) {
            cameraX = 240 - (mapWidth << 4);
        }
    }

    /**
     * Performs pendingDir. 5 or -53 interacts with the tile in front, and -48 deactivates the
     * game. 1 to 4 first turn, then test the cell the step would enter, and either start the step,
     * stop, slide round a corner, or trigger a warp. The outcome goes to lastMoveResult and
     * sceneState.
     */
    private void applyDirectionAction() {
        switch (pendingDir) {
            case -53:
            case 5: {
                // The tile in front comes from the 0-based delta of the facing: an object there
                // starts sceneState 2; otherwise a closed chest (state 1) starts opening in mode
                // 10.
                byte dx = dirDx[heroDirection - 1];
                byte dy = dirDy[heroDirection - 1];
                tileCellX = (byte) (dx + heroPixelX / 16);
                tileCellY = (byte) (heroPixelY / 16 + dy);
                if (tileCellX >= 0 && tileCellX < mapWidth && tileCellY >= 0 && tileCellY < mapHeight) {
                    byte found = findTileIndex(objects);
                    if (sceneState == 0 && found != -1) {
                        sceneState = 2;
                        interactTarget = found;
                        break;
                    }
                    byte foundDoor = findTileIndex(doors);
                    if (foundDoor != -1 && doors[foundDoor][2] == 1) {
                        interactTarget = foundDoor;
                        doors[interactTarget][2] = 2;
                        sceneState = 10;
                        chestFrame = 0;
                    }
                }
                break;
            }
            // Key '0' (48) arrives negated from handleKeyPress.
            case -48:
                game.setActive(false);
                break;
            case 1:
            case 2:
            case 3:
            case 4: {
                // A first press in a new direction only turns the hero.
                if (heroDirection != pendingDir) {
                    setDirection(pendingDir);
                    break;
                }
                this.moveDeltaX = moveOffsets[sceneType][pendingDir][0];
                this.moveDeltaY = moveOffsets[sceneType][pendingDir][1];
                if (heroPixelX + this.moveDeltaX >= 0 && heroPixelX + this.moveDeltaX + 15 < mapPixelWidth
                        && heroPixelY + this.moveDeltaY >= 0 && heroPixelY + this.moveDeltaY + 15 < mapPixelHeight) {
                    byte mdx = this.moveDeltaX;
                    byte mdy = this.moveDeltaY;
                    // The tested cell lies at the leading edge. A positive delta tests from the
                    // far side of the hero's 16-pixel box: hero x 32 moving +4 tests (32+15+4)/16
                    // = 3, while moving -4 tests 28/16 = 1.
                    tileCellX = (byte) (mdx >= 0 ? (mdx + (heroPixelX + 15)) / 16 : (mdx + heroPixelX) / 16);
                    tileCellY = (byte) (mdy >= 0 ? (heroPixelY + 15 + mdy) / 16 : (heroPixelY + mdy) / 16);
                    byte decided;
                    decide: {
                        // While a script drives a riding hero, the move is always free.
                        if (sceneState == 10 && sceneType == 3) {
                            decided = -1;
                        } else {
                            byte found = findTileIndex(objects);
                            if (found != -1) {
                                // A visible pushable object moves one push-offset further when the
                                // cell beyond is free, and the hero plays the push step. Otherwise
                                // it blocks like a solid object.
                                if (objects[found][8] == 1 && objects[found][4] == 1) {
                                    // Twice the push offset from the hero probes the cell behind
                                    // the object.
                                    if (queryTile(pushOffsets[pendingDir][0] << 1, pushOffsets[pendingDir][1] << 1) == -1) {
                                        objects[found][0] += pushOffsets[pendingDir][0] / 16;
                                        objects[found][1] += pushOffsets[pendingDir][1] / 16;
                                        objects[found][6] = 1;
                                        setAnim(1);
                                        decided = -1;
                                        break decide;
                                    }
                                    clearInputLock();
                                    decided = 6;
                                    break decide;
                                }
                                // A solid object returns 6 when it has text, so the hero stops in
                                // front of it, and 1 otherwise, which allows a corner slide.
                                if (objects[found][4] == 1 || objects[found][4] == 3) {
                                    if (objects[found][5] > 0) {
                                        decided = 6;
                                        break decide;
                                    }
                                    decided = 1;
                                    break decide;
                                }
                            }
                            byte foundNpc = findTileIndex(npcs);
                            if (foundNpc != -1 && (npcs[foundNpc][4] == 1 || npcs[foundNpc][4] == 3)) {
                                decided = 1;
                            } else {
                                // A warp with column 5 set to 1 fires when entered in its
                                // direction: mode 5, and update() switches maps once the step
                                // ends.
                                byte foundWarp = findTileIndex(warpPoints);
                                if (foundWarp != -1 && pendingDir == warpPoints[foundWarp][2]
                                        && warpPoints[foundWarp][5] == 1) {
                                    clearInputLock();
                                    sceneState = 5;
                                    interactTarget = foundWarp;
                                    decided = -1;
                                } else if (findTileIndex(doors) != -1) {
                                    decided = 6;
                                } else {
                                    // Free ground (-1) starts the step in the current mode; any
                                    // other grid value is a block code.
                                    decided = (byte) walkGrid[tileCellX][tileCellY];
                                    if (decided == -1) {
                                        if (sceneType == 3)
                                            setAnim(3);
                                        else
                                            setAnim(0);
                                        decided = -1;
                                    }
                                }
                            }
                        }
                    }
                    lastMoveResult = decided;
                    if (-1 == lastMoveResult) {
                        moveStep = 0;
                        break;
                    }
                    // 6 is a solid thing to talk to: stop without sliding.
                    if (6 == lastMoveResult) {
                        this.moveDeltaX = 0;
                        this.moveDeltaY = 0;
                        break;
                    }
                    // Free on one side of the corner only: slide around it.
                    int freeFirst;
                    // cornerRules[pendingDir] holds two probe offset pairs per side, and in [8]
                    // and [9] the direction to slide for each side.
                    if (queryTile(cornerRules[pendingDir][4], cornerRules[pendingDir][5]) == -1
                            && queryTile(cornerRules[pendingDir][0], cornerRules[pendingDir][1]) == -1) {
                        freeFirst = 1;
                    } else {
                        freeFirst = 0;
                    }
                    if (freeFirst != (queryTile(cornerRules[pendingDir][6], cornerRules[pendingDir][7]) == -1
                            && queryTile(cornerRules[pendingDir][2], cornerRules[pendingDir][3]) == -1 ? 1 : 0)) {
                        // The first blocked attempt only counts, so the slide starts on the
                        // second.
                        if (blockedCount <= 0) {
                            blockedCount++;
                            break;
                        }
                        blockedCount = 0;
                        if (sceneType != 3) {
                            sceneType = 0;
                        }
                        moveStep = 0;
                        byte newDir;
                        if (freeFirst != 0) {
                            newDir = cornerRules[pendingDir][8];
                        } else {
                            newDir = cornerRules[pendingDir][9];
                        }
                        this.moveDeltaX = moveOffsets[sceneType][newDir][0];
                        this.moveDeltaY = moveOffsets[sceneType][newDir][1];
                        moveSteps = (byte) animSteps[sceneType].length;
                        heroDirection = newDir;
                        resetFrame();
                        break;
                    }
                    this.moveDeltaX = 0;
                    this.moveDeltaY = 0;
                    break;
                }
                // The move would leave the map. A warp with column 5 set to 0 on the hero's own
                // tile fires when its direction matches.
                this.moveDeltaX = 0;
                this.moveDeltaY = 0;
                tileCellX = heroTileX();
                tileCellY = heroTileY();
                byte found = findTileIndex(warpPoints);
                if (found != -1 && warpPoints[found][5] == 0 && pendingDir == warpPoints[found][2]) {
                    sceneState = 5;
                    interactTarget = found;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Riding (3) uses group 5 with a two-frame cycle: frameTick % 4 / 2 gives 0, 0, 1, 1. Walking
     * and pushing use group 0 or 64, with heroFrame during a step and the standing frame when
     * idle. Direction 3 is drawn mirrored. Other modes draw nothing.
     */
    private void drawHero() {
        if (sceneType != 1 && sceneType != 0) {
            if (sceneType == 3) {
                this.spriteId = 5;
                game.loadIndexedResource(5);
                byte frame = faceFrames[heroDirection];
                drawFrameAt(this.spriteId, frameTick % 4 / 2 + frame, heroPixelX + cameraX + 8, heroPixelY + cameraY + 16, 0);
            }
        } else {
            this.spriteId = 0;
            if (moveStep != 100) {
                if (sceneType == 0) {
                    this.spriteId = 0;
                } else if (sceneType == 1) {
                    this.spriteId = 64;
                    game.loadIndexedResource(64);
                }
                drawFrameAt(this.spriteId, heroFrame, heroPixelX + cameraX + 8, heroPixelY + cameraY + 16,
                        heroDirection == 3 ? 1 : 0);
            } else {
                drawFrameAt(this.spriteId, standFrames[heroDirection], heroPixelX + cameraX + 8,
                        heroPixelY + cameraY + 16, heroDirection == 3 ? 1 : 0);
            }
        }
    }

    /**
     * Reads this map's block of data 0: a length-prefixed tileInfo list, three entity tables,
     * doors and warps. readPos and dataPos restart at 0 because the readers advance them across
     * the map data and the saved bytes in the same order. Movers start facing 1, idle (100), at 4
     * frames per tile.
     */
    private void loadMapTables() {
        game.readPos = 0;
        game.dataPos = 0;
        byte[] data = BattleScreen2.sliceBytes(game.loadData(0), mapId);
        byte[] pool = new byte[data[game.readPos++]];
        for (int i = 0; i < pool.length; i++)
            pool[i] = data[game.readPos++];
        this.tileInfo = pool;
        // Saved bytes must be present before readEntryTable, which reads them when mapFlags marks
        // the map saved.
        if (mapStates[mapId] == null) {
            mapStates[mapId] = game.accessRecord(mapId + 10, null, 1);
        }
        objects = readEntryTable(data);
        int[] dims = new int[] { objects.length, 3 };
        moverState = (byte[][]) Array.newInstance(byte.class, dims);
        for (int i = moverState.length - 1; i >= 0; i--) {
            moverState[i][0] = 1;
            moverState[i][1] = 100;
            moverState[i][2] = 4;
        }
        triggers = readEntryTable(data);
        npcs = readEntryTable(data);
        doors = readByteTable(data);
        warpPoints = readByteTable(data);
        moverPath = new byte[objects.length][];
    }

    /**
     * Stores the live tables in the layout readEntryTable and readByteTable read back: flagged
     * rows of the three entity tables, then doors and warps. It marks the map saved and dirty so
     * saveGame writes its record.
     */
    private void saveMapState() {
        this.mapStates[this.mapId] = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeFlaggedEntries(stream, objects);
        writeFlaggedEntries(stream, triggers);
        writeFlaggedEntries(stream, npcs);
        writeByteArrays(stream, doors);
        writeByteArrays(stream, warpPoints);
        this.mapStates[this.mapId] = stream.toByteArray();
        mapFlags[this.mapId << 1] = 1;
        dirtyMaps[this.mapId] = 1;
    }

    /**
     * Loads the map's .mid file: the size, then three sections in order (ground triples, collision
     * codes into walkGrid, over-layer triples). Tile images reload only when the image set differs
     * from the last map's. Read errors are caught, leaving what was read so far. The camera is
     * then centred on the hero's tile and the scroll limits set.
     */
    private void loadMapData() {
        mapDataId = mapImages[this.mapId];
        if (lastMapId == -1 || mapImages[lastMapId] != mapImages[this.mapId]) {
            reloadMapData();
        }
        byte[] codeBuf = new byte[2];
        byte[] countBuf = new byte[4];
        this.groundLayer = null;
        this.overLayer = null;
        try {
            String path = new StringBuffer("/data/map/").append(this.mapId).append(".mid").toString();
            DataInputStream input = new DataInputStream(MIDPHelper.A(path));
            // Skips 6 header bytes; the next byte gives the width of the number fields.
            input.skip(6L);
            byte[] buf = new byte[input.readByte()];
            // The first field is read and dropped; width and height follow.
            input.read(buf);
            input.read(buf);
            mapWidth = (short) BattleScreen2.readValue(buf);
            input.read(buf);
            mapHeight = (short) BattleScreen2.readValue(buf);
            mapPixelWidth = (short) (mapWidth << 4);
            mapPixelHeight = (short) (mapHeight << 4);
            int[] dims = new int[] { mapWidth, mapHeight };
            walkGrid = (short[][]) Array.newInstance(short.class, dims);
            clearWalkGrid();
            int section = 0;
            outer: while (true) {
                if (section >= 3) {
                    input.close();
                    break;
                }
                byte sectionId = input.readByte();
                // Sections must come as 1, 2, 3; any other id stops reading, and layers not
                // reached stay null.
                if (sectionId != section + 1)
                    break;
                input.read(countBuf);
                int count = (int) BattleScreen2.readValue(countBuf);
                switch (sectionId) {
                    case 1:
                        this.groundLayer = new short[count * 3];
                        break;
                    case 2:
                        break;
                    case 3:
                        this.overLayer = new short[count * 3];
                        break;
                    default:
                        System.out.println("exit");
                        break outer;
                }
                int limit = count * 3;
                int k = 0;
                while (k < limit) {
                    input.read(buf);
                    short cellX = (short) BattleScreen2.readValue(buf);
                    input.read(buf);
                    // File rows count from the bottom, so file row 0 becomes tile row mapHeight -
                    // 1.
                    short cellY = (short) (mapHeight - 1 - BattleScreen2.readValue(buf));
                    input.read(codeBuf);
                    short code = (short) BattleScreen2.readValue(codeBuf);
                    switch (sectionId) {
                        case 1: {
                            short yIndex = (short) (k + 1);
                            this.groundLayer[k] = cellX;
                            short codeIndex = (short) (yIndex + 1);
                            this.groundLayer[yIndex] = cellY;
                            k = (short) (codeIndex + 1);
                            this.groundLayer[codeIndex] = code;
                            continue;
                        }
                        case 2:
                            k += 3;
                            k = (short) k;
                            // Collision entries only fill walkGrid; their k step matches the three
                            // values per entry of the other sections.
                            walkGrid[cellX][cellY] = (short) (code >> 3);
                            continue;
                        case 3: {
                            short yIndex = (short) (k + 1);
                            this.overLayer[k] = cellX;
                            short codeIndex = (short) (yIndex + 1);
                            this.overLayer[yIndex] = cellY;
                            k = (short) (codeIndex + 1);
                            this.overLayer[codeIndex] = code;
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                section++;
            }
        } catch (Exception ex) {
        }
        cameraX = centerOffset(heroTileX(), mapWidth, 15, 8, 240);
        cameraY = centerOffset(heroTileY(), mapHeight, 20, 10, 320);
        mapPixelWidth = (short) (mapWidth << 4);
        mapPixelHeight = (short) (mapHeight << 4);
        // The hero scrolls the view from 112 px (half the 240 screen minus 8) up to 128 px before
        // the far edge; y works the same with 152 and 168 on the 320 screen.
        scrollLimitX = 112;
        scrollLimitXMax = (short) (mapPixelWidth - 120 - 8);
        scrollLimitY = 152;
        scrollLimitYMax = (short) (mapPixelHeight - 160 - 8);
    }

    /**
     * Base frame for the mode and facing; modes beyond the table's rows keep the previous frame.
     */
    private void resetFrame() {
        if (sceneType < animBaseFrames.length)
            heroFrame = heroFrameBase = animBaseFrames[sceneType][heroDirection - 1];
    }

    /**
     * Reverse of packShortArrays on record 3: a length of 0 gives a null row, and shorts are read
     * low byte first.
     */
    private short[][] readScriptProgress() {
        ByteArrayInputStream stream = new ByteArrayInputStream(game.accessRecord(3, null, 1));
        short[][] table = new short[stream.read()][];
        for (int i = 0; i < table.length; i++) {
            int len = stream.read();
            if (len != 0) {
                table[i] = new short[len];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = (short) (stream.read() | stream.read() << 8);
                }
            }
        }
        return table;
    }

    /**
     * Line lists of this map from blocks 1 and 2: object texts and names, both indexed by objects
     * row.
     */
    private void loadMapTexts() {
        elementNames = BattleScreen2.splitLines(BattleScreen2.sliceBytes(game.loadData(1), mapId));
        npcNames = BattleScreen2.splitLines(BattleScreen2.sliceBytes(game.loadData(2), mapId));
    }

    /**
     * Drops a partial step and rounds the hero down to its tile: x 45 becomes 32.
     */
    private void snapToTile() {
        moveStep = 100;
        heroPixelX = heroPixelX / 16 << 4;
        heroPixelY = heroPixelY / 16 << 4;
    }

    private void clearWalkGrid() {
        if (walkGrid != null)
            for (int i = 0; i < walkGrid.length; i++)
                for (int j = 0; j < walkGrid[i].length; j++)
                    walkGrid[i][j] = -1;
    }

    /**
     * Reads mapmon.dat: this map's spawn pairs and, when there are any, its enemy pool. It creates
     * six shorts per spawn at the spawn's pixel position and picks one random spawn as the boss.
     * The tier compares the lead hero's stats[17] with the pool's levels: above max + 2 gives the
     * mildest tier 0 (chase step 1), below min gives tier 2 (alert range 50, step 4).
     */
    private void loadMonsters() {
        byte[] record = game.readResource("/data/mapmon.dat");
        game.readPos = 0;
        spawnPoints = null;
        monsterPool = null;
        monsters = null;
        spawnPoints = game.readByteMatrix(record)[mapId];
        if (spawnPoints.length > 0) {
            monsterPool = game.readByteMatrix(record)[mapId];
            int len = spawnPoints.length / 2 * 6;
            bossMonsterSlot = (byte) (BattleScreen2.nextRandom(spawnPoints.length / 2) * 6);
            monsters = new short[len];
            int spawn = 0;
            int slot = 0;
            while (slot < monsters.length) {
                monsters[slot + 1] = (short) (spawnPoints[spawn] << 4);
                monsters[slot + 2] = (short) (spawnPoints[spawn + 1] << 4);
                slot += 6;
                spawn += 2;
            }
            if (game.heroes[0].stats[17] > monsterPool[1] + 2) {
                monsterTier = 0;
            } else if (game.heroes[0].stats[17] < monsterPool[0]) {
                monsterTier = 2;
            } else {
                monsterTier = 1;
            }
            monsterRange = monsterTierTable[monsterTier][0];
            alertRange = monsterTierTable[monsterTier][1];
            chaseRange = monsterTierTable[monsterTier][2];
            chaseStep = monsterTierTable[monsterTier][3];
        }
    }

    /**
     * Layout: the script count at byte 0, then per script a 16-bit big-endian length and its body;
     * bytes 00 05 give length 5. Data of length 1 means the map has no scripts. An unsaved map
     * starts every script at 0, a saved map restores positions, and both push the scripts of the
     * done mask past their end.
     */
    private void loadScripts() {
        int pos = 1;
        byte[] data = game.readEntry("ev", mapId);
        if (data.length == 1) {
            scriptCount = 0;
        } else {
            scriptCount = data[0];
            // A map without saved state starts all positions at 0 in a new row that scriptProgress
            // keeps.
            if (mapFlags[mapId << 1] <= 0) {
                scriptPos = new short[scriptCount];
                scriptProgress[mapId] = scriptPos;
            }
            for (int j = 0; j < scriptProgress[mapId].length; j++) {
                if ((mapFlags[(mapId << 1) + 1] & 1 << j) != 0) {
                    scriptProgress[mapId][j] = 24224;
                }
            }
            scriptPos = scriptProgress[mapId];
            scriptBytes = new byte[scriptCount][];
            for (int j = 0; j < scriptCount; j++) {
                int lowPos = pos + 1;
                int hi = data[pos] << 8;
                int bodyPos = lowPos + 1;
                short len = (short) (hi | data[lowPos] & 255);
                // A script already at or past its length gets no bytes, so the interpreter skips
                // it; pos moves past the body either way.
                if (scriptPos[j] < len) {
                    scriptBytes[j] = new byte[len];
                    System.arraycopy(data, bodyPos, scriptBytes[j], 0, scriptBytes[j].length);
                }
                pos = len + bodyPos;
            }
        }
    }

    /**
     * Centres on the hero's pixel position and then clamps; used when the hero is placed directly
     * rather than stepped.
     */
    private void updateCamera() {
        cameraX = pixelCenterOffset(heroPixelX, mapWidth, 15, 8, 240);
        cameraY = pixelCenterOffset(heroPixelY, mapHeight, 20, 10, 320);
        clampCamera();
    }

    /**
     * Clears GameCanvas's key flags so a handled or held key does not act again.
     */
    private static void clearInputLock() {
        GameCanvas.keyPressed = false;
        GameCanvas.keyHeld = false;
    }

    /**
     * Camera offset that centres tile on a screen axis. Maps up to small tiles are centred: 10
     * tiles wide gives (240-160)/2 = 40. Within margin tiles of the start it is 0, near the end
     * screen - size*16, otherwise screen/2 - tile*16 - 8. Example: 30 tiles wide, tile 15: 120 -
     * 240 - 8 = -128, which puts the tile's centre at 120.
     */
    private static int centerOffset(int tile, int size, int small, int margin, int screen) {
        return size <= small
                ? screen - size * 16 >> 1
                : tile + 1 <= margin
                        ? 0
                        : tile >= size - margin ? screen - (size << 4) : screen / 2 - (tile << 4) - 8;
    }

    /**
     * Lays out text at the game's text width, sets idleTimer to 50 so monsters pause, and enters
     * mode 1.
     */
    private void showMessage(String text) {
        game.layoutText(text, game.textWidth, 0);
        idleTimer = 50;
        sceneState = 1;
    }

    /**
     * Pixel version of centerOffset. Shifts bind less tightly than subtraction here, so the far
     * test is pixel >= (size - margin) * 16, and the near test is pixel + 16 < margin * 16.
     */
    private static int pixelCenterOffset(int pixel, int size, int small, int margin, int screen) {
        return size <= small
                ? screen - size * 16 >> 1
                : pixel + 16 < margin << 4
                        ? 0
                        : pixel >= size - margin << 4 ? screen - (size << 4) : screen / 2 - pixel - 8;
    }

    /**
     * Square test: (0,0) and (20,-20) are in range 20, while (21,0) is not.
     */
    private static boolean isInRange(int x1, int y1, int x2, int y2, int range) {
        return Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range;
    }

    /**
     * Slide still left for a mover: per-frame delta / total * (step - total + 1), 0 at the last
     * frame and when idle (100). If the delta were 16 at 4 frames, step 0 would give -12 and step
     * 3 would give 0.
     */
    private int walkOffsetX(int dir, int step, int total) {
        return step != 100 ? moveOffsets[2][dir + 1][0] / total * (step - total + 1) : 0;
    }

    /**
     * Moves a monster by speed on each axis where the gap is at least speed. When both axes still
     * differ, the speed drops by one. Example: speed 3 at (100,50) toward (90,60) moves at 2 to
     * (98,52).
     */
    private void adjustMonsterPos(int idx, int targetX, int targetY, int speed) {
        if (speed > 1 && monsters[idx + 1] != targetX && monsters[idx + 2] != targetY) {
            speed--;
        }
        if (monsters[idx + 1] - targetX >= speed) {
            monsters[idx + 1] -= speed;
        } else if (monsters[idx + 1] - targetX <= -speed) {
            monsters[idx + 1] += speed;
        }
        if (monsters[idx + 2] - targetY >= speed) {
            monsters[idx + 2] -= speed;
        } else if (monsters[idx + 2] - targetY <= -speed) {
            monsters[idx + 2] += speed;
        }
    }

    private int walkOffsetY(int dir, int step, int total) {
        return step == 100 ? 0 : moveOffsets[2][dir + 1][1] / total * (step - total + 1);
    }

    /**
     * New wander target around spawn pair spawn: its pixel position plus nextRandom(2 *
     * monsterRange) - monsterRange on each axis.
     */
    private void setMonsterPos(int idx, int spawn) {
        int x = (spawnPoints[spawn] << 4) + BattleScreen2.nextRandom(monsterRange << 1) - monsterRange;
        int y = (spawnPoints[spawn + 1] << 4) + BattleScreen2.nextRandom(monsterRange << 1) - monsterRange;
        monsters[idx + 3] = (short) x;
        monsters[idx + 4] = (short) y;
    }

    /**
     * True when one step in 0-based direction dir keeps the object inside the rectangle stored in
     * its moverPath.
     */
    private boolean isInMoverBounds(int idx, int dir) {
        int x = objects[idx][0] + dirDx[dir];
        int y = objects[idx][1] + dirDy[dir];
        return x >= moverPath[idx][0] && x <= moverPath[idx][2]
                && y >= moverPath[idx][1] && y <= moverPath[idx][3];
    }

    /**
     * Reads a count-prefixed list of length-prefixed rows from the map data. Rows whose column 3
     * is 2 get 80 added to their sprite group. For a saved map, each row flagged in column 9 is
     * then replaced by the next row of saved bytes at dataPos.
     */
    private byte[][] readEntryTable(byte[] data) {
        byte[][] entries = new byte[data[game.readPos++]][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new byte[data[game.readPos++]];
            for (int j = 0; j < entries[i].length; j++) {
                entries[i][j] = data[game.readPos++];
            }
            if (entries[i][3] == 2)
                entries[i][2] += 80;
        }
        if (mapFlags[mapId << 1] > 0) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i][9] == 1) {
                    for (int j = 0; j < entries[i].length; j++)
                        entries[i][j] = mapStates[mapId][game.dataPos++];
                }
            }
        }
        return entries;
    }

    /**
     * offset counts from the start of the current op: 1 is its length byte, 2 its first argument.
     */
    private byte readScriptOp(int idx, int offset) {
        return scriptBytes[idx][scriptPos[idx] + offset];
    }

    /**
     * Tests the cell at (dx, dy) from the hero's leading edge and leaves it in tileCellX/Y. Off
     * the map the result is 1, and a solid object, NPC or chest gives 1. A non-solid object gives
     * -1 without consulting walkGrid. Otherwise the result is walkGrid's code, where -1 means
     * free.
     */
    private byte queryTile(int dx, int dy) {
        tileCellX = (byte) (dx >= 0 ? (heroPixelX + 15 + dx) / 16 : (heroPixelX + dx) / 16);
        tileCellY = (byte) (dy >= 0 ? (heroPixelY + 15 + dy) / 16 : (heroPixelY + dy) / 16);
        byte result;
        if (tileCellX >= 0 && tileCellX < mapWidth && tileCellY >= 0 && tileCellY < mapHeight) {
            byte found = findTileIndex(objects);
            if (found != -1) {
                result = objects[found][4] != 1 && objects[found][4] != 3 ? (byte) -1 : (byte) 1;
            } else {
                byte foundNpc = findTileIndex(npcs);
                result = foundNpc != -1 && (npcs[foundNpc][4] == 1 || npcs[foundNpc][4] == 3)
                        ? (byte) 1
                        : findTileIndex(doors) != -1
                                ? (byte) 1
                                : walkGrid[tileCellX][tileCellY] != -1
                                        ? (byte) walkGrid[tileCellX][tileCellY]
                                        : (byte) -1;
            }
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Writes quest progress (record 9), the hero record (2, same field order the constructor
     * reads), this map's state and then every dirty map's bytes (records 10 and up). It empties
     * the mapStates cache and finally stores mapFlags (8), script progress (3) and the dirty list
     * (1).
     */
    final void saveGame() {
        byte[] quests = new byte[GameData.sideQuests.length + 1];
        quests[0] = GameData.mainQuestStep;
        System.arraycopy(GameData.sideQuests, 0, quests, 1, quests.length - 1);
        game.accessRecord(9, quests, 2);
        byte[] record = new byte[30];
        game.readPos = 0;
        game.writeByte(record, mapId);
        game.writeByte(record, heroTileX());
        game.writeByte(record, heroTileY());
        game.writeByte(record, heroDirection);
        game.writeByte(record, heroFrameBase);
        game.writeByte(record, prevMapId);
        game.writeByte(record, prevWarpIndex);
        game.writeInt(record, game.gold);
        game.writeByte(record, game.maxTurns);
        game.writeByte(record, game.captureLimit);
        game.writeByte(record, returnPoint[1]);
        game.writeByte(record, returnPoint[2]);
        game.writeByte(record, extraState);
        game.writeByte(record, heroCostume);
        game.writeByte(record, game.storyFlags);
        game.writeByte(record, unlockFlags);
        game.writeByte(record, game.partyMode);
        game.accessRecord(2, record, 2);
        saveMapState();
        for (int i = 0; i < mapFlags.length / 2; i++) {
            if (dirtyMaps[i] == 1) {
                dirtyMaps[i] = 0;
                game.accessRecord(i + 10, mapStates[i], 2);
            }
        }
        mapStates = null;
        mapStates = new byte[76][];
        game.accessRecord(8, game.packShorts(mapFlags), 2);
        game.accessRecord(3, packShortArrays(scriptProgress), 2);
        game.accessRecord(1, dirtyMaps, 2);
    }

    /**
     * Ignored while a startPath route runs. Otherwise it handles, in order, map-65 zone travel, an
     * open menu (menuMode), an op 62 effect, and the sceneState-specific keys. Then come dialog
     * pages, choice lists, messages, the save and heal prompts, and finally movement. For movement
     * the code is negated into pendingDir: key -1 becomes direction 1, -5 becomes interact.
     */
    final void handleKeyPress(int key) {
        if (pathIndex < 0) {
            // mapFlags[131] is the done mask of map 65 ((65 << 1) + 1); its bit zoneIndex lets
            // confirm travel route zoneIndex + 4.
            if (mapId == 65 && zoneIndex != -1 && sceneState == 0 && isConfirmKey(key)) {
                if ((mapFlags[131] & 1 << zoneIndex) != 0) {
                    startPath(zoneIndex + 4);
                } else {
                    game.showText("还不能去这里", 0);
                }
                clearInputLock();
            }
            if (menuMode >= 0) {
                if (isConfirmKey(key)) {
                    if (game.actionIndex == 0) {
                        game.enterMenu();
                    } else if (game.actionIndex == 1) {
                        game.enterMenuWithReset();
                    } else if (game.actionIndex == 2) {
                        menuMode = -1;
                        game.actionIndex = -1;
                    }
                } else {
                    game.handleMenuNavigation();
                    pendingDir = (byte) key;
                }
                clearInputLock();
            } else if (effectState != -1) {
                // Key '0' after the whole list has been shown closes the op 62 effect and unloads
                // its sprite group 94 + effectState.
                if (key == 48 && game.listIndex >= game.listItems.length) {
                    game.scrollOffset = -1;
                    game.clearList();
                    pendingEffect = null;
                    BattleScreen2.unloadSprite(effectState + 94);
                    effectState = -1;
                }
                clearInputLock();
            } else {
                if (sceneState == 0) {
                    // '9' (57) toggles riding between steps when unlock bit 0 is set and costume
                    // is 0. Without item 3 the shop opens at item 3 (group 3).
                    if (key == 57 && BattleScreen2.hasBit(unlockFlags, 0) && heroCostume == 0) {
                        if (game.battleSystem.hasItem(3)) {
                            if (moveStep >= moveSteps) {
                                if (sceneType != 0 && sceneType != 1) {
                                    if (sceneType == 3) {
                                        enterScene(0);
                                    }
                                } else {
                                    enterScene(3);
                                }
                            }
                        } else {
                            game.battleSystem.setMode(PurchaseMenu.MODE_BUY);
                        }
                        clearInputLock();
                        return;
                    }
                    // '1' (49) and '3' (51) open panels 0 and 1.
                    if (key == 49) {
                        game.openPanel(0);
                        clearInputLock();
                    } else if (key == 51) {
                        game.openPanel(1);
                        clearInputLock();
                    }
                } else {
                    if (sceneState == 10) {
                        clearInputLock();
                        return;
                    }
                    // Mode 19 waits for key '0' after the list has been fully shown, then closes
                    // it and frees the scene.
                    if (sceneState == 19) {
                        if (key == 48 && game.listIndex >= game.listItems.length) {
                            game.scrollOffset = -1;
                            game.clearList();
                            game.dialogState = 0;
                            sceneState = 0;
                        }
                        clearInputLock();
                        return;
                    }
                }
                // A dialog takes only confirm keys; from dialogStep 5 on, confirm closes it and
                // frees the scene.
                if (game.dialogStep != 0) {
                    if (!isConfirmKey(key)) {
                        return;
                    }
                    if (game.dialogStep >= 5) {
                        game.scrollOffset = -1;
                        game.clearList();
                        game.dialogStep = 0;
                        game.dialogState = 0;
                        sceneState = 0;
                    }
                }
                if (game.actionIndex != -1) {
                    if (isConfirmKey(key)) {
                        // Confirm marks the choice as made (actionType 12) for op 8 to read; other
                        // keys move the selection.
                        game.actionType = 12;
                    } else {
                        game.handleMenuNavigation();
                        pendingDir = (byte) key;
                    }
                    clearInputLock();
                } else if (game.menuIndex >= 0) {
                    if (isConfirmKey(key)) {
                        // menuIndex steps by 2 through menuLayout. Confirm past the last entry
                        // closes the message and clears the title; cancel closes it at once.
                        if (game.menuIndex + 2 >= game.menuLayout.length) {
                            game.title = null;
                            sceneState = 0;
                            game.clearMenu();
                        } else {
                            game.menuIndex = (short) (game.menuIndex + 2);
                            sceneState = 1;
                        }
                    } else if (isCancelKey(key)) {
                        sceneState = 0;
                        game.menuIndex = -1;
                    }
                    clearInputLock();
                } else if (sceneState == 16) {
                    // Save prompt: confirm sets game.phase to 100 after flushing; cancel sets
                    // phase 99 back when the prompt was opened from there.
                    if (isConfirmKey(key)) {
                        sceneState = 0;
                        game.canvas.flushScreen();
                        game.frameTick = 0;
                        game.phase = 100;
                    } else if (isCancelKey(key)) {
                        if (game.prevMode == 99)
                            game.phase = 99;
                        sceneState = 0;
                    }
                    clearInputLock();
                } else if (sceneState == 20) {
                    if (isConfirmKey(key)) {
                        // Heal prompt: on confirm the cost is paid and the party healed, or with
                        // too little gold a notice shows and the purchase menu opens; both go to
                        // mode 17, which freezes update().
                        if (game.gold >= healCost) {
                            game.gold -= healCost;
                            game.healParty();
                            game.frameTick = 0;
                            game.showText("恢复完毕！", 0);
                            sceneState = 17;
                        } else {
                            game.showText("您的钱不够！", 0);
                            game.battleSystem.setMode(0);
                            sceneState = 17;
                        }
                    } else if (isCancelKey(key)) {
                        sceneState = 16;
                    }
                    clearInputLock();
                } else if (moveStep >= moveSteps && sceneState == 0 && !menuBlocked) {
                    if (sceneState == 0) {
                        if (key == -6 && mapId != 65) {
                            game.openGameMenu();
                        } else if (key == -7 && mapId != 65) {
                            game.battleSystem.clearSavedMode();
                        }
                    }
                    pendingDir = (byte) -key;
                    applyDirectionAction();
                }
            }
        }
    }

    /**
     * Starts the animation states for the three entity layers (0 objects, 1 triggers, 2 npcs),
     * which getTable kinds and op 33 match. It then loads the hero sprite, chest group 100 and
     * groups 84, 86 and 93 for icons and monsters.
     */
    final void initLayers() {
        initLayerFrames(objects, 0);
        initLayerFrames(triggers, 1);
        initLayerFrames(npcs, 2);
        game.loadHeroSprite(heroCostume);
        game.loadIndexedResource(100);
        game.loadSprite(84);
        game.loadSprite(86);
        game.loadSprite(93);
    }

    /**
     * During a switch (mode 6) it draws only the loading screen. Otherwise the order is: ground,
     * map-65 zones, NPCs, entities behind the hero, monsters, walking hero, op 64 animation,
     * entities in front, over layer, effects, icons, triggers and the riding hero. After those
     * come the hint, the HUD or a menu, the area banner, prompts, fades, covers, lists, the op 62
     * effect and messages.
     */
    final void drawScene(com.a.a.d.h graphics) {
        screenGraphics = graphics;
        painter = PainterFactory.createPainter(graphics);
        if (sceneState == 6) {
            if (this.imgLoading == null) {
                this.imgLoading = game.canvas.loadImage("/data/ui/loading.png");
            }
            screenGraphics.setColor(10135458);
            // The bars sit stage * 20 px from the top and bottom edges: stage 4 gives 80.
            int barY = game.canvas.loadProgress * 320 / 2 / 8;
            screenGraphics.o(0, barY - 160, 240, 160);
            screenGraphics.o(0, 320 - barY, 240, 320);
            int[] stripes = new int[] {
                    8293511,
                    14083294,
                    15332848,
                    14083294,
                    11386294,
                    10135458,
                    8293511,
                    7039836
            };
            for (int i = 0; i < 8; i++) {
                screenGraphics.setColor(stripes[i]);
                screenGraphics.m(0, barY - 8 + i, 240, barY - 8 + i);
                screenGraphics.m(0, 320 - barY + i, 240, 320 - barY + i);
            }
            screenGraphics.a(imgLoading, 0, barY, 36);
            screenGraphics.a(imgLoading, 0, 320 - barY, 20);
            Painter.drawTransformed(imgLoading, 240, barY, 40, 4);
            Painter.drawTransformed(imgLoading, 240, 320 - barY, 24, 4);
        } else {
            // The tile scroll offsets use -cameraX / 16, and the sub-tile remainder is kept in
            // offsetX.
            if (cameraX >= 0) {
                scrollTileX = 0;
                offsetX = cameraX;
            } else {
                scrollTileX = (short) (-cameraX / 16);
                offsetX = cameraX % 16;
            }
            if (cameraY >= 0) {
                scrollTileY = 0;
            } else {
                scrollTileY = (short) (-cameraY / 16);
            }
            drawSpriteList(groundLayer, moduleImages, -cameraX + (cameraX > 0 ? offsetX : 0), -cameraY, moduleFrames,
                    graphics, 256, 336, true);
            // Map 65 keeps the hero in riding mode, and each frame it finds the zoneBounds
            // rectangle the hero is in on screen.
            if (mapId == 65) {
                if (sceneType != 3)
                    enterScene(3);
                zoneIndex = -1;
                game.loadIndexedResource(56);
                int zone = 0;
                while (zone < zoneBounds.length) {
                    if ((heroPixelX + cameraX) / 16 < zoneBounds[zone][0]
                            || (heroPixelX + cameraX) / 16 > zoneBounds[zone][2]
                            || (heroPixelY + cameraY) / 16 < zoneBounds[zone][1]
                            || (heroPixelY + cameraY) / 16 > zoneBounds[zone][3]) {
                        zone++;
                        zone = (byte) zone;
                        continue;
                    }
                    zoneIndex = (byte) zone;
                    // zoneStep counts 0 to 5 inside a zone. Frames 0 to 4 animate the marker, then
                    // the zone's own frame zoneIndex + 6 shows with a blinking frame 13 or 14
                    // right of the zone.
                    zoneStep = (byte) Math.min(5, zoneStep + 1);
                    int zx = (zoneBounds[zone][2] << 4) + 16;
                    int zy = (zoneBounds[zone][1] + zoneBounds[zone][3] << 4) / 2;
                    drawFrameAt(56, zoneStep >= 5 ? zoneIndex + 6 : zoneStep, zx, zy, 0);
                    if (zoneStep >= 5) {
                        drawFrameAt(56, frameTick % 4 / 2 + 13, zx, zy, 0);
                    }
                    break;
                }
                if (zoneIndex == -1) {
                    zoneStep = -1;
                }
            }
            if (npcs != null) {
                for (int i = 0; i < npcs.length; i++) {
                    drawEntity(i, npcs, 2);
                }
            }
            if (doors != null) {
                for (int i = (byte) (doors.length - 1); i >= 0; i--, i = (byte) i) {
                    if (isBelow(doors[i]) && isOnScreen(doors[i]))
                        updateEntity(i, doors);
                }
            }
            if (screenCoverMode == 4) {
                screenGraphics.setColor(0);
                screenGraphics.o(0, 0, 240, 320);
            }
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    if (isBelow(objects[i]))
                        drawEntity(i, objects, 0);
                }
            }
            // Monsters draw only in mode 0, skipping removed ones (-1). The boss slot uses group
            // 93. The alert icon shows while the counter in [5] is 1 to 4, the start of each
            // 50-frame cycle.
            if (monsters != null && sceneState == 0) {
                for (byte slot = 0; slot < monsters.length; slot += 6) {
                    if (monsters[slot] >= 0) {
                        game.drawSprite(bossMonsterSlot == slot ? 93 : 86, frameTick % 4,
                                monsters[slot + 1] + 8 + cameraX,
                                monsters[slot + 2] + 16 + cameraY, 0);
                        if (monsters[slot + 5] > 0 && monsters[slot + 5] < 5) {
                            game.drawSprite(84, monsters[slot + 5],
                                    cameraX + monsters[slot + 1] + 5,
                                    cameraY + monsters[slot + 2], 0);
                        }
                    }
                }
            }
            if (heroVisible && sceneType != 3) {
                drawHero();
            }
            // The op 64 animation advances here: anim[0] is the frame, anim[1] the frames left on
            // it. Past the last frame it wraps to 0 and sets walking mode, and cutsceneStep counts
            // up for the op.
            if (cutsceneStep >= 0 && GameData.animations[101] != null) {
                drawFrameAt(
                        101,
                        GameData.animations[101][0][GameData.cutsceneAnim[0]][0],
                        screenX(GameData.cutsceneAnim[3]),
                        screenY(GameData.cutsceneAnim[4]),
                        0);
                short[] anim = GameData.cutsceneAnim;
                short[][] frames = GameData.animations[101][0];
                if (anim[1] <= 0) {
                    anim[0]++;
                    if (anim[0] >= frames.length) {
                        sceneType = 0;
                        anim[0] = 0;
                    }
                    anim[1] = frames[anim[0]][1];
                }
                anim[1]--;
                cutsceneStep++;
            }
            if (doors != null) {
                for (int i = (byte) (doors.length - 1); i >= 0; i--, i = (byte) i) {
                    if (isAbove(doors[i]) && isOnScreen(doors[i])) {
                        updateEntity(i, doors);
                    }
                }
            }
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    if (isAbove(objects[i]))
                        drawEntity(i, objects, 0);
                }
            }
            if (overLayer != null) {
                drawSpriteList(overLayer, moduleImages, -cameraX, -cameraY, moduleFrames, graphics, 240, 320, false);
            }
            // Walked backwards so removing a finished effect does not skip the next one.
            for (int i = effects.size() - 1; i >= 0; i--) {
                FrameAnimation effect = (FrameAnimation) effects.elementAt(i);
                game.drawSprite(effect.group,
                        GameData.animSequences[effect.group][effect.sequence][effect.frame][0],
                        cameraX + effect.x, cameraY + effect.y, effect.flags);
                effect.nextFrame();
                if (effect.isFinished()) {
                    effects.removeElementAt(i);
                }
            }
            // Object icons (column 6 above 0, not pushable) are drawn 20 px above the tile top.
            if (objects != null) {
                for (int i = objects.length - 1; i >= 0; i--) {
                    if (objects[i][6] > 0 && objects[i][8] != 1 && isOnScreen(objects[i])) {
                        game.drawSprite(84, GameData.frameValue(frameTick, objects[i][6]),
                                cameraX + (objects[i][0] << 4) + 8, cameraY + (objects[i][1] << 4) - 20, 0);
                    }
                }
            }
            if (triggers != null) {
                for (int i = 0; i < triggers.length; i++)
                    drawEntity(i, triggers, 1);
            }
            // A riding hero is drawn after the over layer and the triggers, so it stays on top of
            // them.
            if (heroVisible && sceneType == 3)
                drawHero();
            // Hint frame 61 shows for 6 of every 8 ticks, 62 for the other 2.
            if (hintState != -1) {
                int hintFrame;
                if (game.tick % 8 < 6) {
                    hintFrame = 0;
                } else {
                    hintFrame = 1;
                }
                hintFrame += 61;
                game.drawSprite(87, hintFrame, heroPixelX + cameraX + 8, heroPixelY + cameraY - 16 - 10, 0);
            }
            // A choice list is centred vertically at 28 px per entry: 3 choices start at (320 -
            // 84) / 2 = 118.
            if (game.actionIndex != -1) {
                game.drawMenu(320 - game.choiceTexts.length * 28 >> 1, 28);
            } else if (game.phase == -10 && screenCoverMode != 4 && mapId != 65) {
                // When cellPositions[mapId] has more than 5 entries, entries 2 to 5 each add a
                // mark to the small panel when not -1.
                if (game.cellPositions[mapId].length > 5) {
                    game.drawPanel(false, 1, 1, 12, 12);
                    screenGraphics.setColor(13693175);
                    if (game.cellPositions[mapId][2] != -1)
                        screenGraphics.o(6, 2, 2, 6);
                    if (game.cellPositions[mapId][3] != -1)
                        screenGraphics.o(6, 6, 2, 6);
                    if (game.cellPositions[mapId][4] != -1)
                        screenGraphics.o(2, 6, 6, 2);
                    if (game.cellPositions[mapId][5] != -1)
                        screenGraphics.o(6, 6, 6, 2);
                }
                // The second-to-last icon appears only when riding is unlocked (unlock bit 0,
                // costume 0), the same test key '9' uses.
                for (int i = 0; i < game.iconImages.length - 1; i++) {
                    if (i != game.iconImages.length - 2
                            || BattleScreen2.hasBit(unlockFlags, 0) && heroCostume == 0)
                        screenGraphics.a(game.iconImages[i], i * 47 + 47, 317, 33);
                }
                screenGraphics.a(game.iconImages[4], 0, 267, 20);
                screenGraphics.a(imgUI[0], 3, 317, 36);
                screenGraphics.a(imgUI[1], 237, 317, 40);
            } else if (game.phase == -10 && screenCoverMode != 4 && mapId == 65) {
                screenGraphics.a(game.iconImages[4], 0, 267, 20);
            }
            BattleScreen2 g = game;
            if (g.bannerStep > 0 && g.phase == -10 && g.areaNames != null) {
                int[][] growBars = new int[][] {
                        new int[0],
                        { 0, 159, 60, 2 },
                        { 0, 159, 60, 2 },
                        { 0, 159, 120, 2 },
                        { 0, 158, 240, 4 },
                        { 0, 152, 240, 20 },
                        { 0, 144, 240, 40 } };
                int[][] shrinkBars = new int[][] {
                        { 0, 144, 240, 40 },
                        { 0, 152, 240, 25 },
                        { 0, 158, 240, 4 },
                        { 120, 159, 120, 2 },
                        { 180, 159, 60, 2 } };
                // bannerStep 1 to 5 grows the banner, 6 to 19 holds it with the area name, and 20 to
                // 24 shrinks it. At 25 it resets to 0. The map switch sets it to 1, and row 0 of
                // growBars is never reached.
                if (g.bannerStep < 6) {
                    g.drawFrameBox(growBars[g.bannerStep][0], growBars[g.bannerStep][1], growBars[g.bannerStep][2], growBars[g.bannerStep][3]);
                } else if (g.bannerStep >= 20) {
                    g.drawFrameBox(shrinkBars[g.bannerStep - 20][0], shrinkBars[g.bannerStep - 20][1],
                            shrinkBars[g.bannerStep - 20][2], shrinkBars[g.bannerStep - 20][3]);
                } else {
                    g.drawFrameBox(growBars[6][0], growBars[6][1], growBars[6][2], growBars[6][3]);
                    BattleScreen2.drawTitle(g.areaNames[g.mapScene.mapId]);
                }
                g.bannerStep++;
            }
            if (g.bannerStep >= 25) {
                g.bannerStep = 0;
            }
            if (sceneState == 16) {
                game.showPrompt("是否保存当前进度？");
                game.drawConfirmKey();
                game.drawCancelKey();
            } else if (sceneState == 20) {
                game.clearMenu();
                game.showPrompt("是否花费" + healCost + "进行恢复？");
                game.drawConfirmKey();
                game.drawCancelKey();
            }
            // Each fade type scales its geometry by fadeCounter as it counts 8 down to 0. Types 0
            // and 1 use 20 px per count vertically, 4 and 5 15 px horizontally, and 2 and 3 widen
            // by 30 px per count as the counter falls. Types 6 and 7 scale the value given to
            // Painter.setColor.
            if (fadeCounter >= 0) {
                switch (fadeType) {
                    case 0:
                        screenGraphics.setColor(0);
                        screenGraphics.o(0, fadeCounter * 20 - 320, 240, 320);
                        screenGraphics.o(0, 320 - fadeCounter * 20, 240, 320);
                        break;
                    case 1:
                        screenGraphics.setColor(0);
                        screenGraphics.o(0, fadeCounter * 20 + 160, 240, 320);
                        screenGraphics.o(0, -160 - fadeCounter * 20, 240, 320);
                        break;
                    case 2:
                        screenGraphics.setColor(0);
                        screenGraphics.o(0, 0, (8 - fadeCounter) * 30, 320);
                        break;
                    case 3:
                        screenGraphics.setColor(0);
                        screenGraphics.o((8 - fadeCounter) * 30, 0, 240, 320);
                        break;
                    case 4:
                        screenGraphics.setColor(0);
                        screenGraphics.o(fadeCounter * 15 - 240, 0, 240, 320);
                        screenGraphics.o(240 - fadeCounter * 15, 0, 240, 320);
                        break;
                    case 5:
                        screenGraphics.setColor(0);
                        screenGraphics.o(fadeCounter * 15 + 120, 0, 240, 320);
                        screenGraphics.o(-120 - fadeCounter * 15, 0, 240, 320);
                        break;
                    case 6:
                        Painter.setColor(520093696 * (8 - fadeCounter));
                        screenGraphics.o(0, 0, 240, 320);
                        break;
                    case 7:
                        Painter.setColor(520093696 * fadeCounter);
                        screenGraphics.o(0, 0, 240, 320);
                        break;
                    default:
                        break;
                }
                fadeCounter--;
                if (fadeCounter == -1) {
                    sceneState = 0;
                }
            }
            // Modes 1 and 2 draw bands of effectLevel * 4 px at top and bottom: level 8 gives 32
            // px. Mode 2 switches itself off when the level drops below 0.
            if (screenCoverMode > 0) {
                if (screenCoverMode != 1 && screenCoverMode != 2) {
                    if (screenCoverMode == 3) {
                        screenGraphics.setColor(0);
                        screenGraphics.o(0, 0, 240, 320);
                    }
                } else {
                    if (screenCoverMode == 1) {
                        effectLevel++;
                        if (effectLevel > 8)
                            effectLevel = 8;
                    } else if (screenCoverMode == 2) {
                        effectLevel--;
                        if (effectLevel < 0)
                            screenCoverMode = 0;
                    }
                    int bandH = effectLevel * 4;
                    screenGraphics.setColor(0);
                    screenGraphics.o(0, 0, 240, bandH);
                    screenGraphics.o(0, 320 - bandH, 240, bandH);
                }
            }
            if (sceneState == 19) {
                game.scrollList(game.listX, 120 - game.listItems.length / 2 * 20);
            }
            if (game.dialogStep != 0) {
                game.drawListBox();
            }
            // The op 62 effect draws at the screen centre (120,160); its text list starts once the
            // animation has finished.
            if (effectState != -1) {
                BattleScreen2.fillScreen(0);
                if (pendingEffect.isFinished()) {
                    game.scrollList(game.listX, 203);
                }
                game.drawSprite(pendingEffect.group,
                        GameData.animSequences[pendingEffect.group][pendingEffect.sequence][pendingEffect.frame][0],
                        120, 160, 0);
                pendingEffect.nextFrame();
            }
            game.drawMessage();
            // frameTick drives the chest, monster, icon and riding frame cycles; it wraps to 0
            // after 10000.
            frameTick++;
            if (frameTick > 10000) {
                frameTick = 0;
            }
        }
    }

    /**
     * Tile under the hero's top-left pixel; during a step this is the tile it is leaving or
     * entering, depending on the direction.
     */
    final byte heroTileX() {
        return (byte) (heroPixelX / 16);
    }

    final byte heroTileY() {
        return (byte) (heroPixelY / 16);
    }

    /**
     * Loads the tile pieces of image set mapDataId: the frame table from its .data file and each
     * listed PNG. The old set is dropped first so both are not held at once.
     */
    public final void reloadMapData() {
        int i = 0;
        moduleFrames = null;
        moduleImages = null;
        System.gc();
        byte[] modData = game.readResource(new StringBuffer("/data/module/").append(mapDataId).append(".data").toString());
        game.readPos = 0;
        moduleFrames = game.readShortMatrix(modData);
        moduleImages = new com.a.a.d.i[moduleImageIds[mapDataId].length];
        for (; i < moduleImageIds[mapDataId].length; i++) {
            if (moduleImageIds[mapDataId][i] != -1) {
                moduleImages[i] = game.canvas.loadImage(new StringBuffer("/data/module/").append(moduleImageIds[mapDataId][i])
                        .append(".png").toString());
            }
        }
    }

    /**
     * Marks the monster that last chased the hero as removed (-1), so update() and drawScene
     * ignore it for the rest of the visit.
     */
    public final void clearMonsterTarget() {
        if (this.monsterHitIndex >= 0 && this.monsterHitIndex * 6 < this.monsters.length) {
            this.monsters[this.monsterHitIndex * 6] = -1;
        }
    }

    /**
     * Theme per image set: sets 0 to 3 use theme 0, sets 4 to 9 use themes 1 to 6.
     */
    public final void updateAreaTheme() {
        this.game.canvas.setAreaTheme((new byte[] { 0, 0, 0, 0, 1, 2, 3, 4, 5, 6 })[this.mapDataId]);
    }

    /**
     * Per-frame logic, frozen in modes 16, 17 and 20. It finishes a running hero step and runs
     * routes and scripts. A warp request becomes a switch once the step ends; then it either
     * performs the switch or handles interaction, moving objects and monsters.
     */
    final void update() {
        if (sceneState != 16 && sceneState != 17 && sceneState != 20) {
            if (moveStep < moveSteps) {
                // The camera follows only while the hero is inside the scroll limits, so near a
                // map edge the hero walks on screen instead. On a map 480 px wide, the camera
                // moves for hero x from 112 to 352.
                if (moveDeltaX > 0 && heroPixelX >= scrollLimitX && heroPixelX < scrollLimitXMax
                        || moveDeltaX < 0 && heroPixelX > scrollLimitX && heroPixelX <= scrollLimitXMax) {
                    cameraX -= moveDeltaX;
                }
                if (moveDeltaY > 0 && heroPixelY >= scrollLimitY && heroPixelY < scrollLimitYMax
                        || moveDeltaY < 0 && heroPixelY > scrollLimitY && heroPixelY <= scrollLimitYMax) {
                    cameraY -= moveDeltaY;
                }
                clampCamera();
                heroPixelX += moveDeltaX;
                heroPixelY += moveDeltaY;
                // Keeps the hero inside the map: within 8 px of the far edge it is set onto the
                // last tile.
                if (heroPixelY < 0) {
                    heroPixelY = 0;
                } else if (heroPixelY >= mapPixelHeight - 8) {
                    heroPixelY = mapPixelHeight - 16;
                }
                if (heroPixelX < 0) {
                    heroPixelX = 0;
                } else if (heroPixelX >= mapPixelWidth - 8) {
                    heroPixelX = mapPixelWidth - 16;
                }
                heroFrame = heroFrameBase;
                if (sceneType == 0) {
                    // walkPhase shifts the walking frame by 2 and flips after the last step of
                    // each cycle.
                    heroFrame += (walkPhase << 1) + animSteps[sceneType][moveStep];
                    if (moveStep + 1 == moveSteps) {
                        walkPhase ^= 1;
                    }
                } else {
                    heroFrame += animSteps[sceneType][moveStep];
                }
                moveStep++;
            } else {
                moveStep = 100;
            }
            updateHeroMovement();
            // A warp chosen during a step waits for the step to end before the switch starts.
            if (sceneState == 5 && moveStep >= moveSteps) {
                sceneState = 6;
            }
            // The switch saves the current map, chooses the target and loads its tables. It
            // unloads sprite groups the new map does not use, places the hero, reloads layers,
            // monsters and scripts, and resets per-visit state, reporting load stages 0 to 8 along
            // the way.
            if (sceneState == 6) {
                forcedRide = false;
                game.loadAnimationFrames();
                updateLoadProgress(0);
                saveMapState();
                lastMapId = this.mapId;
                // switchMode -2 means a warp was used (interactTarget); startMap sets -1 to go to
                // targetMapId at the position it stored. A warp whose column 3 is -1 leads back to
                // the previous map and arrives at the warp last left from.
                if (switchMode == -2) {
                    byte[][] warps = this.warpPoints;
                    byte targetWarp;
                    if (warps[interactTarget][3] == -1) {
                        byte oldMapId = this.mapId;
                        this.mapId = prevMapId;
                        prevMapId = oldMapId;
                        targetWarp = this.prevWarpIndex;
                        this.prevWarpIndex = interactTarget;
                    } else {
                        prevMapId = this.mapId;
                        this.prevWarpIndex = interactTarget;
                        this.mapId = warps[interactTarget][4];
                        targetWarp = warps[interactTarget][3];
                    }
                    this.targetWarpIndex = targetWarp;
                } else {
                    this.mapId = targetMapId;
                }
                loadMapTables();
                // Marks the sprite groups still needed: 0 and 5, plus every group the new map's
                // tables use; all others are unloaded.
                byte[] loaded = new byte[GameData.spriteImages.length];
                loaded[0] = 1;
                loaded[5] = 1;
                if (this.objects != null) {
                    for (int i = this.objects.length - 1; i >= 0; i--)
                        loaded[this.objects[i][2]] = 1;
                }
                if (triggers != null) {
                    for (int i = triggers.length - 1; i >= 0; i--)
                        loaded[triggers[i][2]] = 1;
                }
                if (npcs != null) {
                    for (int i = npcs.length - 1; i >= 0; i--)
                        loaded[npcs[i][2]] = 1;
                }
                for (int i = loaded.length - 1; i >= 0; i--) {
                    if (loaded[i] == 0)
                        BattleScreen2.unloadMapSprite(i);
                }
                if (switchMode != -1) {
                    byte target = this.targetWarpIndex;
                    byte[][] warps = this.warpPoints;
                    if (warps[target][2] != 0) {
                        // The arrival facing is the reverse of the warp's direction: 1 gives 2, 2
                        // gives 1, 3 gives 4 and 4 gives 3, for example ((3-1)/2)*2 + 1 + 3%2 = 4.
                        heroDirection = (byte) (((warps[target][2] - 1) / 2 << 1) + 1 + warps[target][2] % 2);
                    }
                    heroPixelX = warps[target][0] << 4;
                    heroPixelY = warps[target][1] << 4;
                }
                resetFrame();
                loadMapData();
                updateLoadProgress(1);
                initLayers();
                loadMonsters();
                updateLoadProgress(2);
                loadScripts();
                updateLoadProgress(3);
                // After a warp that fires on stepping onto it, the hero at once tries a step in
                // its arrival direction.
                if ((switchMode == -2 || switchMode == -3) && this.warpPoints[this.targetWarpIndex][5] == 1) {
                    pendingDir = heroDirection;
                    applyDirectionAction();
                }
                switchMode = -2;
                game.bannerStep = 1;
                eventLatch = 0;
                game.frameTick = 0;
                scriptStarted = new byte[16];
                clearInputLock();
                game.accessRecord(0, null, 4);
                loadMapTexts();
                updateLoadProgress(4);
                updateAreaTheme();
                updateLoadProgress(5);
                updateLoadProgress(6);
                updateLoadProgress(7);
                updateLoadProgress(8);
                sceneState = 0;
            } else {
                // An interaction picked in applyDirectionAction shows the object's text, headed by
                // its name unless the name is the generic passerby label.
                if (sceneState == 2) {
                    if (this.objects[interactTarget][4] != 0 && this.objects[interactTarget][5] > 0) {
                        game.title = npcNames[interactTarget];
                        if (game.title.equals("路人"))
                            game.title = null;
                        showMessage(elementNames[this.objects[interactTarget][5] - 1]);
                    } else {
                        sceneState = 0;
                    }
                }
                // Moves visible objects by behaviour: 2 follows its path, 4 follows its path and
                // carries a riding hero with it, and 5 wanders inside its rectangle.
                if (this.objects != null) {
                    for (int i = this.objects.length - 1; i >= 0; i--) {
                        byte[][] objs = this.objects;
                        if (objs[i][4] == 1 || objs[i][4] == 2) {
                            switch (objs[i][8]) {
                                case 2: {
                                    advanceMover(i);
                                    break;
                                }
                                case 4: {
                                    advanceMover(i);
                                    if (pathTarget != -1 && i == pathTarget) {
                                        heroPixelX = (this.objects[pathTarget][0] << 4)
                                                + walkOffsetX(moverState[pathTarget][0], moverState[pathTarget][1], moverState[pathTarget][2]);
                                        heroPixelY = (this.objects[pathTarget][1] << 4)
                                                + walkOffsetY(moverState[pathTarget][0], moverState[pathTarget][1], moverState[pathTarget][2]);
                                        updateCamera();
                                    }
                                    break;
                                }
                                case 5:
                                    if (moverPath[i] != null) {
                                        // Wanderers take 8 frames per tile and pause by counting
                                        // down from above 100.
                                        moverState[i][2] = 8;
                                        if (moverState[i][1] < 100) {
                                            moverState[i][1]++;
                                        } else if (moverState[i][1] > 100) {
                                            moverState[i][1]--;
                                            break;
                                        }
                                        if (moverState[i][1] >= moverState[i][2]) {
                                            moverState[i][1] = 100;
                                            // A wanderer stands still while the hero is within one
                                            // tile of it.
                                            if (Math.abs(heroPixelX / 16 - this.objects[i][0]) <= 1
                                                    && Math.abs(heroPixelY / 16 - this.objects[i][1]) <= 1) {
                                                break;
                                            }
                                            // 30% pause for 8 frames (108 counts down to 100).
                                            // Below 94 the object keeps its direction if the step
                                            // stays inside the rectangle. Otherwise it tries the
                                            // four directions from a random start, skipping the
                                            // current one, and stays idle if none fits.
                                            int roll = BattleScreen2.nextRandom(100);
                                            if (roll < 30) {
                                                moverState[i][1] = 108;
                                                break;
                                            }
                                            if (roll < 94 && isInMoverBounds(i, moverState[i][0])) {
                                                moverState[i][1] = 0;
                                                this.objects[i][0] += dirDx[moverState[i][0]];
                                                this.objects[i][1] += dirDy[moverState[i][0]];
                                                break;
                                            }
                                            byte[] blocked = new byte[] { 0, 0, 0, 0 };
                                            blocked[moverState[i][0]] = -1;
                                            int dir = BattleScreen2.nextRandom(4);
                                            int tries = 0;
                                            while (tries < 4) {
                                                if (blocked[dir] != -1) {
                                                    if (isInMoverBounds(i, dir)) {
                                                        moverState[i][0] = (byte) dir;
                                                        moverState[i][1] = 0;
                                                        this.objects[i][0] += dirDx[dir];
                                                        this.objects[i][1] = (byte) (dirDy[dir] + this.objects[i][1]);
                                                        break;
                                                    }
                                                    blocked[dir] = -1;
                                                }
                                                tries++;
                                                dir++;
                                                dir %= 4;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Monsters act only while no dialog is open and after idleTimer has run out.
                if (game.dialogState == 0) {
                    if (idleTimer > 0) {
                        idleTimer--;
                    } else if (spawnPoints.length > 0) {
                        int entry = 0;
                        int spawn = 0;
                        // entry walks spawnPoints in pairs while spawn walks monsters in sixes, so
                        // monster n belongs to spawn point n.
                        while (spawn < monsters.length) {
                            if (monsters[spawn] == 0) {
                                // A wandering monster becomes alerted when the walking hero comes
                                // within alertRange; otherwise it drifts 1 px per frame toward its
                                // target. Every 24 frames it picks a new target (70%) or stops.
                                if (sceneType == 0 && isInRange(monsters[spawn + 1], monsters[spawn + 2], heroPixelX,
                                        heroPixelY, alertRange)) {
                                    monsters[spawn] = monsterTierTable[monsterTier][3];
                                } else {
                                    if (monsters[spawn + 3] >= 0) {
                                        adjustMonsterPos(spawn, monsters[spawn + 3], monsters[spawn + 4], 1);
                                    }
                                    if (frameTick % 24 == 0) {
                                        monsters[spawn + 5] = 0;
                                        if (BattleScreen2.chance(70)) {
                                            setMonsterPos(spawn, entry);
                                        } else {
                                            monsters[spawn + 3] = -1;
                                        }
                                    }
                                }
                            } else if (monsters[spawn] > 0) {
                                monsters[spawn + 5]++;
                                if (monsters[spawn + 5] > 50) {
                                    monsters[spawn + 5] = 0;
                                }
                                // An alerted monster chases only in mode 0 while walking or
                                // pushing. If the hero is still within chaseRange of its spawn
                                // point, it closes in at chaseStep and starts a battle once the
                                // hero is idle within 10 px; otherwise it goes back to wandering.
                                if (sceneState == 0 && sceneType <= 1) {
                                    if (isInRange(spawnPoints[entry] << 4, spawnPoints[entry + 1] << 4, heroPixelX,
                                            heroPixelY, chaseRange)) {
                                        if (sceneType > 1) {
                                            return;
                                        }
                                        monsterHitIndex = (byte) (entry / 2);
                                        if (moveStep >= moveSteps && isInRange(monsters[spawn + 1],
                                                monsters[spawn + 2], heroPixelX, heroPixelY, 10)) {
                                            if (bossMonsterSlot == spawn) {
                                                bossBattle = true;
                                            }
                                            // A random battle has 1 or 2 enemies, or 2 or 3 once
                                            // the lead hero's stats[17] is 6 or more. Each enemy
                                            // is a random id from the pool, from index 2 on, with
                                            // a random level in the pool's range.
                                            byte count = game.heroes[0].stats[17] >= 6
                                                    ? (byte) (BattleScreen2.nextRandom(2) + 2)
                                                    : (byte) (BattleScreen2.nextRandom(2) + 1);
                                            int[] dims = new int[] { count, 2 };
                                            game.enemyGroup = (byte[][]) Array.newInstance(byte.class, dims);
                                            for (int i = 0; i < game.enemyGroup.length; i++) {
                                                game.enemyGroup[i][0] = monsterPool[BattleScreen2.randomRange(2, monsterPool.length - 1)];
                                                game.enemyGroup[i][1] = (byte) BattleScreen2.randomRange(monsterPool[0], monsterPool[1]);
                                            }
                                            game.startBattle();
                                            game.battleType = 1;
                                            return;
                                        }
                                        adjustMonsterPos(spawn, heroPixelX, heroPixelY, chaseStep);
                                    } else {
                                        monsters[spawn] = 0;
                                        setMonsterPos(spawn, entry);
                                    }
                                }
                            }
                            spawn += 6;
                            spawn = (byte) spawn;
                            entry += 2;
                            entry = (byte) entry;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only requests a switch: it sets the arrival tile and 0-based facing (stored plus one), the
     * target map and switchMode -1, and enters mode 6. The next update() performs the load.
     */
    public final void startMap(int target, int x, int y, int dir) {
        heroPixelX = x << 4;
        heroPixelY = y << 4;
        heroDirection = (byte) (dir + 1);
        sceneState = 6;
        targetMapId = (byte) target;
        switchMode = -1;
        moveStep = 100;
    }
}
