/*
 * Runs the game through GameRun with real key events and checks the map layer: the start on map
 * 34, walking and blocking, the warp to map 35 and back with its loading, banner and music
 * changes, NPC talk, script choices and opcodes, rewards and chests, the full-version gate, saving
 * and reloading through restart, and the music player across the activity lifecycle. Each test
 * builds its own run, and hero positions are read as tiles through heroTileX and heroTileY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's start, map, scripts, chest, saving, music and lifecycle, from the host activity on
 * (map 34 of the shipped data: the hero starts at (2,4) facing down).
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private static int tileX(GameRun run) {
        return run.game().mapScene.heroTileX();
    }

    private static int tileY(GameRun run) {
        return run.game().mapScene.heroTileY();
    }

    @Test
    public void startOpensNewGameOnMap34AndPaintsIt() {
        GameRun run = new GameRun();
        assertTrue(run.activity.getMidlet() instanceof Sword);
        // One frame after setup brings the game to phase -10 on map 34, with hero group 35 and the
        // grass painted.
        run.frames(1);
        BattleScreen2 game = run.game();
        assertEquals(-10, game.phase);
        assertEquals(34, game.mapScene.mapId);
        assertEquals(2, tileX(run));
        assertEquals(4, tileY(run));
        assertEquals(35, game.heroes[0].group);
        // the grass at the screen's middle, not the black of an unpainted canvas
        assertNotEquals(0xFF000000, run.canvas.getBitmap().getPixel(120, 160));
    }

    @Test
    public void arrowsWalkTurnFirstAndAreBlockedByNpcAndWalls() {
        GameRun run = new GameRun();
        // The hero already faces down, so the first DOWN is a step rather than a turn.
        run.keys("DOWN");
        assertEquals(5, tileY(run));
        run.keys("DOWN"); // the village head stands at (2,6)
        assertEquals(5, tileY(run));
        run.keys("LEFT*3"); // turn, one step, then the map's border wall
        assertEquals(1, tileX(run));
        run.keys("UP*2");
        assertEquals(4, tileY(run));
        int camera = run.game().mapScene.cameraX;
        // The first of the 14 presses turns the hero and the other 13 step from x 1 to x 14.
        run.keys("RIGHT*14");
        assertEquals(14, tileX(run));
        assertTrue("the camera scrolls with the hero", run.game().mapScene.cameraX < camera);
    }

    @Test
    public void warpSwitchesMapsWithLoadingAndBannerAndBack() {
        GameRun run = new GameRun();
        assertEquals(0, run.canvas.music.currentTrack);
        // This path walks onto the warp, and W2 lets the switch to map 35 begin.
        run.keys("RIGHT*14 DOWN*7 RIGHT*9 W2");
        BattleScreen2 game = run.game();
        assertEquals(35, game.mapScene.mapId);
        assertEquals(8, run.canvas.loadProgress);
        assertTrue(game.bannerStep > 0);
        assertEquals(1, run.canvas.music.currentTrack);
        assertEquals(1, tileX(run));
        assertEquals(10, tileY(run));
        // W30 lets the banner finish; then two LEFT presses turn the hero and step back through
        // the exit, which lands at x 22 on map 34.
        run.keys("W30 LEFT*2 W2");
        assertEquals(34, game.mapScene.mapId);
        assertEquals(22, tileX(run));
        assertEquals(0, run.canvas.music.currentTrack);
    }

    @Test
    public void confirmShowsTheNpcLineUnderItsTitle() {
        GameRun run = new GameRun();
        // DOWN steps to (2,5), next to the village head, and FIRE talks to him.
        run.keys("DOWN FIRE");
        BattleScreen2 game = run.game();
        assertEquals("村长", game.title);
        assertTrue(game.menuIndex >= 0);
        // A second FIRE closes the line, which sets menuIndex to -1 and clears the title.
        run.keys("FIRE");
        assertEquals(-1, game.menuIndex);
        assertNull(game.title);
    }

    @Test
    public void choiceScriptBranchesToGoldOrToBattle() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        run.keys("RIGHT*5 UP FIRE W20 FIRE W10");
        assertEquals(2, game.choiceTexts.length);
        // The first choice pays 100 gold.
        run.keys("FIRE W40");
        assertEquals(100, game.gold);
        // Talking again and taking the second choice starts the scripted battle, with battleType
        // -1 and an enemy of group 1.
        run.keys("FIRE W20 FIRE W10 DOWN FIRE W10");
        assertEquals(20, game.phase);
        assertEquals(-1, game.battleType);
        assertEquals(1, game.enemies[0].group);
    }

    @Test
    public void partyLayoutOpGoesOnToTheNextOp() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // script 6 waits for a talk; in its place op 55 (two-hero layout), then op 36: 2 x 4 gold
        game.mapScene.scriptBytes[6] = new byte[] { 55, 1, 1, 36, 2, 2, 4 };
        // Two frames are enough for script 6 to run both ops: partyMode becomes 0 and gold becomes
        // 8.
        run.frames(2);
        assertEquals(0, game.partyMode);
        assertEquals(8, game.gold);
    }

    @Test
    public void aScriptMarkedDoneOnAnUnvisitedMapStaysDone() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // The first run shows that the 樵夫 talks normally on map 35.
        run.keys("RIGHT*14 DOWN*7 RIGHT*9 W30 RIGHT FIRE");
        assertEquals("樵夫", game.title);
        run = run.restart();
        game = run.game();
        // op 10 marks map 35's script 0 (the 樵夫's talk) done before the hero has been there
        game.mapScene.scriptBytes[6] = new byte[] { 10, 2, 35, 0 };
        run.keys("RIGHT*14 DOWN*7 RIGHT*9 W30 RIGHT FIRE");
        assertEquals(35, game.mapScene.mapId);
        // A null title shows that the talk marked done did not run.
        assertNull(game.title);
    }

    @Test
    public void rewardScriptAndChestPutItemsInTheBag() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // The reward script gives three of item 0 and moves the main quest to step 1.
        run.keys("RIGHT*7 UP FIRE W40 FIRE W10");
        assertEquals(3, game.countInBag(0));
        assertEquals(1, GameData.mainQuestStep);
        // The chest gives two of item 1, and its door entry becomes -1 once it is opened.
        run.keys("W30 LEFT*6 DOWN*2 FIRE W20");
        assertEquals(2, game.countInBag(1));
        assertEquals(-1, game.mapScene.doors[0][2]);
    }

    @Test
    public void gateHoldsWithoutTheFullVersion() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        run.keys("RIGHT*9 UP FIRE W40 FIRE W10");
        // the story stops: the shop opens on the full-version item instead
        assertEquals(120, game.phase);
        assertTrue(!game.battleSystem.hasItem(10));
    }

    @Test
    public void savedGameContinuesOnItsMapTileAndGold() {
        GameRun run = new GameRun();
        run.keys("RIGHT*3");
        run.game().gold = 321;
        run.game().addItemToBag(2, 4);
        // SOFT1 opens the menu, DOWN*5 moves to the save entry and FIRE FIRE confirms it; phase 99
        // follows the save.
        run.keys("SOFT1 DOWN*5 FIRE FIRE W2");
        assertEquals(99, run.game().phase);
        run = run.restart();
        // Three RIGHT presses were a turn and two steps from (2,4), so the reload puts the hero on
        // (4,4) with the saved gold and items.
        assertEquals(4, tileX(run));
        assertEquals(4, tileY(run));
        assertEquals(321, run.game().gold);
        assertEquals(4, run.game().countInBag(2));
    }

    @Test
    public void lifecycleReachesTheMidletHooks() {
        ActivityController<com.a.a.d.HostActivity> controller =
                Robolectric.buildActivity(com.a.a.d.HostActivity.class).setup();
        GameCanvas canvas = (GameCanvas) com.a.a.d.e.a(controller.get().getMidlet()).getCurrent();
        // Pausing leaves the player PREFETCHED, resuming makes it STARTED, and destroying closes
        // it and finishes the activity.
        controller.pause();
        assertEquals(Player.PREFETCHED, canvas.music.player.getState());
        controller.resume();
        assertEquals(Player.STARTED, canvas.music.player.getState());
        controller.pause().stop().destroy();
        assertEquals(Player.CLOSED, canvas.music.player.getState());
        assertTrue(controller.get().isFinishing());
    }
}
