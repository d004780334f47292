package com.lordalin.ginrummy;

import com.badlogic.gdx.scenes.scene2d.ui.Button;

import static com.lordalin.ginrummy.GameTestSupport.*;

/**
 * The other device of the Bluetooth match test: a second game in its own JVM, as the desktop start makes
 * it, that opens Menu › PLAY › BLUETOOTH, makes itself visible, plays once linked and prints its first
 * discard. It ends when its input closes.
 */
public class BluetoothPeer {

	public static void main(String[] args) {
		try {
			startGame();
			asDesktop();
			click(text("play"));
			click(text("bluetooth"));
			click(until(() -> enabled("make_visible")));
			System.out.println("PEER VISIBLE");
			click(until(() -> enabled("play")));
			waitFor(MatchJobsTest::dealt);
			System.out.println("PEER DISCARD " + MatchJobsTest.discard());
			System.in.read();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(0);
	}

	/** The button of that name, once it can be pressed. */
	static Button enabled(String name) {
		Button button = (Button) named(name);
		return button != null && !button.isDisabled() ? button : null;
	}
}
