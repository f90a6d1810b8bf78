package com.melmelia.GridView;

/**
 * Implementers get two separate callbacks; neither takes arguments or returns anything.
 */
public interface OnRefreshListener {
    public void onRefresh();

    public void onLoadMore();
}
