/*
 * Binds each post in the caller's CommunityInfo list to an item_community row, reusing recycled
 * row views and setting every field on each call. Author faces and post pictures load through the
 * application's shared Volley ImageLoader, with a placeholder face chosen by sex. Taps on the face
 * and on the content area go to OnCommunityListener with the row's position. Drawing the last row
 * calls onCommunityProfile_Add so the caller can append a page and notify. checkCategory turns a
 * category number into its label and is also used by CommunityViewAdapter.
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
import com.quavolia.liveclub.data.CommunityInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.util.Util;

import java.util.ArrayList;

/**
 * Community feed rows: the author, then the post. Tapping the author opens the profile, tapping
 * the post opens it with its comments; drawing the last row asks for the next page.
 */
public class CommunityListAdapter extends BaseAdapter {

    /**
     * Taken once from the application object, so all rows share one loader.
     */
    private ImageLoader m_volleyImageLoader = null;
    private OnCommunityListener m_OnCommunityListener;

    private Context context;
    /**
     * The caller's own list, kept by reference: the caller appends to it and calls
     * notifyDataSetChanged to show new rows.
     */
    private ArrayList<CommunityInfo> m_arrCommunityInfo;
    LayoutInflater inflater;

    public CommunityListAdapter(Context p_context, ArrayList<CommunityInfo> p_arrCommunityInfo, OnCommunityListener p_OnCommunityListener) {
        context = p_context;
        m_volleyImageLoader = ((ApplicationSetting) context.getApplicationContext()).getImageLoader();
        m_arrCommunityInfo = p_arrCommunityInfo;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_OnCommunityListener = p_OnCommunityListener;
    }

    @Override
    public int getCount() {
        return m_arrCommunityInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return m_arrCommunityInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so a row's id changes when rows shift.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // A recycled row still shows the previous post, which is why every view below is set or
        // hidden on every call.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_community, viewGroup, false);

        final CommunityInfo w_CommunityInfo = m_arrCommunityInfo.get(position);

        NetworkImageView imgUserImage = (NetworkImageView) convertView.findViewById(R.id.cmu_item_img_face);
        ImageView imgFlag = (ImageView) convertView.findViewById(R.id.cmu_item_img_flag);
        TextView txtNickName = (TextView) convertView.findViewById(R.id.cmu_item_txt_nickname);
        TextView txtTime = (TextView) convertView.findViewById(R.id.cmu_item_txt_time);
        LinearLayout llContent = (LinearLayout) convertView.findViewById(R.id.cmu_item_ll_content);
        TextView txtCategory = (TextView) convertView.findViewById(R.id.cmu_item_txt_category);
        NetworkImageView imgPhoto = (NetworkImageView) convertView.findViewById(R.id.cmu_item_img_photo);
        TextView txtContent = (TextView) convertView.findViewById(R.id.cmu_item_txt_content);
        TextView txtRecommend = (TextView) convertView.findViewById(R.id.cmu_item_txt_recom);
        TextView txtComment = (TextView) convertView.findViewById(R.id.cmu_item_txt_comment);

        final UserInfo w_UserInfo = w_CommunityInfo.UserInfo;
        // Sex 0 picks the male placeholder; any other value picks the female one.
        if (w_UserInfo.Sex == 0)
            imgUserImage.setDefaultImageResId(R.drawable.user_face_m);
        else
            imgUserImage.setDefaultImageResId(R.drawable.user_face_f);
        imgUserImage.setImageUrl(w_UserInfo.ImageUrl, m_volleyImageLoader);
        // FlagCode is looked up by name among the app's drawables; getIdentifier returns 0 when no
        // drawable has that name.
        imgFlag.setImageResource(context.getResources().getIdentifier(w_UserInfo.FlagCode, "drawable", context.getPackageName()));
        txtNickName.setText(w_UserInfo.NickName);
        // Time holds seconds; multiplying by 1000L works in long arithmetic, so 1,500,000,000 s
        // becomes 1,500,000,000,000 ms without int overflow.
        txtTime.setText(Util.getTimeExpression(context, w_CommunityInfo.Time * 1000L));

        txtCategory.setText("[" + checkCategory(context, w_CommunityInfo.Category) + "]");

        // Empty or a single space means the post has no picture / no text.
        if (!w_CommunityInfo.ImageUrl.trim().isEmpty()) {
            imgPhoto.setImageUrl(w_CommunityInfo.ImageUrl, m_volleyImageLoader);
            imgPhoto.setVisibility(View.VISIBLE);
        } else {
            // Passing null clears the picture a recycled row may still hold from the post drawn
            // there before.
            imgPhoto.setImageUrl(null, m_volleyImageLoader);
            imgPhoto.setVisibility(View.GONE);
        }
        if (!w_CommunityInfo.Content.trim().isEmpty()) {
            txtContent.setText(w_CommunityInfo.Content);
            txtContent.setVisibility(View.VISIBLE);
        } else {
            txtContent.setVisibility(View.GONE);
        }
        txtRecommend.setText(Integer.toString(w_CommunityInfo.Recommends));
        txtComment.setText(Integer.toString(w_CommunityInfo.Comments));

        // Listeners are set again on every bind so they capture this row's user, post and
        // position, not those of the row the view was recycled from.
        imgUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnCommunityListener.onCommunityProfile_Click(w_UserInfo, position);
            }
        });
        llContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_OnCommunityListener.onCommunityContent_Click(w_CommunityInfo, position);
            }
        });

        // last row shown: ask for the next page
        if (m_arrCommunityInfo.size() - 1 == position)
            m_OnCommunityListener.onCommunityProfile_Add();

        return convertView;
    }

    /**
     * Maps categories 1 to 9 onto category_01 to category_09 through index p_Category - 1.
     * Anything outside that range falls back to 1, so 4 gives category_04 and both 0 and 12 give
     * category_01.
     */
    static String checkCategory(Context p_context, int p_Category) {
        int[] w_ids = { R.string.category_01, R.string.category_02, R.string.category_03,
                R.string.category_04, R.string.category_05, R.string.category_06,
                R.string.category_07, R.string.category_08, R.string.category_09 };
        if (p_Category < 1 || p_Category > 9)
            p_Category = 1;
        return p_context.getString(w_ids[p_Category - 1]);
    }

    /**
     * onCommunityProfile_Add fires from getView whenever the last row is drawn, so it can arrive
     * again for the same page each time that row is redrawn.
     */
    public interface OnCommunityListener {
        void onCommunityContent_Click(CommunityInfo p_CommunityInfo, int p_position);
        void onCommunityProfile_Click(UserInfo p_UserInfo, int p_position);
        void onCommunityProfile_Add();
    }
}
