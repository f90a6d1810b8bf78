/*
 * Shows a home grid of four tiles and opens a different screen for each tapped position through
 * enterNext. After a tap the grid is made non-clickable. A Runnable ticking once a second on the
 * handle Handler then counts the shared timeout field down from 5. handleMessage, called directly
 * via dispatchMessage, makes the grid clickable again once the count reaches 0.
 */
package com.example.churuku;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.melmelia.GridView.Grid_Item;
import com.melmelia.GridView.MyGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class GridActivity extends BaseActivity{

	GridView MyGridView;  
    List<Grid_Item> lists;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid);
		setupView();
	}
	private void setupView(){
		MyGridView = findViewById(R.id.main_grid);  
        lists = new ArrayList<Grid_Item>();  
  
        // The order of these adds sets positions 0 to 3, which the switch in the click listener
        // maps to screens, so reordering them changes what each tile opens.
        lists.add(new Grid_Item(R.drawable.grid3, "发货登记"));  
        lists.add(new Grid_Item(R.drawable.grid4, "售后记录"));  
        lists.add(new Grid_Item(R.drawable.grid5, "我的工作"));  
        lists.add(new Grid_Item(R.drawable.grid6, "关于软件"));  
      
        MyGridAdapter adapter = new MyGridAdapter(this, lists);  
        MyGridView.setAdapter(adapter);  
    	
        MyGridView.setOnItemClickListener(new OnItemClickListener() {
        	@Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) { 
        		MyGridView.setClickable(false);
        		// Trace: the ticks take timeout from 5 down to 0, making the grid clickable on the
        		// fifth tick, about five seconds after the tap; one more tick runs at 0, and the
        		// tick at -1 does not repost.
        		timeout=5;
        		handle.postDelayed(new Runnable() {  
	                @Override  
	                public void run() {  
	                	if(timeout>=0){
	                		handle.postDelayed(this, 1000);  
	                	}
	                	
	                    handle.dispatchMessage(new Message());  
	                }  
	            }, 1000);  
        		switch (position) {  
                case 0:  
                	enterNext(Register1Activity.class);
                    break;  
                case 1:  
                	enterNext(AfterSalesRecordActivity.class);
                    break; 
                case 2:  
                	enterNext(MyWorkActivity.class);
                    break; 
                case 3:  
                	enterNext(AboutActivity.class);
                    break; 
                default:  
                    break;  
                }  
        	}
        });
	}
	/**
	 * Starts at 5 and is set back to 5 on every tap, before that tap's tick chain is posted.
	 */
	private int timeout=5;
	// makes the grid clickable again once the countdown has run out
	private Handler handle=new Handler(){
		public void handleMessage(Message msg) {   
	    	timeout--;
	    	if(timeout<=0){
	    		MyGridView.setClickable(true);
	    	}
	    	super.handleMessage(msg);  
	    }
	};
}
