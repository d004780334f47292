/*
 * Builds a vertically scrolling grid of user cards on a stage and reports which card was clicked.
 * The constructor sizes a ScrollPane to run from y = 0 up to just under the actor named
 * add_button. update then rebuilds the table inside the pane from a list of users, six cards per
 * row. Each card's frame passes its User to the public callback. Facebook avatars load through
 * LocalCache.imagesCache, which the constructor replaces and release clears.
 */
package com.lordalin.ginrummy.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.ginrummy.model.Level;
import com.lordalin.ginrummy.model.Rank;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.RankUtils;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

public class GridUserList {
	
	private Stage mStage;
	
	private LabelStyle mLblStyleName;
	
	private ScrollPane mPanel;
	
	private float mInitPaneY;
	
	private float mFinalPaneY;
	
	private Table mTable;
	
	/**
	 * Receives the clicked User; it must be set before any card is clicked, since the listener
	 * calls it with no null check.
	 */
	public Callback<Object> callback;
	
	public GridUserList(Stage pStage) {
		// Replaces the shared static cache, so entries cached by an earlier list are no longer
		// reachable through it.
		LocalCache.imagesCache = new ObjectMap<>();
		mStage = pStage;
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
		mLblStyleName = new LabelStyle(bmpFont, Color.WHITE);
		
		//Init Table and Scroll Pane
		final TextButton bAdd = mStage.getRoot().findActor("add_button");
		mInitPaneY = 0;
		// An actor named add_button must already be on the root; the pane's height ends 20 scaled
		// pixels below that button.
		mFinalPaneY = bAdd.getY() - mInitPaneY - Tools.getScreenPixels(20);
		
		mTable = new Table();
		// center | top
		mTable.align(Align.top | Align.center);
		
		mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		mStage.addActor(mPanel);
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);

		mPanel.setBounds(0, mInitPaneY, mStage.getWidth(), mFinalPaneY);
		
		mPanel.setZIndex(50);
	}
	
	public void update(ArrayList<User> pUsers) {
		// reset() drops every cell and the table's alignment, so the alignment is set again before
		// cards are added.
		mTable.reset();
		mTable.align(Align.top | Align.center);
		// rows counts cards from 1, not rows: cards 6, 12, 18 and so on close a row.
		int rows = 1;
		float posY = mPanel.getY();
		float posX = 0;
		float padding = Tools.getScreenPixels(40f);
		final float scaleLevel = 0.6f;
		
		for(final User user : pUsers) {
			String imageFrameStr;
			if(user.profile.isFemale()) {
				imageFrameStr = "lobby_pink_box";
			} else {
				imageFrameStr = "lobby_blue_box";
			}

			final ImageButton imageFrame = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(imageFrameStr)), 
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(imageFrameStr+"_over")));
			imageFrame.setPosition(0, 0);
			Image imageAvatar = new Image(Tools.getAvatarRegion(user.profile));
			imageAvatar.setSize(Tools.getScreenPixels(185f), Tools.getScreenPixels(185f));
			imageAvatar.setPosition(imageFrame.getX()+imageFrame.getWidth()/2f - imageAvatar.getWidth()/2f - Tools.getScreenPixels(3f),
					imageFrame.getY() + imageFrame.getHeight() - imageAvatar.getHeight() - Tools.getScreenPixels(13f));
			
			// Facebook profiles get their picture loaded into imageAvatar through Tools, passing
			// the shared image cache.
			if(user.profile.hasFacebook())	Tools.loadFixedSizeFacebookImage(user.profile, imageAvatar, LocalCache.imagesCache);
			
			Label labelName = new Label(user.profile.getFirstName().toUpperCase(), mLblStyleName);
			labelName.setFontScale(0.8f);
			// label: center | bottom, lines: center
			labelName.setAlignment(Align.bottom | Align.center, Align.center);
			labelName.setBounds(0, Tools.getScreenPixels(82f), imageFrame.getWidth(), imageFrame.getHeight());
			labelName.setEllipsis(true);
			
			String lblPoints;
			// toHundred picks the game target printed on the card: 100 points, otherwise 200.
			if(user.profile.toHundred) {
				lblPoints = Tools.getString("to")+" 100";
			} else {
				lblPoints = Tools.getString("to")+" 200";
			}
			Label labelPoints = new Label(lblPoints, mLblStyleName);
			labelPoints.setAlignment(Align.bottom | Align.center, Align.center);
			labelPoints.setBounds(0, Tools.getScreenPixels(25f), imageFrame.getWidth(), imageFrame.getHeight());
			labelPoints.setEllipsis(true);
			
			Label labelEff = new Label(user.profile.getMultiplayerEficciency()+"%", mLblStyleName);
			labelEff.setFontScale(1.2f);
			labelEff.setPosition(Tools.getScreenPixels(20f), Tools.getScreenPixels(140f));
			
			Rank r = RankUtils.getRankByPoints(user.profile.multiplayerGlicko);
			
			final Group g = new Group();
			g.setBounds(posX, posY, imageFrame.getWidth(), imageFrame.getHeight());
			
			// Only the frame stays touchable, so a tap anywhere on the card reaches the frame's
			// ClickListener.
			imageAvatar.setTouchable(Touchable.disabled);
			labelPoints.setTouchable(Touchable.disabled);
			labelEff.setTouchable(Touchable.disabled);
			labelName.setTouchable(Touchable.disabled);
			
			// The avatar is added first so the frame is drawn over it, and the labels land on top.
			g.addActor(imageAvatar);
			g.addActor(imageFrame);
			g.addActor(labelName);
			g.addActor(labelPoints);
			g.addActor(labelEff);
			final Level level = new Level(g, r);
			level.setScale(scaleLevel);
			// The scaled badge width is subtracted, so the badge sits at the frame's right edge
			// pushed 25 scaled pixels outward, vertically centred and raised 5.
			level.setPosition(imageFrame.getWidth() - level.getWidth()*scaleLevel + Tools.getScreenPixels(25f), 
					imageFrame.getHeight()/2f - level.getHeight()*scaleLevel/2f + Tools.getScreenPixels(5f));
			
			level.setTouchable(Touchable.disabled);
			
			imageFrame.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					callback.onCallback(user);
				}
			});
			
			// Example: cards 1 to 5 get right padding and stay on the row; card 6 gets none and
			// calls row(), so each row holds six cards.
			if(rows%6 == 0) {
				Cell c = mTable.add(g);
				c.padBottom(Tools.getScreenPixels(30f));
				mTable.row();
				posY -= g.getHeight();
				posX = 0;
			} else {
				Cell c = mTable.add(g);
				c.padRight(padding);
				c.padBottom(Tools.getScreenPixels(30f));
				posX += g.getWidth();
			}
			rows++;
		}
		
		// Brings the modal groups back in front of the rebuilt grid; if one is not found, the
		// exception is ignored and the modals listed after it are not moved.
		try {
			((Group) mStage.getRoot().findActor("loading_modal")).toFront();
			((Group) mStage.getRoot().findActor("generic_modal")).toFront();
			((Group) mStage.getRoot().findActor("waiting_modal")).toFront();
			((Group) mStage.getRoot().findActor("denounce_modal")).toFront();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the shared image cache that update fills.
	 */
	public void release() {
		LocalCache.imagesCache.clear();
	}

}
