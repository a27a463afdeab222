package com.pelnonor.battlemonsters;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.MobileRatedMenu;

/**
 * The phone the tests hold: MicroEmulator's headless device in this JVM, running the MIDlet with
 * its record stores in memory and the stand-in SMS network in a folder of each launch's own.
 */
final class Phone {
    static final String NUMBER = "5550001";
    /** What the MIDlet asked the phone to open, in order. */
    static final java.util.List<String> requests = new Vector<String>();

    static BattleMonsters midlet;

    private Phone() {
    }

    /**
     * A launch on a phone that never ran the game: no record stores.
     */
    static BattleMonsters firstLaunch() throws Exception {
        if (midlet != null) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        return launch();
    }

    /**
     * A new run of the MIDlet, as the phone starts it: the record stores stay, static state is
     * that of a new virtual machine.
     */
    static BattleMonsters launch() throws Exception {
        System.setProperty("sms.number", NUMBER);
        System.setProperty("sms.folder", Files.createTempDirectory("sms").toString());
        if (midlet == null) {
            // Headless shows each request as a message that ends with the URL
            Message.addListener((level, title, text, error) ->
                requests.add(text.substring(text.lastIndexOf(' ') + 1)));
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                                        BattleMonsters.class.getName()});
        } else {
            // the last run's game thread stops as it would with its machine
            midlet.battleScreen.hideNotify();
            Field instance = MobileRatedMenu.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (BattleMonsters) MIDletBridge.getCurrentMIDlet();
        await(() -> current() != null);
        return midlet;
    }

    /**
     * A command on the current screen, handed to its listener as the phone does.
     */
    static void command(Command command) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
    }

    /**
     * Picks an entry of the wrapper's current list.
     */
    static void choose(int index) {
        ((List) current()).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void awaitCurrent(Displayable screen) {
        await(() -> current() == screen);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void ok(Displayable screen) {
        midlet.commandAction(BattleMonsters.OK_COMMAND, screen);
    }

    static void back(Displayable screen) {
        midlet.commandAction(BattleMonsters.BACK_COMMAND, screen);
    }

    /**
     * New Game from the main list: the monster of that type and name, on its home screen.
     */
    static void newGame(int type, String name) {
        midlet.mainList.setSelectedIndex(0, true);
        ok(midlet.mainList);
        awaitCurrent(midlet.monsterList);
        midlet.monsterList.setSelectedIndex(type, true);
        ok(midlet.monsterList);
        awaitCurrent(midlet.nameBox);
        midlet.nameBox.setString(name);
        ok(midlet.nameBox);
        awaitCurrent(midlet.battleScreen);
        await(() -> shows(name + "'s Home"));
    }

    /**
     * The first record of a record store: gamedata for Save Game, MRRS3 for the wrapper menu.
     */
    static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Presses and releases a key on the battle screen.
     */
    static void press(int keyCode) {
        midlet.battleScreen.keyPressed(keyCode);
        midlet.battleScreen.keyReleased(keyCode);
    }

    /**
     * Whether the battle screen shows the text, read off its own paint in the glyphs of
     * /font5.png.
     */
    static boolean shows(String text) {
        BattleScreen screen = midlet.battleScreen;
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y + 5 <= height; y++) {
            for (int x = 0; x + text.length() * 5 <= width; x++) {
                if (textAt(pixels, width, text, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int[] font;

    private static boolean textAt(int[] pixels, int width, String text, int x, int y) {
        if (font == null) {
            try {
                Image image = Image.createImage("/font5.png");
                font = new int[image.getWidth() * 5];
                image.getRGB(font, 0, image.getWidth(), 0, 0, image.getWidth(), 5);
            } catch (java.io.IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        int fontWidth = font.length / 5;
        for (int i = 0; i < text.length(); i++) {
            int glyph = (text.charAt(i) - 32) * 5;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    boolean inked = (font[row * fontWidth + glyph + col] >>> 24) != 0;
                    boolean white = (pixels[(y + row) * width + x + i * 5 + col] & 0xFFFFFF) == 0xFFFFFF;
                    if (inked != white) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
