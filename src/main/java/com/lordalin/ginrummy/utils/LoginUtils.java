/*
 * Runs the game's sign-in flow for guest, manual email, Google Play and Facebook logins, keeping
 * its state in static fields: info holds the identity being logged in, loginMode the chosen path,
 * loginAction whether a login is in flight, and stage the scene that hosts modals. showLoginModal
 * wires the login modal's three buttons, and each path either builds info itself or receives it
 * through callbackInfo. External SDK paths are picked up again in doResume. Every path that
 * succeeds ends in processFinalLogin, which fetches the stored profile by email, merges or creates
 * one, saves it locally and on the server, and reports 1L (success) or 0L (failure) through the
 * ending callback.
 */
package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.ginrummy.enums.Gender;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.interfaces.IFacebook;
import com.lordalin.ginrummy.interfaces.IGooglePlayServices;
import com.lordalin.ginrummy.model.LoginInfo;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.screens.modals.EmailModal;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.LoginModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.services.JedisService;

public class LoginUtils
{
    /**
     * Identity being logged in, set by callbackInfo or built locally by the email and guest paths;
     * processFinalLogin dereferences it, so it must be non-null before that call.
     */
    public static LoginInfo info;
    /**
     * Login path chosen by the user; doResume switches on it and saveLoginInfo persists its
     * toString(), so it must be non-null by the time saveLoginInfo runs.
     */
    public static LoginMode loginMode;
    /**
     * True while a login that returns through doResume is pending; doResume clears it after one
     * pass so a later resume does not repeat the handling.
     */
    public static boolean loginAction;
    /**
     * Scene that the GenericModal and NotificationsBar instances created here are attached to; it
     * must be set before any modal callback runs.
     */
    public static Stage stage;

    /**
     * Callback from services
     */
    public static void callbackInfo(LoginInfo pInfo)
    {
        LogUtil.i("Setting callback info: " + pInfo);
        // Replaces any earlier value; passing null makes processGooglePlayResponse and
        // processFacebookResponse treat the attempt as cancelled or failed.
        info = pInfo;
    }

    /**
     * Initializes everything and callbacks all the modals
     */
    public static void showLoginModal(final LoadingModal pLoadingModal, final LoginModal pLoginModal,
                    final EmailModal pEmailModal, final Callback<Object> endingCallback)
    {

        // All three callbacks are assigned before pLoginModal.show() at the end, so the buttons
        // are live as soon as the modal appears.
        pLoginModal.facebookCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                IFacebook fb = ScreenManager.getFacebook();
                // When Facebook is unavailable nothing happens and the login modal stays open.
                if (fb.isAvailable())
                {
                    Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
                    pLoginModal.close();
                    // The flag defaults to true, so the help dialog appears on the first HTML5
                    // login without embedded Facebook; it is cleared and flushed before the dialog
                    // shows, so later attempts go straight to login.
                    boolean showHelp = prefs.getBoolean("prefs_fb_help", true);
                    if (showHelp && !Configuration.embedFacebook && Tools.isHtml5())
                    {
                        prefs.putBoolean("prefs_fb_help", false);
                        prefs.flush();

                        final GenericModal m = new GenericModal(stage);
                        Callback<Object> c = new Callback<Object>()
                        {
                            @Override
                            public void onCallback(Object pCallbackValue)
                            {
                                m.close();
                                // Marks a login as in flight so that doResume processes the SDK's
                                // answer.
                                loginAction = true;
                                ScreenManager.getFacebook().login();
                            }
                        };
                        m.positiveCallback = c;
                        m.show(Tools.getString("modal_facebook_html5_title"),
                                        Tools.getString("modal_facebook_html5_body"),
                                        Tools.getString("ok").toUpperCase(), null);
                    } else
                    {
                        ScreenManager.getFacebook().login();
                    }

                }
            }
        };

        pLoginModal.emailCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                IGooglePlayServices googlePlay = ScreenManager.getGooglePlayServices();
                pLoginModal.close();
                loginAction = true;
                // Google Play is used when present; otherwise the user falls back to typing an
                // email address.
                if ((googlePlay != null) && googlePlay.isAvailable())
                {
                    // The loading modal stays up until processGooglePlayResponse closes it on
                    // resume.
                    pLoadingModal.show(Tools.getString("loading"));
                    loginMode = LoginMode.GOOGLE_PLAY_SERVICES;
                    googlePlay.start();
                } else
                {
                    loginMode = LoginMode.EMAIL;
                    showEmailModal(pLoadingModal, endingCallback, pEmailModal, pLoginModal);
                }
            }
        };

        pLoginModal.guestCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
                // getInteger returns 0 when the key is missing; stored values 0 to 3 pass and
                // become 1 to 4, so four guest logins are allowed and every later attempt only
                // shows the warning.
                int cantGuest = prefs.getInteger("prefs_cant_guest");
                if (cantGuest >= 4)
                {
                    NotificationsBar bar = new NotificationsBar(stage);
                    bar.show(Tools.getString("max_guest_warning"));
                } else
                {
                    cantGuest++;
                    prefs.putInteger("prefs_cant_guest", cantGuest);
                    prefs.flush();

                    // Set before loginAsGuest because saveLoginInfo persists this value.
                    loginMode = LoginMode.GUEST;
                    loginAsGuest(pLoginModal, pLoadingModal, endingCallback);

                    pLoginModal.close();
                }
            }
        };

        pLoginModal.show();

    }

    public static void showEmailModal(final LoadingModal pLoadingModal,
                    final Callback<Object> endingCallback, final EmailModal pEmailModal,
                    final LoginModal pLoginModal)
    {
        // The confirmed flag is reset, so only a later successful sismember check in
        // showConfirmationEmailModal sets it true again.
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        prefs.putBoolean("prefs_confirmed_email_key", false);
        prefs.flush();

        pEmailModal.positiveCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                // The modal passes the typed text as a String; empty and malformed addresses get
                // different messages, and the modal stays open so the user can retry.
                String email = (String) pCallbackValue;
                if (!"".equals(email))
                {

                    if (Tools.isValidEmailAddress(email))
                    {
                        processManualEmail(pLoadingModal, endingCallback, email);
                        // The modal closes only after a valid address has been handed on.
                        pEmailModal.close();
                    } else
                    {
                        NotificationsBar b = new NotificationsBar(stage);
                        b.toFront();
                        b.show(Tools.getString("modal_email_valid_error_1"));
                    }
                } else
                {
                    NotificationsBar b = new NotificationsBar(stage);
                    b.toFront();
                    b.show(Tools.getString("modal_email_valid_error_2"));
                }
                // Runs after every submit, valid or not.
                Gdx.input.setOnscreenKeyboardVisible(false);
            }
        };

        pEmailModal.negativeCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                pEmailModal.close();
            }
        };

        pEmailModal.show();
    }

    /**
     * User enters a manual email address
     */
    private static void processManualEmail(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final String email)
    {
        // The loading modal stays up until processFinalLogin finishes or the confirmation dialog
        // replaces it.
        pLoadingModal.show(Tools.getString("loading"));
        try
        {
            // The address leaves the confirmed set and a pending record is queued; a failure here
            // is only logged, and the profile lookup below still runs.
            JedisService.srem("users_confirmed", email, null);
            String json = ScreenManager.getJsonParser().getPendingJson(email, Profile.getProfile().lang);
            JedisService.rpush("users_pending", json, null);
        } catch (Exception e)
        {
            LogUtil.e(e);
        }

        // Three outcomes: a null reply reports failure (0L); an empty profile means a new user,
        // who logs in at once with a name taken from the email prefix; any stored profile means
        // the address already exists and must be confirmed.
        JedisService.getProfile(email, new Callback<String>()
        {
            @Override
            public void onCallback(String value)
            {
                if (value == null)
                {
                    if (endingCallback != null)
                    {
                        endingCallback.onCallback(0L);
                    }

                } else
                {
                    if (Tools.isEmptyString(value))
                    {
                        LogUtil.i("Manual email login profile is empty. Adding user to pending email list.");

                        String name = Tools.getEmailPrefix(email);
                        name = Tools.cutName(name);
                        LoginInfo info = new LoginInfo();
                        info.emailId = email;
                        info.name = name;
                        // Gender is carried over from the current local profile, since an email
                        // login supplies none.
                        info.gender = Gender.valueOf(Profile.getProfile().gender);
                        LoginUtils.info = info;

                        processFinalLogin(pLoadingModal, endingCallback);
                    } else
                    {
                        // The confirmation dialog is built on the application's render thread
                        // through postRunnable.
                        Gdx.app.postRunnable(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                showConfirmationEmailModal(pLoadingModal, endingCallback, email);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * User already exists in our system. Ask to confirm his email
     */
    public static void showConfirmationEmailModal(final LoadingModal pLoadingModal,
                    final Callback<Object> endingCallback, final String email)
    {
        // The loading modal is closed so the confirmation dialog is the visible one.
        pLoadingModal.close();
        final GenericModal genericModal = new GenericModal(stage);
        final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        Callback<Object> positiveCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                genericModal.close();
                pLoadingModal.show(Tools.getString("retrying"));
                LogUtil.i("Retrying with this email: " + email);

                // The set-membership reply "1" means the address is in users_confirmed. If so, the
                // flag is set and the login completes; if not, the pending record is queued again
                // and this same dialog reopens, so the user loops until confirmed or cancelled.
                JedisService.sismember("users_confirmed", email,
                                new Callback<String>()
                {

                    @Override
                    public void onCallback(String pCallbackValue)
                    {
                        boolean isMember = "1".equals(pCallbackValue);
                        if (isMember)
                        {
                            prefs.putBoolean("prefs_confirmed_email_key", true);
                            prefs.flush();

                            String name = Tools.getEmailPrefix(email);
                            name = Tools.cutName(name);
                            LoginInfo info = new LoginInfo();
                            info.emailId = email;
                            info.name = name;
                            info.gender = Gender.valueOf(Profile.getProfile().gender);
                            LoginUtils.info = info;
                            processFinalLogin(pLoadingModal, endingCallback);

                        } else
                        {
                            try
                            {
                                String json = ScreenManager.getJsonParser().getPendingJson(email,
                                                Profile.getProfile().lang);
                                JedisService.rpush("users_pending", json, null);
                            } catch (Exception e)
                            {
                                LogUtil.e(e);
                            }
                            pLoadingModal.close();
                            Gdx.app.postRunnable(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    showConfirmationEmailModal(pLoadingModal, endingCallback, email);
                                }
                            });

                        }
                    }
                });

            }
        };

        Callback<Object> negativeCallback = new Callback<Object>()
        {
            @Override
            public void onCallback(Object pCallbackValue)
            {
                genericModal.close();
                // Cancelling clears the logged-in and guest-warning preferences and never calls
                // endingCallback.
                prefs.putBoolean("prefs_logged_in", false);
                prefs.putBoolean("prefs_guest_login_warning", false);
                prefs.flush();
            }
        };

        genericModal.positiveCallback = positiveCallback;
        genericModal.negativeCallback = negativeCallback;
        genericModal.show(Tools.getString("modal_confirm_email_title"),
                        Tools.getString("modal_confirm_email_body", email),
                        Tools.getString("confirm"), Tools.getString("cancel"));
        // Keeps the dialog above any actors added to the stage afterwards.
        genericModal.toFront();
    }

    /**
     * Starts a profile in REDIS as guest user
     */
    public static void loginAsGuest(final LoginModal pLoginModal,
                    final LoadingModal pLoadingModal, final Callback<Object> endingCallback)
    {
        // An existing guest reuses its identity: the mode is persisted and success reported with
        // no server call.
        if (Tools.isUserGuest())
        {
            LogUtil.i("User is already logged in as guest.");
            saveLoginInfo();
            pLoginModal.close();
            endingCallback.onCallback(1L);

        } else
        {
            pLoadingModal.show(Tools.getString("loading"));
            LogUtil.i("loggin in as guest...");

            try
            {
                JedisService.incr("identifier", new Callback<String>()
                {
                    @Override
                    public void onCallback(String pCallbackValue)
                    {
                        LogUtil.i("***********");
                        LogUtil.i("CALLBACK FOR GUEST: " + pCallbackValue);
                        if (Tools.isValidString(pCallbackValue))
                        {
                            int guestNumber;
                            try
                            {
                                // Integer.valueOf throws NumberFormatException on non-numeric
                                // text, which the catch below turns into a 0L report.
                                guestNumber = Integer.valueOf(pCallbackValue);
                                if (guestNumber == 0)
                                {
                                    if (endingCallback != null)
                                    {
                                        endingCallback.onCallback(0L);
                                    }
                                    return;
                                }
                            } catch (Exception e)
                            {
                                LogUtil.e(e);
                                if (endingCallback != null)
                                {
                                    endingCallback.onCallback(0L);
                                }
                                return;
                            }
                            String email = "guest_" + guestNumber + "@players.example";
                            LoginInfo info = new LoginInfo();
                            info.emailId = email;
                            info.name = Tools.getNoName();
                            info.gender = Gender.valueOf(Profile.getProfile().gender);
                            LoginUtils.info = info;

                            LogUtil.i("processFinalLogin for login...");
                            processFinalLogin(pLoadingModal, endingCallback);
                        } else
                        {
                            if (endingCallback != null)
                            {
                                endingCallback.onCallback(0L);
                            }
                        }

                    }
                });
            } catch (Exception e)
            {

            }
        }

    }

    /**
     * Response from Google Play SDK
     */
    public static void processGooglePlayResponse(final LoadingModal pLoadingModal,
                    final Callback<Object> endingCallback)
    {
        // The loading modal closes in both cases; processFinalLogin reopens it when it proceeds.
        pLoadingModal.close();

        if (info == null)
        {
            LogUtil.i("Google cancelled or failed");
        } else
        {
            processFinalLogin(pLoadingModal, endingCallback);
        }

    }

    /**
     * Response from Facebook SDK
     */
    public static void processFacebookResponse(final LoadingModal pLoadingModal,
                    final Callback<Object> endingCallback)
    {
        // Three cases: no info means cancel or failure, info.login false means a logout, and
        // anything else continues to the final login.
        if (info == null)
        {
            LogUtil.i("processFacebookResponse: Facebook cancelled or failed");
        } else if ((info != null) && !info.login)
        {
            LogUtil.i("processFacebookResponse: Facebook logged out");
        } else
        {
            LogUtil.i("processFinalLogin");
            processFinalLogin(pLoadingModal, endingCallback);
        }
    }

    /**
     * From a login response will handle to set to save the final profile.
     */
    public static void processFinalLogin(final LoadingModal pLoadingModal,
                    final Callback<Object> endingCallback)
    {

        // Both the loading modal and endingCallback are optional here and are null-checked before
        // each use.
        if (pLoadingModal != null)
        {
            pLoadingModal.show(Tools.getString("loading"));
        }
        // The outer catch covers failures before the request is sent, such as a null info, and
        // reports 0L.
        try
        {
            LogUtil.i("Email: " + info.emailId);
            LogUtil.i("Facebook id: " + info.facebookId);
            LogUtil.i("Login: " + info.login);
            LogUtil.i("Name: " + info.name);
            LogUtil.i("Gender: " + info.gender);

            final Profile actualProfile = Profile.getProfile();
            // The steps below all run in the reply callback once the stored profile text for
            // info.emailId arrives.
            JedisService.getProfile(info.emailId, new Callback<String>()
            {
                @Override
                public void onCallback(String pCallbackValue)
                {
                    try
                    {
                        String redisValue = pCallbackValue;

                        Profile profile;
                        // Tools.getLoginMode gives the mode the device was already in, distinct
                        // from the loginMode field. If that mode was guest, the old guest's server
                        // records under the previous emailId are removed before the new identity
                        // is saved.
                        if (LoginMode.GUEST.equals(Tools.getLoginMode()))
                        {
                            LogUtil.i("I was logged in as guest, but now changed to email/fb. Delete guest.");
                            JedisService.zrem("denounces", actualProfile.emailId, null);
                            JedisService.hdel("profile", actualProfile.emailId, null);
                            JedisService.zrem("ranking", actualProfile.emailId, null);
                            JedisService.zrem("waiting_gin", actualProfile.emailId, null);
                            Tools.leaveConnectedList();
                        }

                        // With no stored profile, guest or logged-out devices keep their local
                        // progress as the new profile; other modes start a fresh one. Either way
                        // the multiplayer rating is reset to 1300 with deviation 350 and
                        // volatility 0.06.
                        if (Tools.isEmptyString(redisValue))
                        {
                            LogUtil.i("FIRST TIME: No redis profile found");
                            if (LoginMode.GUEST.equals(loginMode) || LoginMode.LOGGED_OUT.equals(Tools.getLoginMode()) 
                            		|| LoginMode.GUEST.equals(Tools.getLoginMode()))
                            {
                                LogUtil.i("Guest or non logged in is actual login. Transfer profile");
                                profile = actualProfile;
                            } else
                            {
                                profile = Tools.createNewProfile();
                            }
                            profile.multiplayerGlicko = 1300;
                            profile.multiplayerDeviation = 350;
                            profile.multiplayerVolatility = 0.06;
                            profile.name = info.name;
                            profile.emailId = info.emailId;
                        } else
                        {
                            LogUtil.i("REDIS profile found! Update it to Prefs.");
                            // A stored profile replaces the local one entirely.
                            profile = Profile.toProfile(redisValue);
                        }

                        // The Facebook path overwrites gender, id and name, picks a default avatar
                        // by gender, and maps facebookId to emailId; every other mode clears
                        // facebookId.
                        if (LoginMode.FACEBOOK.equals(loginMode))
                        {
                            profile.gender = info.gender.toString();
                            profile.facebookId = info.facebookId;
                            profile.name = info.name;
                            if (profile.isFemale())
                            {
                                profile.avatar = "avatar_w-1";
                            } else
                            {
                                profile.avatar = "avatar_m-1";
                            }
                            if (profile.hasFacebook())
                            {
                                JedisService.hset("facebook_ids", profile.facebookId,
                                                profile.emailId, null);
                            }
                        } else
                        {
                            profile.facebookId = "";
                        }
                        // Saved locally and then on the server; the ranking sorted set uses the
                        // rating as its score.
                        profile.saveLocal();
                        profile.saveInRedis();
                        Tools.addToConnectedList();

                        JedisService.zadd("ranking", profile.multiplayerGlicko,
                                        profile.emailId, null);

                        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
                        // Any saved game is dropped, so no game in progress carries over to the
                        // new profile.
                        prefs.remove("prefs_saved_game");
                        prefs.flush();

                        // The final steps run on the render thread: the login mode is persisted,
                        // the loading modal closed, and success (1L) reported.
                        Gdx.app.postRunnable(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                saveLoginInfo();
                                if (pLoadingModal != null)
                                {
                                    pLoadingModal.close();
                                }
                                if (endingCallback != null)
                                {
                                    endingCallback.onCallback(1L);
                                }
                            }
                        });

                    } catch (Exception e)
                    {
                        // Any exception while merging or saving reports failure (0L).
                        if (endingCallback != null)
                        {
                            endingCallback.onCallback(0L);
                        }
                    }

                }
            });

        } catch (Exception e)
        {
            LogUtil.e(e);
            if (endingCallback != null)
            {
                endingCallback.onCallback(0L);
            }

        }

    }

    /**
     * Redirects the user when comes back from the app to the app.
     */
    public static void doResume(final LoadingModal pLoadingModal, final Callback<Object> endingCallback)
    {
        LogUtil.i("doResume called, login action is: " + loginAction);
        // Only acts when a login was started and a mode is set. Only Google Play and Facebook are
        // handled; for email or guest modes the switch does nothing and just the flag is cleared.
        if ((loginMode != null) && loginAction)
        {
            switch (loginMode)
            {
                case GOOGLE_PLAY_SERVICES:
                    processGooglePlayResponse(pLoadingModal, endingCallback);
                    break;
                case FACEBOOK:
                    processFacebookResponse(pLoadingModal, endingCallback);
                    break;
            }
            loginAction = false;
        }
    }

    /**
     * Saves to Prefs the LoginMode
     */
    public static void saveLoginInfo()
    {
        // loginMode must be non-null here, because its toString() is stored as the persisted mode.
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        prefs.putBoolean("prefs_logged_in", true);
        prefs.putString("prefs_login_mode", loginMode.toString());
        prefs.flush();
        LogUtil.i("saveLoginInfo");
    }
}
