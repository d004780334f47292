/*
 * Plays exhibition matches against the CPU on the shared game and checks the round and match
 * result dialogs with rematch, the abandon confirmation, chat with the CPU's reply and the chat
 * toggle, and the player panels. Other tests build a modal on their own 1280x720 stage to check
 * its layout: the result table, the generic modal's buttons, the avatar modal's textures, and the
 * notification bar's timing. Those tests create, show and dispose their modals on the game thread
 * through onGame, then read the actors with find. setUp launches at most once per JVM and returns
 * to the menu, and tearDown pops back to it after each test.
 */
package com.lordalin.ginrummy;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.PowerUp;
import com.lordalin.ginrummy.interfaces.IPlatformUtils;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.screens.MenuScreen;
import com.lordalin.ginrummy.screens.modals.FbImageModal;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.IngameModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static com.lordalin.ginrummy.SinglePlayerJobsTest.*;
import static org.junit.Assert.*;

/** In a match against the CPU (J33-J36): result dialogs, leaving, chat and player panels. */
public class MatchDialogsJobsTest {

	@Before
	public void setUp() throws Exception {
		startGame();
		backToMenu();
	}

	@After
	public void tearDown() {
		backToMenu();
	}

	static void quickMatch() {
		click(named("button_play"));
		click(named("button_exhibition"));
		// count gives -1 while the hand group is absent, so waiting for 10 means the deal has
		// finished and the match screen is up.
		waitFor(() -> game.getScreen() instanceof GameplayScreen && count("user_cards_group") == 10);
	}

	@Test
	public void roundAndMatchDialogsScoreAndRematch() { // J33
		newProfile(1, 0, 0);
		// The test hand (see BIG_GIN_HAND) wins every round on the user's first draw.
		onGame(() -> Cache.cards = BIG_GIN_HAND);
		quickMatch();
		// round turns true once a round dialog (Big Gin, +31) has been passed with OK. The loop
		// returns at the first match win after that, so both dialogs are checked at least once.
		boolean round = false;
		while (true) {
			playBigGin();
			if (text("you_won") != null) {
				assertNotNull(text("exit"));
				click(text("rematch"));
				waitFor(() -> named("ingame_modal") == null && count("user_cards_group") == 10);
				// After rematch the score line reads 0 / 100 again.
				assertNotNull(shown("0 / 100"));
				if (round) {
					return;
				}
				continue;
			}
			// A round won by Big Gin: its title, its column and its 31 points.
			assertNotNull(shown(Tools.getString("big_gin").toUpperCase() + "!"));
			assertNotNull(text("big_gin_table"));
			assertNotNull(shown("+31"));
			click(text("ok"));
			waitFor(() -> named("ingame_modal") == null && count("user_cards_group") == 10);
			round = true;
		}
	}

	@Test
	public void exitAsksFirstAndLeavesWithoutRanking() { // J34
		newProfile(1, 0, 0);
		quickMatch();
		// BACK and the abandon button must each raise the same confirmation, and cancel keeps the
		// match running.
		key(Input.Keys.BACK);
		until(() -> text("modal_abandon_match_body_2"));
		click(text("cancel"));
		waitFor(() -> text("modal_abandon_match_body_2") == null);
		assertTrue(screen() instanceof GameplayScreen);

		click(region("bt_abandon"));
		until(() -> text("modal_abandon_match_body_2"));
		click(text("ok"));
		waitFor(() -> game.getScreen() instanceof MenuScreen);
		// singleTotalPlayed still at 0 shows that the abandoned match was not counted.
		assertEquals(0, onGame(Profile::getProfile).singleTotalPlayed);
	}

	@Test
	public void chatSendsTextGetsTheCpuReplyAndTurnsOff() { // J35
		newProfile(1, 0, 0);
		// Chat is switched on and language blocking off, written straight to the game's
		// preferences file before the match opens.
		onGame(() -> Gdx.app.getPreferences("PREFS_GINRUMMY").putBoolean("prefs_chat", true).putBoolean("prefs_language_blocked", false).flush());
		quickMatch();
		click(named("button_chat_icon"));
		type(find(a -> a instanceof TextField), "Hi CPU");
		click(text("send"));
		until(() -> shown("Hi CPU"));
		// The label's grandparent holds the chat bubbles, so the CPU reply makes it two children.
		Group bubbles = shown("Hi CPU").getParent().getParent();
		// The CPU answers a second later.
		waitFor(() -> bubbles.getChildren().size == 2);

		click(region("enable_chat"));
		// The default passed to getBoolean is the opposite of the expected value, so a missing key
		// fails too.
		assertFalse(onGame(() -> Gdx.app.getPreferences("PREFS_GINRUMMY").getBoolean("prefs_chat", true)));
		assertNotNull(text("chat_disabled"));
		// enable_chat and disable_chat are the two images of the chat toggle: the first turns chat
		// off, and the second turns it back on.
		click(region("disable_chat"));
		assertTrue(onGame(() -> Gdx.app.getPreferences("PREFS_GINRUMMY").getBoolean("prefs_chat", false)));
	}

	@Test
	public void panelsShowOwnLevelAndThePowerUp() { // J36
		newProfile(5, 0, 0);
		startLevel(5); // a present level
		// Only the user's panel takes taps; the opponent's does not.
		assertFalse(region("base_opp_info").isTouchable());

		click(region("base_user_info"));
		Actor modal = until(() -> named("user_map_info_modal"));
		// Tapped as the cards are dealt, it is raised over them (they were added to the stage after it).
		assertTrue(onGame(() -> modal.getZIndex() > named("user_cards_group").getZIndex()));
		// The user's modal must show level 5, the level the test set up.
		assertNotNull(find(named("user_map_info_modal"), a -> a instanceof Label && "5".contentEquals(((Label) a).getText())));
		key(Input.Keys.BACK);
		waitFor(() -> named("user_map_info_modal") == null);

		click(region("icon_present_blue"));
		until(() -> text("present_info_title"));
		// Passes if the body of any PowerUp value is shown.
		assertTrue(Arrays.stream(PowerUp.values()).anyMatch(p -> text("present_" + p.toString().toLowerCase() + "_body") != null));
		click(text("ok"));
	}

	@Test
	public void resultDialogAfterAnUnfinishedMatchShowsItsWholeTableAndOk() { // J33
		// Shows a loser dialog for an abandoned match, then a round-end dialog on the same modal
		// with userAbandoned cleared. The second must bring back its OK button and its whole
		// table, including the GIN column and a "-" cell.
		Match match = onGame(() -> {
			Match m = new Match();
			m.mode = Mode.EXHIBITION;
			m.user = new User(Profile.getProfile());
			m.opponent = new User(Profile.getProfile());
			m.userAbandoned = true;
			return m;
		});
		Stage stage = onGame(() -> new Stage(new StretchViewport(1280, 720)));
		onGame(() -> {
			IngameModal modal = new IngameModal(stage);
			modal.show(match, IngameModal.Type.LOSER, "REMATCH", "EXIT");
			match.userAbandoned = false;
			modal.show(match, IngameModal.Type.END_OF_ROUND, "OK", null);
		});
		Actor modal = stage.getRoot();
		assertNotNull(find(modal, a -> a instanceof TextButton && "OK".contentEquals(((TextButton) a).getText())));
		assertNotNull(find(modal, a -> a instanceof Label && "GIN".contentEquals(((Label) a).getText())));
		assertNotNull(find(modal, a -> a instanceof Label && "-".contentEquals(((Label) a).getText())));
		onGame(stage::dispose);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void avatarModalFreesTheTextureOfTheImageItReplaces() { // J36
		IPlatformUtils platform = game.platformUtils;
		// getRemotePixmap answers at once, handing an 8x8 pixmap to its callback, so the modal
		// gets an image without any network.
		game.platformUtils = answering(IPlatformUtils.class, platform, "getRemotePixmap", a -> {
			((Callback<Pixmap>) a[1]).onCallback(new Pixmap(8, 8, Pixmap.Format.RGBA8888));
			return null;
		});
		Stage stage = onGame(() -> new Stage(new StretchViewport(1280, 720)));
		try {
			FbImageModal modal = onGame(() -> new FbImageModal(stage));
			Texture[] shown = new Texture[3];
			// shown[0] stays null. Each show waits until the image's texture differs from the one
			// before, so shown[1] and shown[2] hold the first and second avatar's textures.
			for (int i = 1; i < 3; i++) {
				int k = i;
				onGame(() -> modal.show("fb" + k));
				shown[i] = until(() -> {
					Image image = (Image) find(stage.getRoot(), a -> a instanceof Image && ((Image) a).getDrawable() != null);
					Texture t = image == null ? null : ((TextureRegionDrawable) image.getDrawable()).getRegion().getTexture();
					return t != shown[k - 1] ? t : null;
				});
			}
			// libGDX sets a texture's handle to 0 when it is disposed. Showing the second avatar
			// must free the first, and disposing the modal must free the second.
			assertEquals(0, shown[1].getTextureObjectHandle());
			onGame(modal::dispose);
			assertEquals(0, shown[2].getTextureObjectHandle());
		} finally {
			// Restored in finally, because platformUtils belongs to the shared game.
			game.platformUtils = platform;
			onGame(stage::dispose);
		}
	}

	@Test
	public void exitDialogShownAfterThreeButtonsHasOnlyItsOwnButtonsAndTheirBases() { // J34
		Stage stage = onGame(() -> new Stage(new StretchViewport(1280, 720)));
		onGame(() -> {
			GenericModal modal = new GenericModal(stage);
			// Shows three buttons, then two on the same modal. The second layout must not keep
			// LATER, must not leave OK inside a Table, and must show the negative button's base
			// image.
			modal.showWithMultipleButtons("Title", "Body", "YES", "LATER", "NO");
			modal.show("Title", "Body", "ok", "cancel");
		});
		Actor root = stage.getRoot();
		assertNull(find(root, a -> a instanceof TextButton && "LATER".contentEquals(((TextButton) a).getText())));
		assertFalse(find(root, a -> a instanceof TextButton && "OK".contentEquals(((TextButton) a).getText())).getParent() instanceof Table);
		assertNotNull(find(root, a -> a instanceof Image && "modal_generic_base_button_neg".equals(regionName(((Image) a).getDrawable()))));
		onGame(stage::dispose);
	}

	@Test
	public void aSecondNoticeStaysDownForItsOwnTime() {
		Stage stage = onGame(() -> new Stage(new StretchViewport(1280, 720)));
		NotificationsBar bar = onGame(() -> new NotificationsBar(stage));
		Actor group = stage.getRoot().findActor("notifications_bar");
		onGame(() -> {
			bar.show("first");
			// Fifty steps of 0.1 s make 5 s. The second notice arrives at 3 s, so at the end it
			// has been up for 2 s and must still be showing below the top of the stage.
			for (int i = 0; i < 50; i++) {
				if (i == 30) {
					bar.show("second");
				}
				stage.act(0.1f);
			}
		});
		assertTrue(bar.isShowing());
		assertTrue(group.getY() < stage.getHeight());
		onGame(stage::dispose);
	}
}
