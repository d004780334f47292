/*
 * Pairs a Category with optional limit and level values, which stay 0 unless a constructor sets
 * them, and prints only the category.
 */
package com.lordalin.ginrummy.model;

import com.lordalin.ginrummy.enums.Category;

public class Rank
{
	public Category category;
	public int limit, level;
	
	public Rank(Category pCategory)
	{
		category = pCategory;
	}
	
	public Rank(Category pCategory, int pLimit)
	{
		category = pCategory;
		limit = pLimit;
	}
	
	public Rank(Category pCategory, int pLimit, int pLevel)
	{
		category = pCategory;
		limit = pLimit;
		level = pLevel;
	}
	
	@Override
	public String toString()
	{
		return category.toString();
	}
}
