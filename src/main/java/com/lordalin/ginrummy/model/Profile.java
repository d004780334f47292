/*
 * Holds one player's identity, single-player and multiplayer statistics, report ("denounce")
 * counters and achievements. It is stored as JSON in the libGDX preferences "PREFS_GINRUMMY",
 * together with a SHA-1 digest built from five stat fields. saveLocal and save write both entries,
 * and isValid recomputes the digest from the stored JSON to check the pair still matches. A remote
 * copy goes through JedisService. saveInRedis pushes the whole profile, while
 * updateDenouncesFromRedis pulls only the four denounce counters back, merges them into the stored
 * profile and sets chat, name and avatar block flags in preferences.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.enums.Gender;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

public class Profile
{
	public String name, emailId, lang;
	public long creationDate, lastLogin;
	
	/**
	 * The denounce counters drive penalties elsewhere in this class: more than 20 censors the name
	 * or sets a block flag, and more than 30 cheat reports triggers the cheat punishment.
	 */
	public int singleTotalPlayed, singleTotalWon, singleLevel, multiplayerTotalPlayed, multiplayerTotalWon, multiplayerGlicko, multiplayerDeviation, multiplayerAbandoned,
			denouncesName, denouncesAvatar, denouncesCheat, denouncesLanguage;
	public double multiplayerVolatility;
	/**
	 * singleAchievements is a comma-separated list of integer achievement keys, for example "3,7",
	 * built by saveAchievement and read by getAchievements.
	 */
	public String facebookId, gender, avatar, singleAchievements;
	public int version;
	public boolean toHundred;
	
	public Profile()
	{
	}
	/**
	 * Ignores this instance's fields and checks only what is stored. It parses the stored JSON and
	 * recomputes the digest from that parsed copy, then compares it to the stored hash, so editing
	 * the stored stats without also rewriting the hash makes it return false.
	 */
	public boolean isValid()
	{
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		String hashKeyPrefs = prefs.getString("prefs_profile_hash");
		
		String prof = prefs.getString("prefs_profile");
		Profile profile = ScreenManager.getJsonParser().parseProfileFromJson(prof);
		return hashKeyPrefs.equals(profile.getHashKey());
	}
	/**
	 * Any exception while reading or parsing the stored JSON is swallowed, and null is returned,
	 * so callers must handle null.
	 */
	public static Profile getProfile()
	{
		Profile profile = null;
		try
		{
			String prof = Gdx.app.getPreferences("PREFS_GINRUMMY").getString("prefs_profile");
			profile = ScreenManager.getJsonParser().parseProfileFromJson(prof);
		}
		catch (Exception e)
		{
		}
		return profile;
	}
	/**
	 * Only delegates to getProfile, so the result comes from local preferences, not from the
	 * remote store.
	 */
	public static Profile getRedisProfile()
	{
		Profile profile = null;
		try
		{
			profile = getProfile();
		}
		catch (Exception e)
		{
		}
		return profile;
	}
	/**
	 * Parses a JSON string with the app's parser and returns null instead of throwing when parsing
	 * fails.
	 */
	public static Profile toProfile(String pJson)
	{
		Profile profile = null;
		try
		{
			profile = ScreenManager.getJsonParser().parseProfileFromJson(pJson);
		}
		catch (Exception e)
		{
		}
		return profile;
	}
	/**
	 * The digest is computed from the current fields before writing. Both keys must be written
	 * together, or isValid will fail, and nothing is persisted until flush.
	 */
	public void saveLocal()
	{
		String encoded = getHashKey();
		String s = getJson();
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString("prefs_profile", s);
		prefs.putString("prefs_profile_hash", encoded);
		prefs.flush();
		LogUtil.i("Local profile updated: " + s);
	}
	/**
	 * Concatenates abandoned, won, played, single level and Glicko with no separators, then the
	 * salt, and hashes the result. For example 1, 12, 30, 4 and 1500 give "1123041500" plus the
	 * salt. Changes to any other field do not affect the digest.
	 */
	private String getHashKey()
	{
		return ScreenManager.getPlatformUtils().encodeToSHA1(multiplayerAbandoned + "" +
				multiplayerTotalWon + "" +
				multiplayerTotalPlayed + "" +
				singleLevel + "" +
				multiplayerGlicko + "PROFILE_HASH_SALT");
	}
	/**
	 * Skipped for the default local email created by createLocal. Otherwise the JSON is stored in
	 * the remote hash "profile" under the email, and the callback only logs the reply.
	 */
	public void saveInRedis()
	{
		if (!"local@player.example".equals(this.emailId))
		{
			JedisService.hset("profile", emailId, getJson(), new Callback<String>()
			{
				@Override
				public void onCallback(String pCallbackValue)
				{
					LogUtil.i("Profile saveInRedis callback: " + pCallbackValue);
				}
			});
			
		}
	}
	
	public String getJson()
	{
		return ScreenManager.getJsonParser().parseProfile(this);
	}
	/**
	 * Unlike the instance getJson, this serializes with libGDX Json directly, set to standard JSON
	 * output rather than libGDX's relaxed formats.
	 */
	public static String getJson(Profile pProfile)
	{
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(pProfile);
	}
	public static String getJsonFromPrefs()
	{
		return Gdx.app.getPreferences("PREFS_GINRUMMY").getString("prefs_profile");
	}
	/**
	 * Same storage as saveLocal but for the given profile, and without logging.
	 */
	public static void save(Profile pProfile)
	{
		String s = ScreenManager.getJsonParser().parseProfile(pProfile);
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString("prefs_profile", s);
		prefs.putString("prefs_profile_hash", pProfile.getHashKey());
		prefs.flush();
	}
	
	public String getEmail() { return emailId; }
	/**
	 * Win percentage rounded to the nearest integer. Double.valueOf avoids integer division, and
	 * zero games gives 0; for example 7 won of 9 gives 77.78, then 78.
	 */
	public int getLocalEficciency()
	{
		double ef = 0;
		if (singleTotalPlayed != 0) ef = Double.valueOf(singleTotalWon) / singleTotalPlayed * 100;
		return (int) Math.round(ef);
	}
	public int getMultiplayerEficciency()
	{
		double ef = 0;
		if (multiplayerTotalPlayed != 0) ef = Double.valueOf(multiplayerTotalWon) / multiplayerTotalPlayed * 100;
		return (int) Math.round(ef);
	}
	public int getTotalLocalPoints() { return singleLevel; }
	public int getTotalPlayed() { return singleTotalPlayed + multiplayerTotalPlayed; }
	/**
	 * Adds the single-player level to the multiplayer Glicko rating, two different scales summed
	 * as they are.
	 */
	public int getTotalPoints() { return getTotalLocalPoints() + multiplayerGlicko; }
	/**
	 * A null or empty Facebook id both count as not linked.
	 */
	public boolean hasFacebook() { return !(facebookId == null || facebookId.equals("")); }
	@Override
	public String toString()
	{
		String s;
		s = "Name: " + name + "\n"+
				"Facebook id: " + facebookId + "\n"+
				"Gender: " + gender + "\n"+
				"Version: " + version + "\n"+
				"Email id: " + emailId + "\n"+
				"Language: " + lang + "\n\n"+
				
				"Single total played: " + singleTotalPlayed + "\n"+
				"Single level: " + singleLevel + "\n"+
				"Single total won: " + singleTotalWon + "\n"+
				
				"Multiplayer Glicko: " + multiplayerGlicko + "\n"+
				"Multiplayer Deviation: " + multiplayerDeviation + "\n"+
				"Multiplayer Volatility: " + multiplayerVolatility + "\n"+
				"Multiplayer total played: " + multiplayerTotalPlayed + "\n"+
				"Multiplayer total won: " + multiplayerTotalWon + "\n"+
				"Multiplayer total abandoned: " + multiplayerAbandoned + "\n"+
				
				"Multiplayer Denounces name: " + denouncesName + "\n"+
				"Multiplayer Denounces cheat: " + denouncesCheat + "\n"+
				"Multiplayer Denounces language: " + denouncesLanguage + "\n"+
				"Multiplayer Denounces avatar: " + denouncesAvatar + "\n";
		return s;
	}
	/**
	 * Past 20 name reports (21 or more) a localized "censored" string replaces the name.
	 */
	public String getFirstName()
	{
		if (denouncesName > 20)
		{
			return Tools.getString("censored");
		}
		return Tools.getFirstName(name);
	}
	/**
	 * Has side effects. Above 30 cheat reports it resets that counter, halves the Glicko rating
	 * with integer division (1501 becomes 750), and saves both locally and remotely. It returns
	 * true only on the call that applied this, and later calls return false until reports exceed
	 * 30 again.
	 */
	public boolean isCheater()
	{
		boolean isCheater = false;
		if (denouncesCheat > 30)
		{
			/*
			 * Punish the cheater
			 */
			denouncesCheat = 0;
			multiplayerGlicko /= 2;
			saveLocal();
			saveInRedis();
			
			isCheater = true;
		}
		return isCheater;
	}
	public int getTotalDenounces()
	{
		return denouncesAvatar + denouncesCheat + denouncesLanguage + denouncesName;
	}
	public boolean isFemale()
	{
		return Gender.FEMALE.toString().equals(gender);
	}
	/**
	 * Censored the same way as getFirstName; otherwise Facebook-linked accounts get a shortened
	 * form of the name.
	 */
	public String getName()
	{
		if (denouncesName > 20)
		{
			return Tools.getString("censored");
		}
		return hasFacebook() ? Tools.getShortName(name) : name;
	}
	/**
	 * A plain substring test on the email, so any email containing "guest" counts; a null emailId
	 * throws.
	 */
	public boolean isGuest() {
		boolean isGuest = emailId.contains("guest");
		return isGuest;
	}
	
	/**
	 * Loads the stored profile, sets the one field named by key, and saves it again, which also
	 * refreshes the digest. Unknown keys change nothing but still resave, and non-numeric values
	 * throw NumberFormatException from Integer.valueOf or Double.valueOf. Only the listed stat and
	 * counter fields can be set this way.
	 */
	public static void updateField(String key, String value)
	{
		Profile prof = Profile.getProfile();
		if ("singleTotalPlayed".equals(key)) prof.singleTotalPlayed = Integer.valueOf(value);
		else if ("singleTotalWon".equals(key)) prof.singleTotalWon = Integer.valueOf(value);
		else if ("singleLevel".equals(key)) prof.singleLevel = Integer.valueOf(value);
		else if ("singleAchievements".equals(key)) prof.singleAchievements = value;
		else if ("multiplayerTotalPlayed".equals(key)) prof.multiplayerTotalPlayed = Integer.valueOf(value);
		else if ("multiplayerTotalWon".equals(key)) prof.multiplayerTotalWon = Integer.valueOf(value);
		else if ("multiplayerAbandoned".equals(key)) prof.multiplayerAbandoned = Integer.valueOf(value);
		else if ("denouncesLanguage".equals(key)) prof.denouncesLanguage = Integer.valueOf(value);
		else if ("denouncesAvatar".equals(key)) prof.denouncesAvatar = Integer.valueOf(value);
		else if ("denouncesCheat".equals(key)) prof.denouncesCheat = Integer.valueOf(value);
		else if ("denouncesName".equals(key)) prof.denouncesName = Integer.valueOf(value);
		
		else if ("multiplayerGlicko".equals(key)) prof.multiplayerGlicko = Integer.valueOf(value);
		else if ("multiplayerDeviation".equals(key)) prof.multiplayerDeviation = Integer.valueOf(value);
		else if ("multiplayerVolatility".equals(key)) prof.multiplayerVolatility = Double.valueOf(value);
		prof.saveLocal();
	}
	
	/**
	 * Builds the default offline profile, with the fixed local email that saveInRedis skips, and
	 * saves it locally right away.
	 */
	public static Profile createLocal()
	{
		Profile profile = new Profile();
		profile.creationDate = Tools.getCurrentTime();
		profile.lastLogin = Tools.getCurrentTime();
		profile.emailId = "local@player.example";
		profile.name = Tools.getNoName();
		profile.facebookId = "";
		profile.gender = Gender.MALE.toString();
		profile.lang = "es";
		profile.toHundred = true;
		profile.avatar = "avatar_m-1";
		profile.saveLocal();
		return profile;
	}
	public boolean isDefaultEmail()
	{
		return "local@player.example".equals(emailId);
	}
	
	/**
	 * "default_man" and "default_woman" map to the first male and female avatars. With no avatar
	 * set, the choice comes from gender, and any value other than MALE gets the female avatar.
	 */
	public String getAvatar()
	{
		String av = (avatar != null && !"".equals(avatar)) ? ("default_man".equals(avatar)) ? "avatar_m-1" : ("default_woman".equals(avatar)) ? "avatar_w-1" : avatar : Gender.MALE.toString()
				.equals(gender) ? "avatar_m-1" : "avatar_w-1";
		return av;
	}
	
	public String getVolatilityAsString()
	{
		return ScreenManager.getPlatformUtils().parseDoubleAsString(multiplayerVolatility);
	}
	
	/**
	 * Asynchronous. The profile loaded at call time is captured, and the callback writes only the
	 * four counters into it before saving, so the saved result carries that copy's other fields.
	 * An empty reply leaves everything untouched.
	 */
	public static void updateDenouncesFromRedis()
	{
		final Profile actualProfile = Profile.getProfile();
		Callback<String> callback = new Callback<String>()
		{
			@Override
			public void onCallback(String pCallbackValue)
			{
				if (!Tools.isEmptyString(pCallbackValue))
				{
					Profile redisProfile = Profile.toProfile(pCallbackValue);
					actualProfile.denouncesAvatar = redisProfile.denouncesAvatar;
					actualProfile.denouncesCheat = redisProfile.denouncesCheat;
					actualProfile.denouncesLanguage = redisProfile.denouncesLanguage;
					actualProfile.denouncesName = redisProfile.denouncesName;
					actualProfile.saveLocal();
					LogUtil.i("Profile updated with denounces from redis: " + actualProfile.name);
					
					Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
					// Each flag is set only when its counter is above 20; nothing here ever sets a
					// flag back to false.
					if (actualProfile.denouncesLanguage > 20)
					{
						LogUtil.i("Chat blocked for denounces");
						prefs.putBoolean("prefs_language_blocked", true);
					}
					if (actualProfile.denouncesName > 20)
					{
						LogUtil.i("Name blocked for denounces");
						prefs.putBoolean("prefs_name_blocked", true);
					}
					if (actualProfile.denouncesAvatar > 20)
					{
						LogUtil.i("Avatar blocked for denounces");
						prefs.putBoolean("prefs_avatar_blocked", true);
					}
					if (actualProfile.denouncesCheat > 20)
					{
						// Reported as a cheater: nothing is done here
					}
					prefs.flush();
					// Any profile with at least one report is added to the remote sorted set
					// "denounces", scored by its total reports, with no reply callback.
					int total = actualProfile.getTotalDenounces();
					if (total >= 1 )
					{
						JedisService.zadd("denounces", total, actualProfile.emailId, null);
					}
				}
			}
		};
		JedisService.getProfile(actualProfile.emailId, callback);
	}
	
	/**
	 * Strips the text "null" and writes the cleaned string back to the field before splitting.
	 * This undoes the "null7" that saveAchievement produces when it appends to a null field. Each
	 * piece is parsed as an integer key and mapped to its Achievement.
	 */
	public ArrayList<Achievement> getAchievements()
	{
		ArrayList<Achievement> achievements = new ArrayList<Achievement>();
		if(Tools.isValidString(singleAchievements)){
			singleAchievements = singleAchievements.replace("null", "");
			String[] achs = singleAchievements.split(",");
			for(String ach : achs){
				Integer achKey = Integer.valueOf(ach);
				achievements.add(Achievement.getAchievement(achKey));
			}
		}
		return achievements;
	}
	
	public boolean hasAchievement(Achievement ach){
		ArrayList<Achievement> achs = getAchievements();
		return achs.contains(ach);
	}
	
	/**
	 * Appends the key with a comma when the list already passes Tools.isValidString; otherwise it
	 * concatenates directly, so "3" plus key 7 gives "3,7". Duplicates are not checked, and the
	 * result is saved locally.
	 */
	public void saveAchievement(Achievement achievement){
		int achKey = Achievement.getAchievementKey(achievement);
		if(Tools.isValidString(singleAchievements)){
			singleAchievements =singleAchievements + "," + achKey;
		}
		else{
			singleAchievements =singleAchievements + achKey;
		}
		saveLocal();
	}
	
	/**
	 * Identity is the email alone, and hashCode uses the same field, so the two stay consistent; a
	 * Profile with a null email throws here when compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Profile)) return false;
		Profile p = (Profile)obj;
		return p.emailId.equals(emailId);
	}
	
	@Override
	public int hashCode() {
		return emailId == null ? 0 : emailId.hashCode();
	}
}
