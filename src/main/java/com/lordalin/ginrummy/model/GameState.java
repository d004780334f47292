/*
 * Snapshot of a saved game, converted to and from JSON with libGDX Json. toJson serializes the
 * public fields, parse reads a given string, and obtain reads the prefs_saved_game entry of the
 * PREFS_GINRUMMY preferences.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;

public class GameState {
	
	public ArrayList<String> cardsUser;
	public ArrayList<String> cardsOpponent;
	public String discardCard;
	public int totalPointsUser;
	public int totalPointsOpponent;
	public int totalPoints;
	public String powerUp;
	public String mapIcon, mapIconRandom;
	public int level;
	public boolean royalStraightSpades;
	public boolean onlyFourCards;
	public boolean onlyStraights;
	public boolean onlyStraightsFigures;
	public boolean onlySets;
	public boolean onlySetsFigures;
	public boolean onlyDeckCards;
	public boolean onlyDiscardedCards;
	public boolean fullStraight;
	
	/**
	 * Every exception is swallowed, so a string that cannot be read gives null, and callers must
	 * check the result.
	 */
	public static GameState parse(String json) {
		Json jsonE = null;
		GameState state = null;

		try {
			jsonE = new Json();
			jsonE.setOutputType(JsonWriter.OutputType.json);
			state = jsonE.fromJson(GameState.class, json);
		} catch (Exception e) {

		}

		return state;
	}
	
	/**
	 * Works like parse but fetches the stored string itself, and any failure while reading or
	 * parsing gives null.
	 */
	public static GameState obtain() {
		Json jsonE = null;
		GameState state = null;

		try {
			String jsonPrefs = Gdx.app.getPreferences("PREFS_GINRUMMY").getString("prefs_saved_game", null);
			jsonE = new Json();
			jsonE.setOutputType(JsonWriter.OutputType.json);
			state = jsonE.fromJson(GameState.class, jsonPrefs);
		} catch (Exception e) {

		}

		return state;
	}
	
	/**
	 * Uses the same JSON output type as the readers, so the result can be fed back to parse.
	 */
	public String toJson() {
		String json = null;
		final Json jsonE = new Json();
		jsonE.setOutputType(JsonWriter.OutputType.json);
		json = jsonE.toJson(this);

		return json;
	}
}
