package com.lordalin.ginrummy;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.MultiplayerLobbyScreen;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static com.lordalin.ginrummy.OnlineJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An online match against a second player whom the test plays through Redis. */
public class OnlineMatchJobsTest {

	/** Spade and heart runs of four and two kings: with the heart king upcard, a Big Gin. */
	static final String USER_HAND = "SPADES_ACE,SPADES_TWO,SPADES_THREE,SPADES_FOUR,HEARTS_FIVE,HEARTS_SIX,HEARTS_SEVEN,HEARTS_EIGHT,CLUBS_KING,DIAMONDS_KING";
	/** No meld, 96 points of deadwood. */
	static final String OPPONENT_HAND = "SPADES_KING,SPADES_QUEEN,SPADES_TEN,HEARTS_QUEEN,HEARTS_TEN,CLUBS_JACK,CLUBS_NINE,DIAMONDS_JACK,DIAMONDS_NINE,DIAMONDS_EIGHT";
	static final String UPCARD = "HEARTS_KING";

	@Before
	public void setUp() throws Exception {
		startGame();
		me = login();
	}

	@After
	public void tearDown() {
		backToMenu();
	}

	/** The actor name of a card (Card.toString, RANK_SUIT) from its message form (SUIT_RANK). */
	static String actorName(String card) {
		int i = card.indexOf('_');
		return card.substring(i + 1) + "_" + card.substring(0, i);
	}

	static String[] cards(String value) {
		return value.substring(1, value.length() - 1).split(",");
	}

	/** Sets the match target the host's profile gives (ProfileScreen's 100/200 setting). */
	static Profile target(boolean toHundred) {
		// A profile refresh from the screens just left (Profile.updateDenouncesFromRedis) would write
		// back the old setting: the menu's next poll comes after it.
		redis.del("new_connected_" + me);
		waitFor(() -> redis.exists("new_connected_" + me));
		return onGame(() -> {
			Profile p = Profile.getProfile();
			p.toHundred = toHundred;
			p.saveLocal();
			return p;
		});
	}

	/** Takes the face-up card from the discard spot once it has turned over. */
	static void takeUpcard() {
		Image upcard = (Image) until(() -> named("discard_card"));
		waitFor(() -> ((TextureRegionDrawable) upcard.getDrawable()).getRegion().getTexture() == ((Card) upcard.getUserObject()).region.getTexture());
		click(upcard);
	}

	/** The opponent's fast match, dealt so that the user takes the upcard and ends the round with Big Gin. */
	static void bigGinRound(Profile opp) {
		startAsHost(opp);
		deal(me, USER_HAND, OPPONENT_HAND, UPCARD);
		assertEquals(MessageType.CARDS_OK.toString(), next(opp.emailId).type);
		takeUpcard();
		assertEquals("PICK_FROM_DISCARD", next(opp.emailId).value);
		click(until(() -> text("big_gin")));
		assertEquals("BIG_GIN", next(opp.emailId).value);
	}

	@Test
	public void onlineMatchGoesFromTheDealThroughMovesAndADisconnectToARematch() throws Exception {
		target(true);
		Profile opp = opponent("Eve");
		startAsHost(opp);
		deal(me, USER_HAND, OPPONENT_HAND, UPCARD);
		assertEquals(MessageType.CARDS_OK.toString(), next(opp.emailId).type);
		Group hand = (Group) until(() -> named("user_cards_group"));
		waitFor(() -> hand.getChildren().size == 10);

		click(until(() -> named("deck")));
		WebData pick = next(opp.emailId);
		assertEquals("PICK_FROM_DECK", pick.value);
		Actor drawn = until(() -> hand.findActor(actorName(pick.data)));
		waitFor(drawn::isTouchable);
		waitFor(() -> text("sending_message") == null);
		click(drawn);
		click(drawn);
		WebData discard = next(opp.emailId);
		assertEquals("DISCARD", discard.value);
		assertEquals(pick.data, discard.data);

		match(opp, me, MessageType.GAME, "PICK_FROM_DECK", pick.data.equals("CLUBS_TWO") ? "CLUBS_THREE" : "CLUBS_TWO");
		match(opp, me, MessageType.GAME, "DISCARD", "SPADES_KING");
		Actor upcard = until(() -> named("discard_card"));
		waitFor(() -> "KING_SPADES".equals(String.valueOf(upcard.getUserObject())));

		connection(opp, me, ConnectionType.DISCONNECTED);
		until(() -> text("modal_disconnected_body_him", opp.getFirstName(), 30));
		connection(opp, me, ConnectionType.CONNECTED);
		waitFor(() -> text("modal_disconnected_body_him", opp.getFirstName(), 30) == null);

		takeUpcard();
		assertEquals("PICK_FROM_DISCARD", next(opp.emailId).value);
		click(until(() -> text("big_gin")));
		assertEquals("BIG_GIN", next(opp.emailId).value);
		until(() -> text("you_won"));
		assertEquals(MessageType.UPDATE_LOCAL_PROFILE.toString(), next(opp.emailId).type);
		click(text("rematch"));
		deal(me, OPPONENT_HAND, USER_HAND, UPCARD);
		assertEquals(MessageType.CARDS_OK.toString(), next(opp.emailId).type);
		waitFor(() -> hand.getChildren().size == 10 && hand.findActor("KING_SPADES") != null);
	}

	@Test
	public void opponentLeavingDuringTheRoundCountdownLeavesTheMatchDialogUp() throws Exception {
		// The end-of-round dialog presses its OK by itself after 5 s; the end-of-match dialog that replaces
		// it when the opponent leaves must not be pressed by that countdown, which would start a rematch.
		target(false);
		Profile opp = opponent("Ida");
		bigGinRound(opp);
		until(() -> shown(Tools.getString("big_gin") + "!"));
		connection(opp, me, ConnectionType.ABANDONED);
		until(() -> text("you_won"));
		Thread.sleep(7000);
		assertNotNull(text("you_won"));
		assertNotNull(text("lobby"));
	}

	@Test
	public void dealAndMovesAreReadAsTheOtherClientSendsThem() throws Exception {
		Profile opp = opponent("Gus");
		Profile stranger = opponent("Hal");
		openLobby();
		lobby(opp, me, GameStatus.REQUEST_GAME);
		click(until(() -> text("ok")));
		WebData start = next(opp.emailId);
		assertEquals(GameStatus.START_GAME.toString(), start.value);
		assertEquals(me, email(start.data));
		lobby(opp, me, GameStatus.CONFIRM_GAME);

		// The non-host deals: our hand labelled as the receiver's opponent, the receiver's hand, the upcard.
		WebData ours = next(opp.emailId);
		WebData theirs = next(opp.emailId);
		WebData upcard = next(opp.emailId);
		assertEquals(MessageType.CARDS.toString(), ours.type);
		assertEquals("opponent", ours.player);
		assertEquals("user", theirs.player);
		assertEquals(MessageType.DISCARDED_CARD.toString(), upcard.type);
		Set<String> dealt = new HashSet<String>();
		for (String c : (ours.value + theirs.value + "[" + upcard.data + "]").replace("][", ",").replace("[", "").replace("]", "").split(",")) {
			CardSuit.valueOf(c.substring(0, c.indexOf('_')));
			CardRank.valueOf(c.substring(c.indexOf('_') + 1));
			dealt.add(c);
		}
		assertEquals(21, dealt.size());
		match(opp, me, MessageType.CARDS_OK, "", "");
		Group hand = (Group) until(() -> named("user_cards_group"));
		waitFor(() -> {
			for (String c : cards(ours.value)) {
				if (hand.findActor(actorName(c)) == null) return false;
			}
			return hand.getChildren().size == 10;
		});

		// The host moves first; a message from anyone but the opponent is dropped.
		connection(stranger, me, ConnectionType.DISCONNECTED);
		String card = cards(theirs.value)[0];
		match(opp, me, MessageType.GAME, "PICK_FROM_DISCARD", "");
		match(opp, me, MessageType.GAME, "DISCARD", card);
		Actor table = until(() -> named("discard_card"));
		waitFor(() -> actorName(card).equals(String.valueOf(table.getUserObject())));
		assertNull(text("modal_disconnected_body_him", opp.getFirstName(), 30));
	}

	@Test
	public void opponentLeavingAfterARoundIsRatedAndTheLoserReadsItsRatingBack() throws Exception {
		Profile before = target(false);
		Profile opp = opponent("Fay");
		bigGinRound(opp);
		// 127 of 200 points: the round ends, the next is dealt, and the opponent leaves.
		until(() -> shown(Tools.getString("big_gin") + "!"));
		until(() -> text("dealing"));
		deal(me, OPPONENT_HAND, USER_HAND, UPCARD);
		assertEquals(MessageType.CARDS_OK.toString(), next(opp.emailId).type);
		connection(opp, me, ConnectionType.ABANDONED);
		until(() -> text("you_won"));

		Profile winner = Profile.toProfile(redis.hget("profile", me));
		Profile loser = Profile.toProfile(redis.hget("profile", opp.emailId));
		assertTrue(winner.multiplayerGlicko > before.multiplayerGlicko);
		assertEquals(before.multiplayerTotalWon + 1, winner.multiplayerTotalWon);
		assertTrue(loser.multiplayerGlicko < 1300);
		assertEquals(1, loser.multiplayerTotalPlayed);
		assertEquals(1, loser.multiplayerAbandoned);
		// The rankings are separate requests, which may land after the dialog shows.
		waitFor(() -> redis.zscore("ranking", me).intValue() == winner.multiplayerGlicko
				&& redis.zscore("ranking", opp.emailId).intValue() == loser.multiplayerGlicko);
		WebData update = next(opp.emailId);
		assertEquals(MessageType.UPDATE_LOCAL_PROFILE.toString(), update.type);

		click(text("lobby"));
		assertEquals(ConnectionType.REMATCH_CANCELLED.toString(), next(opp.emailId).value);
		waitFor(() -> game.getScreen() instanceof MultiplayerLobbyScreen);
		// The loser's client applies the update to its own profile; this client, back on the menu, plays that part.
		backToMenu();
		send(me, update);
		waitFor(() -> Profile.getProfile().multiplayerGlicko == loser.multiplayerGlicko
				&& Profile.getProfile().multiplayerDeviation == loser.multiplayerDeviation
				&& Profile.getProfile().multiplayerVolatility == loser.multiplayerVolatility
				&& Profile.getProfile().multiplayerTotalPlayed == loser.multiplayerTotalPlayed
				&& Profile.getProfile().multiplayerAbandoned == loser.multiplayerAbandoned);
	}
}
