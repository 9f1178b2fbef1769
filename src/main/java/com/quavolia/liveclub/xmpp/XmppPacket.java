/*
 * A value object for messages exchanged over XMPP, converted to and from JSON with the keys type,
 * subtype, sendtime, from_user, to_user and content. Both enums go on the wire as ordinals, so
 * their constant order is part of the format shared by sender and receiver. toJSONString stamps
 * the current clock as sendtime and returns "" if building the JSON fails. fromJSONString returns
 * null on any JSON error or out-of-range ordinal.
 */
package com.quavolia.liveclub.xmpp;

import com.quavolia.liveclub.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppPacket {
    //----------------------------------------------------------------------------------------------
    // Enum Classes
    //----------------------------------------------------------------------------------------------
    public enum PacketType {
        /**
         * Wire values follow declaration order: Check 0, Video 1, Message 2, Select 3.
         */
        PacketType_Check,
        PacketType_Video,
        PacketType_Message,
        PacketType_Select,
    }
    public enum PacketSubType {
        /**
         * Wire values follow declaration order, 0 for Run through 7 for Select_Friend.
         */
        PacketSubType_Run,
        PacketSubType_Service,
        PacketSubType_Video,
        PacketSubType_Video_Start,
        PacketSubType_Video_Date,
        PacketSubType_Message_Text,
        PacketSubType_Message_Image,
        PacketSubType_Select_Friend,
    }

    //----------------------------------------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------------------------------------
    public PacketType Type;
    public PacketSubType SubType;
    public Long SendTime;
    public UserInfo FromUser;
    public UserInfo ToUser;
    public String Content;

    //----------------------------------------------------------------------------------------------
    // Methods for/from SuperClass/Interfaces
    //----------------------------------------------------------------------------------------------
    public XmppPacket(PacketType p_packetType, PacketSubType p_packetSubType,  Long p_SendTime, UserInfo p_fromUser, UserInfo p_toUser) {
        Type = p_packetType;
        SubType = p_packetSubType;
        SendTime = p_SendTime;
        FromUser = p_fromUser;
        ToUser = p_toUser;
        // Empty rather than null: JSONObject.put drops a key whose value is null, and
        // fromJSONString then fails on the missing "content".
        Content = "";
    }
    public XmppPacket(PacketType p_packetType, PacketSubType p_packetSubType, Long p_SendTime, UserInfo p_fromUser, UserInfo p_toUser, String p_strContent) {
        Type = p_packetType;
        SubType = p_packetSubType;
        SendTime = p_SendTime;
        FromUser = p_fromUser;
        ToUser = p_toUser;
        // A null content here leaves the key out of the JSON, so the receiving side's
        // fromJSONString returns null.
        Content = p_strContent;
    }

    //----------------------------------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------------------------------
    private JSONObject toJSONObject() {
        JSONObject w_json = new JSONObject();
        try {
            w_json.put("type", Type.ordinal());
            w_json.put("subtype", SubType.ordinal());
            // The serialization time, not the SendTime field; XmppEndPointService's 10-second age
            // check on received calls measures from this value.
            w_json.put("sendtime", System.currentTimeMillis());
            // A null FromUser or ToUser throws NullPointerException, which this JSONException
            // catch does not handle.
            w_json.put("from_user", FromUser.toJSONObject());
            w_json.put("to_user", ToUser.toJSONObject());
            w_json.put("content", Content);
        } catch ( JSONException ex ) {
            // toJSONString turns this null into an empty string.
            w_json = null;
        }

        return w_json;
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------
    public String toJSONString() {
        JSONObject w_json = toJSONObject();
        return ( w_json == null ) ? "" : w_json.toString();
    }

    //----------------------------------------------------------------------------------------------
    // Static Methods
    //----------------------------------------------------------------------------------------------
    public static XmppPacket fromJSONString(String p_strJson) {
        XmppPacket w_pkt = null;

        try {
            JSONObject w_json = new JSONObject(p_strJson);
            if ( w_json == null ) {
                w_pkt = null;
            } else {
                // A missing key or a wrong value type throws JSONException, so the whole packet is
                // rejected as null.
                int w_nType                  = w_json.getInt    ("type");
                int w_nSubType               = w_json.getInt    ("subtype");
                Long w_SendTime               = w_json.getLong    ("sendtime");
                JSONObject w_jsonFromUser    = w_json.getJSONObject("from_user");
                UserInfo w_fromUser = (w_jsonFromUser == null) ? null : UserInfo.fromJSONObject(w_jsonFromUser);
                JSONObject w_jsonToUser      = w_json.getJSONObject("to_user");
                UserInfo w_toUser   = (w_jsonToUser == null) ? null : UserInfo.fromJSONObject(w_jsonToUser);
                String w_strContent          = w_json.getString ("content");
                PacketType[] w_types = PacketType.values();
                PacketSubType[] w_subTypes = PacketSubType.values();
                // Ordinals outside the enum sizes are rejected. Example: type 4 with four
                // PacketType constants, or subtype 8 with eight PacketSubType constants, yields
                // null.
                if ( w_nType < 0 || w_nType >= w_types.length
                        || w_nSubType < 0 || w_nSubType >= w_subTypes.length ) {
                    w_pkt = null;
                } else {
                    w_pkt = new XmppPacket(w_types[w_nType], w_subTypes[w_nSubType], w_SendTime, w_fromUser, w_toUser, w_strContent);
                }
            }

        } catch ( JSONException ex ) {
            w_pkt = null;
        }

        return w_pkt;
    }
}
