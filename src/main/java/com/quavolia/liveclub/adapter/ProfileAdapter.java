/*
 * Supplies list rows for a user's profile screen. Row 0 is a header built by initProfile from
 * m_UserInfo, and each later row shows one entry of m_arrWritingInfo, offset by one. Whether the
 * viewer owns the profile is decided by comparing m_app.getMe().UserId with the relevant user id,
 * which switches between owner controls and visitor controls. For visitors, the header first
 * refreshes isFriend and isBlock from the app database and then picks button images and visibility
 * from them. Every click goes out through OnProfileListener, and binding the last writing row
 * calls onProfileAdd.
 */
package com.quavolia.liveclub.adapter;

import android.content.Context;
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
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.data.WritingInfo;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class ProfileAdapter extends BaseAdapter {

    private ApplicationSetting m_app = null;
    private OnProfileListener m_OnProfileListener = null;
    private ImageLoader m_volleyImageLoader = null;
    /** The user this adapter shows; each adapter keeps its own. */
    private UserInfo m_UserInfo = null;
    /**
     * Cached result of the friend lookup for m_UserInfo. checkFriend refreshes it each time a
     * visitor's header is built, and any positive value is treated as a friend.
     */
    private int isFriend = 0;
    /**
     * Cached block flag for m_UserInfo. checkBlock refreshes it whenever a visitor's header is
     * built; when it is true, the message and video buttons are hidden.
     */
    private boolean isBlock = false;

    private Context context;
    /**
     * Only the reference is stored, so changes the caller makes to this list show up on the next
     * getCount or getView.
     */
    private ArrayList<WritingInfo> m_arrWritingInfo;
    LayoutInflater inflater;


    public ProfileAdapter(Context p_context, UserInfo p_UserInfo, ArrayList<WritingInfo> p_arrWritingInfo, OnProfileListener p_OnProfileListener){
        context = p_context;
        // The application context must be an ApplicationSetting. The cast gives the shared image
        // loader, the signed-in user through getMe, and the database manager used by the friend
        // and block checks.
        m_app = (ApplicationSetting)context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        m_UserInfo = p_UserInfo;
        m_arrWritingInfo = p_arrWritingInfo;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_OnProfileListener = p_OnProfileListener;
    }

    @Override
    public int getCount() {
        // One extra row for the profile header, which appears even when the writing list is empty.
        // For example, 3 writings give a count of 4.
        return m_arrWritingInfo.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // Positions are shifted by one because row 0 is the header, so position 2 returns the
        // writing at index 1.
        return m_arrWritingInfo.get(position-1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup viewGroup) {

        View view = convertView;

        // Row 0 is always rebuilt from m_UserInfo. Each call inflates a fresh view whatever
        // convertView holds.
        if(position == 0)
        {
            view = initProfile();
        }else{
            final WritingInfo w_WritingInfo = m_arrWritingInfo.get(position-1);
            // Copies the profile owner's nickname into the writing itself, so the WritingInfo
            // passed to onProfileContent_Click carries it. This changes the shared list entry.
            w_WritingInfo.NickName = m_UserInfo.NickName;

            view = inflater.inflate(R.layout.item_profile_writing, viewGroup, false);

            LinearLayout llContent=(LinearLayout) view.findViewById(R.id.profile_ll_content);
            NetworkImageView imgPhoto = (NetworkImageView) view.findViewById(R.id.profile_wr_img);
            TextView txtCategory = (TextView) view.findViewById(R.id.profile_wr_category);
            TextView txtContent = (TextView) view.findViewById(R.id.profile_wr_content);
            TextView txtTime = (TextView) view.findViewById(R.id.profile_wr_time);
            TextView txtRecommend = (TextView) view.findViewById(R.id.profile_wr_recom);
            TextView txtComment = (TextView) view.findViewById(R.id.profile_wr_comment);

            LinearLayout llMe = (LinearLayout) view.findViewById(R.id.profile_ll_mebtn);
            LinearLayout llOther = (LinearLayout) view.findViewById(R.id.profile_ll_otherbtn);
            LinearLayout btnCommentMe = (LinearLayout) view.findViewById(R.id.profile_btn_comment_me);
            LinearLayout btnDelete = (LinearLayout) view.findViewById(R.id.profile_btn_del);
            LinearLayout btnRecommend = (LinearLayout) view.findViewById(R.id.profile_btn_recommend);
            LinearLayout btnCommentOther = (LinearLayout) view.findViewById(R.id.profile_btn_comment_other);

            // The picture is shown only when the URL is neither empty nor a single space;
            // otherwise the view is taken out of the layout with GONE.
            if( !w_WritingInfo.ImageUrl.isEmpty() && !"".equals(w_WritingInfo.ImageUrl) && !" ".equals(w_WritingInfo.ImageUrl))
            {
                // Thumbnail URL: prefix the file name (last path segment) with "s_"
                String imgUrl="";
                String[] s_arrImage = w_WritingInfo.ImageUrl.split("/");

                // Every segment but the last is joined back with a slash, and the last segment
                // gets the prefix. For example, a/b/c.jpg splits into a, b and c.jpg and becomes
                // a/b/s_c.jpg, while a URL with no slash, such as c.jpg, becomes s_c.jpg.
                int indexNum =0;
                while(s_arrImage.length > indexNum)
                {
                    if((s_arrImage.length-1)>indexNum){
                        imgUrl+= s_arrImage[indexNum]+"/";
                    }else{
                        imgUrl+= "s_"+s_arrImage[indexNum];
                    }
                    indexNum++;
                }
                imgPhoto.setImageUrl(imgUrl,m_volleyImageLoader);
                imgPhoto.setVisibility(View.VISIBLE);
            }
            else
            {
                imgPhoto.setVisibility(View.GONE);
            }

            // The category number goes through checkCategory and is wrapped in brackets.
            txtCategory.setText("[" + checkCategory(w_WritingInfo.Category) + "]");

            if( !w_WritingInfo.Content.isEmpty() && !"".equals(w_WritingInfo.Content) && !" ".equals(w_WritingInfo.Content))
            {
                txtContent.setVisibility(View.VISIBLE);
                txtContent.setText(w_WritingInfo.Content);
            }
            else
            {
                txtContent.setVisibility(View.GONE);
            }

            // Time is in seconds. The long literal makes the millisecond product a long, so a
            // value such as 1,500,000,000 seconds, whose product is beyond the int range, still
            // converts correctly.
            txtTime.setText(Util.getTimeExpression(context, w_WritingInfo.Time * 1000L));
            txtRecommend.setText(Integer.toString(w_WritingInfo.Recommends));
            txtComment.setText(Integer.toString(w_WritingInfo.Comments));

            // The signed-in user's own writings get the delete button and the own-comment button;
            // writings by anyone else get recommend and comment.
            if(w_WritingInfo.UserId == m_app.getMe().UserId)
            {
                llMe.setVisibility(View.VISIBLE);
                llOther.setVisibility(View.GONE);
            }else{
                llMe.setVisibility(View.GONE);
                llOther.setVisibility(View.VISIBLE);
            }

            // The content area and both comment buttons pass the whole writing to
            // onProfileContent_Click, while delete and recommend pass only its number.
            llContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_OnProfileListener.onProfileContent_Click(w_WritingInfo);
                }
            });

            btnCommentMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_OnProfileListener.onProfileContent_Click(w_WritingInfo);
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_OnProfileListener.onProfileDelete_Click(w_WritingInfo.No);
                }
            });

            btnRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_OnProfileListener.onProfileRecommend_Click(w_WritingInfo.No);
                }
            });

            btnCommentOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_OnProfileListener.onProfileContent_Click(w_WritingInfo);
                }
            });
        }

        // Writing i sits at position i+1, so this fires while the last row is drawn, e.g. 5
        // writings trigger onProfileAdd at position 5. With an empty list it never fires.
        if( position > 0 && m_arrWritingInfo.size() == position){
            // This runs on every bind of the last row, so redrawing it or scrolling back to it
            // calls onProfileAdd again.
            m_OnProfileListener.onProfileAdd();
        }

        return view;
    }


    /**
     * Stores the database's friend value for the profile owner in isFriend. initProfile calls it
     * before choosing the friend button image.
     */
    private void checkFriend(){
        isFriend = m_app.getDbManager().isFriendUser(m_UserInfo.UserId);
    }

    /**
     * Stores the database's block state for the profile owner in isBlock, which initProfile reads
     * right after the call.
     */
    private void checkBlock(){
        isBlock = m_app.getDbManager().isBlockUser(m_UserInfo.UserId);
    }

    /**
     * Builds the header row for m_UserInfo: it fills the user details, shows either the owner or
     * the visitor control group, and connects every button to the listener.
     */
    private View initProfile(){

        View w_view = inflater.inflate(R.layout.item_profile_profile, null,false);

        NetworkImageView imgUserImage = (NetworkImageView) w_view.findViewById(R.id.pro_img_face);
        ImageView imgFlag = (ImageView) w_view.findViewById(R.id.pro_flag);
        TextView txtCategory = (TextView) w_view.findViewById(R.id.pro_txt_category);
        TextView txtNickName = (TextView) w_view.findViewById(R.id.pro_txt_nickname);
        TextView txtMotto = (TextView) w_view.findViewById(R.id.pro_txt_motto);
        ImageView imgSex = (ImageView) w_view.findViewById(R.id.pro_icon_sex);
        TextView txtAge = (TextView) w_view.findViewById(R.id.pro_txt_age);
        TextView txtHeart = (TextView) w_view.findViewById(R.id.pro_txt_heart);

        // NetworkImageView shows the default face until an image loads, or when none loads. Sex 1
        // selects the female face and any other value the male one.
        if(m_UserInfo.Sex==1){
            imgUserImage.setDefaultImageResId(R.drawable.user_face_f); // 여성
        }else {
            imgUserImage.setDefaultImageResId(R.drawable.user_face_m); // 남성
        }
        imgUserImage.setImageUrl(m_UserInfo.ImageUrl, m_volleyImageLoader);

        // FlagCode is used as a drawable resource name, and getIdentifier returns 0 when no
        // drawable has that name.
        int flagCode = context.getResources().getIdentifier(m_UserInfo.FlagCode,"drawable", context.getPackageName());
        imgFlag.setImageResource(flagCode);

        txtCategory.setText(checkCategory(m_UserInfo.Category));
        txtNickName.setText(m_UserInfo.NickName);
        txtMotto.setText(m_UserInfo.Motto);
        // Here the test is on 0 for male, and any other value selects the female icon.
        if(m_UserInfo.Sex==0){
            imgSex.setImageResource(R.drawable.pro_sex_m); // 남성
        }else {
            imgSex.setImageResource(R.drawable.pro_sex_f); // 여성
        }

        // Age is subtracted from the current calendar year, so the field is treated as a birth
        // year and the shown figure is the age reached in this calendar year.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        txtAge.setText(String.valueOf(thisYear - m_UserInfo.Age));
        // CallHeart is shown as a per-minute figure in parentheses, so 5 becomes (5/min).
        txtHeart.setText("("+String.valueOf(m_UserInfo.CallHeart)+"/min)");


        LinearLayout llProfileNotMe = (LinearLayout)w_view.findViewById(R.id.pro_ll_notme);
        LinearLayout llProfileMe = (LinearLayout)w_view.findViewById(R.id.pro_ll_me);
        ImageView btnProfileEdit = (ImageView)w_view.findViewById(R.id.pro_btn_edit);
        ImageView btnMsg = (ImageView)w_view.findViewById(R.id.pro_btn_msg);
        ImageView btnFriend = (ImageView)w_view.findViewById(R.id.pro_btn_friend);
        ImageView btnBlock = (ImageView)w_view.findViewById(R.id.pro_btn_block);
        LinearLayout btnVideo = (LinearLayout)w_view.findViewById(R.id.pro_btn_video);

        // The owner gets the edit area, and the message button is turned into a write button.
        // Friend and block state are queried only for other users.
        if(m_app.getMe().UserId == m_UserInfo.UserId)
        {
            llProfileMe.setVisibility(View.VISIBLE);
            llProfileNotMe.setVisibility(View.GONE);
            btnMsg.setImageResource(R.drawable.pro_btn_write);
            btnMsg.setVisibility(View.VISIBLE);
        }else{
            btnMsg.setImageResource(R.drawable.pro_btn_msg);

            checkFriend();
            if(isFriend>0){
                btnFriend.setImageResource(R.drawable.pro_btn_friendd);
            }else{
                btnFriend.setImageResource(R.drawable.pro_btn_frienda);
            }

            // Blocking overrides video availability. A blocked user never gets message or video
            // buttons, and an unblocked one gets video only when VideoState is nonzero.
            checkBlock();
            if(isBlock){
                btnMsg.setVisibility(View.GONE);
                btnVideo.setVisibility(View.GONE);
                btnBlock.setImageResource(R.drawable.pro_btn_unblock);
            }else{
                btnMsg.setVisibility(View.VISIBLE);
                if(m_UserInfo.VideoState==0)
                    btnVideo.setVisibility(View.GONE);
                else
                    btnVideo.setVisibility(View.VISIBLE);
                btnBlock.setImageResource(R.drawable.pro_btn_block);
            }

            llProfileMe.setVisibility(View.GONE);
            llProfileNotMe.setVisibility(View.VISIBLE);
        }

        btnProfileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnProfileListener.onProfileEdit_Click();
            }
        });
        // The owner test is repeated at click time, so the same button opens writing for the owner
        // and messaging for anyone else.
        btnMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_app.getMe().UserId == m_UserInfo.UserId)
                    m_OnProfileListener.onProfileWrite_Click();
                else
                    m_OnProfileListener.onProfileMsg_Click();
            }
        });
        btnFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnProfileListener.onProfileFriend_Click();
            }
        });
        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnProfileListener.onProfileBlock_Click();
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnProfileListener.onProfileVideo_Click();
            }
        });

        return w_view;
    }

    /**
     * Maps category numbers 1 to 9 to their string resources. Any other value, such as 0 or 10,
     * falls back to category_01.
     */
    private String checkCategory(int p_Category){
        String w_Category = context.getString(R.string.category_01);

        switch (p_Category) {
            case 1:
                w_Category = context.getString(R.string.category_01);
                break;
            case 2:
                w_Category = context.getString(R.string.category_02);
                break;
            case 3:
                w_Category = context.getString(R.string.category_03);
                break;
            case 4:
                w_Category = context.getString(R.string.category_04);
                break;
            case 5:
                w_Category = context.getString(R.string.category_05);
                break;
            case 6:
                w_Category = context.getString(R.string.category_06);
                break;
            case 7:
                w_Category = context.getString(R.string.category_07);
                break;
            case 8:
                w_Category = context.getString(R.string.category_08);
                break;
            case 9:
                w_Category = context.getString(R.string.category_09);
                break;
            default:
                break;
        }
        return w_Category;
    }


    /**
     * Callbacks through which every row action leaves the adapter; the adapter carries out none of
     * these actions itself.
     */
    public interface OnProfileListener {
        void onProfileEdit_Click();
        void onProfileContent_Click(WritingInfo p_WritingInfo);
        void onProfileWrite_Click();
        void onProfileMsg_Click();
        void onProfileFriend_Click();
        void onProfileBlock_Click();
        void onProfileDelete_Click(int p_WritingNo);
        void onProfileRecommend_Click(int p_WritingNo);
        void onProfileAdd();
        void onProfileVideo_Click();
    }
}
