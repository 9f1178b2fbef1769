/*
 * Binds a list of UserInfo records to grid cells, filling each cell with an avatar, nickname, sex
 * icon, a colored number worked out from the Age field, a flag drawable, and online and friend
 * markers. Avatars load through the Volley image loader taken from the ApplicationSetting
 * instance, with a male or female placeholder chosen by Sex. The adapter keeps the caller's list
 * by reference and reads it on every bind. OnGVMainListener gets row taps and a request for more
 * data whenever the last position is bound.
 */
package com.quavolia.liveclub.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.quavolia.liveclub.data.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class GVMainAdapter extends BaseAdapter {
    private ApplicationSetting      m_app = null;
    private OnGVMainListener        m_GNMainListener = null;
    private ImageLoader             m_volleyImageLoader = null;

    private ArrayList<UserInfo>     arrUserInfo;
    private Context                 context;
    LayoutInflater                  inflater;
    /**
     * The Context's application object must be an ApplicationSetting, or the cast on the next line
     * throws ClassCastException; the image loader is fetched once here and reused for every cell.
     */
    public GVMainAdapter(Context context, ArrayList<UserInfo> userinfo, OnGVMainListener p_GNMainListener)
    {
        this.context        = context;
        m_app               = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();
        arrUserInfo         = userinfo;
        inflater            = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_GNMainListener    = p_GNMainListener;
    }

    @Override
    public int getCount() {
        return arrUserInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return arrUserInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled cells keep their old contents, so for a non-null item every widget below is set
        // again on each bind, and nothing from an earlier row shows through.
        if(convertView == null)
        {   convertView = inflater.inflate(R.layout.item_main_gv, parent, false); }

        final UserInfo userInfo = arrUserInfo.get(position);
        if(userInfo != null)
        {
            final NetworkImageView  imgUserImage    = (NetworkImageView)convertView.findViewById(R.id.gv_img_face);
            final ImageView         imgFriend       = (ImageView)convertView.findViewById(R.id.gv_img_friend);
            final ImageView         imgFlag         = (ImageView)convertView.findViewById(R.id.gv_img_flag);
            final ImageView         imgOnOff        = (ImageView)convertView.findViewById(R.id.gv_img_off);
            final TextView          txNick          = (TextView)convertView.findViewById(R.id.gv_nick);
            final ImageView         imgSex          = (ImageView)convertView.findViewById(R.id.gv_img_sex);
            final TextView          txtAge          = (TextView)convertView.findViewById(R.id.gv_txt_age);

            // Sex 0 selects the male placeholder and every other value selects the female one; the
            // placeholder shows until the URL loads or if it fails.
            if(userInfo.Sex == 0){  imgUserImage.setDefaultImageResId(R.drawable.user_face_m); }
            else{   imgUserImage.setDefaultImageResId(R.drawable.user_face_f); }
            imgUserImage.setImageUrl(userInfo.ImageUrl, m_volleyImageLoader);
            txNick.setText(userInfo.NickName);
            String w_sexTxtColor = context.getString(R.string.txtcolor_sex_m);
            // Here only Sex 1 selects the female icon and text color, and every other value takes
            // the male ones; the color held by w_sexTxtColor before this line is always replaced.
            if(userInfo.Sex == 1){ imgSex.setImageResource(R.drawable.msg_img_f); w_sexTxtColor = context.getString(R.string.txtcolor_sex_f); }
            else{  imgSex.setImageResource(R.drawable.msg_img_m);    w_sexTxtColor = context.getString(R.string.txtcolor_sex_m); }
            // Color.parseColor throws IllegalArgumentException unless the string resource holds a
            // color such as "#RRGGBB".
            txtAge.setTextColor(Color.parseColor(w_sexTxtColor));

            // The number shown is the current year from the device calendar minus the Age field,
            // worked out again on each bind.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            txtAge.setText(String.valueOf(year - userInfo.Age));

            // FlagCode is used as a drawable resource name; getIdentifier returns 0 when no
            // drawable of that name exists in this package.
            int flagCode = context.getResources().getIdentifier(userInfo.FlagCode, "drawable", context.getPackageName());
            imgFlag.setImageResource(flagCode);

            // VideoState 0 shows the marker and any other value hides it while keeping its space,
            // whereas the friend marker below uses GONE and gives its space up; only FriendStatus
            // 2 shows it.
            if(userInfo.VideoState == 0){   imgOnOff.setVisibility(View.VISIBLE);   }
            else{   imgOnOff.setVisibility(View.INVISIBLE); }

            if(userInfo.FriendStatus == 2){ imgFriend.setVisibility(View.VISIBLE);  }
            else{   imgFriend.setVisibility(View.GONE); }
        }

        if(m_GNMainListener != null)
        {
            // The listener captures this bind's userInfo, so a recycled cell reports the item it
            // shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_GNMainListener.onList_Click(userInfo); }
            });
        }

        // last item shown: ask for more
        if(arrUserInfo.size()-1 == position)
        {   m_GNMainListener.onList_Add(); }

        return convertView;
    }

    /**
     * onList_Click receives the tapped cell's item; onList_Add takes no data and signals that the
     * last cell was bound.
     */
    public interface OnGVMainListener{
        void onList_Click(UserInfo userInfo);
        void onList_Add();
    }
}
