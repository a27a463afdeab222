/*
 * Plays the other phone against the game through message files in a shared folder. send packs ints
 * and UTF strings into one binary message for the game's port 2000, and receive reads the game's
 * replies from RIVAL's own port 2000 box. start must run before any receive, since it opens that
 * box. The game enters a battle through Wait Game or Create Game, and the tests then trade
 * connection and attack packets with it.
 */
package com.pelnonor.battlemonsters;

import static com.pelnonor.battlemonsters.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The test plays the other phone, RIVAL, through the stand-in network, with packets laid out as
 * BattleScreen writes and reads them.
 */
public class TwoPhonesTest {
    static final String RIVAL = "5550002";

    /**
     * RIVAL's receiving side at port 2000, reopened by each start.
     */
    private MessageConnection inbox;

    private void start(int type, String name) throws Exception {
        firstLaunch();
        newGame(type, name);
        inbox = (MessageConnection) new Connection(RIVAL).openConnection("sms://:2000", 0, false);
    }

    private static void send(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof String) {
                out.writeUTF((String) field);
            } else {
                // Any field that is not a String must be an Integer; each is written as four
                // bytes.
                out.writeInt((Integer) field);
            }
        }
        MessageConnection connection = (MessageConnection) new Connection(RIVAL)
            .openConnection("sms://" + NUMBER + ":2000", 0, false);
        BinaryMessage message = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_MESSAGE);
        message.setPayloadData(bytes.toByteArray());
        connection.send(message);
        connection.close();
    }

    private DataInputStream receive() throws Exception {
        BinaryMessage message = (BinaryMessage) inbox.receive();
        // Every reply must come from the game's phone, NUMBER.
        assertEquals("sms://" + NUMBER, message.getAddress());
        return new DataInputStream(new ByteArrayInputStream(message.getPayloadData()));
    }

    /**
     * Wait Game on a new Bat named Host (hp 100, power 12, speed 11, defense 13), and RIVAL's
     * connection packet.
     */
    private DataInputStream waitGame() throws Exception {
        start(0, "Host");
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        await(() -> shows("CONNECTING"));
        // A connection packet as RIVAL, with the same leading 1 that the game's reply carries.
        send(1, "Rival", 2, 3, 0, 30, 150, 150, 20, 10, 12, 2);
        return receive();
    }

    @Test(timeout = 60000)
    public void waitGameAnswersTheConnectionWithItsStatsAndShowsTheBattle() throws Exception {
        DataInputStream reply = waitGame();
        assertEquals(1, reply.readInt());
        assertEquals("Host", reply.readUTF());
        // Host's fields in save order: type 0, level 1, XP 0, next level 10, then hp 100 of 100,
        // power 12, speed 11, defense 13.
        int[] stats = {0, 1, 0, 10, 100, 100, 12, 11, 13, 1};
        for (int i = 0; i < stats.length; i++) {
            assertEquals(stats[i], reply.readInt());
        }
        await(() -> shows("Rival") && shows("Waiting resp"));
    }

    @Test(timeout = 60000)
    public void receivedAttacksHitAboveTheSpeedRuleAndZeroHpIsDefeat() throws Exception {
        waitGame();
        // Host's speed 11 gives (100 * 11) / 255 = 4: a hit must be above it.
        send(0, 5, 30, "Rival", 2, 150, 150, 20, 10, 12);
        await(() -> shows("took 30 damage"));
        send(1, 4, 30, "Rival", 2, 150, 150, 20, 10, 12);
        await(() -> shows("Rival missed!"));
        // Host had 100 hp and took 30, so 70 more brings it to 0, which is defeat.
        send(0, 99, 70, "Rival", 2, 150, 150, 20, 10, 12);
        await(() -> shows("DEFEAT!"));
        press(Canvas.KEY_NUM5);
        await(() -> shows("Host's Home"));
    }

    @Test(timeout = 60000)
    public void onItsTurnFiveSendsTheAttack() throws Exception {
        waitGame();
        send(0, 5, 30, "Rival", 2, 150, 150, 20, 10, 12);
        await(() -> shows("took 30 damage"));
        // After the received hit it is Host's turn, and 5 sends its attack to RIVAL.
        press(Canvas.KEY_NUM5);
        DataInputStream attack = receive();
        assertEquals(0, attack.readInt());
        int hit = attack.readInt();
        int damage = attack.readInt();
        // Snap 10 with power 12 plus 0 to 2 against Rival's defense 12
        assertTrue(damage == 10 || damage == 11);
        assertEquals("Host", attack.readUTF());
        // Host's hp is 70 after the 30 damage, followed by max hp 100, power 12, speed 11 and
        // defense 13.
        int[] stats = {0, 70, 100, 12, 11, 13};
        for (int i = 0; i < stats.length; i++) {
            assertEquals(stats[i], attack.readInt());
        }
        // Rival's speed 10 gives (100 * 10) / 255 = 3, so a hit above 3 lands.
        await(() -> shows(hit > 3 ? "took " + damage + " damage" : "Host missed!"));
    }

    @Test(timeout = 60000)
    public void createGameDialsTheNumberTypedOnTheGridAndStarCancels() throws Exception {
        start(1, "Guest");
        press(Canvas.KEY_NUM5);
        await(() -> shows("5Sel *BkSpc #Enter"));
        int cursor = 0;
        for (char digit : (RIVAL + "9").toCharArray()) {
            // The grid has 11 keys, with each digit at its own index; 6 steps right and wraps, so
            // from a cursor at 2 the digit 5 takes three presses and a repeated digit takes none.
            for (; cursor != digit - '0'; cursor = (cursor + 1) % 11) {
                press(Canvas.KEY_NUM6);
            }
            press(Canvas.KEY_NUM5);
        }
        // The extra 9 is dialed only for * to erase, so the message goes to RIVAL's number.
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_POUND);
        DataInputStream connect = receive();
        assertEquals(1, connect.readInt());
        assertEquals("Guest", connect.readUTF());
        // Guest's type, 1, follows the name.
        assertEquals(1, connect.readInt());
        await(() -> shows("CONNECTING"));
        // * on CONNECTING cancels back to Guest's home.
        press(Canvas.KEY_STAR);
        await(() -> shows("Guest's Home"));
    }

    @Test(timeout = 60000)
    public void createGameReportsASendThatFails() throws Exception {
        start(1, "Guest");
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The game prints the failed send on System.out; autoflush makes the output readable at
        // once, and finally restores the console.
        System.setOut(new PrintStream(console, true));
        try {
            press(Canvas.KEY_NUM5);
            await(() -> shows("5Sel *BkSpc #Enter"));
            // the grid's last key, +, with no number after it
            press(Canvas.KEY_NUM4);
            press(Canvas.KEY_NUM5);
            press(Canvas.KEY_POUND);
            // The connection rejects a number that is only +, and the game prints that exception's
            // message.
            await(() -> console.toString().contains("no number in sms://+:2000"));
        } finally {
            System.setOut(out);
        }
    }
}
