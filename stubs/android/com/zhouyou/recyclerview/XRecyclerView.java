// Small working replacement for XRecyclerView (com.zhouyou.recyclerview): a RecyclerView that
// reports onLoadMore when scrolled to its last item and onRefresh when pulled down at the top,
// each once until loadMoreComplete / refreshComplete. No header or footer views are shown.
package com.zhouyou.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    /** How far (in dp) a drag down at the top must go to count as a pull. */
    private static final int PULL_DISTANCE_DP = 60;

    private LoadingListener loadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private String loadingText;
    private String noMoreText;
    /** Y of the touch-down when it happened with the list at its top; NaN otherwise. */
    private float pullStartY = Float.NaN;

    public XRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public XRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    checkLoadMore();
                }
            }
        });
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    /** The footer texts while loading and once everything is loaded (kept; no footer is drawn). */
    public void setFootViewText(String loading, String noMore) {
        loadingText = loading;
        noMoreText = noMore;
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** Ends a refresh, so the next pull can start another. */
    public void refreshComplete() {
        refreshing = false;
    }

    /** Ends a load-more, so reaching the end again can start another. */
    public void loadMoreComplete() {
        loadingMore = false;
    }

    /** Starts a refresh as a pull would. */
    public void refresh() {
        if (pullRefreshEnabled && !refreshing && loadingListener != null) {
            refreshing = true;
            loadingListener.onRefresh();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = canScrollVertically(-1) ? Float.NaN : ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                if (!Float.isNaN(pullStartY) && !canScrollVertically(-1)
                        && ev.getY() - pullStartY > pullDistance) {
                    pullStartY = Float.NaN;
                    refresh();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullStartY = Float.NaN;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkLoadMore() {
        if (!loadingMoreEnabled || loadingMore || loadingListener == null) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        Adapter<?> adapter = getAdapter();
        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null) {
            return;
        }
        int itemCount = adapter.getItemCount();
        if (itemCount > 0
                && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == itemCount - 1) {
            loadingMore = true;
            loadingListener.onLoadMore();
        }
    }
}
