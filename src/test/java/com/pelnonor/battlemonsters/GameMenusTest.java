/*
 * Checks the MIDlet's own screens around the battle screen: New Game through the monster list and
 * name box for each type, Load Game before and after a save, Help and Exit. Screens change
 * asynchronously, so each step waits with awaitCurrent or await before the next command.
 */
package com.pelnonor.battlemonsters;

import static com.pelnonor.battlemonsters.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameMenusTest {
    @Test
    public void newGameReachesTheBattleScreenWithEachMonsterAndBackStepsBack() throws Exception {
        // One first launch per type clears the records, and Save Game stores the type right after
        // the name.
        for (int type = 0; type < 3; type++) {
            firstLaunch();
            newGame(type, "Mon" + type);
            press(Canvas.KEY_NUM2);
            press(Canvas.KEY_NUM5);
            DataInputStream saved = record("gamedata");
            assertEquals("Mon" + type, saved.readUTF());
            assertEquals(type, saved.readInt());
        }
        back(midlet.battleScreen);
        awaitCurrent(midlet.mainList);
        ok(midlet.mainList);
        awaitCurrent(midlet.monsterList);
        ok(midlet.monsterList);
        awaitCurrent(midlet.nameBox);
        // The name box is empty again, although names were typed into it before.
        assertEquals("", midlet.nameBox.getString());
        back(midlet.nameBox);
        awaitCurrent(midlet.monsterList);
        back(midlet.monsterList);
        awaitCurrent(midlet.mainList);
    }

    @Test
    public void loadGameOpensTheSavedMonsterOnlyOnceOneIsSaved() throws Exception {
        BattleMonsters midlet = firstLaunch();
        midlet.mainList.setSelectedIndex(1, true);
        ok(midlet.mainList);
        // With no saved game, Load leaves the main list showing; the 300 ms pause gives it time to
        // change if it would.
        pause(300);
        assertEquals(midlet.mainList, current());

        newGame(2, "Saved");
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        // each left by Back in a Random Battle: a new or loaded game still starts at home
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM5);
        await(() -> shows("VS"));
        back(midlet.battleScreen);
        awaitCurrent(midlet.mainList);
        newGame(0, "Unsaved");
        // A single 5 reaches VS, so the home selection left on Random Battle from the previous
        // game still holds.
        press(Canvas.KEY_NUM5);
        await(() -> shows("VS"));
        back(midlet.battleScreen);
        awaitCurrent(midlet.mainList);
        midlet.mainList.setSelectedIndex(1, true);
        ok(midlet.mainList);
        awaitCurrent(midlet.battleScreen);
        // Load restores the saved monster, not the later unsaved one.
        await(() -> shows("Saved's Home"));
    }

    @Test
    public void helpShowsTheAlertAndBackReturns() throws Exception {
        BattleMonsters midlet = firstLaunch();
        midlet.mainList.setSelectedIndex(2, true);
        ok(midlet.mainList);
        awaitCurrent(midlet.helpAlert);
        back(midlet.helpAlert);
        awaitCurrent(midlet.mainList);
    }

    @Test
    public void exitShowsTheWrappersExitMenu() throws Exception {
        BattleMonsters midlet = firstLaunch();
        midlet.commandAction(BattleMonsters.EXIT_COMMAND, midlet.mainList);
        // Exit opens a List other than the main list; its first entry is Exit and it has no Play
        // Game entry, unlike the launch menu.
        await(() -> current() instanceof List && current() != midlet.mainList);
        List menu = (List) current();
        assertEquals("Exit", menu.getString(0));
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getString(i).equals("Play Game"));
        }
    }
}
