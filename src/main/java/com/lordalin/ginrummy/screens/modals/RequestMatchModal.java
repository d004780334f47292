/*
 * A modal presents a challenge from another player: a half-transparent overlay behind a centered
 * panel with the player's name, an avatar in a frame coloured by gender, won/played and glicko
 * figures, a level badge, a speech bubble with the challenge text and two buttons. The constructor
 * builds the fixed actors once and leaves the modal hidden. show(Profile) fills in the player's
 * data, replaces the per-show bubble and badge, makes the modal visible and asks JedisService for
 * the player's ranking. That reply arrives later and is handed to addBubbleRank on the render
 * thread, which adds an orange rank badge. Each button calls its callback if one is set and
 * otherwise calls close(). close() only hides the group; dispose() takes it off the stage.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.model.Level;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.Rank;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.RankUtils;
import com.lordalin.ginrummy.utils.Tools;

public class RequestMatchModal 
{
	private Stage mStage;
	private boolean mIsShowing;
	private Group mModalGroup;
	private Group mModal;
	private Label mLabelTitle;
	private Label mLabelStrokeTitle;
	private Label mBodyLabel;


	private TextButton mPositiveButton;
	private TextButton mNegativeButton;
	
	public Callback<Object> positiveCallback;
	public Callback<Object> negativeCallback;
	public Callback<Object> denounceCallback;

	private Image mImageFrame;
	public Image mImageAvatar;
	
	private BitmapFont mBmpFont;
	/**
	 * Built once and shared by each challenge bubble; its border insets stay fixed while the
	 * centre stretches to fit the text.
	 */
	private NinePatch mNinePatch;
	private Label mLabelWonDyn;
	private Label mLabelRightDyn;
	/**
	 * Per-show actors: show() removes the previous ones before adding new ones, and the rank badge
	 * is rebuilt whenever a ranking reply arrives.
	 */
	private Group mBubbleGroup;
	private Group mBubbleRankGroup;
	private NinePatch mNinePatchOrange;
	
	private Level mLevel;
	
	public RequestMatchModal(Stage pStage)
	{
		mStage = pStage;
		
		Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));
		float modalX,modalY;

		// Centers the panel; a stage of 1280x720 and a background of 1000x600 give (140, 60).
		modalX = mStage.getWidth()/2 - mBkgImage.getWidth()/2;
		modalY = mStage.getHeight()/2 - mBkgImage.getHeight()/2;

		mModal = new Group();
		mModal.setPosition(modalX,modalY);
		mModal.setWidth(mBkgImage.getWidth());
		mModal.setHeight(mBkgImage.getHeight());

		mModal.addActor(mBkgImage);

		Image mBkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
		// The button bases are added before the buttons, and scene2d draws children in the order
		// they are added, so the bases appear behind them.
		mModal.addActor(mBkgButtonPosImage);
		
		Image mBkgButtonNegImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));

		mModal.addActor(mBkgButtonNegImage);
		
		mModalGroup = new Group();
		// The dim layer spans the whole stage at half-opacity black and is added to mModalGroup
		// ahead of mModal, so it lies beneath the panel.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));

		Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);

		mLabelTitle = new Label("Title", lblStyleTitle);
		mLabelTitle.setAlignment(Align.top,Align.center);
		// Takes the full panel size, shifted down 30 screen pixels, with the text aligned to the
		// top.
		mLabelTitle.setBounds(0, -Tools.getScreenPixels(30), mModal.getWidth() , (mModal.getHeight()));
		mLabelTitle.setWrap(true);
		mLabelTitle.setTouchable(Touchable.disabled);
		
		Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), new Color(61/255f,61/255f,135/255f,1));

		mLabelStrokeTitle = new Label("Title", lblStyleTitleStroke);
		mLabelStrokeTitle.setAlignment(Align.top,Align.center);
		// The copy sits 5 pixels right and 5 pixels down in dark blue; it is added before the
		// white title so it shows as an outline behind it.
		mLabelStrokeTitle.setBounds(mLabelTitle.getX() + Tools.getScreenPixels(5), mLabelTitle.getY() - Tools.getScreenPixels(5), mLabelTitle.getWidth() , (mLabelTitle.getHeight()));
		mLabelStrokeTitle.setWrap(true);
		mLabelStrokeTitle.setTouchable(Touchable.disabled);
		

		mModal.addActor(mLabelStrokeTitle);
		mModal.addActor(mLabelTitle);

		Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);

		mBodyLabel = new Label("",lblStyle);
		mBodyLabel.setWrap(true);
		mBodyLabel.setAlignment(Align.center);
		mBodyLabel.setBounds(Tools.getScreenPixels(50), 0, mModal.getWidth() - Tools.getScreenPixels(100), (mModal.getHeight()));
		mBodyLabel.setTouchable(Touchable.disabled);


		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
		style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");


		mPositiveButton = new TextButton(Tools.getString("ok").toUpperCase(), style);
		mPositiveButton.padBottom(Tools.getScreenPixels(15));
		// When a callback is set, the modal does not close itself; it stays visible unless the
		// callback closes it.
		mPositiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(positiveCallback==null) {
					close();
				}
				else positiveCallback.onCallback(null);
			}
		});
		
		TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
		styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
		styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
		styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

		mNegativeButton = new TextButton(Tools.getString("reject").toUpperCase(), styleNeg);
		mNegativeButton.padBottom(Tools.getScreenPixels(15));
		mNegativeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(negativeCallback==null) close();
				else negativeCallback.onCallback(null);
			}
		});

		// The positive button's right edge is 50 pixels left of the panel's centre and the
		// negative button's left edge 50 pixels right of it; both hang 15 pixels below the panel's
		// bottom.
		mPositiveButton.setPosition(mModal.getWidth()/2 - mPositiveButton.getWidth() - Tools.getScreenPixels(50),-Tools.getScreenPixels(15));
		mNegativeButton.setPosition(mModal.getWidth()/2 + Tools.getScreenPixels(50),mPositiveButton.getY());
		
		// The bases are offset down and left of their buttons, and the negative one is tilted 2.1
		// degrees.
		mBkgButtonNegImage.setRotation(2.1f);
		mBkgButtonNegImage.setPosition(mNegativeButton.getX()-Tools.getScreenPixels(33), mNegativeButton.getY()-Tools.getScreenPixels(41));
		mBkgButtonPosImage.setPosition(mPositiveButton.getX()-Tools.getScreenPixels(33), mPositiveButton.getY()-Tools.getScreenPixels(32));
		mBkgButtonPosImage.setRotation(0f);


		mImageFrame = new Image(AssetsHandler.getInstance().findRegion("user_light_blue_stroke"));
		mImageFrame.setPosition(Tools.getScreenPixels(140), mModal.getHeight()/2 - Tools.getScreenPixels(20));

		mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("avatar_m-1"));
		mImageAvatar.setSize(Tools.getScreenPixels(190), Tools.getScreenPixels(190));
		// Centers the avatar inside the frame, nudged 5 pixels left and 3 pixels up.
		mImageAvatar.setPosition(mImageFrame.getX()+mImageFrame.getWidth()/2 - mImageAvatar.getWidth()/2 - Tools.getScreenPixels(5), mImageFrame.getY()+mImageFrame.getHeight()/2 - mImageAvatar.getHeight()/2 + Tools.getScreenPixels(3));
		
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat");
		mNinePatch = new NinePatch(AssetsHandler.getInstance().findRegion("modal_bubble"), (int)Tools.getScreenPixels(75), (int)Tools.getScreenPixels(60), (int)Tools.getScreenPixels(44), (int)Tools.getScreenPixels(104));

		Image userTable = new Image(AssetsHandler.getInstance().findRegion("user_data_table_two"));
		userTable.setPosition(mModal.getWidth()/2 - Tools.getScreenPixels(160), mModal.getHeight()/2 - userTable.getHeight() - Tools.getScreenPixels(50));

		Label.LabelStyle lblStyleTableContent = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_chat"), new Color(98/255f,50/255f,162/255f,1));
		
		
		// Headings use 0.9 and the values beneath them 0.8.
		float scale = 0.9f;
		
		float scale2 = scale - 0.1f;

		Label labelWonStatic = new Label(Tools.getString("won"), lblStyleTableContent);
		labelWonStatic.setFontScale(scale);
		labelWonStatic.setAlignment(Align.center);
		labelWonStatic.setWrap(true);
		labelWonStatic.setBounds(userTable.getX() - Tools.getScreenPixels(150), userTable.getY() + Tools.getScreenPixels(35), userTable.getWidth()  , (userTable.getHeight()));

		mLabelWonDyn = new Label("-", lblStyleTableContent);
		mLabelWonDyn.setAlignment(Align.center);
		mLabelWonDyn.setFontScale(scale2);
		mLabelWonDyn.setWrap(true);
		// getHeight() is read before setBounds, so the gap uses the height the label took from its
		// "-" text.
		mLabelWonDyn.setBounds(labelWonStatic.getX(), labelWonStatic.getY() - mLabelWonDyn.getHeight() - Tools.getScreenPixels(10), userTable.getWidth()  , (userTable.getHeight()));

		Label labelRightStatic = new Label(Tools.getString("glicko"), lblStyleTableContent);
		labelRightStatic.setFontScale(scale);
		labelRightStatic.setAlignment(Align.center);
		labelRightStatic.setWrap(true);
		// The two columns sit 150 pixels either side of the table's x.
		labelRightStatic.setBounds(userTable.getX() + Tools.getScreenPixels(150), labelWonStatic.getY(), userTable.getWidth()  , (userTable.getHeight()));

		mLabelRightDyn = new Label("-", lblStyleTableContent);
		mLabelRightDyn.setAlignment(Align.center);
		mLabelRightDyn.setFontScale(scale2);
		mLabelRightDyn.setWrap(true);
		mLabelRightDyn.setBounds(labelRightStatic.getX(), mLabelWonDyn.getY(), userTable.getWidth()  , (userTable.getHeight()));


		mModalGroup.addActor(overlayerActor);
		
		TextureRegion reg = AssetsHandler.getInstance().findRegion("circle_rank_orange_flipped");
		mNinePatchOrange = new NinePatch(reg, (int)Tools.getScreenPixels(40), (int)Tools.getScreenPixels(42), (int)Tools.getScreenPixels(25), (int)Tools.getScreenPixels(35));

		// The avatar goes in before the frame so the frame is drawn over its edges.
		mModal.addActor(mImageAvatar);
		mModal.addActor(mImageFrame);
		mModal.addActor(userTable);
		mModal.addActor(mLabelWonDyn);
		mModal.addActor(labelWonStatic);
		mModal.addActor(mLabelRightDyn);
		mModal.addActor(labelRightStatic);
		
		mModal.addActor(mPositiveButton);
		mModal.addActor(mNegativeButton);
		
		mModalGroup.addActor(mModal);
		// Hidden until show() is called.
		mModalGroup.setVisible(false);
		mModalGroup.setName("request_match_modal");
		mStage.addActor(mModalGroup);
		mModalGroup.setZIndex(200);


	}
	
	/**
	 * Everything but the rank badge is filled in synchronously; the badge depends on the ranking
	 * reply.
	 */
	public void show(final Profile profile)
	{

		Callback<Object> callback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				if(pCallbackValue!=null) {
					Object[] info = (Object[]) pCallbackValue;

					// The value shown is the returned one plus one, so a reply of 0 appears as #1;
					// a null reply adds no badge.
					Long rank = (Long)info[0];
					
					final Long shown = rank + 1l;


					// The reply comes on the network thread; the badge joins the modal on the
					// render thread, which draws it.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							addBubbleRank(shown);
						}
					});
				}
			}
		};
		// Requested before the rest is filled in; the reply is handled only through the callback
		// above.
		JedisService.getRanks("ranking",profile.emailId,callback);
		
		mLabelRightDyn.setText(profile.multiplayerGlicko+"");
		mLabelWonDyn.setText(profile.multiplayerTotalWon + " / " + profile.multiplayerTotalPlayed);

		String imageFrameStr;

		if(profile.isFemale())
		{
			imageFrameStr = "user_pink_stroke";
		}
		else{
			imageFrameStr = "user_light_blue_stroke";
		}

		mImageFrame.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(imageFrameStr)));
		mIsShowing = true;
		mLabelTitle.setText(profile.getName().toUpperCase());
		mLabelStrokeTitle.setText(mLabelTitle.getText());  
		
		
		// The phrase is formatted with 100 or 200, depending on profile.toHundred.
		String message = Tools.getString("challenge_phrase", (profile.toHundred?100:200));
		Image imageBubble = new Image(new NinePatchDrawable(mNinePatch));

		GlyphLayout tBounds = new GlyphLayout();
		// Measures the message wrapped to half the panel width and sizes the bubble from that.
		// Text of 300x80 gives a bubble of 360x180 and a label of 280x80 placed at (52, 55).
		tBounds.setText(mBmpFont, message, Color.WHITE, mModal.getWidth()/2, Align.center, true);

		Label.LabelStyle style = new Label.LabelStyle(mBmpFont,Color.WHITE);

		Label contentLabel = new Label(message,style);
		contentLabel.setAlignment(Align.center,Align.left);
		contentLabel.setWrap(true);
		contentLabel.setSize(tBounds.width - Tools.getScreenPixels(20),tBounds.height);

		imageBubble.setSize(tBounds.width + Tools.getScreenPixels(60), tBounds.height + Tools.getScreenPixels(100));
		contentLabel.setPosition(imageBubble.getX() +Tools.getScreenPixels(52), Tools.getScreenPixels(55));

		// The previous challenge bubble and rank badge are removed so repeated shows do not stack
		// them.
		if(mBubbleGroup!=null)
			mBubbleGroup.remove();
		if(mBubbleRankGroup!=null)
			mBubbleRankGroup.remove();

		mBubbleGroup = new Group();
		mBubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
		mBubbleGroup.addActor(imageBubble);
		mBubbleGroup.addActor(contentLabel);
		// Places the bubble 65 pixels right of the frame and 15 pixels above its bottom.
		mBubbleGroup.setPosition(mImageFrame.getX() + mImageFrame.getWidth() + Tools.getScreenPixels(65), mImageFrame.getY() + Tools.getScreenPixels(15));
		
		mModal.addActor(mBubbleGroup);
		
		mModalGroup.setVisible(true);

		Rank r = RankUtils.getRankByPoints(profile.multiplayerGlicko);
		// The previous badge is detached before a new Level is built on the panel for the rank
		// matching the player's glicko points.
		if(mLevel!=null) mLevel.remove(); 
		mLevel = new Level(mModal,r);
		mLevel.setScale(0.9f);
		// getWidth and getHeight do not include the scale, so the 0.9 factor is applied here to
		// center the badge under the frame, 30 pixels below it.
		mLevel.setPosition(mImageFrame.getX() + mImageFrame.getWidth()/2 - (mLevel.getWidth()*0.9f)/2, mImageFrame.getY() - (mLevel.getHeight()*0.9f) - Tools.getScreenPixels(30));
		
		// The profile's avatar region is set first; for Facebook players the id and this image are
		// then passed to Tools.loadFacebookImage.
		mImageAvatar.setDrawable(new TextureRegionDrawable(Tools.getAvatarRegion(profile)));
		if(profile.hasFacebook())
		{
			Tools.loadFacebookImage(profile.facebookId, mImageAvatar, null);
		}
	}

	/**
	 * Builds the orange badge from a rank value. A positive value shows as "#n"; zero or less
	 * shows as "-". Since show() adds one, a reply of 4 gives "#5", and only a reply of -1 or
	 * lower gives "-".
	 */
	protected void addBubbleRank(Long pRank) {
		
		String finalRank;
		
		if(pRank>0)
		{
			finalRank="#" + pRank;
		}
		else
		{
			finalRank = "-";
		}
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
		
		Image imageBubble = new Image(new NinePatchDrawable(mNinePatchOrange));

		GlyphLayout tBounds = new GlyphLayout();
		tBounds.setText(bmpFont, finalRank, Color.WHITE, mModal.getWidth()/2, Align.center, true);

		Label.LabelStyle style = new Label.LabelStyle(bmpFont,Color.WHITE);

		Label contentLabel = new Label(finalRank,style);
		contentLabel.setAlignment(Align.center,Align.left);
		contentLabel.setWrap(true);
		contentLabel.setFontScale(0.8f);
		contentLabel.setSize(tBounds.width,tBounds.height);

		// The badge is the measured text plus 25 pixels wide and 30 pixels tall, with the text
		// inset 5 from the left and 20 from the bottom.
		imageBubble.setSize(tBounds.width + Tools.getScreenPixels(25), tBounds.height + Tools.getScreenPixels(30));
		contentLabel.setPosition(imageBubble.getX() + Tools.getScreenPixels(5), Tools.getScreenPixels(20));

		mBubbleRankGroup = new Group();
		mBubbleRankGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
		mBubbleRankGroup.addActor(imageBubble);
		mBubbleRankGroup.addActor(contentLabel);
		// The badge's right side overlaps the frame by 45 pixels, and it is centered vertically on
		// the frame's top edge.
		mBubbleRankGroup.setPosition(mImageFrame.getX() - mBubbleRankGroup.getWidth()+Tools.getScreenPixels(45), mImageFrame.getY()+mImageFrame.getHeight() - (mBubbleRankGroup.getHeight()/2));
		
		mModal.addActor(mBubbleRankGroup);
	}

	/**
	 * Only hides the group; the bubble, badge and level stay attached until the next show()
	 * replaces them.
	 */
	public void close()
	{
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	public void dispose() {
		mModalGroup.remove();

	}

	public boolean isShowing() {
		return mIsShowing;
	}
	
	
	public void setZIndex(int i)
	{
		mModalGroup.setZIndex(i);
	}

	public float getY() {
		return mModal.getY();
	}

	/**
	 * Moves only the panel; the dim overlay stays where it is.
	 */
	public void setY(float i) {
		mModal.setY(i);
		
	}

	public Image getAvatarImage() {
		return mImageAvatar;
	}
	
	public void toFront()
	{
		mModalGroup.toFront();
	}
}
