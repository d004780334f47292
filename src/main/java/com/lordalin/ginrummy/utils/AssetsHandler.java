/*
 * Queues and looks up the game's libGDX assets through one AssetManager and keeps a string-keyed
 * cache for arbitrary image objects. loadGenericAssets only enqueues texture atlases, fonts and
 * sounds; they become usable once the manager has finished loading them. It also replaces
 * imagesCache with an empty map, which drops earlier entries. Atlas and font paths include
 * Tools.getDefFolder(), so that value must match between loading and lookup. getInstance lazily
 * creates the shared handler, and clear disposes and drops it.
 */
package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;

public class AssetsHandler {
	/**
	 * Set by getInstance on first use and reset to null by clear, after which the next getInstance
	 * builds a new handler with a fresh AssetManager.
	 */
	public static AssetsHandler instance;
    public AssetManager assetManager;
    
    /**
     * Null until loadGenericAssets or putImage runs; getImage and areRegLoaded read it without a
     * null check, so one of those must come first.
     */
    public Map<String, Object> imagesCache;
    public Map<String, BitmapFont> fontsCache;
    
    private BitmapFontLoader.BitmapFontParameter mFontParam;
    
    public static AssetsHandler getInstance() {
          if (instance == null)
                  instance = new AssetsHandler();

          return instance;
    }
    
    public AssetsHandler () {
    	assetManager = new AssetManager();
    }
    
    public void loadGenericAssets () {
		imagesCache = new HashMap<String, Object>();

		// Each atlas path is "gfx/" plus the folder plus the file name; load only queues it, and
		// get fails until loading finishes.
		assetManager.load("gfx/" + Tools.getDefFolder() + "commons.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "cards_diamonds.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "cards_clubs.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "cards_spades.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "cards_hearts.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "gameplay.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "gameplay_bases.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "modals.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "modals_body.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "menu.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "lobby.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "ranking.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "backgrounds-1.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "backgrounds-2.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "gameplay_backgrounds-1.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "gameplay_backgrounds-2.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "chat.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "levels.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "loading.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "profile.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "profile_base.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "card_flip.atlas", TextureAtlas.class);
		// Queues maps_1.atlas through maps_7.atlas.
		for (int i=1 ; i<=7 ; i++) {
			assetManager.load("gfx/" + Tools.getDefFolder() + "maps_" + i + ".atlas", TextureAtlas.class);
		}
		assetManager.load("gfx/" + Tools.getDefFolder() + "icons_map.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "avatars.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "chat_global.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "modals_generic.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "achievements_modal.atlas", TextureAtlas.class);
		assetManager.load("gfx/" + Tools.getDefFolder() + "achievements_icons.atlas", TextureAtlas.class);
		
		// All seven fonts share these parameters, and the Linear min and mag filters smooth text
		// when it is scaled.
		mFontParam = new BitmapFontLoader.BitmapFontParameter();
		mFontParam.minFilter = Texture.TextureFilter.Linear;
		mFontParam.magFilter = Texture.TextureFilter.Linear;
		
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank_chat.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank_huge.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank_bold.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank_bold_54.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank_shadow.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/" + Tools.getDefFolder() + "burbank_small.fnt", BitmapFont.class, mFontParam);
		
		// Sound paths have no folder segment, so every screen size uses the same files.
		assetManager.load("sfx/card_joker.mp3", Sound.class);
		assetManager.load("sfx/menu_click.mp3", Sound.class);
		assetManager.load("sfx/generic_click.mp3", Sound.class);
		assetManager.load("sfx/message_sent.mp3", Sound.class);
		assetManager.load("sfx/message_received.mp3", Sound.class);
		assetManager.load("sfx/beep.mp3", Sound.class);
		assetManager.load("sfx/card_regular.mp3", Sound.class);
		assetManager.load("sfx/card_special.mp3", Sound.class);
		assetManager.load("sfx/dialog.mp3", Sound.class);
		assetManager.load("sfx/disconnected.mp3", Sound.class);
		assetManager.load("sfx/end_of_time.mp3", Sound.class);
		assetManager.load("sfx/match_lose.mp3", Sound.class);
		assetManager.load("sfx/match_win.mp3", Sound.class);
		assetManager.load("sfx/request_match.mp3", Sound.class);
		assetManager.load("sfx/card_spades.mp3", Sound.class);
		assetManager.load("sfx/card_diamonds.mp3", Sound.class);
		assetManager.load("sfx/card_clubs.mp3", Sound.class);
		assetManager.load("sfx/card_hearts.mp3", Sound.class);
		assetManager.load("sfx/tic_tac.mp3", Sound.class);
		assetManager.load("sfx/achievement_alert_1.mp3", Sound.class);
		assetManager.load("sfx/achievement_completed.mp3", Sound.class);
		assetManager.load("sfx/back.mp3", Sound.class);
		assetManager.load("sfx/bomb.mp3", Sound.class);
		assetManager.load("sfx/bridge.mp3", Sound.class);
		assetManager.load("sfx/present.mp3", Sound.class);
		assetManager.load("sfx/question.mp3", Sound.class);
		assetManager.load("sfx/two.mp3", Sound.class);
		assetManager.load("sfx/scroll.mp3", Sound.class);
    }

	public BitmapFont findBitmapFont (String name) {
    	// The name comes without folder or extension: "burbank_bold" becomes "fnt/" + folder +
    	// "burbank_bold.fnt"; AssetManager.get throws if that font is not loaded.
    	return assetManager.get("fnt/" + Tools.getDefFolder() + name + ".fnt");
	}
    
    public boolean areCardsLoaded() {
    	final String cards = "gfx/" + Tools.getDefFolder() + "cards_";
    	// All four suit atlases must be loaded; if any one is still queued, the result is false.
    	return (assetManager.isLoaded(cards + "diamonds.atlas") && assetManager.isLoaded(cards + "clubs.atlas")
    			&& assetManager.isLoaded(cards + "spades.atlas") && assetManager.isLoaded(cards + "hearts.atlas"));
    }
    
    public Object getImage (String key) {
    	// Gives null both for a missing key and for a key stored with a null value.
    	if (imagesCache.containsKey(key)) {
    		return imagesCache.get(key);
    	} else {
    		return null;
    	}
    }
    
    public void putImage (String key, Object object) {
    	if (imagesCache == null) {
    		imagesCache = new HashMap<String, Object>();
    	}
    	imagesCache.put(key, object);
    }
    
    public boolean areRegLoaded() {
    	// True once putImage has stored a non-null object under "region_atlas".
    	return (imagesCache.get("region_atlas") != null);
    }
    
    public AtlasRegion findRegion (String pKeyRegion) {
        // Scans every loaded asset, skips those that are not atlases, and returns the first region
        // with the name. If atlases share a region name, the manager's asset-name order decides
        // which wins; the result is null when none has it.
        final Array<String> assetNames = assetManager.getAssetNames();
        AtlasRegion region = null;
        
	    for (String assetName : assetNames) {
	          if (assetManager.getAssetType(assetName) != TextureAtlas.class) {
	                  continue;
	          }
	
	          TextureAtlas textureAtlas = assetManager.get(assetName, TextureAtlas.class);
	
	          region = textureAtlas.findRegion(pKeyRegion);
	
	          if (region != null) {
	                  return region;
	          }
	    }
	    
	    return region;
    }
    
    /**
     * Same scan, but it collects every region with the name and returns the first non-empty array;
     * it returns null rather than an empty array when nothing matches.
     */
    public Array<AtlasRegion> findRegions (String pKeyRegion) {
        final Array<String> assetNames = assetManager.getAssetNames();
        Array<AtlasRegion> region = null;
        
	    for (String assetName : assetNames) {
	          if (assetManager.getAssetType(assetName) != TextureAtlas.class) {
	                  continue;
	          }
	
	          TextureAtlas textureAtlas = assetManager.get(assetName, TextureAtlas.class);
	
	          region = textureAtlas.findRegions(pKeyRegion);
	
	          if (region.size > 0) {
	                  return region;
	          }
	    }
	    
	    return null;
    }
    
    public void dispose () {
    	// Frees every managed asset but keeps the manager and the singleton reference, unlike
    	// clear.
    	assetManager.dispose();
    }
    
    public void clear () {
    	// Disposes the manager (every asset and its loader thread), then drops both the manager and
    	// the singleton, so this handler must not be used afterwards.
    	getInstance().assetManager.dispose();
    	assetManager = null;
    	instance = null;
    }
}
