/*
 * Calls the game makes to its host for banner and interstitial ads, the like button, and the ad
 * height.
 */
package com.lordalin.ginrummy.interfaces;

public interface IActivityRequestHandler {
	void showAds(boolean show);

	void alphaLikeButton(float alpha);

	void showLikeButton();
	
	void removeAds();
	
	void hideLikeButton();
	
	void loadAds();
	
	void loadInterstitial();
	
	boolean showInterAds();

	public int getAdHeight();
}
