/*
 * Callback interface with separate hooks for refreshing and for loading more.
 */
package com.melmelia.GridView;

public interface OnRefreshListener {
    public void onRefresh();

    public void onLoadMore();
}
