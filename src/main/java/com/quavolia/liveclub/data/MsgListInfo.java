/*
 * Plain holder for one chat message; the full constructor sets every field except no, which stays
 * 0 unless assigned directly.
 */
package com.quavolia.liveclub.data;

public class MsgListInfo {
	public int no;
	public int type;
	public int userId;
	public String NickName;
	public String message;
	public long time;
	public int me;
	public int status;

	public MsgListInfo() {
	}

	public MsgListInfo(int p_userId, String p_NickName, String p_message, long p_time, int p_me, int p_status,
			int p_type) {
		userId = p_userId;
		NickName = p_NickName;
		message = p_message;
		time = p_time;
		me = p_me;
		status = p_status;
		type = p_type;
	}
}
