/*
 * Renders a chat conversation from a list of MsgListInfo. It inflates a "you" row layout when me
 * is 0 and a "me" layout otherwise, then uses the numeric type field to choose which bubble parts
 * show. A date bar appears above the first message and above any message that getDayCheck reports
 * as a later day than the one before it, and each row also shows its time of day. Text, images,
 * heart counts, the friend button and the gift button send taps to OnImageClickListener, which the
 * owner implements, while images and emoticons load through the Volley loader from
 * ApplicationSetting.
 */
package com.quavolia.liveclub.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.MsgListInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MsgListAdapter extends BaseAdapter {
    private ApplicationSetting      m_app = null;
    private ImageLoader             m_volleyImageLoader = null;

    /**
     * Held by reference, not copied, so getView reads the owner's current list, including the
     * previous item used for the date bar.
     */
    private ArrayList<MsgListInfo>  arrMsgListInfo;
    LayoutInflater                  inflater;
    private Context                 context;
    private OnImageClickListener    m_OnImageClickListener;


    /**
     * The Context's application must be ApplicationSetting or the cast throws ClassCastException;
     * the listener is stored as given and checked for null in most click handlers below.
     */
    public MsgListAdapter(final Context context, ArrayList<MsgListInfo> p_MsgList , OnImageClickListener p_OnImageClickListener) {
        this.context            = context;
        m_app                   = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader     = m_app.getImageLoader();
        arrMsgListInfo          = p_MsgList;
        inflater                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_OnImageClickListener  = p_OnImageClickListener;
    }

    @Override
    public int getCount() { return arrMsgListInfo.size(); }
    @Override
    public Object getItem(int position) { return arrMsgListInfo.get(position);  }
    @Override
    public long getItemId(int position) { return position; }
    /**
     * A fresh row is inflated on every call and convertView is not reused, because which layout is
     * needed depends on the sender of each message; for a null item the passed convertView is
     * returned unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MsgListInfo w_msgListInfo = arrMsgListInfo.get(position);
        boolean w_dateBar = false;

        if(w_msgListInfo != null) {
            // Position 0 always gets the date bar; every later row compares its time with the time
            // of the item directly above it.
            if(position == 0)
                {   w_dateBar = true;   }
            else {
                MsgListInfo w_befor = arrMsgListInfo.get(position - 1);
                w_dateBar = getDayCheck(w_befor.time, w_msgListInfo.time);
            }

            // me 0 marks a message from the other party, drawn with item_msgbg_you, the only
            // layout that has the friend button and the gift-heart controls.
            if(w_msgListInfo.me == 0){
                convertView = inflater.inflate(R.layout.item_msgbg_you, parent, false);

                final LinearLayout  w_msg2Box           = (LinearLayout)convertView.findViewById(R.id.msg_you_box);
                final NetworkImageView   w_ivEmoticon   = (NetworkImageView)convertView.findViewById(R.id.msg_you_emoticon);
                final TextView      w_msg               = (TextView)convertView.findViewById(R.id.msg_you_msg);
                final ImageView     w_btn_friend        = (ImageView)convertView.findViewById(R.id.msg_you_btn_friend);
                final NetworkImageView w_ivMessage      = (NetworkImageView)convertView.findViewById(R.id.msg_you_image);
                final LinearLayout  w_msg2Ly            = (LinearLayout)convertView.findViewById(R.id.msg_you2_heart);
                final TextView      w_msg2              = (TextView)convertView.findViewById(R.id.msg_you2_txt);
                final TextView      w_Time              = (TextView)convertView.findViewById(R.id.msg_you_date);

                final LinearLayout       w_btn_GiftHeart = (LinearLayout) convertView.findViewById(R.id.msg_you_btn_giftheart);
                final TextView      w_txt_GiftHeart     = (TextView) convertView.findViewById(R.id.msg_you_giftheartinfo);

                final LinearLayout  w_llDate    = (LinearLayout)convertView.findViewById(R.id.msg_bg_ydatebg);
                final TextView      w_Date      = (TextView)convertView.findViewById(R.id.msg_bg_ydate);
                if(w_dateBar){
                    w_Date.setText(getDateChange(w_msgListInfo.time));
                    w_llDate.setVisibility(View.VISIBLE);
                }
                else{
                    w_llDate.setVisibility(View.GONE);
                }

                // The bubble box is shown and the emoticon hidden by default; only type 5 reverses
                // this.
                w_msg2Box.setVisibility(View.VISIBLE);
                w_ivEmoticon.setVisibility(View.GONE);
                // Type 0 is plain text with every other part hidden.
                if(w_msgListInfo.type == 0){
                    w_btn_friend.setVisibility(View.GONE);
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);

                    w_msg.setText(w_msgListInfo.message);
                    w_msg.setVisibility(View.VISIBLE);

                    w_msg2Box.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap sends the text and its row position to the listener, except
                            // when the text equals one of the two fixed request strings compared
                            // here, which do nothing on tap.
                            if(m_OnImageClickListener != null &&
                                    !"▷ Request Video Chat...".equals(w_msgListInfo.message) && !"▷ 영상통화요청".equals(w_msgListInfo.message)){
                                m_OnImageClickListener.onMessageClickView(w_msgListInfo.message , position);
                            }
                        }
                    });
                }
                else if(w_msgListInfo.type == 1)
                {
                    w_btn_friend.setVisibility(View.GONE);
                    w_msg.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);

                    // Type 1 is an image: the message holds the image path, the app icon is the
                    // placeholder, and a smaller copy is loaded.
                    w_ivMessage.setVisibility(View.VISIBLE);
                    w_ivMessage.setDefaultImageResId(R.mipmap.icon);
                    // thumbnail url: file name gets the "s_" prefix
                    String[] s_arrImage = w_msgListInfo.message.split("/");
                    // The path is rebuilt piece by piece with "s_" added before the last piece.
                    // For "dir/sub/a.jpg" the split gives dir, sub and a.jpg, and the result is
                    // "dir/sub/s_a.jpg". A message with no "/" becomes "s_" plus the whole text,
                    // and split drops trailing empty pieces, so "dir/" becomes "s_dir".
                    String imgUrl = "";
                    for(int indexNum=0;s_arrImage.length>indexNum;indexNum++)
                    {
                        if(s_arrImage.length-1>indexNum)
                        {
                            imgUrl += s_arrImage[indexNum]+"/";
                        }
                        else
                        {
                            imgUrl += "s_"+s_arrImage[indexNum];
                        }
                    }
                    w_ivMessage.setImageUrl(imgUrl, m_volleyImageLoader);
                    w_ivMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(m_OnImageClickListener != null){
                                // The tap passes the message as it is, not the "s_" path, so the
                                // listener gets the full-size image path.
                                m_OnImageClickListener.onImageClickView(w_msgListInfo.message);
                            }
                        }
                    });
                }
                else if(w_msgListInfo.type == 2) {
                    // Type 2 shows the heart line with the message after " × ", so message "3"
                    // displays " × 3".
                    w_btn_friend.setVisibility(View.GONE);
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg.setVisibility(View.GONE);
                    w_msg2.setText(" × "+w_msgListInfo.message);
                    w_msg2Ly.setVisibility(View.VISIBLE);

                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);
                }
                else if(w_msgListInfo.type == 3)
                {
                    // Type 3 shows the text together with the friend button, whose tap calls
                    // onFriendClickView with no data.
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);

                    w_msg.setText(w_msgListInfo.message);
                    w_msg.setVisibility(View.VISIBLE);

                    w_btn_friend.setVisibility(View.VISIBLE);
                    w_btn_friend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(m_OnImageClickListener != null){
                                m_OnImageClickListener.onFriendClickView();
                            }
                        }
                    });
                }
                else if(w_msgListInfo.type == 4){
                    w_btn_friend.setVisibility(View.GONE);
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg.setVisibility(View.GONE);
                    // Type 4 shows the heart line plus the gift button and its info text.
                    w_msg2Ly.setVisibility(View.VISIBLE);

                    w_btn_GiftHeart.setVisibility(View.VISIBLE);
                    w_txt_GiftHeart.setVisibility(View.VISIBLE);

                    // The message holds fields joined by "_", and only the first is displayed. For
                    // "5_abc" the line shows " × 5"; a message with no "_" is shown whole.
                    String[] w_GiftHeart = w_msgListInfo.message.split("_");

                    w_msg2.setText(" × "+w_GiftHeart[0]);

                    w_btn_GiftHeart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The gift tap passes the whole message, not only the first field.
                            m_OnImageClickListener.onGiftHeart(w_msgListInfo.message);
                        }
                    });
                }
                else if(w_msgListInfo.type == 5)
                {
                    // Type 5 replaces the bubble box with the emoticon view and loads the message
                    // directly as its URL, with the app icon as placeholder.
                    w_msg2Box.setVisibility(View.GONE);
                    w_ivEmoticon.setVisibility(View.VISIBLE);

                    w_btn_friend.setVisibility(View.GONE);
                    w_msg.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);

                    w_ivMessage.setVisibility(View.GONE);

                    w_ivEmoticon.setDefaultImageResId(R.mipmap.icon);

                    w_ivEmoticon.setImageUrl(w_msgListInfo.message, m_volleyImageLoader);
                }
                else {
                    // Any other type is drawn as plain text with no tap handler.
                    w_btn_friend.setVisibility(View.GONE);
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_btn_GiftHeart.setVisibility(View.GONE);
                    w_txt_GiftHeart.setVisibility(View.GONE);

                    w_msg.setText(w_msgListInfo.message);
                    w_msg.setVisibility(View.VISIBLE);
                }
                // Only the time of day goes in the row; the date bar above shows the date.
                w_Time.setText(getTimeChange(w_msgListInfo.time));
            }
            else{
                // item_msgbg_me has no friend or gift-heart views, so types 3 and 4 sent from this
                // side fall through to the plain-text branch.
                convertView = inflater.inflate(R.layout.item_msgbg_me, parent, false);

                final LinearLayout  w_msg2Box   = (LinearLayout)convertView.findViewById(R.id.msg_me_box);
                final NetworkImageView   w_ivEmoticon = (NetworkImageView)convertView.findViewById(R.id.msg_me_emoticon);
                final TextView      w_msg       = (TextView)convertView.findViewById(R.id.msg_me_msg);
                final NetworkImageView w_ivMessage      = (NetworkImageView)convertView.findViewById(R.id.msg_me_image);
                final LinearLayout  w_msg2Ly    = (LinearLayout)convertView.findViewById(R.id.msg_me2_heart);
                final TextView      w_msg2      = (TextView)convertView.findViewById(R.id.msg_me2_txt);
                final TextView      w_Time      = (TextView)convertView.findViewById(R.id.msg_me_date);
                final LinearLayout  w_llDate    = (LinearLayout)convertView.findViewById(R.id.msg_bg_mdatebg);
                final TextView      w_Date      = (TextView)convertView.findViewById(R.id.msg_bg_mdate);

                if(w_dateBar){
                    w_Date.setText(getDateChange(w_msgListInfo.time));
                    w_llDate.setVisibility(View.VISIBLE);
                }
                else{
                    w_llDate.setVisibility(View.GONE);
                }

                w_msg2Box.setVisibility(View.VISIBLE);
                w_ivEmoticon.setVisibility(View.GONE);
                // Own text messages get no click handler, unlike type 0 from the other party.
                if(w_msgListInfo.type == 0)
                {
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_msg.setText(w_msgListInfo.message);
                    w_msg.setVisibility(View.VISIBLE);
                }
                else if(w_msgListInfo.type == 1)
                {
                    w_msg.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_ivMessage.setVisibility(View.VISIBLE);
                    w_ivMessage.setDefaultImageResId(R.mipmap.icon);
                    // thumbnail url: file name gets the "s_" prefix
                    String[] s_arrImage = w_msgListInfo.message.split("/");
                    // The same "s_" rule as for the other party's images: "dir/sub/a.jpg" loads
                    // "dir/sub/s_a.jpg", and the tap still passes the full message.
                    String imgUrl = "";
                    for(int indexNum=0;s_arrImage.length>indexNum;indexNum++)
                    {
                        if(s_arrImage.length-1>indexNum)
                        {
                            imgUrl += s_arrImage[indexNum]+"/";
                        }
                        else
                        {
                            imgUrl += "s_"+s_arrImage[indexNum];
                        }
                    }
                    w_ivMessage.setImageUrl(imgUrl, m_volleyImageLoader);
                    w_ivMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(m_OnImageClickListener != null){
                                m_OnImageClickListener.onImageClickView(w_msgListInfo.message);
                            }
                        }
                    });
                }
                else if(w_msgListInfo.type == 2){
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg.setVisibility(View.GONE);

                    // Same heart line as for the other party, but with no gift controls.
                    w_msg2.setText(" × "+w_msgListInfo.message);
                    w_msg2Ly.setVisibility(View.VISIBLE);
                }
                else if(w_msgListInfo.type == 5)
                {
                    // Own emoticons also hide the bubble box and load the message as the image
                    // URL.
                    w_msg2Box.setVisibility(View.GONE);
                    w_ivEmoticon.setVisibility(View.VISIBLE);

                   w_msg.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_ivMessage.setVisibility(View.GONE);

                    w_ivEmoticon.setDefaultImageResId(R.mipmap.icon);

                    w_ivEmoticon.setImageUrl(w_msgListInfo.message, m_volleyImageLoader);
                }
                else{
                    w_ivMessage.setVisibility(View.GONE);
                    w_msg2Ly.setVisibility(View.GONE);

                    w_msg.setText(w_msgListInfo.message);
                    w_msg.setVisibility(View.VISIBLE);
                }
                w_Time.setText(getTimeChange(w_msgListInfo.time));
            }
        }
        return convertView;
    }

    /**
     * DateUtils with FORMAT_SHOW_TIME formats only the time of day, following the device locale
     * and its 12- or 24-hour setting.
     */
    public String getTimeChange(long p_time)
    {
        final int flags = DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, p_time, flags);
    }
    /**
     * Breaks both timestamps into year, month and day numbers in the default time zone and returns
     * true as soon as any of the earlier item's three numbers is smaller than the matching number
     * of the current item. For day 5 then day 6 of the same month, Day 5 < 6 gives true; two times
     * on the same day give false.
     */
    public boolean getDayCheck(long p_befor_time, long p_now_time)
    {
        boolean dayCheck = false;
        Date now_time = new Date(p_now_time);

        // The formatters are created on each call as local objects, so no SimpleDateFormat
        // instance is shared between calls.
        final SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy", Locale.getDefault());
        final SimpleDateFormat sdfMonth = new SimpleDateFormat("M", Locale.getDefault());
        final SimpleDateFormat sdfDay = new SimpleDateFormat("d", Locale.getDefault());

        // format(Object) takes the long, boxed as a Number, as milliseconds, so the earlier time
        // needs no Date object; each formatted string is parsed back to an int.
        int Year = Integer.parseInt(sdfYear.format(p_befor_time));
        int Month = Integer.parseInt(sdfMonth.format(p_befor_time));
        int Day = Integer.parseInt(sdfDay.format(p_befor_time));

        int NowYear = Integer.parseInt(sdfYear.format(now_time));
        int NowMonth = Integer.parseInt(sdfMonth.format(now_time));
        int NowDay = Integer.parseInt(sdfDay.format(now_time));

        if(Year < NowYear || Month < NowMonth || Day < NowDay)
        {
            dayCheck = true;
        }


        return dayCheck;
    }
    /**
     * Always shows the abbreviated month, the day and the year, in the order the device locale
     * uses; getView uses it for the date bar text.
     */
    public String getDateChange(long p_time)
    {
        final int flags = 0 | DateUtils.FORMAT_ABBREV_MONTH |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, p_time, flags);
    }
    /**
     * onImageClickView gets the full image message, onMessageClickView the text and row position,
     * onFriendClickView nothing, and onGiftHeart the unsplit "_"-joined message.
     */
    public interface OnImageClickListener{
        void onImageClickView(String p_url);
        void onMessageClickView(String p_msg, int p_position);
        void onFriendClickView();
        void onGiftHeart(String data);
    }

}
