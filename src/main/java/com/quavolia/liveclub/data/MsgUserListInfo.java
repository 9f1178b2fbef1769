/*
 * Plain record of a chat partner with their latest message and read flag.
 */
package com.quavolia.liveclub.data;

public class MsgUserListInfo {
	public int UserId;
	public String NickName;
	public int Sex;
	public String ImageURL;
	public String Msg;
	public Long Time;
	public int MsgType;
	public int Read;
	public int Vip;

}
