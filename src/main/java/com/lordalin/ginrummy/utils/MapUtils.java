/*
 * Works out map-mode rules from a finished Match: whether an achievement was newly earned, how
 * many levels the player moves back after a loss or forward after a win based on the level's
 * random icon, and a random name for the opening icon. All methods are static and work only on
 * their arguments, with no shared state.
 */
package com.lordalin.ginrummy.utils;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.model.MapLevel;
import com.lordalin.ginrummy.model.Match;

/**
 * Main class for all Map utilities.
 */
public class MapUtils
{
    /**
     * Indicates if this achievement has been accomplished
     */
    public static boolean isAchievementAccomplished(Achievement pAchievement, Match pMatch)
    {
        // A loss or an achievement the profile already holds never counts; otherwise the switch
        // decides.
        boolean isAchievementAccomplished;
        if (!pMatch.isUserWinner())
        {
            isAchievementAccomplished = false;
        }
        else if (pMatch.user.profile.hasAchievement(pAchievement))
        {
            LogUtil.i("User already has this achievement.");
            isAchievementAccomplished = false;
        }
        else
        {
            switch (pAchievement)
            {
                // Suit trophies need a singleplayer match and an exact level: clubs 20, diamonds
                // 40, hearts 60, spades 80. The level read is profile.singleLevel at the time of
                // the call.
                case SPADES_TROPHY:
                    if ((pMatch.user.profile.singleLevel == 80) && Mode.SINGLEPLAYER.equals(pMatch.mode))
                    {
                        isAchievementAccomplished = true;
                    }
                    else
                    {
                        isAchievementAccomplished = false;
                    }
                    break;

                case CLUBS_TROPHY:
                    if ((pMatch.user.profile.singleLevel == 20) && Mode.SINGLEPLAYER.equals(pMatch.mode))
                    {
                        isAchievementAccomplished = true;
                    }
                    else
                    {
                        isAchievementAccomplished = false;
                    }
                    break;
                case DIAMONDS_TROPHY:
                    if ((pMatch.user.profile.singleLevel == 40) && Mode.SINGLEPLAYER.equals(pMatch.mode))
                    {
                        isAchievementAccomplished = true;
                    }
                    else
                    {
                        isAchievementAccomplished = false;
                    }
                    break;
                case HEARTS_TROPHY:
                    if ((pMatch.user.profile.singleLevel == 60) && Mode.SINGLEPLAYER.equals(pMatch.mode))
                    {
                        isAchievementAccomplished = true;
                    }
                    else
                    {
                        isAchievementAccomplished = false;
                    }
                    break;
                case WIN_ZERO_POINTS:
                    // Earned when the opponent finished with exactly 0 total points.
                    if (pMatch.opponent.totalPoints == 0)
                    {
                        isAchievementAccomplished = true;
                    }
                    else
                    {
                        isAchievementAccomplished = false;
                    }
                    break;
                // The remaining card-play achievements read flags recorded on the match's user.
                case ONLY_DECK_CARDS:
                    isAchievementAccomplished = pMatch.user.onlyDeckCards;
                    break;
                case ONLY_DISCARDED_CARDS:
                    isAchievementAccomplished = pMatch.user.onlyDiscardedCards;
                    break;
                case ONLY_FOUR_CARDS:
                    isAchievementAccomplished = pMatch.user.onlyFourCards;
                    break;
                case ONLY_SETS:
                    isAchievementAccomplished = pMatch.user.onlySets;
                    break;
                case ONLY_SETS_FIGURES:
                    isAchievementAccomplished = pMatch.user.onlySetsFigures;
                    break;
                case ONLY_STRAIGHTS:
                    isAchievementAccomplished = pMatch.user.onlyStraights;
                    break;
                case ONLY_STRAIGHTS_FIGURES:
                    isAchievementAccomplished = pMatch.user.onlyStraightsFigures;
                    break;
                case FULL_STRAIGHT:
                    isAchievementAccomplished = pMatch.user.fullStraight;
                    break;
                case ROYAL_STRAIGHT:
                    // ROYAL_STRAIGHT checks only the spades-specific flag.
                    isAchievementAccomplished = pMatch.user.royalStraightSpades;
                    break;
                case END_OF_MAP:
                // END_OF_MAP and any constant not listed are never earned here.
                default:
                    isAchievementAccomplished = false;
                    break;
            }
        }
        return isAchievementAccomplished;
    }

    /**
     * Number of map levels the user goes back after losing on the given level.
     */
    public static int getLostLevels(MapLevel mapLevel)
    {
        int lostLevels;
        // A null level costs one step. Otherwise BOMB costs 4, BACK icons 3, TWO icons 2, the
        // other listed icons 1, and any unlisted icon 0.
        if (mapLevel != null)
        {
            switch (mapLevel.mapIconRandom)
            {
                case BACK_BLUE:
                case BACK_ORANGE:
                case BACK_PURPLE:
                case BACK_RED:
                {
                    lostLevels = 3;
                    break;
                }
                case TWO_BLUE:
                case TWO_ORANGE:
                case TWO_PURPLE:
                case TWO_RED:
                {
                    lostLevels = 2;
                    break;
                }
                case BOMB:
                {
                    lostLevels = 4;
                    break;
                }
                case BRIDGE:
                case EMPTY:
                case PRESENT_BLUE:
                case PRESENT_ORANGE:
                case PRESENT_PURPLE:
                case PRESENT_RED:
                case PRESENT_YELLOW:
                case QUESTION_BLUE:
                case QUESTION_ORANGE:
                case QUESTION_PURPLE:
                case QUESTION_RED:
                {
                    lostLevels = 1;
                    break;
                }
                default:
                {
                    lostLevels = 0;
                    break;
                }
            }
        }
        else
        {
            lostLevels = 1;
        }
        return lostLevels;
    }

    /**
     * Number of map levels the user advances after winning the match's current level.
     */
    public static int getWonLevels(Match mMatch)
    {
        int wonLevels;
        // mMatch and its currentLevel are dereferenced directly, so both must be non-null.
        switch (mMatch.currentLevel.mapIconRandom)
        {
            case TWO_BLUE:
            case TWO_ORANGE:
            case TWO_PURPLE:
            case TWO_RED:
            {
                wonLevels = 2;
                break;
            }
            case BRIDGE:
            {
                // The opponent's share of the match total decides: 30 of 100 is 30%, giving 3
                // levels, and 50 of 100 is 50%, giving 1. A total of 0 gives NaN or Infinity,
                // which fails the test and also gives 1.
                int tot = mMatch.totalPoints;
                int opponentPoints = mMatch.opponent.totalPoints;
                float percentage = (((float) opponentPoints) / tot) * 100;
                LogUtil.i("Bridge points percentage: " + percentage);
                if (percentage < 50f)
                {
                    wonLevels = 3;
                }
                else
                {
                    wonLevels = 1;
                }
                break;
            }
            case BACK_BLUE:
            case BACK_ORANGE:
            case BACK_PURPLE:
            case BACK_RED:
            // BOMB and BACK icons, which cost extra on a loss, advance only 1 on a win.
            case BOMB:
            case EMPTY:
            case PRESENT_BLUE:
            case PRESENT_ORANGE:
            case PRESENT_PURPLE:
            case PRESENT_RED:
            case PRESENT_YELLOW:
            case QUESTION_BLUE:
            case QUESTION_ORANGE:
            case QUESTION_PURPLE:
            case QUESTION_RED:
            {
                wonLevels = 1;
                break;
            }
            default:
            {
                wonLevels = 0;
                break;
            }
        }
        return wonLevels;
    }

    /**
     * Return a random image for the start of a game.
     */
    public static String getRandomBigIcon()
    {
        // MathUtils.random(5) returns an int from 0 to 5 inclusive, so each of the six names is
        // equally likely and the default branch is not reached with this range.
        int random = MathUtils.random(5);
        LogUtil.i("RANDOM: " + random);
        String s;
        switch (random)
        {
            case 0:
                s = "empty";
                break;

            case 1:
                s = "bridge";
                break;
            case 2:
                s = "bomb";
                break;

            case 3:
                s = "back";
                break;

            case 4:
                s = "two";
                break;

            case 5:
                s = "present";
                break;

            default:
                s = "empty";
                break;
        }
        return s;
    }
}
