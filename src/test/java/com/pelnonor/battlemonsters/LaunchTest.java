/*
 * Checks that a launch with no record stores opens on the game's main list with exactly three
 * entries, New Game, Load Game and Help, in that order.
 */
package com.pelnonor.battlemonsters;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void firstLaunchShowsTheGamesMainList() throws Exception {
        BattleMonsters midlet = Phone.firstLaunch();
        Phone.awaitCurrent(midlet.mainList);
        List list = (List) Phone.current();
        assertEquals(3, list.size());
        assertEquals("New Game", list.getString(0));
        assertEquals("Load Game", list.getString(1));
        assertEquals("Help", list.getString(2));
    }
}
