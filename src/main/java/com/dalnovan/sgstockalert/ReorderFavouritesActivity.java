package com.dalnovan.sgstockalert;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each favourite as a draggable TextView and swaps two entries when one is dropped on
 * another. The view id always equals the entry's index in favList, and the touch code depends on
 * that.
 */
public class ReorderFavouritesActivity extends Activity {

	List<Favourite> favList;
	RelativeLayout layout;
	int rowH = 70;
	static int LIMIT = 16;
	boolean isDirty = false;
	int dispH, dispW, StatusBarHeight;
	View contentView;
	Drawable bkgdNormal, bkgdSelected, bkgdHover;
	  	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The "arraylist" extra is a list whose first element is the favourites list itself.
		favList = (List<Favourite>) ((ArrayList)intent.getSerializableExtra("arraylist")).get(0);
		setContentView(R.layout.reorder_favourite_layout);
		
		isDirty = false;
		
		contentView = getWindow().findViewById(Window.ID_ANDROID_CONTENT); // Left and top position of the content view.
		
		
		Rect rect = new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible frame gives the status bar height. Touch handling subtracts it to
		// turn raw screen y into layout y. The frame is not laid out yet here, so each touch reads
		// it again.
		StatusBarHeight = rect.top;
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("Re-arrange your watchlist");
		actionBar.setSubtitle("Drag and drop accordingly");
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//Determine screen size
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		dispH = metrics.heightPixels; 
		dispW = metrics.widthPixels;
		
		bkgdNormal = getResources().getDrawable(R.drawable.drag_bkgd);
		bkgdSelected = getResources().getDrawable(R.drawable.drag_selected);
		bkgdHover = getResources().getDrawable(R.drawable.drag_hover);
		
		// RelativeLayout to hold the dynamically created TextViews
		layout = (RelativeLayout) findViewById(R.id.canvas);
		
		// Index i becomes both the display order and the view id, so findViewById(i) later returns
		// the view for favList.get(i).
		int i = 0;
	    for(Favourite fav : favList) {
	    	fav.setDisplayorder(i);
	    	
	    	//Initialize textview
	    	TextView tv = new TextView(this);
	    	tv.setId(i);
	    	tv.setTextSize(16);
			tv.setBackgroundDrawable(bkgdNormal);
			tv.setTextColor(Color.BLACK);	
			tv.setOnTouchListener(new MyTouchListener()); //set touch listener

		    //place the text views at equal intervals
		    LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); //(width,height);
	    	// Up to 16 favourites use one full-width column. More than that use two half-width
	    	// columns of 10 rows. For example, index 13 goes in the right column with top margin
	    	// 70 * 3 = 210.
	    	if (favList.size() <= LIMIT) {
			    params.leftMargin = 1;
			    params.topMargin = rowH * i;
			    params.width = dispW;
			    params.height = rowH-2;
			    // dispH shrinks to the list height, for example 12 * 70 = 840, so a drag is
			    // clamped to the last row rather than the screen bottom.
			    dispH = favList.size() * rowH;
			    tv.setText((i+1) + ":" + fav.getName());
	    	}
	    	else {
			    //Assume screen displays max 10 rows, and 2 columns
	    		if (i<10) {
				    params.leftMargin = 1;
				    params.topMargin = rowH * i;
	    		}
	    		else {
	    			params.leftMargin = dispW/2;
	    			params.topMargin = rowH * (i-10);
	    		}
			    params.width = dispW/2;
			    params.height = rowH-2;
			    // Names are cut to 14 characters to fit a half-width cell.
			    tv.setText((i+1) + ":" + (fav.getName().length() > 14 ? fav.getName().substring(0,14) : fav.getName() ));
	    	}
			tv.setLayoutParams(params);
			layout.addView(tv); //display the view in the layout
			
	    	i++;
	    }   	
	}
	
	/**
	 * Places every view from the current list order and resets its background. Setting isDirty
	 * here makes leaving the screen save the order.
	 */
	private void refreshLayout() {
		int i = 0;
	    for(Favourite fav : favList) {
	    	TextView tv = (TextView) findViewById(i);
		    LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); //(width,height);
	    	if (favList.size() <= LIMIT) {
			    params.leftMargin = 1;
			    params.topMargin = rowH * i;
			    params.width = dispW;
			    params.height = rowH-2;
			    dispH = favList.size() * rowH;
			    tv.setText((i+1) + ":" + fav.getName());
	    	}
	    	else {
			    //Assume screen displays max 10 rows, and 2 columns
	    		if (i<10) {
				    params.leftMargin = 1;
				    params.topMargin = rowH * i;
	    		}
	    		else {
	    			params.leftMargin = dispW/2;
	    			params.topMargin = rowH * (i-10);
	    		}
			    params.width = dispW/2;
			    params.height = rowH-2;
			    tv.setText((i+1) + ":" + (fav.getName().length() > 14 ? fav.getName().substring(0,14) : fav.getName() ));
	    	}
			tv.setLayoutParams(params);
			tv.setBackgroundDrawable(bkgdNormal);
	    	i++;
	    }
	    
		isDirty = true;
		
	}	
	
	   @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
		  getMenuInflater().inflate(R.menu.reorder_favourite_menu, menu);
	      return true;
	   }
	
	
	/**
	 * Nothing is written unless a drop has happened. The broadcast tells listeners to reload the
	 * list.
	 */
	private void updateDisplayOrder() {
		if (isDirty) {
			DBHandler db = new DBHandler(getBaseContext());
		    db.updateDisplayorder(favList);
		    Intent intent = new Intent("com.dalnovan.sgstockalert.UPDATE_LIST");            
		    this.sendBroadcast(intent);	
		}
			
	}
	
	
	
	//Handle action button events  
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      //Handle actionbar back button event
	      case android.R.id.home:
	          // The home button leaves without saving. Done and Back both save.
	          finish();
	          break;
	      case R.id.itemDone:
	    	  updateDisplayOrder();
		      finish();	          
			  break;
	      }
		  return true;
	    } 
	      
	
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		if (key == KeyEvent.KEYCODE_BACK) {
			updateDisplayOrder();
		    finish();           
			return true;
		}
		return super.onKeyDown(key, event);
	}		
		
	/**
	 * Each TextView gets its own listener, so these fields belong to a single view. destId starts
	 * each gesture at the touched row, so a tap without a drag swaps nothing.
	 */
	private final class MyTouchListener implements OnTouchListener {
		TextView prevTv, destTv, srcTv;
		int srcId, destId;
		int row, col;
		Favourite srcFav, destFav;
	    @Override
	    public boolean onTouch(View view, MotionEvent event) {

	    	int curX, curY;
	    	TextView tempTv;
	    	
	    	RelativeLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: 
	            	Rect frame = new Rect();
	            	view.getWindowVisibleDisplayFrame(frame);
	            	StatusBarHeight = frame.top;
	            	//Get the coord of the touch, offset topbar title
		    		curX = (int) event.getRawX() - contentView.getLeft();
		    		// Raw coordinates are screen-relative, so the content view offset and the
		    		// status bar are removed.
		    		curY = (int) event.getRawY() - contentView.getTop() - StatusBarHeight; 
		    		if (curY <= 0) curY = 0; //Check y-axis limit
		    		// Clamping keeps row within the shown rows. With dispH 840, y is capped at
		    		// 770, which gives row 10 at most, the 11th row.
		    		if (curY > dispH-rowH) curY = dispH-rowH; //Check y-axis limit
	    			row = curY / rowH;
	            	
	    			col = 0;
	    			if (favList.size() <= LIMIT) {
	    				srcId = col * LIMIT + row;
	    			}
	    			else {		    
		    			if ((curX >= dispW/2)) col = 1; //Check col position
		    			// Right column, row 3 gives id 13, matching the layout in onCreate.
		    			srcId = col * 10 + row; //Compute src id position
	    			}
	    			
	    			
	    			destId = srcId;
	    			prevTv = (TextView) view;
		    			
	            	view.setBackgroundDrawable(bkgdSelected);
	            	break;  
	            	
	            case MotionEvent.ACTION_UP:
	            	view.setBackgroundDrawable(bkgdNormal);
	            	
		    		//Check if src and dest ids are within range of allowable positions, if so, swap the positions
		    		if (destId < favList.size() && srcId < favList.size()) {
		    			srcTv = (TextView) findViewById(srcId);
		    			destTv = (TextView) findViewById(destId);
		    			srcFav = favList.get(srcId);
		    			destFav = favList.get(destId);
		    			
		    			//Swap display order
		    			srcFav.setDisplayorder(destId);
		    			destFav.setDisplayorder(srcId);
		    			
		    			//Swap items in list
		    			favList.set(srcId, destFav);
		    			favList.set(destId, srcFav);

		    			// Swapping ids keeps the id-equals-index rule after the list swap.
		    			srcTv.setId(destId);
		    			destTv.setId(srcId);
		    		}
	            	// This runs even without a swap, so the dragged view snaps back to its slot.
	            	refreshLayout(); //Refresh the UI
	            	break;
	            	
	            case MotionEvent.ACTION_MOVE:
		    		curX = (int) event.getRawX() - contentView.getLeft(); 
		    		curY = (int) event.getRawY() - contentView.getTop() - StatusBarHeight; 
		    		if (curY <= 0) curY = 0; //Check y-axis limit
		    		if (curY > dispH-rowH) curY = dispH-rowH; //Check y-axis limit
		    		view.bringToFront();
	    			row = curY / rowH;
	    			
	            	
	            	col = 0;
	    			if (favList.size() <= LIMIT) {
		            	params.leftMargin = 1; //Do not allow horizontal move
	            		destId = col * LIMIT + row;
	    			}
	    			else {
		    			if ((curX >= dispW/2)) col = 1; //Check x-axis
		    			if (col == 0 && row > 9) row = 9; // the left column holds rows 0 to 9
		            	// In two-column mode the view follows the finger horizontally, shifted 100
		            	// px left.
		            	params.leftMargin = curX - 100; //Allow horizontal move
		            	destId = col * 10 + row; // Calculate destination position
	    			}
	            	params.topMargin = curY; //Allow vertical move
	            	
	    			view.setBackgroundDrawable(bkgdSelected);	            	

	    			if (destId < favList.size()) {
	    			  	tempTv= (TextView) findViewById(destId);
		    			//Highlight the cell currently hovered over
		    			if (tempTv != null) { 
		    				// Backgrounds are repainted only when the hovered cell changes.
		    				if (tempTv != prevTv) {
				    			tempTv.setBackgroundDrawable(bkgdHover);
				    			prevTv.setBackgroundDrawable(bkgdNormal);
				    			prevTv = tempTv;
		    				}
		    			}	    				
	    			}  	            	
	            	
		            view.setLayoutParams(params);
		    		break;
	            default:
	                break;
	        }
	        return true;	       
	    }
	} 
	
}
