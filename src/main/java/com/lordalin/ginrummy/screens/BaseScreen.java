/*
 * Base for the game's screens that polls a per-player remote message queue about every two seconds
 * from render. Replies update local profile data, preferences or friend-request state. show caches
 * the current profile that the poll uses, so subclasses must call super.show for polling to start.
 * Pause and resume take the player off and put them back on the connected list.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

public abstract class BaseScreen implements Screen {
    private Profile mBaseProfile;
    /**
     * True while a poll request is waiting for its reply.
     */
    private boolean mUpdatingBase;
    /**
     * Seconds of render time gathered since the last poll was sent.
     */
    float deltaSumBase = 0;
    public boolean host, mLoadingResources;
    protected int mScreen;

    /**
     * Screen identifiers stored through setScreen into mScreen.
     */
    public static final int EXHIBITION = 1,
                            HELP = 2,
                            BLUETOOTH = 3,
                            NATIONAL_TOUR = 4,
                            TIMEOUT =5,
                            GROUP_PLAY = 5,
                            FRIENDS_MULTIPLAYER = 6,
                            PLAYER_DETAIL = 7,
                            MULTIPLAYER_MENU = 8,
                            MULTIPLAYER_LOBBY = 9,
                            BLUETOOTH_GAMEPLAY = 10,
                            PROFILE = 12,
                            TWOVSTWO = 13;

    @Override
    public void render(float delta) {
        // The lobby, gameplay, friends and chat screens skip this poll.
        if(!(this instanceof MultiplayerLobbyScreen)
                && !(this instanceof GameplayScreen)
                && !(this instanceof FriendsScreen)
                && !(this instanceof ChatScreen)){
            checkUpdateLocalProfile(delta);
        }
    }

    private void checkUpdateLocalProfile(float delta){
        // Time keeps adding up while a request is pending, so the next poll can go out on the
        // first frame after the reply. At 60 frames per second (about 0.0167 s each), a poll goes
        // out roughly every 120 frames.
        if(deltaSumBase < 2 || mUpdatingBase){
            deltaSumBase += delta;
        }else {
            // The timer is not reset here, so this check repeats on every frame until a real
            // account is cached.
            if(mBaseProfile == null || "default@app.example".equals(mBaseProfile.emailId)){
                return;
            }
            // Cleared when the reply arrives, so polls never overlap.
            mUpdatingBase = true;
            // Two batched commands: pop one message from the player's queue, then set a connected
            // marker with the arguments 5 and 1.
            String pipe = "q[]=lpop/queue_" + mBaseProfile.emailId + "&";
            pipe += "q[]=setex/new_connected_" + mBaseProfile.emailId + "/5/1";

            JedisService.pipe(pipe, new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {
                    // Cleared first, so a message that cannot be read does not stop the polling.
                    mUpdatingBase = false;
                    // The reply is read as a JSON array whose first element is the popped message.
                    JsonValue json = new JsonReader().parse(pCallbackValue);
                    String message = json.getString(0);

                    if(Tools.isValidString(message)){
                        LogUtil.i("GOT MESSAGE IN BASESCREEN: " + message);
                        WebData wData = WebData.toWebData(message);
                        // valueOf throws on a type name with no matching constant; matching types
                        // that are not among the four cases below are ignored.
                        MessageType type = MessageType.valueOf(wData.type);
                        switch (type){
                            case UPDATE_LOCAL_PROFILE:
                                Tools.updateLocalInfo(wData.value);
                                break;
                            case UPDATE_PREFS:
                                Tools.updatePrefs(wData.value);
                                break;
                            case FRIEND_REQUEST:
                                Tools.processFriendRequest(wData.value);
                                break;
                            case FRIEND_CANCELLED:
                                Tools.processFriendCancelled(wData.value);
                                break;
                        }
                    }
                }
            });

            // Reset when the request is sent, not when the reply arrives.
            deltaSumBase = 0;
        }
    }

    public void setScreen(int screen){
        this.mScreen = screen;
    }

    public abstract void showFriendRequest(Profile oppProfile);

    public abstract void cancelFriendRequest(Profile profile);

    public abstract void processNewScreen();

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // Cached once per show; the poll uses this object's emailId.
        mBaseProfile = Profile.getProfile();
    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {
        LogUtil.i("pause in base screen");
        // Pairs with resume, which rejoins the list.
        Tools.leaveConnectedList();
    }

    @Override
    public void resume() {
        LogUtil.i("Resume in base screen");
        Tools.addToConnectedList();
    }

    @Override
    public void dispose() {

    }
}
