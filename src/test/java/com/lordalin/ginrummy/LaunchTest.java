/*
 * Checks one launch on the shared harness: the menu opens with the asset queue empty, over a
 * hundred assets loaded and the cards ready.
 */
package com.lordalin.ginrummy;

import com.lordalin.ginrummy.screens.MenuScreen;
import com.lordalin.ginrummy.utils.AssetsHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest {

	@Test
	public void splashLoadsEveryQueuedFileAndOpensTheMenu() throws Exception {
		GameTestSupport.startGame();
		assertTrue(GameTestSupport.screen() instanceof MenuScreen);
		// Zero queued means every load finished before the menu showed.
		assertEquals(0, (int) GameTestSupport.onGame(() -> AssetsHandler.getInstance().assetManager.getQueuedAssets()));
		assertTrue(GameTestSupport.onGame(() -> AssetsHandler.getInstance().assetManager.getLoadedAssets()) > 100);
		assertTrue(GameTestSupport.onGame(() -> AssetsHandler.getInstance().areCardsLoaded()));
	}
}
