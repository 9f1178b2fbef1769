/*
 * Serializable record of one comment with its text, author and time.
 */
package com.quavolia.liveclub.data;

import java.io.Serializable;

public class CommentInfo implements Serializable {
	public int No;
	public String Comment;
	public UserInfo UserInfo;
	public int RegTime;
}
