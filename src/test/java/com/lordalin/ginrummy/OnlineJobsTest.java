/*
 * These tests drive the client's online flows end to end: each one starts the game and logs in,
 * then plays the other player by writing Redis keys and messages and reading what the client sends
 * with next. The helpers match and connection stamp messages with an opponent's e-mail.
 * startAsHost runs the fast-match handshake until the gameplay screen opens. The static me holds
 * the logged-in e-mail and is read by OnlineMatchJobsTest through its static import.
 */
package com.lordalin.ginrummy;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.ChatScreen;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.screens.modals.RequestMatchModal;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Set;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The online jobs against the server stand-in; the test plays the other player through Redis. */
public class OnlineJobsTest {

	/**
	 * Set by setUp from login() before each test; the helpers and the other test class read it as
	 * the client's own e-mail.
	 */
	static String me;

	@Before
	public void setUp() throws Exception {
		startGame();
		me = login();
	}

	@After
	public void tearDown() {
		backToMenu();
	}

	/** A match message as GameplayScreen.sendMessage stamps it. */
	static void match(Profile from, String to, MessageType type, String value, String data) {
		// Passes the opponent's e-mail as the last argument of send, so the message looks as if it
		// came from that player.
		send(to, type, value, data, from.emailId);
	}

	static void connection(Profile from, String to, ConnectionType type) {
		// A CONNECTION message carries the ConnectionType name as its value and empty data.
		match(from, to, MessageType.CONNECTION, type.toString(), "");
	}

	/** The fast-match challenge (J47) answered by the opponent: the game opens as host. */
	static void startAsHost(Profile opp) {
		// Scores waiting_gin with a time a minute ahead, so the opponent ranks after entries
		// stamped with the current time.
		redis.zadd("waiting_gin", System.currentTimeMillis() + 60000, opp.emailId);
		openMultiplayer();
		click(text("fast_match"));
		// Both leave at once, each on its own request, so they may arrive in either order.
		assertEquals(Set.of(GameStatus.BLOCK_LIST.toString(), GameStatus.REQUEST_GAME.toString()), Set.of(next(opp.emailId).value, next(opp.emailId).value));
		// Claiming the opponent takes them off the waiting list before any answer.
		assertNull(redis.zscore("waiting_gin", opp.emailId));
		// Waits for the modal naming the opponent, so START_GAME arrives only once the client is
		// waiting.
		until(() -> text("modal_waiting_body", opp.getFirstName()));
		lobby(opp, me, GameStatus.START_GAME);
		assertEquals(GameStatus.CONFIRM_GAME.toString(), next(opp.emailId).value);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
	}

	/** The e-mail of a profile carried in a message, or null. */
	static String email(String profileJson) {
		// Returns null instead of failing, so callers can filter chat entries whose data holds no
		// profile.
		Profile p = Profile.toProfile(profileJson);
		return p == null ? null : p.emailId;
	}

	/** The lobby tile of the player: the frame that takes the tap, beside the name label. */
	static Actor tile(Profile p) {
		Actor name = shown(p.getFirstName());
		// The tappable frame is child 1 of the group holding the name label. A null result while
		// the name is not shown lets until keep polling.
		return name == null ? null : ((Group) name.getParent()).getChild(1);
	}

	/** Lobby › global chat. */
	static void openChat() {
		openLobby();
		// The chat icon is hidden on low-density screens (the headless one), so it is found among hidden actors.
		click(onGame(() -> stages().get(0).getRoot().getChildren().select(a -> a instanceof ImageButton && "bt_chat_global".equals(regionName(((ImageButton) a).getStyle().imageUp))).iterator().next()));
		waitFor(() -> game.getScreen() instanceof ChatScreen);
	}

	@Test
	public void multiplayerMenuShowsTheServerCounters() {
		openMultiplayer();
		Label[] counters = new Label[3];
		String[] keys = {"in_lobby", "registered", "connected"};
		for (int i = 0; i < 3; i++) {
			// Each counter is the last child of the group that holds its key's label.
			counters[i] = (Label) ((Group) text(keys[i]).getParent()).getChildren().peek();
		}
		// Polls because the labels can change after the menu shows. in_lobby matches the size of
		// waiting_gin, registered the field count of the profile hash, and connected the size of
		// new_connected.
		waitFor(() -> counters[0].getText().toString().equals("" + redis.zcard("waiting_gin"))
				&& counters[1].getText().toString().equals("" + redis.hlen("profile"))
				&& counters[2].getText().toString().equals("" + redis.zcard("new_connected")));
	}

	@Test
	public void lobbyAddsAndRemovesThePlayerFromTheWaitingList() throws Exception {
		Profile opp = opponent("Ann");
		redis.zadd("waiting_gin", System.currentTimeMillis(), opp.emailId);
		onGame(() -> Tools.savePreference("prefs_help_lobby_wait", false));
		openLobby();
		until(() -> tile(opp));
		click(named("add_button"));
		until(() -> text("help_enter_room_title"));
		click(text("ok"));
		// Joining writes this player into waiting_gin.
		waitFor(() -> redis.zscore("waiting_gin", me) != null);
		until(() -> text("exit"));
		Profile mine = onGame(() -> Profile.getProfile());
		click(until(() -> tile(mine)));
		// Tapping your own tile is refused with auto_challenge_denied instead of starting a
		// challenge.
		until(() -> text("auto_challenge_denied"));
		click(named("add_button"));
		waitFor(() -> redis.zscore("waiting_gin", me) == null);
		until(() -> text("add_me"));
		// Five minutes on the list take the player off it, and the button offers to join again.
		click(named("add_button"));
		waitFor(() -> redis.zscore("waiting_gin", me) != null && text("exit") != null);
		// One frame with a delta of 300 seconds moves the screen's clock past the five minutes at
		// once.
		onGame(() -> game.getScreen().render(300));
		waitFor(() -> redis.zscore("waiting_gin", me) == null && text("add_me") != null);
		click(named("add_button"));
		waitFor(() -> redis.zscore("waiting_gin", me) != null);
	}

	@Test
	public void lobbyChallengeIsAnsweredBothWays() throws Exception {
		Profile opp = opponent("Bob");
		redis.zadd("waiting_gin", System.currentTimeMillis(), opp.emailId);
		openLobby();
		click(until(() -> tile(opp)));
		// Tapping the tile sends BLOCK_LIST and removes the opponent from the waiting list before
		// any challenge is sent.
		assertEquals(GameStatus.BLOCK_LIST.toString(), next(opp.emailId).value);
		assertNull(redis.zscore("waiting_gin", opp.emailId));
		click(until(() -> shown(Tools.getString("challenge") + "!")));
		WebData request = next(opp.emailId);
		assertEquals(GameStatus.REQUEST_GAME.toString(), request.value);
		// The request's data carries the challenger's profile, whose e-mail must be this player's.
		assertEquals(me, email(request.data));
		lobby(opp, me, GameStatus.REJECT_GAME);
		until(() -> text("match_rejected", opp.getFirstName()));

		lobby(opp, me, GameStatus.REQUEST_GAME);
		// An incoming request shows challenge_phrase formatted with 100, and OK accepts it with
		// START_GAME.
		until(() -> text("challenge_phrase", 100));
		click(text("ok"));
		assertEquals(GameStatus.START_GAME.toString(), next(opp.emailId).value);
		lobby(opp, me, GameStatus.CONFIRM_GAME);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
		// Drops the three deal messages this side sends: two CARDS and one DISCARDED_CARD, as
		// dealAndMovesAreReadAsTheOtherClientSendsThem checks.
		for (int i = 0; i < 3; i++) {
			next(opp.emailId);
		}
		match(opp, me, MessageType.CARDS_OK, "", "");
		// Only after CARDS_OK does the hand show its ten cards.
		waitFor(() -> count("user_cards_group") == 10);
	}

	@Test
	public void fastMatchClaimsTheLatestWaitingPlayer() throws Exception {
		Profile opp = opponent("Cy");
		startAsHost(opp);
		deal(me, OnlineMatchJobsTest.USER_HAND, OnlineMatchJobsTest.OPPONENT_HAND, OnlineMatchJobsTest.UPCARD);
		assertEquals(MessageType.CARDS_OK.toString(), next(opp.emailId).type);
	}

	@Test
	public void globalChatShowsMessagesAndParticipantsAndChallengesFromThem() throws Exception {
		Profile opp = opponent("Dee");
		WebData said = JSONUtils.getObject(MessageType.CHAT, "hi from " + opp.emailId);
		said.from = opp.getJson();
		said.player = "" + System.currentTimeMillis();
		// A chat entry is a CHAT WebData with the sender's profile in from and a time in player,
		// appended to chat_global_gin.
		redis.rpush("chat_global_gin", said.getJson());
		openChat();
		// Chat lines render as «name» says: "text".
		until(() -> shown("\u00AB" + opp.getFirstName() + "\u00bb " + Tools.getString("says") + ": \"" + said.value + "\""));

		type(until(() -> find(a -> a instanceof TextField)), "hello from " + me);
		click(text("send"));
		// Checks the last 50 entries for this player's text, with this player's e-mail in from.
		waitFor(() -> redis.lrange("chat_global_gin", -50, -1).stream().map(WebData::toWebData)
				.anyMatch(w -> w.value.equals("hello from " + me) && me.equals(email(w.from))));

		click(until(() -> shown(opp.getFirstName())).getParent());
		click(until(() -> shown(Tools.getString("challenge") + "!")));
		String[] challenge = new String[1];
		// The single-element array lets the lambda keep the challenge entry, which is the one
		// whose data holds the opponent's profile.
		waitFor(() -> (challenge[0] = redis.lrange("chat_global_gin", -50, -1).stream()
				.filter(v -> opp.emailId.equals(email(WebData.toWebData(v).data))).findFirst().orElse(null)) != null);
		lobby(opp, me, GameStatus.START_GAME);
		assertEquals(GameStatus.CONFIRM_GAME.toString(), next(opp.emailId).value);
		// Starting the match removes that challenge entry from the chat list.
		waitFor(() -> game.getScreen() instanceof GameplayScreen && !redis.lrange("chat_global_gin", 0, -1).contains(challenge[0]));
		deal(me, OnlineMatchJobsTest.USER_HAND, OnlineMatchJobsTest.OPPONENT_HAND, OnlineMatchJobsTest.UPCARD);
		assertEquals(MessageType.CARDS_OK.toString(), next(opp.emailId).type);
	}

	@Test
	public void chatChallengeAcceptedStartsAgainstItsSenderOnce() throws Exception {
		Profile eve = opponent("Eve"), fay = opponent("Fay");
		WebData hi = JSONUtils.getObject(MessageType.CHAT, "hi");
		hi.from = eve.getJson();
		hi.player = "" + System.currentTimeMillis();
		WebData dare = JSONUtils.getObject(MessageType.CHAT, "duel?");
		dare.from = fay.getJson();
		// Setting data to this player's profile makes Fay's line a challenge addressed to this
		// player.
		dare.data = onGame(() -> Profile.getProfile().getJson());
		// Adds one millisecond so the two entries carry different times.
		dare.player = "" + (System.currentTimeMillis() + 1);
		redis.rpush("chat_global_gin", hi.getJson(), dare.getJson());
		openChat();
		// Eve's profile is looked at and left; then Fay's challenge is accepted.
		click(until(() -> shown(eve.getFirstName())).getParent());
		click(until(() -> text("cancel")));
		click(until(() -> text("ok")));
		// Waits for that exact LOBBY START_GAME from this client to Fay.
		next(fay.emailId, MessageType.LOBBY, GameStatus.START_GAME.toString());
		lobby(fay, me, GameStatus.CONFIRM_GAME);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
		assertNotNull(until(() -> shown(fay.getFirstName())));
		// The match is against Fay only, not the profile looked at first.
		assertNull(shown(eve.getFirstName()));

		// A friend's START_GAME opens the match once, as its host, and sends no confirmation.
		Profile gus = opponent("Gus");
		backToMenu();
		openChat();
		send(me, MessageType.FRIENDS, GameStatus.START_GAME.toString(), gus.getJson(), gus.emailId);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
		settle();
		// settle leaves time for late sends before Gus's queue is searched for a CONFIRM_GAME.
		assertTrue(redis.lrange("queue_" + gus.emailId, 0, -1).stream().noneMatch(m -> m.contains(GameStatus.CONFIRM_GAME.toString())));
	}

	@Test
	public void aSecondChallengeReplacesTheBubbleAndTheRankBadgeOfTheFirst() {
		Profile opp = opponent("Eve");
		String phrase = onGame(() -> Tools.getString("challenge_phrase", 100));
		Stage stage = onGame(() -> new Stage(new StretchViewport(1280, 720)));
		RequestMatchModal modal = onGame(() -> new RequestMatchModal(stage));
		int[] children = new int[2];
		for (int i = 0; i < 2; i++) {
			onGame(() -> modal.show(opp));
			// The panel is found through the label carrying the challenge phrase, two levels up.
			Group panel = find(stage.getRoot(), a -> a instanceof Label && phrase.contentEquals(((Label) a).getText())).getParent().getParent();
			// Waits for the rank badge, a label starting with "#", which can fill in after the
			// panel shows.
			until(() -> find(panel, a -> a instanceof Label && ((Label) a).getText().toString().startsWith("#")));
			children[i] = onGame(() -> panel.getChildren().size);
		}
		// Equal child counts after two shows mean the second bubble and badge replaced the first
		// instead of adding to them.
		assertEquals(children[0], children[1]);
		onGame(stage::dispose);
	}
}
