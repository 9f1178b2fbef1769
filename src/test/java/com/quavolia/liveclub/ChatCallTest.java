/*
 * Members are created fresh on the backend for each test, and one of them is logged in through the
 * app while the other is driven over a raw XMPP connection. What the app sends is read from that
 * connection's message collector. What the app does with incoming packets is checked in its views,
 * its local database and the backend's heart and coin counts. Each connection opened in a test is
 * kept in m_devices and closed after it. Video screens run on the main looper's clock, and their
 * results are passed back to the calling screen by hand.
 */
package com.quavolia.liveclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.VideoAiConnectActivity;
import com.quavolia.liveclub.ui.VideoConnectActivity;
import com.quavolia.liveclub.ui.fragment.MessageFragment;
import com.quavolia.liveclub.ui.fragment.ShopFragment;
import com.quavolia.liveclub.xmpp.XmppPacket;
import com.quavolia.liveclub.xmpp.XmppPacket.PacketSubType;
import com.quavolia.liveclub.xmpp.XmppPacket.PacketType;

import org.appspot.apprtc.VideoChatActivity;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-20 (chat, heart gifts, reports, translation, video calls) and the XMPP login; the other member is a plain XMPP client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ChatCallTest extends Hosted {
    /**
     * The closeDevices method disconnects each of these after every test, whatever the test's
     * outcome.
     */
    private final List<XMPPTCPConnection> m_devices = new ArrayList<>();

    /** A member made on the backend for this test alone (sign-up as the app does it). */
    static class Member {
        /**
         * The login carries nanoTime and the password is derived from it, so members from
         * different runs never collide.
         */
        final String login = "m" + System.nanoTime(), pw = "pw" + login;
        final int id;
        final UserInfo info;

        Member(String p_nick, int p_callHeart) throws Exception {
            // Sign-up takes two calls: signup_ready returns the new id, and signup then sets the
            // nickname and call price for that id.
            id = api("signup_ready/liveclub/" + login + "/" + pw + "/us/dev/null//IA==/0/null/1").getInt("id");
            // p_callHeart becomes the member's call price. Every member here is made with 10,
            // which is why calls below are offered as video_call_10.
            call("signup", id + "/dev/null//" + p_nick + "/0/1990/ /IA==/us/ /" + p_callHeart + "/null/0/");
            // This profile travels as sender or receiver in every packet the device sends.
            info = new UserInfo(id, "", p_nick, 0, 1990, "", p_callHeart, 2, "us", 1, " ");
        }

        JSONObject call(String p_func, String p_params) throws Exception {
            // Each call is made as this member: the id and password lead the path, followed by the
            // function name and its parameters.
            return api(id + "/" + pw + "/" + p_func + "/" + p_params);
        }
    }

    /** The other member's device: an XMPP client sending and receiving the app's XmppPacket JSON. */
    class Device {
        final Member me;
        final XMPPTCPConnection c;
        final PacketCollector in;

        Device(Member p_me) throws Exception {
            me = p_me;
            // The XMPP port comes from the backend.xmppPort system property.
            ConnectionConfiguration w_cfg = new ConnectionConfiguration("localhost", Integer.getInteger("backend.xmppPort"));
            w_cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            c = new XMPPTCPConnection(w_cfg);
            m_devices.add(c);
            c.connect();
            // The member id is the XMPP user name, which is why packets are addressed to
            // "<id>@localhost".
            c.login(String.valueOf(me.id), me.pw, "device");
            in = c.createPacketCollector(new PacketTypeFilter(Message.class));
        }

        void send(Member p_to, PacketType p_type, PacketSubType p_subType, String p_content) throws Exception {
            Message w_msg = new Message(p_to.id + "@localhost", Message.Type.chat);
            // Each packet carries the current time as its send time, both profiles and the
            // content, in the same JSON the app parses.
            w_msg.setBody(new XmppPacket(p_type, p_subType, System.currentTimeMillis(), me.info, p_to.info, p_content).toJSONString());
            c.sendPacket(w_msg);
        }

        void call(Member p_to, String p_content) throws Exception {
            // A call offer or a call answer is a Video packet whose content says which one it is,
            // for example "video_call_10" or "video_refusal".
            send(p_to, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, p_content);
        }

        /** Waits for a packet of that subtype whose content starts so (others are skipped) and returns its content. */
        String expect(PacketSubType p_subType, String p_start) {
            // The one-element array lets the lambda pass the matched content out.
            String[] w_got = new String[1];
            waitUntil(() -> {
                // Each poll drains everything received so far. A packet that doesn't match is
                // consumed here, so a later expect call can no longer see it.
                for (Packet p; (p = in.pollResult()) != null; ) {
                    XmppPacket x = XmppPacket.fromJSONString(((Message) p).getBody());
                    if (x.SubType == p_subType && x.Content.startsWith(p_start))
                        return (w_got[0] = x.Content) != null;
                }
                return false;
            });
            return w_got[0];
        }
    }

    @After
    public void closeDevices() throws Exception {
        // Disconnecting here also takes down the notice account's connection, because it was added
        // to the same list.
        for (XMPPTCPConnection c : m_devices)
            c.disconnect();
    }

    /** Logs in through the app, then runs the XMPP service the login started, as the system does, until it waits for messages. */
    static MainActivity start(Member p_member) {
        MainActivity w_main = loginToMain(p_member.login, p_member.pw);
        // Only after this does the app listen for XMPP messages, so a device's packets are sent
        // after start.
        online();
        return w_main;
    }

    static void idle(int p_seconds) {
        // Advances the main looper's clock, running whatever falls due, without waiting that long
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(p_seconds));
    }

    /** Lets a second pass on the wall clock, running the app, so that what was sent before has been taken in. */
    static void settle() {
        // A check that nothing happened has no condition to wait for, so a fixed real second is
        // allowed to pass instead.
        long w_end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > w_end);
    }

    /** The row at that position of a list, as its adapter makes it, once the list has it. */
    static View rowAt(Object p_screen, int p_list, int p_row) {
        ListView w_list = (ListView) view(p_screen, p_list);
        // The adapter builds the row itself with no recycled view, so a row can be read even if
        // the list never laid it out.
        waitUntil(() -> w_list.getAdapter() != null && w_list.getAdapter().getCount() > p_row);
        return w_list.getAdapter().getView(p_row, null, w_list);
    }

    /** The device writes; the message arrives in the right drawer's list, whose row opens the chat. */
    static MessageFragment openChat(MainActivity p_main, Device p_device, Member p_me, String p_text) throws Exception {
        p_device.send(p_me, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, p_text);
        // The first row of the drawer is the newest conversation, which here is this sender's.
        View w_row = rowAt(p_main, R.id.lv_recent_messages, 0);
        assertEquals(p_text, text(w_row, R.id.msglist_last_msg));
        w_row.performClick();
        MessageFragment w_chat = shown(p_main, MessageFragment.class);
        // Waits until the chat shows at least the message that opened it.
        rowAt(w_chat, R.id.msg_list, 0);
        return w_chat;
    }

    /** The video screen (stand-in) runs for some seconds and hangs up; its result goes back to the call screen. */
    static void talk(Activity p_caller, int p_seconds) {
        ActivityController<VideoChatActivity> w_chat = nextController(VideoChatActivity.class);
        // playVideo is true while the video screen runs and must be false again after the result
        // comes back.
        assertTrue(app().getXmppEndPoint().playVideo);
        idle(p_seconds);
        w_chat.get().onBackPressed();
        // The caller's pending for-result intent is the one that opened the video screen, and
        // receiveResult matches the result against it.
        Intent w_asked = shadowOf(p_caller).getNextStartedActivityForResult().intent;
        shadowOf(p_caller).receiveResult(w_asked, shadowOf(w_chat.get()).getResultCode(), shadowOf(w_chat.get()).getResultIntent());
        w_chat.destroy();
        assertTrue(!app().getXmppEndPoint().playVideo);
    }

    @Test
    public void theXmppServiceLogsInAfterLogin() throws Exception {
        Member n = new Member("Nina", 10), d = new Member("Dora", 10);
        Device w_dora = new Device(d);
        start(n);
        // A notice from an account that is no member, as the server's are, is passed over.
        ProcessBuilder w_register = new ProcessBuilder("prosodyctl", "--config", System.getProperty("backend.prosodyConfig"), "register", "notice", "localhost", "notice1234");
        w_register.environment().put("PROSODY_DATA", System.getProperty("backend.prosodyData"));
        // The notice account is registered directly on the XMPP server with prosodyctl, using the
        // backend's config and data paths. Exit code 0 means it was created.
        assertEquals(0, w_register.start().waitFor());
        XMPPTCPConnection w_server = new XMPPTCPConnection(new ConnectionConfiguration("localhost", Integer.getInteger("backend.xmppPort")));
        m_devices.add(w_server);
        w_server.connect();
        w_server.login("notice", "notice1234", "device");
        Message w_notice = new Message(n.id + "@localhost", Message.Type.chat);
        // The body is plain text rather than an XmppPacket's JSON.
        w_notice.setBody("Servers restart at 2:00");
        w_server.sendPacket(w_notice);
        settle();
        w_dora.send(n, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "Are you there?");
        // After the notice has had a second to arrive, the member's message must be the only one
        // stored, which shows the notice added nothing.
        waitUntil(() -> app().getDbManager().getMsgList(d.id).size() == 1);
        assertEquals("Are you there?", app().getDbManager().getMsgList(d.id).get(0).message);
    }

    @Test
    public void chatTextEmoticonAndImageToAMutualFriendThenDeleteIt() throws Exception {
        Member n = new Member("Nora", 10), d = new Member("Dave", 10);
        Device w_dave = new Device(d);
        MainActivity w_main = start(n);
        MessageFragment w_chat = openChat(w_main, w_dave, n, "Hi Nora");
        assertEquals("Dave", text(w_chat, R.id.msg_txt_nickname));

        click(w_chat, R.id.msg_btn_send);
        // Sending an empty field is refused with the message_no_msg toast.
        waitForToast(R.string.message_no_msg);
        type(w_chat, R.id.msg_et_msg, "Hello Dave");
        click(w_chat, R.id.msg_btn_send);
        w_dave.expect(PacketSubType.PacketSubType_Message_Text, "Hello Dave");

        click(w_chat, R.id.msg_btn_emoticon);
        // The emoticon panel appears only after its button is tapped, so the first emoticon is
        // waited for.
        waitUntil(() -> w_chat.getView().findViewById(R.id.emo_img_1) != null);
        click(w_chat, R.id.emo_img_1);
        click(w_chat, R.id.msg_btn_send);
        // An emoticon goes out as a Run packet whose content is a file URL on the backend.
        w_dave.expect(PacketSubType.PacketSubType_Run, ApplicationSetting.URL + "/files/");

        // An image goes to mutual friends only: Dave adds Nora, whose notice row adds him back.
        click(w_chat, R.id.msg_btn_imgchoice);
        click(dialog(w_main, "Message Menu Dialog"), R.id.dil_msgmenu_image);
        // An image to someone who is not yet a mutual friend is refused with msg_no_friend.
        waitForToast(R.string.msg_no_friend);
        d.call("addFriend", d.id + "/" + n.id);
        w_dave.send(n, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#add#");
        // The friend notice is the fourth row, after the greeting, the text sent and the emoticon.
        View w_notice = rowAt(w_chat, R.id.msg_list, 3);
        assertEquals(String.format(app().getString(R.string.msguser_friend_add), "Dave"), text(w_notice, R.id.msg_you_msg));
        click(w_notice, R.id.msg_you_btn_friend);
        w_dave.expect(PacketSubType.PacketSubType_Select_Friend, "Friend#add#");
        // Adding back makes isFriendUser return 2. The removal below brings it back to 1.
        assertEquals(2, app().getDbManager().isFriendUser(d.id));
        click(w_chat, R.id.msg_btn_imgchoice);
        click(dialog(w_main, "Message Menu Dialog"), R.id.dil_msgmenu_image);
        click(dialog(w_main, "Choice of Gallery or Camera"), R.id.picch_gallery);
        Uri w_photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream w_jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, w_jpeg);
        // The picked Uri has no file behind it, so the content resolver is given a 64x48 JPEG's
        // bytes to serve for it.
        shadowOf(app().getContentResolver()).registerInputStream(w_photo, new ByteArrayInputStream(w_jpeg.toByteArray()));
        answer(w_main, Intent.ACTION_PICK, new Intent().setData(w_photo));
        // The image arrives as a Message_Image packet pointing into the backend's upload path.
        w_dave.expect(PacketSubType.PacketSubType_Message_Image, ApplicationSetting.URL + "/upload/");

        d.call("removeFriend", d.id + "/" + n.id);
        w_dave.send(n, PacketType.PacketType_Select, PacketSubType.PacketSubType_Select_Friend, "Friend#remove#");
        waitUntil(() -> app().getDbManager().isFriendUser(d.id) == 1);

        click(w_chat, R.id.msg_btn_del);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        assertEquals(0, app().getDbManager().getMsgList(d.id).size());
        // Deleting the chat clears both its messages and the sender's entry in the conversation
        // list.
        assertEquals(0, app().getDbManager().getMsgUserList().size());
    }

    @Test
    public void aPhotoTakenWithTheCameraGoesToAMutualFriend() throws Exception {
        Member n = new Member("Nell", 10), d = new Member("Dino", 10);
        n.call("addFriend", n.id + "/" + d.id);
        // Both adds happen on the backend before login, so the member is a mutual friend from the
        // start.
        d.call("addFriend", d.id + "/" + n.id);
        Device w_dino = new Device(d);
        MainActivity w_main = start(n);
        MessageFragment w_chat = openChat(w_main, w_dino, n, "Show me your cat");
        click(w_chat, R.id.msg_btn_imgchoice);
        click(dialog(w_main, "Message Menu Dialog"), R.id.dil_msgmenu_image);
        click(dialog(w_main, "Choice of Gallery or Camera"), R.id.picch_camera);
        // The camera writes its photo to the file it was handed.
        Uri w_output = shadowOf(w_main).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream w_out = new FileOutputStream(w_output.getPath())) {
            Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, w_out);
        }
        // The result carries no data, because the photo is already in the file.
        answer(w_main, MediaStore.ACTION_IMAGE_CAPTURE, null);
        String w_sent = w_dino.expect(PacketSubType.PacketSubType_Message_Image, ApplicationSetting.URL + "/upload/");
        BufferedImage w_served = ImageIO.read(new URL(w_sent));
        // The uploaded picture is fetched from its URL and must still be 80x30, neither rotated
        // nor scaled.
        assertEquals("80x30", w_served.getWidth() + "x" + w_served.getHeight());
    }

    @Test
    public void theDrawerMarksUnreadChatsThenMarksAllReadAndDeletesAll() throws Exception {
        Member n = new Member("Nell", 10), d = new Member("Dina", 10), e = new Member("Eve", 10);
        Device w_dina = new Device(d), w_eve = new Device(e);
        MainActivity w_main = start(n);
        w_dina.send(n, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "one");
        w_dina.send(n, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "two");
        // Two messages from one sender make a single row whose unread count reads "2".
        waitUntil(() -> "2".equals(text(rowAt(w_main, R.id.lv_recent_messages, 0), R.id.msglist_txt_new)));
        w_eve.send(n, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "three");
        rowAt(w_main, R.id.lv_recent_messages, 1);
        // The later sender's row moves to the top, since the newest conversation comes first.
        waitUntil(() -> "Eve".equals(text(rowAt(w_main, R.id.lv_recent_messages, 0), R.id.msglist_nick)));

        click(w_main, R.id.msgulist_btn_allread);
        // Marking all as read hides the unread count on every row.
        assertEquals(View.GONE, view(rowAt(w_main, R.id.lv_recent_messages, 0), R.id.msglist_txt_new).getVisibility());
        assertEquals(View.GONE, view(rowAt(w_main, R.id.lv_recent_messages, 1), R.id.msglist_txt_new).getVisibility());
        click(w_main, R.id.msgulist_btn_alldel);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        assertEquals(0, ((ListView) view(w_main, R.id.lv_recent_messages)).getAdapter().getCount());
    }

    @Test
    public void aHeartGiftIsCheckedAndClaimedAndOneIsSentThenTooFewHeartsForACall() throws Exception {
        Member n = new Member("Nadia", 10), d = new Member("Dean", 10);
        Device w_dean = new Device(d);
        MainActivity w_main = start(n);
        // The other member's backend records a gift of 5 hearts and returns its log id.
        int w_log = d.call("PresentHeartpointLogOnMsg", n.id + "/" + d.id + "/5").getInt("logid");
        // A gift whose amount does not match its log fails the check and is dropped.
        w_dean.send(n, PacketType.PacketType_Message, PacketSubType.PacketSubType_Service, "50_" + w_log);
        // Gift content is "<amount>_<logid>". The 50 above doesn't match the log's 5, so only this
        // packet shows.
        w_dean.send(n, PacketType.PacketType_Message, PacketSubType.PacketSubType_Service, "5_" + w_log);
        View w_row = rowAt(w_main, R.id.lv_recent_messages, 0);
        assertEquals("♥ × 5", text(w_row, R.id.msglist_last_msg));
        w_row.performClick();
        MessageFragment w_chat = shown(w_main, MessageFragment.class);
        // Claiming the gift gives 5 coins and keeps a single message of type 2. The giver's hearts
        // drop by the 5 given, to 95.
        click(rowAt(w_chat, R.id.msg_list, 0), R.id.msg_you_btn_giftheart);
        waitUntil(() -> app().getMe().Coin == 5);
        assertEquals(1, app().getDbManager().getMsgList(d.id).size());
        assertEquals(2, app().getDbManager().getMsgList(d.id).get(0).type);
        assertEquals(95, d.call("getUserItem", String.valueOf(d.id)).getInt("heartpoint"));

        click(w_chat, R.id.msg_btn_imgchoice);
        click(dialog(w_main, "Message Menu Dialog"), R.id.dil_msgmenu_gift);
        android.support.v4.app.Fragment w_gift = dialog(w_main, "Heart Gift Dialog");
        ((Spinner) view(w_gift, R.id.dil_heart_spn)).setSelection(5);
        click(w_gift, R.id.dil_heart_ok);
        String w_sent = w_dean.expect(PacketSubType.PacketSubType_Service, "100_");
        // Giving 100 hearts leaves this member with 0.
        waitUntil(() -> app().getMe().Heart == 0);
        // "100_" is 4 characters, so substring(4) leaves the log id, and claiming it gives the
        // other member 100 coins.
        assertEquals(100, d.call("PresentCoinLogOnMsg", d.id + "/" + n.id + "/" + w_sent.substring(4)).getInt("coin"));

        click(w_chat, R.id.msg_btn_video);
        // With no hearts left, a call is refused with video_no_heart, and yes leads to the shop.
        waitForToast(R.string.video_no_heart);
        click(dialog(w_main, "Yes or No Dialog"), R.id.dil_yn_yes);
        shown(w_main, ShopFragment.class);
    }

    @Test
    public void reportAMemberFromTheChat() throws Exception {
        Member n = new Member("Noel", 10), d = new Member("Drew", 10);
        Device w_drew = new Device(d);
        MainActivity w_main = start(n);
        MessageFragment w_chat = openChat(w_main, w_drew, n, "Send me your card number");
        click(w_chat, R.id.msg_btn_imgchoice);
        click(dialog(w_main, "Message Menu Dialog"), R.id.dil_msgmenu_report);
        android.support.v4.app.Fragment w_report = dialog(w_main, "Report Dialog");
        ((Spinner) view(w_report, R.id.dil_report_spn)).setSelection(3);
        type(w_report, R.id.dil_report_et, "asks for money");
        click(w_report, R.id.dil_report_ok);
        waitForToast(R.string.msg_report_succece);
    }

    @Test
    public void tapAReceivedMessageToTranslateIt() throws Exception {
        Member n = new Member("Nico", 10), d = new Member("Dana", 10);
        Device w_dana = new Device(d);
        MainActivity w_main = start(n);
        MessageFragment w_chat = openChat(w_main, w_dana, n, "안녕하세요");
        view(rowAt(w_chat, R.id.msg_list, 0), R.id.msg_you_box).performClick();
        // Tapping a received message translates it. The stored message becomes type 10 and holds
        // the original and the translation separated by a line break.
        waitUntil(() -> app().getDbManager().getMsgList(d.id).get(0).type == 10);
        assertEquals("안녕하세요\nhello", app().getDbManager().getMsgList(d.id).get(0).message);
        assertEquals("안녕하세요\nhello", text(rowAt(w_chat, R.id.msg_list, 0), R.id.msg_you_msg));
    }

    @Test
    public void callAMemberWhoRefusesThenAcceptsThenDoesNotAnswer() throws Exception {
        Member n = new Member("Nate", 10), d = new Member("Dale", 10);
        Device w_dale = new Device(d);
        MainActivity w_main = start(n);
        MessageFragment w_chat = openChat(w_main, w_dale, n, "Call me");

        click(w_chat, R.id.msg_btn_video);
        ActivityController<VideoConnectActivity> w_call = nextController(VideoConnectActivity.class);
        // The offer carries the price: video_call_ followed by the 10 hearts.
        w_dale.expect(PacketSubType.PacketSubType_Video, "video_call_10");
        w_dale.call(n, "video_refusal");
        waitForToast(R.string.video_refusal);
        // A refusal shows the video_refusal toast and finishes the call screen.
        assertTrue(w_call.get().isFinishing());
        w_call.destroy();

        // Dale accepts as the app does on his side: the room, the call log, then the start packet.
        click(w_chat, R.id.msg_btn_video);
        w_call = nextController(VideoConnectActivity.class);
        w_dale.expect(PacketSubType.PacketSubType_Video, "video_call_10");
        // Room: the backend's room URL, then "liveroom_<time>_<callee>_<caller>", with the
        // accepting side's id first.
        String w_room = d.call("getVideoUrl", d.id + "/" + n.id).getString("roomid") + "/?r=liveroom_" + System.currentTimeMillis() + "_" + d.id + "_" + n.id;
        // The part after the first '_' turns, for example, "T_5_6" into "T/5/6" for the path,
        // followed by the whole room. The returned log id then ends the start packet.
        int w_log = d.call("getVideoLog", w_room.substring(w_room.indexOf('_') + 1).replace('_', '/') + "/" + w_room).getInt("logid");
        w_dale.send(n, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Start, w_room + "_" + w_log);
        talk(w_call.get(), 65);
        waitUntil(() -> app().getMe().Heart == 80);
        // After 65 seconds the caller has paid 20 hearts (from 100 to 80) and the callee has
        // earned 20 coins, twice the 10 that the 30-second calls below cost.
        assertEquals(20, d.call("getUserItem", String.valueOf(d.id)).getInt("coin"));
        w_call.destroy();

        click(w_chat, R.id.msg_btn_video);
        w_call = nextController(VideoConnectActivity.class);
        idle(25);
        // An unanswered call has ended its screen by 25 seconds.
        assertTrue(w_call.get().isFinishing());
    }

    @Test
    public void aCallArrivesAndIsAcceptedRefusedLeftToRingAndBlocked() throws Exception {
        Member n = new Member("Nash", 10), d = new Member("Dick", 10);
        Device w_dick = new Device(d);
        MainActivity w_main = start(n);
        // Gives the ring tone a 3-second length so that the shadow media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://com.quavolia.liveclub/raw/phonebell")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A call sent an hour ago that arrives late doesn't ring; its caller's hang-up follows it.
        JSONObject w_stale = new JSONObject(new XmppPacket(PacketType.PacketType_Video, PacketSubType.PacketSubType_Video, 0L, d.info, n.info, "video_call_10").toJSONString());
        Message w_late = new Message(n.id + "@localhost", Message.Type.chat);
        // The send time is moved back 3600000 ms, one hour.
        w_late.setBody(w_stale.put("sendtime", w_stale.getLong("sendtime") - 3600000).toString());
        w_dick.c.sendPacket(w_late);
        settle();
        w_dick.call(n, "video_disconnect");
        // Both the late call and its hang-up must pass without a call screen. settle waits because
        // there is nothing to wait on.
        settle();
        // A call at another price than the callee's is sent back.
        w_dick.call(n, "video_call_15");
        w_dick.expect(PacketSubType.PacketSubType_Video, "video_change_heart");
        // A call at a different price is answered with video_change_heart, and no screen opens.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());

        w_dick.call(n, "video_call_10");
        ActivityController<VideoConnectActivity> w_call = nextController(VideoConnectActivity.class);
        assertEquals("Dick", text(w_call.get(), R.id.vc_nickname));
        click(w_call.get(), R.id.vc_accept);
        String w_room = w_dick.expect(PacketSubType.PacketSubType_Video_Start, ApplicationSetting.URL + "/room/?r=liveroom_");
        talk(w_call.get(), 30);
        assertTrue(w_call.get().isFinishing());
        w_call.destroy();
        // For 30 seconds the callee earns 10 coins and the caller's hearts fall to 90.
        waitUntil(() -> app().getMe().Coin == 10);
        assertEquals(90, d.call("getUserItem", String.valueOf(d.id)).getInt("heartpoint"));
        // Here the callee accepted, so this member's id comes before the caller's in the room.
        assertTrue(w_room, w_room.contains("_" + n.id + "_" + d.id + "_"));

        w_dick.call(n, "video_call_10");
        w_call = nextController(VideoConnectActivity.class);
        click(w_call.get(), R.id.vc_refusal);
        w_dick.expect(PacketSubType.PacketSubType_Video, "video_refusal");
        w_call.destroy();

        w_dick.call(n, "video_call_10");
        w_call = nextController(VideoConnectActivity.class);
        idle(20);
        assertTrue(w_call.get().isFinishing());
        w_call.destroy();
        // After 20 seconds of ringing the screen closes itself and tells the caller
        // video_disconnect.
        w_dick.expect(PacketSubType.PacketSubType_Video, "video_disconnect");

        w_dick.call(n, "video_call_10");
        w_call = nextController(VideoConnectActivity.class);
        click(w_call.get(), R.id.vc_block);
        w_dick.expect(PacketSubType.PacketSubType_Video, "video_refusal");
        // Blocking refuses the call and records the caller in the local block list.
        waitUntil(() -> app().getDbManager().isBlockUser(d.id));
        w_call.destroy();
        // A blocked member's call is refused without ringing.
        w_dick.call(n, "video_call_10");
        w_dick.expect(PacketSubType.PacketSubType_Video, "video_refusal");
        // Once the caller is blocked, the refusal goes out without any screen starting.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void callAnAiPartnerWhoAnswersFromTheServer() throws Exception {
        Member n = new Member("Noah", 10);
        MainActivity w_main = start(n);
        // The profile popup for member 101 offers a video button that calls that partner.
        click(popup(w_main, "101", "Hana"), R.id.propop_video);
        ActivityController<VideoAiConnectActivity> w_call = nextController(VideoAiConnectActivity.class);
        talk(w_call.get(), 30);
        // A 30-second call with this partner costs 10 hearts.
        waitUntil(() -> app().getMe().Heart == 90);
        assertTrue(w_call.get().isFinishing());

        // The screen of an incoming call: accepting it makes the room and opens the video screen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://com.quavolia.liveclub/raw/phonebell")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The incoming-call screen is built with the same "user" extra the outgoing call carried.
        w_call = Robolectric.buildActivity(VideoAiConnectActivity.class, new Intent().putExtra("user", w_call.getIntent().getSerializableExtra("user"))).setup();
        click(w_call.get(), R.id.vc_accept);
        String w_room = nextController(VideoChatActivity.class).getIntent().getStringExtra("roomId");
        // On accepting, the room name ends with the accepting member's id followed by the
        // partner's, 101.
        assertTrue(w_room, w_room.endsWith("_" + n.id + "_101"));
    }
}
