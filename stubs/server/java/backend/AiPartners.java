// Stands in for the server side of the AI partners (members with ids up to 1000): each logs in to the XMPP server
// with its id and login password and answers a call ("video_call_<hearts>", the app's XmppPacket as JSON) the way
// VideoAiConnectActivity expects: "video_change_heart" when the hearts are not its price, else it opens the call
// log as getVideoLog does and sends a video-start packet whose content is "<room>#<logid>".
package backend;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;

class AiPartners {
    /** XmppPacket's PacketType.PacketType_Video and PacketSubType_Video / _Video_Start, as their ordinals. */
    static final int VIDEO = 1, SUB_VIDEO = 2, SUB_VIDEO_START = 3;

    static void start(Store p_store) throws Exception {
        for (JSONObject m : p_store.m_members.values())
            if (m.getInt("id") <= 1000)
                try {
                    login(p_store, m.getInt("id"), m.getString("password"));
                } catch (Exception e) {
                    System.err.println("AI partner " + m.getInt("id") + " is not logged in: " + e);
                }
    }

    private static void login(Store p_store, int p_id, String p_password) throws Exception {
        ConnectionConfiguration w_cfg = new ConnectionConfiguration(p_store.m_xmppHost, p_store.m_xmppPort);
        w_cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        XMPPTCPConnection c = new XMPPTCPConnection(w_cfg);
        c.connect();
        c.login(String.valueOf(p_id), p_password);
        c.addPacketListener(p -> {
            try {
                JSONObject w_in = new JSONObject(((Message) p).getBody());
                String w_content = w_in.getString("content");
                if (w_in.getInt("type") != VIDEO || w_in.getInt("subtype") != SUB_VIDEO || !w_content.startsWith("video_call_"))
                    return;
                JSONObject w_caller = w_in.getJSONObject("from_user"), w_out;
                synchronized (p_store) {
                    JSONObject me = p_store.member(p_id);
                    if (Integer.parseInt(w_content.substring("video_call_".length())) != me.getInt("callheart")) {
                        w_out = packet(p_store, me, w_caller, SUB_VIDEO, "video_change_heart");
                    } else {
                        String w_room = p_store.m_base + "/room/?r=liveroom_" + System.currentTimeMillis() + "_" + p_id + "_" + w_caller.getInt("id");
                        int w_log = p_store.call("getVideoLog", me, ("0/" + p_id + "/" + w_caller.getInt("id") + "/" + w_room).split("/", -1)).getInt("logid");
                        w_out = packet(p_store, me, w_caller, SUB_VIDEO_START, w_room + "#" + w_log);
                    }
                }
                Message w_msg = new Message(p.getFrom(), Message.Type.chat);
                w_msg.setBody(w_out.toString());
                c.sendPacket(w_msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, new PacketTypeFilter(Message.class));
    }

    private static JSONObject packet(Store p_store, JSONObject me, JSONObject p_to, int p_subType, String p_content) throws Exception {
        JSONObject w_from = new JSONObject().put("userimage", p_store.url(me.getString("user_image")));
        for (String k : new String[]{"id", "nickname", "sex", "age", "motto", "callheart", "local", "flagcode", "videostate", "job"})
            w_from.put(k, me.get(k));
        return new JSONObject().put("type", VIDEO).put("subtype", p_subType).put("sendtime", System.currentTimeMillis())
                .put("from_user", w_from).put("to_user", p_to).put("content", p_content);
    }
}
