// Stands in for the handmark Android-PullToRefresh library's base view: a frame around a list that
// reports a pull from the top (pull down) or the bottom (pull up) and stays refreshing until
// onRefreshComplete(). Both directions are enabled; no header or animation is drawn.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends AbsListView> extends FrameLayout {

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private T m_refreshableView;
    private OnRefreshListener2<T> m_listener;
    private boolean m_bRefreshing = false;
    private int m_nPull = PULL_NONE;
    private float m_fDownY;
    private final int m_nTouchSlop;
    private final float m_fPullDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A pull must travel a fixed 48 dp to refresh, whereas the library measures it against the
        // size of its header.
        m_fPullDistance = 48 * context.getResources().getDisplayMetrics().density;
        // The list takes the XML attributes too (numColumns, divider, ...), as in the library.
        m_refreshableView = createRefreshableView(context, attrs);
        m_refreshableView.setId(android.R.id.list);
        m_refreshableView.setVisibility(View.VISIBLE);
        addView(m_refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return m_refreshableView;
    }

    /**
     * Only OnRefreshListener2 is accepted here; the library also offers an overload taking a
     * single-callback OnRefreshListener.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        m_listener = listener;
    }

    public final void onRefreshComplete() {
        m_bRefreshing = false;
    }

    public final void setEmptyView(View emptyView) {
        if (emptyView.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        m_refreshableView.setEmptyView(emptyView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackPull(ev);
        return m_nPull != PULL_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (m_bRefreshing || m_listener == null) {
            return false;
        }
        trackPull(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float w_fDistance = Math.abs(ev.getY() - m_fDownY);
            int w_nPull = m_nPull;
            m_nPull = PULL_NONE;
            if (w_nPull != PULL_NONE && w_fDistance >= m_fPullDistance) {
                m_bRefreshing = true;
                if (w_nPull == PULL_DOWN) {
                    m_listener.onPullDownToRefresh(this);
                } else {
                    m_listener.onPullUpToRefresh(this);
                }
            }
        }
        return true;
    }

    private void trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_fDownY = ev.getY();
                m_nPull = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_nPull == PULL_NONE && !m_bRefreshing && m_listener != null) {
                    float w_fDy = ev.getY() - m_fDownY;
                    if (w_fDy > m_nTouchSlop && isAtTop()) {
                        m_nPull = PULL_DOWN;
                    } else if (w_fDy < -m_nTouchSlop && isAtBottom()) {
                        m_nPull = PULL_UP;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                m_nPull = PULL_NONE;
                break;
        }
    }

    private boolean isAtTop() {
        T w_list = m_refreshableView;
        if (w_list.getVisibility() != View.VISIBLE || w_list.getChildCount() == 0) {
            return true;
        }
        return w_list.getFirstVisiblePosition() == 0 && w_list.getChildAt(0).getTop() >= w_list.getPaddingTop();
    }

    private boolean isAtBottom() {
        T w_list = m_refreshableView;
        int w_nChildren = w_list.getChildCount();
        if (w_list.getVisibility() != View.VISIBLE || w_nChildren == 0) {
            return true;
        }
        return w_list.getLastVisiblePosition() == w_list.getCount() - 1
                && w_list.getChildAt(w_nChildren - 1).getBottom() <= w_list.getHeight() - w_list.getPaddingBottom();
    }
}
