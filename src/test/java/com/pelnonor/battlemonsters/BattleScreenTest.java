/*
 * Drives the battle screen through Phone's key presses and paint reading, checking its home menu,
 * the gamedata record that Save Game writes, Random Battle outcomes and the enemy chosen for a
 * level. Every test begins with firstLaunch, so records saved by an earlier test are gone. On the
 * home menu, 2 and 8 move the selection and 5 chooses. Private state is reached by reflection
 * through field.
 */
package com.pelnonor.battlemonsters;

import static com.pelnonor.battlemonsters.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleScreenTest {
    /**
     * A new Mars named Mars1 (hp 120, power 13, speed 10, defense 11) on its home screen.
     */
    private static void start() throws Exception {
        firstLaunch();
        newGame(2, "Mars1");
    }

    @Test
    public void homeMenuMovesAndWrapsAndViewStatsReturnsHome() throws Exception {
        start();
        // 2 moves up and wraps: one press from the first entry reaches Save Game, two reach View
        // Stats, which 5 opens.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        await(() -> shows("Monster Data") && shows("HP: 120/120") && shows("Lv: 1"));
        press(Canvas.KEY_NUM5);
        await(() -> shows("Mars1's Home"));
        // Back home the selection stays on View Stats, so three presses of 8 wrap down to Wait
        // Game, whose 5 shows CONNECTING.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        await(() -> shows("CONNECTING"));
    }

    @Test
    public void saveGameWritesTheFieldsInTheOrderLoadGameReads() throws Exception {
        start();
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        DataInputStream saved = record("gamedata");
        assertEquals("Mars1", saved.readUTF());
        // The int fields follow the name in the order the save writes them; the tests use index 0
        // as type, 1 as level, 4 and 5 as hp and its maximum.
        int[] fields = {2, 1, 0, 10, 120, 120, 13, 10, 11, 1};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], saved.readInt());
        }
    }

    /**
     * Back home with Random Battle selected: Save Game, and the saved fields after the name.
     */
    private static int[] saveAfterBattle() throws Exception {
        await(() -> shows("Mars1's Home"));
        // Two presses of 8 move from Random Battle down to Save Game.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        DataInputStream record = record("gamedata");
        record.readUTF();
        int[] fields = new int[10];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = record.readInt();
        }
        return fields;
    }

    private static boolean playersTurn() {
        // True when the move menu is painted and no enemy turn is announced, so a 5 then chooses
        // the first move.
        return shows("Bite 15") && !shows("Enemies turn");
    }

    /**
     * Random Battles played to their end until one is won: each returns home with hp full, a
     * defeat at level 1, the victory with the reward XP, its level-ups and their stats.
     */
    @Test
    public void randomBattleEndsInVictoryWithItsRewardOrDefeatWithHpRestored() throws Exception {
        start();
        press(Canvas.KEY_NUM2);
        int[] saved = {2, 1, 0, 10, 120, 120, 13, 10, 11, 1};
        // Only a victory raises the level past 1, so battles repeat until one is won.
        while (saved[1] == 1) {
            press(Canvas.KEY_NUM2);
            press(Canvas.KEY_NUM2);
            press(Canvas.KEY_NUM5);
            while (!shows("VICTORY!") && !shows("DEFEAT!")) {
                // Two separate paints must both show the player's turn before 5 is pressed.
                if (playersTurn() && playersTurn()) {
                    press(Canvas.KEY_NUM5);
                }
                pause(100);
            }
            // pressed while the XP still counts up, 5 is kept for the end
            press(Canvas.KEY_NUM5);
            saved = saveAfterBattle();
            // After every battle, hp equals its maximum.
            assertEquals(saved[4], saved[5]);
        }
        // the reward is 10 XP for each enemy level, 1 to 4 against level 1
        boolean rewarded = false;
        // Replays the XP count from level 1, XP 0 and a need of 10; each level-up resets XP and
        // adds 10 to the need, so 10 XP gives {2, 0, 20}, 20 gives {2, 10, 20}, 30 gives {3, 0,
        // 30} and 40 gives {3, 10, 30}.
        for (int reward = 10; reward <= 40; reward += 10) {
            int[] after = {1, 0, 10};
            for (int i = 0; i < reward; i++) {
                if (++after[1] >= after[2]) {
                    after = new int[] {after[0] + 1, 0, after[2] + 10};
                }
            }
            rewarded |= after[0] == saved[1] && after[1] == saved[2] && after[2] == saved[3];
        }
        assertTrue(rewarded);
        // Each level gained adds 20 to 29 to max hp and 3 to 4 to power: one level-up gives 140 to
        // 149 hp and power 16 or 17.
        int levels = saved[1] - 1;
        assertTrue(saved[5] >= 120 + 20 * levels && saved[5] <= 120 + 29 * levels);
        assertTrue(saved[6] >= 13 + 3 * levels && saved[6] <= 13 + 4 * levels);
    }

    @Test
    public void starInBattleGivesUpAndDefeatRestoresHp() throws Exception {
        start();
        // a * on the home menu is not kept for the battle
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        await(() -> shows("Bite 15"));
        // 8 only moves the move selection; the 300 ms wait shows that it did not end the battle.
        press(Canvas.KEY_NUM8);
        pause(300);
        assertFalse(shows("DEFEAT!"));
        press(Canvas.KEY_STAR);
        await(() -> shows("DEFEAT!"));
        press(Canvas.KEY_NUM5);
        // After defeat, hp is back at the full 120.
        assertEquals(120, saveAfterBattle()[4]);
    }

    private static boolean waitsOnTheVictoryScreen() {
        // True when any live thread has a victoryScreen frame anywhere in its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getMethodName().equals("victoryScreen")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void backFromTheVictoryScreenEndsItsWait() throws Exception {
        start();
        // The await below needs a thread inside victoryScreen once state holds 8; Back must then
        // let that thread return.
        field("state").setInt(midlet.battleScreen, 8);
        await(BattleScreenTest::waitsOnTheVictoryScreen);
        back(midlet.battleScreen);
        await(() -> !waitsOnTheVictoryScreen());
    }

    /**
     * The enemy's level lies within 1 to the player's level + 3, at most 100, and its usable
     * moves follow it.
     */
    @Test
    public void enemyLevelAndMovesFollowThePlayersLevel() throws Exception {
        BattleScreen screen = firstLaunch().battleScreen;
        screen.loadMonsterData(new Monster("Mars1", 2, 120, 120, 13, 10, 11));
        Method startRandomBattle = BattleScreen.class.getDeclaredMethod("startRandomBattle");
        startRandomBattle.setAccessible(true);
        Field level = field("level");
        int[] levels = {1, 4, 15, 47, 98, 100};
        for (int i = 0; i < levels.length; i++) {
            level.setInt(screen, levels[i]);
            // Each level gets 200 draws: at 15, enemies range from 1 to 18 with 1 to 3 moves, and
            // at 98 and 100 the cap keeps them at 100 or below.
            for (int n = 0; n < 200; n++) {
                startRandomBattle.invoke(screen);
                int enemyLevel = field("enemyLevel").getInt(screen);
                int moves = field("enemyMoveCount").getInt(screen);
                assertTrue(enemyLevel >= 1 && enemyLevel <= Math.min(levels[i] + 3, 100));
                assertEquals(enemyLevel < 7 ? 1 : enemyLevel < 18 ? 2 : enemyLevel < 50 ? 3 : 4,
                             moves);
            }
        }
    }

    private static Field field(String name) throws Exception {
        // Finds only fields BattleScreen itself declares, and opens private ones to access.
        Field field = BattleScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
