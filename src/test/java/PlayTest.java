/*
 * Plays the packaged game from the hub after choosing English. Keys walk the player, and the test
 * reads positions, vars slots and CrocGame state to check moves, jumps, attacks, pickups, losses,
 * hub doors, story pages, the level exit, the boss, the portal and pause. The hub start, cell 24,
 * is (0, 3). Some tests enter level 1 through door 1; others seed vars slots with Emu.setVar to
 * reach later progress without playing up to it.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Play, levels, the hub, stories, worlds and pause, from the packaged jar. Cell (x, y) is 8 y + x. */
public class PlayTest {
    @Before
    public void startInTheHub() throws Exception {
        Emu.start();
        Emu.language(0);
    }

    /** Walks from the hub start (0, 3) up to door 1 and starts level 1. */
    private static void enterLevelOne() throws Exception {
        // Three Ups go from cell 24, (0, 3), to cell 0, (0, 0), where door 1 shows its prompt,
        // gameState 12; soft left accepts it.
        Emu.play();
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.UP);
        }
        Emu.waitFor("gameState", 12);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("gameState", 4);
        assertEquals(1, Emu.state("levelIndex"));
    }

    @Test
    public void newGameShowsTheIntroThenPlaysTheFirstHub() throws Exception {
        // Select on the first entry shows the intro, gameState 11; soft left skips it into the
        // hub, level 0 of world 1, with vars slot 1 at 3.
        Emu.key(Emu.SELECT);
        assertEquals(11, Emu.state("gameState"));
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(4, Emu.state("gameState"));
        assertEquals(0, Emu.state("levelIndex"));
        assertEquals(1, Emu.state("worldIndex"));
        assertEquals(24, Emu.actor(-1, "position"));
        assertEquals(3, Emu.vars(1));
    }

    @Test
    public void playerTurnsWalksJumpsClimbsAndAttacks() throws Exception {
        enterLevelOne();
        Emu.key(Emu.LEFT);
        // Left turns the player to facing 3; cell (0, 0) has no cell to its left, so the position
        // stays 0.
        assertEquals(3, Emu.actor(-1, "facing"));
        assertEquals(0, Emu.actor(-1, "position"));
        // Nowhere to go left of (0, 0): the jump stays in place.
        Emu.jump();
        assertEquals(-1, Emu.actor(-1, "moveType"));
        assertEquals(0, Emu.actor(-1, "position"));
        // (0, 2) is two above: the jump fails and climbs the step (0, 1) instead.
        Emu.key(Emu.DOWN);
        Emu.jump();
        assertEquals(8, Emu.actor(-1, "position"));
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        assertEquals(0, Emu.actor(-1, "position"));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        // Three Rights take the player from cell 0 to cell 2, (2, 0).
        assertEquals(2, Emu.actor(-1, "position"));
        // The jump clears the gap at (3, 0).
        Emu.jump();
        assertEquals(4, Emu.actor(-1, "position"));
        assertEquals(3, Emu.vars(1));
        // The enemy patrols y = 1; it is hit once it stands on (4, 1), ahead of the player.
        Emu.key(Emu.DOWN);
        long end = System.currentTimeMillis() + 20000;
        // Cell 12 is (4, 1). The enemy is actor 1, and its cellIndex reads -1 after the hit.
        while (Emu.actor(1, "cellIndex") != 12 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Emu.key(Emu.SELECT);
        assertEquals(-1, Emu.actor(1, "cellIndex"));
    }

    @Test
    public void levelPickupsCostOfLivesAndGameOver() throws Exception {
        enterLevelOne();
        Emu.key(Emu.RIGHT);
        // The first Right takes an item into vars slot 0 and plays sound 0; a few cells on, slot 0
        // holds 3 and slot 2, the key, holds 1.
        assertEquals(1, Emu.vars(0));
        assertEquals(0, Emu.get("SoundPlayer", "current"));
        Emu.key(Emu.RIGHT);
        Emu.jump();
        Emu.key(Emu.RIGHT);
        assertEquals(3, Emu.vars(0));
        assertEquals(1, Emu.vars(2));
        // Back to (2, 0) and into the gap.
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.jump();
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        // The fall costs one from slot 1, plays sound 2 and puts the player back at cell 0. The
        // sleeps let that settle before the next keys.
        assertEquals(2, Emu.vars(1));
        assertEquals(2, Emu.get("SoundPlayer", "current"));
        assertEquals(0, Emu.actor(-1, "position"));
        Thread.sleep(500);
        // Down into the enemy's row at (1, 1), where it walks into the player.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the patrolling enemy to reach the player and bring slot 1 from 2 to
        // 1.
        while (Emu.vars(1) == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, Emu.vars(1));
        Thread.sleep(500);
        // With one left, the walk right ends in gameState 10; soft left returns to the main menu
        // with level index 0.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.waitFor("gameState", 10);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("gameState", 3);
        assertEquals(0, Emu.state("menuId"));
        assertEquals(0, Emu.state("levelIndex"));
    }

    @Test
    public void hubDoorsShowTheirLevelAndOnlyOpenOnesFire() throws Exception {
        Emu.play();
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        assertEquals(12, Emu.state("gameState"));
        assertEquals(1, Emu.state("levelIndex"));
        // Soft right declines the level 1 prompt and leaves the player in the hub, level 0.
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(4, Emu.state("gameState"));
        assertEquals(0, Emu.state("levelIndex"));
        // Door 2 at (1, 0) is past the progress and stays shut.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.actor(-1, "position"));
        assertEquals(4, Emu.state("gameState"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(12, Emu.state("gameState"));
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("gameState", 4);
        assertEquals(1, Emu.state("levelIndex"));
    }

    @Test
    public void storyCellShowsItsPagesAndBackEndsIt() throws Exception {
        Emu.play();
        // Two Downs from (0, 3) reach a story cell, gameState 8, on page 0. Soft left turns pages
        // until play resumes; on entering again, soft right leaves at once.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(8, Emu.state("gameState"));
        assertEquals(0, Emu.state("menuIndex"));
        Emu.keyUntil(Emu.SOFT_LEFT, "menuIndex", 1);
        Emu.keyUntil(Emu.SOFT_LEFT, "gameState", 4);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(8, Emu.state("gameState"));
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(4, Emu.state("gameState"));
    }

    @Test
    public void exitShowsTheStoryThenTheScoreAndSavesProgress() throws Exception {
        enterLevelOne();
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.jump();
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.vars(2));
        // Without the key the exit at (7, 0) stays shut.
        Emu.setVar(2, 0);
        Emu.key(Emu.RIGHT);
        assertEquals(7, Emu.actor(-1, "position"));
        assertEquals(4, Emu.state("gameState"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.setVar(2, 1);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        // The exit shows story stage 8, then the score, gameState 9, then the hub with progress 1
        // in slot 13 and 3 in slot 202.
        assertEquals(8, Emu.state("gameState"));
        assertEquals(8, Emu.state("currentStage"));
        Emu.keyUntil(Emu.SOFT_LEFT, "gameState", 9);
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("gameState", 4);
        assertEquals(0, Emu.state("levelIndex"));
        assertEquals(1, Emu.vars(13));
        assertEquals(3, Emu.vars(202));
        // The hub puts the player beside door 1.
        assertEquals(8, Emu.actor(-1, "position"));
    }

    @Test
    public void beatingTheBossCompletesLevelNineAndOpensThePortal() throws Exception {
        Emu.play();
        // Progress 8 in slot 13 opens the door for level 9, reached by Up then two Rights. Three
        // Selects beat the boss, which sets slots 15 and 17 to 1 and progress to 9.
        Emu.setVar(13, 8);
        Emu.key(Emu.UP);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(12, Emu.state("gameState"));
        assertEquals(9, Emu.state("levelIndex"));
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("gameState", 4);
        Emu.key(Emu.RIGHT);
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.SELECT);
        }
        Emu.waitFor("gameState", 9);
        assertEquals(1, Emu.vars(15));
        assertEquals(1, Emu.vars(17));
        assertEquals(9, Emu.vars(13));
    }

    @Test
    public void openPortalLoadsTheOtherWorld() throws Exception {
        Emu.play();
        // With slot 17 at 0, two Rights keep the game in the hub; with it at 1, the same walk
        // loads world 2 and sets slot 19 to 2.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(4, Emu.state("gameState"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        Emu.setVar(17, 1);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        Emu.waitFor("worldIndex", 2);
        Emu.waitFor("gameState", 4);
        assertEquals(2, Emu.vars(19));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        assertEquals(13, Emu.state("currentStage"));
    }

    @Test
    public void pauseOpensItsMenuInLevelsAndTheMainMenuInTheHub() throws Exception {
        Emu.play();
        // Covering the screen in the hub brings up the main menu; Select, then soft left, brings
        // it up once more.
        Emu.hide();
        assertEquals(3, Emu.state("gameState"));
        assertEquals(0, Emu.state("menuId"));
        Emu.key(Emu.SELECT);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(3, Emu.state("gameState"));
        assertEquals(0, Emu.state("menuId"));
        Emu.key(Emu.SELECT);
        for (int i = 0; i < 3; i++) {
            // Three Ups reach door 1 and soft left starts level 1; soft left there opens pause
            // menu 1, whose first entry resumes.
            Emu.key(Emu.UP);
        }
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("gameState", 4);
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(1, Emu.state("menuId"));
        Emu.key(Emu.SELECT);
        assertEquals(4, Emu.state("gameState"));
        Emu.key(Emu.SOFT_LEFT);
        // Down and Select on the pause menu turn sound off; the next Down and Select leave for the
        // hub at cell 8, (0, 1), beside door 1.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        assertEquals(false, Emu.get("CrocGame", "soundEnabled"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.SELECT);
        Emu.waitFor("gameState", 4);
        assertEquals(0, Emu.state("levelIndex"));
        assertTrue(Emu.actor(-1, "position") == 8);
    }
}
