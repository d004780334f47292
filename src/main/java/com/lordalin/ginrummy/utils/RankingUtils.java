/*
 * Applies the result of a finished match to the player's profile. Single player matches move the
 * level up or down, and multiplayer matches over a Redis connection recompute Glicko-2 ratings for
 * both players. Winning complete matches also add achievements. updateRankings is the entry point:
 * it dispatches on match mode, then checks achievements for every mode. Multiplayer updates run
 * only on the winner's device, which saves both profiles, updates the shared "ranking" sorted set
 * and queues a message so the loser's device can update its local profile. The two static fields
 * keep the latest computed ratings.
 */
package com.lordalin.ginrummy.utils;

import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.glicko2.Rating;
import com.lordalin.ginrummy.glicko2.RatingCalculator;
import com.lordalin.ginrummy.glicko2.RatingPeriodResults;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.services.JedisService;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingUtils
{
    /**
     * Written only when this device wins a Redis multiplayer match; otherwise it keeps the value
     * from an earlier match, or 0.0.
     */
    public static double userMultiRating;
    public static double opponentMultiRating;
    /**
     * Update the player levels, achievements or ratings based on its match
     * 
     * @param pMatch
     */
    public static void updateRankings(Match pMatch)
    {
        LogUtil.i("******updateRankings()******");
        Profile profile = Profile.getProfile();
        // Nothing is recorded, including achievements, when the local profile is not valid.
        if (profile.isValid())
        {
            switch (pMatch.mode)
            {
                case SINGLEPLAYER:
                    doSingleplayerRankings(pMatch);
                    break;
                case MULTIPLAYER:
                    doMultiplayerRankings(pMatch);
                    break;
                case EXHIBITION:
                    LogUtil.i("Exhibition mode. Ignore points and rankings.");
                    break;
                default:
                    break;
            }

            // Runs after the mode-specific update for every mode, including exhibition, so
            // achievements do not depend on points being counted.
            checkAchievements(pMatch);
        }
    }

    /**
     * Do match data updates for single player match
     * 
     * @param pMatch
     */
    private static void doSingleplayerRankings(Match pMatch)
    {
        LogUtil.i("----------- doSingleplayerRankings() ------------");
        User user = pMatch.user;
        boolean iWon = pMatch.isUserWinner();

        // The played count rises for both outcomes; the won count and the level change only as the
        // branch below selects.
        user.profile.singleTotalPlayed++;

        int levels;
        if (iWon)
        {
            user.profile.singleTotalWon++;
            levels = MapUtils.getWonLevels(pMatch);
            user.profile.singleLevel += levels;
            // The level is clamped to the range 1 to 80; for example, level 78 winning 4 levels
            // ends at 80, and level 2 losing 3 ends at 1.
            if (user.profile.singleLevel > 80) user.profile.singleLevel = 80;
            LogUtil.i("I won! Move forward " + levels + " levels");
        }
        else
        {
            levels = MapUtils.getLostLevels(pMatch.currentLevel);
            user.profile.singleLevel -= levels;
            if (user.profile.singleLevel < 1) user.profile.singleLevel = 1;
            LogUtil.i("I lost! Move backwards " + levels + " levels");
        }

        LogUtil.i("Achievements: " + user.profile.singleAchievements);
        LogUtil.i("Level: " + user.profile.singleLevel);
        LogUtil.i("Won: " + user.profile.singleTotalWon);
        LogUtil.i("Played: " + user.profile.singleTotalPlayed);

        // Saved locally and to Redis after all counters change, so both stores receive the same
        // values.
        user.profile.saveLocal();
        user.profile.saveInRedis();
    }

    /**
     * Check if i accomplished any achievement in this match and save it to Local Profile
     * 
     * @param pMatch
     */
    private static void checkAchievements(Match pMatch)
    {
        boolean iWon = pMatch.isUserWinner();

        // Achievements are granted only for a won match that was not left incomplete.
        if (iWon && !pMatch.isIncomplete())
        {
            // Every achievement is tested. For each one accomplished, its key is appended and the
            // profile is saved again, and LocalCache.achievement ends up holding the last one
            // found.
            for (Achievement achievement : Achievement.values())
            {
                boolean accomp = MapUtils.isAchievementAccomplished(achievement, pMatch);
                if (accomp)
                {
                    LocalCache.achievement = achievement;
                    int achKey = Achievement.getAchievementKey(LocalCache.achievement);
                    // Keys are stored as a comma-separated string, with the first key written
                    // without a leading comma, e.g. "3" and then "3,7".
                    if (Tools.isValidString(pMatch.user.profile.singleAchievements))
                    {
                        pMatch.user.profile.singleAchievements += ("," + achKey);
                    }
                    else
                    {
                        pMatch.user.profile.singleAchievements += (achKey);
                    }

                    pMatch.user.profile.saveLocal();
                    pMatch.user.profile.saveInRedis();
                }
            }
        }
    }

    /**
     * Do ratings and points updates for multiplayer matches.
     * 
     * @param pMatch
     */
    private static void doMultiplayerRankings(Match pMatch)
    {
        LogUtil.i("----------- doMultiplayerRankings() ------------");
        try
        {
            switch (LocalCache.connectionMode)
            {
                case REDIS:
                    // A too-short match returns before any counter or rating changes, for both
                    // players.
                    if(pMatch.isMatchTooShort()) {
                        LogUtil.i("Match was too short. Avoid rankings.");
                        return;
                    }

                    LogUtil.i("Only update Redis points if i won. Loser won't update any Redis data.");
                    boolean userWon = pMatch.isUserWinner();

                    // Only the winner's device writes. The loser's counters, ratings and ranking
                    // entry are all updated in this branch and sent to the loser, so the losing
                    // device does nothing here.
                    if (userWon)
                    {
                        LogUtil.i("If i got here, i know i won the match.");
                        final User opponent = pMatch.opponent;
                        User user = pMatch.user;

                        // Update local profile
                        opponent.profile.multiplayerTotalPlayed++;
                        user.profile.multiplayerTotalPlayed++;
                        if (pMatch.opponentAbandoned) opponent.profile.multiplayerAbandoned++;
                        user.profile.multiplayerTotalWon++;

                        // Captured before the update only for the log lines that compare old and
                        // new ratings.
                        int prevEloUser = user.profile.multiplayerGlicko;
                        int prevEloOpp = opponent.profile.multiplayerGlicko;

                        // Get RatingSystem instance ///
                        RatingCalculator ratingSystem = new RatingCalculator(0.06, 0.5);
                        // Create an empty rating period. Results will be added to it, and eventually the contents of this period will be
                        // used to update the ratings of two players.
                        // The ratings are updated only when you call updateRatings(ratingPeriodResults).
                        RatingPeriodResults results = new RatingPeriodResults();
                        // Create two Rating objects, each with a default rating, RD and volatility
                        Rating userPlayer = new Rating(user.profile.emailId, ratingSystem);
                        Rating opponentPlayer = new Rating(opponent.profile.emailId, ratingSystem);

                        // Set current Glicko data
                        userPlayer.setRating(user.profile.multiplayerGlicko);
                        userPlayer.setRatingDeviation(user.profile.multiplayerDeviation);
                        userPlayer.setVolatility(user.profile.multiplayerVolatility);
                        opponentPlayer.setRating(opponent.profile.multiplayerGlicko);
                        opponentPlayer.setRatingDeviation(opponent.profile.multiplayerDeviation);
                        opponentPlayer.setVolatility(opponent.profile.multiplayerVolatility);

                        // The first player won against the second player.
                        results.addResult(userPlayer, opponentPlayer);

                        ratingSystem.updateRatings(results);

                        LogUtil.i("Multi Played: " + user.profile.multiplayerTotalPlayed);
                        LogUtil.i("Multi Won: " + user.profile.multiplayerTotalWon);
                        LogUtil.i("Multi OLD Glicko Winner Rating: " + prevEloUser);
                        LogUtil.i("Multi NEW Glicko Winner Rating: " + userPlayer.getRating());
                        LogUtil.i("Multi OLD Glicko Loser Rating: " + prevEloOpp);
                        LogUtil.i("Multi NEW Glicko Loser Rating: " + opponentPlayer.getRating());
                        userMultiRating = userPlayer.getRating();
                        opponentMultiRating = opponentPlayer.getRating();
                        LogUtil.i("Multi OLD Glicko Winner Deviation: " + user.profile.multiplayerDeviation);
                        LogUtil.i("Multi NEW Glicko Winner Deviation: " + (int) userPlayer.getRatingDeviation());
                        LogUtil.i("Multi OLD Glicko Loser Deviation: " + opponent.profile.multiplayerDeviation);
                        LogUtil.i("Multi NEW Glicko Loser Deviation: " + (int) opponentPlayer.getRatingDeviation());
                        LogUtil.i("Multi OLD Glicko Winner Volatility: " + user.profile.multiplayerVolatility);
                        LogUtil.i("Multi NEW Glicko Winner Volatility: " + userPlayer.getVolatility());
                        LogUtil.i("Multi OLD Glicko Loser Volatility: " + opponent.profile.multiplayerVolatility);
                        LogUtil.i("Multi NEW Glicko Loser Volatility: " + opponentPlayer.getVolatility());

                        // Set rating, deviation and volatility with the updated ratings.
                        user.profile.multiplayerGlicko = (int) userPlayer.getRating();
                        user.profile.multiplayerDeviation = (int) userPlayer.getRatingDeviation();
                        user.profile.multiplayerVolatility = userPlayer.getVolatility();

                        opponent.profile.multiplayerGlicko = (int) opponentPlayer.getRating();
                        opponent.profile.multiplayerDeviation = (int) opponentPlayer.getRatingDeviation();
                        opponent.profile.multiplayerVolatility = opponentPlayer.getVolatility();

                        user.profile.saveLocal();
                        user.profile.saveInRedis();
                        // Only the winner's profile is saved locally on this device. The
                        // opponent's profile goes to Redis and reaches the loser's device through
                        // the queued message.
                        opponent.profile.saveInRedis();

                        JedisService.zadd("ranking", user.profile.multiplayerGlicko, user.profile.emailId, null);
                        LogUtil.i("Rankings updated to winner...");

                        // -- Send a message to the loser so that he update his profile
                        // ------------------------------------------------------------------------------------
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("multiplayerGlicko", opponent.profile.multiplayerGlicko);
                        map.put("multiplayerVolatility", opponent.profile.multiplayerVolatility);
                        map.put("multiplayerDeviation", opponent.profile.multiplayerDeviation);
                        map.put("multiplayerTotalPlayed", opponent.profile.multiplayerTotalPlayed);
                        if (pMatch.opponentAbandoned)
                            map.put("multiplayerAbandoned", opponent.profile.multiplayerAbandoned);
                        String json = ScreenManager.getJsonParser().getUpdateProfileJson(map);
                        WebData wdata = JSONUtils.getObject(MessageType.UPDATE_LOCAL_PROFILE, json);

                        LogUtil.i("UPDATE_LOCAL_PROFILE: " + wdata.getJson());
                        // Pushed onto the per-player list named "queue_" plus the opponent's
                        // email; the callback only logs the reply.
                        JedisService.rpush("queue_" + opponent.profile.emailId, wdata.getJson(), new Callback<String>()
                        {
                            @Override
                            public void onCallback(String pCallbackValue)
                            {
                                LogUtil.i("Local prof message sent to " + "  queue_" + opponent.profile.emailId + ": " + pCallbackValue);
                            }
                        });

                        JedisService.zadd("ranking", opponent.profile.multiplayerGlicko, opponent.profile.emailId, null);
                        LogUtil.i("Rankings updated to loser...");
                    }
                    else
                    {
                        LogUtil.i("I didnt win. Exit multiplayer rankings.");
                    }
                    break;

                case BLUETOOTH:
                    LogUtil.i("Mode is Bluetooth. Ignore rankings.");
                    break;
                    
                    default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and skips the remaining steps; saves and Redis writes already
            // made stay in place.
            LogUtil.e(e);
        }
    }

    /**
     * Return the points that i would lose if i abandon that match
     * 
     * @param pMatch
     * @return
     */
    public static int getAbandonedPoints(Match pMatch)
    {
        // Single player levels never drop below 1, so a player on level 1 has nothing to lose; at
        // any other level the result is 1.
        int points = pMatch.user.profile.singleLevel == 1 ? 0 : 1;

        return points;
    }

    /**
     * Get the location of the player in the sorted players of the list
     * 
     * @param players
     * @return
     */
    public static int getUserRank(ArrayList<CPU> players)
    {
        // Returns the 1-based position of the first human in the list; for example, a human at
        // index 2 gives rank 3.
        int res = 0;
        int index = 0;
        for (CPU player : players)
        {
            if (player.isHuman())
            {
                res = index + 1;
                break;
            }
            index++;
        }

        // With no human in the list the result is the list size, which is last place; an empty
        // list gives 0.
        if (res == 0) res = players.size();

        return res;
    }
}
