/*
 * Adapts a list of Grid_Item entries to the menu grid, one tile per entry with its image resource
 * and title.
 */
package com.melmelia.GridView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.churuku.R;

import java.util.List;

/**
 * 主菜单的适配器，每一格显示图片和标题
 */
public class MyGridAdapter extends BaseAdapter {
    private Context context;
    private List<Grid_Item> lists;

    public MyGridAdapter(Context context, List<Grid_Item> lists) {
        this.context = context;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled convertView is reused as it is. Both image and title are set every time, so a
     * reused tile never keeps the previous entry's content; an item's id is its position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        ((ImageView) view.findViewById(R.id.grid_image)).setImageResource(lists.get(position).imageID);
        ((TextView) view.findViewById(R.id.grid_title)).setText(lists.get(position).Item_title);
        return view;
    }
}
