/*
 * Splits a flat list of emoticon URLs into ViewPager pages of eight cells each. Each page is
 * inflated fresh in instantiateItem, filled from index page × 8 onward, added to the container and
 * returned as its own key. That is why isViewFromObject compares identity and destroyItem removes
 * that same view.
 */
package com.quavolia.liveclub.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;

import java.util.ArrayList;

/**
 * Pages of emoticons for the chat, 8 to a page (2 rows of 4), matching the page dots
 * MessageFragment draws. A tap hands the emoticon's URL to the listener.
 */
public class EmoticonAdapter extends PagerAdapter {

    private static final int PAGE_SIZE = 8;
    /**
     * Cell i of a page shows emoticon page × 8 + i, so the order here fixes the order on screen.
     */
    private static final int[] CELL_IDS = {
            R.id.emo_img_1, R.id.emo_img_2, R.id.emo_img_3, R.id.emo_img_4,
            R.id.emo_img_5, R.id.emo_img_6, R.id.emo_img_7, R.id.emo_img_8 };

    private ImageLoader m_volleyImageLoader = null;
    private OnEmoticonClickListener m_OnEmoticonClickListener;
    private ArrayList<String> m_arrEmoticon;
    LayoutInflater inflater;

    public EmoticonAdapter(Context p_context, ArrayList<String> p_arrEmoticon, OnEmoticonClickListener p_OnEmoticonClickListener) {
        m_volleyImageLoader = ((ApplicationSetting) p_context.getApplicationContext()).getImageLoader();
        m_arrEmoticon = p_arrEmoticon;
        m_OnEmoticonClickListener = p_OnEmoticonClickListener;
        inflater = (LayoutInflater) p_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Rounds up: 17 emoticons give (17 + 7) / 8 = 3 pages, 16 give 2, and an empty list gives
        // none.
        return (m_arrEmoticon.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public boolean isViewFromObject(View p_view, Object p_object) {
        return p_view == p_object;
    }

    @Override
    public Object instantiateItem(ViewGroup p_container, int p_position) {
        View w_page = inflater.inflate(R.layout.item_emoticon, p_container, false);

        for (int i = 0; i < PAGE_SIZE; i++) {
            NetworkImageView imgEmoticon = (NetworkImageView) w_page.findViewById(CELL_IDS[i]);
            int w_index = p_position * PAGE_SIZE + i;
            // On the last page of 17, index 16 fills cell 0 and cells 1 to 7 are hidden; INVISIBLE
            // keeps their space so the grid stays aligned.
            if (w_index >= m_arrEmoticon.size()) {
                imgEmoticon.setVisibility(View.INVISIBLE);
                continue;
            }
            // A final copy per cell, so each listener reports its own URL.
            final String w_url = m_arrEmoticon.get(w_index);
            imgEmoticon.setImageUrl(w_url, m_volleyImageLoader);
            imgEmoticon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_OnEmoticonClickListener.onEmoticonClickView(w_url);
                }
            });
        }

        // The pager needs the page in the container, and the returned view is the key later passed
        // to destroyItem.
        p_container.addView(w_page);
        return w_page;
    }

    @Override
    public void destroyItem(ViewGroup p_container, int p_position, Object p_object) {
        p_container.removeView((View) p_object);
    }

    public interface OnEmoticonClickListener {
        void onEmoticonClickView(String p_EmoticonURL);
    }
}
