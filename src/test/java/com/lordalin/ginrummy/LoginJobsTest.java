package com.lordalin.ginrummy;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.screens.MenuScreen;
import com.lordalin.ginrummy.screens.MultiplayerMenuScreen;
import com.lordalin.ginrummy.screens.modals.LoginModal;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static com.lordalin.ginrummy.MenuJobsTest.*;
import static org.junit.Assert.*;

/** Sign-in jobs J10–J14. */
public class LoginJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		startGame();
		// The game may already run from another test class, so only the rebuilt menu gives this
		// class a known start.
		relaunch();
	}

	@After
	public void reset() {
		// Pops every screen above the menu and builds the menu anew, so the next test's clicks
		// find the menu's actors.
		relaunch();
	}

	/** A row of the login chooser. */
	private static Actor row(String key) {
		// Matches the chooser's upper-cased label. It requires the button's grandparent to be the
		// actor named ingame_modal, so a menu button with the same text is not taken for a row. It
		// gives null when the row is not shown.
		String label = onGame(() -> Tools.getString(key).toUpperCase());
		return find(a -> a instanceof TextButton && label.contentEquals(((TextButton) a).getText())
				&& a.getParent().getParent() != null && "ingame_modal".equals(a.getParent().getParent().getName()));
	}

	private static LoginMode loginMode() {
		return onGame(Tools::getLoginMode);
	}

	@Test
	public void chooserOffersTheRowsOfTheLoginModeAndReportsAFailedLogin() {
		String me = unique("rows");
		loginAs(me);
		openProfile();
		List<String> rows = List.of("facebook", "email", "guest", "logout");
		// Each case holds a login mode, the rows it must show (space-separated), and the string
		// key of the line naming the signed-in address, or null when there is none. For EMAIL,
		// facebook and logout must show while email and guest must not.
		String[][] cases = {{"LOGGED_OUT", "facebook email guest", null}, {"GUEST", "facebook email", "guest_logged_in"},
				{"EMAIL", "facebook logout", "email_logged_in"}, {"FACEBOOK", "logout", "facebook_logged_in"}};
		for (String[] c : cases) {
			setPref("prefs_login_mode", c[0]);
			click(named("login_button"));
			for (String r : rows) {
				// Checks absence as well as presence: row(r) must be non-null exactly when the
				// case lists r.
				assertEquals(c[0] + " " + r, List.of(c[1].split(" ")).contains(r), row(r) != null);
			}
			if (c[2] != null) {
				assertNotNull(c[0], text(c[2], me));
			}
			// BACK closes the chooser, so the next case opens it again under its own mode.
			key(Keys.BACK);
		}

		setPref("prefs_login_mode", "LOGGED_OUT");
		setPref("prefs_cant_guest", 0);
		setPref("host", "http://127.0.0.1:1");
		try {
			click(named("login_button"));
			click(row("guest"));
			waitFor(() -> text("generic_error") != null);
		} finally {
			// Put back in finally even on failure, because every later test in the JVM shares this
			// game and its host.
			setPref("host", "http://127.0.0.1:" + serverPort);
		}
		// A failed guest login must leave the mode logged out.
		assertEquals(LoginMode.LOGGED_OUT, loginMode());
	}

	@Test
	public void facebookRowEndsAtTheStandInThatHasNoFacebook() {
		loggedOut();
		openProfile();
		click(named("login_button"));
		click(row("facebook"));
		// The row is still found, so the chooser stayed open. Mode and address are unchanged.
		assertNotNull(row("facebook"));
		assertEquals(LoginMode.LOGGED_OUT, loginMode());
		assertEquals("default@app.example", profile().emailId);
	}

	@Test
	public void emailRowAsksForAnAddressWithoutGooglePlayAndLogsANewOneInAtOnce() {
		loggedOut();
		String me = unique("mail");
		click(text("play"));
		click(text("multiplayer"));
		click(row("email"));
		// The Google Play stand-in is unavailable, so the e-mail prompt opens instead.
		assertNotNull(text("modal_email_title"));
		// A text that is not an address is refused with the first validation error, and the same
		// field is typed into again.
		Actor field = find(a -> a instanceof TextField);
		type(field, "nobody");
		click(text("ok"));
		assertNotNull(text("modal_email_valid_error_1"));
		type(field, me);
		click(text("ok"));
		waitFor(() -> game.getScreen() instanceof MultiplayerMenuScreen);
		assertEquals(LoginMode.EMAIL, loginMode());
		assertEquals(me, profile().emailId);
		assertEquals(1300, profile().multiplayerGlicko);
		// The rating 1300 is set locally at once. The profile hash, ranking sorted set and
		// users_pending list are written through the server, so the test polls until all three
		// hold the address.
		waitFor(() -> redis.hget("profile", me) != null && redis.zscore("ranking", me) != null
				&& redis.lrange("users_pending", 0, -1).stream().anyMatch(s -> s.contains(me)));
		assertEquals(1300, redis.zscore("ranking", me), 0);
	}

	@Test
	public void knownAddressLogsInOnlyOnceTheServerHasConfirmedIt() {
		Profile known = loggedOut();
		String me = unique("known");
		known.emailId = me;
		known.name = "Known Player";
		known.singleLevel = 6;
		// A profile already stored under the address makes it known, which sends the login through
		// the confirmation question.
		redis.hset("profile", me, known.getJson());
		openProfile();
		click(named("login_button"));
		click(row("email"));
		type(find(a -> a instanceof TextField && a.getName() == null), me);
		click(text("ok"));
		waitFor(() -> text("modal_confirm_email_title") != null);
		click(text("confirm"));
		// Not confirmed yet: the address is queued again and the question comes back.
		waitFor(() -> text("modal_confirm_email_title") != null);
		assertEquals(LoginMode.LOGGED_OUT, loginMode());
		// The first confirm queued the address once more, so two users_pending entries contain it.
		waitFor(() -> redis.lrange("users_pending", 0, -1).stream().filter(s -> s.contains(me)).count() == 2);

		// Once the address is in users_confirmed, the next confirm goes through. The stored name
		// and level 6 must then replace the local profile.
		redis.sadd("users_confirmed", me);
		click(text("confirm"));
		waitFor(() -> me.equals(Profile.getProfile().emailId));
		assertEquals("Known Player", profile().name);
		assertEquals(6, profile().singleLevel);
		assertEquals(LoginMode.EMAIL, loginMode());
		waitFor(() -> text("logout") != null);
	}

	@Test
	public void guestLoginOpensMultiplayerAlsoForAGuestAndStopsAtTheInstallLimit() {
		loggedOut();
		// prefs_cant_guest counts guest logins on this install, and zero lets the first one
		// through.
		setPref("prefs_cant_guest", 0);
		click(text("play"));
		click(text("multiplayer"));
		click(row("guest"));
		waitFor(() -> game.getScreen() instanceof MultiplayerMenuScreen);
		String guest = profile().emailId;
		assertTrue(guest, guest.matches("guest_\\d+@players\\.example"));
		assertEquals(LoginMode.GUEST, loginMode());
		assertNotNull(redis.hget("profile", guest));
		backToMenu();

		// A guest profile whose login mode reads logged out (set here) is logged in again as that guest.
		setPref("prefs_login_mode", "LOGGED_OUT");
		click(text("multiplayer"));
		click(row("guest"));
		waitFor(() -> game.getScreen() instanceof MultiplayerMenuScreen);
		assertEquals(guest, profile().emailId);
		assertEquals(LoginMode.GUEST, loginMode());
		// The count went from 0 to 1 on the first guest login and from 1 to 2 on this one.
		assertEquals(2, (int) onGame(() -> Tools.getPreferenceInt("prefs_cant_guest")));
		backToMenu();

		setPref("prefs_login_mode", "LOGGED_OUT");
		// At 4 the limit is reached: the warning shows, the menu stays, and the mode stays logged
		// out.
		setPref("prefs_cant_guest", 4);
		click(text("multiplayer"));
		click(row("guest"));
		assertNotNull(text("max_guest_warning"));
		assertTrue(screen() instanceof MenuScreen);
		assertEquals(LoginMode.LOGGED_OUT, loginMode());
		// Reset so later guest logins in the JVM start under the limit.
		setPref("prefs_cant_guest", 0);
	}

	@Test
	public void logoutResetsTheProfileAndLeavesPresence() {
		String me = unique("out");
		Profile p = loginAs(me);
		p.singleLevel = 4;
		p.multiplayerGlicko = 1500;
		p.multiplayerTotalPlayed = 3;
		p.denouncesName = 2;
		onGame(p::saveLocal);
		// Non-default level, rating, games played and denounces are saved locally, and the address
		// is put into new_connected. The test can then see logout reset them and remove the
		// presence entry.
		redis.zadd("new_connected", 1, me);
		openProfile();
		click(named("login_button"));
		click(row("logout"));
		waitFor(() -> game.getScreen() instanceof MenuScreen);
		Profile out = profile();
		assertEquals("default@app.example", out.emailId);
		assertEquals(1, out.singleLevel);
		assertEquals(0, out.multiplayerGlicko + out.multiplayerTotalPlayed + out.denouncesName);
		assertEquals(LoginMode.LOGGED_OUT, loginMode());
		assertFalse(onGame(() -> Tools.getPreferenceBool("prefs_logged_in")));
		waitFor(() -> redis.zscore("new_connected", me) == null);
		// Leaving the screen after a logout saves nothing to the server.
		assertNull(redis.hget("profile", me));
	}

	@Test
	public void chooserShownAgainKeepsItsTitleAndShadowInPlace() { // J10
		setPref("prefs_login_mode", "LOGGED_OUT");
		Stage stage = onGame(() -> new Stage(new StretchViewport(1280, 720)));
		LoginModal modal = onGame(() -> new LoginModal(stage));
		onGame(() -> {
			modal.show();
			// act(0) runs the actions that show queued without letting time pass.
			stage.act(0);
		});
		String login = onGame(() -> Tools.getString("login").toUpperCase());
		Actor shadow = find(stage.getRoot(), a -> a instanceof Label && login.contentEquals(((Label) a).getText()));
		// The first label found in child order is taken as the shadow, and the title is the other
		// label with the same text.
		Actor title = find(stage.getRoot(), a -> a instanceof Label && a != shadow && login.contentEquals(((Label) a).getText()));
		float[] first = {shadow.getY(), title.getY()};
		onGame(() -> {
			modal.show();
			stage.act(0);
		});
		// A delta of 0 means any drift on the second show fails.
		assertArrayEquals(first, new float[] {shadow.getY(), title.getY()}, 0);
		// The stage belongs to the test, so it is disposed on the game thread.
		onGame(stage::dispose);
	}
}
