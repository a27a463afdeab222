/*
 * Checks the menu a wrapper shows in place of the game's main list on a launch after one not ended
 * by its Exit: links, tell-a-friend by SMS and by email, and Exit. Links are checked through
 * Phone.requests, which holds each URL the MIDlet asked the phone to open; most carry IDS and the
 * kuid stored in the MRRS3 record.
 */
package com.pelnonor.battlemonsters;

import static com.pelnonor.battlemonsters.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import unnamed.MobileRatedMenu;

public class WrapperMenuTest {
    private static final String IDS = "referrer_inst_id=2871&kuid=";

    /**
     * A launch after a first one that was not ended by the wrapper's Exit: its menu.
     */
    private static void laterLaunch() throws Exception {
        // firstLaunch clears the records; the second launch keeps them, which brings up the menu.
        firstLaunch();
        launch();
        awaitMenu();
    }

    private static void awaitMenu() {
        await(() -> current() instanceof List && ((List) current()).getString(0).equals("Play Game"));
    }

    private static String kuid() throws Exception {
        DataInputStream record = record("MRRS3");
        // The record starts with a boolean, which is true after Exit, followed by the kuid string.
        record.readBoolean();
        return record.readUTF();
    }

    private static void awaitRequest(String url) {
        await(() -> requests.contains(url));
    }

    @Test
    public void laterLaunchShowsTheWrapperMenuAndPlayGameTheMainList() throws Exception {
        laterLaunch();
        choose(0);
        awaitCurrent(midlet.mainList);
    }

    @Test
    public void linksHandThePhoneTheirUrls() throws Exception {
        laterLaunch();
        String site = "http://www.mobilerated.com";
        choose(1);
        awaitRequest(site + "/wap/review_edit.html?product_id=1348&instance_id=2871");
        choose(5);
        awaitRequest(site + "/wap/other.html?" + IDS + kuid());
        choose(6);
        awaitRequest(site + "/wapdir/Application/1348/?src=check_latest&" + IDS + kuid());
        choose(4);
        // Entry 4 opens a submenu whose first entry starts with Featured; its entry 3 requests the
        // games list, and 7 returns to the menu.
        await(() -> ((List) current()).getString(0).startsWith("Featured"));
        choose(3);
        awaitRequest(site + "/wapdir/Applications/Games/?sort=Popularity&" + IDS + kuid());
        choose(7);
        awaitMenu();
    }

    @Test(timeout = 60000)
    public void tellAFriendBySmsSendsTheLinkOrCancels() throws Exception {
        laterLaunch();
        choose(2);
        await(() -> current() instanceof TextBox);
        command(MobileRatedMenu.CANCEL_COMMAND);
        awaitMenu();
        choose(2);
        await(() -> current() instanceof TextBox);
        ((TextBox) current()).setString("5550002");
        command(MobileRatedMenu.OK_COMMAND);
        // Opened after the send: the message waits as a file in the folder for that number with no
        // port, which a connection with an empty port also reads.
        MessageConnection inbox = (MessageConnection) new Connection("5550002")
            .openConnection("sms://:", 0, false);
        assertEquals("http://www.mobilerated.com/wapdir/Application/1348/?src=sms_friend&" + IDS
                     + kuid(), ((TextMessage) inbox.receive()).getPayloadText());
        await(() -> current() instanceof Alert);
        assertEquals("SMS sent!", ((Alert) current()).getString());
        command(Alert.DISMISS_COMMAND);
        awaitMenu();
    }

    private static Form emailForm() throws Exception {
        choose(3);
        await(() -> current() instanceof Form);
        return (Form) current();
    }

    @Test
    public void tellAFriendByEmailNeedsATo() throws Exception {
        laterLaunch();
        Form form = emailForm();
        command(MobileRatedMenu.OK_COMMAND);
        pause(300);
        // With an empty To field, OK leaves the form in place.
        assertEquals(form, current());
        ((TextField) form.get(0)).setString("friend@mail.example");
        ((TextField) form.get(1)).setString("me@mail.example");
        command(MobileRatedMenu.OK_COMMAND);
        awaitRequest("http://www.mobilerated.com/wap/email.html?to=friend@mail.example"
                     + "&from=me@mail.example&" + IDS + kuid());
        await(() -> current() instanceof Alert);
        command(Alert.DISMISS_COMMAND);
        awaitMenu();
        // The From address is kept for the next form and, as the read after a new launch shows, in
        // the records too.
        assertEquals("me@mail.example", ((TextField) emailForm().get(1)).getString());
        launch();
        awaitMenu();
        assertEquals("me@mail.example", ((TextField) emailForm().get(1)).getString());
    }

    @Test
    public void exitEndsTheMidletAndTheNextLaunchGoesToTheGame() throws Exception {
        laterLaunch();
        choose(7);
        // Exit ends the MIDlet, so the bridge's current MIDlet changes.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(record("MRRS3").readBoolean());
        // After Exit, the next launch skips the menu and opens the main list.
        awaitCurrent(launch().mainList);
    }

    @Test
    public void destroyAppConditionalShowsTheExitMenuUnconditionalReturns() throws Exception {
        BattleMonsters midlet = firstLaunch();
        awaitCurrent(midlet.mainList);
        // A conditional destroy shows the exit menu instead of ending; an unconditional one
        // afterwards leaves that menu on screen.
        midlet.destroyApp(false);
        await(() -> current() instanceof List && ((List) current()).getString(0).equals("Exit"));
        List exitMenu = (List) current();
        midlet.destroyApp(true);
        pause(300);
        assertEquals(exitMenu, current());
    }
}
