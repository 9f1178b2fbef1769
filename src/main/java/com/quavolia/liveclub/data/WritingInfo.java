/*
 * Serializable post record that keeps the author's id and nickname inline rather than a UserInfo.
 */
package com.quavolia.liveclub.data;

import java.io.Serializable;

public class WritingInfo implements Serializable {
	public int No;
	public int Category;
	public int UserId;
	public String ImageUrl;
	public String NickName;
	public String Content;
	public int Recommends;
	public int Comments;
	public int Time;
}
