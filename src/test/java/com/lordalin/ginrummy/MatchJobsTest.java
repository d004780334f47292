package com.lordalin.ginrummy;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.ui.FlipActor;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Configuration;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static org.junit.Assert.*;

/**
 * The in-match actions, driven through the match screen's controls: in a quick match against the CPU, and
 * online (lay-off) against a rival the test plays through the server.
 */
public class MatchJobsTest {

	@Before
	public void setUp() throws Exception {
		startGame();
		backToMenu();
	}

	@After
	public void tearDown() {
		backToMenu();
	}

	@Test
	public void drawsFromTheDeckOrTheDiscardPileOnlyOnItsTurn() { // J27
		startMatch();
		List<String> dealt = hand();
		String top = discard();
		click(named("deck"));
		String drawn = drawn(dealt);
		assertFalse(dealt.contains(drawn) || drawn.equals(top));
		click(named("deck"));
		assertNotNull(text("discard_first"));
		assertEquals(11, hand().size());
		doubleTap(card(drawn));
		waitFor(() -> count("user_cards_group") == 10);
		click(named("deck"));
		assertEquals(10, hand().size());
		waitForTurn();
		top = discard();
		List<String> before = hand();
		click(named("discard_card"));
		assertEquals(top, drawn(before));
	}

	@Test
	public void cardFlipFreesItsBatchAndTimerBarsFade() throws Exception { // J27: the discard's flip, the turn timer's bars
		Field renderer = RectActor.class.getDeclaredField("shapeRenderer");
		renderer.setAccessible(true);
		onGame(() -> {
			Stage stage = new Stage();
			FlipActor flip = new FlipActor(new Card(CardSuit.HEARTS, CardRank.ACE));
			flip.setCallback(value -> flip.remove());
			flip.start();
			stage.addActor(flip);
			long freed = programsDeleted();
			for (int i = 0; i < 100000 && flip.getStage() != null; i++) stage.draw();
			assertNull(flip.getStage());
			assertEquals(freed + 1, programsDeleted());
			RectActor bar = new RectActor(10, 10);
			stage.addActor(bar);
			bar.setAlpha(0);
			stage.act(1);
			stage.draw();
			assertEquals(0, ((ShapeRenderer) renderer.get(bar)).getColor().a, 0);
			return null;
		});
	}

	private static long programsDeleted() {
		return Mockito.mockingDetails(Gdx.gl).getInvocations().stream()
				.filter(invocation -> invocation.getMethod().getName().equals("glDeleteProgram")).count();
	}

	@Test
	public void sortButtonGroupsMeldsThenLooseCards() { // J28
		// One run and one set: each press swaps which leads and sorts the loose cards by the next order.
		startMatch("H4", "S13", "C9", "H2", "D5", "S9", "C7", "H3", "D9", "H12");
		Actor sort = text("order");
		click(sort);
		assertEquals(names("H2", "H3", "H4", "C9", "D9", "S9", "D5", "C7", "H12", "S13"), hand());
		click(sort);
		assertEquals(names("C9", "D9", "S9", "H2", "H3", "H4", "C7", "D5", "H12", "S13"), hand());
	}

	@Test
	public void doubleTapDiscardsOnlyWithElevenCards() { // J29
		startMatch();
		List<String> dealt = hand();
		doubleTap(card(dealt.get(0)));
		assertNotNull(text("discard_forbiden"));
		assertEquals(dealt, hand());
		click(named("deck"));
		String drawn = drawn(dealt);
		doubleTap(card(drawn));
		waitFor(() -> drawn.equals(at("discard_card").getUserObject().toString()) && count("user_cards_group") == 10);
		assertTrue(shows(named("discard_card"), face(drawn)));
		waitForTurn();
	}

	@Test
	public void droppingTheDiscardOnTheKnockSlotEndsTheRound() { // J30
		// Runs A-2-3 of hearts and 5-6-7 of spades, three kings, and the two of diamonds loose.
		startMatch("H1", "H2", "H3", "S5", "S6", "S7", "C13", "D13", "H13", "D2");
		List<String> dealt = hand();
		click(named("deck"));
		doubleTap(card(drawn(dealt)));
		waitForTurn();
		click(named("deck"));
		String knock = drawn(dealt);
		drop(card(knock), named("cut_card"));
		waitFor(() -> !at("cut_card").isVisible() && !at("deck").isVisible());
		List<String> table = modal();
		int loose = points(table.get(12));
		assertEquals(2, points(table.get(7)));
		if (loose <= 2) {
			// The CPU's random hand has no more deadwood than the knock: it undercuts, 25 plus the difference.
			assertEquals(Tools.getString("undercut").toUpperCase() + "!", table.get(1));
			assertEquals(25 + 2 - loose, points(table.get(14)));
			return;
		}
		assertEquals(Tools.getString("knocked").toUpperCase(), table.get(1));
		assertEquals(loose - 2, points(table.get(9)));
		assertNotNull(find(a -> a instanceof Label && ((Label) a).getText().toString().startsWith((loose - 2) + " / ")));
	}

	@Test
	public void bigGinButtonEndsTheRoundWithElevenMeldedCards() { // J31
		// Ten melded cards; the eight of spades from the deck lengthens the spade run to eleven.
		startMatch("H1", "H2", "H3", "H4", "S5", "S6", "S7", "C13", "D13", "H13", "S8");
		click(named("deck"));
		Actor bigGin = until(() -> text("big_gin"));
		drop(card(name("S8")), named("cut_card"));
		assertNotNull(text("cut_error_5"));
		click(bigGin);
		List<String> table = modal();
		// The round table, or the match's if the round reached the target.
		assertEquals(Tools.getString("big_gin_table").toUpperCase(), table.get(3));
		assertEquals("+31", table.get(8));
		assertEquals(31 + points(table.get(12)), points(table.get(9)));
	}

	@Test
	public void layingOffMovesLooseCardsOntoTheKnockersMelds() throws Exception { // J32
		// The four of clubs is the user's one loose card; it fits both of the rival's runs of clubs.
		startOnlineMatch(new String[] {"C4", "H2", "H3", "H4", "S2", "S3", "S4", "D5", "D6", "D7"},
				new String[] {"C5", "C6", "C7", "D8", "H8", "S8", "C1", "C2", "C3", "D2"}, "D13");
		click(named("discard_card"));
		doubleTap(card(name("D13")));
		waitFor(() -> at("deck").getTouchable() == Touchable.disabled);
		// The rival draws the ace of hearts and knocks with the two of diamonds: one point loose.
		play("PICK_FROM_DECK", "HEARTS_ACE");
		play("END_ROUND", "DIAMONDS_TWO");
		until(() -> text("colado_mge"));
		// The two of hearts is in the user's own run: it stays.
		doubleTap(card(name("H2")));
		doubleTap(card(name("C4")));
		WebData layOff = next(rival, MessageType.GAME, "COLADO");
		assertEquals("CLUBS_FOUR", layOff.data);
		waitFor(() -> ((Group) at("opponent_cards_group")).findActor(name("C4")) != null);
		assertTrue(hand().contains(name("H2")));
		// It joins one of the two runs only.
		Field match = GameplayScreen.class.getDeclaredField("mMatch");
		match.setAccessible(true);
		assertEquals(1, (long) onGame(() -> ((Match) match.get(game.getScreen())).opponent.straights.stream()
				.flatMap(List::stream).filter(c -> c.toString().equals(name("C4"))).count()));
	}

	// ---------------------------------------------------------------------------------------

	/** Menu › PLAY › QUICK MATCH; a hand of cards ("H4" = four of hearts) is picked in the test-build hand modal. */
	static void startMatch(String... hand) {
		Configuration.testMode = hand.length > 0;
		try {
			click(named("button_play"));
			click(named("button_exhibition"));
			for (String c : hand) {
				click(region(face(name(c))));
			}
			if (hand.length > 0) {
				click(text("ok"));
			}
		} finally {
			Configuration.testMode = false;
		}
		waitFor(MatchJobsTest::dealt);
		hand();
	}

	/** A match screen with the hand and the first discard dealt. */
	static boolean dealt() {
		return game.getScreen() instanceof GameplayScreen && count("user_cards_group") == 10 && faceUp();
	}

	/** Whether the first discard has been turned up. */
	static boolean faceUp() {
		Actor discard = at("discard_card");
		return discard.isVisible() && shows(discard, face(discard.getUserObject().toString()));
	}

	/**
	 * The labels of the end-of-round or end-of-match dialog, once it shows: title (twice), four headers, then
	 * name, deadwood, gin, round and total of the user (6-10) and of the opponent (11-15).
	 */
	static List<String> modal() {
		waitFor(() -> at("ingame_modal").isVisible());
		return onGame(() -> {
			List<String> texts = new ArrayList<String>();
			for (Actor a : ((Group) ((Group) at("ingame_modal")).getChild(1)).getChildren()) {
				if (a instanceof Label) {
					texts.add(((Label) a).getText().toString());
				}
			}
			return texts;
		});
	}

	/** The leading number of a table cell, "2   (+30)" is 2. */
	static int points(String cell) {
		return Integer.parseInt(cell.trim().split(" ")[0]);
	}

	/** The user and the other player of an online match, played by the test through the server. */
	static String me, rival;

	/**
	 * A player signed in anew opens Menu › PLAY › MULTIPLAYER › LOBBY. The rival then starts a match with the
	 * user as host and deals, as the other client would: the user's cards, its own and the first discard.
	 */
	static void startOnlineMatch(String[] mine, String[] theirs, String discard) {
		me = login();
		openLobby();
		Profile profile = opponent("Rival");
		rival = profile.emailId;
		lobby(profile, me, GameStatus.START_GAME);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
		deal(me, wire(mine), wire(theirs), wire(discard));
		waitFor(() -> count("user_cards_group") == 10 && faceUp());
		hand();
	}

	/** A rival's move: "DISCARD", "HEARTS_ACE". */
	static void play(String action, String card) {
		send(me, MessageType.GAME, action, card, rival);
	}

	/** "HEARTS_ACE", or "HEARTS_ACE,..." for several, as the client writes cards. */
	static String wire(String... codes) {
		List<String> cards = new ArrayList<String>();
		for (String c : codes) {
			String[] p = name(c).split("_");
			cards.add(p[1] + "_" + p[0]);
		}
		return String.join(",", cards);
	}

	/** "H4" as the card's actor name, "FOUR_HEARTS". */
	static String name(String code) {
		CardSuit suit = Arrays.stream(CardSuit.values()).filter(s -> s.name().charAt(0) == code.charAt(0)).findFirst().get();
		return CardRank.values()[Integer.parseInt(code.substring(1)) - 1] + "_" + suit;
	}

	static List<String> names(String... codes) {
		return Arrays.stream(codes).map(MatchJobsTest::name).collect(java.util.stream.Collectors.toList());
	}

	/** The atlas region of a card's face: "FOUR_HEARTS" is "card-hearts-4". */
	static String face(String name) {
		String[] p = name.split("_");
		return "card-" + p[1].toLowerCase() + "-" + CardRank.valueOf(p[0]).value;
	}

	/** The actor of that name on the input stages, shown or hidden. */
	static Actor at(String name) {
		return onGame(() -> {
			for (Stage stage : stages()) {
				Actor a = stage.getRoot().findActor(name);
				if (a != null) {
					return a;
				}
			}
			return null;
		});
	}

	static Image card(String name) {
		return onGame(() -> ((Group) at("user_cards_group")).findActor(name));
	}

	/** The user's hand as laid out on the screen, left to right, once the cards have settled. */
	static List<String> hand() {
		return cards("user_cards_group");
	}

	static List<String> cards(String group) {
		waitFor(() -> {
			for (Actor a : ((Group) at(group)).getChildren()) {
				if (a.hasActions()) {
					return false;
				}
			}
			return true;
		});
		return onGame(() -> {
			List<Actor> cards = new ArrayList<Actor>();
			((Group) at(group)).getChildren().forEach(cards::add);
			cards.sort(Comparator.comparing(Actor::getX));
			List<String> names = new ArrayList<String>();
			cards.forEach(a -> names.add(a.getName()));
			return names;
		});
	}

	/** The card that joined the hand. */
	static String drawn(List<String> before) {
		waitFor(() -> count("user_cards_group") == before.size() + 1);
		List<String> now = hand();
		now.removeAll(before);
		return now.get(0);
	}

	/** The card on the discard pile. */
	static String discard() {
		return onGame(() -> at("discard_card").getUserObject().toString());
	}

	/** Whether an image shows that atlas region (or a copy of it). */
	static boolean shows(Actor image, String region) {
		return onGame(() -> {
			TextureRegion shown = ((TextureRegionDrawable) ((Image) image).getDrawable()).getRegion();
			TextureRegion r = AssetsHandler.getInstance().findRegion(region);
			return shown.getTexture() == r.getTexture() && shown.getRegionX() == r.getRegionX() && shown.getRegionY() == r.getRegionY();
		});
	}

	/** Two taps; the cards share one tap counter, so a double tap first lets the last tap's 0.4 s run out. */
	static void doubleTap(Actor actor) {
		long quiet = System.nanoTime() + 450000000L;
		waitFor(() -> System.nanoTime() > quiet);
		click(actor);
		click(actor);
	}

	/** Waits, after the user's discard, until the CPU has played and the deck takes the user's draw again. */
	static void waitForTurn() {
		waitFor(() -> at("deck").getTouchable() == Touchable.disabled);
		waitFor(() -> at("deck").getTouchable() == Touchable.enabled && at("discard_card").isVisible());
	}
}
