/*
 * Wraps every call the app makes to its backend and to a translation service, using loopj's
 * AsyncHttpClient. Public wrappers such as login or getPosts join their arguments into a
 * slash-separated string and pass it, with a function id and an OnResponseListener, to one of
 * three senders: doOrgRequest, doRequest or doPostRequest. The chosen sender builds the URL and
 * sends the request. On result_code 0 it hands the JSON to parseResponse, which builds the
 * matching ResponseResult subclass for onSuccess; any other outcome goes to onFailure. The senders
 * and translate share the m_httpClient field and cancel whatever it is still running before
 * starting, while uploadFile uses a client of its own. m_Password is loaded from preferences and
 * replaced by login and signupready; doRequest and doPostRequest send it, and doRequest also reads
 * the application's current user.
 */
package com.quavolia.liveclub.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;

import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.CommentInfo;
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.data.WritingInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Net {
	/**
	 * Application object, cast from the context's application context; doRequest reads
	 * getMe().UserId from it on every call, so a current user must be set before any wrapper that
	 * goes through doRequest runs.
	 */
	private ApplicationSetting m_app;
	String TAG = "Net";
	/**
	 * Base handler for the GET and POST senders and translate; returning false from
	 * getUseSynchronousMode keeps loopj in asynchronous mode, so callbacks are posted through the
	 * library's handler instead of running directly on the request's worker thread.
	 */
	public abstract class AlwaysAsyncJsonHttpResponseHandler extends JsonHttpResponseHandler{

	    @Override
	    public boolean getUseSynchronousMode() {
	        return false;
	    }
	 }
	/**
	 * Password sent inside doRequest payloads and doPostRequest paths; it starts as the value
	 * saved under "Pw" in the "UserInfo" preferences and is overwritten by login and signupready
	 * before their requests go out.
	 */
	private String m_Password = "";
	
	/**
	 * Function ids, used both as keys into m_mapFuncInfo and as the selector in parseResponse;
	 * each one gets a server name in the constructor, and no id 49 exists. A new call needs an id,
	 * a map entry and, if it returns data, a parseResponse case.
	 */
	private static final int f_login = 1;
	private static final int f_logout = 2;									///세션현황을 위한 함수
	private static final int f_signupreay = 3;								///회원가입 준비함수
	private static final int f_signup = 4;									///회원가입
	private static final int f_getUserList = 5;
	private static final int f_setUserInfo = 6;
	private static final int f_getFriendList = 7;
	private static final int f_isCheckFriend = 8;
	private static final int f_addFriend = 9;
	private static final int f_removeFriend = 10;
	private static final int f_uploadFile = 11;
	private static final int f_setUserVideoState = 12;						///화상방대기모드설정
	private static final int f_getVideoLog = 13;
	private static final int f_getVideoEndLog = 14;
	private static final int f_addVideoHeartpointLog = 15;
	private static final int f_presentHeartpointLog = 16;
	private static final int f_getBlockList = 17;
	private static final int f_addBlock = 18;
	private static final int f_RemoveBlock = 19;
	private static final int f_getUserInfo = 20;
	private static final int f_getUserIdList = 21;
	private static final int f_getBlockIdList = 22;
	private static final int f_boughtHeart = 23;							///하트 구매
	private static final int f_requestRefund = 24;
	private static final int f_changeCoin = 25;
	private static final int f_unregister = 26;
	private static final int f_getUserItem = 27;
	private static final int f_createPost = 28;
	private static final int f_getPosts = 29;
	private static final int f_deletePost = 30;
	private static final int f_recommendPost = 31;
	private static final int f_writePostComment = 32;
	private static final int f_getPostComments = 33;
	private static final int f_deletePostComment = 34;
	private static final int f_getPostList = 35;
	private static final int f_getCheckPayByMobile = 36;
	private static final int f_getPost = 37;
	private static final int f_Report = 38;
	private static final int f_GiftHeart = 39;
	private static final int f_ReceiveGiftHeart = 40;
	private static final int f_EmoticonList = 41;
	private static final int f_registerDirect = 42;
	private static final int f_checkVideo = 43;	
	private static final int f_checkMsgHeart = 44;
	private static final int f_checkVideoHeart = 45;
	private static final int f_checkSMSkey = 46;
	private static final int f_setCategory = 47;
	private static final int f_checkCategoryFriend = 48;
	private static final int f_getIpPort = 50;
	private static final int f_getVideoUrl = 51;							///화상채팅방번호를 받음
	private static final int f_getVideoTime = 52;
	private static final int f_getUpdateUrl = 53;
	private static final int f_getCoupleCnt = 54;
	

	
	/**
	 * Path suffix for the backend, completed by the constructor with the host url; it is static,
	 * so all senders of all Net instances build on the same value.
	 */
	public static String URL_SERVER = "/index.php/newapi/";	
	
	/**
	 * Function id to server function name, for example f_getPost to "getPostsOne"; only the name
	 * reaches the server, and several names differ from their constant's name.
	 */
	HashMap<Integer, String> m_mapFuncInfo = null;
	/**
	 * Client of the most recent request; each sender and translate cancel what it still has in
	 * flight and then replace it, and a progress dialog's cancel listener also cancels through
	 * this field, which by then may hold a newer client.
	 */
	AsyncHttpClient m_httpClient = null;
	
	/**
	 * Empty base for every parse result; listeners cast the object they receive in onSuccess to
	 * the subclass that parseResponse builds for their call, or receive null for calls that have
	 * no parse case.
	 */
	public static class ResponseResult{
		
	}
	
	public static class TestResult extends ResponseResult{
		public String strTest;
	}
	
	/**
	 * Built for both login and signup. After a login whose status is neither 0 nor 1, only Status
	 * and StatusTime come from the server and the string fields stay null; signup never fills
	 * Status, StatusTime or Category.
	 */
	public static class LoginResult extends ResponseResult{
		public int Status;
		public String StatusTime;
		public int UserId;
		public String ImageURL;
		public int Heart;
		public int Coin;
		public String NickName;
		public int Sex;
		public int Age;
		public int CallHeart;
		public int Local;
		public String FlagCode;
		public String Motto;
		public String Job;
		public int VideoState;
		public int Category;
	}
	
	public static class SignupReadyResult extends ResponseResult{
		public int UserId;
	}
	
	public static class SetUserInfoResult extends ResponseResult{
		public int Heart;
	}
	
	public static class GetIpProt extends ResponseResult{
		public String Ip;
		public int Port;
	}
	
	public static class UploadFileResult extends ResponseResult{
		public String FileUrl;
	}
	
	/**
	 * Single-int holder shared by several calls: videoIndex carries "logid" for getVideoLog,
	 * "check" for getCheckMobile, checkMsgHeart and checkVideoGiftHeart, and "logcnt" for
	 * checkVideoHeart.
	 */
	public static class VideoLogIndex extends ResponseResult{
		public int videoIndex;
	}
	
	public static class GetCoupleCnt extends ResponseResult{
		
		public int Yesterday;
		public int Total;
	}
	
	public static class UdateUrlResult extends ResponseResult{
		
		public String UpdateUrl;
		public String NewVersion;
	}	
	
	public static class UserHeartResult extends ResponseResult{
		public int UserHeart;
	}
	
	public static class UserList extends ResponseResult{
		public ArrayList<UserInfo> Users;
	}
	
	/**
	 * roomUrl holds "roomid" for getVideoUrl and the "key" string for checkSmsKey; it starts as an
	 * empty string rather than null.
	 */
	public static class GetVideoUrl extends ResponseResult{
		public String roomUrl = "";
	}

	/**
	 * UsersId gets one entry per user object, but FriendStatus gets one only when that object has
	 * "fstatus", so the two lists line up by index only if every entry has it; for getBlockIdList
	 * FriendStatus stays null.
	 */
	public static class UserIdList extends ResponseResult{
		public ArrayList<Integer> UsersId;
		public ArrayList<Integer> FriendStatus;
	}
	
	public static class IsCheckFriend extends ResponseResult{
		public int isFriend;
	}
	
	public static class BoughtHeartResult extends ResponseResult{
		public int Heart;
		public int PurchasedHeart;
	}
	
	/**
	 * Coin holds "coin" for requestRefund and the "video_time" value for getVideoTime.
	 */
	public static class RefundResult extends ResponseResult{
		public int Coin;
	}
	
	public static class HeartCoinResult extends ResponseResult{
		public int Heart;
		public int Coin;
	}	
	
	public static class GetUserInfo extends ResponseResult{
		public UserInfo userInfo;
		public int UserState;
	}
	
	public static class GetPostsResult extends ResponseResult{
		public ArrayList<WritingInfo> WritingInfos;
	}
	
	public static class GetPostCommentsResult extends ResponseResult{
		public ArrayList<CommentInfo> CommentInfos;
	}
	
	public static class GetPostListResult extends ResponseResult{
		public ArrayList<CommunityInfo> CommunityInfo;
	}	
	
	public static class GetPostResult extends ResponseResult{
		public WritingInfo WritingInfo;
	}
	
	/**
	 * For msgGiftHeart, Heart is "heartpoint" and LogNo is "logid"; for msgReceiveGiftHeart, Heart
	 * holds the response's "coin" and LogNo is set to 0.
	 */
	public static class GetGiftHeart extends ResponseResult{
		public int Heart;
		public int LogNo;
	}	
	
	public static class EmoticonList extends ResponseResult{
		public ArrayList<String> Emoticonlist;
	}	
	
	public static class RegisterDirect extends ResponseResult{
		public int Point;
		public String Msg;
	}	
	
	/**
	 * Nine strings read from the JSON keys "1" to "9" in order; getString throws if any key is
	 * absent, which turns the whole call into a net_result_error failure.
	 */
	public static class GetCategoryFriend extends ResponseResult{
		public String Category01;
		public String Category02;
		public String Category03;
		public String Category04;
		public String Category05;
		public String Category06;
		public String Category07;
		public String Category08;
		public String Category09;		
	}	
	
	/**
	 * Reads the saved password, makes the server base absolute and fills the function-name map;
	 * the context's application context must be an ApplicationSetting or the cast throws.
	 */
	public Net(Context p_context, String url){
		m_app = (ApplicationSetting)p_context.getApplicationContext();
		
		// Private preference file "UserInfo"; when "Pw" is absent, the empty default leaves
		// m_Password as it was initialised.
		SharedPreferences w_sp = p_context.getSharedPreferences("UserInfo", p_context.MODE_PRIVATE);
		if (w_sp != null){
			m_Password = w_sp.getString("Pw", "");
		}
		
		// Because URL_SERVER is static, this assignment affects every instance, and each
		// construction puts url in front of the value the field already holds; with host H, the
		// first Net yields H followed by "/index.php/newapi/".
		URL_SERVER = url + URL_SERVER;
		
		// Each entry pairs an id with the function name the server dispatches on; doOrgRequest and
		// doRequest place this name inside the encoded payload, while doPostRequest and uploadFile
		// place it in the plain path.
		m_mapFuncInfo = new HashMap<Integer, String>();
		m_mapFuncInfo.put(f_login, "login");
		m_mapFuncInfo.put(f_logout, "logout");
		m_mapFuncInfo.put(f_signupreay, "signup_ready");
		m_mapFuncInfo.put(f_signup, "signup");
		m_mapFuncInfo.put(f_getUserList, "getUserList");
		m_mapFuncInfo.put(f_setUserInfo, "setUserInfo");
		m_mapFuncInfo.put(f_getFriendList, "getFriendList");
		m_mapFuncInfo.put(f_isCheckFriend, "checkFriend");
		m_mapFuncInfo.put(f_addFriend, "addFriend");
		m_mapFuncInfo.put(f_removeFriend, "removeFriend");
		m_mapFuncInfo.put(f_uploadFile, "uploadFile");
		m_mapFuncInfo.put(f_setUserVideoState, "setUserVideoState");
		m_mapFuncInfo.put(f_getVideoLog, "getVideoLog");
		m_mapFuncInfo.put(f_getVideoEndLog, "getVideoEndLog");
		m_mapFuncInfo.put(f_addVideoHeartpointLog, "addVideoHeartpointLog");
		m_mapFuncInfo.put(f_presentHeartpointLog, "PresentHeartpointLog");
		m_mapFuncInfo.put(f_getBlockList, "getFriendBlockList");
		m_mapFuncInfo.put(f_addBlock, "addFriendBlock");
		m_mapFuncInfo.put(f_RemoveBlock, "removeFriendBlock");
		m_mapFuncInfo.put(f_getUserInfo, "getUserInfo");
		m_mapFuncInfo.put(f_getUserIdList, "getFriendIdList");
		m_mapFuncInfo.put(f_getBlockIdList, "getFriendBlockIdList");
		m_mapFuncInfo.put(f_boughtHeart, "boughtHeartpoint");
		m_mapFuncInfo.put(f_requestRefund, "requestRefund");
		m_mapFuncInfo.put(f_changeCoin, "transferCoin");
		m_mapFuncInfo.put(f_unregister, "leaveApp");
		m_mapFuncInfo.put(f_getUserItem, "getUserItem");
		m_mapFuncInfo.put(f_createPost, "createPost");
		m_mapFuncInfo.put(f_getPosts, "getPosts");
		m_mapFuncInfo.put(f_deletePost, "deletePost");
		m_mapFuncInfo.put(f_recommendPost, "recommendPost");
		m_mapFuncInfo.put(f_writePostComment, "writePostComment");
		m_mapFuncInfo.put(f_getPostComments, "getPostComments");
		m_mapFuncInfo.put(f_deletePostComment, "deletePostComment");
		m_mapFuncInfo.put(f_getPostList, "getPostList");
		m_mapFuncInfo.put(f_getCheckPayByMobile, "getCheckPayByMobile");
		m_mapFuncInfo.put(f_getPost, "getPostsOne");
		m_mapFuncInfo.put(f_Report, "report");
		m_mapFuncInfo.put(f_GiftHeart, "PresentHeartpointLogOnMsg");
		m_mapFuncInfo.put(f_ReceiveGiftHeart, "PresentCoinLogOnMsg");
		m_mapFuncInfo.put(f_EmoticonList, "getEmoticonList");
		m_mapFuncInfo.put(f_registerDirect, "registerDirect");
		m_mapFuncInfo.put(f_checkVideo, "checkVideoHeartpointSublog");
		m_mapFuncInfo.put(f_checkMsgHeart, "checkPresentOnMsg");
		m_mapFuncInfo.put(f_checkVideoHeart, "checkPresent");
		m_mapFuncInfo.put(f_checkSMSkey, "getAddressPromoteKey");
		m_mapFuncInfo.put(f_setCategory, "setUserCategory");
		m_mapFuncInfo.put(f_checkCategoryFriend, "getCategoryFriend");
		
		m_mapFuncInfo.put(f_getIpPort, "getIpPort");
		m_mapFuncInfo.put(f_getVideoUrl, "getVideoUrl");
		m_mapFuncInfo.put(f_getVideoTime, "getVideoTime");
		
		m_mapFuncInfo.put(f_getUpdateUrl, "getUpdateUrl");
		
		m_mapFuncInfo.put(f_getCoupleCnt, "getCoupleCnt");
	}
	
	/**
	 * GET sender for calls made without the user id prefix: login, signupready, getIpPort and
	 * getCoupleCnt. The payload is the function name plus optional params, Base64-encoded,
	 * URL-encoded and appended after "decodeSite/". A result_code of 0 goes through parseResponse
	 * to onSuccess; any other code goes to onFailure with the server's code and message.
	 */
	private void doOrgRequest(boolean p_bShowProgressDialog, final Context p_context, final int p_nFuncId, String p_strRequestParams, final OnResponseListener p_responseListener){
		// Starting this request aborts whatever the previous client is still running, so only the
		// newest call through the shared field stays live.
		if (m_httpClient != null)
			m_httpClient.cancelAllRequests(true);
		
		// When p_bShowProgressDialog is false, no dialog exists and every later dialog step is
		// skipped; when it is true, p_context must be able to host a dialog.
		final ProgressDialog w_dlgProgress = 
				(!p_bShowProgressDialog) ? null : ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
		if (w_dlgProgress != null){
			// Backing out of the dialog cancels the request through the shared client field.
			w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_httpClient != null)
						m_httpClient.cancelAllRequests(true);				
				}
			});
			w_dlgProgress.setCancelable(true);
		} 		
		// Every GET call hits the same decodeSite endpoint; which function runs is carried only
		// inside the encoded payload.
		String w_strFuncUrl = URL_SERVER + "decodeSite/";
		
		// With null or empty params the payload is just the name: getIpPort sends "getIpPort",
		// while login sends "login/" followed by its eight slash-joined fields.
		String w_base64Params = m_mapFuncInfo.get(p_nFuncId);
		if (p_strRequestParams != null && p_strRequestParams.length() > 0)
			w_base64Params += "/" + p_strRequestParams;
		// Base64.DEFAULT wraps long output and ends with a newline, so the text can hold newlines
		// as well as '+', '/' and '='; the URL-encoding below turns these into %0A, %2B, %2F and
		// %3D, keeping the value one path segment.
		w_base64Params = Base64.encodeToString(w_base64Params.getBytes(), Base64.DEFAULT);
		
		try {
			// Java guarantees that utf-8 is supported, so this catch is not expected to run; if it
			// did, the raw Base64 text would be appended instead.
			w_base64Params = URLEncoder.encode(w_base64Params, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		w_strFuncUrl += w_base64Params;
			
		// Each request gets a fresh client with a 10000 ms timeout; the field now points at it, so
		// the next call or the dialog can cancel it.
		m_httpClient = new AsyncHttpClient();
		m_httpClient.setTimeout(10000);
		m_httpClient.get(w_strFuncUrl, new AlwaysAsyncJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
				// If dismissing the dialog throws, the method returns before reading the response,
				// so the listener gets neither onSuccess nor onFailure.
				if (w_dlgProgress != null)
					try{
						w_dlgProgress.dismiss();
					}catch(Exception ex){ return; }
				try{
					// A body without an integer result_code, or a parse case that cannot find a
					// key it reads, throws JSONException and ends in onFailure(0,
					// "net_result_error"), which passes the literal string rather than a resource
					// text.
					int w_nRsCode = p_jsonResponse.getInt("result_code");
					if (w_nRsCode == 0){
						ResponseResult w_result = Net.this.parseResponse(p_nFuncId, p_jsonResponse);
						if (p_responseListener != null)
							p_responseListener.onSuccess(w_result);
					} else{
						String w_strRsMsg = p_jsonResponse.getString("result_msg");
						// Code 900 carries extra fields, appended to the message with '#'
						// separators: result_msg "m", id 12 and status 3 give "m#12#3#". Both id
						// and status must be present, or the JSONException path is taken instead.
						if(w_nRsCode == 900){
							w_strRsMsg += "#";
							w_strRsMsg += p_jsonResponse.getInt("id");
							w_strRsMsg += "#";
							w_strRsMsg += p_jsonResponse.getInt("status");
							w_strRsMsg += "#";
						}						
						if (p_responseListener != null)
							p_responseListener.onFailure(w_nRsCode, w_strRsMsg);
					}					
				}catch(JSONException e){ 
					if (p_responseListener != null)
						p_responseListener.onFailure(0, "net_result_error");
				}
			}
			// Transport failures, HTTP errors and non-JSON bodies land here: the listener gets
			// code 0 with the localized net_connect_error text, and exceptions from this block,
			// including ones from the listener, are swallowed.
			@Override
			public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
				try{
					if (w_dlgProgress != null)
						w_dlgProgress.dismiss();
					if (p_responseListener != null)
						p_responseListener.onFailure(0, p_context.getString(R.string.net_connect_error));
				} catch(Exception ex){}
			}
			
		});
	}
	
	/**
	 * GET sender for calls made as the current user; it matches doOrgRequest step for step, except
	 * that the payload is prefixed with the current user id and m_Password.
	 */
	private void doRequest(boolean p_bShowProgressDialog, final Context p_context, final int p_nFuncId, String p_strRequestParams, final OnResponseListener p_responseListener){
		if (m_httpClient != null)
			m_httpClient.cancelAllRequests(true);
		
		final ProgressDialog w_dlgProgress = 
				(!p_bShowProgressDialog) ? null : ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
		if (w_dlgProgress != null){
			w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_httpClient != null)
						m_httpClient.cancelAllRequests(true);				
				}
			});
			w_dlgProgress.setCancelable(true);
		} 		
		String w_strFuncUrl = URL_SERVER + "decodeSite/";
		
		// With user 42, password p and getFriendList params "42/1", the payload is
		// "42/p/getFriendList/42/1" before encoding; getMe() must return a user here.
		String w_base64Params = m_app.getMe().UserId + "/" + m_Password + "/" + m_mapFuncInfo.get(p_nFuncId);
		if (p_strRequestParams != null && p_strRequestParams.length() > 0)
			w_base64Params += "/" + p_strRequestParams;
		w_base64Params = Base64.encodeToString(w_base64Params.getBytes(), Base64.DEFAULT);
		
		try {
			w_base64Params = URLEncoder.encode(w_base64Params, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		w_strFuncUrl += w_base64Params;
			
		m_httpClient = new AsyncHttpClient();
		m_httpClient.setTimeout(10000);
		m_httpClient.get(w_strFuncUrl, new AlwaysAsyncJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
				if (w_dlgProgress != null)
					try{
						w_dlgProgress.dismiss();
					}catch(Exception ex){ return; }
				try{
					int w_nRsCode = p_jsonResponse.getInt("result_code");
					if (w_nRsCode == 0){
						ResponseResult w_result = Net.this.parseResponse(p_nFuncId, p_jsonResponse);
						if (p_responseListener != null)
							p_responseListener.onSuccess(w_result);
					} else{
						String w_strRsMsg = p_jsonResponse.getString("result_msg");
						if(w_nRsCode == 900){
							w_strRsMsg += "#";
							w_strRsMsg += p_jsonResponse.getInt("id");
							w_strRsMsg += "#";
							w_strRsMsg += p_jsonResponse.getInt("status");
							w_strRsMsg += "#";
						}
						if (p_responseListener != null)
							p_responseListener.onFailure(w_nRsCode, w_strRsMsg);
					}					
				}catch(JSONException e){ 
					if (p_responseListener != null)
						p_responseListener.onFailure(0, "net_result_error");
				}
			}
			@Override
			public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
				try{
					if (w_dlgProgress != null)
						w_dlgProgress.dismiss();
					if (p_responseListener != null)
						p_responseListener.onFailure(0, p_context.getString(R.string.net_connect_error));
				} catch(Exception ex){}
			}
			
		});
	}
	
	/**
	 * POST sender used by boughtHeartPoint, registerDirect and postReport. Unlike the GET senders,
	 * the function name stays readable in the path, and only the extra params, joined with
	 * m_Password, are encoded. The form fields travel in the body as p_postParams, and code 900
	 * gets no special message formatting.
	 */
	private void doPostRequest(boolean p_bShowProgressDialog, final Context p_context, final int p_nFuncId, String p_strRequestParams, RequestParams p_postParams, final OnResponseListener p_responseListener){
		if (m_httpClient != null)
			m_httpClient.cancelAllRequests(true);
		
		final ProgressDialog w_dlgProgress = 
				(!p_bShowProgressDialog) ? null : ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
		if (w_dlgProgress != null){
			w_dlgProgress.setCancelable(true);
			w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_httpClient != null)
						m_httpClient.cancelAllRequests(true);
				}
			});
		}
		// The URL is base plus name, plus "/" and encoded(params + "/" + password) when params are
		// non-empty; boughtHeartPoint with buyer 7 and password p encodes "7/p".
		String w_strFuncUrl = URL_SERVER + m_mapFuncInfo.get(p_nFuncId);
		// With empty params, as postReport passes, no path segment is added and the password is
		// not sent in the URL.
		if (p_strRequestParams != null && p_strRequestParams.length() > 0){
			String w_pram = p_strRequestParams + "/" + m_Password;
			w_pram = Base64.encodeToString(w_pram.getBytes(), Base64.DEFAULT);
			
			try {
				w_pram = URLEncoder.encode(w_pram, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			w_strFuncUrl += ("/" + w_pram);
		}
		m_httpClient = new AsyncHttpClient();
		m_httpClient.setTimeout(10000);
		// The body is p_postParams; timeout and dialog cancellation work as in the GET senders.
		m_httpClient.post(w_strFuncUrl, p_postParams, new AlwaysAsyncJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
				// Dismiss is not wrapped in a try block here, so an exception from it leaves the
				// callback before the listener is called.
				if (w_dlgProgress != null)
					w_dlgProgress.dismiss();
				try{
					int w_nRsCode = p_jsonResponse.getInt("result_code");
					if (w_nRsCode == 0){
						ResponseResult w_result = Net.this.parseResponse(p_nFuncId, p_jsonResponse);
						if (p_responseListener != null)
							p_responseListener.onSuccess(w_result);
					} else{
						String w_strRsMsg = p_jsonResponse.getString("result_msg");
						if (p_responseListener != null)
							p_responseListener.onFailure(w_nRsCode, w_strRsMsg);
					}					
				}catch(JSONException e){ 
					if (p_responseListener != null)
						p_responseListener.onFailure(0, "net_result_error");
				}
			}			
			
			@Override
			public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
				try{
					if (w_dlgProgress != null)
						w_dlgProgress.dismiss();
					if (p_responseListener != null)
						p_responseListener.onFailure(0, p_context.getString(R.string.net_connect_error));
				}catch(Exception ex){}
			}
			
		});
	}
	
	/**
	 * Maps a successful JSON body to the result type for p_nFuncId. Ids with no case, such as
	 * logout, createPost, deletePost, writePostComment or setCategory, return null, and that null
	 * is what their listeners receive in onSuccess. Any required key that is absent throws
	 * JSONException, which every caller turns into a failure callback.
	 */
	private ResponseResult parseResponse(int p_nFuncId, JSONObject p_jsonResponse)
	throws JSONException	{
		ResponseResult w_responseResult = null;
		switch(p_nFuncId){
		case f_login:
			{
				LoginResult w_result = new LoginResult();
				w_result.Status = p_jsonResponse.getInt("status");
				w_result.StatusTime = p_jsonResponse.getString("status_time");
				// Only statuses 0 and 1 carry profile fields; for any other status the id and
				// counters are zeroed and the other fields are left unset, so callers should check
				// Status first.
				if (w_result.Status == 0 || w_result.Status == 1){
					w_result.UserId = p_jsonResponse.getInt("id");
					w_result.ImageURL = p_jsonResponse.getString("user_image");
					w_result.Heart = p_jsonResponse.getInt("heartpoint");
					w_result.Coin = p_jsonResponse.getInt("coin");
					w_result.NickName = p_jsonResponse.getString("nickname");
					w_result.Sex = p_jsonResponse.getInt("sex");
					w_result.Age = p_jsonResponse.getInt("age");
					w_result.CallHeart = p_jsonResponse.getInt("callheart");
					w_result.Local = p_jsonResponse.getInt("local");
					w_result.FlagCode = p_jsonResponse.getString("flagcode");
					w_result.Motto = p_jsonResponse.getString("motto");
					w_result.Job = p_jsonResponse.getString("job");
					w_result.VideoState = p_jsonResponse.getInt("videostate");
					w_result.Category = p_jsonResponse.getInt("category");
				}else{
					w_result.UserId = 0;
					w_result.Heart = 0;
					w_result.Coin = 0;
				}
				w_responseResult = w_result;
			}
 			break;
		case f_signupreay:
			{
				SignupReadyResult w_result = new SignupReadyResult();
				w_result.UserId = p_jsonResponse.getInt("id");
				
				w_responseResult = w_result;
			}
			break;
		case f_signup:
			{
				// Uses the same profile keys as login except "category", with no status check, so
				// a signup reply must contain every one of them.
				LoginResult w_result = new LoginResult();
				w_result.UserId = p_jsonResponse.getInt("id");
				w_result.ImageURL = p_jsonResponse.getString("user_image");
				w_result.Heart = p_jsonResponse.getInt("heartpoint");
				w_result.Coin = p_jsonResponse.getInt("coin");
				w_result.NickName = p_jsonResponse.getString("nickname");
				w_result.Sex = p_jsonResponse.getInt("sex");
				w_result.Age = p_jsonResponse.getInt("age");
				w_result.CallHeart = p_jsonResponse.getInt("callheart");
				w_result.Local = p_jsonResponse.getInt("local");
				w_result.FlagCode = p_jsonResponse.getString("flagcode");
				w_result.Motto = p_jsonResponse.getString("motto");
				w_result.Job = p_jsonResponse.getString("job");
				w_result.VideoState = p_jsonResponse.getInt("videostate");
							
				w_responseResult = w_result;				
			}
			break;
		case f_getUserList:
			{
				UserList w_result = new UserList();
				w_result.Users = new ArrayList<UserInfo>();
				
				// A reply without "users" gives an empty list, not null. Each element must be an
				// object with every key read below except "fstatus", whose field is left untouched
				// when the key is absent. The friend and block lists repeat this block, so a
				// change to the user fields must be made in all three.
				if(p_jsonResponse.has("users"))
				{
					JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
					for(int i = 0; i < w_arrUsers.length(); ++i){
						JSONObject w_objUser = (JSONObject)w_arrUsers.get(i);
						UserInfo w_userInfo = new UserInfo();
						w_userInfo.UserId = w_objUser.getInt("id");
						w_userInfo.ImageUrl = w_objUser.getString("user_image");
						w_userInfo.NickName = w_objUser.getString("nickname");
						w_userInfo.FlagCode = w_objUser.getString("flagcode");
						w_userInfo.Local = w_objUser.getInt("local");
						w_userInfo.Sex = w_objUser.getInt("sex");
						w_userInfo.Age = w_objUser.getInt("age");
						w_userInfo.Job = w_objUser.getString("job");
						w_userInfo.Motto = w_objUser.getString("motto");
						w_userInfo.VideoState = w_objUser.getInt("videostate");
						w_userInfo.CallHeart = w_objUser.getInt("callheart");
						w_userInfo.Login = w_objUser.getString("login");
						w_userInfo.RankPoint = w_objUser.getString("rankpoint");
						w_userInfo.National = w_objUser.getString("national_name");
						w_userInfo.Vip = w_objUser.getInt("vip");
						w_userInfo.Category = w_objUser.getInt("category");
						if(w_objUser.has("fstatus")){
							w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
						}						
						w_result.Users.add(w_userInfo);
					}
				}
				
				w_responseResult = w_result;							
			}
			break;
		case f_setUserInfo:
			{
				SetUserInfoResult w_result = new SetUserInfoResult();
				w_result.Heart = p_jsonResponse.getInt("heartpoint");
				w_responseResult = w_result;
			}
			break;
		case f_getFriendList:
			{
				UserList w_result = new UserList();
				w_result.Users = new ArrayList<UserInfo>();
				if(p_jsonResponse.has("users"))
				{
					JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
					for(int i = 0; i < w_arrUsers.length(); ++i){
						JSONObject w_objUser = (JSONObject)w_arrUsers.get(i);
						UserInfo w_userInfo = new UserInfo();
						w_userInfo.UserId = w_objUser.getInt("id");
						w_userInfo.ImageUrl = w_objUser.getString("user_image");
						w_userInfo.NickName = w_objUser.getString("nickname");
						w_userInfo.FlagCode = w_objUser.getString("flagcode");
						w_userInfo.Local = w_objUser.getInt("local");
						w_userInfo.Sex = w_objUser.getInt("sex");
						w_userInfo.Age = w_objUser.getInt("age");
						w_userInfo.Job = w_objUser.getString("job");
						w_userInfo.Motto = w_objUser.getString("motto");
						w_userInfo.VideoState = w_objUser.getInt("videostate");
						w_userInfo.CallHeart = w_objUser.getInt("callheart");
						w_userInfo.Login = w_objUser.getString("login");
						w_userInfo.RankPoint = w_objUser.getString("rankpoint");
						w_userInfo.National = w_objUser.getString("national_name");
						w_userInfo.Vip = w_objUser.getInt("vip");
						w_userInfo.Category = w_objUser.getInt("category");
						if(w_objUser.has("fstatus")){
							w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
						}
						w_result.Users.add(w_userInfo);
					}
				}
				w_responseResult = w_result;							
			}			
			break;
		// isCheckFriend and addFriend both return IsCheckFriend filled from the reply's "friend"
		// value.
		case f_isCheckFriend:
			{
				IsCheckFriend w_result = new IsCheckFriend();
				w_result.isFriend = p_jsonResponse.getInt("friend");
				w_responseResult = w_result;
			}
			break;
		case f_addFriend:
			{
				IsCheckFriend w_result = new IsCheckFriend();
				w_result.isFriend = p_jsonResponse.getInt("friend");
				w_responseResult = w_result;
			}
			break;
		case f_uploadFile:
			{
				UploadFileResult w_result = new UploadFileResult();
				w_result.FileUrl = p_jsonResponse.getString("file_url");
				
				w_responseResult = w_result;				
			}			
			break;
		case f_getVideoLog:
			{
				VideoLogIndex w_result = new VideoLogIndex();
				w_result.videoIndex = p_jsonResponse.getInt("logid");
				
				w_responseResult = w_result;												
			}
			break;
		case f_addVideoHeartpointLog:
			{
				UserHeartResult w_result = new UserHeartResult();
				w_result.UserHeart = p_jsonResponse.getInt("heartpoint");
				
				w_responseResult = w_result;
			}
			break;
		case f_presentHeartpointLog:
			{
				UserHeartResult w_result = new UserHeartResult();
				w_result.UserHeart = p_jsonResponse.getInt("heartpoint");
				
				w_responseResult = w_result;
			}
			break;
		case f_getBlockList:
			{
				UserList w_result = new UserList();
				w_result.Users = new ArrayList<UserInfo>();
				if(p_jsonResponse.has("users")){
					JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
					for(int i = 0; i < w_arrUsers.length(); ++i){
						JSONObject w_objUser = (JSONObject)w_arrUsers.get(i);
						UserInfo w_userInfo = new UserInfo();
						w_userInfo.UserId = w_objUser.getInt("id");
						w_userInfo.ImageUrl = w_objUser.getString("user_image");
						w_userInfo.NickName = w_objUser.getString("nickname");
						w_userInfo.FlagCode = w_objUser.getString("flagcode");
						w_userInfo.Local = w_objUser.getInt("local");
						w_userInfo.Sex = w_objUser.getInt("sex");
						w_userInfo.Age = w_objUser.getInt("age");
						w_userInfo.Job = w_objUser.getString("job");
						w_userInfo.Motto = w_objUser.getString("motto");
						w_userInfo.VideoState = w_objUser.getInt("videostate");
						w_userInfo.CallHeart = w_objUser.getInt("callheart");
						w_userInfo.Login = w_objUser.getString("login");
						w_userInfo.RankPoint = w_objUser.getString("rankpoint");
						w_userInfo.National = w_objUser.getString("national_name");
						w_userInfo.Vip = w_objUser.getInt("vip");
						w_userInfo.Category = w_objUser.getInt("category");
						if(w_objUser.has("fstatus")){
							w_userInfo.FriendStatus = w_objUser.getInt("fstatus");
						}
						w_result.Users.add(w_userInfo);
					}
				}
				w_responseResult = w_result;		
			}
			break;
		case f_getUserInfo:
			{
				GetUserInfo w_result = new GetUserInfo();
				UserInfo w_userInfo = new UserInfo();
				
				w_userInfo.UserId = p_jsonResponse.getInt("id");
				w_userInfo.ImageUrl = p_jsonResponse.getString("user_image");
				w_userInfo.NickName = p_jsonResponse.getString("nickname");
				w_userInfo.FlagCode = p_jsonResponse.getString("flagcode");
				w_userInfo.Local = p_jsonResponse.getInt("local");
				w_userInfo.Sex = p_jsonResponse.getInt("sex");
				w_userInfo.Age = p_jsonResponse.getInt("age");
				w_userInfo.Job = p_jsonResponse.getString("job");
				w_userInfo.Motto = p_jsonResponse.getString("motto");
				w_userInfo.VideoState = p_jsonResponse.getInt("videostate");
				w_userInfo.CallHeart = p_jsonResponse.getInt("callheart");
				w_userInfo.National = p_jsonResponse.getString("national_name");
				w_userInfo.Vip = p_jsonResponse.getInt("vip");
				w_userInfo.Category = p_jsonResponse.getInt("category");
				
				w_result.userInfo = w_userInfo;
				w_result.UserState = p_jsonResponse.getInt("status");
				w_responseResult = w_result;
			}
			break;
		case f_getUserIdList:
			{
				UserIdList w_result = new UserIdList();
				w_result.UsersId = new ArrayList<Integer>();
				w_result.FriendStatus = new ArrayList<Integer>();
				// Ids in these lists come from "userid", not "id" as in the full user lists.
				if(p_jsonResponse.has("users")){
					JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
					for(int i = 0; i < w_arrUsers.length(); ++i){
						JSONObject w_objUser = (JSONObject)w_arrUsers.get(i);
						w_result.UsersId.add(w_objUser.getInt("userid"));
						if(w_objUser.has("fstatus")){
							w_result.FriendStatus.add(w_objUser.getInt("fstatus"));
						}						
					}
				}
				w_responseResult = w_result;	
			}
			break;
		case f_getBlockIdList:
			{
				UserIdList w_result = new UserIdList();
				w_result.UsersId = new ArrayList<Integer>();
				if(p_jsonResponse.has("users")){
					JSONArray w_arrUsers = p_jsonResponse.getJSONArray("users");
					for(int i = 0; i < w_arrUsers.length(); ++i){
						JSONObject w_objUser = (JSONObject)w_arrUsers.get(i);
						w_result.UsersId.add(w_objUser.getInt("userid"));
					}
				}
				w_responseResult = w_result;	
			}
			break;
		case f_boughtHeart:
			{
				BoughtHeartResult w_result = new BoughtHeartResult();
				w_result.Heart = p_jsonResponse.getInt("heartpoint");
				w_result.PurchasedHeart = p_jsonResponse.getInt("purchased_heartpoint");
				w_responseResult = w_result;	
			}
			break;
		case f_requestRefund:
			{
				RefundResult w_result = new RefundResult();
				w_result.Coin = p_jsonResponse.getInt("coin");
				w_responseResult = w_result;
			}
			break;
		case f_changeCoin:
			{
				HeartCoinResult w_result = new HeartCoinResult();
				w_result.Heart = p_jsonResponse.getInt("heartpoint");
				w_result.Coin = p_jsonResponse.getInt("coin");
				w_responseResult = w_result;
			}
			break;
		case f_getUserItem:
			{
				HeartCoinResult w_result = new HeartCoinResult();
				w_result.Heart = p_jsonResponse.getInt("heartpoint");
				w_result.Coin = p_jsonResponse.getInt("coin");
				w_responseResult = w_result;						
			}
			break;
		case f_getPosts:
			{
				GetPostsResult w_result = new GetPostsResult();
				w_result.WritingInfos = new ArrayList<WritingInfo>();
				// A reply without "posts" gives an empty list; "regtime" must be an integer for
				// every post.
				if(p_jsonResponse.has("posts")){
					JSONArray w_arrPosts = p_jsonResponse.getJSONArray("posts");
					for(int i = 0; i < w_arrPosts.length(); ++i){
						JSONObject w_objPost = (JSONObject)w_arrPosts.get(i);
						WritingInfo w_WritingInfo = new WritingInfo();
						w_WritingInfo.No = w_objPost.getInt("post_id");
						w_WritingInfo.UserId = w_objPost.getInt("user_id");
						w_WritingInfo.ImageUrl = w_objPost.getString("image");
						w_WritingInfo.Content = w_objPost.getString("content");
						w_WritingInfo.Time = w_objPost.getInt("regtime");
						w_WritingInfo.Recommends = w_objPost.getInt("recommends");
						w_WritingInfo.Comments = w_objPost.getInt("comments");
						w_WritingInfo.Category = w_objPost.getInt("category");
						w_result.WritingInfos.add(w_WritingInfo);
					}
				}
				w_responseResult = w_result;	
			}
			break;
		case f_getPostComments:
			{
				GetPostCommentsResult w_result = new GetPostCommentsResult();
				w_result.CommentInfos = new ArrayList<CommentInfo>();
				// Each comment carries its author's profile inline, so every comment object must
				// include all the user keys read below.
				if(p_jsonResponse.has("comments")){
					JSONArray w_arrPostComment = p_jsonResponse.getJSONArray("comments");
					for(int i = 0; i < w_arrPostComment.length(); ++i){
						JSONObject w_objPost = (JSONObject)w_arrPostComment.get(i);
						CommentInfo w_CommentInfo = new CommentInfo();
						w_CommentInfo.No = w_objPost.getInt("comment_id");
						w_CommentInfo.Comment = w_objPost.getString("comment");
						w_CommentInfo.RegTime = w_objPost.getInt("regtime");
						
						UserInfo w_UserInfo = new UserInfo();
						w_UserInfo.UserId = w_objPost.getInt("user_id");
						w_UserInfo.ImageUrl = w_objPost.getString("user_image");
						w_UserInfo.NickName = w_objPost.getString("nickname");
						w_UserInfo.FlagCode = w_objPost.getString("flagcode");
						w_UserInfo.Local = w_objPost.getInt("local");
						w_UserInfo.Sex = w_objPost.getInt("sex");
						w_UserInfo.Age = w_objPost.getInt("age");
						w_UserInfo.Job = w_objPost.getString("job");
						w_UserInfo.Motto = w_objPost.getString("motto");
						w_UserInfo.VideoState = w_objPost.getInt("videostate");
						w_UserInfo.CallHeart = w_objPost.getInt("callheart");
						w_UserInfo.National = w_objPost.getString("national_name");
						w_UserInfo.Vip = w_objPost.getInt("vip");
						w_UserInfo.Category = w_objPost.getInt("category");
						
						w_CommentInfo.UserInfo = w_UserInfo;
						
						w_result.CommentInfos.add(w_CommentInfo);
					}
				}
				w_responseResult = w_result;	
			}
			break;
		case f_getPostList:
			{
				GetPostListResult w_result = new GetPostListResult();
				w_result.CommunityInfo = new ArrayList<CommunityInfo>();
				if(p_jsonResponse.has("posts")){
					JSONArray w_arrPosts = p_jsonResponse.getJSONArray("posts");
					for(int i = 0; i < w_arrPosts.length(); ++i){
						JSONObject w_objPost = (JSONObject)w_arrPosts.get(i);
						CommunityInfo w_CommunityInfo = new CommunityInfo();
						w_CommunityInfo.No = w_objPost.getInt("post_id");
						// The post's own category comes from "pcategory"; the "category" read
						// further down belongs to the author's profile.
						w_CommunityInfo.Category = w_objPost.getInt("pcategory");
						w_CommunityInfo.ImageUrl = w_objPost.getString("image");
						w_CommunityInfo.Content = w_objPost.getString("content");
						w_CommunityInfo.Time = w_objPost.getInt("regtime");
						w_CommunityInfo.Recommends = w_objPost.getInt("recommends");
						w_CommunityInfo.Comments = w_objPost.getInt("comments");
						
						UserInfo w_UserInfo = new UserInfo();
						w_UserInfo.UserId = w_objPost.getInt("user_id");
						w_UserInfo.ImageUrl = w_objPost.getString("user_image");
						w_UserInfo.NickName = w_objPost.getString("nickname");
						w_UserInfo.FlagCode = w_objPost.getString("flagcode");
						w_UserInfo.Local = w_objPost.getInt("local");
						w_UserInfo.Sex = w_objPost.getInt("sex");
						w_UserInfo.Age = w_objPost.getInt("age");
						w_UserInfo.Job = w_objPost.getString("job");
						w_UserInfo.Motto = w_objPost.getString("motto");
						w_UserInfo.VideoState = w_objPost.getInt("videostate");
						w_UserInfo.CallHeart = w_objPost.getInt("callheart");
						w_UserInfo.National = w_objPost.getString("national_name");
						w_UserInfo.Vip = w_objPost.getInt("vip");
						w_UserInfo.Category = w_objPost.getInt("category");
						
						w_CommunityInfo.UserInfo = w_UserInfo;
						
						w_result.CommunityInfo.add(w_CommunityInfo);
					}
				}
				w_responseResult = w_result;	
			}
			break;
		case f_getCheckPayByMobile:
			{
				VideoLogIndex w_result = new VideoLogIndex();
				w_result.videoIndex = p_jsonResponse.getInt("check");
				w_responseResult = w_result;
			}
			break;
		case f_getPost:
			{
				GetPostResult w_result = new GetPostResult();		
				WritingInfo w_WritingInfo = new WritingInfo();
				w_WritingInfo.No = p_jsonResponse.getInt("post_id");
				w_WritingInfo.UserId = p_jsonResponse.getInt("user_id");
				w_WritingInfo.ImageUrl = p_jsonResponse.getString("image");
				w_WritingInfo.Content = p_jsonResponse.getString("content");
				w_WritingInfo.Time = p_jsonResponse.getInt("regtime");
				w_WritingInfo.Recommends = p_jsonResponse.getInt("recommends");
				w_WritingInfo.Comments = p_jsonResponse.getInt("comments");
				w_WritingInfo.Category = p_jsonResponse.getInt("category");
				
				w_result.WritingInfo = w_WritingInfo;
				w_responseResult = w_result;
			}
			break;
		case f_GiftHeart:
			{
				GetGiftHeart w_result = new GetGiftHeart();
				w_result.Heart = p_jsonResponse.getInt("heartpoint");
				w_result.LogNo = p_jsonResponse.getInt("logid");
				w_responseResult = w_result;
			}
			break;
		case f_ReceiveGiftHeart:
			{
				GetGiftHeart w_result = new GetGiftHeart();
				w_result.Heart = p_jsonResponse.getInt("coin");
				w_result.LogNo = 0;
				w_responseResult = w_result;
			}
			break;
		case f_EmoticonList:
			{
				EmoticonList w_result = new EmoticonList();
				w_result.Emoticonlist = new ArrayList<String>();
				if(p_jsonResponse.has("emoticons")){
					JSONArray w_arrEmoticons = p_jsonResponse.getJSONArray("emoticons");
					for(int i = 0; i < w_arrEmoticons.length(); ++i){
						JSONObject w_objEmoticon = (JSONObject)w_arrEmoticons.get(i);
						w_result.Emoticonlist.add(w_objEmoticon.getString("emoticon_url"));
					}
				}				
				w_responseResult = w_result;
			}
			break;
		case f_registerDirect:
			{
				RegisterDirect w_result = new RegisterDirect();
				w_result.Point = p_jsonResponse.getInt("heartpoint");
				w_result.Msg = p_jsonResponse.getString("msg");
				w_responseResult = w_result;
			}
			break;
		case f_checkVideo:
			{
				VideoLogIndex w_result = new VideoLogIndex();
				// This reply's count is under "logcnt", unlike the other check calls, which read
				// "check".
				w_result.videoIndex = p_jsonResponse.getInt("logcnt");
				w_responseResult = w_result;
			}
			break;
		case f_checkMsgHeart:
			{
				VideoLogIndex w_result = new VideoLogIndex();
				w_result.videoIndex = p_jsonResponse.getInt("check");
				w_responseResult = w_result;
			}
			break;
		case f_checkVideoHeart:
			{
				VideoLogIndex w_result = new VideoLogIndex();
				w_result.videoIndex = p_jsonResponse.getInt("check");
				w_responseResult = w_result;
			}
			break;
		case f_checkSMSkey:
			{
				GetVideoUrl w_result = new GetVideoUrl();
				w_result.roomUrl = p_jsonResponse.getString("key");
				w_responseResult = w_result;
			}
			break;
		case f_checkCategoryFriend:
			{
				GetCategoryFriend w_result = new GetCategoryFriend();
				w_result.Category01 = p_jsonResponse.getString("1");
				w_result.Category02 = p_jsonResponse.getString("2");
				w_result.Category03 = p_jsonResponse.getString("3");
				w_result.Category04 = p_jsonResponse.getString("4");
				w_result.Category05 = p_jsonResponse.getString("5");
				w_result.Category06 = p_jsonResponse.getString("6");
				w_result.Category07 = p_jsonResponse.getString("7");
				w_result.Category08 = p_jsonResponse.getString("8");
				w_result.Category09 = p_jsonResponse.getString("9");
				
				w_responseResult = w_result;
			}
			break;
		case f_getIpPort:
			{
				GetIpProt w_result = new GetIpProt();
				w_result.Ip = p_jsonResponse.getString("ip");
				w_result.Port = p_jsonResponse.getInt("port");
				w_responseResult = w_result;
			}
			break;
		case f_getVideoUrl:
			{
				GetVideoUrl w_result = new GetVideoUrl();
				w_result.roomUrl = p_jsonResponse.getString("roomid");
				w_responseResult = w_result;
			}
			break;
		case f_getVideoTime:
			{
				RefundResult w_result = new RefundResult();
				w_result.Coin = p_jsonResponse.getInt("video_time");
				w_responseResult = w_result;
			}	
			break;
		case f_getUpdateUrl:
		{
			UdateUrlResult w_result = new UdateUrlResult();
			w_result.UpdateUrl = p_jsonResponse.getString("updateurl");
			w_result.NewVersion = p_jsonResponse.getString("newver");
			w_responseResult = w_result;
		}			
	break;
		case f_getCoupleCnt:
		{
			GetCoupleCnt w_result = new GetCoupleCnt();
			w_result.Yesterday = p_jsonResponse.getInt("yesterday");
			w_result.Total = p_jsonResponse.getInt("total");
			w_responseResult = w_result;			
		}
		break;
		}

		// Null when p_nFuncId had no case above.
		return w_responseResult;
	}
	
	/**
	 * Calls the translation service directly, outside the backend. It shares m_httpClient with the
	 * senders, so it cancels any backend request in flight and can be cancelled by the next one.
	 * The host comes from the system property "liveclub.translate" when that is set, otherwise
	 * from the googleapis host. On success, the first translation's text and detected source
	 * language go to onSuccess; every other outcome gives onFailure("Error!").
	 */
	public void translate(boolean p_bShowProgressDialog, final Context p_context, String p_target, String p_q, final OnTransResponseListener p_responseListener){
		if (m_httpClient != null)
			m_httpClient.cancelAllRequests(true);
		
		final ProgressDialog w_dlgProgress = 
		(!p_bShowProgressDialog) ? null : ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_wait));
		if (w_dlgProgress != null){
			w_dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_httpClient != null)
						m_httpClient.cancelAllRequests(true);				
				}
			});
			w_dlgProgress.setCancelable(true);
		} 
		
		try {
			// Only the query text is URL-encoded; p_target is appended exactly as given.
			p_q = URLEncoder.encode(p_q, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String w_strFuncUrl = 
			System.getProperty("liveclub.translate", "https://www.googleapis.com") + "/language/translate/v2?key=YOUR_API_KEY" 
			+ "&target=" + p_target + "&q=" + p_q;
		m_httpClient = new AsyncHttpClient();
		m_httpClient.setTimeout(10000);
		m_httpClient.get(w_strFuncUrl, new AlwaysAsyncJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
				if (w_dlgProgress != null)
					try{
					w_dlgProgress.dismiss();
					}catch(Exception e){ return; }
				try{
					// A body without "data" counts as a failure; when "data" is present,
					// translations[0] must exist and hold both keys, or the JSONException path
					// reports failure.
					if (p_jsonResponse.has("data")){
						JSONObject w_objTranslation = 
							(JSONObject)p_jsonResponse.getJSONObject("data").getJSONArray("translations").get(0);
						if (p_responseListener != null)
							p_responseListener.onSuccess(
								w_objTranslation.getString("translatedText"),
								w_objTranslation.getString("detectedSourceLanguage"));
					}else{
						if (p_responseListener != null)
							p_responseListener.onFailure("Error!");
					}					
				}catch(JSONException e){ 
					if (p_responseListener != null)
						p_responseListener.onFailure("Error!");
				}
			}
			@Override
		     public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {			
				try{
					if (w_dlgProgress != null)
						w_dlgProgress.dismiss();
					if (p_responseListener != null)
						p_responseListener.onFailure("Error!");
				} catch(Exception ex){}
			}
		});
				
	}
	
	
	/**
	 * Listener for translate; onFailure always receives the fixed text "Error!".
	 */
	public abstract static interface OnTransResponseListener{
		public void onSuccess(String pTranslatedText, String pDetectedSourceLanguage);
		public void onFailure(String pTranslatedText);
	}
	
	/**
	 * Listener for every backend call. onSuccess gets the parseResponse result, which may be null.
	 * onFailure gets the server's result_code with its message, or 0 with a resource text or
	 * "net_result_error" for transport and parse failures.
	 */
	public abstract static interface OnResponseListener{
		public void onSuccess(ResponseResult result);
		public void onFailure(int resultCode, String message);
	}
	
	/**
	 * Stores the plain password in m_Password before sending, so later doRequest calls use it even
	 * if this login fails. Member id, password, push token and phone are percent-encoded with
	 * spaces as %20, while pLoginIndex, pDeviceId, ver and model go in unchanged. The request goes
	 * through doOrgRequest without a dialog.
	 */
	public void login(Context pContext, String pLoginIndex, String pMemberId, String pPassword, String pDeviceId, String pPhoneNum, String pGcmToken, String ver, String model, OnResponseListener pListener){
		m_Password = pPassword;
		try {
			pMemberId = URLEncoder.encode(pMemberId, "utf-8");
			// URLEncoder turns a space into '+'; swapping that for %20 keeps spaces apart from
			// real plus signs, which were already encoded as %2B, so "a b+c" becomes "a%20b%2Bc".
			pMemberId = pMemberId.replace("+", "%20");
			pPassword = URLEncoder.encode(pPassword, "utf-8");
			pPassword = pPassword.replace("+", "%20");
			// An empty token is sent as the literal text "null" instead of an empty field.
			if (pGcmToken.isEmpty()) pGcmToken = "null";
			pGcmToken = URLEncoder.encode(pGcmToken, "utf-8");
			pGcmToken = pGcmToken.replace("+", "%20");
			pPhoneNum = URLEncoder.encode(pPhoneNum, "utf-8");
			pPhoneNum = pPhoneNum.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Field order the server reads: index, member id, password, device id, token, version,
		// phone, model.
		String w_strParams = String.format("%s/%s/%s/%s/%s/%s/%s/%s", pLoginIndex, pMemberId, pPassword, pDeviceId, pGcmToken, ver, pPhoneNum, model);
		doOrgRequest(false, pContext, f_login, w_strParams, pListener);
	}
	
	/**
	 * Sends the user id and device id as the current user; parseResponse has no logout case, so
	 * onSuccess receives null.
	 */
	public void logout(Context pContext, int pUserId, String pDeviceId, OnResponseListener pListener){
		String w_strParams = String.format("%d/%s", pUserId, pDeviceId);
		doRequest(false, pContext, f_logout, w_strParams, pListener);
	}
	
	public void signupready(Context pContext,
			String pLoginIndex,
			String pMemberId, 
			String pPassword, 
			String pFlagCode,
			String pDeviceId,
			String pGcmToken,
			String pPhoneNum,
			String pUserImage,
			int pReferrerId,
			String pReferrerClass,
			String ver,
			OnResponseListener pListener){
		// The new password is stored before the request, so a later signup through doRequest sends
		// it.
		m_Password = pPassword;
		String w_strBase64ImageFileUrl = "";		
		// An empty image URL is replaced by a single space before encoding, so the Base64 field is
		// never empty.
		if("".equals(pUserImage))
			pUserImage = " ";
		w_strBase64ImageFileUrl = Base64.encodeToString(pUserImage.getBytes(), Base64.DEFAULT);
		// Drops the final newline that Base64.DEFAULT appends; input long enough to wrap keeps its
		// inner newlines, which the URL-encoding turns into %0A.
		w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
		try {
			// An empty token or referrer class is sent as the text "null".
			if(pGcmToken.isEmpty()) pGcmToken = "null";
			if(pReferrerClass.isEmpty()) pReferrerClass = "null";
			w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
			pMemberId = URLEncoder.encode(pMemberId, "utf-8");
			pMemberId = pMemberId.replace("+", "%20");
			pPassword = URLEncoder.encode(pPassword, "utf-8");
			pPassword = pPassword.replace("+", "%20");
			pGcmToken = URLEncoder.encode(pGcmToken, "utf-8");
			pGcmToken = pGcmToken.replace("+", "%20");
			pPhoneNum = URLEncoder.encode(pPhoneNum, "utf-8");
			pPhoneNum = pPhoneNum.replace("+", "%20");
			pReferrerClass = URLEncoder.encode(pReferrerClass, "utf-8");
			pReferrerClass = pReferrerClass.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Eleven fields, with the referrer id as an integer; the image field is Base64 nested
		// inside the outer Base64 payload that doOrgRequest builds, and the request shows a
		// dialog.
		String w_strParams = String.format("%s/%s/%s/%s/%s/%s/%s/%s/%d/%s/%s", pLoginIndex, pMemberId, pPassword, pFlagCode, pDeviceId, pGcmToken, pPhoneNum, w_strBase64ImageFileUrl, pReferrerId, pReferrerClass, ver);
		doOrgRequest(true, pContext, f_signupreay, w_strParams, pListener);		
	}
	
	/**
	 * Sends the full profile through doRequest, so getMe().UserId and m_Password must already hold
	 * the account being completed; on success the listener receives a LoginResult.
	 */
	public void signup(Context pContext,
			int pUserNum,
			String pDeviceId,
			String pGcmToken,
			String pPhoneNum,
			String pNickName,
			int pSex,
			int pAge,
			String pJob,
			String pUserImage,					
			String pFlagCode,
			String pMotto,
			int pCallHeart,
			String pReferrerClass,
			int pReferrerId,
			String pReferrerCode,
			OnResponseListener pListener){
		
		String w_strBase64ImageFileUrl = "";
		if("".equals(pUserImage))
			pUserImage = " ";
		w_strBase64ImageFileUrl = Base64.encodeToString(pUserImage.getBytes(), Base64.DEFAULT);
		w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
		try {
			w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
			if (pGcmToken.isEmpty()) pGcmToken = "null";
			pGcmToken = URLEncoder.encode(pGcmToken, "utf-8");
			pGcmToken = pGcmToken.replace("+", "%20");
			pPhoneNum = URLEncoder.encode(pPhoneNum, "utf-8");
			pPhoneNum = pPhoneNum.replace("+", "%20");
			pNickName = URLEncoder.encode(pNickName, "utf-8");
			pNickName = pNickName.replace("+", "%20");
			// After encoding, a value ending in ".." gets a trailing space appended; because this
			// happens after URL-encoding, the space goes raw into the Base64 payload.
			if(pNickName.endsWith("..")) pNickName += " ";
			pMotto = URLEncoder.encode(pMotto, "utf-8");
			pMotto = pMotto.replace("+", "%20");
			if(pMotto.endsWith("..")) pMotto += " ";
			pJob = URLEncoder.encode(pJob, "utf-8");
			pJob = pJob.replace("+", "%20");
			pReferrerClass = URLEncoder.encode(pReferrerClass, "utf-8");
			pReferrerClass = pReferrerClass.replace("+", "%20");
			pReferrerCode = URLEncoder.encode(pReferrerCode, "utf-8");
			pReferrerCode = pReferrerCode.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fifteen fields in a fixed order; the integers are user number, sex, age, call heart and
		// referrer id, and the image is the nested Base64 form.
		String w_strParams = String.format("%d/%s/%s/%s/%s/%d/%d/%s/%s/%s/%s/%d/%s/%d/%s", pUserNum, pDeviceId, pGcmToken, pPhoneNum, pNickName, pSex, pAge, pJob, w_strBase64ImageFileUrl, pFlagCode, pMotto, pCallHeart, pReferrerClass, pReferrerId, pReferrerCode);
		doRequest(true, pContext, f_signup, w_strParams, pListener);		
	}
	
	/**
	 * Sends the editable profile from pUserInfo, using only UserId, NickName, Sex, Age, Job,
	 * ImageUrl, Motto and CallHeart. ImageUrl must be non-null or getBytes throws. A null
	 * NickName, Motto or Job makes URLEncoder throw inside the try, and that field and those
	 * encoded after it are sent empty.
	 */
	public void setUserInfo(Context pContext,
			UserInfo pUserInfo,
			OnResponseListener pListener){
		String w_strBase64ImageFileUrl = "";
		String w_strNickName = "";
		String w_strMotto = "";
		String w_strJob = "";
		
		String userImage = pUserInfo.ImageUrl;
		if("".equals(userImage))
			userImage = " ";
		
		w_strBase64ImageFileUrl = Base64.encodeToString(userImage.getBytes(), Base64.DEFAULT);
		w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
		try {
			w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
			w_strNickName = URLEncoder.encode(pUserInfo.NickName, "utf-8");
			w_strNickName = w_strNickName.replace("+", "%20");
			if(w_strNickName.endsWith("..")) w_strNickName += " ";
			w_strMotto = URLEncoder.encode(pUserInfo.Motto, "utf-8");
			w_strMotto = w_strMotto.replace("+", "%20");
			if(w_strMotto.endsWith("..")) w_strMotto += " ";
			w_strJob = URLEncoder.encode(pUserInfo.Job, "utf-8");
			w_strJob = w_strJob.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On success the listener receives SetUserInfoResult with the reply's "heartpoint".
		String w_strParams = String.format("%d/%s/%d/%d/%s/%s/%s/%d", pUserInfo.UserId, w_strNickName, pUserInfo.Sex, pUserInfo.Age, w_strJob, w_strBase64ImageFileUrl, w_strMotto, pUserInfo.CallHeart);
		doRequest(true, pContext, f_setUserInfo, w_strParams, pListener);
		
	}	
	
	public void getUserList(Context pContext,
			int pUserID,
			int pSex,
			int pLocal,
			int 	pSort,
			String 	pColumn,
			boolean pDialog,
			String pSearch,
			OnResponseListener pListener){
		try {
			// pSearch is encoded only when non-empty; an empty search leaves the params ending in
			// a slash, as in "5/1/0/2/col/". pColumn is never encoded.
			if(!pSearch.equals("")){
				pSearch = URLEncoder.encode(pSearch, "utf-8");
				pSearch = pSearch.replace("+", "%20");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String w_strParams = String.format("%d/%d/%d/%d/%s/%s", pUserID, pSex, pLocal, pSort, pColumn, pSearch);
		doRequest(pDialog, pContext, f_getUserList, w_strParams, pListener);		
	}
	
	public void getFriendList(Context pContext,
			int pUserID,
			int 	pSort,
			boolean pDialog,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pSort);
		doRequest(pDialog, pContext, f_getFriendList, w_strParams, pListener);		
	}
	
	public void getFriendIdList(Context pContext,
			int pUserID,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pUserID);
		doRequest(false, pContext, f_getUserIdList, w_strParams, pListener);		
	}
	
	public void getBlockIdList(Context pContext,
			int pUserID,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pUserID);
		doRequest(false, pContext, f_getBlockIdList, w_strParams, pListener);		
	}
	
	/**
	 * Fetches an ip and port without the user prefix and without a dialog; the result is
	 * GetIpProt.
	 */
	public void getIpPort(Context pContext,
			OnResponseListener pListener){
		doOrgRequest(false, pContext, f_getIpPort, null, pListener);		
	}
	
	public void getVideoUrl(Context pContext,
			int nPeerId,
			int nSelfId,
			OnResponseListener pListener){
		// The peer id comes first, then the caller's id; the result is GetVideoUrl with "roomid"
		// in roomUrl.
		String w_strParams = String.format("%d/%d", nPeerId, nSelfId);
		doRequest(true, pContext, f_getVideoUrl, w_strParams, pListener);
	}
	
	public void isCheckFriend(Context pContext,
			int pUserID,
			int 	pCheckUserId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pCheckUserId);
		doRequest(true, pContext, f_isCheckFriend, w_strParams, pListener);		
	}	
	
	public void addFriend(Context pContext,
			int pUserID,
			int 	pAddUserId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pAddUserId);
		doRequest(true, pContext, f_addFriend, w_strParams, pListener);		
	}
	
	public void removeFriend(Context pContext,
			int pUserID,
			int 	pRemoveUserId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pRemoveUserId);
		doRequest(true, pContext, f_removeFriend, w_strParams, pListener);		
	}
	
	public void setUserVideoState(Context pContext,
			int pUserID,
			int 	nChange,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, nChange);
		doRequest(true, pContext, f_setUserVideoState, w_strParams, pListener);		
	}
	
	public void getVideoLog(Context pContext,
			String 	pTime,
			String 	pToUser,
			String 	pFromUser,
			String 	pRoomid,
			OnResponseListener pListener){
		String w_strParams = String.format("%s/%s/%s/%s", pTime, pToUser, pFromUser, pRoomid);
		doRequest(true, pContext, f_getVideoLog, w_strParams, pListener);		
	}
	
	public void getVideoEndLog(Context pContext,
			String time,
			String toUser,
			String fromUser,
			int sec,
			int LogIndex,
			OnResponseListener pListener){
		String w_strParams = String.format("%s/%s/%s/%d/%d", time, toUser, fromUser, sec, LogIndex);
		doRequest(true, pContext, f_getVideoEndLog, w_strParams, pListener);		
	}
	
	public void addVideoHeartpointLog(Context pContext,
			int pLocalUserID,
			int 	pOtherUserId,
			int 	pVideoHeart,
			int 	pCoin,
			int pVideoLogIndex,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d/%d/%d", pLocalUserID, pOtherUserId, pVideoHeart, pCoin, pVideoLogIndex);
		doRequest(false, pContext, f_addVideoHeartpointLog, w_strParams, pListener);		
	}
	
	public void presentHeartpointLog(Context pContext,
			int pLocalUserID,
			int 	pOtherUserId,
			int 	pGiftHeart,
			OnResponseListener pListener){
		// The fourth field is always the constant 1; the result is UserHeartResult.
		String w_strParams = String.format("%d/%d/%d/1", pLocalUserID, pOtherUserId, pGiftHeart);
		doRequest(false, pContext, f_presentHeartpointLog, w_strParams, pListener);		
	}
	
	public void getBlockList(Context pContext,
			int pUserID,
			int 	pSort,
			boolean pDialog,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pSort);
		doRequest(pDialog, pContext, f_getBlockList, w_strParams, pListener);		
	}
	
	public void setBlock(Context pContext,
			int pUserID,
			int 	pAddUserId,
			boolean pDialog,
			OnResponseListener pListener){
		// The dialog is optional here, while setUnblock always shows one; neither has a parse
		// case, so both report null on success.
		String w_strParams = String.format("%d/%d", pUserID, pAddUserId);
		doRequest(pDialog, pContext, f_addBlock, w_strParams, pListener);		
	}
	
	public void setUnblock(Context pContext,
			int pUserID,
			int 	pAddUserId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pAddUserId);
		doRequest(true, pContext, f_RemoveBlock, w_strParams, pListener);		
	}
	
	public void getUserInfo(Context pContext,
			int pUserID,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pUserID);
		doRequest(true, pContext, f_getUserInfo, w_strParams, pListener);				
	}
	
	/**
	 * Only the buyer id, joined with the password, goes in the path; purchase data and signature
	 * go as form fields. They are percent-encoded, with spaces as %20, before being put in the
	 * form, so the body carries the encoded text. The result is BoughtHeartResult.
	 */
	public void boughtHeartPoint(Context pContext,
			int pBuyerUserId,
			String pPurchaseData,
			String pDataSignature,
			OnResponseListener pListener){
		try {
			pPurchaseData = URLEncoder.encode(pPurchaseData, "utf-8");
			pPurchaseData = pPurchaseData.replace("+", "%20");
			pDataSignature = URLEncoder.encode(pDataSignature, "utf-8");
			pDataSignature = pDataSignature.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String w_strParams = String.format("%d", pBuyerUserId);
		RequestParams w_postParams = new RequestParams();
		w_postParams.put("PurchaseData", pPurchaseData);
		w_postParams.put("DataSignature", pDataSignature);
		doPostRequest(true, pContext, f_boughtHeart, w_strParams, w_postParams, pListener);
	}
	
	public void requestRefund(Context pContext,
			int pUserId,
			String paypal_id,
			String email,
			int coin,
			String name,
			String bank,
			String social_no,
			OnResponseListener pListener){
		try {
			paypal_id = URLEncoder.encode(paypal_id, "utf-8");
			paypal_id = paypal_id.replace("+", "%20");
			email = URLEncoder.encode(email, "utf-8");
			email = email.replace("+", "%20");
			name = URLEncoder.encode(name, "utf-8");
			name = name.replace("+", "%20");
			bank = URLEncoder.encode(bank, "utf-8");
			bank = bank.replace("+", "%20");
			social_no = URLEncoder.encode(social_no, "utf-8");
			social_no = social_no.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Seven fields: the user id and coin as integers, the five strings percent-encoded with
		// spaces as %20; the result is RefundResult with the remaining "coin".
		String w_strParams = String.format("%d/%s/%s/%d/%s/%s/%s", pUserId, paypal_id, email, coin, name, bank, social_no);
		doRequest(true, pContext, f_requestRefund, w_strParams, pListener);
	}
	
	public void changeCoin(Context pContext,
			int pUserId,
			int coin,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserId, coin);
		doRequest(true, pContext, f_changeCoin, w_strParams, pListener);		
	}
	
	/**
	 * The given password is encoded and sent as an extra field, on top of the m_Password that
	 * doRequest already puts at the front; there is no parse case, so onSuccess receives null.
	 */
	public void unregester(Context pContext,
			int pUserId,
			String password,
			OnResponseListener pListener){
		try {
			password = URLEncoder.encode(password, "utf-8");
			password = password.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String w_strParams = String.format("%d/%s", pUserId, password);
		doRequest(true, pContext, f_unregister, w_strParams, pListener);		
	}
	
	/**
	 * Fetches heart and coin counts as HeartCoinResult without a dialog; changeCoin returns the
	 * same type.
	 */
	public void getUserItem(Context pContext,
			int pUserID,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pUserID);
		doRequest(false, pContext, f_getUserItem, w_strParams, pListener);				
	}
	
	public void createPost(Context pContext,
			int pUserID,
			String pContent,
			String pImageURL,
			OnResponseListener pListener){
		String w_strBase64ImageFileUrl = "";		
		if("".equals(pImageURL))
			pImageURL = " ";
		// The image URL is Base64-encoded with its final newline dropped and then URL-encoded, as
		// in the signup calls; the post content is percent-encoded with spaces as %20.
		w_strBase64ImageFileUrl = Base64.encodeToString(pImageURL.getBytes(), Base64.DEFAULT);
		w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.substring(0, w_strBase64ImageFileUrl.length() - 1);
		try {
			pContent = URLEncoder.encode(pContent, "utf-8");
			pContent = pContent.replace("+", "%20");
			w_strBase64ImageFileUrl = URLEncoder.encode(w_strBase64ImageFileUrl, "utf-8");
			w_strBase64ImageFileUrl = w_strBase64ImageFileUrl.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String w_strParams = String.format("%d/%s/%s", pUserID, pContent, w_strBase64ImageFileUrl);
		doRequest(false, pContext, f_createPost, w_strParams, pListener);		
	}
	
	public void getPosts(Context pContext,
			int pUserID,
			int 	pSort,
			boolean pDialog,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pSort);
		doRequest(pDialog, pContext, f_getPosts, w_strParams, pListener);		
	}
	
	public void deletePost(Context pContext,
			int pUserID,
			int 	pPostNo,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pPostNo);
		doRequest(true, pContext, f_deletePost, w_strParams, pListener);		
	}
	
	public void recommendPost(Context pContext,
			int pUserID,
			int 	pPostNo,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pPostNo);
		doRequest(true, pContext, f_recommendPost, w_strParams, pListener);		
	}
	
	public void writePostComment(Context pContext,
			int pUserID,
			int 	pPostNo,
			String 	pContent,
			OnResponseListener pListener){
		try {
			pContent = URLEncoder.encode(pContent, "utf-8");
			pContent = pContent.replace("+", "%20");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Comment text is percent-encoded before joining, so a slash in it cannot split the field
		// list.
		String w_strParams = String.format("%d/%d/%s", pUserID, pPostNo, pContent);
		doRequest(false, pContext, f_writePostComment, w_strParams, pListener);		
	}
	
	public void getPostComments(Context pContext,
			int 	pPostNo,
			int 	pSort,
			boolean pDialog,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pPostNo, pSort);
		doRequest(pDialog, pContext, f_getPostComments, w_strParams, pListener);		
	}
	
	public void deletePostComment(Context pContext,
			int 	pUserID,
			int 	pCommentNo,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", pUserID, pCommentNo);
		doRequest(true, pContext, f_deletePostComment, w_strParams, pListener);		
	}
	
	public void getPostList(Context pContext,
			int 	pUserID,
			int 	pSelect,
			int 	pSort,
			boolean pDialog,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d",pUserID, pSelect, pSort);
		doRequest(pDialog, pContext, f_getPostList, w_strParams, pListener);		
	}
	
	public void getCheckMobile(Context pContext,
			int 	pUserID,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pUserID);
		doRequest(false, pContext, f_getCheckPayByMobile, w_strParams, pListener);		
	}
	
	public void msgGiftHeart(Context pContext,
			int 	nReceiveUserId,
			int 	nUserId,
			int 	nGiftHeart,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d", nReceiveUserId, nUserId, nGiftHeart);
		doRequest(true, pContext, f_GiftHeart, w_strParams, pListener);		
	}
	
	public void msgReceiveGiftHeart(Context pContext,
			int 	nUserId,
			int 	nReceiveUserId,
			int 	nHeartLogNo,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d", nUserId, nReceiveUserId, nHeartLogNo);
		doRequest(true, pContext, f_ReceiveGiftHeart, w_strParams, pListener);		
	}
	
	public void getPost(Context pContext,
			int 	pPostNo,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pPostNo);
		doRequest(true, pContext, f_getPost, w_strParams, pListener);		
	}
	
	public void getVideoTime(Context pContext,
			int pUserId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", pUserId);
		doRequest(true, pContext, f_getVideoTime, w_strParams, pListener);		
	}
	
	public void getEmoticonList(Context pContext,
			OnResponseListener pListener){
		// Passes empty params, so the payload is id/password/getEmoticonList with no trailing
		// slash; the result is a list of "emoticon_url" strings.
		doRequest(true, pContext, f_EmoticonList, "", pListener);		
	}
	
	public void registerDirect(Context pContext,
			int userId,
			String name,
			String phoneNum,
			String money,
			OnResponseListener pListener){
		// The path carries the user id and password; name, phone and money go into the form
		// unencoded. The result is RegisterDirect with "heartpoint" and "msg".
		String w_strParams = String.format("%d", userId);
		RequestParams w_postParams = new RequestParams();
		w_postParams.put("name", name);
		w_postParams.put("phone", phoneNum);
		w_postParams.put("money", money);
		doPostRequest(true, pContext, f_registerDirect, w_strParams, w_postParams, pListener);
	}
	
	public void postReport(Context pContext,
			int nUserID,
			int nPeerUserid,
			String pContent,
			int nCategory,
			String name,
			OnResponseListener pListener){
		// The report travels entirely in the form body: passing empty path params means the URL is
		// base plus "report" with no password segment, and the user id is sent as the form field
		// "userid".
		String w_strParams = String.format("%d", nUserID);
		try{
			pContent = URLEncoder.encode(pContent, "utf-8");
			pContent = pContent.replace("+", "%20");
			name = URLEncoder.encode(name, "utf-8");
			name = name.replace("+", "%20");
		}catch (Exception e){
			e.printStackTrace();
		}
		
		RequestParams w_postParams = new RequestParams();
		w_postParams.put("userid", nUserID);
		w_postParams.put("peer_userid", nPeerUserid);
		w_postParams.put("content", pContent);
		w_postParams.put("category", nCategory);
		w_postParams.put("report", name);
		doPostRequest(true, pContext, f_Report, "", w_postParams, pListener);
	}
	
	public void getUpdateUrl(Context pContext,
			String pver,
			OnResponseListener pListener){
		// pver is the entire param string and is not encoded; an empty version sends only the id,
		// password and function name.
		doRequest(true, pContext, f_getUpdateUrl, pver, pListener);		
	}
	
	public void checkVideoHeart(Context pContext,
			int	nToUserId,
			int nFromUserId,
			int nLogid,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d", nToUserId, nFromUserId, nLogid);
		doRequest(true, pContext, f_checkVideo, w_strParams, pListener);		
	}
	
	public void checkMsgHeart(Context pContext,
			int	nToUserId,
			int nFromUserId,
			int nLogno,
			int nHeart,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d/%d", nToUserId, nFromUserId, nLogno, nHeart);
		doRequest(false, pContext, f_checkMsgHeart, w_strParams, pListener);		
	}
	
	public void checkVideoGiftHeart(Context pContext,
			int	nToUserId,
			int nFromUserId,
			int nGiftDay,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d/%d", nToUserId, nFromUserId, nGiftDay);
		doRequest(false, pContext, f_checkVideoHeart, w_strParams, pListener);		
	}
	
	public void checkSmsKey(Context pContext,
			int	nFromUserId,
			String smsPhone,
			OnResponseListener pListener){
		// The phone is not encoded; the result is GetVideoUrl with the reply's "key" in roomUrl.
		String w_strParams = String.format("%d/%s", nFromUserId, smsPhone);
		doRequest(false, pContext, f_checkSMSkey, w_strParams, pListener);		
	}
	
	public void setCategory(Context pContext,
			int	nFromUserId,
			int nCategoryId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d/%d", nFromUserId, nCategoryId);
		doRequest(false, pContext, f_setCategory, w_strParams, pListener);		
	}
	
	public void checkCategoryFriend(Context pContext,
			int	nFromUserId,
			OnResponseListener pListener){
		String w_strParams = String.format("%d", nFromUserId);
		doRequest(false, pContext, f_checkCategoryFriend, w_strParams, pListener);		
	}
	
	public void getCoupleCnt(Context pContext,
			OnResponseListener pListener){
		// Fetches "yesterday" and "total" without the user prefix and without a dialog.
		doOrgRequest(false, pContext, f_getCoupleCnt, null, pListener);		
	}
	
	
	/**
	 * Multipart upload of one file, sent as form field "file" to base plus
	 * "uploadFile/<user>/<uptype>" in plain text. It returns false at once if the file cannot be
	 * opened, otherwise true as soon as the request is queued; the outcome arrives through the
	 * listener. It uses its own client, so it neither cancels nor is cancelled by other calls,
	 * sets no explicit timeout and sends no password.
	 */
	public boolean uploadFile(final Context p_context, int p_nUserId, String p_strFilePath, int uptype, final OnResponseListener p_responseListener){
		String w_strFuncUrl = URL_SERVER + m_mapFuncInfo.get(f_uploadFile);		
		w_strFuncUrl += ("/" + String.valueOf(p_nUserId) + "/" + String.valueOf(uptype));
		RequestParams w_reqParams = new RequestParams();
		try{
			w_reqParams.put("file", new File(p_strFilePath));
		}catch(FileNotFoundException ex){
			return false;
		}
		
		// Shown on every upload with the default non-cancelable setting, so it stays until a
		// callback dismisses it.
		final ProgressDialog w_dlgProgress = ProgressDialog.show(p_context, null, p_context.getString(R.string.net_dlg_imageup));
		
		AsyncHttpClient w_httpClient = new AsyncHttpClient();
		// A plain JsonHttpResponseHandler rather than the asynchronous subclass, so the library's
		// default threading rules apply.
		w_httpClient.post(w_strFuncUrl, w_reqParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int p_nStatusCode, Header[] p_headers, JSONObject p_jsonResponse) {
				if (w_dlgProgress != null)
					w_dlgProgress.dismiss();
				try{
					int w_nRsCode = p_jsonResponse.getInt("result_code");
					if (w_nRsCode == 0){
						// The result is UploadFileResult holding the reply's "file_url".
						ResponseResult w_result = Net.this.parseResponse(f_uploadFile, p_jsonResponse);
						if (p_responseListener != null)
							p_responseListener.onSuccess(w_result);
					} else{
						String w_strRsMsg = p_jsonResponse.getString("result_msg");
						// Server errors are reported with code 0 rather than the result_code,
						// unlike in the senders.
						if (p_responseListener != null)
							p_responseListener.onFailure(0, w_strRsMsg);
					}					
				}catch(JSONException e){ 
					// Parse errors here pass the localized net_result_error resource text, not the
					// literal string the senders pass.
					String w_strRsMsg = p_context.getString(R.string.net_result_error);
					if (p_responseListener != null)
						p_responseListener.onFailure(0, w_strRsMsg);
				}
			}			
			
			@Override
			public void onFailure(int p_nStatusCode, Header[] p_headers, Throwable error, JSONObject response) {
				try{
					if (w_dlgProgress != null)
						w_dlgProgress.dismiss();
					String w_strRsMsg = p_context.getString(R.string.net_connect_error);
					if (p_responseListener != null)
						p_responseListener.onFailure(0, w_strRsMsg);
				}catch(Exception ex){}
			}
			
		});	 		
	
		// True only means the request was queued; the upload itself may still fail through
		// onFailure.
		return true;
	}	

}
