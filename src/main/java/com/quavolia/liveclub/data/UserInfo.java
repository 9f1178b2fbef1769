/*
 * Holds a user's profile and account values and moves them between the private preferences file
 * named UserInfo, a JSONObject with lower-case keys, and the object itself. save and load cover
 * more fields than the JSON methods, while ImageUrl travels only through JSON and is never saved.
 * allClear resets the fields and writes them straight to preferences, and isValid accepts only a
 * positive UserId.
 */
package com.quavolia.liveclub.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
	public int UserId;
	/**
	 * Defaults to a single space rather than empty; allClear sets it to empty.
	 */
	public String ImageUrl = " ";
	public String NickName;
	public int Sex;
	public int Age;
	public int CallHeart;
	public int Local;
	public String FlagCode;
	public String National;
	/**
	 * Starts at 1, matching the fallback in fromJSONObject and allClear, whereas load falls back
	 * to 0.
	 */
	public int VideoState = 1;
	public String Job;
	public String Motto;
	public int FriendStatus;
	public String Login;
	public String RankPoint;
	public int Coin;
	public int Heart;
	public int NotiSound;
	public int NotiVibration;
	public int PostCommentNoti;
	public int Category;
	public int Vip;

	public UserInfo() {
	}

	public UserInfo(int p_nUserId, String p_strUserImage, String p_strNickName, int p_nSex, int p_nAge, String p_strMotto,
			int p_nCallHeart, int p_nLocal, String p_strFlagCode, int p_nVideoState, String p_strJob) {
		this.UserId = p_nUserId;
		this.ImageUrl = p_strUserImage;
		this.NickName = p_strNickName;
		this.Sex = p_nSex;
		this.Age = p_nAge;
		this.Motto = p_strMotto;
		this.CallHeart = p_nCallHeart;
		this.Local = p_nLocal;
		this.FlagCode = p_strFlagCode;
		this.VideoState = p_nVideoState;
		this.Job = p_strJob;
	}

	public void save(Context p_context) {
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

		SharedPreferences.Editor w_editor = w_sp.edit();
		w_editor.putInt("UserId", UserId);
		w_editor.putString("NickName", NickName);
		w_editor.putInt("Sex", Sex);
		w_editor.putInt("Age", Age);
		w_editor.putInt("CallHeart", CallHeart);
		w_editor.putInt("Local", Local);
		w_editor.putString("FlagCode", FlagCode);
		w_editor.putString("Motto", Motto);
		w_editor.putString("Job", Job);
		w_editor.putInt("VideoState", VideoState);

		w_editor.putInt("Coin", Coin);
		w_editor.putInt("Heart", Heart);
		w_editor.putInt("NotiSound", NotiSound);
		w_editor.putInt("NotiVibration", NotiVibration);
		w_editor.putInt("PostCommentNoti", PostCommentNoti);

		// commit writes synchronously, so a load called right afterwards sees these values.
		w_editor.commit();

	}

	/**
	 * If nothing was saved, each field takes its fallback below, so UserId comes back as -1 and
	 * isValid returns false.
	 */
	static public UserInfo load(Context p_context) {
		UserInfo w_userInfo = null;
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		if (w_sp != null) {
			w_userInfo = new UserInfo();
			w_userInfo.UserId = w_sp.getInt("UserId", -1);
			w_userInfo.NickName = w_sp.getString("NickName", "");
			w_userInfo.Sex = w_sp.getInt("Sex", -1);
			w_userInfo.Age = w_sp.getInt("Age", -1);
			w_userInfo.CallHeart = w_sp.getInt("CallHeart", 0);
			w_userInfo.Local = w_sp.getInt("Local", 0);
			w_userInfo.FlagCode = w_sp.getString("FlagCode", "");
			w_userInfo.Motto = w_sp.getString("Motto", "");
			w_userInfo.Job = w_sp.getString("Job", "");
			w_userInfo.VideoState = w_sp.getInt("VideoState", 0);

			w_userInfo.Coin = w_sp.getInt("Coin", 0);
			w_userInfo.Heart = w_sp.getInt("Heart", 0);
			// Notification settings fall back to 1, the same values allClear writes.
			w_userInfo.NotiSound = w_sp.getInt("NotiSound", 1);
			w_userInfo.NotiVibration = w_sp.getInt("NotiVibration", 1);
			w_userInfo.PostCommentNoti = w_sp.getInt("PostCommentNoti", 1);
		}

		return w_userInfo;
	}

	/**
	 * Zero, the allClear value, and -1, the load fallback, both count as invalid.
	 */
	public boolean isValid() {
		if (UserId > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Persists through save, so the stored UserId becomes 0; National, Login and RankPoint are
	 * cleared only in memory because save does not write them.
	 */
	public void allClear(Context p_context) {
		UserId = 0;
		ImageUrl = "";
		NickName = "";
		Sex = 0;
		Age = 0;
		CallHeart = 0;
		Local = 0;
		FlagCode = "";
		National = "";
		VideoState = 1;
		Job = "";
		Motto = "";
		Login = "";
		RankPoint = "";
		Coin = 0;
		Heart = 0;
		NotiSound = 1;
		NotiVibration = 1;
		PostCommentNoti = 1;
		save(p_context);
	}

	/**
	 * Writes the eleven constructor fields under the same keys fromJSONObject reads, so the two
	 * round-trip; returns null if any put fails.
	 */
	public JSONObject toJSONObject() {
		JSONObject w_json = new JSONObject();
		try {
			w_json.put("id", UserId);
			w_json.put("userimage", ImageUrl);
			w_json.put("nickname", NickName);
			w_json.put("sex", Sex);
			w_json.put("age", Age);
			w_json.put("motto", Motto);
			w_json.put("callheart", CallHeart);
			w_json.put("local", Local);
			w_json.put("flagcode", FlagCode);
			w_json.put("videostate", VideoState);
			w_json.put("job", Job);
		} catch (JSONException e) {
			w_json = null;
		}
		return w_json;
	}

	/**
	 * id, userimage, nickname, sex and age are required, so a missing or mistyped one makes this
	 * return null; the rest fall back, e.g. JSON with only those five gives CallHeart 0, FlagCode
	 * zz and VideoState 1.
	 */
	public static UserInfo fromJSONObject(JSONObject p_json) {
		UserInfo w_userInfo = null;
		try {
			int w_nUserId = p_json.getInt("id");
			String w_strUserImage = p_json.getString("userimage");
			String w_strNickName = p_json.getString("nickname");
			int w_nSex = p_json.getInt("sex");
			int w_nAge = p_json.getInt("age");
			String w_strMotto = "";
			if (p_json.has("motto"))
				w_strMotto = p_json.getString("motto");
			int w_nCallHeart = 0;
			if (p_json.has("callheart"))
				w_nCallHeart = p_json.getInt("callheart");
			int w_nLocal = 0;
			if (p_json.has("local"))
				w_nLocal = p_json.getInt("local");
			String w_strFlagCode = "zz";
			if (p_json.has("flagcode"))
				w_strFlagCode = p_json.getString("flagcode");
			int w_nVideoState = 1;
			if (p_json.has("videostate"))
				w_nVideoState = p_json.getInt("videostate");
			String w_strJob = "";
			if (p_json.has("job"))
				w_strJob = p_json.getString("job");

			w_userInfo = new UserInfo(w_nUserId, w_strUserImage, w_strNickName, w_nSex, w_nAge, w_strMotto,
					w_nCallHeart, w_nLocal, w_strFlagCode, w_nVideoState, w_strJob);

		} catch (JSONException e) {
		}

		return w_userInfo;
	}
}
