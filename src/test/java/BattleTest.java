/*
 * Drives the game through GameRun with key presses and frame steps and checks the battle's public
 * fields. game.phase reads 20 during a battle and -10 back on the map, and battleState 0 starts
 * the party's turn while 6 follows a win or a capture. Most tests enter the scripted fight so that
 * the single enemy is known in advance. The later tests call the damage, level, capture and drop
 * methods directly, using stats[10] and stats[11] as current and maximum HP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The battle as the game runs it: map 34's monster and the 武师's scripted fight, the
 * commands, the enemies' turn and the three ends; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    private GameRun run;
    private BattleScreen2 game;

    @Before
    public void start() {
        // Frames are run before any key press so that the new game reaches the map first.
        run = new GameRun();
        run.frames(10);
        game = run.game();
    }

    /** Talks to the 武师 and picks 切磋武艺: one 山猪 (monster 1) at level 2. */
    private void scriptBattle() {
        // "RIGHT*5 UP" walks to the 武师 and faces him, FIRE and the waits step through the talk,
        // and "DOWN FIRE" picks the second choice, which choiceScriptBranchesToGoldOrToBattle in
        // GameTest shows is the battle.
        run.keys("RIGHT*5 UP FIRE W20 FIRE W10 DOWN FIRE W10");
        assertEquals(20, game.phase);
    }

    /** Walks next to the monster spawn at (6,16), stopping if a battle starts, and waits. */
    private void encounter() {
        String[] keys = { "RIGHT", "DOWN", "LEFT" };
        int[] steps = { 8, 13, 2 };
        for (int k = 0; k < keys.length; k++) {
            // Each walk stops as soon as phase turns 20, because an encounter can start mid-walk
            // and further presses would go to the battle menu.
            for (int i = 0; i < steps[k] && game.phase != 20; i++) {
                run.press(keys[k], 8);
            }
        }
        // Up to 600 single frames wait for a monster that has not reached the hero yet; if none
        // arrives, the assert below fails the test.
        for (int i = 0; i < 600 && game.phase != 20; i++) {
            run.frames(1);
        }
        assertEquals(20, game.phase);
    }

    private int partyHp() {
        // Sums the current HP of the two heroes, so a drop shows that the enemies' turn did
        // damage.
        return game.heroes[0].stats[10] + game.heroes[1].stats[10];
    }

    @Test
    public void aPetMarkedToFightJoinsTheParty() {
        game.addPet(16, 1, 3);
        // partyState 1 marks the pet as fighting, so the battle places it in party[2], after the
        // two heroes.
        game.allPets[0].partyState = 1;
        scriptBattle();
        assertEquals(game.allPets[0], game.party[2]);
        run.keys("FIRE FIRE W5 FIRE FIRE W5 FIRE FIRE W30");
        assertTrue(game.enemies[0].stats[10] < game.enemies[0].stats[11]);
    }

    @Test
    public void walkingIntoTheMonsterStartsABattle() {
        encounter();
        assertEquals(1, game.battleType);
        // The encounter's monster is chosen at random, so only bounds are checked, unlike the
        // script's fixed enemy.
        assertTrue(game.enemies.length >= 1 && game.enemies[0].group <= 1 && game.enemies[0].canAct());
        assertEquals(0, game.battleState);
        assertEquals(game.heroes[1], game.party[1]);
    }

    @Test
    public void theScriptsBattleHasItsEnemies() {
        scriptBattle();
        // The two ways in differ in battleType: 1 after walking into a monster and -1 for the
        // script's fight.
        assertEquals(-1, game.battleType);
        assertEquals(1, game.enemies.length);
        assertEquals(1, game.enemies[0].group);
        // stats[17] is the level, as levelsComeOneAtATimeUpToForty shows.
        assertEquals(2, game.enemies[0].stats[17]);
    }

    @Test
    public void anAttackTakesHpOffWithANumber() {
        scriptBattle();
        Hero e = game.enemies[0];
        int hp = e.stats[10];
        // FIRE FIRE picks the attack command and then its target.
        run.keys("FIRE FIRE");
        assertTrue(e.stats[10] < hp);
        assertTrue(game.activeEffects > 0);
    }

    @Test
    public void aSkillSpendsMpAndHits() {
        scriptBattle();
        Hero h = game.heroes[0], e = game.enemies[0];
        int mp = h.stats[8], hp = e.stats[10];
        run.keys("DOWN FIRE FIRE FIRE");
        // skillData[0][0] is the amount the first skill takes off stats[8].
        assertEquals(mp - game.skillData[0][0], h.stats[8]);
        assertTrue(e.stats[10] < hp);
    }

    @Test
    public void anItemHealsAndIsUsedUp() {
        scriptBattle();
        game.addItemToBag(1, 2);
        Hero h = game.heroes[0];
        h.stats[10] = 20;
        // DOWN*2 moves to the item command and the FIRE presses choose it, the item and the hero;
        // W10 lets the heal finish. From 20 HP the expected result is 170, capped at stats[11].
        run.keys("DOWN*2 FIRE FIRE FIRE W10");
        assertEquals(Math.min(170, h.stats[11]), h.stats[10]);
        assertEquals(1, game.countInBag(1));
        // the heal is over: a later hit stays
        h.addHp(-30);
        run.frames(20);
        assertEquals(Math.min(170, h.stats[11]) - 30, h.stats[10]);
    }

    @Test
    public void theEnemiesActAfterTheParty() {
        scriptBattle();
        // With 999 HP the enemy survives two rounds, so its attacks must land, and the battle
        // comes back to state 0 for the next party turn.
        game.enemies[0].stats[10] = game.enemies[0].stats[11] = 999;
        int hp = partyHp();
        run.keys("FIRE FIRE W20 FIRE FIRE W30");
        assertTrue(partyHp() < hp);
        assertEquals(0, game.battleState);
    }

    @Test
    public void winningGivesExperienceGoldAndLevels() {
        scriptBattle();
        // At 1 HP a single attack ends the battle, and 21 is the gold reward checked.
        game.enemies[0].stats[10] = 1;
        game.heroes[0].stats[22] = 100;
        run.keys("FIRE FIRE W20");
        assertEquals(6, game.battleState);
        assertEquals(21, game.gold);
        // FIRE leaves the result screen, at which point the experience is paid out.
        run.keys("FIRE");
        assertEquals(-10, game.phase);
        // 100 + 50 pays levels 2 (30) and 3 (120); level 3 teaches 林风 skill 1
        assertEquals(3, game.heroes[0].stats[17]);
        assertEquals(0, game.heroes[0].stats[22]);
        assertTrue(game.hasSkill(0, 1));
        assertEquals(50, game.heroes[1].stats[22]);
    }

    @Test
    public void aCaptureAddsAPet() {
        scriptBattle();
        // stats[25] is raised to 100 so that the capture succeeds; a captured enemy yields no
        // gold.
        game.enemies[0].stats[25] = 100;
        run.keys("UP*2 FIRE FIRE W20");
        assertEquals(1, game.petCount);
        assertEquals(1, game.allPets[0].group);
        assertEquals(6, game.battleState);
        assertEquals(0, game.gold);
    }

    @Test
    public void fleeingReturnsToTheMap() {
        encounter();
        // stats[12] is raised so that the flee from a random encounter succeeds;
        // MapScene.sceneState 0 means the map is back.
        game.heroes[0].stats[12] = 100;
        run.keys("UP FIRE W10");
        assertEquals(-10, game.phase);
        assertEquals(0, MapScene.sceneState);
    }

    @Test
    public void losingOffersTheReviveAndRefusingEndsTheGame() throws InterruptedException {
        scriptBattle();
        Hero e = game.enemies[0];
        // The enemy's HP, maximum HP and stats[4], which the damage formula uses as attack, are
        // set to 999, and both heroes are left at 1 HP, so the enemy's attacks in the following
        // rounds kill both.
        e.stats[10] = e.stats[11] = e.stats[4] = 999;
        game.heroes[0].stats[10] = 1;
        game.heroes[1].stats[10] = 1;
        run.keys("FIRE FIRE W20 FIRE FIRE W30 FIRE FIRE W30");
        assertTrue(game.heroes[0].isDead() && game.heroes[1].isDead());
        assertEquals(120, game.phase);
        // SOFT2 declines the revive offer.
        run.keys("SOFT2");
        assertEquals(40, game.phase);
        run.keys("FIRE");
        // Loading runs off the frame loop, so the test sleeps up to 1000 × 10 ms until
        // loaderDoneTicks turns non-negative, then runs one frame.
        for (int i = 0; i < 1000 && game.loaderDoneTicks < 0; i++) {
            Thread.sleep(10);
        }
        run.frames(1);
        // the game goes on from the save: a new game's heroes on map 34, free of the shop's text
        assertEquals(-10, game.phase);
        assertTrue(game.heroes[0].isHpFull() && !game.heroes[1].isDead());
        assertNull(game.menuLayout);
        int x = game.mapScene.heroTileX();
        run.keys("RIGHT*2"); // a turn, then a step
        assertEquals(x + 1, game.mapScene.heroTileX());
    }

    // ---- rules

    @Test
    public void damageIsAtLeastOneAndDeathStopsAMember() {
        scriptBattle();
        Hero attacker = game.heroes[1], target = game.enemies[0];
        // At 100, damage lies between base and base plus max(1, base/8), where base = attack minus
        // half defense. For example, attack 20 and defense 10 give base 15 and an allowed range of
        // 15 to 16, since 15/8 is 1.
        int base = attacker.stats[4] - target.stats[5] / 2;
        for (int i = 0; i < 20; i++) {
            int dealt = game.damage(attacker, target, 100);
            assertTrue(dealt >= base && dealt <= base + Math.max(1, base / 8));
        }
        target.stats[5] = 999;
        // With defense 999 the base is negative, yet the result is held at 1.
        assertEquals(1, game.damage(attacker, target, 100));
        attacker.addHp(-999);
        attacker.onHit(attacker.x, attacker.y);
        assertTrue(attacker.isDead());
        assertEquals(0, attacker.stats[10]);
        // A dead member gains no HP back.
        attacker.addHp(50);
        assertEquals(0, attacker.stats[10]);
    }

    @Test
    public void levelsComeOneAtATimeUpToForty() {
        Hero h = game.heroes[0];
        // 150 covers levels 2 (30) and 3 (120) exactly, as in winningGivesExperienceGoldAndLevels.
        // The first call still leaves level 1, and repeated calls raise the level one step at a
        // time.
        h.setPendingExp(150);
        h.tryLevelUp();
        assertEquals(1, h.stats[17]);
        for (int i = 0; i < 20; i++) {
            h.tryLevelUp();
        }
        assertEquals(3, h.stats[17]);
        assertTrue(h.canEvolve());
        // At level 40 the pending experience is dropped instead of raising the level.
        h.stats[17] = 40;
        h.setPendingExp(5000);
        h.tryLevelUp();
        assertEquals(40, h.stats[17]);
        assertEquals(0, h.stats[22]);
    }

    @Test
    public void everyMonsterStageLoads() {
        // stage 34 is the last monster; most rolls give it a share of its item pool
        for (int i = 0; i < 20; i++) {
            Hero m = new Hero();
            // Twenty rolls are made because the item share is random.
            m.startLevel(34, 1);
            assertTrue(m.canAct());
        }
    }

    @Test
    public void aFullPetListRefusesACapture() {
        scriptBattle();
        // With captureLimit 1, one capture fills the list, so the second returns false, petCount
        // stays 1 and the target can still act.
        game.captureLimit = 1;
        Hero e = game.enemies[0];
        e.stats[25] = 100;
        assertTrue(game.capture(e));
        assertTrue(game.isPetListFull());
        Hero other = new Hero();
        other.startLevel(0, 1);
        other.stats[25] = 100;
        assertFalse(game.capture(other));
        assertEquals(1, game.petCount);
        assertTrue(other.canAct());
    }

    @Test
    public void theDropSetGoesIntoTheBag() {
        scriptBattle();
        Hero e = game.enemies[0];
        // one id per dropGroups group; a later id of the same group wins
        e.itemSlots[0] = new byte[] { 12, 10, 14, -2, -2, -2 };
        byte[] set = e.computeDropSet();
        assertEquals(10, set[2]);
        assertEquals(14, set[3]);
        assertEquals(-1, set[0]);
        e.stats[10] = 1;
        run.keys("FIRE FIRE W20");
        assertEquals(1, game.countInBag(10));
        assertEquals(1, game.countInBag(14));
        assertEquals(0, game.countInBag(12));
    }

    @Test
    public void aScriptedBattleCannotBeFled() {
        scriptBattle();
        game.heroes[0].stats[12] = 100;
        int hp = game.enemies[0].stats[10];
        run.keys("UP FIRE");
        assertEquals(20, game.phase);
        // the try used the turn
        assertEquals(4, game.battleState);
        assertEquals(hp, game.enemies[0].stats[10]);
    }
}
