/*
 * Turns game-data operations into HTTP calls against a remote key-value store. Each operation
 * becomes a path such as "hget/profile/<id>", which doRequest signs with a SHA-1 of the path plus
 * a shared constant and sends through libGDX's Gdx.net. doRequest passes the body to the callback
 * only when the response's "Lordalin" header equals a second hash derived from the first;
 * mismatches, network failures and cancellations all reach the callback as null. pipe batches
 * several "q[]=" commands into one request whose answer is a JSON array with one entry per
 * command, in the order they were queued. Higher-level methods chain these calls asynchronously:
 * ids from a sorted set, then profiles through hmget, then User objects through setUsersList.
 * getRanking also passes ids between its two steps through the static vals field.
 */
package com.lordalin.ginrummy.services;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class JedisService {

	/**
	 * Default host that getBaseUrl returns when no "host" preference is stored.
	 */
	public final static String BASE = "http://cardgame.example";
	/**
	 * getHash strips this prefix from a url before hashing, so a path that carries it hashes the
	 * same as the bare path.
	 */
	private final static String BASE_URL = BASE+"/api/";
	/**
	 * Appended to the path to make the request hash, and appended to that hash to compute the
	 * value the response header must match.
	 */
	private final static String PASSWORD_HASH = "PASSWORD_HASH_PLACEHOLDER";

	/**
	 * Written by getRanking's zrevrange callback and read by its later hmget callback, so that the
	 * pipe results can be matched back to ids; the field is shared by every getRanking call.
	 */
	private static String vals[] = null;
	
	
	/**
	 * Each overload below fills in the defaults of GET, no parameters and non-blocking before it
	 * reaches the five-argument doRequest.
	 */
	public static void doRequest(String url, Map<String, String> parameters, final Callback<String> callback) {
		doRequest(url, "GET", parameters, callback);
	}

	public static void doRequest(String url, Callback<String> callback) {
		doRequest(url, "GET", null, callback);
	}
	
	public static void doRequest(String url, Callback<String> callback, boolean blocking) {
		doRequest(url, "GET", null, callback, blocking);
	}

	public static void doRequest(String url, final String method, Callback<String> callback, boolean blocking) {
		doRequest(url, method, null, callback, blocking);
	}


	/**
	 * NON BLOCKING METHOD
	 */
	public static void doRequest(String url) {
		// The null callback is still wrapped inside doRequest, so the response is checked and then
		// discarded.
		doRequest(url, "GET", null, null);
	}

	public static void doRequest(String url, final String method, Callback<String> callback) {
		doRequest(url, method, null, callback);
	}

	public static void doRequest(String url, final String method, Map<String, String> parameters, final Callback<String> callback) {
		doRequest(url, method, parameters, callback, false);
	}



	/**
	 * Sends a signed request; the response is accepted only if its "Lordalin" header matches the local hash.
	 * The parameters join the signed url as its query; a blocking request returns once its callback has run.
	 */
	public static void doRequest(String url, final String method, Map<String, String> parameters, final Callback<String> pCallback, boolean blocking) {
		
		// The method string goes straight into the libGDX request; the command helpers below
		// always pass "GET".
		Net.HttpRequest request = new Net.HttpRequest(method);
		// The parameters are joined as key=value pairs and the leading '&' is cut off, so {a=1,
		// b=2} becomes "?a=1&b=2". This happens before hashing, so the signature covers the query
		// too.
		if (parameters != null && !parameters.isEmpty()) {
			String query = "";
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				query += "&" + parameter.getKey() + "=" + parameter.getValue();
			}
			url += "?" + query.substring(1);
		}
		// A count of 0 makes the await at the end return at once; a count of 1 makes the calling
		// thread wait until a listener method has run the wrapper below.
		final CountDownLatch answered = new CountDownLatch(blocking ? 1 : 0);
		final Callback<String> callback = new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				try {
					if (pCallback != null)
						pCallback.onCallback(pCallbackValue);
				} finally {
					// Counting down in finally releases a blocking caller even when the caller's
					// own callback throws.
					answered.countDown();
				}
			}
		};

		// The hash is computed before the path is encoded, and the same value is reused below to
		// check the response.
		final String hash = getHash(url);
		// The request path has the form "/api/<hash>/<url>", and this whole string is passed
		// through Tools.encode before the base url is prepended.
		String urlEncoded =  Tools.encode("/api/"+hash+ "/" +url);
		request.setUrl(getBaseUrl()+ "/" + urlEncoded);
		
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				String result = httpResponse.getResultAsString();
				String val = httpResponse.getHeader("Lordalin");
				// The expected header is SHA-1(requestHash + constant), so a response counts as
				// genuine only for this specific request.
				String hashNew = JedisService.hash(hash+PASSWORD_HASH);

				if (hashNew.equals(val)) {
					if (callback != null)
						callback.onCallback(result);
				} else {
					// A mismatch goes through failed(), so callers see it as the same null as a
					// network error.
					failed(new Exception("Hash from server was not the same as hash here. Server hash: "+ val+ ", Local hash: "+ hashNew));
				}
			}

			public void failed(Throwable t) {
				LogUtil.i("Failed http: " + t);
				if (callback != null)
					callback.onCallback(null);
			}

			public void cancelled() {
				LogUtil.i("cancelled http");
				if (callback != null)
					callback.onCallback(null);
			}
		});
		// Not-blocking requests pass straight through because the latch starts at 0.
		try {
			answered.await();
		} catch (InterruptedException e) {
			// On interrupt the flag is restored and the method returns without waiting for the
			// response.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Hashes the url with any BASE_URL prefix removed, with the constant appended, using the
	 * platform's SHA-1 helper.
	 */
	private static String getHash(String url) {
		String parsed = url.replace(BASE_URL, "");
		String hash = ScreenManager.getPlatformUtils().encodeToSHA1(parsed + PASSWORD_HASH);
		return hash;
	}

	/**
	 * Plain SHA-1 of the given value; it is used only for the expected response header.
	 */
	private static String hash(String value) {
		String hash = ScreenManager.getPlatformUtils().encodeToSHA1(value);
		return hash;
	}
	
	
	
	
	/**
	 * COMMANDS
	 */
	
	public static void hget(final String set, final String key, final Callback<String> callback) {
		// Each helper builds a "command/arg/..." path. Exceptions thrown while building or sending
		// are logged and not passed on, and in that case the callback does not run.
		try {
			// Among these helpers, only hset, rpush and lpush URL-encode an argument; set, key and
			// id arguments go into the path as given.
			doRequest("hget/" + set + "/" + key, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void hdel(final String set, final String key, final Callback<String> callback) {
		try {
			doRequest("hdel/" + set + "/" + key, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void srem(final String set, final String key, final Callback<String> callback) {
		try {
			doRequest("srem/" + set + "/" + key, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void sismember(final String set, final String key, final Callback<String> callback) {
		try {
			doRequest("sismember/" + set + "/" + key, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void incr(final String set, final Callback<String> callback) {
		try {
			doRequest("incr/" + set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void lrange(final String set, final int start, final int stop, final Callback<String> callback) {
		try {
			// start and stop may be negative and then count from the tail of the list; the chat
			// methods use -50/-1 for the last 50 entries.
			doRequest("lrange/" + set + "/"+start+"/"+stop, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void lrem(final String set, final String value, final int count, final Callback<String> callback) {
		try {
			// The path puts count before value, which is the reverse of the parameter order.
			doRequest("lrem/" + set+"/"+count+"/"+value, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void setex(final String set, final int time, final String val, final Callback<String> callback) {
		try {
			// time goes into the path as the expiry; the chat methods pass 10 to keep short-lived
			// presence keys.
			doRequest("setex/" + set + "/"+time+"/"+val, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void get(final String set, final Callback<String> callback) {
		try {
			doRequest("get/" + set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void ping(final Callback<String> callback) {
		try {
			String url = "ping";
			doRequest(url, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Sends any path as given, through the same signing and header check.
	 */
	public static void ping(String url, final Callback<String> callback) {
		try {
			doRequest(url, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void hset(final String set, final String key, final String data, final Callback<String> callback) {
		try {
			// data is URL-encoded as UTF-8 so that slashes and other reserved characters cannot
			// split the path; any encoding exception is logged below.
			doRequest("hset/" + set + "/" + key + "/" + URLEncoder.encode(data,"UTF-8"), "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	
	
	public static void pipe(String param, final Callback<String> callback) {
		try {
			// The whole query string is part of the hashed url, so the server must verify the
			// signature over "pipe?" plus every q[] entry.
			String url = "pipe?"+param;
			// For an invalid param nothing is sent and the callback never runs, so callers that
			// build an empty pipe never hear back.
			if(Tools.isValidString(param)){
				doRequest(url, "GET", callback);			
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void pipe(Map<String,String> params, final Callback<String> callback) {
		try {
			String url = "pipe";
			// The map is turned into the query by doRequest's parameter joining, where keys and
			// values are not encoded.
			doRequest(url, "GET", params, callback);			
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zrevrank(final String set, final String key, final Callback<String> callback) {
		try {
		
			doRequest("zrevrank/" + set + "/"+key, "GET", callback);
			
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void getProfile(final String key, final Callback<String> callback) {
		// Profiles are stored in the "profile" hash under the player's id; the other methods use
		// the emailId as that id.
		hget("profile", key, callback);
	}
	
	public static void updateProfile(final String key, final String data, final Callback<String> callback) {
		hset("profile", key, data, callback);
	}

	
	public static void hlen(final String set, final Callback<String> callback) {
		try {
			doRequest("hlen/" + set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void lpop(final String set, final Callback<String> callback) {
		try {
			doRequest("lpop/" + set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void blpop(final int timeout, final String set, final Callback<String> callback) {
		try {
			// The timeout comes before the list name in the path.
			doRequest("blpop/" +timeout+"/"+ set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zcard(final String set, final Callback<String> callback) {
		try {
			doRequest("zcard/" + set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zscore(final String set, final String id, final Callback<String> callback) {
		try {
			doRequest("zscore/" + set+"/"+id, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void rpush(final String set, final String data, final Callback<String> callback) {
		try {
			doRequest("rpush/" + set + "/" + URLEncoder.encode(data,"UTF-8"), "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	
	public static void lpush(final String set, final String data, final Callback<String> callback) {
		try {
			doRequest("lpush/" + set + "/" + URLEncoder.encode(data,"UTF-8"), "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	

	public static void rpush(final String set, final String data, boolean blocking, final Callback<String> callback) {
		try {
			// Same as the other rpush, but with the blocking flag, so it can wait on the calling
			// thread until the response has been handled.
			doRequest("rpush/" + set + "/" + URLEncoder.encode(data,"UTF-8"), "GET", callback, blocking);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	
	public static void zrevrange(final String set, final int start, final int end, final Callback<String> callback) {
		try {
			doRequest("zrevrange/" + set + "/" + start + "/" + end, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zrange(final String set, final int start, final int end, final Callback<String> callback) {
		try {
			doRequest("zrange/" + set + "/" + start + "/" + end, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zrank(final String set, final String id, final Callback<String> callback) {
		try {
			doRequest("zrank/" + set+ "/" + id, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void hmget(final String set, final String[] list, final Callback<String> callback) {
		try {
			// For {"x","y"} the loop yields "/x/y/", and the request path becomes
			// "hmget/profile/x/y/".
			String values = "/";
			for (int i = 0; i < list.length; i++) {
				values += list[i] + "/";
			}
			
			// With an empty list no request is sent and the callback is never called.
			if(list.length != 0)
				doRequest("hmget/" + set + values, "GET", callback);
			
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zadd(final String set, final long time, final String id, final Callback<String> callback) {
		try {
			// The score comes before the member in the path; addFriend passes the current time in
			// milliseconds as the score.
			doRequest("zadd/" + set + "/" + time + "/" + id, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void llen(final String set, final Callback<String> callback) {
		try {
			doRequest("llen/" + set, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void zrem(final String set, final String id, final Callback<String> callback) {
		try {
			doRequest("zrem/" + set+"/"+id, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	public static void ltrim(final String set, final int from, final int to, final Callback<String> callback) {
		try {
			doRequest("ltrim/" + set +"/"+from+"/"+to, "GET", callback);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * ltrim to 0..0 keeps only the head of the list, and the lpop on "OK" then removes that head,
	 * which leaves the list empty.
	 */
	public static boolean emptyQueue(final String key, final Callback<String> callback) {
		boolean emptyOK = false;
		try {
			LogUtil.i("Emptying queue: "+key);
			ltrim(key, 0, 0, new Callback<String>() {

				@Override
				public void onCallback(String pCallbackValue) {
					if("OK".equals(pCallbackValue)){
						LogUtil.i("Queue: " + key + ", emptied.");
						lpop(key, null);
					}
				}
			});
			
			
			// This is set as soon as the ltrim request has been issued, before any response
			// arrives, so true means only that no exception was thrown while sending.
			emptyOK = true;
			
		} catch (Exception e) {
			
		}
		
		return emptyOK;
	}
	
	/**
	 * When the value starts with a quote, the first and last characters are dropped, the rest is
	 * trimmed, and every backslash is removed, so "\"12.5\"" becomes "12.5". null and unquoted
	 * values are returned unchanged.
	 */
	public static String removeQuotes(String val){
		if(val != null && val.startsWith("\"")){
			val = val.substring(1,val.length()-1).trim();
			val = val.replace("\\", "");			
		}
		return val;
	}
	
	
	/**
	 * Converts a JSON response into a list of element strings through the shared parser; every
	 * profile lookup below relies on it.
	 */
	public static List<String> getStringList(String pCallbackValue){
		return ScreenManager.getJsonParser().getStringList(pCallbackValue);
	}
	
	
	/**
	 * zrevrange 0..0 gives the single highest-scored member of the set, and that member's profile
	 * is then fetched.
	 */
	public static void getLastPlayerInWaitingList(final String set, final Callback<Object> callback) {
		try {
			zrevrange(set, 0,0, new Callback<String>() {

				@Override
				public void onCallback(String pCallbackValue) {
					// An empty reply means the set has no members, so the caller gets null without
					// a second request.
					if("".equals(pCallbackValue)){
						callback.onCallback(null);		
					}else{
						hget("profile", pCallbackValue,  new Callback<String>() {
	
							@Override
							public void onCallback(String pCallbackValue) {
								if(Tools.isValidString(pCallbackValue)){									
									// The hget result goes through the same list parsing as hmget
									// results, and only the first parsed user is reported.
									List<String> list = getStringList(pCallbackValue);
									final ArrayList<User> players = new ArrayList<User>();
									setUsersList(players, list);
									if(players.isEmpty()){
										callback.onCallback(null);		
									}else{
										callback.onCallback(players.get(0));
									}
								}else{
									callback.onCallback(null);		
								}
							}
	
						});
					}
				}
			});
		} catch (Exception e) {
			LogUtil.i(e);
		}
		
	}
	
	
	/**
	 * Appends one User per entry that parses. Entries that are null or "undefined", that belong to
	 * banned users, or that throw while parsing are skipped, and each failure is logged without
	 * stopping the loop.
	 */
	private static void setUsersList(ArrayList<User> pUsers, List<String> pList ) {
		int i=0;
		for ( String v: pList) {
			try {
				// Both null and "undefined" count as absent entries for ids that have no profile.
				if("undefined".equals(v) || v == null){
					
				}else{									
					User user = new User(false);							
					JsonValue object = new JsonReader().parse(v);
					String fbId = null;
					// facebookId is read from the raw JSON and copied onto the parsed profile
					// afterwards, so the raw field wins over whatever toProfile set.
					if(object.has("facebookId")){
						fbId = object.getString("facebookId");
					}
					user.profile = Profile.toProfile(v);
					
					// The ban list is checked by emailId, and skipped users do not count toward
					// the limit.
					if(Cache.BANNED_USERS.contains(user.profile.emailId, false)){
						LogUtil.i("User "+user.profile.emailId+" is banned, ignore it!!!");
						continue;
					}
					
					if(fbId != null){
						user.profile.facebookId = fbId;
					}
					// i counts only added users, so at most 99 are kept; later entries are still
					// parsed but then dropped.
					if(user.profile != null && i < 99){
						pUsers.add(user);
						i++;
					}
				}
			}catch (Exception e) {
				LogUtil.i("Error parsing user: "+v);
				LogUtil.i("Index was: "+i);
				LogUtil.i(e);
			}
		}
	}
	
	
	
	/**
	 * zrevrange returns ids from highest score to lowest as a comma-separated string, and their
	 * profiles are fetched with one hmget.
	 */
	public static void getUsersList(String set, int begin, int end,final Callback<Object> callback) {
		try {			
			
			final ArrayList<User> players = new ArrayList<User>();
			final Callback<String> callbk = new Callback<String>() {

				@Override
				public void onCallback(String pCallbackValue) {
					List<String> list = getStringList(pCallbackValue);
	
					setUsersList(players, list);

					callback.onCallback(players);
				}

			};
			
			zrevrange(set, begin, end, new Callback<String>() {
				
				@Override
				public void onCallback(String pCallbackValue) {
					// An empty or invalid id list reports the still-empty players list instead of
					// null.
					if(!Tools.isValidString(pCallbackValue)){
						callback.onCallback(players);	
					}else{						
						String[] vals = pCallbackValue.split(",");
						if(vals.length > 0)
							hmget("profile", vals, callbk);
					}
				}
			});

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	
	
	/**
	 * The same flow as getUsersList, but zrange orders ids from lowest score to highest.
	 */
	public static void getNonRevUsersList(String set, int begin, int end,final Callback<Object> callback) {
		try {			
			
			final ArrayList<User> players = new ArrayList<User>();
			final Callback<String> callbk = new Callback<String>() {

				@Override
				public void onCallback(String pCallbackValue) {
					List<String> list = getStringList(pCallbackValue);
	
					setUsersList(players, list);

					callback.onCallback(players);
				}

			};
			
			zrange(set, begin, end, new Callback<String>() {
				
				@Override
				public void onCallback(String pCallbackValue) {
					if(!Tools.isValidString(pCallbackValue)){
						callback.onCallback(players);	
					}else{						
						String[] vals = pCallbackValue.split(",");
						if(vals.length > 0)
							hmget("profile", vals, callbk);
					}
				}
			});

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * One pipe reads the last 50 global chat messages and refreshes the two 10-second presence
	 * keys for this player.
	 */
	public static void checkGlobalChat(final String emailId, final Callback<Object> pCallback){
		String pipe = "q[]=lrange/chat_global_gin/-50/-1&";
		pipe += "q[]=setex/chat_live_"+emailId+"/10/live&";
		pipe += "q[]=setex/chatparticipants_"+emailId+"/10/1";
		
		pipe(pipe, new Callback<String>() {
			
			@Override
			public void onCallback(String pCallbackValue) {
				LogUtil.i("Added friend response: "+pCallbackValue);
				Map<String, String> froms = new LinkedHashMap<String, String>();
				// Entry 0 of the pipe array holds the lrange result as a string, which is parsed
				// again into a list of message JSON strings.
				for (String v : getStringList(pCallbackValue == null ? null : new JsonReader().parse(pCallbackValue).getString(0))) {
					String from = WebData.toWebData(v).from;
					Profile profile = Profile.toProfile(from);
					// Keying by emailId keeps one entry per sender. put keeps the first-seen
					// position but stores the latest value, so messages from A, B, A give A then
					// B, with A's last profile.
					if (profile != null) froms.put(profile.emailId, from);
				}
				ArrayList<User> players = new ArrayList<User>();
				setUsersList(players, new ArrayList<String>(froms.values()));
				pCallback.onCallback(players);
			}
		});
	}

	
	/**
	 * The list is returned at once and filled later, so the returned object and the one passed to
	 * the callback are the same list. Until the callbacks run, it is empty.
	 */
	static public ArrayList<User> getRanking(final Callback<Object> callback) {


		final ArrayList<User> players = new ArrayList<User>();

		try {
			final Callback<String> callbk = new Callback<String>() {

				@Override
				public void onCallback(String pCallbackValue) {
					if(Tools.isValidString(pCallbackValue)){
						List<String> list = getStringList(pCallbackValue);
		
						setUsersList(players, list);
						// The zscore queries are built in vals order, so pipe entry k belongs to
						// vals[k], and indexOf maps each user back to its score.
						final List<String> ids = Arrays.asList(vals);
						String pipe = "";
						try {
							for (String id : vals) {
								// Ids are URL-encoded here because they are placed into a q[]
								// value of the query.
								pipe += "q[]=zscore/ranking/"+URLEncoder.encode(id,"UTF-8")+"&";
							}
						} catch (Exception e) {
							LogUtil.e(e);
						};
	
						pipe(pipe, new Callback<String>() {
	
							@Override
							public void onCallback(String pCallbackValue) {
								LogUtil.i("pipe callback: "+pCallbackValue);
								if(Tools.isValidString(pCallbackValue)){
									JsonValue json = new JsonReader().parse(pCallbackValue);
		
									for (User user : players) {
										try {
											// A user whose emailId is not in ids gives index -1;
											// the exception that follows is swallowed and leaves
											// that user's score unchanged.
											String ste = removeQuotes(json.getString(ids.indexOf(user.profile.emailId)));
											double pt = Double.valueOf(ste);
											// The score is truncated toward zero, so 1523.8
											// becomes 1523.
											user.profile.multiplayerGlicko = (int)pt;
										} catch (Exception e2) {}
		
									}
									callback.onCallback(players);
								}else{
									callback.onCallback(players);
								}
							}
						});
					}else{
						callback.onCallback(players);
					}
				}

			};

			// The top 100 members, ranks 0 to 99, are read in descending score order.
			zrevrange("ranking", 0, 99, new Callback<String>() {
				
				@Override
				public void onCallback(String pCallbackValue) {
					if(Tools.isValidString(pCallbackValue)){
						vals = pCallbackValue.split(",");
						vals = removeBanned(vals);
						// When every id is banned, no profile request is sent and the callback
						// does not run.
						if(vals.length > 0){
							hmget("profile", vals, callbk);
						}
					}else{
						callback.onCallback(players);
					}
				}
			});
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return players;

	}


	/**
	 * Keeps the order of ids and drops every id found in the ban list.
	 */
	protected static String[] removeBanned(String[] ids) {
		ArrayList<String> finalVals = new ArrayList<String>();
		
		for(String v: ids){
			if(!Cache.BANNED_USERS.contains(v, false)){
				finalVals.add(v);
			}
		}
		
		return finalVals.toArray(new String[0]);
	}
	
	
	
	public static void getRanks(final String set, final String id, final Callback<Object> callback) {

		// Slot 0 holds the rank as a Long and slot 1 holds the score as a Double; -1 in either
		// slot means the value was not found.
		final Object vals[] = new Object[2];
		vals[0] = -1l;
		vals[1] = -1d;
		
		try {
			
			String pipe = "q[]=zrevrank/"+URLEncoder.encode(set,"UTF-8")+"/"+URLEncoder.encode(id,"UTF-8")+"&";
			pipe += "q[]=zscore/"+URLEncoder.encode(set,"UTF-8")+"/"+URLEncoder.encode(id,"UTF-8");
			
			
			pipe(pipe, new Callback<String>() {
	
				@Override
				public void onCallback(String pCallbackValue) {
					try{
						JsonValue json = new JsonReader().parse(pCallbackValue);
						// null, "null" or empty entries keep the -1 default, so a member missing
						// from the set reports [-1, -1.0].
						if(json.getString(0) == null || "null".equals(json.getString(0)) || "".equals(json.getString(0))){
							
						}else{
							// A reply of ["3","1500"] gives [3L, 1500.0].
							String ste = removeQuotes(json.getString(0));											
							vals[0] = Long.valueOf(ste);	
						}
					
						if(json.getString(1) == null || "null".equals(json.getString(1)) || "".equals(json.getString(1))){
							
						}else{
							String ste = removeQuotes(json.getString(1));											
							vals[1] = Double.valueOf(ste);	
						}
					}catch (Exception e2) {}
					callback.onCallback(vals);
				}
			});			
		} catch (Exception e1) {			
			callback.onCallback(vals);
		}
	}
	
	
	public static void getMultiplayerMenuData(final Callback<Object> callback) {

		// The three slots are the size of waiting_gin, the number of profiles, and the size of
		// new_connected; -1 marks a count that could not be read.
		final Long vals[] = new Long[3];
		vals[0] = -1l;
		vals[1] = -1l;
		vals[2] = -1l;
		
		try {
			
			String pipe = "q[]=zcard/waiting_gin&";
			pipe += "q[]=hlen/profile&";
			pipe += "q[]=zcard/new_connected";
			
			pipe(pipe, new Callback<String>() {
	
				@Override
				public void onCallback(String pCallbackValue) {
					try{
						JsonValue json = new JsonReader().parse(pCallbackValue);
						if(Tools.isValidString(json.getString(0))){
							String ste = removeQuotes(json.getString(0));											
							vals[0] = Long.valueOf(ste);	
						}
					
						if(Tools.isValidString(json.getString(1))){
							String ste = removeQuotes(json.getString(1));											
							vals[1] = Long.valueOf(ste);	
						}

						if(Tools.isValidString(json.getString(2))){
							String ste = removeQuotes(json.getString(2));											
							vals[2] = Long.valueOf(ste);	
						}
					}catch (Exception e2) {}
					
					callback.onCallback(vals);
				}
			});			
		} catch (Exception e1) {			
			callback.onCallback(vals);
		}
	}
	
	/**
	 * Resolves the given users' Facebook ids to emailIds through the "facebook_ids" hash, then
	 * loads those profiles.
	 */
	public static void getFacebookUsers(final ArrayList<User> fbUsers, final Callback<Object> finalCallbak) {

		try {
			// An empty input is reported as null at once.
			if (fbUsers.isEmpty()) {
				finalCallbak.onCallback(null);
			}
			String[] fbIdsStr = new String[fbUsers.size()];
			int i=0;
			for(User u: fbUsers){
				fbIdsStr[i] = u.facebookId;
				i++;
			}
			LogUtil.i(fbIdsStr);
			Callback<String> callbk = new Callback<String>() {

				@Override
				public void onCallback(String pCallbackValue) {
					final List<String> friendsIds = new ArrayList<String>();
					LogUtil.i("pCallbackValue: " +pCallbackValue);
					if (Tools.isValidString(pCallbackValue)) {
						List<String> results = getStringList(pCallbackValue);
						for(String friendEmailId: results){
							// Null lookups and the local player's own emailId are left out of the
							// friend list.
							if(friendEmailId != null && !friendEmailId.equals(Profile.getProfile().emailId)){
								LogUtil.i("Friend found with Chinchón installed: "+friendEmailId);
								friendsIds.add(friendEmailId);
							}
						}
						if(friendsIds.isEmpty()){
							finalCallbak.onCallback(null);
						}else {
							Callback<String> callbk = new Callback<String>() {

								@Override
								public void onCallback(String pCallbackValue) {
									if(Tools.isValidString(pCallbackValue)){
										List<String> list = getStringList(pCallbackValue);
										final ArrayList<User> players = new ArrayList<User>();
										setUsersList(players, list);										
										finalCallbak.onCallback(players);										
									}else{
										finalCallbak.onCallback(null);
									}
								}

							};
							// The second lookup uses the emailIds found by the first one as keys
							// into the "profile" hash.
							JedisService.hmget("profile", friendsIds.toArray(new String[0]), callbk);
						}
					}else{
						finalCallbak.onCallback(null);
					}
				}

			};
			hmget("facebook_ids", fbIdsStr, callbk);

		} catch (Exception e1) {
			finalCallbak.onCallback(null);
		}
	}

	
	/**
	 * Returns "" under HTML5, so request urls become relative to the page's host. On other
	 * platforms it returns the "host" preference, or BASE when none is set.
	 */
	public static String getBaseUrl() {
		String host;
		
		if(Tools.isHtml5()){
			host = "";
		}else{
			host = Gdx.app.getPreferences("PREFS_GINRUMMY").getString(
				"host", 
				BASE); 
		}

		return host;
	}
	
	/**
	 * The three entries are appended to the same list in this order: the first hand, the second
	 * hand, then the discard. Exceptions are dropped silently.
	 */
	public static void sendDealingCards(String key, WebData objectUserCards, WebData objectUserCards2, WebData objectDiscarded){
		try {
			String pipe = "";			
			pipe += "q[]=rpush/"+key+"/"+URLEncoder.encode(objectUserCards.toString(),"UTF-8")+"&";
			pipe += "q[]=rpush/"+key+"/"+URLEncoder.encode(objectUserCards2.toString(),"UTF-8")+"&";
			pipe += "q[]=rpush/"+key+"/"+URLEncoder.encode(objectDiscarded.toString(),"UTF-8");

			pipe(pipe, new Callback<String>() {			
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("Dealing cards response: "+pCallbackValue);					
				}
			});
		} catch (Exception e1) {}
	}
	
	
	public static void getGlobalChatMessages(final Callback<Object> callback) {
		// The callback always receives this Array, which is empty when the reply is invalid.
		final Array<WebData> values = new Array<WebData>();
		
		// -50/-1 selects the newest 50 messages, ordered from oldest to newest.
		lrange("chat_global_gin", -50, -1, new Callback<String>() {

			@Override
			public void onCallback(String pCallbackValue) {
				if(Tools.isValidString(pCallbackValue)){
					// Uses getStringArray rather than getStringList to split the reply.
					List<String> list = ScreenManager.getJsonParser().getStringArray(pCallbackValue);
					for(String v: list){
						WebData wData = WebData.toWebData(v);
						values.add(wData);
					}
				}
				callback.onCallback(values);
			}
		});
		//Usuario online en el chat
		setex("chat_live_"+Profile.getProfile().emailId, 10, "live", null);
	}
	
	/**
	 * Links both players symmetrically, each with the current time as the score, and sets each
	 * friends set to expire.
	 */
	public static void addFriend(String emailId, String opponentEmail, final Callback<Object> callback){
		// 60*60*24*31*6 = 16,070,400 seconds, or 186 days.
		int sixMonths = 60*60*24*31*6;
		String pipe = "q[]=zadd/friends_"+emailId+"/"+System.currentTimeMillis()+"/"+opponentEmail+"&";
		pipe += "q[]=expire/friends_"+emailId+"/"+sixMonths+"&";
		pipe += "q[]=zadd/friends_"+opponentEmail+"/"+System.currentTimeMillis()+"/"+emailId+"&";
		pipe += "q[]=expire/friends_"+opponentEmail+"/"+sixMonths;				
		LogUtil.i("User "+emailId+" added "+opponentEmail+" as his friend");
		
		pipe(pipe, new Callback<String>() {
			
			@Override
			public void onCallback(String pCallbackValue) {
				LogUtil.i("Added friend response: "+pCallbackValue);	
				// The callback gets null whatever the pipe response was.
				callback.onCallback(null);
			}
		});		
	}
	
	/**
	 * Removes the link from both players' friend sets in one pipe.
	 */
	public static void removeFriend(String emailId, String opponentEmail, final Callback<Object> callback){

		String pipe = "q[]=zrem/friends_"+emailId+"/"+opponentEmail+"&";
		pipe += "q[]=zrem/friends_"+opponentEmail+"/"+emailId;				
		LogUtil.i("User "+emailId+" removed "+opponentEmail+" as his friend");
		
		pipe(pipe, new Callback<String>() {
			
			@Override
			public void onCallback(String pCallbackValue) {
				LogUtil.i("Removed friend response: "+pCallbackValue);	
				callback.onCallback(null);
			}
		});		
	}
	
	
	/**
	 * zrevrange 0..-1 returns every friend. Since addFriend scores by time, the most recently
	 * added friends come first.
	 */
	public static void getOrderedFriends(String set, final Callback<Object> callback){
		final ArrayList<User> players = new ArrayList<User>();
		final Callback<String> callbk = new Callback<String>() {

			@Override
			public void onCallback(String pCallbackValue) {
				try{
					List<String> list = getStringList(pCallbackValue);
					setUsersList(players, list);
				}catch (Exception e) {}
				callback.onCallback(players);
			}
		};
		
		zrevrange(set, 0, -1, new Callback<String>() {
			
			@Override
			public void onCallback(String pCallbackValue) {
				if(!Tools.isValidString(pCallbackValue)){
					callback.onCallback(players);	
				}else{						
					String[] vals = pCallbackValue.split(",");
					if(vals.length > 0)
						hmget("profile", vals, callbk);
				}
			}
		});		
		
	}
	
	
	/**
	 * Pipe entry i is the zrank of users[i], so the results are matched to users by position.
	 */
	public static void updateUsersStateRank(final ArrayList<User> users, String set, final Callback<Object> callback) {
		
		try {			
			
			String pipe = "";
			for(User user: users){
				pipe += "q[]=zrank/"+set+"/"+user.profile.emailId+"&";
			}

			pipe(pipe, new Callback<String>() {
	
				@Override
				public void onCallback(String pCallbackValue) {					
					if(Tools.isValidString(pCallbackValue)){
						int i = 0;
						JsonValue json = new JsonReader().parse(pCallbackValue);
						for (User user : users) {
							String ste = removeQuotes(json.getString(i));	
							
							if(Tools.isValidString(ste)){
								// A found rank sets playing only for "waiting_gin", while a
								// missing rank clears playing for any set.
								if(set.equals("waiting_gin")){
									user.playing = true;
								}
							}else{
								user.playing = false;
								
							}
								
							i++;
						}
						
					}
					if (callback != null) {
						callback.onCallback(null);
					}
				}
			});
						

		} catch (Exception e) {
			LogUtil.i(e);
		}		
	}
	
	public static void updateUsersState(final ArrayList<User> users, String set, final Callback<Object> callback) {
		
		try {
			// An empty list is reported at once, because an empty pipe would send nothing and
			// never call back.
			if (users.isEmpty()) {
				callback.onCallback(null);
			} else {
				String pipe = "";
				for(User user: users){
					// Reads the per-user key "<set>_<emailId>", such as "playing_<emailId>".
					pipe += "q[]=get/"+set+"_"+user.profile.emailId+"&";
				}
	
				pipe(pipe, new Callback<String>() {
		
					@Override
					public void onCallback(String pCallbackValue) {
						if(Tools.isValidString(pCallbackValue)){
							int i = 0;
							JsonValue json = new JsonReader().parse(pCallbackValue);
							for (User user : users) {
								String ste = removeQuotes(json.getString(i));	
								
								// Any non-empty value turns the flag on; the set name decides
								// whether that flag is playing or connected, and other set names
								// change nothing.
								if(Tools.isValidString(ste)){
									if(set.equals("playing")){
										user.playing = true;
									} else if (set.equals("new_connected")) {
										user.connected = true;
									}
								} else {
									if (set.equals("playing")) {
										user.playing = false;
									} else if (set.equals("new_connected")) {
										user.connected = false;
									}
								}
									
								i++;
							}
						}
						if (callback != null) {
							callback.onCallback(null);
						}
					}
				});
			}			

		} catch (Exception e) {
			LogUtil.i(e);
		}		
	}

}
