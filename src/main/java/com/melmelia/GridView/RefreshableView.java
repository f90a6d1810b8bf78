/*
 * A ListView with a non-selectable footer. It calls onRefresh on a long downward drag from the
 * top, and onLoadMore when scrolling stops with the footer in view. Two flags allow one call of
 * each until onRefreshFinish clears them.
 */
package com.melmelia.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.example.churuku.R;

/**
 * 下拉刷新、滑到底部加载更多的列表；底部视图含 R.id.footertext
 */
public class RefreshableView extends ListView implements AbsListView.OnScrollListener {
    private static final int PULL_DISTANCE = 100;// 下拉多少像素算作刷新

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addFooterView(inflate(context, R.layout.refresh_footer, null), null, false);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    // 刷新或加载完成后，才可再次刷新或加载
    public void onRefreshFinish() {
        refreshing = false;
        loading = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the y distance from down to up counts. Going from 10 to 400 gives 390, above 100,
        // and refreshes if the first row is visible; going from 10 to 50 gives 40 and does
        // nothing. The listener must be set first.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && !refreshing && getFirstVisiblePosition() == 0
                && ev.getY() - downY > PULL_DISTANCE) {
            refreshing = true;
            listener.onRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer holds the last position, so this fires only once the footer is visible and
        // scrolling has stopped.
        if (scrollState == SCROLL_STATE_IDLE && !loading && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            listener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
