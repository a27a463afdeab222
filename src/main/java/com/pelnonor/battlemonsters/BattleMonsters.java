/*
 * Runs the game's screen flow: a main list leads to monster choice, a name prompt and the battle
 * screen, or to a load attempt or a help alert. One commandAction serves every screen, picking a
 * branch from the command pressed and the screen it came from, and each move sets the listener on
 * the target before making it current. The lifecycle methods hand control to MobileRatedMenu
 * first, and the game's own start, pause, destroy and quit steps run only when that menu declines.
 */
package com.pelnonor.battlemonsters;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MobileRatedMenu;

public class BattleMonsters extends MIDlet implements CommandListener {
    /**
     * Order matters: commandAction maps selected index 0, 1 and 2 of this list to new game, load
     * and help.
     */
    static final String[] MAIN_MENU = {"New Game",
                                      "Load Game",
                                      "Help"};
    /**
     * The index of each name is the monster type passed to Monster and picks its starting stats in
     * commandAction; it also lines up with images image0 to image2.
     */
    static final String[] MONSTER_NAMES = {"Bat", "Jupiter", "Mars"};
    static final Command OK_COMMAND = new Command("Ok", Command.OK, 1);
    static final Command BACK_COMMAND = new Command("Back", Command.BACK, 2);
    static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 3);

    List mainList;
    List monsterList;
    TextBox nameBox;
    Display display;
    Image[] monsterImages = new Image[3];
    BattleScreen battleScreen;
    Monster monster;
    Alert helpAlert;

    public BattleMonsters() {
        try {
            // Loads /images/image0.png to image2.png; an IOException stops the loop and leaves
            // later slots null, which List accepts as entries without an icon.
            for (int i = 0; i < 3; i++) {
                monsterImages[i] = Image.createImage("/images/image" + i + ".png");
            }
        } catch (IOException ex) {
        }
        mainList = new List("Battle Monsters v1", List.IMPLICIT, MAIN_MENU, null);
        monsterList = new List("Select Monster", List.IMPLICIT,
                             MONSTER_NAMES, monsterImages);
        mainList.addCommand(OK_COMMAND);
        mainList.addCommand(EXIT_COMMAND);
        mainList.setCommandListener(this);

        monsterList.addCommand(OK_COMMAND);
        monsterList.addCommand(BACK_COMMAND);

        // Caps the monster name at 8 characters.
        nameBox = new TextBox("Enter name", "",
                              8, TextField.ANY);
        nameBox.addCommand(OK_COMMAND);
        nameBox.addCommand(BACK_COMMAND);
        display = Display.getDisplay(this);
        display.setCurrent(mainList);
        battleScreen = new BattleScreen();
        battleScreen.addCommand(BACK_COMMAND);
        helpAlert = new Alert("Help");
        // FOREVER keeps the help up until the user presses Back, which commandAction routes to the
        // main list.
        helpAlert.setTimeout(Alert.FOREVER);
        helpAlert.setString("Make your monster become more stronger by entering"
        		+ " random battles. Challenge anyone who has Battle Monster by "
        		+ "dialing a phone number to connect to,the phone that you are "
        		+ "connecting should also be running Battle Monsters and has "
        		+ "selected Wait from the home menu. This game is best played "
        		+ "if your network provider has unlimited SMS service like ours "
        		+ "here in the Philippines! More features will be added in the "
        		+ "future. So what are you waiting for? Tell your friends to get "
        		+ "a copy of Battle Monsters now!"
        		+ "For comments & suggestions please contact me at "
        		+ "author@mail.example or +630000000000."
        		+ " This game is freeware. "
        		+ "Copyright November 2006 by Alex M. Rivera");
        helpAlert.addCommand(BACK_COMMAND);
    }


    /**
     * Entry to the game's own UI, reached from startApp when the external menu is not put up.
     */
    public void startGame() {
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
    }

    public void onPause() { }

    public void onDestroy(boolean unconditional) throws MIDletStateChangeException { }

    /**
     * Only one of the three command checks can match a call, and inside each one the screen
     * decides where to go next.
     */
    public void commandAction(Command comm, Displayable disp) {
        if (comm == OK_COMMAND) {
            if (disp == mainList) {
                if (mainList.getSelectedIndex() == 0) {
                    monsterList.setCommandListener(this);
                    display.setCurrent(monsterList);
                }
                if (mainList.getSelectedIndex() == 1) {
                    // Switches to the battle screen only when loadGame returns true; otherwise the
                    // main list stays up.
                    if (battleScreen.loadGame()) {
                        battleScreen.setCommandListener(this);
                        display.setCurrent(battleScreen);
                    }
                }
                if (mainList.getSelectedIndex() == 2) {
                    helpAlert.setCommandListener(this);
                    display.setCurrent(helpAlert);
                }
            } else if (disp == monsterList) {
                // Clears any name typed for an earlier game before the box is shown.
                nameBox.setString("");
                nameBox.setCommandListener(this);
                display.setCurrent(nameBox);
            } else if (disp == nameBox) {
                // The monster list is not rebuilt, so its selection still holds the type chosen
                // before the name box.
                int monsterType = monsterList.getSelectedIndex();
                String monsterName = nameBox.getString();
                //set default values
                switch (monsterType) {
                    case 0: monster = new Monster(monsterName, monsterType, 100, 100,
                                        12, 11, 13);
                            break;
                    case 1: monster = new Monster(monsterName, monsterType, 140, 140,
                                        11, 10, 13);
                            break;
                    case 2: monster = new Monster(monsterName, monsterType, 120, 120,
                                        13, 10, 11);
                            break;
                }
                // The new monster is handed over before the battle screen is shown.
                battleScreen.loadMonsterData(monster);
                battleScreen.setCommandListener(this);
                display.setCurrent(battleScreen);
            }
        }
        // Back climbs one step: name box to monster list, monster list to main list, and battle
        // screen or help to the main list.
        if (comm == BACK_COMMAND) {
            if (disp == monsterList) {
                mainList.setCommandListener(this);
                display.setCurrent(mainList);
            } else if (disp == nameBox) {
                monsterList.setCommandListener(this);
                display.setCurrent(monsterList);
            } else if (disp == battleScreen || disp == helpAlert) {
                mainList.setCommandListener(this);
                display.setCurrent(mainList);
            }
        }
        if (comm == EXIT_COMMAND) {
            quit();
        }
    }



    /**
     * launch returns true when it has put its own menu up, and only otherwise does the game's main
     * list appear; the menu's Play option calls startApp again, and launch then returns false
     * because its instance already exists.
     */
    public final void startApp() {
        if (!MobileRatedMenu.launch(this)) {
            startGame();
        }
    }

    public final void pauseApp() {
        // The shown canPause always returns false, so onPause runs on every pause.
        if (!MobileRatedMenu.canPause()) {
            onPause();
        }
    }

    /**
     * handleStateChange returns true when a conditional destroy shows the external menu instead.
     */
    public final void destroyApp(boolean unconditional) {
        // On a final destroy the menu saves its session and returns false, so onDestroy still
        // runs.
        if (!MobileRatedMenu.handleStateChange(unconditional)) {
            tryDestroy(unconditional);
        }
    }

    /**
     * Swallows MIDletStateChangeException because destroyApp here is declared without it.
     */
    public final void tryDestroy(boolean exiting) {
        try {
            onDestroy(exiting);
        } catch (MIDletStateChangeException e) {
            // cannot change state
        }
    }

    /**
     * Exit goes through the menu first; notifyDestroyed is called only when handleExit returns
     * false.
     */
    public final void quit() {
        if (!MobileRatedMenu.handleExit()) {
            notifyDestroyed();
        }
    }
}
