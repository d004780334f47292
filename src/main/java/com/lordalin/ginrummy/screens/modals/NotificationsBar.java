/*
 * A notification strip slides down from the top edge of a scene2d stage, shows wrapped text for a
 * while, then slides back up out of view. The constructor removes any actor already named
 * "notifications_bar" before adding its own group, so a stage holds one bar under that name.
 * show() builds a move-down, wait, move-up sequence that replaces the running one. fixedShow()
 * only slides down and stays until close(). mSequenceAction and mHidAds carry state between calls,
 * so ads hidden by one show come back when a later show replaces it without hiding them.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

public class NotificationsBar {

	private Stage mStage;
	private Group mModalGroup;
	private Label mLabelBody;
	private boolean mIsShowing;
	private boolean mShowAds;
	
	/**
	 * Centers the scaled strip horizontally; with a stage 1280 wide and a background 1000 wide,
	 * scaled width is 800 and x is 640 - 400 = 240.
	 */
	private float mInitialX;
	
	/**
	 * The stage height, so the group's bottom edge sits on the top of the visible area and the
	 * strip starts hidden.
	 */
	private float mInitialY;
	private SequenceAction mSequenceAction;
	private boolean mFixed;
	/**
	 * True while the running sequence was started with hideAds, so its replacement knows the ads
	 * must be restored.
	 */
	private boolean mHidAds;
	public Callback<Object> callback;
	public static final int WAITING_TIME = 20;
	
	public NotificationsBar(final Stage pStage)
	{
		mStage = pStage;
		
		Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("notibar"));
		
		float scale = 0.8f;

		/** Remove other notification bars **/
		Actor notif = pStage.getRoot().findActor("notifications_bar");
		if(notif!=null)
		{
			notif.remove();
		}
		
		mModalGroup = new Group();
		
		mInitialX = (mStage.getWidth()/2) - ((bkgImage.getWidth() * scale)/2);
		mInitialY = mStage.getHeight();
		
		mModalGroup = new Group();
		mModalGroup.setPosition(mInitialX,mInitialY);
		mModalGroup.setHeight(bkgImage.getHeight() * scale);
		mModalGroup.setWidth(bkgImage.getWidth() * scale);

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat");
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);

		mLabelBody = new Label("", lblStyle);
		mLabelBody.setAlignment(Align.center);
		mLabelBody.setBounds(Tools.getScreenPixels(178), Tools.getScreenPixels(30), mModalGroup.getWidth() - Tools.getScreenPixels(50), (mModalGroup.getHeight()));
		mLabelBody.setWrap(true);
		
		mModalGroup.addActor(bkgImage);
		mModalGroup.addActor(mLabelBody);
		mModalGroup.setName("notifications_bar");
		mStage.addActor(mModalGroup);
		// scene2d places a z-index past the last child at the end, so this draws the bar above
		// every actor already on the stage.
		mModalGroup.setZIndex(500);
		
		mModalGroup.setScale(scale);
		
		// Read once here; close() and the end of each hiding show() restore the ads to this value.
		mShowAds = Tools.showAds();
	}
	
	public void show(String text,float delay)
	{
		show(text,delay,false,false);
	}
	
	public void show(String text)
	{
		show(text,4,false,false);
	}
	
	public void show(String text,boolean remove)
	{
		show(text,4,remove,false);
	}
	
	public void show(String text,boolean remove, boolean hideAds)
	{
		show(text,4,remove,hideAds);
	}
	
	/**
	 * delay is the pause in seconds between the two slides; remove also detaches the group from
	 * the stage once it is back above the top.
	 */
	public void show(String text,float delay,boolean remove, final boolean hideAds)
	{
		if(hideAds) ScreenManager.getHandler().showAds(false);
		mLabelBody.setText(text);
		mIsShowing = true;
		// Target y puts the strip's top edge on the stage's top edge; each slide lasts 0.2
		// seconds.
		Action actionMoveDown = Actions.moveTo(mModalGroup.getX(), mStage.getHeight() - mModalGroup.getHeight(), 0.2f);
		Action actionDelay = Actions.delay(delay);
		Action actionMoveUp = Actions.moveTo(mModalGroup.getX(), mStage.getHeight(), 0.2f);
		// Returning true ends this step in one frame, so the flag and the ads are reset right
		// after the strip leaves.
		Action completeAction = new Action()
		{
			@Override
			public boolean act(float delta) {
				mIsShowing = false;
				if(hideAds) ScreenManager.getHandler().showAds(mShowAds);
				return true;
			}
		};
		// An earlier sequence still running would slide this notification out early. The ads that
		// an earlier show() hid come back here when this one does not hide them.
		if(mModalGroup.getActions().contains(mSequenceAction, true) && mHidAds && !hideAds) ScreenManager.getHandler().showAds(mShowAds);
		mModalGroup.removeAction(mSequenceAction);
		// Stored after the restore check above so that the check reads the previous show's value.
		mHidAds = hideAds;
		if(remove)
			mSequenceAction = Actions.sequence(actionMoveDown,actionDelay,actionMoveUp,completeAction,Actions.removeActor());
		else
			mSequenceAction = Actions.sequence(actionMoveDown,actionDelay,actionMoveUp,completeAction);
		
		mModalGroup.addAction(mSequenceAction);
		toFront();
	}
	
	/**
	 * Hides ads unconditionally and leaves mHidAds false, because close() restores them rather
	 * than a completion step.
	 */
	public void fixedShow(String text)
	{
		ScreenManager.getHandler().showAds(false);
		mFixed = true;
		mLabelBody.setText(text);
		mIsShowing = true;
		Action actionMoveDown = Actions.moveTo(mModalGroup.getX(), mStage.getHeight() - mModalGroup.getHeight(), 0.2f);
		
		mModalGroup.removeAction(mSequenceAction);
		mHidAds = false;
		mSequenceAction = Actions.sequence(actionMoveDown);
		
		mModalGroup.addAction(mSequenceAction);
	}
	
	/**
	 * The flags clear at once, while the 0.2 second slide upward still runs.
	 */
	public void close()
	{
		ScreenManager.getHandler().showAds(mShowAds);
		Action actionMoveUp = Actions.moveTo(mModalGroup.getX(), mStage.getHeight(), 0.2f);

		mSequenceAction = Actions.sequence(actionMoveUp);
		
		mModalGroup.addAction(mSequenceAction);
		mFixed = false;
		mIsShowing = false;
	}
	
	public void updateText(String text)
	{
		mLabelBody.setText(text);
	}
	
	public void dispose() {
		mModalGroup.remove();
		
	}

	public boolean isShowing() {
		return mIsShowing;
	}
	
	public boolean isFixed() {
		return mFixed;
	}
	
	public void setZIndex(int i)
	{
		mModalGroup.setZIndex(i);
	}
	
	public void toFront()
	{
		mModalGroup.toFront();
	}

	/**
	 * Stops the running sequence and snaps the strip back above the stage without animating; the
	 * ad state is left as it is.
	 */
	public void cancelAction()
	{
		try{
			mModalGroup.removeAction(mSequenceAction);
			mIsShowing = false;
			mModalGroup.setPosition(mInitialX,mInitialY);
		}
		catch(Exception e)
		{
			
		}
	}

	public void setName(String string) {
		mModalGroup.setName(string);
	}
}
