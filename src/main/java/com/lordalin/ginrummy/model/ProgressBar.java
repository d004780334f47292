/*
 * A horizontal progress bar built as a scene2d Group of four layered images: shadow, interior, a
 * nine-patch fill, and the frame drawn on top. Progress is shown by scaling the fill on X, where
 * full width equals group width divided by fill width, and the group is the frame width minus pX
 * on each side. increment and decrement animate that scale over pDuration seconds and then call
 * completeCallback, update sets a percentage at once, and cancelAction removes the last started
 * animation.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

public class ProgressBar
{
	private Image mBar, mEmptyBar;
	private Group mGroup;
	/**
	 * Called with null when either animation finishes; it may be left null.
	 */
	public Callback<Object> completeCallback;
	private boolean mIsShowing;
	/**
	 * Holds only the most recent animation sequence so cancelAction can remove it.
	 */
	private SequenceAction mSequenceAction;
	
	public ProgressBar(TextureAtlas.AtlasRegion pEmptyBar, TextureAtlas.AtlasRegion pBar, float pX)
	{
		mEmptyBar = new Image( pEmptyBar);
		Image mEmptyBarInterior = new Image( AssetsHandler.getInstance().findRegion("progress_bar_interior"));
		Image mEmptyBarShadow = new Image( AssetsHandler.getInstance().findRegion("progress_bar_shadow"));
		
		// One-pixel borders on each side keep the fill's edges sharp while its middle stretches
		// with the X scale.
		NinePatch ninePatchBbar = new NinePatch( pBar, 1, 1, 1, 1);
		
		mEmptyBarShadow.setPosition(0, -Tools.getScreenPixels(5));
		
		mEmptyBarInterior.setPosition(mEmptyBar.getWidth() / 2 - mEmptyBarInterior.getWidth() / 2, mEmptyBar.getHeight() / 2 - mEmptyBarInterior.getHeight() / 2 - Tools.getScreenPixels(2));
		
		mBar = new Image( new NinePatchDrawable(ninePatchBbar));
		mBar.setPosition( pX, Tools.getScreenPixels(8));
		mBar.setVisible(false);
		
		mGroup = new Group();
		mGroup.setWidth(mEmptyBar.getWidth() - pX * 2);
		mGroup.setHeight(mEmptyBar.getHeight());

		mGroup.addActor(mEmptyBarShadow);
		mGroup.addActor(mEmptyBarInterior);

		// The fill is added before the frame so the frame is drawn over it.
		mGroup.addActor(mBar);
		mGroup.addActor(mEmptyBar);
	}
	public void addToStage(Stage pStage)
	{
		pStage.addActor(mGroup);
	}
	public void addToGroup(Group pGroup)
	{
		pGroup.addActor(mGroup);
	}
	public void setPosition(float pX, float pY)
	{
		mGroup.setPosition(pX, pY);
	}
	public void setY(float pY)
	{
		mGroup.setY(pY);
	}
	public float getWidth()
	{
		return mEmptyBar.getWidth();
	}
	public float getHeight()
	{
		return mEmptyBar.getHeight();
	}
	public float getY()
	{
		return mGroup.getY();
	}
	public boolean hasActions()
	{
		return mBar.getActions().size > 0;
	}
	/**
	 * Starts the fill at full width and shrinks it to zero, then calls the callback and hides the
	 * fill.
	 */
	public void decrement(int pDuration)
	{
		mBar.setScaleX( mGroup.getWidth() / mBar.getWidth());
		mIsShowing = true;
		mGroup.setVisible(true);
		mBar.setVisible(true);
		
		Action action = Actions.scaleTo(0, mBar.getScaleY(), pDuration);
		Action completeAction = new Action()
		{
			@Override
			public boolean act(float pDelta)
			{
				if(completeCallback != null)
					completeCallback.onCallback(null);
				
				mBar.setVisible(false);
				
				return true;
			}
		};
		
		mSequenceAction = Actions.sequence(action, completeAction);
		mBar.addAction(mSequenceAction);
	}
	/**
	 * Grows the fill from zero to full width; unlike decrement, the fill stays visible when it
	 * finishes.
	 */
	public void increment(int pDuration)
	{
		mBar.setScaleX(0);
		mIsShowing = true;
		mGroup.setVisible(true);
		mBar.setVisible(true);
		
		Action action = Actions.scaleTo( mGroup.getWidth() / mBar.getWidth(), mBar.getScaleY(), pDuration);
		Action completeAction = new Action()
		{
			@Override
			public boolean act(float pDelta)
			{
				if(completeCallback != null)
					completeCallback.onCallback(null);
				
				return true;
			}
		};
		
		mSequenceAction = Actions.sequence(action, completeAction);
		mBar.addAction(mSequenceAction);
	}
	public void update(int pPercentageOfBar)
	{
		mBar.setVisible(true);
		
		// For example, a group width of 300, a fill width of 10 and 40 percent give a scale of 30
		// × 0.4 = 12.
		float scale = (mGroup.getWidth() / mBar.getWidth()) * (float) pPercentageOfBar / 100;
		mBar.setScaleX(scale);
	}
	/**
	 * Hides the group but leaves any running animation on the fill in place.
	 */
	public void close()
	{
		mIsShowing = false;
		mGroup.setVisible(false);
	}
	public void dispose()
	{
		mGroup.remove();
	}
	public boolean isShowing() { return mIsShowing; }
	/**
	 * Removes only the sequence stored last, so sequences from earlier increment or decrement
	 * calls keep running.
	 */
	public void cancelAction()
	{
		LogUtil.i("PROGRESS ACTION CANCELLED.");
		mBar.removeAction( mSequenceAction);
	}
	
}
