/*
 * Pairs a display name with a phone number for the SMS list rows.
 */
package com.quavolia.liveclub.data;

public class SmsListInfo {
	public String Name, PhoneNumber;

	public SmsListInfo(String p_Name, String p_PhoneNumber) {
		super();
		this.Name = p_Name;
		this.PhoneNumber = p_PhoneNumber;
	}

}
