/*
 * Shows one community post followed by its comments in a single list, with row 0 built by initPost
 * and each later row built by initComment. Two view types keep recycled views matched to their
 * layout, and getItem and getView shift comment indexes by one. initComment compares the
 * commenter, the post author and the signed-in member from the application object to choose
 * between a delete and a profile button. Every tap goes to OnCommunityViewListener. Drawing the
 * last comment row calls onCommunityViewAdd so the caller can append the next page to the shared
 * comment list and notify.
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
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;

/**
 * A community post and its comments: row 0 is the post (item_profile_read), comment i sits at
 * position i+1 (item_comment), as in ReadAdapter.
 */
public class CommunityViewAdapter extends BaseAdapter {

    /**
     * Application object, read on each comment bind for the signed-in member through getMe().
     */
    private ApplicationSetting m_app = null;
    private ImageLoader m_volleyImageLoader = null;
    private OnCommunityViewListener m_OnCommunityViewListener;

    private Context context;
    private CommunityInfo m_CommunityInfo;
    /**
     * The caller's list, kept by reference; new comments appear after the caller adds them and
     * notifies.
     */
    private ArrayList<CommentInfo> m_arrCommentInfo;
    LayoutInflater inflater;

    public CommunityViewAdapter(Context p_context, CommunityInfo p_CommunityInfo, ArrayList<CommentInfo> p_arrCommentInfo, OnCommunityViewListener p_OnCommunityViewListener) {
        context = p_context;
        m_app = (ApplicationSetting) context.getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        m_CommunityInfo = p_CommunityInfo;
        m_arrCommentInfo = p_arrCommentInfo;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_OnCommunityViewListener = p_OnCommunityViewListener;
    }

    @Override
    public int getCount() {
        // One extra row for the post, so a post without comments still has a count of 1.
        return m_arrCommentInfo.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the post; position 3 is the comment at index 2.
        return position == 0 ? m_CommunityInfo : m_arrCommentInfo.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is type 0 and every comment row is type 1. With getViewTypeCount returning 2, a
        // convertView handed to a row always came from the same layout, so the lookups in initPost
        // and initComment find their views.
        return position == 0 ? 0 : 1;
    }

    /**
     * With 5 comments the rows run 0 to 5, and drawing row 5 asks for more. With no comments there
     * is only row 0, and the position > 0 check keeps it from asking.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        if (position == 0) {
            view = convertView != null ? convertView : inflater.inflate(R.layout.item_profile_read, viewGroup, false);
            initPost(view);
        } else {
            view = convertView != null ? convertView : inflater.inflate(R.layout.item_comment, viewGroup, false);
            initComment(view, m_arrCommentInfo.get(position - 1));
        }

        // last comment shown: ask for the next page
        if (position > 0 && position == m_arrCommentInfo.size())
            m_OnCommunityViewListener.onCommunityViewAdd();

        return view;
    }

    private void initComment(View p_view, final CommentInfo p_CommentInfo) {
        NetworkImageView imgUserImage = (NetworkImageView) p_view.findViewById(R.id.comt_img_face);
        ImageView imgFlag = (ImageView) p_view.findViewById(R.id.comt_img_flag);
        TextView txtNickName = (TextView) p_view.findViewById(R.id.comt_txt_nickname);
        TextView txtRegTime = (TextView) p_view.findViewById(R.id.comt_txt_regtime);
        TextView txtComment = (TextView) p_view.findViewById(R.id.comt_txt_comment);
        ImageView btnProOrDel = (ImageView) p_view.findViewById(R.id.comt_btn_profile);

        final UserInfo w_UserInfo = p_CommentInfo.UserInfo;
        final int w_AuthorId = m_CommunityInfo.UserInfo.UserId;
        // Read on each bind, so the buttons follow whoever is signed in when the row is drawn.
        final int w_MyId = m_app.getMe().UserId;

        if (w_UserInfo.Sex == 0)
            imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
        else
            imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
        imgUserImage.setImageUrl(w_UserInfo.ImageUrl, m_volleyImageLoader);
        imgFlag.setImageResource(context.getResources().getIdentifier(w_UserInfo.FlagCode, "drawable", context.getPackageName()));
        txtNickName.setText(w_UserInfo.NickName);
        txtComment.setText(p_CommentInfo.Comment);
        txtRegTime.setText(Util.getTimeExpression(context, p_CommentInfo.RegTime * 1000L));

        // The post's author and the comment's own author may delete it; otherwise the button
        // opens the commenter's profile (a distinct icon when the commenter wrote the post).
        final boolean w_CanDelete = w_AuthorId == w_MyId || w_UserInfo.UserId == w_MyId;
        // The delete check comes first: a comment written by the post's author shows delete to
        // that author and the pfthis icon to other members.
        if (w_CanDelete)
            btnProOrDel.setImageResource(R.drawable.profile_wr_btn_del);
        else if (w_UserInfo.UserId == w_AuthorId)
            btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pfthis);
        else
            btnProOrDel.setImageResource(R.drawable.profile_wr_btn_pf);

        imgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnCommunityViewListener.onCommunityViewProfile_Click(w_UserInfo);
            }
        });
        btnProOrDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same w_CanDelete as the icon, so the action always matches what the
                // button shows; delete passes the comment's No and its writer's id.
                if (w_CanDelete)
                    m_OnCommunityViewListener.onCommunityViewCommentDel_Click(p_CommentInfo.No, w_UserInfo.UserId);
                else
                    m_OnCommunityViewListener.onCommunityViewProfile_Click(w_UserInfo);
            }
        });
    }

    private void initPost(View p_view) {
        TextView txtCategory = (TextView) p_view.findViewById(R.id.profile_read_category);
        NetworkImageView imgPhoto = (NetworkImageView) p_view.findViewById(R.id.profile_read_img);
        TextView txtContent = (TextView) p_view.findViewById(R.id.profile_read_content);
        TextView txtTime = (TextView) p_view.findViewById(R.id.profile_read_time);
        TextView txtRecommend = (TextView) p_view.findViewById(R.id.profile_read_recom);
        TextView txtComment = (TextView) p_view.findViewById(R.id.profile_read_comment);
        LinearLayout ll_btn_Commend = (LinearLayout) p_view.findViewById(R.id.profile_read_btn_commend);

        // Reuses the list adapter's category mapping, so out-of-range numbers show category_01
        // here too.
        txtCategory.setText("[" + CommunityListAdapter.checkCategory(context, m_CommunityInfo.Category) + "]");

        // Empty or a single space means the post has no picture / no text.
        if (!m_CommunityInfo.ImageUrl.trim().isEmpty()) {
            imgPhoto.setImageUrl(m_CommunityInfo.ImageUrl, m_volleyImageLoader);
            imgPhoto.setVisibility(View.VISIBLE);
        } else {
            imgPhoto.setVisibility(View.GONE);
        }
        if (!m_CommunityInfo.Content.trim().isEmpty()) {
            txtContent.setText(m_CommunityInfo.Content);
            txtContent.setVisibility(View.VISIBLE);
        } else {
            txtContent.setVisibility(View.GONE);
        }

        // Seconds become milliseconds in long arithmetic, as in the list rows.
        txtTime.setText(Util.getTimeExpression(context, m_CommunityInfo.Time * 1000L));
        txtRecommend.setText(Integer.toString(m_CommunityInfo.Recommends));
        // The counts shown are those stored in m_CommunityInfo, so the caller updates them and
        // notifies for the row to change.
        txtComment.setText(Integer.toString(m_CommunityInfo.Comments));

        // Only other members may recommend the post.
        ll_btn_Commend.setVisibility(m_app.getMe().UserId != m_CommunityInfo.UserInfo.UserId ? View.VISIBLE : View.GONE);

        // The stored URL is passed as it is; the picture is GONE when that URL is blank, so a tap
        // only comes from a post that has one.
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnCommunityViewListener.onCommunityViewImage_Click(m_CommunityInfo.ImageUrl);
            }
        });
        ll_btn_Commend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the post's No; any change to the recommend count is left to the listener.
                m_OnCommunityViewListener.onCommunityViewRecommend_Click(m_CommunityInfo.No);
            }
        });
    }

    /**
     * onCommunityViewCommentDel_Click gets the comment's No and its writer's id;
     * onCommunityViewAdd may arrive again whenever the last comment row is redrawn.
     */
    public interface OnCommunityViewListener {
        void onCommunityViewProfile_Click(UserInfo p_UserInfo);
        void onCommunityViewRecommend_Click(int p_WritingNo);
        void onCommunityViewCommentDel_Click(int p_CommentNo, int p_UserId);
        void onCommunityViewImage_Click(String p_ImageUrl);
        void onCommunityViewAdd();
    }
}
