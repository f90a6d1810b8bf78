/*
 * Plain data holder that pairs an image id with a title for one grid entry.
 */
package com.melmelia.GridView;

public class Grid_Item {

    //gridview的控件，一个ImageView和一个Textview
    public int imageID;
    public String Item_title;

    public Grid_Item(int imageID, String item_title) {
        this.imageID = imageID;
        Item_title = item_title;
    }

}
