package com.lordalin.ginrummy;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.ginrummy.interfaces.IActivityRequestHandler;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.screens.HelpScreen;
import com.lordalin.ginrummy.screens.MenuScreen;
import com.lordalin.ginrummy.utils.Configuration;
import com.lordalin.ginrummy.utils.Tools;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.lordalin.ginrummy.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

/** Issue 11's jobs on the desktop: Bluetooth, remove ads, ads, help and the developer test hands. */
public class BluetoothAndShopJobsTest {

	/** The desktop start's backend reports Desktop, which the menu reads when it is made. */
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		asDesktop();
	}

	@AfterClass
	public static void end() {
		asHeadless();
	}

	@Before
	@After
	public void toMenu() {
		backToMenu();
	}

	@Test
	public void twoBluetoothScreensLinkedThroughTheStandInDealOneMatch() throws Exception {
		// The other device is a second game in its own JVM (BluetoothPeer), which makes itself visible.
		Path log = Files.createTempFile(Path.of("target").toAbsolutePath(), "bluetooth-peer", ".log");
		Process peer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dredis.port=" + Integer.getInteger("redis.port", 6379),
				BluetoothPeer.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			peerSays(log, "PEER VISIBLE");
			click(text("play"));
			click(text("bluetooth"));
			click(until(() -> BluetoothPeer.enabled("connect")));
			click(text("search"));
			click(until(() -> shown("Desktop " + peer.pid())));
			// Each side's PLAY comes once the other's profile has arrived; the lower address hosts, the other deals.
			click(until(() -> BluetoothPeer.enabled("play")));
			waitFor(MatchJobsTest::dealt);
			assertEquals(MatchJobsTest.discard(), peerSays(log, "PEER DISCARD "));
			leaveMatch();
		} finally {
			peer.destroy();
		}
	}

	/** The rest of the peer's first output line that starts with the prefix. */
	private static String peerSays(Path log, String prefix) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			for (String line : Files.readAllLines(log, StandardCharsets.ISO_8859_1)) {
				if (line.startsWith(prefix)) {
					return line.substring(prefix.length());
				}
			}
		}
		throw new AssertionError("The peer did not say " + prefix + ":\n" + Files.readString(log, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void removeAdsIsNotOfferedOnTheDesktop() {
		assertNull(region("remove_ads"));
		assertFalse(onGame(Tools::hasPurchased));
		assertEquals("", onGame(() -> Gdx.app.getPreferences("PREFS_GINRUMMY").getString("prefs_purchased", "")));
	}

	@Test
	public void aMatchPreparesAdsButLeavesWithoutAnInterstitialOnTheDesktop() throws Exception {
		// The ads stand-in shows nothing, so a spy in the game's handler field records what is asked.
		Field field = GinRummyGame.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		IActivityRequestHandler handler = game.getHandler(), ads = spy(handler);
		field.set(game, ads);
		try {
			click(text("play"));
			click(text("fast_match"));
			waitFor(() -> game.getScreen() instanceof GameplayScreen);
			verify(ads).loadAds();
			verify(ads).loadInterstitial();
			// The desktop plays without ads, so no black bar covers the top of the table.
			Field bar = GameplayScreen.class.getDeclaredField("mAdActor");
			bar.setAccessible(true);
			assertNull(onGame(() -> bar.get(game.getScreen())));
			leaveMatch();
			assertTrue(screen() instanceof MenuScreen);
			verify(ads, never()).showInterAds();
			verify(ads, atLeastOnce()).showAds(false);
		} finally {
			field.set(game, handler);
		}
	}

	@Test
	public void helpShowsTheRules() {
		click(text("help"));
		waitFor(() -> game.getScreen() instanceof HelpScreen);
		assertNotNull(text("help_detail"));
		click(region("back_button"));
		waitFor(() -> game.getScreen() instanceof MenuScreen);
	}

	@Test
	public void theDeveloperTestHandDealsThePickedCards() {
		Configuration.testMode = true;
		try {
			click(text("play"));
			click(text("fast_match"));
			List<String> hand = new ArrayList<String>();
			for (int value = 1; value <= 10; value++) {
				click(region("card-hearts-" + value));
				hand.add(com.lordalin.ginrummy.enums.CardRank.getCardRank(value) + "_HEARTS");
			}
			click(region("card-spades-13"));
			click(text("ok"));
			waitFor(() -> game.getScreen() instanceof GameplayScreen);
			Group cards = (Group) named("user_cards_group");
			waitFor(() -> dealt(cards).size() == 10);
			assertTrue(dealt(cards).containsAll(hand));
			// The eleventh card is the first one drawn from the deck.
			waitFor(() -> {
				click(named("deck"));
				return dealt(cards).size() == 11;
			});
			assertEquals("KING_SPADES", dealt(cards).get(10));
			leaveMatch();
		} finally {
			Configuration.testMode = false;
		}
	}

	private static List<String> dealt(Group cards) {
		return onGame(() -> {
			List<String> dealt = new ArrayList<String>();
			for (Actor a : cards.getChildren()) {
				dealt.add(String.valueOf(a.getUserObject()));
			}
			return dealt;
		});
	}
}
