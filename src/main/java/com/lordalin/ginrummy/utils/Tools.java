/*
 * Gathers the game's static helpers: screen-density and viewport setup, reusable stage
 * decorations, name and text checks, persisted preferences, profile creation, presence lists and
 * friend-match messages sent through JedisService, and remote avatar loading. setGameDefinition
 * chooses usedDensity and the BASELINE size, and getScreenPixels, getDefFolder, getViewport and
 * the ad-height helpers all read that shared state, so it should run before them. latency is
 * written asynchronously by updateLatency and read by hasConnection. Every preference helper uses
 * the single "PREFS_GINRUMMY" store, which getLoginMode, hasPurchased and createNewProfile also
 * read or write. A friend match flows from showFriendRequestModal through sendMessage to
 * startGameplay, which pushes the gameplay screen on the render thread.
 */
package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.lordalin.ginrummy.enums.ConnectionMode;
import com.lordalin.ginrummy.enums.Emoticon;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.Gender;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.enums.MapIcon;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.Provider;
import com.lordalin.ginrummy.interfaces.IPlatformUtils;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.MapLevel;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.BaseScreen;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.screens.modals.AchievementModal;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.services.JedisService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tools {
	/**
	 * Round-trip time in milliseconds of the last ping measured by updateLatency; it starts at 0,
	 * so hasConnection reports true until a measurement arrives, and a failed ping stores
	 * Integer.MAX_VALUE.
	 */
	public static long latency = 0;

	/**
	 * Virtual world width handed to getViewport; setGameDefinition overwrites both baseline values
	 * as 900 and 600 scaled by usedDensity.
	 */
	public static float BASELINE_WIDTH = 900.f;
	public static float BASELINE_HEIGHT = 600.f;

	/**
	 * Density multiplier chosen by setGameDefinition; getScreenPixels compares it with == against
	 * the three constants below, so it must only ever be assigned one of them exactly.
	 */
	public static float usedDensity = 2;

	public static float LOWDEF_DENSITY = 0.5f;
	public static float MEDDEF_DENSITY = 1f;
	public static float HIDEF_DENSITY = 2f;

	/**
	 * Length cap for single-word names in getShortLastName; cutName uses this value minus 2, i.e.
	 * 12 characters.
	 */
	public static final int MAX_NAME_CHARACTERS = 14;

	/**
	 * Lowercase fragments checked by isValidLanguage as plain substrings of the lowercased text,
	 * so a short entry also rejects any longer word that contains it; duplicate entries do no
	 * harm.
	 */
	public static final String[] INSULTS = {
		"culieao", "culieado" ,"culiar", "erecto", "puta", "concha", "pija", "cojer", "coger", "trola",
		"trolo", "puto", "puta","putito", "putita", "trolita", "coger", "cojo", "pijazo", "pijaso", 
		"pijita", "verga", "garcha", "vagina", "pelotudo", "vergazo", "forro", "conchudo", 
		"conchita", "idiota", "mierda", "pene", "culear", "anal", "pij", "pendejo", "pene", 
		"sorete", "pajero", "paja", "lesbiana", "homosexual", "sexo", "gay", "chota", "lesbi", "lesb", 
		"sexx", "sex", "sexxo", "caliente", "petera", "cogedor", "cogemos", "petero", "pij@", "pij-@", 
		"bisex", "bisexual", "conch@", "pijudo", "larga", "gruesa", "pndja", "lesviana", "japi", "cola", 
		"chupas", "chupa", "lesv", "sex", "pendja", "hot", "queres", "chupo", "chupa", "chupar", "whatsapp", 
		"verg@", "verg", "peteame", "cojemos", "chat", "verg", "tedoy", "te.doy", "te..doy", "culo", "s.e.x", 
		"grande", "tengo", "paji", "xxx", "tort", "amante", "leche", "veinte", "veintiuno", "pendej", "dura", 
		"venosa", "veintidos", "veintitres", "veinticuatro", "veinticinco", "veintiseis", "veintisiete", 
		"veintiocho", "veintinueve", "cinco", "cuatro", "seis", "diecisiete", "dieciocho", "diecinueve",
		"tocar", "tocandome", "tocando", "tocamos", "tocás", "tocas", "veinti", "venti", "casado", "mujer",
		"busca", "pajea", "pete", "ponerla", "semen", "pito", "pdjas", "pndjas", "pndejas", "pedejas", "tngo"
	};

	public static boolean isLandscape(final IPlatformUtils pUtils) {
		// The argument is ignored and the result is always true, so every isLandscape() branch in
		// this class (addDarkHeader, addBaseBackground) takes its landscape path.
		return true;
	}

	public static boolean isTablet(final IPlatformUtils pUtils) {
		return pUtils.isTablet();
	}

	/**
	 * Must run after Gdx.graphics is available and before any layout helper. Traces for a phone:
	 * height 400 gives LOWDEF 0.5, height 720 gives MEDDEF 1, height 1080 gives HIDEF 2.
	 */
	public static void setGameDefinition() {
		if(Gdx.graphics.getHeight() < BASE_LOW_HEIGHT && !isDesktop()) {
			LogUtil.i("Using LOWDEF Density");
			usedDensity = LOWDEF_DENSITY;
		} else if(Gdx.graphics.getHeight() < BASE_HEIGHT && !isDesktop() || isHtml5()) {
			usedDensity = MEDDEF_DENSITY;
			LogUtil.i("Using MEDIUM Density");
		} else {
			LogUtil.i("Using HIDEF Density");
			usedDensity = HIDEF_DENSITY;
		}
		// Desktop always ends at MEDDEF whatever branch ran above, overriding the HIDEF branch
		// that desktop would otherwise fall into.
		if(isDesktop()) {
			usedDensity = MEDDEF_DENSITY;
		}

		// Width uses BASE_HEIGHT (900), giving a 3:2 world: density 2 gives 1800x1200, 1 gives
		// 900x600 and 0.5 gives 450x300.
		BASELINE_WIDTH = BASE_HEIGHT * usedDensity;
		BASELINE_HEIGHT = 600.f * usedDensity;
	}

	public static boolean isMediumSize() {
		// Compares raw screen width in pixels, independent of usedDensity.
		return Gdx.graphics.getWidth() <= 480;
	}

	public static boolean isIPad() {
		// Treats an iOS device as a tablet only when it is at least 1024 px wide and its aspect
		// ratio is below 1.5 (see keepAspectRatio), e.g. 1024x768 gives 1.33 and qualifies.
		return isIOS() && Gdx.graphics.getWidth() >= 1024 && !keepAspectRatio();
	}

	public static boolean isLandscape() {
		return isLandscape(ScreenManager.getPlatformUtils());
	}

	public static boolean isTablet() {
		return isTablet(ScreenManager.getPlatformUtils());
	}

	public static float getBaseY() {
		// Vertical offset that keeps content above the ad banner when ads are shown, zero
		// otherwise.
		return showAds() ? getAdsHeight() : 0;
	}

	public static boolean isBiggerBase() {
		// Compares the current screen width against BASE_HEIGHT (900) in pixels.
		return Gdx.graphics.getWidth() > BASE_HEIGHT;
	}

	public static float getBaseExtraY() {
		// 110 plus 25 design pixels scaled by density: 135 at HIDEF, 67.5 at MEDDEF, 33.75 at
		// LOWDEF.
		return showAds() ? getScreenPixels(110f) + getScreenPixels(25f) : 0;
	}

	/**
	 * Sizes in this code are authored for HIDEF; this divides by 2 at MEDDEF and by 4 at LOWDEF,
	 * e.g. 110 becomes 55 at MEDDEF and 27.5 at LOWDEF, and any other density leaves the value
	 * unchanged.
	 */
	public static float getScreenPixels(final float pixels) {
		float actualPixels = pixels;
		if(usedDensity == MEDDEF_DENSITY) {
			actualPixels = pixels / 2f;
		} else if(usedDensity == LOWDEF_DENSITY) {
			actualPixels = pixels / 4f;
		}
		return actualPixels;
	}

	public static boolean isHighDensity() {
		return usedDensity == HIDEF_DENSITY;
	}

	public static boolean isMedDensity() {
		return usedDensity == MEDDEF_DENSITY;
	}

	public static boolean isLowDensity() {
		return usedDensity == LOWDEF_DENSITY;
	}

	/**
	 * Asset sub-folder for the current density; any value other than HIDEF or MEDDEF falls to
	 * "lowdef/".
	 */
	public static String getDefFolder() {
		return usedDensity == HIDEF_DENSITY ? "hidef/" :
			usedDensity == MEDDEF_DENSITY ? "meddef/" : "lowdef/";
	}

	/**
	 * A first word of exactly two characters is skipped in favour of the second word, e.g. "ab cd"
	 * gives "cd" while "abc de" gives "abc". A null name throws inside the try and is returned
	 * unchanged as null.
	 */
	public static String getFirstName(String name) {
		try {
			String[] split = name.split(" ");
			if(split[0].length() == 2) {
				name = Tools.getLastName(name);
			} else {
				name = split[0]; } } catch(Exception e){}
		return name;
	}

	/**
	 * Returns the second space-separated word, not the final one: "ab cd ef" gives "cd". A single
	 * word or a null name is returned unchanged.
	 */
	public static String getLastName(String name) {
		try {
			String[] split = name.split(" ");
			if(split.length > 1) {
				name = split[1]; } } catch(Exception e){}
		return name;
	}

	public static String getAppType() {
		return Gdx.app.getType().toString();
	}

	public static boolean isAndroid() {
		return Application.ApplicationType.Android.equals(Gdx.app.getType());
	}

	public static boolean isIOS() {
		return Application.ApplicationType.iOS.equals(Gdx.app.getType());
	}

	public static boolean isHtml5() {
		return Application.ApplicationType.WebGL.equals(Gdx.app.getType());
	}

	/**
	 * Keeps the first word and the uppercase initial of the final word, e.g. "ab cd ef" gives "ab
	 * E."; a single word longer than 14 characters is cut to 14, and an empty name returns "".
	 */
	public static String getShortLastName(final String name) {
		final String[] split = name.split(" ");
		String n = split[0];
		if(split.length > 1) {
			n = split[0] + " " + split[split.length - 1].substring(0, 1).toUpperCase() + ".";
		} else if(split[0].length() > MAX_NAME_CHARACTERS) {
			n = split[0].substring(0, MAX_NAME_CHARACTERS); }
		return n;
	}

	public static String getEmailPrefix(final String name) {
		// Returns the text before the first "@"; with no "@" the whole string comes back, and "@x"
		// yields "".
		final String[] split = name.split("@");
		return split[0];
	}

	public static String cutName(final String name) {
		// Names longer than 12 characters are cut to their first 12; shorter ones are returned as
		// is.
		if(name.length() > MAX_NAME_CHARACTERS-2) {
			return name.substring(0, MAX_NAME_CHARACTERS-2);
		} else {
			return name; }
	}

	public static boolean isEmptyString(final String value) {
		// Treats the literal strings "null" and "error" as empty as well as null and ""; unlike
		// isValidString it does not treat "[]" as empty.
		return value == null || "null".equals(value) || "".equals(value) || "error".equals(value);
	}

	/**
	 * Swaps each index with a random index anywhere in the list, reordering it in place; an empty
	 * or single-element list is left as is.
	 */
	public static void shuffle(final List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			Collections.swap(list, i, MathUtils.random.nextInt(list.size()));
		}
	}

	public static boolean isDesktop() {
		return Application.ApplicationType.Desktop.equals(Gdx.app.getType());
	}

	/**
	 * Builds a header group from two copies of the text: a darker copy offset 5 screen pixels
	 * right and down acts as a drop shadow, and it is added before the white label so it draws
	 * behind it.
	 */
	public static Group addHeader(final Stage mStage, final String header) {
		final BitmapFont bmpFontHeader = AssetsHandler.getInstance().findBitmapFont("burbank_huge");
		final float scale = 1.2f;
		final Label.LabelStyle labelStyleHeader = new Label.LabelStyle(bmpFontHeader, Color.WHITE);
		final Label labelHeader = new Label(header, labelStyleHeader);
		labelHeader.setScale(scale);
		labelHeader.setTouchable(Touchable.disabled);
		labelHeader.setName("label_header");

		final Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), 
				new Color(6f/255f, 60f/255f, 62f/255f, 1f));

		final Label mLabelStrokeTitle = new Label(header, lblStyle);
		mLabelStrokeTitle.setScale(scale);
		// labelHeader still sits at 0,0 here, so the shadow's position is just the offset itself
		// inside the group.
		mLabelStrokeTitle.setPosition(labelHeader.getX() + Tools.getScreenPixels(5f), labelHeader.getY() - Tools.getScreenPixels(5f));
		mLabelStrokeTitle.setTouchable(Touchable.disabled);

		final Group g = new Group();
		g.setName("label_header");
		g.setWidth(labelHeader.getWidth());
		// The extra 60 screen pixels of height reserve space below the text inside the group's
		// bounds.
		g.setHeight(labelHeader.getHeight() + getScreenPixels(60f));
		g.addActor(mLabelStrokeTitle);
		g.addActor(labelHeader);
		g.setTouchable(Touchable.disabled);
		// Centres the group horizontally and places the label's top 30 screen pixels below the
		// stage top; the group is also added to the stage and returned so callers can adjust or
		// remove it.
		g.setPosition(mStage.getWidth()/2 - labelHeader.getWidth()/2, 
				mStage.getHeight() - labelHeader.getHeight() - getScreenPixels(30f));

		mStage.addActor(g);

		return g;
	}

	/**
	 * Lays out a title with mirrored ornaments on both sides, a top bar and a trim image under it;
	 * actors go straight on the stage, and the add order at the end sets the draw order.
	 */
	public static void addDarkHeader(final Stage mStage, final String header) {
		final BitmapFont bmpFontHeader = AssetsHandler.getInstance().findBitmapFont("menu_font_large");
		final Label.LabelStyle labelStyleHeader = new Label.LabelStyle(bmpFontHeader, Color.WHITE);
		final Label labelHeader = new Label(header, labelStyleHeader);
		labelHeader.setPosition(mStage.getWidth()/2 - labelHeader.getWidth()/2, 
				mStage.getHeight() - labelHeader.getHeight() - Tools.getScreenPixels(30f));

		final Image firulet = new Image(AssetsHandler.getInstance().findRegion("firulet"));
		final TextureRegion tr = new TextureRegion(AssetsHandler.getInstance().findRegion("firulet"));
		// Flipping a copy of the region horizontally gives the mirrored ornament for the left side
		// without a second asset.
		tr.flip(true, false);
		final Image firuletRight = new Image(tr);

		// The flipped ornament sits 30 screen pixels left of the title and the plain one 30 to its
		// right, both raised 15 screen pixels.
		firuletRight.setPosition(labelHeader.getX() - firulet.getWidth() - getScreenPixels(30f), labelHeader.getY() + getScreenPixels(15f));
		firulet.setPosition(labelHeader.getX() + labelHeader.getWidth() + getScreenPixels(30f), labelHeader.getY() + getScreenPixels(15f));

		final Image bottomBar = new Image(AssetsHandler.getInstance().findRegion("bottom_bar"));
		bottomBar.setName("bottom_bar");
		String guardaRegionName = "guarda";
		float scale = 1f;
		// Since isLandscape() is always true, the bar is doubled in width and the long trim region
		// is used.
		if(isLandscape()) {
			scale = 2f;
			guardaRegionName = "guarda_long";
		}
		bottomBar.setScaleX(scale);
		// Centring must use the scaled width because setScaleX does not change getWidth(): a
		// 400-wide bar at scale 2 starts 400 left of centre.
		bottomBar.setPosition(mStage.getWidth()/2 - ((bottomBar.getWidth())*scale)/2, mStage.getHeight() - bottomBar.getHeight());

		final Image guardaImage = new Image(AssetsHandler.getInstance().findRegion(guardaRegionName));
		// The trim's top overlaps the bar's bottom by 35 screen pixels.
		guardaImage.setPosition(mStage.getWidth()/2 - guardaImage.getWidth()/2, bottomBar.getY() - guardaImage.getHeight() + getScreenPixels(35f));
		guardaImage.setName("guarda");

		if(!isHighDensity()) {
			// At MEDDEF and LOWDEF the title is nudged left and down by 7.5 design pixels (3.75 or
			// 1.875 real) after its initial centring.
			labelHeader.setY(labelHeader.getY() - (getScreenPixels(7.5f)));
			labelHeader.setX(labelHeader.getX() - (getScreenPixels(7.5f))); }

		guardaImage.setTouchable(Touchable.disabled);
		labelHeader.setTouchable(Touchable.disabled);
		firuletRight.setTouchable(Touchable.disabled);
		firulet.setTouchable(Touchable.disabled);
		bottomBar.setTouchable(Touchable.disabled);

		mStage.addActor(bottomBar);
		mStage.addActor(labelHeader);
		mStage.addActor(firulet);
		mStage.addActor(firuletRight);
		mStage.addActor(guardaImage);
	}

	/**
	 * Covers the stage with the base background, tiling two copies side by side in landscape; the
	 * copy is added first so the original draws on top of it.
	 */
	public static void addBaseBackground(final Stage pStage) {
		final Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("background_base"));
		bkgImage.setPosition(pStage.getWidth()/2 - bkgImage.getWidth()/2, pStage.getHeight()/2 - bkgImage.getHeight()/2);
		bkgImage.setTouchable(Touchable.disabled);

		bkgImage.setName("background_base");

		if(isLandscape()) {
			bkgImage.setPosition(0, 0);
			final Image bkgImageTwo = new Image(AssetsHandler.getInstance().findRegion("background_base"));
			// The second copy starts 60 screen pixels before the first one ends so the seam is
			// hidden under the overlap.
			bkgImageTwo.setPosition(bkgImage.getWidth() - getScreenPixels(60f), 0);
			bkgImageTwo.setTouchable(Touchable.disabled);
			pStage.addActor(bkgImageTwo);
		}

		pStage.addActor(bkgImage);
	}

	/**
	 * Places the back button 20 screen pixels from the right edge and 10 from the bottom; a click
	 * plays the menu sound and then pops the current screen.
	 */
	public static ImageButton addBackButton(final Stage stage) {
		ImageButton backButton;
		backButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back_button")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back_button_over")));
		backButton.padBottom(getScreenPixels(15f));
		backButton.setName("back_button");
		backButton.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				Tools.playMenuClick();
				ScreenManager.getInstance().popScreen();
			}
		});
		backButton.setPosition(stage.getWidth() - backButton.getWidth() - Tools.getScreenPixels(20f), Tools.getScreenPixels(10f));
		stage.addActor(backButton);
		return backButton;
	}

	public static boolean isDefaultAvatar(final String avatar) {
		// Only the first male and first female avatars count as defaults.
		return "avatar_m-1".equals(avatar) || "avatar_w-1".equals(avatar);
	}

	public static String getNoName() {
		// MathUtils.random(10) includes both ends, so keys run from "def_name_0" to "def_name_10".
		final int rnd = MathUtils.random(10);
		final String key = "def_name_" + rnd;
		final String value = ScreenManager.getLanguagesManager().getString(key);
		return value;
	}

	public static int getNumberFromPercentage(final int percentage) {
		// Maps a percentage to 0 to 5 in 20-point steps: 0 gives 0, 1 to 20 give 1, 45 gives 3, 81
		// and above give 5; negative values fall into the first step and give 1.
		return percentage == 0 ? 0 : percentage <= 20 ? 1 : percentage <= 40 ? 2 : percentage <= 60 ? 3 : percentage <= 80 ? 4 : 5;
	}

	//SOUNDS
	public static void playMenuClick() {
		SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/menu_click.mp3", Sound.class));
	}

	public static void playGenericClick() {
		SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/generic_click.mp3", Sound.class));
	}

	public static void playPopupDilaog() {
		SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/dialog.mp3", Sound.class));
	}

	public static boolean hasInternetConnection() {
		// Bluetooth play does not depend on the Redis round trip, so it bypasses the latency
		// check.
		return ConnectionMode.BLUETOOTH.equals(LocalCache.connectionMode) ? true : Tools.hasConnection();
	}

	public static boolean hasConnection() {
		// Connected while the last measured round trip is below 7 seconds; the Integer.MAX_VALUE
		// written on ping failure always fails this test.
		return Tools.latency < 7000L;
	}

	/**
	 * Asynchronous: latency changes only when the ping callback fires, so hasConnection keeps the
	 * previous value until then. The start time is captured before the request so the difference
	 * covers the full round trip.
	 */
	public static void updateLatency() {
		final long timestamp = System.currentTimeMillis();
		JedisService.ping(new Callback<String>() {
			@Override
			public void onCallback(final String pCallbackValue) {
				if(pCallbackValue == null) {
					Tools.latency = Integer.MAX_VALUE;
				} else {
					final long t = System.currentTimeMillis();
					Tools.latency = t - timestamp;
				}
			}
		});
	}

	/**
	 * Values above 10000 become thousands rounded to one decimal with a "k" suffix: 12345 gives
	 * 12.345, rint(123.45)=123, 12.3, "12.3k". Exactly 10000 stays "10000", and math.rint rounds
	 * halves to the even neighbour.
	 */
	public static String getSimplifiedPoints(final int n) {
		String str = String.valueOf(n);
		if(n > 10000) {
			double f = n / 1000d;
			str = (Math.rint(f * 10) / 10d ) + "k";
		}
		return str;
	}

	/**
	 * Picks a random key from prefix0 to prefix30; when the lookup returns the key unchanged it is
	 * taken as untranslated and another key is drawn recursively until one resolves.
	 */
	public static String getLieMessage(final String prefix) {
		final int rnd = MathUtils.random(30);
		final String key = prefix + rnd;
		String value = ScreenManager.getLanguagesManager().getString(key);
		if(key.equals(value)) {
			value = getLieMessage(prefix); }
		return value;
	}

	public static String getGameplayMusicName() {
		// MathUtils.random(2) yields 0, 1 or 2, each selecting one track name.
		final int random = MathUtils.random(2);
		LogUtil.i("Random for gameplay music: " + random);
		return random == 0 ? "gaucho" : random == 1 ? "generic" : random == 2 ? "saloon" : "gaucho";
	}

	/**
	 * Returns the lowercase hex MD5 of the text, or null if hashing throws. ISO-8859-1 encodes one
	 * byte per char, so passing text.length() as the byte count covers the whole encoded array.
	 */
	public static String MD5(final String text) {
		MessageDigest md;
		String s = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			s = convertToHex(md.digest());
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first, e.g. 0x3F gives "3f" and 0x0A
	 * gives "0a". The do-while body runs exactly twice per byte: first the high nibble, then the
	 * low nibble reassigned at its end.
	 */
	public static String convertToHex(final byte[] data) { 
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			// The mask after >>> discards the sign bits that a negative byte carries after
			// widening to int.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10))); 
				halfbyte = data[i] & 0x0F; 
			} while(two_halfs++ < 1); 
		} 
		return buf.toString(); 
	} 

	/**
	 * The purchase flag is stored as the MD5 hex of a fixed string; if hashing fails the stored
	 * value is compared with the plain string instead. A full-version build counts as purchased
	 * regardless, and any exception leaves the result false.
	 */
	public static boolean hasPurchased() {
		boolean hasPurchased = false;
		try {
			final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
			final String hash = Tools.MD5("1912");
			final String prefsHash = prefs.getString("prefs_purchased", "");
			hasPurchased = hash == null ? prefsHash.equals("1912") : prefsHash.equals(hash);
			LogUtil.i("Pref boolean value for hasPurchased: " + hasPurchased);
			hasPurchased = hasPurchased || Configuration.isFullVersion;
		} catch (Exception e) {}
		return hasPurchased;
	}

	public static void forceLeaveConnectedList() {
	}

	/**
	 * Like getShortLastName but appends a trailing space after the initial and cuts a single word
	 * at 15 characters instead of 14.
	 */
	public static String getShortName(final String name) {
		final String[] split = name.split(" ");
		String n = split[0];
		if(split.length > 1) {
			n = split[0] + " " + split[split.length - 1].substring(0, 1).toUpperCase() + ". ";
		} else if(split[0].length() > 15) {
			n = split[0].substring(0, 15); }
		return n;
	}

	/**
	 * Returns an empty string when the input is not valid Base64; the bytes are decoded with the
	 * platform default charset.
	 */
	public static String decode(final String value) {
		String s = "";
		try {
			final byte[] bytes = Base64.decode(value);
			s = new String(bytes);
		} catch (final Base64DecoderException e) {}
		return s;
	}

	/**
	 * Encodes the default-charset bytes of the value; any failure, including a null value, yields
	 * an empty string.
	 */
	public static String encode(final String value) {
		String s = "";
		try {
			s = Base64.encode(value.getBytes());
		} catch (final Exception e) {}
		return s;
	}

	/**
	 * Ad banner height in pixels chosen by screen height in dp buckets. Example at density 2 with
	 * a 1000 px screen: the 400 dp threshold is 800 px and the 720 dp threshold 1440 px, so the
	 * middle bucket gives 100 + 20 = 120 px before the tablet and iOS additions.
	 */
	public static float getAdsHeight() {
		float height;
		final int screenHeight = Gdx.graphics.getHeight();
		if (screenHeight <= Tools.dipToPixel(400))
			height = Tools.dipToPixel(32);
		else if (screenHeight <= Tools.dipToPixel(720)) {
			height = Tools.dipToPixel(50);
			LogUtil.i("height 1: " + height);
			height += Tools.dipToPixel(10);
		} else {
			height = Tools.dipToPixel(90);
		}
		// Small tablets and non-iPad iOS devices get extra room, given in design pixels and scaled
		// by density.
		if(isTablet() && screenHeight <= 600) {
			height += getScreenPixels(50f);
		}
		if(isIOS() && !isIPad()) {
			height += getScreenPixels(45f);
		}
		LogUtil.i("Ad height: " + height);
		return height;
	}

	public static float dipToPixel(final float dip) {
		// Converts density-independent units to pixels using the platform's reported density
		// factor.
		return dip * Gdx.graphics.getDensity();
	}

	public static boolean keepAspectRatio() {
		// Divides the longer side by the shorter so the ratio does not depend on orientation:
		// 1920x1080 gives 1.78 (true) and 1024x768 gives 1.33 (false).
		final float val = Gdx.graphics.getWidth() > Gdx.graphics.getHeight() ? (float)Gdx.graphics.getWidth()/(float)Gdx.graphics.getHeight() : 
			(float)Gdx.graphics.getHeight()/(float)Gdx.graphics.getWidth();
		return val >= 1.5;
	}

	/**
	 * Builds a vertical-only scroll style from two nine-patches with 3 px and 5 px borders; no
	 * horizontal scroll drawables are set.
	 */
	public static ScrollPane.ScrollPaneStyle getScrollPane() {
		final ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
		final NinePatch nPatch = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y")), 
				3, 3, 3, 3);
		final NinePatch nPatchKnob = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y_knob-2")), 
				5, 5, 5, 5);
		style.vScroll = new NinePatchDrawable(nPatch);
		style.vScrollKnob = new NinePatchDrawable(nPatchKnob);
		return style;
	}

	public static String getString(final String pText) {
		return ScreenManager.getLanguagesManager().getString(pText);
	}

	public static String getString(final String pText, final Object...params) {
		return ScreenManager.getLanguagesManager().getString(pText, params);
	}

	public static int getTodayAsInt() {
		int date = 0;
		return date;
	}

	public static boolean isValidString(final String value) {
		// Also rejects "[]", which isEmptyString does not, along with null, "", "null" and
		// "error".
		return value != null && !"".equals(value) && !"null".equals(value) && !"[]".equals(value) && !"error".equals(value);
	}

	public static boolean isValidEmailAddress(final String email) {
		final Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		final Matcher m = p.matcher(email);
		return m.matches();
	} 

	public static byte[] base64_url_decode(final String input) throws Exception{
		// Maps the URL-safe alphabet ('-' and '_') back to the standard '+' and '/' before handing
		// the text to Base64.decode.
		return Base64.decode(input.replace('-', '+').replace('_', '/'));
	}

	/**
	 * Verifies with a 3600 value for max_age and returns null on any failure, including a bad
	 * signature, malformed input or a missing token.
	 */
	public static String parse_signed_request(final String input, final String secret) {
		String s = "";
		try {
			s = parse_signed_request(input, secret , 3600);
		} catch (Exception e) {
			s = null;
		}
		return s;
	}

	public static String parse_signed_request(final String input, final String secret, final int max_age) throws Exception {

		// Input has the form signature.payload; splitting with limit 2 keeps any later dots inside
		// the payload part.
		final String encoded_envelope = input.split("[.]", 2)[1];
		final Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		// The HMAC-SHA256 of the still-encoded payload text must equal the decoded signature;
		// MessageDigest.isEqual compares the arrays in time independent of where they differ.
		if(!MessageDigest.isEqual(mac.doFinal(encoded_envelope.getBytes("UTF-8")), base64_url_decode(input.split("[.]", 2)[0]))) {
			throw new Exception("Signed request has a wrong signature"); }
		final String decoded = new String(base64_url_decode(encoded_envelope));
		final JsonReader reader = new JsonReader();
		// The payload is decoded as JSON and only its "oauth_token" member is returned; a missing
		// member throws, which the two-argument overload turns into null.
		final String authToken = reader.parse(decoded).getString("oauth_token").toString();
		return authToken;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static boolean isSingleplayer(final Mode mode) {
		return Mode.SINGLEPLAYER.equals(mode);
	}

	public static boolean isExhibition(final Mode mode) {
		return Mode.EXHIBITION.equals(mode);
	}

	public static boolean isMultiplayer(final Mode mode) {
		return Mode.MULTIPLAYER.equals(mode);
	}

	public static Preferences getPreferences() {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		return prefs;
	}

	public static boolean isLoggedIn() {
		final LoginMode loginMode = getLoginMode();
		// Any stored mode other than EMPTY or LOGGED_OUT counts as logged in.
		return loginMode != null && !LoginMode.EMPTY.equals(loginMode) && !LoginMode.LOGGED_OUT.equals(loginMode);
	}

	public static boolean isRedis(final Mode mode) {
		// Redis or Bluetooth applies only to multiplayer; the connection mode shared in LocalCache
		// decides which.
		return isMultiplayer(mode) && (ConnectionMode.REDIS.equals(LocalCache.connectionMode));
	}

	public static boolean isBluetooth(final Mode mode) {
		return isMultiplayer(mode) && (ConnectionMode.BLUETOOTH.equals(LocalCache.connectionMode));
	}

	public static LoginMode getLoginMode() {
		// A missing key defaults to LOGGED_OUT and an empty stored string maps to LOGGED_OUT; any
		// other unknown name makes Enum.valueOf throw IllegalArgumentException.
		final String mode = getPreferences().getString("prefs_login_mode", LoginMode.LOGGED_OUT.toString());
		return "".equals(mode) ? LoginMode.LOGGED_OUT : LoginMode.valueOf(mode);
	}

	/**
	 * Copies each top-level member of the JSON object into the profile as a key and string value
	 * through Profile.updateField; parse or update failures are logged and the remaining members
	 * are skipped.
	 */
	public static void updateLocalInfo(final String pJsonData) {
		LogUtil.i("&&&&&&&&&&&&&&** updateLocalInfo called **&&&&&&&&&&&&&&&&&&&");
		LogUtil.i("Data to update is: " + pJsonData);
		try {
			final JsonReader json = new JsonReader();
			final JsonValue jsonValue = json.parse(pJsonData);
			final Iterator<JsonValue> iterator = jsonValue.iterator();
			while(iterator.hasNext()) {
				final JsonValue v = iterator.next();
				final String value = v.asString();
				final String key = v.name();
				Profile.updateField(key, value);
			}
			LogUtil.i("Update success!");
		} catch (Exception e) {
			LogUtil.i("updateLocalInfo failed.");
			LogUtil.e(e);
		}
	}

	/**
	 * Expects a flat JSON object whose "data_type" member ("int", "string" or "boolean") sets the
	 * type used to write every other member into preferences.
	 */
	public static void updatePrefs(final String pJsonData) {
		LogUtil.i("******* updatePrefs called *******");
		LogUtil.i("Data to update is: " + pJsonData);
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		try {
			final JsonReader json = new JsonReader();
			final JsonValue jsonValue = json.parse(pJsonData);
			Iterator<JsonValue> iterator = jsonValue.iterator();
			String dataType = "";
			// First pass only finds the type, so "data_type" may appear anywhere in the object,
			// not only first.
			while(iterator.hasNext()) {
				final JsonValue v = iterator.next();
				final String key = v.name();
				final String value = v.asString();
				if("data_type".equals(key)) {
					dataType = value;
				}
			}
			// Second pass writes the values; an unrecognised type writes nothing, and a
			// non-numeric value under "int" throws before flush, so this call then persists none
			// of the values.
			iterator = jsonValue.iterator();
			while(iterator.hasNext()) {
				final JsonValue v = iterator.next();
				final String key = v.name();
				final String value = v.asString();
				if(!"data_type".equals(key)) {
					if("int".equals(dataType)) {
						prefs.putInteger(key, Integer.valueOf(value));
					} else if("string".equals(dataType)) {
						prefs.putString(key, value);
					} else if("boolean".equals(dataType)) {
						prefs.putBoolean(key, Boolean.valueOf(value)); }
				}
			}
			prefs.flush();
		} catch (final Exception e) {
			LogUtil.e(e);
		}
	}

	public static void addToConnectedList() {
		final Profile p = Profile.getProfile();
		// Skipped when there is no profile, the user is logged out, or the email is still the
		// placeholder set by createNewProfile; the member is the email and the score the current
		// time.
		if(p != null && !LoginMode.LOGGED_OUT.equals(getLoginMode()) && !"default@app.example".equals(p.emailId)) {
			JedisService.zadd("new_connected", System.currentTimeMillis(), Profile.getProfile().emailId, new Callback<String>() {
				@Override
				public void onCallback(final String pCallbackValue) {
					LogUtil.i("addToConnectedList(): " + pCallbackValue);
				}
			});
		}
	}

	public static boolean isUserGuest() {
		final Profile prof = Profile.getProfile();
		// Guests are recognised only by the substring "guest" in the email id.
		return prof == null ? false : (prof.emailId.contains("guest"));
	}

	public static void leaveConnectedList() {
		final Profile p = Profile.getProfile();
		// Same guard as addToConnectedList; removes the email from both the "new_connected" and
		// "playing" lists, the second without a callback.
		if(p != null && !LoginMode.LOGGED_OUT.equals(getLoginMode()) && !"default@app.example".equals(p.emailId)) {
			JedisService.zrem("new_connected", p.emailId, new Callback<String>() {
				@Override
				public void onCallback(final String pCallbackValue) {
					LogUtil.i("leaveConnectedList(): " + pCallbackValue);
				}
			});
			JedisService.zrem("playing", p.emailId, null); }
	}

	public static void leavePlayingList() {
	}

	public static void addToPlayingList() {
	}

	/**
	 * Builds a local profile with placeholder email, random default name, male default avatar and
	 * level 1, records LOGGED_OUT as the login mode, then saves locally; any exception returns
	 * null instead of a partly built profile.
	 */
	public static Profile createNewProfile() {
		Profile p = null;
		try {
			LogUtil.i("Create a new profile.");
			p = new Profile();
			p.creationDate = System.currentTimeMillis();
			p.lastLogin = System.currentTimeMillis();
			p.emailId = "default@app.example";
			p.name = Tools.getNoName();
			p.facebookId = "";
			p.version = ScreenManager.getPlatformUtils().getVersionCode();
			p.gender = Gender.MALE.toString();
			p.lang = getDefaultLanguage();
			p.avatar = "avatar_m-1";
			p.singleAchievements = "";
			p.singleLevel = 1;
			p.singleTotalPlayed = 0;
			p.singleTotalWon = 0;
			p.toHundred = true;
			final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
			prefs.putString("prefs_login_mode", LoginMode.LOGGED_OUT.toString());
			prefs.flush();
			p.saveLocal();
			LogUtil.i("New rofile saved!");
			LogUtil.i("Profile is: " + Profile.getProfile());
		} catch (Exception e) {
			p = null;
			LogUtil.i("Error: createNewProfile");
			LogUtil.e(e);	
		}
		return p;
	}

	private static String getDefaultLanguage() {
		// Only Spanish is kept from the device locale; every other language becomes "en".
		String lang = Locale.getDefault().getLanguage();
		if(!"es".equals(lang)) {
			lang = "en"; }
		return lang;
	}

	public static TextureRegion getAvatarRegion(final Profile pProfile) {
		return AssetsHandler.getInstance().findRegion(pProfile.getAvatar());
	}

	/**
	 * Shows a remote image in pImage, reusing the cached drawable for this id when present. On a
	 * cache miss the download is asynchronous, and the callback posts to the render thread because
	 * texture creation and actor changes need the GL thread.
	 */
	public static void loadFacebookImageFromURL(final String id, final String url, final Image pImage, final ObjectMap<String, TextureRegionDrawable> imagesCache) {
		try {
			if(url != null && !"".equals(url)) {
				TextureRegionDrawable tr = null;
				if(imagesCache != null) {
					tr = imagesCache.get(id); }
				if(tr == null) {
					try {
						ScreenManager.getPlatformUtils().getSingleRemotePixmap(url, new Callback<Pixmap>() {
							@Override
							public void onCallback(final Pixmap pixmap) {
								Gdx.app.postRunnable(new Runnable() {	
									@Override
									public void run() {
										if(pixmap != null) {
											// Crops to 65% of the image's current size; the pixmap
											// is disposed only when cropping succeeds, and only
											// then is the drawable shown and cached.
											final TextureRegion tr = ImageUtils.getCroppedTextureRegion(pixmap, (int)(pImage.getWidth()*0.65f), (int)(pImage.getHeight()*0.65f));
											if(tr != null) {
												pixmap.dispose();
												final TextureRegionDrawable trd = new TextureRegionDrawable(tr);
												pImage.setDrawable(trd);
												if(imagesCache != null) {
													imagesCache.put(id, trd); }
											}
										}
									}
								});
							}
						});
					} catch (final Exception e) {
						LogUtil.e(e);
					}
				} else {
					pImage.setDrawable(new TextureRegionDrawable(tr)); }
			}
		} catch (final Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Same flow as loadFacebookImageFromURL but builds the URL from the id through getFacebookUrl
	 * and uses getRemotePixmap; invalid ids per isValidString do nothing.
	 */
	public static void loadFacebookImage(final String facebookId, final Image pImage, final ObjectMap<String, TextureRegionDrawable> imagesCache) {
		if(isValidString(facebookId)) {
			TextureRegionDrawable tr = null;
			try {
				if(imagesCache != null) {
					tr = imagesCache.get(facebookId); }
				if(tr == null) {
					final String url = getFacebookUrl(facebookId);
					try {
						ScreenManager.getPlatformUtils().getRemotePixmap(
								url, new Callback<Pixmap>() {
							@Override
							public void onCallback(final Pixmap pPixmap) {
								LogUtil.i("Got to callback");
								Gdx.app.postRunnable(new Runnable() {	
									@Override
									public void run() {
										if(pPixmap != null) {
											final TextureRegion tr = ImageUtils.getCroppedTextureRegion(pPixmap, 
													(int)(pImage.getWidth()*0.65f), (int)(pImage.getHeight()*0.65f));
											if(tr != null) {
												pPixmap.dispose();
												final TextureRegionDrawable trd = new TextureRegionDrawable(tr);
												pImage.setDrawable(trd);
												if(imagesCache != null) {
													imagesCache.put(facebookId, trd); }
											}
										}
									}
								});
							}
						});
						LogUtil.i("loading facebook image.");
					} catch (final Exception e) {
						LogUtil.e(e);
					}
				} else {
					pImage.setDrawable(new TextureRegionDrawable(tr)); }
			} catch (final Exception e) {
				LogUtil.e(e);
			}
		}
	}

	public static void loadFixedSizeFacebookImage(final Profile profile, final Image pImage, final ObjectMap<String, TextureRegionDrawable> imagesCache) {
		// More than 20 denounces hide the remote avatar and leave pImage unchanged.
		if(profile.denouncesAvatar > 20) {
			LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + profile.name);
		} else {
			final String facebookId = profile.facebookId;
			if(isValidString(facebookId)) {
				TextureRegionDrawable tr = null;
				try {
					if(imagesCache != null) {
						tr = imagesCache.get(facebookId); }
					if(tr == null) {
						final String url = getFacebookUrl(facebookId);
						try {
							ScreenManager.getPlatformUtils().getRemotePixmap(url, new Callback<Pixmap>() {
								@Override
								public void onCallback(final Pixmap pPixmap) {
									Gdx.app.postRunnable(new Runnable() {	
										@Override
										public void run() {
											if(pPixmap != null) {
												// Unlike the other loaders this crops to the image's
												// full current size rather than 65% of it.
												final TextureRegion tr = ImageUtils.getCroppedTextureRegion(pPixmap, (int)pImage.getWidth(), (int)pImage.getHeight());
												if(tr != null) {
													pPixmap.dispose();
													final TextureRegionDrawable trd = new TextureRegionDrawable(tr);
													pImage.setDrawable(trd);
													if(imagesCache != null) {
														imagesCache.put(facebookId, trd); }
												}
											}
										}
									});
								}
							});
						} catch (final Exception e) {
							LogUtil.e(e); }
					} else {
						pImage.setDrawable(new TextureRegionDrawable(tr));
					}
				} catch (final Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	/**
	 * Substitutes the id for "%s"; HTML5 fetches through the JedisService base URL while iOS,
	 * desktop and Android use the public graph endpoint directly.
	 */
	public static String getFacebookUrl(final String facebookId) {
		String url;
		if(isIOS() || isDesktop()) {
			url = "http://graph.facebook.com/%s/picture?type=large".replace("%s", facebookId);
		} else if(isHtml5()) {
			url = JedisService.getBaseUrl() + "/fb/%s/picture?type=large".replace("%s", facebookId);
		} else { //for android
			url = "http://graph.facebook.com/%s/picture?type=large".replace("%s", facebookId);
		}
		return url;
	}

	public static Viewport getViewport() {
		// Wide screens (ratio 1.5 or more) get an ExtendViewport that keeps proportions and grows
		// one axis; others get a StretchViewport that fills the screen, both over the current
		// baseline size.
		return keepAspectRatio() ? new ExtendViewport(BASELINE_WIDTH, BASELINE_HEIGHT) : new StretchViewport(BASELINE_WIDTH, BASELINE_HEIGHT);
	}

	/**
	 * Returns false as soon as the lowercased text contains any listed fragment, e.g. "Photo" is
	 * rejected because it contains "hot"; text with no match returns true.
	 */
	public static boolean isValidLanguage(final String text) {
		boolean valid = false;
		for(final String insult : INSULTS) {
			if(text.toLowerCase().contains(insult)) {
				return valid;
			}
		}
		valid = true;
		return valid;
	}

	public static boolean isValidNameNumber(final String text) {
		// True only when the text contains none of the ASCII digits 0 to 9.
		return !(text.contains("0") || text.contains("1") || text.contains("2") || text.contains("3") || text.contains("4") || 
				text.contains("5") || text.contains("6") || text.contains("7") || text.contains("8") || text.contains("9"));
	}

	public static String getStringAvatar(final Gender gender) {
		return Gender.FEMALE.equals(gender) ? "avatar_w-1" : "avatar_m-1";
	}

	/**
	 * Returns a new map of the 80 map levels keyed 1 to 80; each entry repeats its key as the
	 * level number with two integer values, and some carry a MapIcon.
	 */
	public static HashMap<Integer, MapLevel> getMapLevels() {
		final HashMap<Integer, MapLevel> levels = new HashMap<Integer, MapLevel>();
		levels.put(1, new MapLevel(1, 612, 280));
		levels.put(2, new MapLevel(2, 482, 372));
		levels.put(3, new MapLevel(3, 406, 505, MapIcon.QUESTION_BLUE));
		levels.put(4, new MapLevel(4, 384, 662));
		levels.put(5, new MapLevel(5, 415, 816, MapIcon.PRESENT_RED));
		levels.put(6, new MapLevel(6, 515, 948));
		levels.put(7, new MapLevel(7, 639, 1026, MapIcon.BRIDGE));
		levels.put(8, new MapLevel(8, 784, 1056, MapIcon.QUESTION_PURPLE));
		levels.put(9, new MapLevel(9, 934, 1040, MapIcon.PRESENT_BLUE));
		levels.put(10, new MapLevel(10, 1062, 988));
		levels.put(11, new MapLevel(11, 1144, 856, MapIcon.BRIDGE));
		levels.put(12, new MapLevel(12, 1144, 720, MapIcon.QUESTION_RED));
		levels.put(13, new MapLevel(13, 1132, 580, MapIcon.BOMB));
		levels.put(14, new MapLevel(14, 1206, 448));
		levels.put(15, new MapLevel(15, 1338, 364, MapIcon.PRESENT_PURPLE));
		levels.put(16, new MapLevel(16, 1494, 372, MapIcon.TWO_PURPLE));
		levels.put(17, new MapLevel(17, 1620, 452, MapIcon.BACK_BLUE));
		levels.put(18, new MapLevel(18, 1672, 576));
		levels.put(19, new MapLevel(19, 1715, 718, MapIcon.BACK_RED));
		levels.put(20, new MapLevel(20, 1760, 972));
		levels.put(21, new MapLevel(21, 2043, 917));
		levels.put(22, new MapLevel(22, 2159, 792, MapIcon.TWO_PURPLE));
		levels.put(23, new MapLevel(23, 2169, 648, MapIcon.PRESENT_RED));
		levels.put(24, new MapLevel(24, 2140, 514));
		levels.put(25, new MapLevel(25, 2212, 368, MapIcon.QUESTION_PURPLE));
		levels.put(26, new MapLevel(26, 2338, 276));
		levels.put(27, new MapLevel(27, 2504, 264, MapIcon.BRIDGE));
		levels.put(28, new MapLevel(28, 2638, 360, MapIcon.BOMB));
		levels.put(29, new MapLevel(29, 2712, 502, MapIcon.BOMB));
		levels.put(30, new MapLevel(30, 2730, 660, MapIcon.BOMB));
		levels.put(31, new MapLevel(31, 2753, 808, MapIcon.BRIDGE));
		levels.put(32, new MapLevel(32, 2842, 953));
		levels.put(33, new MapLevel(33, 3018, 1024, MapIcon.BACK_RED));
		levels.put(34, new MapLevel(34, 3210, 1028, MapIcon.TWO_ORANGE));
		levels.put(35, new MapLevel(35, 3380, 972));
		levels.put(36, new MapLevel(36, 3515, 855, MapIcon.PRESENT_YELLOW));
		levels.put(37, new MapLevel(37, 3562, 700, MapIcon.QUESTION_ORANGE));
		levels.put(38, new MapLevel(38, 3500, 558));
		levels.put(39, new MapLevel(39, 3338, 488));
		levels.put(40, new MapLevel(40, 3098, 388));
		levels.put(41, new MapLevel(41, 3290, 242));
		levels.put(42, new MapLevel(42, 3472, 208, MapIcon.PRESENT_BLUE));
		levels.put(43, new MapLevel(43, 3658, 220, MapIcon.BACK_BLUE));
		levels.put(44, new MapLevel(44, 3860, 260, MapIcon.QUESTION_BLUE));
		levels.put(45, new MapLevel(45, 4018, 366, MapIcon.BACK_RED));
		levels.put(46, new MapLevel(46, 4030, 564));
		levels.put(47, new MapLevel(47, 3909, 708));
		levels.put(48, new MapLevel(48, 3904, 920, MapIcon.BRIDGE));
		levels.put(49, new MapLevel(49, 4070, 1036, MapIcon.BOMB));
		levels.put(50, new MapLevel(50, 4290, 1084));
		levels.put(51, new MapLevel(51, 4512, 990, MapIcon.TWO_PURPLE));
		levels.put(52, new MapLevel(52, 4545, 805));
		levels.put(53, new MapLevel(53, 4510, 636, MapIcon.BRIDGE));
		levels.put(54, new MapLevel(54, 4551, 483));
		levels.put(55, new MapLevel(55, 4680, 366, MapIcon.BOMB));
		levels.put(56, new MapLevel(56, 4887, 396, MapIcon.PRESENT_PURPLE));
		levels.put(57, new MapLevel(57, 5010, 552, MapIcon.QUESTION_ORANGE));
		levels.put(58, new MapLevel(58, 5107, 728));
		levels.put(59, new MapLevel(59, 5312, 767, MapIcon.BOMB));
		levels.put(60, new MapLevel(60, 5560, 680));
		levels.put(61, new MapLevel(61, 5867, 680));
		levels.put(62, new MapLevel(62, 5922, 510, MapIcon.TWO_BLUE));
		levels.put(63, new MapLevel(63, 5890, 342));
		levels.put(64, new MapLevel(64, 6046, 230, MapIcon.PRESENT_RED));
		levels.put(65, new MapLevel(65, 6255, 240));
		levels.put(66, new MapLevel(66, 6420, 366, MapIcon.QUESTION_RED));
		levels.put(67, new MapLevel(67, 6382, 554, MapIcon.BOMB));
		levels.put(68, new MapLevel(68, 6274, 684, MapIcon.BOMB));
		levels.put(69, new MapLevel(69, 6185, 858, MapIcon.BACK_PURPLE));
		levels.put(70, new MapLevel(70, 6285, 1022));
		levels.put(71, new MapLevel(71, 6498, 1035, MapIcon.QUESTION_PURPLE));
		levels.put(72, new MapLevel(72, 6706, 960));
		levels.put(73, new MapLevel(73, 6830, 818, MapIcon.PRESENT_BLUE));
		levels.put(74, new MapLevel(74, 6870, 640));
		levels.put(75, new MapLevel(75, 6916, 480, MapIcon.BOMB));
		levels.put(76, new MapLevel(76, 7082, 390, MapIcon.BACK_BLUE));
		levels.put(77, new MapLevel(77, 7267, 424, MapIcon.BOMB));
		levels.put(78, new MapLevel(78, 7394, 572, MapIcon.BACK_RED));
		levels.put(79, new MapLevel(79, 7482, 784));
		levels.put(80, new MapLevel(80, 7756, 888));
		return levels;
	}

	/**
	 * True when the uppercased text names an Emoticon constant; no match, or null text, ends in
	 * the caught exception and false.
	 */
	public static boolean isEmoticon(final String text) {
		boolean isEmoticon = false;
		try {
			final String t = text.toUpperCase();
			Emoticon.valueOf(t);
			isEmoticon = true;
		} catch (final Exception e) {}
		return isEmoticon;
	}

	public static String getCPUAutomaticChatResponse() {
		String value;
		// MathUtils.random(100) spans 0 to 100, so 30 of 101 outcomes (about 29.7%) reply with an
		// emoticon and the rest with one of 41 text keys (0 to 40).
		if(MathUtils.random(100) < 30) {
			final Emoticon emoticon = Emoticon.getRandom();
			value = emoticon.toString();
		} else {
			final int rnd = MathUtils.random(40);
			final String key = "cpu_automatic_response_" + rnd;
			value = ScreenManager.getLanguagesManager().getString(key); }
		return value;
	}

	/**
	 * Each save reopens the shared store and flushes at once, so every call writes to disk.
	 */
	public static void savePreference(final String prefName, final String prefValue) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString(prefName, prefValue);
		prefs.flush();
	}

	public static void savePreference(final String prefName, final int prefValue) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putInteger(prefName, prefValue);
		prefs.flush();
	}

	public static void savePreference(final String prefName, final boolean prefValue) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putBoolean(prefName, prefValue);
		prefs.flush();
	}

	public static String getPreference(final String prefName) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		// A missing key returns libGDX's default for the type: "" here, false for
		// getPreferenceBool and 0 for getPreferenceInt.
		return prefs.getString(prefName);
	}

	public static boolean getPreferenceBool(final String prefName) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		return prefs.getBoolean(prefName);
	}

	public static int getPreferenceInt(final String prefName) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		return prefs.getInteger(prefName);
	}

	public static String getPreference(final String prefName, final String def) {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		return prefs.getString(prefName, def);
	}

	/**
	 * Puts the first half's right edge at the stage centre and starts the second half there, so
	 * the two images join at mid-screen.
	 */
	public static void addMenuBackground(final Stage pStage) {
		final Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("game_background-1"));
		final Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("game_background-2"));
		bkg1.setPosition(pStage.getWidth()/2 - bkg1.getWidth(), 0);
		bkg2.setPosition(bkg1.getRight(), 0);

		pStage.addActor(bkg1);
		pStage.addActor(bkg2);
	}

	public static void addGameplayBackground(final Stage pStage) {
		final Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("gameplay_background-1"));
		final Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("gameplay_background-2"));
		bkg1.setPosition(pStage.getWidth()/2 - bkg1.getWidth(), 0);
		bkg2.setPosition(bkg1.getRight(), 0);

		pStage.addActor(bkg1);
		pStage.addActor(bkg2);
	}

	public static boolean showAds() {
		// Ads show on Android or iOS until purchased, and always for the listed Android admin
		// accounts, even after purchase.
		return ((isAndroid() || isIOS()) && !hasPurchased()) || isAdminDeviceAccount();
	}

	public static boolean isAdminDeviceAccount() {
		// True only on Android when the profile's email is in the fixed admin set; false with no
		// profile or on any other platform.
		boolean yes = true;
		boolean result = false;
		if(Profile.getProfile() != null) {
			final boolean admin = ("dev.alpha@mail.example".equals(Profile.getProfile().emailId) ||
					"dev.alpha@social.example".equals(Profile.getProfile().emailId) ||
					"dev.beta@social.example".equals(Profile.getProfile().emailId) || 
					"dev.beta@mail.example".equals(Profile.getProfile().emailId) || 
					"dev.gamma@mail.example".equals(Profile.getProfile().emailId) ||
					"dev.gamma@social.example".equals(Profile.getProfile().emailId) ||
					"team.mobile@mail.example".equals(Profile.getProfile().emailId));
			result = admin && isAndroid() ? yes : false; }
		return result;
	}

	/**
	 * Two-stage lookup: the friend list from Facebook is cast to a list of User and passed to
	 * JedisService.getFacebookUsers, which delivers the final result to finalCallback.
	 */
	public static void getFacebookFriends(final Callback<Object> finalCallback) {
		final Callback<Object> callback = new Callback<Object>() {
			@Override
			public void onCallback(final Object pCallbackValue) {
				final ArrayList<User> allFbFriends = (ArrayList<User>) pCallbackValue;
				LogUtil.i("Fb Friends: " + allFbFriends);
				JedisService.getFacebookUsers(allFbFriends, finalCallback);
			}
		};
		ScreenManager.getFacebook().loadFriends(callback);
	}

	public static ArrayList<String> getAvatars(final String gender) {
		final ArrayList<String> avatars = new ArrayList<String>();
		// Builds 11 names numbered 1 to 11; any gender other than the MALE string, including null,
		// gets the "avatar_w-" set.
		for(int i = 1; i < 12; i++) {
			String name;
			if(Gender.MALE.toString().equals(gender)) {
				name = "avatar_m-" + i;
			} else {
				name = "avatar_w-" + i; }
			avatars.add(name);
		}
		return avatars;
	}

	public static boolean isGooglePlay() {
		return Provider.GOOGLE_PLAY.equals(Configuration.provider);
	}

	public static boolean isAmazon() {
		return Provider.AMAZON_APPSTORE.equals(Configuration.provider);
	}

	public static String removeSymbols(String name) {
		// Keeps only ASCII letters and Spanish accented vowels and ñ, e.g. "Ana 2!" becomes "Ana";
		// spaces are removed too.
		name = name.replaceAll("[^A-Za-záéíóúñÁÉÍÓÚÑ]","");
		return name;
	}

	public static boolean getDefaultJoker() {
		return isJokerAvailable();
	}

	public static boolean isJokerAvailable() {
		return true;
	}

	public static void checkAchievement(final Stage pStage) {
		// The pending achievement is cleared after showing it, so each one is shown only once.
		if(LocalCache.achievement != null) {
			final AchievementModal m = new AchievementModal(pStage);
			m.show(LocalCache.achievement);
			LocalCache.achievement = null;
		}
	}

	public static void removeSavedGame() {
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.remove("prefs_saved_game");
		prefs.flush();
	}

	/**
	 * Posted to the render thread because it changes music and pushes a screen. The connection
	 * mode is set to REDIS before the screen is built, and the opponent profile is wrapped in a
	 * CPU with the avatar cached under its email.
	 */
	public static void startGameplay(final Profile oppProfile, final boolean host) {
		Gdx.app.postRunnable(new Runnable() {	
			@Override
			public void run() {
				LogUtil.i("Starting game!!");
				SoundsPlayer.getInstance().pauseMenuMusic();
				LocalCache.connectionMode = ConnectionMode.REDIS;
				final User user = new User();
				user.avatarTextureRegion = LocalCache.imagesCache.get(oppProfile.emailId);
				user.profile = Profile.getProfile();
				final CPU opponent = new CPU();
				opponent.profile = oppProfile;
				ScreenManager.getInstance().pushScreen(new GameplayScreen(user, opponent, Mode.MULTIPLAYER, host, null));
			}
		});
	}

	/**
	 * Returns up to 48 comma-separated Facebook ids, in order when there are 48 or fewer; above 48
	 * each slot takes a random index, so ids can repeat. Example: three users with ids a, b, c
	 * give "a,b,c"; null or an empty list gives "".
	 */
	public static String getRandomFriendsAsString(final ArrayList<User> pUsers) {
		String ids = "";
		if(pUsers == null) {
			ids = ""; }
		else {
			final ArrayList<String> values = new ArrayList<String>();
			int limit;
			if(pUsers.size() > 48) {
				limit = 48; }
			else {
				limit = pUsers.size(); }
			for(int i = 0; i < limit; i++) {
				final int rnd;
				if(pUsers.size() > 48) {
					rnd = MathUtils.random(pUsers.size() - 1); }
				else {
					rnd = i; }
				final User user = pUsers.get(rnd);
				ids += user.facebookId + ",";
				values.add(user.facebookId);
			}
			if(!"".equals(ids)) {
				// Drops the trailing comma left by the loop.
				ids = ids.substring(0, ids.lastIndexOf(",")); } 
		}
		return ids;
	}

	public static void processFriendRequest(final String prof) {     
		try {
			LogUtil.i("Got to process friend request!!!");
			final Profile profile = Profile.toProfile(prof);
			// The top screen must be a BaseScreen; a cast failure or bad profile text is caught
			// and logged.
			final BaseScreen screen = (BaseScreen)ScreenManager.getInstance().peekScreen();
			screen.showFriendRequest(profile);
		} catch(final Exception e) {
			LogUtil.e(e);
		}
	}

	public static void processFriendCancelled(final String prof) {     
		try {
			LogUtil.i("Got to process friend cancellation!!!");
			final Profile profile = Profile.toProfile(prof);
			final BaseScreen screen = (BaseScreen)ScreenManager.getInstance().peekScreen();
			screen.cancelFriendRequest(profile);
		} catch(final Exception e) {
			LogUtil.e(e);
		}
	}

	public static void cancelFriendRequest(final Stage stage, final Profile profile) {
		// Only acts when the modal named by showFriendRequestModal is still on the stage: it hides
		// it and shows a notification with the opponent's first name.
		final Actor requestModal = stage.getRoot().findActor("friend_request_modal");
		if(requestModal != null) {
			requestModal.setVisible(false);
			final NotificationsBar bar = new NotificationsBar(stage);
			bar.setName("friends_notif");
			bar.show(Tools.getString("match_canceled", profile.getFirstName()), true);
		}
	}

	public static void showFriendRequestModal(final BaseScreen baseScreen, final Stage pStage, final Profile oppProfile) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				final Actor requestModal = pStage.getRoot().findActor("friend_request_modal");
				// Removing any previous request modal keeps at most one on the stage.
				if(requestModal != null) requestModal.remove();

				final GenericModal requestMatchModal = new GenericModal(pStage);
				requestMatchModal.disableClose();
				requestMatchModal.setName("friend_request_modal");
				// Accepting tells the opponent to start, then opens the match locally as the
				// non-host side.
				requestMatchModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(final Object pCallbackValue) {
						requestMatchModal.close();
						Tools.sendMessage(oppProfile, GameStatus.START_GAME);
						Tools.startGameplay(oppProfile, false);
					}
				};
				requestMatchModal.negativeCallback = new Callback<Object>() {
					@Override
					public void onCallback(final Object pCallbackValue) {
						Tools.sendMessage(oppProfile, GameStatus.REJECT_GAME);
						requestMatchModal.close();
					}
				};
				Tools.playPopupDilaog();
				// The body gets the opponent's first name and the target score, 100 when toHundred
				// is set and 200 otherwise.
				requestMatchModal.show(Tools.getString("modal_request_friend_match_title"), 
						Tools.getString("modal_request_friend_match_body", oppProfile.getFirstName(), oppProfile.toHundred ? 100 : 200), 
						Tools.getString("ok"), Tools.getString("reject"));
			}
		});
	}

	/**
	 * Sends a FRIENDS message carrying the status and the local profile JSON by appending it to
	 * the recipient's "queue_" list keyed by email; failures are only logged.
	 */
	public static void sendMessage(final Profile profile, final GameStatus status) {
		try {
			final WebData data = JSONUtils.getObject(MessageType.FRIENDS, status.toString());
			LogUtil.i("Sending message: " + data);
			LogUtil.i("TO: " + profile.emailId);
			data.data = Profile.getProfile().getJson();
			JedisService.rpush("queue_" + profile.emailId, data.getJson(), new Callback<String>() {
				@Override
				public void onCallback(final String pCallbackValue) {
					LogUtil.i("Message sent response: " + pCallbackValue);
				}
			});
		} catch(final Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * static final ints are compile-time constants, so their use in methods above this declaration
	 * still sees 900 and 450.
	 */
	public static final int BASE_HEIGHT = 900;
	public static final int BASE_LOW_HEIGHT = 450;
}
