/*
 * Keeps a stack of game screens for a single GinRummyGame and forwards calls to the platform
 * interfaces that game holds. initialize must run before any screen change or interface getter.
 * Without a game, push and change do nothing and the two null-checking getters return null, while
 * the other getters dereference the game directly. Screens leave the stack and are disposed on
 * change, pop and dispose, whereas pushing keeps the previous screen alive beneath the new one.
 */
package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.Screen;
import com.lordalin.ginrummy.GinRummyGame;
import com.lordalin.ginrummy.interfaces.IActivityRequestHandler;
import com.lordalin.ginrummy.interfaces.IBluetooth;
import com.lordalin.ginrummy.interfaces.IFacebook;
import com.lordalin.ginrummy.interfaces.IGooglePlayServices;
import com.lordalin.ginrummy.interfaces.IJsonParser;
import com.lordalin.ginrummy.interfaces.ILanguagesManager;
import com.lordalin.ginrummy.interfaces.IPlatformUtils;
import com.lordalin.ginrummy.screens.MenuScreen;

import java.util.Stack;

/**
 * Manager for screen and interactions between different interfaces (Facebook, Google Play, etc).
 * Uses the GinRummyGame instance to fetch other instances
 */
public class ScreenManager {
	
	private static ScreenManager instance;
	private Stack<Screen> mScreens;
	private GinRummyGame mGame;
	public boolean resumeFromInterAd;

	
	/**
	 * Get an instance of this class
	 * @return
	 */
	public static ScreenManager getInstance()
	{
		if(instance == null)
		{
			instance = new ScreenManager();
		}
		
		return instance;
	}
	
	public ScreenManager()
	{
		mScreens = new Stack<Screen>();
	}
	
	/**
	 * @param pGame
	 */
	public void initialize(GinRummyGame pGame)
	{
		mGame = pGame;
	}
	
	/**
	 * @param pScreen
	 */
	public void pushScreen(Screen pScreen) 
	{
		if(mGame != null)
		{
			mScreens.push(pScreen);
			// The previous screen stays on the stack undisposed so popScreen can return to it.
			mGame.setScreen(pScreen);
	        ScreenManager.getPlatformUtils().trackPageView(pScreen.getClass().getSimpleName());
		}
	}
	
	/**
	 * Replace the bottom screen of the stack with a new menu screen
	 */
	public void updateFirstScreen() 
	{
		// Expects a non-empty stack, since Stack.firstElement throws NoSuchElementException when
		// empty. The new MenuScreen is only stored at the bottom, not shown, and the old bottom
		// screen is disposed.
		Screen firstScreen = mScreens.firstElement();
		if(firstScreen != null)
		{
			mScreens.remove(firstScreen);
			mScreens.add(0, new MenuScreen());
			firstScreen.dispose();
		}
	}
	
	/**
	 * @param pScreen
	 */
	public void changeScreen(Screen pScreen) 
	{
		if(mGame != null)
		{
			Screen prevScreen  = null;
			if(!mScreens.empty()){
				prevScreen  = mScreens.pop();
			}
			// The old top is disposed only after the new screen is set, so the game has already
			// switched away from it.
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);
			if(prevScreen != null){
				prevScreen.dispose();
			}
	        ScreenManager.getPlatformUtils().trackPageView(pScreen.getClass().getSimpleName());
		}
	}

    /**
     * Look at the screen on top of the stack
     * @return
     */
    public Screen peekScreen()
    {
        return mScreens.peek();
    }
    
    public void popScreen() 
	{
		Screen prevScreen  = null;
		// The bottom screen is never popped, so with one screen or none this method does nothing.
		if(mScreens.size() > 1){
			prevScreen  = mScreens.pop();
		}
		if(prevScreen != null){
			mGame.setScreen(mScreens.peek());
			ScreenManager.getPlatformUtils().trackPageView(mScreens.peek().getClass().getSimpleName());
		}

		if(prevScreen != null)
		{
			prevScreen.dispose();
		}
	}

	public void dispose() 
	{
		while(!mScreens.empty())
		{
			Screen screen = mScreens.pop();
			screen.dispose();
		}
		// Clearing the singleton makes the next getInstance build a fresh, uninitialized manager.
		instance = null;
	}
	
	public GinRummyGame getGame()
	{
		return this.mGame;
	}

    public static IPlatformUtils getPlatformUtils()
    {
    	return getInstance().mGame == null ? null : getInstance().mGame.platformUtils;
    }
	
    public static ILanguagesManager getLanguagesManager()
    {
    	return getInstance().mGame.languagesManager;
    }
    
    public static IJsonParser getJsonParser()
    {
    	return getInstance().mGame == null ? null : getInstance().mGame.jsonParser;
    }

    public static IFacebook getFacebook()
    {
    	return getInstance().mGame.facebookInterface;
    }

	public static IGooglePlayServices getGooglePlayServices()
	{
		return getInstance().mGame.googlePlay;
	}

	public static IActivityRequestHandler getHandler()
	{
		return getInstance().mGame.getHandler();
	}

	public boolean showInterAds()
	{
        // Set before the ad is requested, whatever the handler then reports.
        resumeFromInterAd = true;
		return getInstance().mGame.getHandler().showInterAds();
	}
	
   public void loadAds()
   {
		getInstance().mGame.getHandler().loadAds();
   }
   
    public static IBluetooth getBluetooth()
    {
    	return getInstance().mGame.bluetoothInterface;
    }

}
