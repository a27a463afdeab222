/*
 * Puts a menu of rating, sharing and game-link options in front of the game and keeps a small
 * state record in the record store across runs. launch, handleStateChange and handleExit are the
 * static hooks the game's lifecycle calls; they act on one shared instance, which endSession
 * clears. The state field records which screen is up, and commandAction branches on it. Web
 * options open URLs through platformRequest and end the app when it returns true, while the SMS
 * option sends on its own thread and reports back with an alert over the main menu.
 */
package unnamed;

import com.pelnonor.battlemonsters.BattleMonsters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MobileRatedMenu implements CommandListener {
	// **************************************************
	// Variables
	// **************************************************
	private final static String TITLE = "MobileRated.com";
	/**
	 * Name of the record store whose record holds the exiting flag, kuid and remembered sender
	 * email, in that order.
	 */
	private final static String RECORD_STORE_NAME = "MRRS3";
	private final static String SITE_URL = "http://www.mobilerated.com";
	public final static Command OK_COMMAND = new Command("OK", Command.OK, 0);
	public final static Command CANCEL_COMMAND = new Command("Cancel",
			Command.CANCEL, 1);
	private final static String RATE_LABEL = "Rate This Game [link]";
	private final static String SMS_FRIEND_LABEL = "Tell-A-Friend by SMS";
	private final static String EMAIL_FRIEND_LABEL = "Tell-A-Friend by Email";
	private final static String MORE_GAMES_LABEL = "More Games";
	private final static String COOL_STUFF_LABEL = "Other Cool Stuff [link]";
	private final static String CHECK_UPDATE_LABEL = "Check For Lastest Version [link]";
	private final static String PLAY_LABEL = "Play Game";
	private final static String EXIT_LABEL = "Exit";
	/**
	 * commandAction matches these labels by reference, so each entry must be one of the constants;
	 * the alternate set puts Exit where Play Game stands and drops the trailing Exit.
	 */
	private final static String MAIN_ITEMS[] = { PLAY_LABEL, RATE_LABEL,
			SMS_FRIEND_LABEL, EMAIL_FRIEND_LABEL, MORE_GAMES_LABEL,
			COOL_STUFF_LABEL, CHECK_UPDATE_LABEL, EXIT_LABEL };
	private final static String MAIN_ITEMS_ALT[] = { EXIT_LABEL, RATE_LABEL,
			SMS_FRIEND_LABEL, EMAIL_FRIEND_LABEL, MORE_GAMES_LABEL,
			COOL_STUFF_LABEL, CHECK_UPDATE_LABEL };

	private final static String EMAIL_PAGE_PATH = "/wap/email.html";

	// More Games
	private final static String FEATURED_LABEL = "Featured Games [link]";
	private final static String NEW_LABEL = "New Games [link]";
	private final static String TOP_RATED_LABEL = "Top Rated Games [link]";
	private final static String POPULAR_LABEL = "Popular Games [link]";
	private final static String CATEGORIES_LABEL = "Categories/Features [link]";
	private final static String SEARCH_LABEL = "Search [link]";
	private final static String ONLINE_LABEL = "Online Games [link]";
	private final static String BACK_LABEL = "Back";
	/**
	 * Back is last and has no path; any other index i uses MORE_GAMES_PATHS[i], and each path
	 * already holds a '?', so commandAction appends its parameters with '&'.
	 */
	private final static String MORE_GAMES_ITEMS[] = { FEATURED_LABEL,
			NEW_LABEL, TOP_RATED_LABEL, POPULAR_LABEL, CATEGORIES_LABEL,
			SEARCH_LABEL, ONLINE_LABEL, BACK_LABEL };
	private final static String MORE_GAMES_PATHS[] = {
			"/wapdir/Applications/Games/?sort=Featured",
			"/wapdir/Applications/Games/?sort=New",
			"/wapdir/Applications/Games/?sort=Rating",
			"/wapdir/Applications/Games/?sort=Popularity",
			"/wap/filters.html?ptype=Application&rcat=Games",
			"/wap/index.html?gnor=", "/wap/online.html?gnor=", };

	/**
	 * Each show method sets this before its screen appears, and commandAction reads it to know
	 * which screen sent the command.
	 */
	private int state = STATE_START;
	private final static int STATE_START = 0;
	private final static int STATE_ERROR = 1;
	private final static int STATE_MAIN = 2;
	private final static int STATE_SENDING = 3;
	private final static int STATE_PHONE_INPUT = 4;
	private final static int STATE_EMAIL_FORM = 5;
	private final static int STATE_MORE_GAMES = 6;

	private MIDlet midlet;

	/**
	 * Stays -1 until a record exists; saveRecord then adds one, keeps its id and overwrites that
	 * record on later saves.
	 */
	private int recordId = -1;
	/**
	 * Per-install id, created when no store exists and sent with every link except the rating one.
	 */
	private String kuid = "";
	private String fromEmail = "";
	/**
	 * Read from the stored exiting flag: true when the last run ended through endSession or when
	 * no record was found.
	 */
	private boolean firstRun = true;
	private boolean exiting = false;
	private SmsFriendSender smsSender;
	private String alertMessage;
	private Image alertImage;

	/**
	 * Shared instance used by the static hooks; null until launch and again after endSession.
	 */
	private static MobileRatedMenu instance = null;

	// **************************************************
	// Debug
	// **************************************************
	private static final boolean DEBUG_MODE = false;
	private static final boolean TEST_MODE = false;

	// **************************************************
	// Settings
	// **************************************************
	private static final boolean AUTO_START = true; // Set this to false to skip
													// the main menu on
													// startup

	// **************************************************
	// Whether the menu shows Exit in place of Play Game
	// **************************************************
	private boolean altMenu;

	/**
	 * Builds the instance only when none exists, and shows the menu and returns true only when the
	 * stored flag is false, meaning the last run did not end through endSession; any call while
	 * the instance exists returns false.
	 */
	public static boolean launch(MIDlet midlet) {
		if (instance == null) {
			instance = new MobileRatedMenu(midlet);
			if (!instance.firstRun && AUTO_START) {
				instance.altMenu = false;
				instance.showMainMenu();
				return true;
			}
		}

		return false;
	}

	public static boolean canPause() {
		return false;
	}

	/**
	 * A non-final destroy puts up the alternate menu and returns true; a final one saves the
	 * session and returns false so the game's own destroy step runs.
	 */
	public static boolean handleStateChange(boolean exiting) {
		if (!exiting) {
			instance.altMenu = true;
			instance.showMainMenu();
			return true;
		}
		if (instance != null) {
			instance.endSession();
		}

		return false;
	}

	/**
	 * Shows the alternate menu, whose Exit entry ends the session, and always returns true.
	 */
	public static boolean handleExit() {
		instance.altMenu = true;
		instance.showMainMenu();
		return true;
	}

	public void onQuit() {

	}

	public void onStateChange(boolean switchingMenus) {

	}

	// **************************************************
	// Constructor
	// **************************************************
	public MobileRatedMenu(MIDlet midlet) {
		this.midlet = midlet;
		try {
			loadRecord();
			// When the loaded flag was true or no record existed, exiting=false is stored at once;
			// a run that then ends without endSession leaves false behind, and the next launch
			// shows the menu.
			if (firstRun) {
				exiting = false;
				saveRecord();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// **************************************************
	// Show the main menu
	// **************************************************
	public final void showMainMenu() {
		// The list is rebuilt each time; altMenu picks the item set, and commandAction reads the
		// same array to map the index back to a label.
		state = STATE_MAIN;
		List screen;
		if (altMenu) {
			screen = new List(TITLE, List.IMPLICIT, MAIN_ITEMS_ALT, null);
		} else {
			screen = new List(TITLE, List.IMPLICIT, MAIN_ITEMS, null);
		}
		showScreen(screen);
	}

	// **************************************************
	// End the session
	// **************************************************
	private final void endSession() {
		// Saving exiting=true makes the next run's firstRun true, so that launch goes straight to
		// the game.
		exiting = true;
		try {
			saveRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance = null; // so we can load again
	}

	// **************************************************
	// Save the state record
	// **************************************************
	public final void saveRecord() throws Exception {
		ByteArrayOutputStream outStream = null;
		DataOutputStream dataOut = null;
		RecordStore recordStore = null;
		try {
			outStream = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(outStream);
			// Field order must match loadRecord's reads: a boolean, then two UTF strings.
			dataOut.writeBoolean(exiting);
			dataOut.writeUTF(kuid);
			dataOut.writeUTF(fromEmail);

			byte[] buf = outStream.toByteArray();
			outStream.close();
			dataOut.close();
			outStream = null;
			dataOut = null;

			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			if (recordId == -1) {
				recordId = recordStore.addRecord(buf, 0, buf.length);
			} else {
				recordStore.setRecord(recordId, buf, 0, buf.length);
			}

		} finally {
			// Runs even when writing fails; a close error is ignored.
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
	}

	// **************************************************
	// Load the state record
	// **************************************************
	public final void loadRecord() throws Exception {
		ByteArrayInputStream inStream = null;
		DataInputStream dataIn = null;
		RecordStore recordStore = null;
		try {
			try {
				// create=false makes a missing store throw RecordStoreNotFoundException, which the
				// catch below treats as a first install.
				recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME,
						false);
				RecordEnumeration recordEnum = recordStore.enumerateRecords(
						null, null, false);
				// An existing but empty store leaves firstRun true and recordId -1, so the next
				// save adds a record.
				if (recordEnum.numRecords() > 0) {
					// Takes the first record the enumeration returns and keeps its id for later
					// overwrites.
					recordId = recordEnum.nextRecordId();

					inStream = new ByteArrayInputStream(recordStore
							.getRecord(recordId));
					dataIn = new DataInputStream(inStream);
					firstRun = dataIn.readBoolean();
					kuid = dataIn.readUTF();
					fromEmail = dataIn.readUTF();
					inStream.close();
					dataIn.close();
					inStream = null;
					dataIn = null;
				}

			} catch (RecordStoreNotFoundException rsne) {
				// The remainder of nextInt can be negative, from -9998 to 9998: at 5000 ms,
				// nextInt 20005 gives 5000-7 and -20005 gives 5000--7.
				kuid = System.currentTimeMillis() + "-"
						+ ((new Random().nextInt()) % 9999);

				// recordStore is still null here, so saveRecord opens and creates the store
				// itself, writing exiting as false.
				saveRecord();
			}
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
	}

	// **************************************************
	// Run based on command action
	// **************************************************
	public final void commandAction(Command c, Displayable s) {
		try {
			// A command arriving before any screen was shown just brings up the main menu.
			if (state == STATE_START) {
				showMainMenu();
			} else if (state == STATE_ERROR) { // Error state (just a Form with
												// an OK button)
				applyStateChange(true);
			} else if (state == STATE_MAIN) { // Main menu
				// SELECT_COMMAND is what an IMPLICIT list fires when an entry is chosen.
				if (c == List.SELECT_COMMAND) {
					String commandStr;
					if (altMenu) {
						commandStr = MAIN_ITEMS_ALT[((List) s)
								.getSelectedIndex()];
					} else {
						commandStr = MAIN_ITEMS[((List) s).getSelectedIndex()];
					}

					// == matches because commandStr is taken from arrays built from these same
					// label constants.
					if (commandStr == SMS_FRIEND_LABEL) {
						showPhonePrompt();
					} else if (commandStr == EMAIL_FRIEND_LABEL) {
						showEmailForm();
					} else if (commandStr == CHECK_UPDATE_LABEL) {
						// Each web option follows one pattern: platformRequest returning true
						// means the app must exit before the page opens, so the session is saved
						// and the MIDlet destroyed; false leaves the menu up.
						String url = SITE_URL + "/wapdir/Application/"
								+ productId
								+ "/"
								+ "?src=check_latest"
								+ "&referrer_inst_id="
								+ instanceId
								+ "&kuid=" + kuid;
						if (midlet.platformRequest(url)) {
							endSession();
							midlet.notifyDestroyed();
						}
					} else if (commandStr == MORE_GAMES_LABEL) {
						state = STATE_MORE_GAMES;
						showScreen(new List("MORE GAMES", List.IMPLICIT,
								MORE_GAMES_ITEMS, null));
					} else if (commandStr == RATE_LABEL) {
						String url = SITE_URL
								+ "/wap/review_edit.html?product_id="
								+ productId + "&instance_id=" + instanceId;
						if (midlet.platformRequest(url)) {
							endSession();
							midlet.notifyDestroyed();
						}
					} else if (commandStr == COOL_STUFF_LABEL) {
						String url = SITE_URL + "/wap/other.html"
								+ "?referrer_inst_id=" + instanceId + "&kuid="
								+ kuid;
						if (midlet.platformRequest(url)) {
							endSession();
							midlet.notifyDestroyed();
						}
					} else if (commandStr == PLAY_LABEL) {
						// startGame calls the game's startApp, whose launch call returns false now
						// that instance exists, so the game's main list appears.
						startGame();
					} else if (commandStr == EXIT_LABEL) {
						endSession();
						midlet.notifyDestroyed();
					}
				}
			} else if (state == STATE_MORE_GAMES) { // More Games Menu
				if (c == List.SELECT_COMMAND) {
					// Back is checked first, so the index used on MORE_GAMES_PATHS never passes
					// its seven entries.
					if (MORE_GAMES_ITEMS[((List) s).getSelectedIndex()] == BACK_LABEL) {
						showMainMenu();
					} else {
						String url = SITE_URL
								+ MORE_GAMES_PATHS[((List) s)
										.getSelectedIndex()]
								+ "&referrer_inst_id=" + instanceId + "&kuid=" + kuid;
						if (midlet.platformRequest(url)) {
							endSession();
							midlet.notifyDestroyed();
						}
					}
				}
			} else if (state == STATE_PHONE_INPUT) { // Send SMS Input Screen
				if (c == OK_COMMAND) {
					String phoneNumber = ((TextBox) s).getString();

					state = STATE_SENDING;
					Form sending = new Form("PLEASE WAIT");
					sending.append("Sending SMS to " + phoneNumber + "...");
					sending.addCommand(CANCEL_COMMAND);
					showScreen(sending);

					// A new sender each time; the field keeps it so Cancel on the waiting form can
					// silence its result.
					smsSender = new SmsFriendSender(phoneNumber);
					final Thread t = new Thread(smsSender);
					// It starts once the waiting form is up: the phone puts the result's alert
					// up at once, but a screen set before it only in turn.
					Display.getDisplay(midlet).callSerially(new Runnable() {
						public void run() {
							t.start();
						}
					});
				} else {
					showMainMenu();
				}
			} else if (state == STATE_EMAIL_FORM) { // Send Email form
				if (c == OK_COMMAND) {
					Form f = (Form) s;
					TextField toField = (TextField) f.get(0);
					TextField fromField = (TextField) f.get(1);

					// An empty To field leaves the form up with nothing sent.
					if (toField.getString().trim().length() > 0) {
						String url = SITE_URL + EMAIL_PAGE_PATH + "?to="
								+ toField.getString().trim();
						if (fromField.getString().trim().length() > 0) {
							fromEmail = fromField.getString().trim();
							// The sender address is remembered, prefilled in the next form and
							// written to the record by saveRecord below.
							url += "&from=" + fromEmail;
						}
						url += "&referrer_inst_id=" + instanceId + "&kuid=" + kuid;
						if (midlet.platformRequest(url)) {
							endSession();
							midlet.notifyDestroyed();
						}
						saveRecord();
						// showScreen puts this alert in front of the main menu.
						alertMessage = "Sending email!";
						showMainMenu();
					}
				} else {
					showMainMenu();
				}
			} else if (state == STATE_SENDING) {
				// Cancel only stops the sender from reporting; a send already under way still runs
				// to its end.
				smsSender.notifyOnResult = false;
				showMainMenu();
			} else {
				showMainMenu();
			}
		} catch (Exception e) { // Catch and display
			e.printStackTrace();
			showError(e);
		}
	}

	private final void showPhonePrompt() {
		state = STATE_PHONE_INPUT;
		// Accepts up to 20 characters of phone-number input.
		TextBox screen = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
		screen.addCommand(OK_COMMAND);
		screen.addCommand(CANCEL_COMMAND);
		showScreen(screen);
	}

	private final void showEmailForm() {
		state = STATE_EMAIL_FORM;
		Form screen = new Form("SEND EMAIL:");
		// commandAction reads the fields back by position, so To must stay at index 0 and From at
		// 1.
		screen.append(new TextField("To", "", 50, TextField.EMAILADDR));
		screen.append(new TextField("From (optional)", fromEmail, 50,
				TextField.EMAILADDR));
		screen.addCommand(OK_COMMAND);
		screen.addCommand(CANCEL_COMMAND);
		showScreen(screen);
	}

	private final void showError(Exception e) {
		state = STATE_ERROR;
		e.printStackTrace();
		Form errorScreen = new Form("ERROR");
		errorScreen
				.append("Sorry, an error has occurred. Please try again later.");
		errorScreen.addCommand(OK_COMMAND);
		showScreen(errorScreen);
	}

	private final void showScreen(Displayable s) {

		s.setCommandListener(this);
		// A pending alertMessage is shown once in front of s, which appears after the alert is
		// dismissed; clearing it stops a repeat.
		if (alertMessage == null) {
			Display.getDisplay(midlet).setCurrent(s);
		} else {
			Alert a = new Alert(TITLE, alertMessage, alertImage, null);
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(a, s);
			alertMessage = null;
			alertImage = null;
		}
	}

	/**
	 * Sends one text SMS to the entered number, with "+" put before it where it has none, and the
	 * game link as its body.
	 */
	class SmsFriendSender implements Runnable {
		public String phoneNumber;
		public boolean notifyOnResult = true;

		public SmsFriendSender(String pNumber) {
			phoneNumber = pNumber;
		}

		public void run() {
			try {
				// Open the message connection
				MessageConnection connection = (MessageConnection) Connector
						.open("sms://" + (phoneNumber.startsWith("+") ? "" : "+")
								+ phoneNumber);

				// The inner finally closes the connection whether or not the send throws, and the
				// outer catch turns any failure into the error alert.
				try {
					// Create a text message with the given phone number
					// as the destination address.
					TextMessage message = (TextMessage) connection
							.newMessage(MessageConnection.TEXT_MESSAGE);

					// Set the payload text of the message.
					String url = SITE_URL + "/wapdir/Application/"
							+ productId
							+ "/"
							+ "?src=sms_friend"
							+ "&referrer_inst_id="
							+ instanceId
							+ "&kuid=" + MobileRatedMenu.this.kuid;

					message.setPayloadText(url);

					// Send the message.
					connection.send(message);

				} finally {
					// Make sure we clean up.
					connection.close();
				}

				// Report that the message was sent, unless cancelled
				if (notifyOnResult) {
					// Set before showMainMenu so showScreen puts the result in front of the menu;
					// notifyOnResult false, set by Cancel, skips both.
					alertMessage = "SMS sent!";
					showMainMenu();
				}
			} catch (Exception e) {
				if (notifyOnResult) {
					alertMessage = "SMS not sent.\nError: " + e.getMessage();
					showMainMenu();
				}
			}
		}
	}

	/**
	 * Hands control back to the game by re-entering its startApp.
	 */
	public void startGame() {
		((BattleMonsters) midlet).startApp();
	}

	/**
	 * Used by the error form's OK: runs the game's destroy step with exiting true.
	 */
	public void applyStateChange(boolean exiting) {
		((BattleMonsters) midlet).tryDestroy(exiting);
	}

	/**
	 * instanceId goes into every link built here, productId into the rating, update and SMS links.
	 */
	public int productId = 1348;
	public int instanceId = 2871;
}
