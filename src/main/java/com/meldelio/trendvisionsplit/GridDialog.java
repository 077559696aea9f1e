/*
 * Shows a settings menu as a grid of icon-and-label tiles and reports the chosen command back to
 * MainActivity. The Context-only constructor reads the activity's setMode and capability set, then
 * calls initGrid. initGrid picks one item list, builds the adapter rows from it and stores that
 * list in griditem_cur. bindEvent must run after that, because its click handler looks up the
 * tapped position in griditem_cur and sends that entry's command id to onGridClick before
 * dismissing.
 */
package com.meldelio.trendvisionsplit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridDialog extends Dialog {
	private GridView gridview;
	/**
	 * Command ids; those placed in the item lists are what a tap passes to onGridClick.
	 * set_snapcount alone sits in the 0x02xx range.
	 */
	public static final int set_rectime = 0x0101;
	public static final int set_freq = 0x0102;
	public static final int set_wifi = 0x0103;
	public static final int set_formatsd = 0x0104;
	public static final int set_default = 0x0105;
	public static final int set_videocache = 0x0106;
	public static final int set_audiorecord = 0x0107;
	public static final int set_EV = 0x0108;
	public static final int set_channel = 0x0109;
	public static final int set_md = 0x010A;
	public static final int set_defaultap = 0x010B;	
	public static final int set_snapcount = 0x0201;
	private final String TAG = "GridDialog";
	/**
	 * Item list in use once initGrid has run. It is the same object as griditem1 or griditem2, so
	 * its order matches the adapter rows and a click position indexes it directly.
	 */
	public List<int[]> griditem_cur=null;
	/**
	 * Each entry is {drawable id, string resource id, command id}; griditem1 holds nine entries
	 * for mode 1 and griditem2 four for any other mode.
	 */
	private List<int[]> griditem1;
	private List<int[]> griditem1_1;
	private List<int[]> griditem2;
	private List<int[]> griditem2_2;
	/**
	 * Only this constructor sets the content view and calls initGrid; the item lists are filled
	 * first because initGrid reads them.
	 */
	public GridDialog(Context context) {
		super(context);		

		griditem1 = new ArrayList<int[]>();
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_rectimetxt, set_rectime });
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_audiorecord, set_audiorecord});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_md, set_md});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_freq, set_freq});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_formatcard, set_formatsd});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_defaultap, set_defaultap});
		
		griditem1_1 = new ArrayList<int[]>();
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_freq, set_freq});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		griditem2=new ArrayList<int[]>();
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_formatcard, set_formatsd});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		griditem2_2=new ArrayList<int[]>();
		griditem2_2.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		// A context that is not a MainActivity throws ClassCastException here.
		MainActivity sp = (MainActivity) context;
		// The window feature must be requested before setContentView; Android throws an
		// AndroidRuntimeException if content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.grid_dialog);
		this.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams win = this.getWindow().getAttributes();
		this.getWindow().setAttributes(win);
		win.alpha = 1f;
		win.dimAmount = 0.5f;
		// setMode picks the list (1 gives the long one), and m_CapSets decides whether motion
		// detection is offered.
		initGrid(sp.setMode, sp.m_CapSets);
	}

	/**
	 * This constructor and the next one only build the item lists; they set no content view and do
	 * not call initGrid, so gridview and griditem_cur stay null.
	 */
	public GridDialog(Context context, int theme) {
		super(context, theme);
		griditem1 = new ArrayList<int[]>();
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_rectimetxt, set_rectime });
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_audiorecord, set_audiorecord});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_md, set_md});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_freq, set_freq});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_formatcard, set_formatsd});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_defaultap, set_defaultap});
		
		griditem1_1 = new ArrayList<int[]>();
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_freq, set_freq});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		griditem2=new ArrayList<int[]>();
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_formatcard, set_formatsd});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		griditem2_2=new ArrayList<int[]>();
		griditem2_2.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
	}

	public GridDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		griditem1 = new ArrayList<int[]>();
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_rectimetxt, set_rectime });
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_audiorecord, set_audiorecord});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_md, set_md});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_freq, set_freq});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_formatcard, set_formatsd});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		griditem1.add(new int[] { R.drawable.setting1, R.string.set_defaultap, set_defaultap});
		
		griditem1_1 = new ArrayList<int[]>();
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_freq, set_freq});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem1_1.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		griditem2=new ArrayList<int[]>();
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_wifi, set_wifi});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_channel, set_channel});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_formatcard, set_formatsd});
		griditem2.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
		
		griditem2_2=new ArrayList<int[]>();
		griditem2_2.add(new int[] { R.drawable.setting1, R.string.set_default, set_default});
	}
	
	/**
	 * The activity must be a MainActivity, since each click is forwarded to its onGridClick.
	 */
	public void bindEvent(final Activity activity) {
		this.setOwnerActivity(activity);
		final MainActivity sp = (MainActivity) activity;
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				// position indexes griditem_cur, which mirrors the adapter rows, and slot 2 holds
				// the command id; the dialog closes after each forwarded tap.
				sp.onGridClick(griditem_cur.get(position)[2]);
				dismiss();
			}
		});

	}
	
	/**
	 * Example: modeType 1 with MotiondetectCap 0 leaves eight of griditem1's nine entries, with
	 * set_md at index 2 gone, so tapping position 2 sends set_freq (0x0102).
	 */
	private void initGrid(int modeType, MainActivity.CapabilitySets mCap) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		if(modeType==1){
			griditem_cur=griditem1;
			// hide the motion detection entry when the device lacks it
			if(mCap.MotiondetectCap==0){
				int t=0;
				while(t<griditem_cur.size()){
					int[] temCur=griditem_cur.get(t);
					if(temCur!=null&&temCur[2]==set_md)
						griditem_cur.remove(t);
					t++;
				}
			}
			
			// Iterating griditem1 gives the same rows as griditem_cur, since both name one list,
			// and any set_md entry was removed from it above.
			for (int[] item : griditem1) {
				// The row keys image and title must match the from-array passed to the adapter
				// below.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", item[0]);
				map.put("title", getContext().getString(item[1]));
				items.add(map);
			}
		}else{
			griditem_cur=griditem2;
			for (int[] item : griditem2) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", item[0]);
				map.put("title", getContext().getString(item[1]));
				items.add(map);
			}
		}
		// SimpleAdapter pairs from-keys with to-views by position: title goes to item_text, and
		// image goes to item_image as an int drawable id, which it sets as the image resource.
		SimpleAdapter adapter = new SimpleAdapter(this.getContext(), items,
				R.layout.grid_item, new String[] { "title", "image" },
				new int[] { R.id.item_text, R.id.item_image });
		// The grid is looked up in the layout from setContentView, so the content view has to be
		// set before initGrid runs.
		gridview = (GridView) this.findViewById(R.id.mygridview);
		gridview.setAdapter(adapter);
		gridview.setColumnWidth(3);
	}
}
