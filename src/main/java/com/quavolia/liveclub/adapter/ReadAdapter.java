/*
 * Supplies list rows for one writing and its comments. Row 0 is the writing itself, built by
 * initWriting, and each later row shows the comment at position minus one in m_arrCommentInfo.
 * Each comment row compares the signed-in user, the writing's author and the commenter to choose a
 * delete or profile icon and to decide what a tap does. Every action goes out through
 * OnReadListener, and binding the last comment row calls onReadAdd.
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
import com.quavolia.liveclub.data.CommentInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.data.WritingInfo;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;

public class ReadAdapter extends BaseAdapter {

    private ApplicationSetting m_app = null;
    private ImageLoader m_volleyImageLoader = null;
    private CommentInfo m_CommentInfo;
    private OnReadListener m_OnReadListener;

    private Context context;
    private WritingInfo m_WritingInfo;
    /**
     * Only the reference is stored; getCount and getView read the caller's list directly.
     */
    private ArrayList<CommentInfo> m_arrCommentInfo;
    LayoutInflater inflater;

    public ReadAdapter(Context p_context, WritingInfo p_WritingInfo, ArrayList<CommentInfo> p_arrCommentInfo, OnReadListener p_OnReadListener){
        context = p_context;
        m_app = (ApplicationSetting)context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        m_WritingInfo = p_WritingInfo;
        m_arrCommentInfo = p_arrCommentInfo;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_OnReadListener = p_OnReadListener;
    }

    @Override
    public int getCount() {
        // Row 0 holds the writing, so an empty comment list still gives one row.
        return m_arrCommentInfo.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // The comment index is the position minus one, so position 1 returns the first comment.
        return m_arrCommentInfo.get(position-1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        View view = convertView;

        if(position == 0)
        {
            view = initWriting();
        }else{
            final CommentInfo w_CommentInfo = m_arrCommentInfo.get(position-1);
            // A fresh comment row is inflated on every call.
            view = inflater.inflate(R.layout.item_comment, viewGroup, false);

            NetworkImageView imgUserImage = (NetworkImageView) view.findViewById(R.id.comt_img_face);
            ImageView imgFlag = (ImageView) view.findViewById(R.id.comt_img_flag);
            TextView txtNickName = (TextView) view.findViewById(R.id.comt_txt_nickname);
            TextView txtRegTime = (TextView) view.findViewById(R.id.comt_txt_regtime);
            TextView txtComment = (TextView) view.findViewById(R.id.comt_txt_comment);
            ImageView btnProOrDel = (ImageView) view.findViewById(R.id.comt_btn_profile);

            // Sex 0 selects the male default face and any other value the female one.
            if(w_CommentInfo.UserInfo.Sex==0) {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_m); // 남성
            }else {
                imgUserImage.setDefaultImageResId(R.drawable.user_face_f); // 여성
            }
            imgUserImage.setImageUrl(w_CommentInfo.UserInfo.ImageUrl, m_volleyImageLoader);

            // FlagCode is taken as a drawable name, and getIdentifier returns 0 when none matches.
            int flagCode = context.getResources().getIdentifier(w_CommentInfo.UserInfo.FlagCode,"drawable", context.getPackageName());
            imgFlag.setImageResource(flagCode);

            txtNickName.setText(w_CommentInfo.UserInfo.NickName);
            txtComment.setText(w_CommentInfo.Comment);
            // RegTime is in seconds and becomes milliseconds in long arithmetic before formatting.
            txtRegTime.setText(Util.getTimeExpression(context, w_CommentInfo.RegTime*1000L));

            // The icon is chosen by the first match: the delete icon when the viewer wrote the
            // writing or the comment, a separate profile icon when the commenter is the writing's
            // author, and otherwise the plain profile icon.
            if(m_WritingInfo.UserId == m_app.getMe().UserId)
            {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
            }
            else if(w_CommentInfo.UserInfo.UserId == m_app.getMe().UserId )
            {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
            }
            else if(w_CommentInfo.UserInfo.UserId == m_WritingInfo.UserId)
            {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pfthis);
            }
            else
            {
                btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pf);
            }

            imgUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the face opens a profile only for commenters other than the
                    // writing's author; for the author it does nothing.
                    if(w_CommentInfo.UserInfo.UserId != m_WritingInfo.UserId)
                        m_OnReadListener.onReadMoveProfile_Click(w_CommentInfo.UserInfo);
                }
            });

            btnProOrDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Checked in order: the writing's author, when that id is above 900, deletes
                    // any comment; a commenter deletes their own comment; otherwise a commenter
                    // who is not the writing's author opens their profile, and any remaining case
                    // does nothing.
                    if(m_WritingInfo.UserId == m_app.getMe().UserId && m_WritingInfo.UserId>900) {
                        // 글쓴이인 경우
                        m_OnReadListener.onReadDelComment_Click(w_CommentInfo.No, w_CommentInfo.UserInfo.UserId);
                    }
                    else if( m_app.getMe().UserId == w_CommentInfo.UserInfo.UserId ) {
                        // 코멘트 글쓴이인경우
                        m_OnReadListener.onReadDelComment_Click(w_CommentInfo.No,w_CommentInfo.UserInfo.UserId);
                    }
                    else if( w_CommentInfo.UserInfo.UserId != m_WritingInfo.UserId ) {
                        // 글쓴이가 아닌경우 프로필 이동
                        m_OnReadListener.onReadMoveProfile_Click(w_CommentInfo.UserInfo);
                    }
                }
            });
        }

        // Comment i sits at position i+1, so onReadAdd fires while the last row is drawn; with no
        // comments it never fires.
        if( position > 0 && m_arrCommentInfo.size() == position){
            // This runs on every bind of the last comment row, so it can be called more than once.
            m_OnReadListener.onReadAdd();
        }

        return view;
    }



    /**
     * Builds the header from m_WritingInfo. Unlike ProfileAdapter's writing rows, it loads the
     * full image URL without the s_ prefix.
     */
    private View initWriting(){

        View w_view = inflater.inflate(R.layout.item_profile_read, null,false);

        TextView txtCategory = (TextView) w_view.findViewById(R.id.profile_read_category);
        NetworkImageView imgPhoto = (NetworkImageView) w_view.findViewById(R.id.profile_read_img);
        TextView txtContent = (TextView) w_view.findViewById(R.id.profile_read_content);
        TextView txtTime = (TextView) w_view.findViewById(R.id.profile_read_time);
        TextView txtRecommend = (TextView) w_view.findViewById(R.id.profile_read_recom);
        TextView txtComment = (TextView) w_view.findViewById(R.id.profile_read_comment);
        LinearLayout ll_btn_Commend = (LinearLayout) w_view.findViewById(R.id.profile_read_btn_commend);

        txtCategory.setText("[" + checkCategory(m_WritingInfo.Category) + "]");

        // The image is shown only for a URL that is neither empty nor a single space.
        if( !m_WritingInfo.ImageUrl.isEmpty() && !"".equals(m_WritingInfo.ImageUrl) && !" ".equals(m_WritingInfo.ImageUrl))
        {
            imgPhoto.setImageUrl(m_WritingInfo.ImageUrl,m_volleyImageLoader);
            imgPhoto.setVisibility(View.VISIBLE);
        }
        else
        {
            imgPhoto.setVisibility(View.GONE);
        }

        if( !m_WritingInfo.Content.isEmpty() && !"".equals(m_WritingInfo.Content) && !" ".equals(m_WritingInfo.Content))
        {
            txtContent.setVisibility(View.VISIBLE);
            txtContent.setText(m_WritingInfo.Content);
        }
        else
        {
            txtContent.setVisibility(View.GONE);
        }

        // Seconds are turned into milliseconds in long arithmetic, as in the comment rows.
        txtTime.setText(Util.getTimeExpression(context, m_WritingInfo.Time * 1000L));
        txtRecommend.setText(Integer.toString(m_WritingInfo.Recommends));
        txtComment.setText(Integer.toString(m_WritingInfo.Comments));

        // Only other users get the recommend button; the author's own writing hides it.
        if(m_app.getMe().UserId != m_WritingInfo.UserId)
            ll_btn_Commend.setVisibility(View.VISIBLE);
        else
            ll_btn_Commend.setVisibility(View.GONE);

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image tap is the only place that checks the listener for null.
                if (m_OnReadListener != null){
                    m_OnReadListener.onReadImage_Click(m_WritingInfo.ImageUrl);
                }
            }
        });

        ll_btn_Commend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnReadListener.onReadRecommend_Click(m_WritingInfo.No);
            }
        });

        return w_view;
    }


    /**
     * Categories 1 to 9 map to their string resources, and any other value falls back to
     * category_01.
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
     * Receives every action from the writing header and from the comment rows.
     */
    public interface OnReadListener {
        void onReadMoveProfile_Click(UserInfo p_UserInfo);
        void onReadDelComment_Click(int p_CommentNo, int p_UserId);
        void onReadRecommend_Click(int p_WritingNo);
        void onReadAdd();
        void onReadImage_Click(String p_UrlImage);
    }
}
