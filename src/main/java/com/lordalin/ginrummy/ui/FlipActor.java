/*
 * Plays a one-shot Spine card-flip animation with one card's face mapped onto the front mesh,
 * drawn through its own polygon batch inside a scene2d group. The constructor loads the flip
 * skeleton scaled to screen pixels and swaps the "naipe-frente" region for the card's atlas
 * region. start puts the animation on track 0 with a listener whose end hook runs the callback
 * given to setCallback. Each draw pauses the stage batch, advances the animation by the frame
 * delta, places the skeleton at the actor plus parent offset, renders it, then resumes the stage
 * batch. getTime needs start first, as it reads the current track 0 entry.
 */
package com.lordalin.ginrummy.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;

public class FlipActor extends Group{

    private PolygonSpriteBatch mPolygonBatch;
    private SkeletonRenderer mSkeletonRenderer;

    private Skeleton mSpineSkeleton;
    private AnimationState mAnimationState;
    private Callback<Object> mCallback;

    private AnimationState.AnimationStateListener mListener;

    public FlipActor( Card pCard ){

        mPolygonBatch= new PolygonSpriteBatch();

        TextureAtlas atlas = AssetsHandler.getInstance().assetManager.get("gfx/" + Tools.getDefFolder() + "card_flip.atlas");
        SkeletonJson skeletonJson = new SkeletonJson(atlas);
        mSkeletonRenderer = new SkeletonRenderer();

        // Scales skeleton units to the device's screen pixels so the flip matches the size of the
        // other card art.
        skeletonJson.setScale(Tools.getScreenPixels(1));

        SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("gfx/spine/flip-carta.json"));
        mSpineSkeleton = new Skeleton(skeletonData);

        // Puts the skeleton into its setup pose with world transforms computed before any
        // animation is applied.
        mSpineSkeleton.setToSetupPose();
        mSpineSkeleton.updateWorldTransform();

        // Configure the AnimationState
        AnimationStateData animStateData = new AnimationStateData(skeletonData);

        mAnimationState = new AnimationState(animStateData);

        // Swap the card front mesh to show this card's face
        Attachment attachment = mSpineSkeleton.getAttachment("naipe" ,"naipe-frente");
        // Only a mesh attachment gets the card's face; any other attachment type keeps the
        // skeleton's default art.
        if( attachment instanceof MeshAttachment){

            MeshAttachment meshAttachment = (MeshAttachment)attachment;

            TextureAtlas atlasNew =AssetsHandler.getInstance().assetManager.get("gfx/" + Tools.getDefFolder() + "cards_"+ pCard.getSuit().toString().toLowerCase() + ".atlas");

            // Built from the lower-cased suit name and the rank value, so a suit named HEARTS with
            // rank value 5 gives "card-hearts-5".
            String region = "card-" + pCard.suit.toString().toLowerCase() + "-" + pCard.rank.value;

            meshAttachment.setRegion(atlasNew.findRegion( region ));
            // Recomputes the mesh's texture coordinates, without which it would keep sampling the
            // old region's area.
            meshAttachment.updateUVs();
        }

        // Only end is acted on, and the callback gets null as its value.
        mListener = new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {

                if( mCallback != null)
                    mCallback.onCallback(null );
            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
            }
        };
    }

    /**
     * Overrides Group scaling to scale only the skeleton's root bone, so the actor's own scale,
     * bounds and children are unaffected.
     */
    @Override
    public void setScale(float pScale){
        Bone root = mSpineSkeleton.getRootBone();
        root.setScale( pScale );
    }

    /**
     * Rotates the skeleton's root bone, in Spine's degrees, rather than the actor.
     */
    public void rotate( float rotation){
        Bone root = mSpineSkeleton.getRootBone();
        root.setRotation(rotation);
    }

    public void start(){
        mAnimationState.setAnimation(0 , "flip-2" , false);
        mAnimationState.getCurrent(0).setListener(mListener);
        // The served runtime ends a track only at its track end, so the flip ends with its animation.
        mAnimationState.getCurrent(0).setTrackEnd(mAnimationState.getCurrent(0).getAnimationEnd());
    }

    public float getTime(){
        return mAnimationState.getCurrent(0).getTrackTime();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        // The stage batch is ended first because only one batch may be drawing at a time; the
        // projection is copied so the skeleton lands in the same camera space.
        batch.end();

        mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
        mPolygonBatch.begin();

        // The animation advances only inside draw, so it pauses whenever the actor is not drawn.
        mAnimationState.update( Gdx.graphics.getDeltaTime());

        float x = 0;
        float y = 0;

        // The skeleton is drawn in stage space, so the parent's position is added by hand; only
        // one level of parent is taken into account.
        if( getParent() != null){
            x = getParent().getX();
            y = getParent().getY();
        }

        mSpineSkeleton.setX( getX() + x );
        mSpineSkeleton.setY( getY() + y );

        // Applies the animated pose, then recomputes bone world transforms, which rendering needs
        // to be current.
        mAnimationState.apply(mSpineSkeleton);
        mSpineSkeleton.updateWorldTransform();
        mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);

        mPolygonBatch.end();
        // The end callback removes the flip, which is then never drawn again, so its batch is freed.
        if( getStage() == null) mPolygonBatch.dispose();
        batch.begin();
    }

    public void setCallback( Callback<Object> endCallback){
        mCallback = endCallback;
    }
}
