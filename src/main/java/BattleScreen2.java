import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game state and its phase machine: the map (-10), the battle, the shop (120), the game menu
 * (99) and its screens, saving (100) and the end of the game (40). Also holds the party, the bag,
 * the pets and the sprite loaders.
 */
public final class BattleScreen2 extends BattleScreen {
    static String[] monNames;
    static byte[][][] baseStatRanges;
    // Battle and effect sprite groups drawn by drawSprite; their sequences are GameData.animSequences.
    private static com.a.a.d.i[] animImages = new com.a.a.d.i[200];
    private static short[][][] animModules = new short[200][][];
    private static short[][][][] animFrames = new short[200][][][];

    GameCanvas canvas;
    MapScene mapScene;
    PurchaseMenu battleSystem;
    int gold;
    byte maxTurns;
    byte captureLimit;
    byte storyFlags;
    byte partyMode;
    Hero[] heroes;
    Hero[] party;
    Hero[] allPets;
    byte petCount;
    // [category][slot] = {item, count, level, -1 empty or 0}
    byte[][][] bagSlots;
    byte enemyCount;
    byte[][] enemyGroup;
    byte battleType;
    String[] choiceTexts;
    byte actionIndex = -1;
    byte actionType;
    String title;
    byte speakerIndex = -1;
    byte speakerPose;
    int listX = 10;
    String[] gridValues = new String[1];
    byte pageIndex;
    byte phase = -10;
    byte prevMode;
    byte loaderDoneTicks = -1;
    byte pendingFlag = -1;
    short frameTick;
    byte bannerStep;
    int dataPos;
    String[] areaNames;
    byte[][] cellPositions;
    com.a.a.d.i[] iconImages = new com.a.a.d.i[5];
    Object popup;

    // Items and skills of data 4: {name, description}; {category, kind, amount, price / 10}.
    String[][] itemInfo;
    byte[][] itemData;
    String[] skillNames;
    // {mp cost, power %, kind: 0 one enemy, 1 all enemies, 2 heal an ally, 3 guard}
    byte[][] skillData;
    private boolean pagedTextDrawn;
    private boolean reloading;
    private String[] helpLines;

    BattleScreen2(GameCanvas canvas) {
        this.canvas = canvas;
        wrapWidth = 220;
        charsPerLine = (short) (224 / charSize);
        textX = 10;
        initGame();
    }

    /**
     * Builds the whole game from the data and the save: tables, party, bag and pets, the shop's
     * purchases, then the map, whose monsters need the hero's level.
     */
    final void initGame() {
        GameData.load(this);
        byte[] data = loadData(4);
        readPos = 2;
        itemInfo = readStringMatrix(data);
        itemData = readByteMatrix(data);
        skillNames = readStringArray(data);
        skillData = readByteMatrix(data);
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = canvas.loadImage("/data/ui/icon" + i + ".png");
        }
        loadBattleData();
        battleSystem = new PurchaseMenu(this);
        battleSystem.loadConfig();
        battleSystem.loadPurchases();
        loadDigits();
        enterMap();
    }

    /**
     * The map of the saved record, its area banner and its music.
     */
    private void enterMap() {
        textWidth = wrapWidth;
        MapScene.sceneState = 0;
        mapScene = new MapScene(this);
        accessRecord(0, null, 4);
        phase = -10;
        bannerStep = 1;
        mapScene.updateAreaTheme();
    }

    final byte[] loadData(int id) {
        return readEntry("data/data.bin", id);
    }

    final void update() {
        tick++;
        if (loaderDoneTicks >= 0) {
            loaderDoneTicks--;
        }
        switch (phase) {
        case -10:
            textWidth = wrapWidth;
            if (keyCode != 0) {
                mapScene.handleKeyPress(keyCode);
            }
            mapScene.update();
            break;
        case 30:
            if (--frameTick <= 0) {
                phase = -10;
            }
            break;
        case 40:
            // a key reads the save back on the loader thread, then the map of the save opens
            if (reloading && loaderDoneTicks >= 0) {
                reloading = false;
                enterMap();
            } else if (!reloading && keyCode != 0) {
                reloading = true;
                new LoaderThread(this, 2);
            }
            break;
        case 99:
            updateGameMenu();
            break;
        case 100:
            saveBattleData();
            showText("保存成功", 0);
            phase = (byte) (prevMode == 99 ? 99 : -10);
            break;
        case 102:
        case 104:
        case 105:
        case 106:
            updatePanel();
            break;
        case 120:
            battleSystem.update();
            battleSystem.advance();
            if (phase != 120) {
                clearMenu(); // leaving the shop, also into game over or the pets, closes its text
            }
            break;
        default:
            updateBattle();
            break;
        }
    }

    final void paint() {
        resetTranslate();
        clearClip();
        switch (phase) {
        case -10:
        case 100:
            mapScene.drawScene(graphics);
            drawMessageBox();
            flashScreen();
            break;
        case 30:
            fillScreen(0);
            break;
        case 40:
            fillScreen(0);
            drawShadowText(1, "游戏结束", 120, 150);
            break;
        case 99:
            drawGameMenu();
            drawMessage();
            break;
        case 102:
        case 104:
        case 105:
        case 106:
            drawPanelScreen();
            drawMessage();
            break;
        case 120:
            textWidth = -1;
            pagedTextDrawn = false;
            battleSystem.render();
            if (!pagedTextDrawn && menuLayout != null) {
                drawMenu(12, 172, 7);
            }
            drawMessage();
            break;
        default:
            drawBattle();
            drawMessage();
            break;
        }
    }

    /**
     * The open message: its speaker's title over a panel at the bottom, two lines a page.
     */
    private void drawMessageBox() {
        if (menuIndex >= 0 && menuLayout != null) {
            drawPanel(false, 0, 240, 240, 80);
            if (title != null) {
                drawFrameBox(0, 216, 96, 24);
                drawTextColor(3, title, 48, 219, 17);
            }
            drawMenu(10, 252, 2);
        }
    }

    static void clearKeys() {
        GameCanvas.keyPressed = false;
        GameCanvas.keyHeld = false;
    }

    final boolean isBackPressed() {
        return keyCode == -7 && dialogState != 0;
    }

    final boolean isMenuKeyPressed() {
        return keyCode == -7;
    }

    final void handleMenuNavigation() {
        int n = choiceTexts.length;
        if (keyCode == -1) {
            actionIndex = (byte) ((actionIndex + n - 1) % n);
        } else if (keyCode == -2) {
            actionIndex = (byte) ((actionIndex + 1) % n);
        }
    }

    /**
     * The choice list, centred on the screen from y, the highlighted entry in the second colour.
     */
    final void drawMenu(int y, int lineHeight) {
        drawPanel(true, 40, y - 4, 160, choiceTexts.length * lineHeight + 8);
        for (int i = 0; i < choiceTexts.length; i++) {
            drawTextColor(i == actionIndex ? 1 : 0, choiceTexts[i], 120, y + i * lineHeight + 6, 17);
        }
    }

    final void drawConfirmKey() {
        drawPanel(false, 0, 294, 48, 26);
        drawTextColor(3, "确定", 24, 298, 17);
    }

    final void drawCancelKey() {
        drawPanel(false, 192, 294, 48, 26);
        drawTextColor(3, "取消", 216, 298, 17);
    }

    /**
     * The shop's description of width w, pageIndex of its pages of h / 20 lines, in the box from
     * y: the lines start 12 px lower, clear of the shop's title (y 152) when y is 160.
     */
    final void drawPagedText(String text, int y, int w, int h) {
        // The list also holds an open notice (showText), which is put back after drawing.
        String[] notice = listItems;
        short[][] noticeLayout = listLayout;
        short noticeIndex = listIndex;
        layoutText(text, w, 1);
        int lines = h / 20;
        int pages = (listLayout.length + lines - 1) / lines;
        if (gridValues.length != Math.max(1, pages)) {
            gridValues = new String[Math.max(1, pages)];
        }
        listIndex = (short) (pageIndex * lines);
        drawList(120 - w / 2, y + 12, lines);
        listItems = notice;
        listLayout = noticeLayout;
        listIndex = noticeIndex;
        if (pages > 1) {
            drawTextColor(0, (pageIndex + 1) + "/" + pages, 236, y + 12 + lines * 20, 24);
        }
        pagedTextDrawn = true;
    }

    /**
     * Reads a sprite group: path.dat holds the modules, the frames and the sequences, path.png the
     * image. Returns the sequences, or null when the group has no file.
     */
    private short[][][] readSprite(String path, com.a.a.d.i[] images, short[][][] modules,
            short[][][][] frames, int group) {
        byte[] data = readResource(path + ".dat");
        if (data == null) {
            return null;
        }
        readPos = 0;
        modules[group] = readShortMatrix(data);
        frames[group] = readShort3D(data);
        short[][][] sequences = readShort3D(data);
        images[group] = canvas.loadImage(path + ".png");
        return sequences;
    }

    private void loadMapSprite(String file, int group) {
        if (GameData.spriteImages[group] == null) {
            GameData.animations[group] = readSprite("/data/sprite/" + file, GameData.spriteImages,
                    GameData.spriteModules, GameData.spriteFrames, group);
        }
    }

    final void loadIndexedResource(int group) {
        loadMapSprite(String.valueOf(group), group);
    }

    final void loadExtraResource(int group) {
        loadMapSprite(String.valueOf(group), group);
    }

    /**
     * The hero on foot in costume costume is map group 0.
     */
    final void loadHeroSprite(int costume) {
        loadMapSprite(costume == 0 ? "0" : "hero" + costume, 0);
    }

    final void loadSprite(int group) {
        if (animImages[group] == null) {
            GameData.animSequences[group] = readSprite("/data/anim/" + group, animImages, animModules,
                    animFrames, group);
        }
    }

    final void loadAnimationFrames() {
        loadSprite(84);
        loadSprite(86);
        loadSprite(93);
    }

    static void unloadMapSprite(int group) {
        GameData.spriteImages[group] = null;
        GameData.spriteModules[group] = null;
        GameData.spriteFrames[group] = null;
        GameData.animations[group] = null;
    }

    static void unloadSprite(int group) {
        animImages[group] = null;
        animModules[group] = null;
        animFrames[group] = null;
        GameData.animSequences[group] = null;
    }

    final void drawSprite(int group, int frame, int x, int y, int flags) {
        if (animImages[group] != null) {
            drawAnimFrame(graphics, animImages[group], animModules[group], animFrames[group], frame, x, y, flags);
        }
    }

    /**
     * Fighting members first: the hero, the second hero unless the party is the single hero, then
     * up to two pets marked to fight. Empty slots hold a member with id -1.
     */
    final void buildParty() {
        party = new Hero[4];
        int n = 0;
        for (int i = 0; i < (partyMode == 1 ? 1 : 2); i++) {
            heroes[i].id = (byte) i;
            heroes[i].partyState = 1;
            party[n++] = heroes[i];
        }
        for (int i = 0; i < allPets.length && n < party.length; i++) {
            if (allPets[i] != null && allPets[i].partyState == 1) {
                allPets[i].id = (byte) i;
                party[n++] = allPets[i];
            }
        }
        while (n < party.length) {
            party[n++] = new Hero();
        }
    }

    /**
     * Adds count of item to its category's slot, or to the first free one; false when the bag
     * has no room. A slot holds at most 99.
     */
    private boolean putInBag(int item, int count, int level) {
        byte[][] slots = bagSlots[itemData[item][0]];
        int free = -1;
        for (int i = slots.length - 1; i >= 0; i--) {
            if (slots[i][3] != -1 && slots[i][0] == item && slots[i][2] == level) {
                slots[i][1] = (byte) Math.min(99, slots[i][1] + count);
                return true;
            }
            if (slots[i][3] == -1) {
                free = i;
            }
        }
        if (free == -1) {
            return false;
        }
        slots[free][0] = (byte) item;
        slots[free][1] = (byte) Math.min(99, count);
        slots[free][2] = (byte) level;
        slots[free][3] = 0;
        return true;
    }

    final int countInBag(int item) {
        int n = 0;
        byte[][] slots = bagSlots[itemData[item][0]];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][3] != -1 && slots[i][0] == item) {
                n += slots[i][1];
            }
        }
        return n;
    }

    final void addItemToBag(int item, int count) {
        putInBag(item, count, 0);
    }

    /**
     * Script op 58: count of item at level, with a notice; false when the bag was full.
     */
    final boolean addItemToBag(int item, int count, int level) {
        boolean added = putInBag(item, count, level);
        showText(added ? "获得#2" + itemInfo[item][0] + "#0×" + count : "背包已满", 0);
        return added;
    }

    /**
     * Gives count of item with a notice; 1 when it went into the bag, 0 when the bag was full.
     */
    final int addReward(int item, int count) {
        return addItemToBag(item, count, 0) ? 1 : 0;
    }

    /**
     * Takes up to count of item out of the bag; emptied slots become free.
     */
    final void consume(int item, int count) {
        byte[][] slots = bagSlots[itemData[item][0]];
        for (int i = 0; i < slots.length && count > 0; i++) {
            if (slots[i][3] != -1 && slots[i][0] == item) {
                int n = Math.min(count, slots[i][1]);
                slots[i][1] -= n;
                count -= n;
                if (slots[i][1] <= 0) {
                    slots[i][3] = -1;
                }
            }
        }
    }

    /**
     * Whether hero hero knows skill skill.
     */
    final boolean hasSkill(int hero, int skill) {
        byte[] ids = heroes[hero].itemSlots[0];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == skill) {
                return true;
            }
        }
        return false;
    }

    final void healParty() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].restoreFullStats();
        }
        for (int i = 0; i < allPets.length; i++) {
            if (allPets[i] != null) {
                allPets[i].restoreFullStats();
            }
        }
    }

    final boolean isPetListFull() {
        return petCount >= captureLimit;
    }

    /**
     * A new pet of stage stageId at level and tier joins the first free slot; none when full.
     */
    final void addPet(int stageId, int level, int tier) {
        for (int i = 0; i < captureLimit && !isPetListFull(); i++) {
            if (allPets[i] == null) {
                Hero pet = new Hero();
                pet.loadStage(stageId, level, tier, 1);
                allPets[i] = pet;
                petCount++;
                showText("#2" + pet.name + "#0成为了你的宠物", 0);
                return;
            }
        }
    }

    /**
     * Script op 71: 0 is the two heroes, 1 the first hero alone.
     */
    final void applyPartyLayout(int layout) {
        partyMode = (byte) layout;
        buildParty();
    }

    /**
     * Script op 16: a special event opens the shop at group id.
     */
    final void openShop(int id) {
        battleSystem.setMode(id);
    }

    /**
     * Script op 3: a pause of value frames on a dark screen, then back to the map.
     */
    final void startPause(int value) {
        frameTick = (short) Math.max(1, value);
        phase = 30;
    }

    private static void writeHero(DataOutputStream out, Hero h) throws IOException {
        out.writeByte(h == null ? -1 : h.group);
        if (h != null) {
            out.writeByte(h.partyState);
            out.writeByte(h.actionState);
            for (int i = 0; i < h.stats.length; i++) {
                out.writeShort(h.stats[i]);
            }
            out.write(h.itemSlots[0]);
            out.write(h.itemSlots[1]);
            out.write(h.equippedItems);
        }
    }

    private static Hero readHero(DataInputStream in) throws IOException {
        byte group = in.readByte();
        if (group == -1) {
            return null;
        }
        Hero h = new Hero();
        h.group = group;
        h.flags = 0;
        h.partyState = in.readByte();
        h.actionState = in.readByte();
        for (int i = 0; i < h.stats.length; i++) {
            h.stats[i] = in.readShort();
        }
        in.readFully(h.itemSlots[0]);
        in.readFully(h.itemSlots[1]);
        in.readFully(h.equippedItems);
        h.updateName();
        return h;
    }

    /**
     * Saves the whole game: the map's records, then the heroes (4), the pets (5), the bag (6) and
     * the party settings (7).
     */
    final void saveBattleData() {
        mapScene.saveGame();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeHero(out, heroes[0]);
            writeHero(out, heroes[1]);
            accessRecord(4, bytes.toByteArray(), 2);
            bytes.reset();
            for (int i = 0; i < allPets.length; i++) {
                writeHero(out, allPets[i]);
            }
            accessRecord(5, bytes.toByteArray(), 2);
            bytes.reset();
            for (int c = 0; c < bagSlots.length; c++) {
                for (int i = 0; i < bagSlots[c].length; i++) {
                    out.write(bagSlots[c][i]);
                }
            }
            accessRecord(6, bytes.toByteArray(), 2);
            bytes.reset();
            out.writeByte(petCount);
            accessRecord(7, bytes.toByteArray(), 2);
        } catch (IOException e) {
        }
        accessRecord(0, null, 4);
    }

    /**
     * Reads the saved heroes, pets, bag and quests back; a fresh store (first byte -1) starts a
     * new game: hero 35 at level 1 and hero 36 at level 3, an empty bag and no pets.
     */
    final void loadBattleData() {
        heroes = new Hero[] { new Hero(), new Hero() };
        allPets = new Hero[10];
        petCount = 0;
        bagSlots = new byte[3][24][4];
        for (int c = 0; c < bagSlots.length; c++) {
            for (int i = 0; i < bagSlots[c].length; i++) {
                bagSlots[c][i][3] = -1;
            }
        }
        byte[] record = accessRecord(4, null, 1);
        if (record == null || record[0] == -1) {
            heroes[0].loadStage(35, 1, 0, 1);
            heroes[1].loadStage(36, 3, 0, 1);
            // the skill tables script op 55 gives this party
            heroes[0].itemSlots = new byte[][] { { 0, -1, -1, -1, -1, -1 }, new byte[6] };
            heroes[1].itemSlots = new byte[][] { { 9, 7, -1, -1, -1, -1 }, new byte[6] };
        } else {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                heroes[0] = readHero(in);
                heroes[1] = readHero(in);
                in = new DataInputStream(new ByteArrayInputStream(accessRecord(5, null, 1)));
                for (int i = 0; i < allPets.length; i++) {
                    allPets[i] = readHero(in);
                }
                in = new DataInputStream(new ByteArrayInputStream(accessRecord(6, null, 1)));
                for (int c = 0; c < bagSlots.length; c++) {
                    for (int i = 0; i < bagSlots[c].length; i++) {
                        in.readFully(bagSlots[c][i]);
                    }
                }
                petCount = accessRecord(7, null, 1)[0];
            } catch (IOException e) {
            }
        }
        byte[] quests = accessRecord(9, null, 1);
        if (quests != null && quests[0] != -1) {
            GameData.mainQuestStep = quests[0];
            System.arraycopy(quests, 1, GameData.sideQuests, 0, GameData.sideQuests.length);
        }
        buildParty();
    }

    /**
     * Leaving a battle: its battler and effect sprites are freed.
     */
    final void unloadBattleSprites() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                unloadSprite(enemies[i].group);
            }
        }
        unloadSprite(95);
    }

    private static final String[] MENU = { "物品", "宠物", "任务", "音乐", "帮助", "保存", "返回" };
    private String panelTitle;
    String[] panelLines;
    private byte panelReturn = -10;
    private byte panelKind;
    private byte menuCursor;

    /**
     * The left soft key on the map opens the game menu.
     */
    final void openGameMenu() {
        phase = 99;
        cursorRow = 0;
    }

    /**
     * '0' on the map: the three-entry menu (game menu, new game, back) over the map.
     */
    final void setActive(boolean active) {
        if (!active) {
            mapScene.menuMode = 0;
            choiceTexts = new String[] { "游戏菜单", "重新开始", "返回游戏" };
            actionIndex = 0;
        } else {
            mapScene.menuMode = -1;
            actionIndex = -1;
        }
    }

    final void enterMenu() {
        setActive(true);
        openGameMenu();
    }

    final void enterMenuWithReset() {
        setActive(true);
        new LoaderThread(this, 3);
    }

    private boolean confirmed() {
        return keyCode == -5 || keyCode == -6 || keyCode == 53;
    }

    private void updateGameMenu() {
        stepCursor(1, MENU.length);
        if (keyCode == -7) {
            phase = -10;
        } else if (confirmed()) {
            switch (cursorRow) {
            case 0:
                openList(102, "物品");
                break;
            case 1:
                openList(104, "宠物");
                break;
            case 2:
                openPanel(0);
                break;
            case 3:
                // off, then the three volumes in turn
                MusicPlayer music = canvas.music;
                if (!music.enabled) {
                    music.setVolume(50);
                    canvas.setMusic(true);
                } else if (music.volume < 100) {
                    music.setVolume(music.volume == 50 ? 75 : 100);
                } else {
                    canvas.setMusic(false);
                }
                break;
            case 4:
                if (helpLines == null) {
                    helpLines = readDoc("help.txt");
                }
                openList(106, "帮助");
                break;
            case 5:
                prevMode = 99;
                phase = -10;
                MapScene.sceneState = 16;
                break;
            default:
                phase = -10;
                break;
            }
        }
    }

    private void drawGameMenu() {
        mapScene.drawScene(graphics);
        drawPanel(true, 60, 50, 120, MENU.length * 24 + 12);
        for (int i = 0; i < MENU.length; i++) {
            String s = i == 3 ? "音乐:" + canvas.music.describeVolume(canvas.music.enabled) : MENU[i];
            drawTextColor(i == cursorRow ? 1 : 0, s, 120, 58 + i * 24, 17);
        }
    }

    /**
     * Key 1 shows the main quest (panel 0), key 3 the side quests (panel 1).
     */
    final void openPanel(int panel) {
        // questNames holds the side quests by id, then the main quest
        if (panel == 0) {
            String[] main = GameData.questNames[GameData.sideQuests.length];
            // the description in lines as wide as the panel's text (208 px)
            int per = 208 / charSize;
            int n = (main[1].length() + per - 1) / per;
            panelLines = new String[n + 2];
            panelLines[0] = main[0];
            for (int i = 0; i < n; i++) {
                panelLines[i + 1] = main[1].substring(i * per, Math.min(main[1].length(), (i + 1) * per));
            }
            panelLines[n + 1] = "进度：" + GameData.mainQuestStep;
            openList(105, "主线任务");
        } else {
            String[] state = { "未接", "进行中", "完成" };
            panelLines = new String[GameData.sideQuests.length];
            for (int i = 0; i < panelLines.length; i++) {
                panelLines[i] = GameData.questNames[i][0] + " " + state[Math.min(2, GameData.sideQuests[i])];
            }
            openList(105, "支线任务");
        }
    }

    private void openList(int kind, String caption) {
        if (phase == -10 || phase == 99) {
            panelReturn = phase;
            menuCursor = cursorRow;
        }
        panelKind = (byte) kind;
        panelTitle = caption;
        phase = (byte) kind;
        cursorRow = 0;
        scrollRow = 0;
        fillList();
    }

    /**
     * The bag lists every held item with its count; the pets list ends with the capacity offer.
     */
    private void fillList() {
        if (panelKind == 102) {
            Vector v = new Vector();
            for (int c = 0; c < bagSlots.length; c++) {
                for (int i = 0; i < bagSlots[c].length; i++) {
                    if (bagSlots[c][i][3] != -1) {
                        v.addElement(itemInfo[bagSlots[c][i][0]][0] + " ×" + bagSlots[c][i][1]);
                    }
                }
            }
            panelLines = new String[v.size()];
            v.copyInto(panelLines);
        } else if (panelKind == 104) {
            panelLines = new String[petCount + 1];
            int n = 0;
            for (int i = 0; i < allPets.length; i++) {
                if (allPets[i] != null) {
                    panelLines[n++] = allPets[i].name + " Lv" + allPets[i].stats[17]
                            + (allPets[i].partyState == 1 ? " 参战" : "");
                }
            }
            panelLines[n] = "炼妖壶 " + petCount + "/" + captureLimit;
        } else if (panelKind == 106) {
            panelLines = helpLines;
        }
    }

    private void updatePanel() {
        int n = panelLines.length;
        if (keyCode == -1 && cursorRow > 0 || keyCode == -2 && cursorRow < n - 1) {
            scrollCursor(n, 9);
        } else if (keyCode == -7) {
            phase = panelReturn;
            cursorRow = menuCursor;
        } else if (confirmed() && phase == 104) {
            if (cursorRow == n - 1) {
                battleSystem.setMode(PurchaseMenu.MODE_DEFAULT);
            } else {
                // a pet joins or leaves the fight; two at most
                Hero pet = petAt(cursorRow);
                int fighting = 0;
                for (int i = 0; i < allPets.length; i++) {
                    if (allPets[i] != null && allPets[i].partyState == 1) {
                        fighting++;
                    }
                }
                pet.partyState = (byte) (pet.partyState == 1 || fighting >= 2 ? 0 : 1);
                buildParty();
                fillList();
            }
        }
    }

    private Hero petAt(int row) {
        for (int i = 0; i < allPets.length; i++) {
            if (allPets[i] != null && row-- == 0) {
                return allPets[i];
            }
        }
        return null;
    }

    private void drawPanelScreen() {
        drawPanel(false, 0, 0, 240, 320);
        drawCaption(panelTitle);
        for (int i = scrollRow; i < panelLines.length && i < scrollRow + 9; i++) {
            drawTextColor(i == cursorRow && phase != 105 && phase != 106 ? 1 : 0, panelLines[i], 16,
                    36 + (i - scrollRow) * 28, 20);
        }
        drawCancelKey();
    }

    private static final String[] COMMANDS = { "攻击", "技能", "物品", "捕捉", "逃跑" };
    Hero[] enemies = new Hero[0];
    // 0 command, 1 target, 2 skill list, 3 item list, 4 action playing, 5 enemies' turn,
    // 6 victory, 7 defeat
    byte battleState;
    private byte actor;
    private byte command;
    private byte choice = -1;
    private byte wait;
    private byte enemyTurn;
    private String resultText;
    private short[] levelsBefore = new short[4];

    /**
     * Enemies from enemyGroup rows {stage, level, ...} on the left, the fighting party on the
     * right; a boss monster on the map makes the first enemy tier 4.
     */
    final void startBattle() {
        enemies = new Hero[enemyGroup.length];
        for (int i = 0; i < enemies.length; i++) {
            Hero e = new Hero();
            e.startLevel(enemyGroup[i][0], enemyGroup[i][1]);
            if (i == 0 && mapScene.bossBattle) {
                e.loadStage(enemyGroup[i][0], enemyGroup[i][1], 4, -1);
            }
            loadSprite(e.group);
            e.playOnce(e.group, 0, 56, 110 + i * 56, e.flags);
            enemies[i] = e;
        }
        mapScene.bossBattle = false;
        buildParty();
        for (int i = 0; i < party.length; i++) {
            if (party[i].id != -1) {
                loadSprite(party[i].group);
                party[i].resetCombatState();
                if (party[i].stats[10] <= 0) {
                    party[i].actionState = 12;
                }
                party[i].playOnce(party[i].group, 0, 184, 100 + i * 40, party[i].flags);
            }
        }
        loadSprite(95);
        clearEffects();
        enterBattleState();
    }

    /**
     * A revive medicine may be given to any member, the fallen too; everything else aims at the
     * living.
     */
    private boolean targetable(Hero h) {
        return command == 2 && itemData[choice][1] == 3 ? h.id != -1 : h.canAct();
    }

    private boolean allDown(Hero[] side) {
        for (int i = 0; i < side.length; i++) {
            if (side[i].canAct()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The next living party member chooses; after the last one the enemies act.
     */
    private void nextActor() {
        do {
            actor++;
        } while (actor < party.length && !party[actor].canAct());
        if (actor >= party.length) {
            battleState = 5;
            enemyTurn = 0;
            wait = 0;
        } else {
            battleState = 0;
            cursorRow = 0;
        }
    }

    /**
     * attacker's blow on target: attack × power% less half the defence and the guard bonus, at
     * least 1, with a random spread; a guard skill is spent only by its duration.
     */
    final int damage(Hero attacker, Hero target, int power) {
        int d = attacker.stats[4] * power / 100 - (target.stats[5] + target.bonusStats[5]) / 2;
        return Math.max(1, d + randomRange(0, Math.max(1, d / 8)));
    }

    private void hit(Hero attacker, Hero target, int power) {
        int d = damage(attacker, target, power);
        target.addHp(-d);
        target.onHit(target.x, target.y);
        spawnEffect(d, target.x, target.y - 40, 1, target.stats[23]);
    }

    /**
     * Carries out the chosen command of party[actor] on target index t.
     */
    private void act(int t) {
        Hero h = party[actor];
        h.playOnce(h.group, 1, h.x, h.y, h.flags);
        if (command == 0) {
            hit(h, enemies[t], 100);
        } else if (command == 1) {
            byte[] skill = skillData[choice];
            h.addMp(-skill[0]);
            if (skill[2] == 0) {
                hit(h, enemies[t], skill[1]);
            } else if (skill[2] == 1) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].canAct()) {
                        hit(h, enemies[i], skill[1]);
                    }
                }
            } else if (skill[2] == 2) {
                int amount = h.stats[6] * skill[1] / 100;
                party[t].setHpRange(amount);
                spawnEffect(amount, party[t].x, party[t].y - 40, 0, 1);
            } else {
                h.addSkill(16, 3, skill[1] / 10, 1);
                h.bonusStats[5] += skill[1] / 10;
            }
        } else if (command == 2) {
            byte[] item = itemData[choice];
            Hero target = party[t];
            if (item[1] == 3 && target.isDead()) {
                target.restoreFullStats();
            } else if (item[1] == 1) {
                target.setHpRange(item[2] * 10);
            } else if (item[1] == 2) {
                target.setMpRange(item[2] * 10);
            }
            consume(choice, 1);
        } else if (command == 3) {
            capture(enemies[t]);
        }
        battleState = 4;
        wait = 12;
    }

    /**
     * Catches a monster: its capture rate stats[25] plus up to 30 for lost HP. A full pet list
     * refuses.
     */
    final boolean capture(Hero monster) {
        if (isPetListFull()) {
            showText("炼妖壶已满", 0);
            return false;
        }
        int rate = monster.stats[25] + 30 * (monster.stats[11] - monster.stats[10]) / Math.max(1, monster.stats[11]);
        if (!chance(rate)) {
            showText("捕捉失败", 0);
            return false;
        }
        addPet(monster.group, monster.stats[17], monster.stats[13]);
        monster.actionState = 12;
        monster.stats[10] = 0;
        monster.stats[13] = -1;
        return true;
    }

    private void updateBattle() {
        for (int i = 0; i < party.length; i++) {
            Hero h = party[i];
            h.clampRanges();
            // a restore ends where it aimed, so later hits stay
            if (h.hpRange != null && h.stats[10] == h.hpRange[0]) {
                h.hpRange = null;
            }
            if (h.mpRange != null && h.stats[8] == h.mpRange[0]) {
                h.mpRange = null;
            }
            h.applyStep();
        }
        if (battleState == 4 || battleState == 5) {
            if (wait > 0) {
                wait--;
                return;
            }
            if (allDown(enemies)) {
                win();
            } else if (allDown(party)) {
                battleState = 7;
                battleSystem.setMode(PurchaseMenu.MODE_REWARD);
            } else if (battleState == 4) {
                nextActor();
            } else {
                enemyActs();
            }
            return;
        }
        if (battleState == 6) {
            for (int i = 0; i < party.length; i++) {
                gainLevels(i);
            }
            if (confirmed()) {
                leaveBattle();
            }
            return;
        }
        if (keyCode == -7) {
            // back: a target goes back to its skill or item list, a list to the commands
            battleState = (byte) (battleState == 1 && (command == 1 || command == 2) ? command + 1 : 0);
            cursorRow = 0;
            return;
        }
        if (battleState == 0) {
            stepCursor(1, COMMANDS.length);
            if (confirmed()) {
                command = cursorRow;
                if (command == 4) {
                    flee();
                } else if (command == 1 || command == 2) {
                    battleState = (byte) (command + 1);
                    cursorRow = 0;
                    choice = -1;
                } else {
                    chooseTarget();
                }
            }
        } else if (battleState == 2 || battleState == 3) {
            byte[] ids = listFor(battleState);
            if (ids.length > 0) {
                stepCursor(1, ids.length);
            }
            if (confirmed() && ids.length > 0) {
                choice = ids[cursorRow];
                if (battleState == 2 && party[actor].stats[8] < skillData[choice][0]) {
                    showText("法力不足", 0);
                } else {
                    chooseTarget();
                }
            }
        } else if (battleState == 1) {
            Hero[] side = targetSide();
            if (keyCode == -1 || keyCode == -2) {
                int d = keyCode == -1 ? side.length - 1 : 1;
                do {
                    cursorRow = (byte) ((cursorRow + d) % side.length);
                } while (!targetable(side[cursorRow]));
            } else if (confirmed()) {
                act(cursorRow);
            }
        }
    }

    private Hero[] targetSide() {
        return command == 2 || command == 1 && skillData[choice][2] >= 2 ? party : enemies;
    }

    private void chooseTarget() {
        Hero[] side = targetSide();
        battleState = 1;
        cursorRow = 0;
        while (!targetable(side[cursorRow])) {
            cursorRow++;
        }
    }

    /**
     * The skills party[actor] knows (state 2), or the medicines in the bag (state 3).
     */
    private byte[] listFor(int state) {
        Vector v = new Vector();
        if (state == 2) {
            byte[] ids = party[actor].itemSlots[0];
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] >= 0 && ids[i] < skillData.length) {
                    v.addElement(Byte.valueOf(ids[i]));
                }
            }
        } else {
            byte[][] slots = bagSlots[0];
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][3] != -1) {
                    v.addElement(Byte.valueOf(slots[i][0]));
                }
            }
        }
        byte[] ids = new byte[v.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Byte) v.elementAt(i)).byteValue();
        }
        return ids;
    }

    /**
     * Half the time the party gets away, the faster it is the likelier; a failed try loses the
     * turn. A scripted battle cannot be fled.
     */
    private void flee() {
        if (battleType != -1 && chance(50 + party[actor].stats[12] - enemies[0].stats[12])) {
            showText("逃跑成功", 0);
            leaveBattle();
        } else {
            showText("逃跑失败", 0);
            battleState = 4;
            wait = 12;
        }
    }

    /**
     * Each living enemy in turn strikes a random living party member, one every few frames; the
     * guard skills then run down by one turn.
     */
    private void enemyActs() {
        while (enemyTurn < enemies.length && !enemies[enemyTurn].canAct()) {
            enemyTurn++;
        }
        if (enemyTurn >= enemies.length) {
            for (int i = 0; i < party.length; i++) {
                short[] guard = party[i].findSkill(16);
                if (guard != null && --guard[3] <= 0) {
                    party[i].endSkill(guard);
                }
            }
            actor = -1;
            nextActor();
            return;
        }
        Hero e = enemies[enemyTurn++];
        int t;
        do {
            t = nextRandom(party.length);
        } while (!party[t].canAct());
        e.playOnce(e.group, 1, e.x, e.y, e.flags);
        hit(e, party[t], 100);
        wait = 12;
    }

    /**
     * Victory: experience (doubled by the shop's item 2) and gold for the fallen, not the caught,
     * and every monster's drop set into the bag.
     */
    private void win() {
        int expGained = 0;
        int goldGained = 0;
        StringBuffer drops = new StringBuffer();
        for (int i = 0; i < enemies.length; i++) {
            Hero e = enemies[i];
            if (e.stats[13] >= 0) {
                expGained += e.stats[17] * 20 + 10;
                goldGained += e.stats[17] * 8 + 5;
                byte[] set = e.computeDropSet();
                for (int k = 0; k < set.length; k++) {
                    if (set[k] >= 0 && putInBag(set[k], 1, 0)) {
                        drops.append(itemInfo[set[k]][0]).append(' ');
                    }
                }
            }
        }
        if (battleSystem.hasItem(2)) {
            expGained *= 2;
        }
        gold += goldGained;
        for (int i = 0; i < party.length; i++) {
            if (party[i].canAct()) {
                levelsBefore[i] = party[i].stats[17];
                party[i].setPendingExp(expGained);
            }
        }
        resultText = "经验+" + expGained + " 金钱+" + goldGained + (drops.length() > 0 ? " 获得" + drops : "");
        battleState = 6;
    }

    /**
     * Back to the map; the battle's sprites are freed on the loader thread and the monster met is
     * gone.
     */
    private void leaveBattle() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].id != -1) {
                for (int n = 0; n < 2000 && battleState == 6 && party[i].stats[22] != party[i].pendingExp; n++) {
                    gainLevels(i);
                }
                party[i].resetCombatState();
                if (party[i].stats[10] <= 0) {
                    party[i].actionState = 12;
                }
            }
        }
        if (battleType == 1) {
            mapScene.clearMonsterTarget();
        }
        mapScene.idleTimer = 50;
        MapScene.sceneState = 0;
        phase = -10;
        new LoaderThread(this, 1);
    }

    /**
     * One step of the victory's experience for party[i]; each level reached may teach a skill.
     */
    private void gainLevels(int i) {
        Hero h = party[i];
        if (h.canAct() && battleState == 6) {
            h.tryLevelUp();
            if (h.stats[17] > levelsBefore[i]) {
                levelsBefore[i] = h.stats[17];
                h.canEvolve();
            }
        }
    }

    /**
     * After the revive offer was bought: the battle goes on from the party's choice.
     */
    final void enterBattleState() {
        phase = 20;
        actor = -1;
        nextActor();
    }

    /**
     * Leaving the shop back to the map (update closes the shop's text).
     */
    final void closeShop() {
        phase = -10;
    }

    /**
     * Before the shop's level-ups each member's base stats are kept, to show the gain after.
     */
    final void saveBaseStats() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].id != -1) {
                party[i].saveStats();
            }
        }
    }

    /**
     * One level for every fighting member below 45; revive also lifts the fallen. Every member
     * raised is refilled.
     */
    final void levelUpParty(boolean revive) {
        for (int i = 0; i < party.length; i++) {
            Hero h = party[i];
            if (h.id != -1 && h.partyState == 1 && (revive || !h.isDead())) {
                h.levelUp(45);
            }
        }
    }

    /**
     * Shows the first member's gain from the shop's level-ups and saves.
     */
    final void showLevelUp() {
        Hero h = party[0];
        showText("等级提升到" + h.stats[17] + "级 攻击+" + (h.stats[0] - h.savedStats[0]), 0);
        saveBattleData();
    }

    private void drawBattle() {
        fillScreen(0x203020);
        graphics.setColor(0x385028);
        graphics.o(0, 150, 240, 90);
        drawSide(enemies);
        drawSide(party);
        updateEffects();
        flashScreen();
        drawPanel(false, 0, 240, 240, 80);
        for (int i = 0, row = 0; i < party.length; i++) {
            Hero h = party[i];
            if (h.id != -1) {
                int y = 246 + row++ * 18;
                graphics.setColor(palette[6]);
                drawStr(graphics, h.name, 6, y, 20);
                drawBar(70, y + 4, h.stats[10], h.stats[11], 0xE03030);
                drawBar(150, y + 4, h.stats[8], h.stats[9], 0x3060E0);
            }
        }
        if (battleState == 0 || battleState == 2 || battleState == 3) {
            String[] rows;
            if (battleState == 0) {
                rows = COMMANDS;
            } else {
                byte[] ids = listFor(battleState);
                rows = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    rows[i] = battleState == 2 ? skillNames[ids[i]] + " " + skillData[ids[i]][0]
                            : itemInfo[ids[i]][0] + "×" + countInBag(ids[i]);
                }
            }
            drawPanel(false, 76, 8, 92, Math.max(1, rows.length) * 20 + 8);
            for (int i = 0; i < rows.length; i++) {
                drawTextColor(i == cursorRow ? 1 : 0, rows[i], 122, 12 + i * 20, 17);
            }
        } else if (battleState == 1) {
            Hero t = targetSide()[cursorRow];
            drawSprite(84, 1, t.x, t.y - 44, 0);
        } else if (battleState == 6) {
            drawPanel(false, 0, 120, 240, 84);
            drawShadowText(1, "战斗胜利", 120, 126);
            drawStr(graphics, resultText, 120, 150, 17);
            // the levels grow as the experience counts up
            StringBuffer levels = new StringBuffer();
            for (int i = 0; i < party.length; i++) {
                if (party[i].id != -1) {
                    levels.append(party[i].name).append(" Lv").append(party[i].stats[17]).append(' ');
                }
            }
            drawStr(graphics, levels.toString(), 120, 174, 17);
        }
    }

    private void drawSide(Hero[] side) {
        for (int i = 0; i < side.length; i++) {
            Hero h = side[i];
            if ((h.id != -1 || h.stats[23] == -1) && h.stats[13] >= 0 && GameData.animSequences[h.group] != null) {
                drawSprite(h.group, GameData.animSequences[h.group][h.sequence][h.frame][0], h.x, h.y, h.flags);
                h.nextFrame();
                if (h.stats[23] == -1 && h.canAct()) {
                    drawBar(h.x - 16, h.y + 4, h.stats[10], h.stats[11], 0xE03030);
                }
            }
        }
    }

    private void drawBar(int x, int y, int value, int max, int color) {
        graphics.setColor(0x202020);
        graphics.o(x, y, 60, 5);
        graphics.setColor(color);
        graphics.o(x, y, 60 * Math.max(0, value) / Math.max(1, max), 5);
    }
}
