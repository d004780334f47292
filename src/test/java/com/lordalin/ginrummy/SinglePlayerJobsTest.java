package com.lordalin.ginrummy;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.enums.MapIcon;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.MapLevel;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.attachments.RegionAttachment;
import com.lordalin.ginrummy.screens.AchievementsScreen;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.screens.MapScreen;
import com.lordalin.ginrummy.screens.MenuScreen;
import com.lordalin.ginrummy.ui.ItemsFadeActor;
import com.lordalin.ginrummy.ui.LoadingActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static org.junit.Assert.*;

/** Single player against the CPU (J21-J26), driven through the menu, the map and the match screen. */
public class SinglePlayerJobsTest {

	/**
	 * A developer test hand (J60, Cache.cards as HardcodedCardsModal writes it): two 4-card runs
	 * and two kings; the eleventh card, the first deck draw, makes Big Gin. Set after the screen
	 * that starts the match shows, as the menu and the map clear it.
	 */
	static final String BIG_GIN_HAND = "CLUBS_ACE,CLUBS_TWO,CLUBS_THREE,CLUBS_FOUR,DIAMONDS_ACE,DIAMONDS_TWO,"
			+ "DIAMONDS_THREE,DIAMONDS_FOUR,SPADES_KING,HEARTS_KING,DIAMONDS_KING";

	@Before
	public void setUp() throws Exception {
		startGame();
		backToMenu();
	}

	@After
	public void tearDown() {
		backToMenu();
	}

	/** A fresh local profile on the level, with its own e-mail, no saved game and a 100-point target. */
	static String newProfile(int level, int won, int played) {
		return onGame(() -> {
			Profile p = Profile.getProfile();
			p.emailId = unique("single");
			p.singleLevel = level;
			p.singleTotalWon = won;
			p.singleTotalPlayed = played;
			p.singleAchievements = "";
			p.toHundred = true;
			p.saveLocal();
			Tools.removeSavedGame();
			return p.emailId;
		});
	}

	static List<String> names(String group) {
		List<String> names = new ArrayList<String>();
		for (Actor actor : ((Group) named(group)).getChildren()) {
			names.add(actor.getName());
		}
		return names;
	}

	static void openMap() {
		click(named("button_play"));
		click(named("button_map"));
		waitFor(() -> game.getScreen() instanceof MapScreen);
	}

	/** Map › PLAY, then the level's START. */
	static void startLevel(int level) {
		openMap();
		click(text("play"));
		until(() -> shown(Tools.getString("level") + " " + level));
		click(text("start"));
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
	}

	/** The user's turn with ten cards, or a result dialog. */
	static boolean userTurnOrDialog() {
		Actor deck = named("deck");
		return named("ingame_modal") != null || deck != null && deck.isTouchable() && count("user_cards_group") == 10;
	}

	/** Plays the user's next turn with the test hand: the deck draw and BIG GIN; returns at the result dialog. */
	static void playBigGin() {
		waitFor(SinglePlayerJobsTest::userTurnOrDialog);
		if (named("ingame_modal") == null) {
			click(named("deck"));
			until(() -> text("big_gin"));
			click(text("big_gin"));
			until(() -> named("ingame_modal"));
		}
	}

	/** Big Gin rounds (OK between them) until the end-of-match dialog. */
	static void winMatch() {
		while (true) {
			playBigGin();
			if (text("you_won") != null) {
				return;
			}
			click(text("ok"));
			waitFor(() -> named("ingame_modal") == null);
		}
	}

	/** Draws from the deck and discards the drawn card with a double tap; returns the card. */
	static Object drawAndDiscard() {
		click(named("deck"));
		waitFor(() -> count("user_cards_group") == 11);
		Actor drawn = onGame(() -> ((Group) named("user_cards_group")).getChildren().peek());
		waitFor(drawn::isTouchable);
		click(drawn);
		click(drawn);
		waitFor(() -> count("user_cards_group") == 10 && discard() == drawn.getUserObject());
		return drawn.getUserObject();
	}

	static Object discard() {
		Actor discard = named("discard_card");
		return discard == null ? null : discard.getUserObject();
	}

	@Test
	public void quickMatchDealsAndTakesTurnsWithTheCpu() { // J21
		newProfile(1, 0, 0);
		onGame(() -> {
			Profile p = Profile.getProfile();
			p.toHundred = false;
			p.saveLocal();
		});
		click(named("button_play"));
		click(named("button_exhibition"));
		waitFor(() -> game.getScreen() instanceof GameplayScreen && count("user_cards_group") == 10
				&& count("opponent_cards_group") == 10);
		assertNotNull(text("cpu_name"));
		assertNotNull(shown("0 / 200"));
		assertFalse(region("base_user_info").isTouchable());

		Object drawn = drawAndDiscard();
		// The CPU draws and discards; then the deck is the user's again.
		waitFor(() -> named("deck").isTouchable() && discard() != null && discard() != drawn);
		assertEquals(10, count("opponent_cards_group"));
	}

	@Test
	public void mapShowsTheLevelTheStatsAndTheOwnProfile() { // J22
		String email = newProfile(18, 3, 4);
		openMap();
		assertNotNull(shown("3 / 4"));
		assertNotNull(shown("75%"));
		float x = onGame(() -> Tools.getMapLevels().get(18).x);
		Actor avatar = named("avatar_group_" + email);
		assertEquals(x, avatar.getX() + avatar.getWidth() / 2, 1);

		click(region("light_blue_stroke"));
		until(() -> named("user_map_info_modal"));
		assertNotNull(find(named("user_map_info_modal"), a -> a instanceof Label && "18".contentEquals(((Label) a).getText())));
		key(Input.Keys.BACK);
		waitFor(() -> named("user_map_info_modal") == null);
		key(Input.Keys.BACK);
		waitFor(() -> game.getScreen() instanceof MenuScreen);
	}

	@Test
	public void questionLevelDrawsAnIconAndStartsTheMatch() { // J23
		newProfile(3, 0, 0);
		openMap();
		click(text("play"));
		waitFor(() -> shown(Tools.getString("level") + " 3") != null && text("question_body") != null);
		click(text("start"));
		// BACK is ignored while the icons spin; leaving the app counts a lost match, coming back undoes it.
		key(Input.Keys.BACK);
		assertNotNull(named("icon_modal"));
		onGame(() -> game.pause());
		assertEquals(2, onGame(Profile::getProfile).singleLevel);
		assertEquals(1, onGame(Profile::getProfile).singleTotalPlayed);
		onGame(() -> game.resume());
		assertEquals(3, onGame(Profile::getProfile).singleLevel);
		assertEquals(0, onGame(Profile::getProfile).singleTotalPlayed);
		List<String> drawn = Arrays.asList("empty_body", "bridge_body", "bomb_body", "back_body", "two_body", "present_body");
		waitFor(() -> drawn.stream().anyMatch(k -> shown(Tools.getString(k)) != null));
		assertTrue(screen() instanceof MapScreen);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
	}

	@Test
	public void leavingDuringTheSpinAfterALostMatchCostsTheSpunLevel() { // J23 after J24
		// A BOMB level lost costs four levels, down to a question level.
		newProfile(29, 0, 0);
		startLevel(29);
		waitFor(SinglePlayerJobsTest::userTurnOrDialog);
		click(region("bt_abandon"));
		click(text("exit"));
		waitFor(() -> game.getScreen() instanceof MapScreen && text("play") != null);
		assertEquals(25, onGame(Profile::getProfile).singleLevel);
		click(text("play"));
		until(() -> text("question_body"));
		click(text("start"));
		onGame(() -> game.pause());
		assertEquals(24, onGame(Profile::getProfile).singleLevel);
		onGame(() -> game.resume());
		assertEquals(25, onGame(Profile::getProfile).singleLevel);
		waitFor(() -> game.getScreen() instanceof GameplayScreen);
	}

	@Test
	public void spinningIconsAndLoaderAreHalvedAtMediumDensity() throws Exception { // J23's icons; the loader
		float density = Tools.usedDensity;
		try {
			float[] widths = onGame(() -> {
				Tools.usedDensity = Tools.MEDDEF_DENSITY;
				AssetsHandler.getInstance().assetManager.load("gfx/meddef/icons_map.atlas", TextureAtlas.class);
				AssetsHandler.getInstance().assetManager.load("gfx/meddef/loading.atlas", TextureAtlas.class);
				AssetsHandler.getInstance().assetManager.finishLoading();
				return new float[] {attachmentWidth(new ItemsFadeActor()), attachmentWidth(new LoadingActor())};
			});
			assertArrayEquals(new float[] {130, 75}, widths, 0);
		} finally {
			Tools.usedDensity = density;
		}
	}

	static float attachmentWidth(Object actor) throws Exception {
		Field skeleton = actor.getClass().getDeclaredField("mSpineSkeleton");
		skeleton.setAccessible(true);
		return ((RegionAttachment) ((Skeleton) skeleton.get(actor)).getSlots().first().getAttachment()).getWidth();
	}

	@Test
	public void savedMatchResumesAndExitingItCostsTheLevels() { // J24
		newProfile(16, 0, 0);
		startLevel(16);
		waitFor(SinglePlayerJobsTest::userTurnOrDialog);
		List<String> cards = onGame(() -> names("user_cards_group"));
		click(region("bt_abandon"));
		click(text("save"));
		waitFor(() -> game.getScreen() instanceof MapScreen);
		GameState saved = onGame(GameState::obtain);
		assertEquals(16, saved.level);
		assertEquals(cards, saved.cardsUser);

		// RESUME MATCH starts the saved level at once, with the saved hand.
		click(text("restart_match"));
		waitFor(() -> game.getScreen() instanceof GameplayScreen && count("user_cards_group") == 10);
		assertTrue(onGame(() -> names("user_cards_group")).containsAll(cards));

		// SAVE is refused on the CPU's turn, but leaving the app saves the new hand.
		drawAndDiscard();
		click(region("bt_abandon"));
		click(text("save"));
		until(() -> text("save_match_forbidden"));
		assertTrue(screen() instanceof GameplayScreen);
		onGame(() -> game.pause());
		onGame(() -> game.resume());
		assertTrue(onGame(GameState::obtain).cardsUser.containsAll(onGame(() -> names("user_cards_group"))));

		// EXIT drops the save and counts a loss: a TWO level costs two levels.
		waitFor(SinglePlayerJobsTest::userTurnOrDialog);
		click(region("bt_abandon"));
		click(text("exit"));
		waitFor(() -> game.getScreen() instanceof MapScreen && text("play") != null);
		Profile profile = onGame(Profile::getProfile);
		assertEquals(14, profile.singleLevel);
		assertEquals(1, profile.singleTotalPlayed);
		assertNull(onGame(GameState::obtain));
	}

	@Test
	public void wonLevelMovesTheAvatarUpAndEarnsAchievements() { // J25, J26: both follow a won level
		String email = newProfile(19, 0, 0);
		openMap();
		onGame(() -> Cache.cards = BIG_GIN_HAND);
		click(text("play"));
		click(text("start"));
		waitFor(() -> game.getScreen() instanceof GameplayScreen && userTurnOrDialog());
		click(named("deck"));
		until(() -> text("big_gin"));
		click(text("big_gin"));
		// (J24) Leaving the app while the cards are shown counts the loss (a BACK level: three), coming back undoes it.
		onGame(() -> game.pause());
		assertEquals(16, onGame(Profile::getProfile).singleLevel);
		onGame(() -> game.resume());
		assertEquals(19, onGame(Profile::getProfile).singleLevel);
		winMatch();
		// Single player ends on MAP alone.
		assertNull(text("rematch"));
		click(text("map"));
		waitFor(() -> game.getScreen() instanceof MapScreen);

		Profile profile = onGame(Profile::getProfile);
		assertEquals(20, profile.singleLevel);
		assertEquals(1, profile.singleTotalWon);
		assertEquals(1, profile.singleTotalPlayed);
		assertEquals(Arrays.asList(Achievement.CLUBS_TROPHY, Achievement.WIN_ZERO_POINTS, Achievement.ONLY_DECK_CARDS,
				Achievement.ONLY_FOUR_CARDS), profile.getAchievements());
		// The server gets the new level; which achievements it keeps depends on the order in which the game's
		// separate saves (one per achievement) arrive, so they are not checked there.
		waitFor(() -> {
			Profile stored = Profile.toProfile(redis.hget("profile", email));
			return stored != null && stored.singleLevel == 20;
		});

		// The map counts the win, shows the last achievement and walks the avatar to level 20 (a milestone, at 1.5x).
		assertNotNull(shown("1 / 1"));
		assertNotNull(named("achievement_modal"));
		MapLevel level = onGame(() -> Tools.getMapLevels().get(20));
		Actor avatar = named("avatar_group_" + email);
		waitFor(() -> avatar.getActions().size == 0);
		assertEquals(level.x, avatar.getX() + avatar.getWidth() * 1.5f / 2, 1);

		click(text("see_achievements"));
		waitFor(() -> game.getScreen() instanceof AchievementsScreen);
		assertNotNull(region("icon_clubs_trophy"));
		assertNotNull(region("icon_spades_trophy_disabled"));
	}

	@Test
	public void leavingDuringACutNeverTakesTheLevelBelowOne() throws Exception { // J24's penalty on a drawn BOMB (four levels)
		newProfile(3, 0, 0);
		openMap();
		onGame(() -> Cache.cards = BIG_GIN_HAND);
		click(text("play"));
		// The icon is drawn with libGDX's random: seeded, its first draw is the bomb (a present would deal a
		// power-up hand instead of the test hand). Should another draw come first, the match's level still
		// gets the bomb, the largest loss, which no control can pick.
		onGame(() -> MathUtils.random.setSeed(17));
		click(text("start"));
		waitFor(() -> game.getScreen() instanceof GameplayScreen && userTurnOrDialog());
		Field match = GameplayScreen.class.getDeclaredField("mMatch");
		match.setAccessible(true);
		onGame(() -> ((Match) match.get(game.getScreen())).currentLevel.mapIconRandom = MapIcon.BOMB);
		click(named("deck"));
		until(() -> text("big_gin"));
		click(text("big_gin"));
		onGame(() -> game.pause());
		assertEquals(1, onGame(Profile::getProfile).singleLevel);
		onGame(() -> game.resume());
		assertEquals(3, onGame(Profile::getProfile).singleLevel);
	}
}
