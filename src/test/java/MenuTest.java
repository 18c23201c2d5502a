/*
 * Drives the game through GameRun with key strings such as "DOWN*2 FIRE" or "W30", then checks
 * state on BattleScreen2 (phase, panelLines, gold, heroes, pets, bag), MapScene and MusicPlayer.
 * Most tests reach a state by walking the hero to a spot on the shipped map and pressing FIRE, so
 * they depend on that layout and its scripts. Others set fields such as gold or hero stats
 * directly before acting. Each test builds its own GameRun, while MapScene.sceneState and the
 * GameData quest fields are read as statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game menu of the left soft key, the quest panels, the heal and save prompts, and the bag
 * and pets as the scripts and the shop change them.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void leftSoftKeyMenuEntriesOpenTheirScreens() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // Opening the chest puts the medicine in the bag, which the item screen is checked for
        // below.
        run.keys("DOWN RIGHT*2 DOWN FIRE W30"); // the chest's medicine
        run.keys("SOFT1");
        // SOFT1 opens the game menu at phase 99; FIRE on its first entry gives phase 102 with the
        // medicine on the first panel line.
        assertEquals(99, game.phase);
        run.keys("FIRE");
        assertEquals(102, game.phase);
        assertTrue(game.panelLines[0].startsWith("金创药"));
        // SOFT2 backs out to the menu at phase 99, not to the map.
        run.keys("SOFT2");
        assertEquals(99, game.phase);
        run.keys("DOWN*2 FIRE");
        assertEquals(105, game.phase);
        // The same keys reach 105, then 106, then the map phase -10, so the menu's cursor is not
        // reset when SOFT2 returns to it.
        run.keys("SOFT2 DOWN*2 FIRE");
        assertEquals(106, game.phase);
        assertTrue(game.panelLines.length > 2);
        run.keys("SOFT2 DOWN*2 FIRE");
        assertEquals(-10, game.phase);
    }

    @Test
    public void zeroKeyMenuGoesToTheGameMenuOrStartsANewGame() throws InterruptedException {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        run.keys("0");
        assertEquals(0, game.mapScene.menuMode);
        // The third entry of the 0-key menu leaves actionIndex at -1, and a second 0 then FIRE
        // opens the same phase-99 menu that SOFT1 opens.
        run.keys("DOWN*2 FIRE");
        assertEquals(-1, game.actionIndex);
        run.keys("0 FIRE");
        assertEquals(99, game.phase);
        run.keys("SOFT2 RIGHT*3");
        // Gold 50 is saved first, so reading 0 later shows that the new game ignores the save.
        game.gold = 50;
        game.saveBattleData();
        // The second entry of the 0-key menu starts the new game.
        run.keys("0 DOWN FIRE");
        // the new game is built on the loader thread, which sets loaderDoneTicks when done
        for (int i = 0; i < 1000 && game.loaderDoneTicks != 3; i++) {
            // At most 1000 sleeps of 10 ms, about ten seconds, before the asserts run; if the
            // loader never reaches 3, they fail.
            Thread.sleep(10);
        }
        // Gold back at 0 and the hero on tile column 2 show a fresh start.
        assertEquals(0, game.gold);
        assertEquals(2, game.mapScene.heroTileX());
    }

    @Test
    public void musicEntryStepsTheVolumeThenSwitchesItOff() {
        GameRun run = new GameRun();
        MusicPlayer music = run.canvas.music;
        // The fourth menu entry steps the music: 75, then 100, then off, then on again at 50.
        run.keys("SOFT1 DOWN*3 FIRE");
        assertEquals(75, music.volume);
        run.keys("FIRE");
        assertEquals(100, music.volume);
        // The player's VolumeControl gets the same level, so the step reaches the audio player and
        // not only the field.
        assertEquals(100, ((javax.microedition.media.control.VolumeControl) music.player.getControl("VolumeControl")).getLevel());
        run.keys("FIRE");
        assertFalse(music.enabled);
        run.keys("FIRE");
        assertTrue(music.enabled);
        assertEquals(50, music.volume);
    }

    @Test
    public void questPanelsShowTheStateScriptsSet() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // Playing the hunter's script sets side quest 0 to 1.
        run.keys("RIGHT*3 UP FIRE W20 FIRE W30");
        assertEquals(1, GameData.sideQuests[0]);
        // The 3 key opens the side-quest panel at phase 105, the same phase as the menu's third
        // entry, with quest 0 marked in progress.
        run.keys("W30 3");
        assertEquals(105, game.phase);
        assertTrue(game.panelLines[0].endsWith("进行中"));
        // SOFT2 then 1 shows the main quest, whose last line ends with the current mainQuestStep;
        // a final SOFT2 returns to the map.
        run.keys("SOFT2 1");
        assertTrue(game.panelLines[game.panelLines.length - 1].endsWith(String.valueOf(GameData.mainQuestStep)));
        run.keys("SOFT2");
        assertEquals(-10, game.phase);
    }

    @Test
    public void healPromptHealsForGoldAndRefusesWithout() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // Setting stats[10] to 1 makes isHpFull false until a heal.
        game.heroes[0].stats[10] = 1;
        game.gold = 600;
        // This spot's script raises the heal prompt, sceneState 20.
        run.keys("RIGHT*11 UP FIRE W2");
        assertEquals(20, MapScene.sceneState);
        // Accepting takes the cost by integer division: 16 / 10 is 1, so 511 is taken and 89
        // remains.
        run.keys("FIRE W30");
        // two heroes of levels 1 and 3: 4 * 4 / 10 + 510
        assertEquals(600 - 511, game.gold);
        assertTrue(game.heroes[0].isHpFull());
        game.heroes[0].stats[10] = 1;
        // With 89 gold, short of 511, accepting again opens the shop (phase 120) instead of
        // healing, and neither gold nor HP changes.
        run.keys("W30 SOFT2 FIRE W2 FIRE W2");
        assertEquals(120, game.phase);
        assertEquals(89, game.gold);
        assertFalse(game.heroes[0].isHpFull());
    }

    @Test
    public void savePromptCancelReturnsToTheMap() {
        GameRun run = new GameRun();
        // Thirteen tiles right and one up reaches the save prompt, sceneState 16; SOFT2 cancels it
        // to sceneState 0 and the map phase -10.
        run.keys("RIGHT*13 UP FIRE W2");
        assertEquals(16, MapScene.sceneState);
        run.keys("SOFT2");
        assertEquals(0, MapScene.sceneState);
        assertEquals(-10, run.game().phase);
    }

    @Test
    public void petsScreenListsPetsAndOffersCapacityWhenFull() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        for (int i = 0; i < 6; i++) {
            // Six adds against a cap of five: the sixth is dropped, and the full list is what
            // makes the screen offer capacity.
            game.addPet(16, 1, 3);
        }
        assertEquals(5, game.petCount);
        assertTrue(game.isPetListFull());
        // The second menu entry opens the pets screen at phase 104 with six lines: one per pet
        // plus the capacity line that DOWN*5 reaches.
        run.keys("W30 SOFT1 DOWN FIRE");
        assertEquals(104, game.phase);
        assertEquals(6, game.panelLines.length);
        // FIRE on the first pet sets its partyState to 1 and places it in the party's third slot.
        run.keys("FIRE");
        assertEquals(1, game.allPets[0].partyState);
        assertEquals(game.allPets[0], game.party[2]);
        // The capacity line opens the shop at phase 120, and SOFT2 from there returns to the pets
        // screen rather than the map.
        run.keys("DOWN*5 FIRE");
        assertEquals(120, game.phase);
        run.keys("SOFT2");
        assertEquals(104, game.phase);
        assertNull(game.menuLayout); // the shop's text closed with it
    }

    @Test
    public void bagCountsCapAndConsumeFreesTheSlot() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        // Two adds of 60 stop at 99 rather than 120, and consuming all 99 clears the slot, whose
        // index 3 goes back to -1.
        game.addItemToBag(0, 60);
        game.addItemToBag(0, 60);
        assertEquals(99, game.countInBag(0));
        game.consume(0, 99);
        assertEquals(0, game.countInBag(0));
        assertEquals(-1, game.bagSlots[0][0][3]);
    }

    @Test
    public void levelUpsStopAtLevel45AndReviveLiftsTheFallen() {
        GameRun run = new GameRun();
        BattleScreen2 game = run.game();
        game.heroes[0].stats[17] = 45;
        // actionState 12 makes hero 1 one of the fallen that the revive flag lifts.
        game.heroes[1].actionState = 12;
        game.levelUpParty(false);
        assertEquals(45, game.heroes[0].stats[17]);
        assertEquals(3, game.heroes[1].stats[17]);
        // With revive set, the fallen hero goes from level 3 to 4 and isDead turns false.
        game.levelUpParty(true);
        assertEquals(4, game.heroes[1].stats[17]);
        assertFalse(game.heroes[1].isDead());
    }
}
