package com.lordalin.ginrummy;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.GameplayScreen;
import com.lordalin.ginrummy.screens.MenuScreen;
import com.lordalin.ginrummy.screens.MultiplayerLobbyScreen;
import com.lordalin.ginrummy.screens.MultiplayerMenuScreen;
import com.lordalin.ginrummy.stubs.GameServer;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import redis.clients.jedis.JedisPooled;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Runs the game once per JVM as the desktop start creates it, on libGDX's headless backend (with a
 * mocked GL, as headless has none), against the game server stand-in on Redis (-Dredis.port, 6379).
 * Every call that touches the game runs on the game's thread.
 */
public class GameTestSupport {

	public static GinRummyGame game;
	public static int serverPort;
	/** The stand-in's Redis, through which the tests play the other players. */
	public static final JedisPooled redis = new JedisPooled("localhost", Integer.getInteger("redis.port", 6379));
	private static Thread gameThread;
	private static Application headless;
	/** Requests sent through Gdx.net whose listener has not returned yet. */
	private static final AtomicInteger requests = new AtomicInteger();

	public static synchronized void startGame() throws Exception {
		if (game != null) {
			return;
		}
		serverPort = GameServer.start(0, "localhost", Integer.getInteger("redis.port", 6379)).getAddress().getPort();
		Gdx.gl = Gdx.gl20 = mockGl();
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// Preferences are relative to the home folder: a fresh folder in target/ makes a first launch.
		Path prefs = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "prefs");
		config.preferencesDirectory = Path.of(System.getProperty("user.home")).relativize(prefs).toString();
		game = DesktopLauncher.createGame("http://127.0.0.1:" + serverPort);
		new HeadlessApplication(game, config);
		Net net = Gdx.net;
		Gdx.net = answering(Net.class, net, "sendHttpRequest", a -> {
			Net.HttpResponseListener listener = (Net.HttpResponseListener) a[1];
			requests.incrementAndGet();
			// A listener that throws is told failed() after its handleHttpResponse: the request ends once.
			AtomicBoolean ended = new AtomicBoolean();
			net.sendHttpRequest((Net.HttpRequest) a[0], new Net.HttpResponseListener() {
				public void handleHttpResponse(Net.HttpResponse response) {
					try {
						listener.handleHttpResponse(response);
					} finally {
						if (ended.compareAndSet(false, true)) requests.decrementAndGet();
					}
				}

				public void failed(Throwable t) {
					try {
						listener.failed(t);
					} finally {
						if (ended.compareAndSet(false, true)) requests.decrementAndGet();
					}
				}

				public void cancelled() {
					try {
						listener.cancelled();
					} finally {
						if (ended.compareAndSet(false, true)) requests.decrementAndGet();
					}
				}
			});
			return null;
		});
		waitFor(() -> game.getScreen() instanceof MenuScreen);
		// The headless MockInput drops the processor that the screens set, so stages() and key() found
		// nothing: this input keeps it, and the menu is shown again to set it.
		onGame(() -> {
			gameThread = Thread.currentThread();
			Gdx.input = new MockInput() {
				InputProcessor kept;

				@Override
				public void setInputProcessor(InputProcessor processor) {
					kept = processor;
				}

				@Override
				public InputProcessor getInputProcessor() {
					return kept;
				}
			};
			game.setScreen(game.getScreen());
		});
	}

	private static GL20 mockGl() {
		GL20 gl = mock(GL20.class);
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		when(gl.glGenBuffer()).thenReturn(1);
		when(gl.glGenTexture()).thenReturn(1);
		doAnswer(invocation -> ((IntBuffer) invocation.getArgument(2)).put(0, 1)).when(gl)
				.glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any(IntBuffer.class));
		doAnswer(invocation -> ((IntBuffer) invocation.getArgument(2)).put(0, 1)).when(gl)
				.glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any(IntBuffer.class));
		return gl;
	}

	/** Runs the call on the game's thread (at once when already on it) and hands back its result. */
	public static <T> T onGame(Callable<T> call) {
		if (Thread.currentThread() == gameThread) {
			try {
				return call.call();
			} catch (RuntimeException | Error e) {
				throw e;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		CompletableFuture<T> result = new CompletableFuture<T>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void onGame(Runnable run) {
		onGame(() -> {
			run.run();
			return null;
		});
	}

	/**
	 * Asks on the game's thread, once a frame, until the call gives something other than null or false,
	 * and hands that back. Not to be called from the game's thread, which would wait for no frame.
	 */
	public static <T> T until(Callable<T> call) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			T value = onGame(call);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the game");
			}
		}
	}

	/**
	 * Waits until every request sent so far has been answered and its callback has returned, so that a reply
	 * to an earlier screen (the menu's profile sync saves whatever profile is local then) lands before the test
	 * switches the local profile.
	 */
	public static void settle() {
		waitFor(() -> requests.get() == 0);
	}

	/** Waits, frame by frame, until the condition holds on the game's thread. */
	public static void waitFor(Callable<Boolean> condition) {
		until(condition);
	}

	public static Screen screen() {
		return onGame(() -> game.getScreen());
	}

	/** The stages that take the input now, top first. */
	public static List<Stage> stages() {
		List<Stage> stages = new ArrayList<Stage>();
		InputProcessor processor = Gdx.input.getInputProcessor();
		if (processor instanceof InputMultiplexer) {
			for (InputProcessor p : ((InputMultiplexer) processor).getProcessors()) {
				if (p instanceof Stage) {
					stages.add((Stage) p);
				}
			}
		} else if (processor instanceof Stage) {
			stages.add((Stage) processor);
		}
		return stages;
	}

	/** The first visible actor on the input stages that matches. */
	public static Actor find(Predicate<Actor> match) {
		return onGame(() -> {
			for (Stage stage : stages()) {
				Actor found = search(stage.getRoot(), match);
				if (found != null) {
					return found;
				}
			}
			return null;
		});
	}

	/** The first visible actor in the group (or the actor itself) that matches. */
	public static Actor find(Actor group, Predicate<Actor> match) {
		return onGame(() -> search(group, match));
	}

	private static Actor search(Actor actor, Predicate<Actor> match) {
		if (!actor.isVisible()) {
			return null;
		}
		if (match.test(actor)) {
			return actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Actor found = search(child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible actor of that name. */
	public static Actor named(String name) {
		return find(a -> name.equals(a.getName()));
	}

	/** The text button, or else the label, that shows the text, in any case (the screens upper-case many). */
	public static Actor shown(String text) {
		return onGame(() -> {
			Actor button = find(a -> a instanceof TextButton && text.equalsIgnoreCase(((TextButton) a).getText().toString()));
			return button != null ? button : find(a -> a instanceof Label && text.equalsIgnoreCase(((Label) a).getText().toString()));
		});
	}

	/** As shown(), for the string of key filled with the arguments. */
	public static Actor text(String key, Object... args) {
		return shown(onGame(() -> args.length == 0 ? Tools.getString(key) : Tools.getString(key, args)));
	}

	/** The image, or the button, drawn from the atlas region (image buttons keep it in style.imageUp). */
	public static Actor region(String name) {
		return find(a -> a instanceof Image && name.equals(regionName(((Image) a).getDrawable()))
				|| a instanceof ImageButton && (name.equals(regionName(((Button) a).getStyle().up))
						|| name.equals(regionName(((ImageButton) a).getStyle().imageUp))));
	}

	/** The name of the atlas region that the drawable shows, or null. */
	public static String regionName(Drawable drawable) {
		return drawable instanceof TextureRegionDrawable && ((TextureRegionDrawable) drawable).getRegion() instanceof AtlasRegion
				? ((AtlasRegion) ((TextureRegionDrawable) drawable).getRegion()).name : null;
	}

	/** The children of the visible group of that name, or -1 when none shows. */
	public static int count(String group) {
		Actor actor = named(group);
		return actor == null ? -1 : ((Group) actor).getChildren().size;
	}

	/** A tap in the middle of the actor, as the stage hands it on. */
	public static void click(Actor actor) {
		if (actor == null) {
			throw new AssertionError("Nothing to click");
		}
		onGame(() -> {
			for (InputEvent.Type type : new InputEvent.Type[] {InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
				InputEvent event = new InputEvent();
				event.setType(type);
				event.setStage(actor.getStage());
				Vector2 middle = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
				event.setStageX(middle.x);
				event.setStageY(middle.y);
				actor.fire(event);
			}
		});
	}

	/** A tap at the actor's middle, on whatever the stage hits there. */
	public static void tap(Actor actor) {
		click(onGame(() -> {
			Vector2 c = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
			return actor.getStage().hit(c.x, c.y, true);
		}));
	}

	/** Types the text into the field, key by key, after emptying it. */
	public static void type(Actor field, String text) {
		onGame(() -> {
			((TextField) field).setText("");
			field.getStage().setKeyboardFocus(field);
			for (char c : text.toCharArray()) {
				field.getStage().keyTyped(c);
			}
		});
	}

	/**
	 * Drags the card onto the target. The drag code turns the pointer into stage coordinates through the
	 * graphics size, which is 0 by 0 on the headless backend, so the card is picked up and let go through
	 * its own DragListener, and carried onto the target in between as drag() would.
	 */
	public static void drop(Actor card, Actor target) {
		onGame(() -> {
			DragListener listener = null;
			for (EventListener l : card.getListeners()) {
				if (l instanceof DragListener) {
					listener = (DragListener) l;
				}
			}
			InputEvent event = new InputEvent();
			event.setListenerActor(card);
			event.setStage(card.getStage());
			listener.dragStart(event, 0, 0, 0);
			Vector2 to = card.getParent().stageToLocalCoordinates(target.localToStageCoordinates(new Vector2()));
			card.setPosition(to.x, to.y);
			listener.dragStop(event, 0, 0, 0);
		});
	}

	/** A key pressed on the screen's input. */
	public static void key(int keycode) {
		onGame(() -> Gdx.input.getInputProcessor().keyDown(keycode));
	}

	/** Pops every screen above the menu. */
	public static void backToMenu() {
		onGame(() -> {
			while (!(game.getScreen() instanceof MenuScreen)) {
				ScreenManager.getInstance().popScreen();
			}
		});
	}

	/** Back to the menu, built anew as the splash builds it at launch. */
	public static void relaunch() {
		backToMenu();
		onGame(() -> ScreenManager.getInstance().changeScreen(new MenuScreen()));
	}

	/** Gdx.app reports Desktop, as the desktop start's backend does, not HeadlessDesktop; the menu is built anew. */
	public static void asDesktop() {
		asPlatform(Application.ApplicationType.Desktop);
	}

	/** Gdx.app reports the platform as that platform's backend does; the menu is built anew. */
	public static void asPlatform(Application.ApplicationType type) {
		onGame(() -> {
			headless = Gdx.app;
			Gdx.app = answering(Application.class, headless, "getType", a -> type);
		});
		relaunch();
	}

	/** Gives back the headless Gdx.app that asPlatform replaced; the menu is built anew. */
	public static void asHeadless() {
		onGame(() -> Gdx.app = headless);
		relaunch();
	}

	/** A stand-in for an interface: answers one method itself and hands every other call on to real. */
	@SuppressWarnings("unchecked")
	public static <T> T answering(Class<T> type, T real, String method, Function<Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			if (m.getName().equals(method)) {
				return answer.apply(args);
			}
			try {
				return m.invoke(real, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/** An e-mail address no other test uses. */
	public static String unique(String prefix) {
		return prefix + System.nanoTime() + "@test.example";
	}

	/**
	 * Signs a new player in through the game's own flow, Menu › PLAY › MULTIPLAYER › LoginModal › EMAIL, with
	 * a unique address, which the game gives the rating 1300/350/0.06; ends on the menu, hands back the address.
	 */
	public static String login() {
		String email = unique("player");
		backToMenu();
		settle();
		onGame(() -> Tools.savePreference("prefs_login_mode", LoginMode.LOGGED_OUT.toString()));
		click(named("button_play"));
		click(text("multiplayer"));
		click(until(() -> text("email")));
		type(until(() -> find(a -> a instanceof TextField)), email);
		click(text("ok"));
		waitFor(() -> game.getScreen() instanceof MultiplayerMenuScreen && email.equals(Profile.getProfile().emailId));
		backToMenu();
		return email;
	}

	/** Menu › PLAY › MULTIPLAYER, for a signed-in player. */
	public static void openMultiplayer() {
		click(named("button_play"));
		click(text("multiplayer"));
		waitFor(() -> game.getScreen() instanceof MultiplayerMenuScreen);
	}

	/** Menu › PLAY › MULTIPLAYER › LOBBY; waits for the lobby's first poll, which comes after it has emptied the inbox. */
	public static void openLobby() {
		String me = onGame(() -> Profile.getProfile().emailId);
		openMultiplayer();
		redis.del("playing_" + me);
		click(text("lobby"));
		waitFor(() -> game.getScreen() instanceof MultiplayerLobbyScreen && redis.exists("playing_" + me));
	}

	/** Leaves a match through its own exit button and confirmation. */
	public static void leaveMatch() {
		click(region("bt_abandon"));
		click(text("ok"));
		waitFor(() -> !(game.getScreen() instanceof GameplayScreen));
	}

	/** A second player's profile on the server, as that player's client stores it at login. */
	public static Profile opponent(String name) {
		Profile p = new Profile();
		p.name = name + System.nanoTime() % 100000;
		p.emailId = unique(name.toLowerCase());
		p.lang = "en";
		p.gender = "MALE";
		p.avatar = "avatar_m-1";
		p.facebookId = "";
		p.singleLevel = 1;
		p.singleAchievements = "";
		p.multiplayerGlicko = 1300;
		p.multiplayerDeviation = 350;
		p.multiplayerVolatility = 0.06;
		p.toHundred = true;
		redis.hset("profile", p.emailId, p.getJson());
		redis.zadd("ranking", 1300, p.emailId);
		return p;
	}

	/** Puts the message in the player's queue, as the other client's sendMessage does. */
	public static void send(String to, WebData message) {
		redis.rpush("queue_" + to, message.getJson());
	}

	/** A message from the other client, stamped with its sender. */
	public static void send(String to, MessageType type, String value, String data, String from) {
		WebData message = JSONUtils.getObject(type, value);
		message.data = data;
		message.from = from;
		send(to, message);
	}

	/** A lobby message as MultiplayerLobbyScreen.sendMessage builds it. */
	public static void lobby(Profile from, String to, GameStatus status) {
		WebData w = JSONUtils.getObject(MessageType.LOBBY, status.toString());
		w.data = from.getJson();
		send(to, w);
	}

	/**
	 * The dealer's side of the deal (GameplayScreen.dealMultiplayerCards): each hand ("SUIT_RANK,...")
	 * labelled from the receiver's side, then the first discard.
	 */
	public static void deal(String to, String userCards, String opponentCards, String discard) {
		WebData user = JSONUtils.getObject(MessageType.CARDS, "[" + userCards + "]");
		user.player = "user";
		WebData opp = JSONUtils.getObject(MessageType.CARDS, "[" + opponentCards + "]");
		opp.player = "opponent";
		send(to, user);
		send(to, opp);
		send(to, JSONUtils.getObjectData(MessageType.DISCARDED_CARD, discard));
	}

	/** The next message in the player's queue, as that player's client pops it. */
	public static WebData next(String email) {
		return next(email, null, null);
	}

	/** The next message of the type and value (null: any) in the player's queue; those before it are dropped. */
	public static WebData next(String email, MessageType type, String value) {
		return until(() -> {
			String json = redis.lpop("queue_" + email);
			WebData m = json == null ? null : WebData.toWebData(json);
			return m != null && (type == null || type.toString().equals(m.type)) && (value == null || value.equals(m.value)) ? m : null;
		});
	}
}
