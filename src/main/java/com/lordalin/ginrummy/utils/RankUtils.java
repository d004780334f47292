/*
 * Maps rank levels 9 down to 0 to Rank objects with rising point limits. From a point total it
 * derives a player's rank, the neighbouring ranks and the progress toward the next rank. Level 9
 * is the lowest rank, starting at 0 points, and level 0 is the highest, reached at 5000.
 */
package com.lordalin.ginrummy.utils;

import com.lordalin.ginrummy.enums.Category;
import com.lordalin.ginrummy.model.Rank;

import java.util.SortedMap;
import java.util.TreeMap;

public class RankUtils {

    /**
     * Keyed by level; the static block fills keys 0 to 9, with limits increasing as the level
     * number falls.
     */
    public static SortedMap<Integer, Rank> mRanks = new TreeMap<Integer, Rank>();
    static
    {
        mRanks.put(9, new Rank(Category.LEVEL_9,0,9));
        mRanks.put(8, new Rank(Category.LEVEL_8,1000,8));
        mRanks.put(7, new Rank(Category.LEVEL_7,1200,7));
        mRanks.put(6, new Rank(Category.LEVEL_6,1600,6));
        mRanks.put(5, new Rank(Category.LEVEL_5,1900,5));
        mRanks.put(4, new Rank(Category.LEVEL_4,2200,4));
        mRanks.put(3, new Rank(Category.LEVEL_3,2500,3));
        mRanks.put(2, new Rank(Category.LEVEL_2,2900,2));
        mRanks.put(1, new Rank(Category.LEVEL_1,3800,1));
        mRanks.put(0, new Rank(Category.LEVEL_0,5000,0));
    }

    public static Rank getRank(Integer pLevel)
    {
        return mRanks.get(pLevel);
    }

    public static Rank getRankByPoints(int pPoints)
    {
        Rank rank = null;

        // Walks from level 9 toward level 0 and stops at the first limit above the points,
        // returning the level just below it. For example, 1500 points stops at level 6 (limit
        // 1600) and returns level 7 (limit 1200). At 5000 points or more the loop never stops
        // early and ends on level 0.
        for (int i=mRanks.values().size()-1 ;i>=0 ;i--) {
        	rank = mRanks.get(i);
        	if (pPoints < rank.limit) {
        		rank = mRanks.get(i+1);
        		break;
        	}
        	
        	rank = mRanks.get(0);
		}

        return rank;
    }

    public static Rank getNextRank(Rank pRank)
    {
        Rank nextRank = null;

        int nextLevel = pRank.level - 1;
        if(nextLevel == 0)
        {
            nextRank = mRanks.get(0);
        }
        else if(nextLevel == -1)
        {
            // Level 0 is the top rank, so there is no next rank.
            nextRank = null;
        }
        else
        {
            nextRank = mRanks.get(nextLevel);
        }

        return nextRank;
    }
    
    public static Rank getPreviousRank(Rank pRank)
    {
        Rank previousRank = null;

        int previousLevel = pRank.level + 1;
        if(previousLevel > 9)
        {
            previousRank = null;
        }
        else
        {
            previousRank = mRanks.get(previousLevel);
        }

        return previousRank;
    }

    /**
     * Example: 2000 points is level 5 (limit 1900), and level 4 starts at 2200, so (100 * 100) /
     * 300 rounds to 33. At level 0 there is no next rank and the result stays 100.
     */
    public static int getCompletedeRankPercentage(int totalPoints) {
        int percentage = 100;

        Rank actualRank = RankUtils.getRankByPoints(totalPoints);
        Rank nextRank = RankUtils.getNextRank(actualRank);

        if(nextRank == null) {
            return percentage;
        }

        int baseLimit = actualRank == null ? 0 : actualRank.limit;
        int levelPoints = nextRank.limit - baseLimit;
        int myLevelPoints = totalPoints - baseLimit;

        float percentageCompleted = (myLevelPoints * 100f) / levelPoints;
        percentage = Math.round(percentageCompleted);

        return percentage;
    }

    public static String getMedal(Rank pRank) {
        String medal = "wood";
        return medal;
    }
}
