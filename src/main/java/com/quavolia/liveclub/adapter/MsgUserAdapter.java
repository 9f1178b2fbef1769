/*
 * Binds conversation summaries (MsgUserListInfo) to list rows showing an avatar, nickname, last
 * message, a time text from Util.getTimeExpression, an unread count and one status icon. For the
 * status icon, each bind asks the app's database manager whether the user is blocked and what
 * their friend level is, with the Vip field checked between the two friend levels. Row taps send
 * the partner's user id to OnMsgUserListener.
 */
package com.quavolia.liveclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.MsgUserListInfo;
import com.quavolia.liveclub.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MsgUserAdapter extends BaseAdapter {
    private ApplicationSetting      m_app = null;
    private OnMsgUserListener       m_MsgUserListener = null;
    private ImageLoader             m_volleyImageLoader = null;

    private ArrayList<MsgUserListInfo> arrUserListInfo;
    LayoutInflater                  inflater;
    private Context                 context;

    /**
     * The Context's application must be ApplicationSetting, which also supplies the database
     * manager used on each bind.
     */
    public MsgUserAdapter(Context context, ArrayList<MsgUserListInfo> p_MsgUserList , OnMsgUserListener p_MsgUserListener) {
        this.context            = context;
        m_app                   = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader     = m_app.getImageLoader();
        arrUserListInfo         = p_MsgUserList;
        inflater                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_MsgUserListener       = p_MsgUserListener;
    }

    @Override
    public int getCount() {
        return arrUserListInfo.size();
    }
    @Override
    public Object getItem(int position) {
        return arrUserListInfo.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null)
        {   convertView = inflater.inflate(R.layout.item_msguserlist, parent, false);   }

        final MsgUserListInfo userListInfo = arrUserListInfo.get(position);
        if(userListInfo != null)
        {
            final NetworkImageView  imgUserImage    = (NetworkImageView) convertView.findViewById(R.id.msglist_img_face);
            final ImageView         imgStatus       = (ImageView)convertView.findViewById(R.id.msglist_img_state);
            final TextView          txRead          = (TextView)convertView.findViewById(R.id.msglist_txt_new);
            // Hidden first because a recycled row may still show an earlier item's count; it is
            // shown again below only when Read is positive.
            txRead.setVisibility(View.GONE);
            final TextView          txNick          = (TextView)convertView.findViewById(R.id.msglist_nick);
            final TextView          txLastMsg       = (TextView)convertView.findViewById(R.id.msglist_last_msg);
            final TextView          txTime          = (TextView)convertView.findViewById(R.id.msglist_time);

            // Sex 0 gets the male placeholder and every other value the female one.
            if(userListInfo.Sex == 0){  imgUserImage.setDefaultImageResId(R.drawable.user_face_m); }
            else{   imgUserImage.setDefaultImageResId(R.drawable.user_face_f); }
            imgUserImage.setImageUrl(userListInfo.ImageURL, m_volleyImageLoader);

            txNick.setText(userListInfo.NickName);
            txLastMsg.setText(userListInfo.Msg);
            // Time is unboxed with longValue, so a null Time throws NullPointerException here.
            txTime.setText(Util.getTimeExpression(context, userListInfo.Time.longValue()));

            // The badge is capped at two digits: Read 150 shows "99" and Read 7 shows "7"; zero or
            // a negative value leaves it hidden.
            if(userListInfo.Read > 0)
            {
                int w_read = userListInfo.Read;

                if(w_read > 99) {w_read = 99;}
                txRead.setText(Integer.toString(w_read));
                txRead.setVisibility(View.VISIBLE);
            }

            // The first match wins: block, then friend level 2, then Vip 1, then any positive
            // friend level; if none match, the icon keeps its space but is hidden. When the
            // level-2 check fails, isFriendUser is called a second time.
            if(m_app.getDbManager().isBlockUser(userListInfo.UserId)){
                // Drawables are looked up by name at runtime; getIdentifier returns 0 if the name
                // is not found.
                int userStatus = context.getResources().getIdentifier("msglist_block", "drawable", context.getPackageName());
                imgStatus.setImageResource(userStatus);
                imgStatus.setVisibility(View.VISIBLE);
            }
            else if(m_app.getDbManager().isFriendUser(userListInfo.UserId) == 2) {
                int userStatus = context.getResources().getIdentifier("msglist_bestfriend", "drawable", context.getPackageName());
                imgStatus.setImageResource(userStatus);
                imgStatus.setVisibility(View.VISIBLE);
            }  else if(userListInfo.Vip == 1) {
                int userStatus = context.getResources().getIdentifier("msglist_vip", "drawable", context.getPackageName());
                imgStatus.setImageResource(userStatus);
                imgStatus.setVisibility(View.VISIBLE);
            } else if(m_app.getDbManager().isFriendUser(userListInfo.UserId) > 0){
                int userStatus = context.getResources().getIdentifier("msglist_friend", "drawable", context.getPackageName());
                imgStatus.setImageResource(userStatus);
                imgStatus.setVisibility(View.VISIBLE);
            }
            else { imgStatus.setVisibility(View.INVISIBLE);    }

            if(m_MsgUserListener != null)
            {
                // The listener captures this bind's item, so a recycled row reports the user id it
                // shows now.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_MsgUserListener.onMsgUser_Click(userListInfo.UserId); }
                });
            }
        }

        return convertView;
    }

    /**
     * Uses a 12-hour clock with an am/pm marker after the abbreviated month and day; names follow
     * the default locale.
     */
    public String getTimeChange(long p_time)
    {
        Date w_time = new Date(p_time);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());
        return dateFormat.format(w_time);
    }

    /**
     * The single callback receives the UserId of the tapped row.
     */
    public interface OnMsgUserListener{
        void onMsgUser_Click(int userId);
    }
}
