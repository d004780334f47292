/*
 * Marks a level on the map. Every constructor converts its coordinates with Tools.getScreenPixels.
 * Constructors without a number leave it 0, and those without an icon leave mapIcon null. No
 * constructor sets mapIconRandom or powerUp.
 */
package com.lordalin.ginrummy.model;

import com.lordalin.ginrummy.enums.MapIcon;
import com.lordalin.ginrummy.enums.PowerUp;
import com.lordalin.ginrummy.utils.Tools;

public class MapLevel {

	public int number;
	public float x;
	public float y;
	public MapIcon mapIcon;
	public MapIcon mapIconRandom;
	public PowerUp powerUp;
	
	public MapLevel(int pNumber, int pX, int pY, MapIcon pMapIcon){
		this.x = Tools.getScreenPixels(pX);
		this.y = Tools.getScreenPixels(pY);
		this.number = pNumber;
		this.mapIcon = pMapIcon;
	}
	
	public MapLevel(int pNumber, int pX, int pY){
		this.x = Tools.getScreenPixels(pX);
		this.y = Tools.getScreenPixels(pY);
		this.number = pNumber;
	}
	
	public MapLevel(int pX, int pY, MapIcon pMapIcon){
		this.x = Tools.getScreenPixels(pX);
		this.y = Tools.getScreenPixels(pY);
		this.mapIcon = pMapIcon;
	}
	
	public MapLevel(int pX, int pY){
		this.x = Tools.getScreenPixels(pX);
		this.y = Tools.getScreenPixels(pY);
		this.mapIcon = null;
	}

	@Override
	public String toString() {
		return "Level: " + number + ", x: " + x
				+ ", y: " + y + ", Icon: " + mapIcon; 
	}
}
