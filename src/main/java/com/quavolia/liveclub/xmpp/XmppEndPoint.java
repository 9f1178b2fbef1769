/*
 * Keeps one Smack XMPP connection for the signed-in user and runs as its own thread, which takes
 * chat messages from a packet collector, parses each body into an XmppPacket and dispatches it by
 * type and subtype. Most handling is posted to a Handler made in the constructor, so listener
 * callbacks, database writes and the video call state changes run on the thread that built this
 * object. m_VideoState, together with m_VideoReady_First, decides how incoming call packets are
 * answered. Each outgoing send wraps content in an XmppPacket JSON body addressed to
 * "userId@host". doConnect must run before any send or receive, since it creates the connection
 * and starts the thread.
 */
package com.quavolia.liveclub.xmpp;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.MsgListInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * A Thread subclass: run is the receive loop, started once by doConnect and ended by interrupting
 * it during its sleep.
 */
public class XmppEndPoint extends Thread {
	
	/**
	 * Ready accepts an incoming call, Connect passes video packets to the connect listener, and
	 * NoCall answers callers with "video_not".
	 */
	public enum VideoState
	{
		VideoState_Ready,
		VideoState_Connect,
		VideoState_NoCall
	}
	
	private static String TAG = "XmppEndPoint";
	
	private VideoState m_VideoState;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the constructor
	 * must run on a thread that has one.
	 */
	private Handler m_hUIHandler;
	private String m_strConferenceService;
	private Context mContext;
	private ApplicationSetting m_app;
	private XMPPConnection m_xmppConnection;
	private ConnectionConfiguration m_xmppConfiguration;
	
	private VideoStartListener m_videoStartListener = null;
	private VideoConnectListener m_videoConnectListener = null;
	private VideoDateListener m_videoDateListener = null;
	private ArrayList<MessagListener> m_arrMessagListener = new ArrayList<MessagListener>();
	private EndAppListener m_EndAppListener = null;
	private EndAppListener m_EndAppCategoryListener = null;
	/**
	 * -1 means no pending caller; the receive thread stores the first caller's user id here while
	 * in Ready state, and the UI-side handling resets it to -1 after deciding on that call.
	 */
	public int m_VideoReady_First = -1;
	private boolean m_bMessageReading;
	private UserInfo m_messageReadingPeerUser;
	/**
	 * User whose conversation is open; messages from this user are stored as already read.
	 */
	private int m_MsgUserId = -1;
	private boolean playApp = false;
	public boolean onoffApp = false;
	public boolean playVideo = false;
	private String mID, mPwd;
	/**
	 * Maps a gift log id to its check result: 0 pending, 1 accepted by the server, 2 rejected or
	 * failed.
	 */
	private ConcurrentHashMap<Integer, Integer> m_hashHeartLog;
	
	/**
	 * Last text actually sent by sendMsgText, compared to suppress repeats.
	 */
	private String m_beforeMsg = "";
	
	public XmppEndPoint(Context p_context, String p_strServerIp, int p_nPort, 
			String p_strConferenceService)
	{
		mContext = p_context;
		m_app = (ApplicationSetting)p_context.getApplicationContext();
		m_strConferenceService = p_strConferenceService;
		m_xmppConfiguration = new ConnectionConfiguration(p_strServerIp, p_nPort);
		m_xmppConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		
		// The initial state follows the profile: a VideoState of 0 means the user takes no calls.
		if(m_app.getMe().VideoState == 0)
			m_VideoState = VideoState.VideoState_NoCall;
		else
			m_VideoState = VideoState.VideoState_Ready;
		m_hUIHandler = new Handler();
		m_hashHeartLog = new ConcurrentHashMap<Integer, Integer>();
		
		SmackAndroid.init(m_app);
	}
	public void setVideoStartListener(VideoStartListener p_Listener)
	{
		m_videoStartListener = p_Listener;
	}
	public void setEndAppListener(EndAppListener p_Listener)
	{
		m_EndAppListener = p_Listener;
	}
	public void setEndAppCategoryListener(EndAppListener p_Listener)
	{
		m_EndAppCategoryListener = p_Listener;
	}
	/**
	 * The category listener is told first, then the general one; either may be unset.
	 */
	public void notifyEndAppListeners() {
		
		if(m_EndAppCategoryListener != null)
			m_EndAppCategoryListener.onEndAppMessage();
		if(m_EndAppListener != null)
			m_EndAppListener.onEndAppMessage();
	}
	public void setVideoConnectListener(VideoConnectListener p_Listener)
	{
		m_videoConnectListener = p_Listener;
	}
	public void setVideoDateListener(VideoDateListener p_Listener)
	{
		m_videoDateListener = p_Listener;
	}
	public void addMessagListener(MessagListener p_Listener)
	{
		m_arrMessagListener.add(p_Listener);
	}
	public void removeMessagListener(MessagListener p_Listener)
	{
		m_arrMessagListener.remove(p_Listener);
	}
	public void setPlayApp(boolean p_play){
		playApp = p_play;
	}
	public boolean checkPlayApp(){
		return playApp;
	}
	public void setMsgUserId(int p_userId)
	{
		m_MsgUserId = p_userId;
	}
	/**
	 * A request for Ready is turned into NoCall while the profile's VideoState is 0; every other
	 * state is stored as given.
	 */
	public void setVideoState(VideoState p_state)
	{
		if(p_state == VideoState.VideoState_Ready && m_app.getMe().VideoState == 0)
			m_VideoState = VideoState.VideoState_NoCall;
		else
			m_VideoState = p_state;	
	}
	public boolean isConnected()
	{
		if(m_xmppConnection != null && 
			m_xmppConnection.isConnected() == true) {
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * Stores the credentials for the connected callback, builds a new TCP connection, connects and
	 * starts the receive thread; any exception yields false. A Thread can be started only once, so
	 * a second call throws at start and returns false.
	 */
	public boolean doConnect(String p_strId, String p_strPassword)
	{
		mID = p_strId;
		mPwd = p_strPassword;
		m_xmppConnection = new XMPPTCPConnection(m_xmppConfiguration);
		try {
			m_xmppConnection.addConnectionListener(new ConnectionListener() {
				
				@Override
				public void reconnectionSuccessful() {
				}
				
				@Override
				public void reconnectionFailed(Exception e) {
				}
				
				@Override
				public void reconnectingIn(int seconds) {
				}
				
				@Override
				public void connectionClosedOnError(Exception e) {
				}
				
				@Override
				public void connectionClosed() {
				}
				
				@Override
				public void connected(XMPPConnection xmppConnection) {
					try {
						// Login runs from the connected callback using the stored fields; a login
						// failure is only printed and does not change the return value of
						// doConnect.
						xmppConnection.login(mID, mPwd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void authenticated(XMPPConnection xmppConnection) {

				}
			});
			// The connection must exist and be connected before start, because run creates its
			// collector from m_xmppConnection.
			m_xmppConnection.connect();
			this.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Disconnects if connected, then interrupts the receive thread; a NotConnectedException from
	 * disconnect returns before the interrupt.
	 */
	public void doDisconnect()
	{
		if(m_xmppConnection != null &&
				m_xmppConnection.isConnected() == true)
		{
			try {
				m_xmppConnection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				return;
			}
		}
		this.interrupt();
	}
	public void run()
	{
		// The AndFilter holds a single type filter, so only Message packets reach the collector.
		PacketFilter filter = new AndFilter(
                new PacketTypeFilter(
                        Message.class)
        );
		PacketCollector collector = m_xmppConnection.createPacketCollector(filter);
		while(true)
		{
			Packet packet = null;
			try
			{
				// nextResult blocks until a packet arrives; an exception skips straight to the
				// next wait without the sleep.
				packet = collector.nextResult();
			}
			catch(Exception e)
			{
				continue;
			}
			
			if (packet != null &&
                	packet instanceof Message)
			{
				Message message = (Message) packet;
                if (message != null &&
                    	message.getBody() != null)
                {              
                	// The local part of the sender JID is read as a user id; "42@host/res" gives
                	// 42, and a non-numeric part drops the packet.
                	String[] w_XmppFromUser = String.valueOf(packet.getFrom()).split("@");
                	int w_XmppFromUserId;
                	try {
                		w_XmppFromUserId = Integer.parseInt(w_XmppFromUser[0]);
                	} catch (NumberFormatException e) {
                		continue;
                	}
                	if(message.getBody() != null)
                	{
                		XmppPacket w_xmpppkt = XmppPacket.fromJSONString(message.getBody());
                		// A packet is processed only when the user id inside the JSON matches the
                		// id taken from the JID.
                		if(w_xmpppkt != null &&
                				w_XmppFromUserId == w_xmpppkt.FromUser.UserId)
                		{
                			processXmppMessage(w_xmpppkt);
                		}
                	}
                }
			}
			try {
				// Pauses 10 ms between packets; an interrupt during this sleep ends the loop.
				this.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
        }
	}
	
	/**
	 * Runs on the receive thread; packets that claim to come from the current user are ignored.
	 */
	private void processXmppMessage(final XmppPacket p_pkt)
	{
		if(p_pkt.FromUser != null &&
				p_pkt.FromUser.UserId == m_app.getMe().UserId)
			return;
		if(p_pkt.Type == XmppPacket.PacketType.PacketType_Message &&
				p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Service ) {
			
			// Gift content has the form "count_logId": "5_1234" gives 5 hearts and log id 1234.
			// The entry is set to 0, the server check is started, and the loop below polls every
			// 100 ms until checkMsgHeart's callback stores 1 or 2.
			String[] w_GiftHeart = p_pkt.Content.split("_");
			int w_HeartLog = Integer.parseInt(w_GiftHeart[1]);
			
			m_hashHeartLog.put(w_HeartLog, 0);
			checkMsgHeart(p_pkt.FromUser.UserId, w_HeartLog, Integer.parseInt(w_GiftHeart[0]));
			
			// Wait until the server check of the heart log has answered
			while(m_hashHeartLog.get(w_HeartLog).intValue() == 0)
            {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
                
            }
			// Result 2 drops the packet and leaves the entry in the map; result 1 removes the
			// entry and falls through to the PacketType_Message branch, which stores the gift.
			if(m_hashHeartLog.get(w_HeartLog).intValue() > 1) return;
			else m_hashHeartLog.remove(w_HeartLog);
		}
		
		// Check packets are posted to the handler, but the posted runnable does nothing.
		if(p_pkt.Type == XmppPacket.PacketType.PacketType_Check)
		{
			m_hUIHandler.post(new Runnable() {				
				@Override
				public void run() {
					
				}
			});
		}
		else if(p_pkt.Type == XmppPacket.PacketType.PacketType_Video &&
				p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Video)
		{
			// This runs on the receive thread before posting, so the first "video_call_" sender is
			// recorded at once; later callers are told "video_connect" until the value is reset.
			if(m_VideoState == VideoState.VideoState_Ready &&
					m_VideoReady_First == -1 &&
					p_pkt.Content.startsWith("video_call_"))
			{
				m_VideoReady_First = p_pkt.FromUser.UserId;
			}
			
			m_hUIHandler.post(new Runnable() {
					
				@Override
				public void run() {
					// Blocked users get "video_refusal" unless their own packet is a refusal or
					// "video_not", which keeps two clients from answering each other endlessly.
					if(m_app.getDbManager().isBlockUser(p_pkt.FromUser.UserId) == true &&
						!p_pkt.Content.equals("video_refusal") &&
						!p_pkt.Content.equals("video_not"))
					{
						sendMsg(p_pkt.FromUser, "video_refusal");
						return;
					}
						
					// The state is read when the runnable runs on the handler thread, not when the
					// packet arrived.
					switch(m_VideoState)
					{
						case VideoState_Ready:
							// A second post defers the start handling to a later turn of the same
							// handler.
							m_hUIHandler.post(new Runnable() {
								@Override
								public void run() {
										//최초 호출의 경우 비디오 화면을 띄운다.
										if(m_videoStartListener != null) {
											if(p_pkt.Content.startsWith("video_call_") )
											{
												if(m_VideoReady_First == p_pkt.FromUser.UserId) {
													// The suffix after "video_call_" is the caller's
													// heart price: "video_call_30" gives 30. It must
													// equal the user's own CallHeart, or the caller gets
													// "video_change_heart".
													int callHeart = Integer.parseInt(p_pkt.Content.substring("video_call_".length()));
													
													if(callHeart == m_app.getMe().CallHeart) {
														m_videoStartListener.onVideoStartMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
														m_VideoState = VideoState.VideoState_Connect;
													} else {
														sendMsg(p_pkt.FromUser, "video_change_heart");
													}
													
													m_VideoReady_First = -1;
												} else {
													sendMsg(p_pkt.FromUser, "video_connect");
												}
											}
										} else {
											// Without a start listener the caller gets
											// "video_not_ready".
											sendMsg(p_pkt.FromUser, "video_not_ready");
										}
								}
							});
							
							break;
						case VideoState_NoCall:
							m_hUIHandler.post(new Runnable() {
									
								@Override
								public void run() {
									// Elapsed whole seconds since the packet's SendTime; a packet
									// sent 12,500 ms ago gives 12 and gets no reply, since only
									// packets up to 10 seconds old are answered.
									Long nowTime = System.currentTimeMillis();
									
									Long range = (nowTime - p_pkt.SendTime)/1000;
									if(range <= 10)
									{
										// Whitespace is stripped before the check, so " video_not
										// " also counts as a refusal and gets no reply.
										String w_Msg = p_pkt.Content.replaceAll("\\s", "");
										if(!"video_not".equals(w_Msg) &&
											!"video_refusal".equals(w_Msg))
											sendMsg(p_pkt.FromUser, "video_not");
									}
								}
							});
							break;
						case VideoState_Connect:
							m_hUIHandler.post(new Runnable() {
								
								@Override
								public void run() {
									// With no connect listener the state falls back to Ready or
									// NoCall according to the profile.
									if(m_videoConnectListener != null)
									{
										m_videoConnectListener.onVideoConnMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
									}
									else {
										if(m_app.getMe().VideoState == 0)
											m_VideoState = VideoState.VideoState_NoCall;
										else
											m_VideoState = VideoState.VideoState_Ready;
									}
								}
							});
							break;
					}
					
				}
			});
		} else if(p_pkt.Type == XmppPacket.PacketType.PacketType_Video &&
				p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Video_Start) {
			// A start packet notifies both the date listener and the connect listener, in that
			// order.
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(m_videoDateListener != null) {
						m_videoDateListener.onVideoDateMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
					
					if(m_videoConnectListener != null) {
						m_videoConnectListener.onVideoConnOkMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
				}
			});
		} else if(p_pkt.Type == XmppPacket.PacketType.PacketType_Video &&
				p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Video_Date) {
			m_hUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(m_videoDateListener != null) {
						m_videoDateListener.onVideoDateMessage(p_pkt.FromUser, p_pkt.Content, p_pkt.SendTime);
					}
				}
			});
		} else if(p_pkt.Type == XmppPacket.PacketType.PacketType_Message)
		{
			m_hUIHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// The video request text is dropped in NoCall state; in other states it is
					// shown as a localized string.
					if(m_VideoState == VideoState.VideoState_NoCall &&
							"#msguser#video#".equals(p_pkt.Content))
						return;
					if(m_app.getDbManager().isBlockUser(p_pkt.FromUser.UserId) == true)
					{
						return;
					}
					String w_strMsg = p_pkt.Content;
					if("#msguser#video#".equals(w_strMsg))
						w_strMsg = m_app.getResources().getString(R.string.msguser_video);
					// 1 marks the message unread; 0 when the sender's conversation is open.
					int readCheck = 1;
					boolean readCheckbool = true;
					if(m_MsgUserId == p_pkt.FromUser.UserId) {
						
						readCheck = 0;
						readCheckbool = false;
					}
					// Message type codes: 0 text, 1 image, 4 gift, 5 emoticon. Any other subtype
					// keeps 0 with an empty list preview.
					int msgType = 0;
					String w_msgUserListMessage = "";
					if(p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Message_Text) {
							msgType = 0;
							w_msgUserListMessage = w_strMsg;
					}
					else if(p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Message_Image) {
						msgType = 1;
						w_msgUserListMessage = m_app.getResources().getString(R.string.msguser_imgmsg);
					} else if(p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Service) {
						msgType = 4;
						
						String[] w_GiftHeart = w_strMsg.split("_");
						
						// For content "5_1234" the list preview reads "♥ × 5".
						w_msgUserListMessage = "♥ × " + w_GiftHeart[0];
					} else if(p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Run) {
						msgType = 5;
						w_msgUserListMessage = m_app.getResources().getString(R.string.msguser_emoticon);
					}

					// The list entry is built before the database writes and handed to listeners
					// only after both writes.
					final MsgListInfo w_MsgListInfo = new MsgListInfo(p_pkt.FromUser.UserId
							, p_pkt.FromUser.NickName
							, w_strMsg
							, p_pkt.SendTime, 0, readCheck, msgType);
					
					m_app.getDbManager().addMessage(p_pkt.FromUser.UserId, w_strMsg, 
							p_pkt.SendTime, 0, readCheck, msgType);
					
					m_app.getDbManager().addMsgUser(p_pkt.FromUser.UserId
							, p_pkt.FromUser.ImageUrl
							, p_pkt.FromUser.NickName
							, p_pkt.FromUser.Sex
							, p_pkt.SendTime
							, w_msgUserListMessage
							, readCheckbool
							, p_pkt.FromUser.Vip);
					//MsgList에서 리스너 가져다 붙임
					for(MessagListener w_messagListner : m_arrMessagListener)
					{
						w_messagListner.onNewMessage(w_MsgListInfo);
					}
				}
			});	
		} else if(p_pkt.Type == XmppPacket.PacketType.PacketType_Select) {
			m_hUIHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Friend status from the database is 0, 1 or 2. An add request at 0 stores a
					// type 3 notice once, if no add notice exists yet; an add at 1 moves it to 2,
					// and a remove moves 2 back to 1.
					if( p_pkt.SubType == XmppPacket.PacketSubType.PacketSubType_Select_Friend ) {
						if(m_app.getDbManager().isBlockUser(p_pkt.FromUser.UserId) == true) {
							return;
						}
						int w_FriendStatus = m_app.getDbManager().isFriendUser(p_pkt.FromUser.UserId);
						if( "Friend#add#".equals(p_pkt.Content)) {
							if(w_FriendStatus == 0) {
								if(m_app.getDbManager().getFriendAddMsg(p_pkt.FromUser.UserId) == 0) {
									final String w_strMsg = String.format(m_app.getString(R.string.msguser_friend_add), p_pkt.FromUser.NickName);
									int readCheck = 1;
									boolean readCheckbool = true;
									if(m_MsgUserId == p_pkt.FromUser.UserId) {
										readCheck = 0;
										readCheckbool = false;
									}
									
									final MsgListInfo w_MsgListInfo = new MsgListInfo(p_pkt.FromUser.UserId
											, p_pkt.FromUser.NickName
											, w_strMsg
											, p_pkt.SendTime, 0, readCheck, 3);
									
									m_app.getDbManager().addMessage(p_pkt.FromUser.UserId, w_strMsg, 
											p_pkt.SendTime, 0, readCheck, 3);
									
									m_app.getDbManager().addMsgUser(p_pkt.FromUser.UserId
											, p_pkt.FromUser.ImageUrl
											, p_pkt.FromUser.NickName
											, p_pkt.FromUser.Sex
											, p_pkt.SendTime
											, w_strMsg
											, readCheckbool
											, p_pkt.FromUser.Vip);
									//MsgList에서 리스너 가져다 붙임
									for(MessagListener w_messagListner : m_arrMessagListener)
									{
										w_messagListner.onNewMessage(w_MsgListInfo);
									}
								}
							} else if(w_FriendStatus == 1) {
								m_app.getDbManager().changeFriend(p_pkt.FromUser.UserId, 2);
							}
						} else if( "Friend#remove#".equals(p_pkt.Content)) {
							if(w_FriendStatus == 2) {
								m_app.getDbManager().changeFriend(p_pkt.FromUser.UserId, 1);
							}
						}
					}
				}
			});
		}
	}
	/**
	 * Sends content as a Video/Video packet, the form used for the call control replies above;
	 * returns false only when the connection reports not connected.
	 */
	public boolean sendMsg(UserInfo p_userInfo, String p_Msg)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Video,
						XmppPacket.PacketSubType.PacketSubType_Video, System.currentTimeMillis(), m_app.getMe(), p_userInfo, p_Msg);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_userInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	/**
	 * Same as sendMsg but with the Video_Start subtype, which the receiver passes to both its date
	 * and connect listeners.
	 */
	public boolean sendVideoStartMsg(UserInfo p_userInfo, String p_Msg)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Video,
						XmppPacket.PacketSubType.PacketSubType_Video_Start, System.currentTimeMillis(), m_app.getMe(), p_userInfo, p_Msg);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_userInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	/**
	 * Video_Date subtype; the receiver passes it only to its date listener.
	 */
	public boolean sendVideoDateMsg(UserInfo p_userInfo, String p_Msg)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Video,
						XmppPacket.PacketSubType.PacketSubType_Video_Date, System.currentTimeMillis(), m_app.getMe(), p_userInfo, p_Msg);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_userInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	public boolean sendMsgText(UserInfo p_toUserInfo, String p_strContent, long p_time) { 
		// A repeated text is only sent again when a phone number is available
		if(!m_beforeMsg.equals(p_strContent) || !("none".equals(Util.getPhoneNumber(mContext)))) {
			m_beforeMsg = p_strContent;
			XmppPacket w_pkt = 
					new XmppPacket(XmppPacket.PacketType.PacketType_Message,
							XmppPacket.PacketSubType.PacketSubType_Message_Text, p_time, m_app.getMe(), p_toUserInfo, p_strContent);
			Message w_msg = new Message();
			w_msg.setType(Message.Type.chat);
			w_msg.setTo(getJidName(p_toUserInfo));
			w_msg.setBody(w_pkt.toJSONString());
			
			try
			{
				m_xmppConnection.sendPacket(w_msg);
				return true;
			}
			catch (SmackException.NotConnectedException e)
			{
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * The image URL travels as the packet content; the receiver shows a fixed image preview in its
	 * list.
	 */
	public boolean sendMsgImage(UserInfo p_toUserInfo, String p_ImageUrl, long p_time)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Message,
						XmppPacket.PacketSubType.PacketSubType_Message_Image, p_time, m_app.getMe(), p_toUserInfo, p_ImageUrl);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_toUserInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	/**
	 * Uses the Run subtype, which the receiver stores as message type 5.
	 */
	public boolean sendMsgEmoticon(UserInfo p_toUserInfo, String p_ImageUrl, long p_time)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Message,
						XmppPacket.PacketSubType.PacketSubType_Run, p_time, m_app.getMe(), p_toUserInfo, p_ImageUrl);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_toUserInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	/**
	 * Content should be "count_logId", because the receiver splits it on "_" and checks the log id
	 * with the server before storing it.
	 */
	public boolean sendMsgGiftHeart(UserInfo p_toUserInfo, String p_strContent, long p_time)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Message,
						XmppPacket.PacketSubType.PacketSubType_Service, p_time, m_app.getMe(), p_toUserInfo, p_strContent);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_toUserInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	/**
	 * Content is "Friend#add#" or "Friend#remove#", matched by the receiver's select branch.
	 */
	public boolean sendMsgFriend(UserInfo p_toUserInfo, String p_strContent, long p_time)
	{
		XmppPacket w_pkt = 
				new XmppPacket(XmppPacket.PacketType.PacketType_Select,
						XmppPacket.PacketSubType.PacketSubType_Select_Friend, p_time, m_app.getMe(), p_toUserInfo, p_strContent);
		Message w_msg = new Message();
		w_msg.setType(Message.Type.chat);
		w_msg.setTo(getJidName(p_toUserInfo));
		w_msg.setBody(w_pkt.toJSONString());
		
		try
		{
			m_xmppConnection.sendPacket(w_msg);
			return true;
		}
		catch (SmackException.NotConnectedException e)
		{
			return false;
		}
	}
	
	/**
	 * Asks the server about a gift log asynchronously; the callbacks store 1 when videoIndex is 1
	 * and 2 otherwise or on failure, which releases the polling loop in processXmppMessage.
	 */
	private void checkMsgHeart(int p_FromUserId, final int p_LogId, int p_Heart) {
		m_app.getWeb().checkMsgHeart(mContext
				, m_app.getMe().UserId
				, p_FromUserId
				, p_LogId
				, p_Heart
				, new Net.OnResponseListener() {
					
					@Override
					public void onSuccess(Net.ResponseResult p_result) {
						Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
					
						if(w_result.videoIndex == 1)
							m_hashHeartLog.put(p_LogId, Integer.valueOf(1));
						else
							m_hashHeartLog.put(p_LogId, Integer.valueOf(2));
					}
					
					@Override
					public void onFailure(int ErrCode, String p_strErrorMsg) {
						m_hashHeartLog.put(p_LogId, Integer.valueOf(2));
					}
				});
	}
	
	/**
	 * Builds the JID from the user id and the first configured host address; user 42 gives "42@"
	 * followed by that host name.
	 */
	private String getJidName(UserInfo p_userInfo)
	{
		return String.format("%d@%s", p_userInfo.UserId, 
				m_xmppConfiguration.getHostAddresses().get(0).getFQDN());
	}
	/**
	 * Posts the toast to the handler so it is shown on the handler's thread, using the application
	 * context.
	 */
	private void showToast(final String p_strMessage)
	{
		m_hUIHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(m_app, p_strMessage, Toast.LENGTH_LONG).show();				
			}
		});
	}
}
