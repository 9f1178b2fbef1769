/*
 * Serializable record of a community post: author, image, text, category, recommendation and
 * comment counts.
 */
package com.quavolia.liveclub.data;

import java.io.Serializable;

public class CommunityInfo implements Serializable {
	public int No;
	public int Category;
	public UserInfo UserInfo;
	public String ImageUrl;
	public String Content;
	public int Recommends;
	public int Comments;
	public int Time;
}
