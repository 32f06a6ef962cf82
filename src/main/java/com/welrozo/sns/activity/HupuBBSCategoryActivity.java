/*
 * Shows the forums of one category, whose id and title arrive as "post_cid" and "name" intent
 * extras. Rows come first from HupuDatabaseHelper for the current uid. A worker thread fetches
 * from the network when the cache is empty or more than six hours old, saves the result, reads it
 * back from the database, and posts code 101 so the handler binds or refreshes the list on the UI
 * thread.
 */
package com.welrozo.sns.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.base.Constant;
import com.welrozo.sns.base.Settings;
import com.welrozo.sns.data.delegate.ForumAdapter;
import com.welrozo.sns.data.handler.HupuDatabaseHelper;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;
import com.welrozo.sns.utilities.HupuHttpConnection;
import com.welrozo.sns.utilities.PreferenceStore;

import java.util.ArrayList;

public class HupuBBSCategoryActivity extends BaseActivity{

	private HupuDatabaseHelper databaseHelper;
	private ListView forumList;
	private LinearLayout navigationBar;
	
	private String cid;
	private String cname;
	
	private ArrayList<HupuBBSForum> hupuBBSForums;
	private ForumAdapter forumAdapter;
	
	/**
	 * False until the first 101 message; it marks whether forumAdapter exists yet.
	 */
	private boolean isActive = false;
	
	private String forums_update_time = "forums_update_time";
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The first delivery creates the adapter and later ones only swap its data, so the
			// list keeps its adapter across refreshes.
			case 101:
				if (!isActive) {
					isActive = true;
					forumAdapter = new ForumAdapter(HupuBBSCategoryActivity.this, hupuBBSForums);
					forumList.setAdapter(forumAdapter);
				}else {
					forumAdapter.setHupuBBSForums(hupuBBSForums);
					forumAdapter.notifyDataSetChanged();
				}
				dismissShowConnect();
				break;
			case Constant.SHOW_TOAST_NET_INFO:
				showToast(PreferenceStore.getInstance(HupuBBSCategoryActivity.this).getHintInfo("net_hint_info", ""));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_list);
		
		cid = getIntent().getStringExtra("post_cid");
		cname = getIntent().getStringExtra("name");
		navigationBar = (LinearLayout) findViewById(R.id.navigationbar);
		navigationBar.addView(HupuSNSNavigationBar.getInstance().getNavigationBar(HupuBBSCategoryActivity.this,cname,HupuSNSNavigationBar.FORUMS_SCREEN));
		
		forumList = (ListView) findViewById(R.id.forumslist);
		forumList.setDivider(null);
		forumList.setDividerHeight(0);
		databaseHelper = HupuDatabaseHelper.getInstance(HupuBBSCategoryActivity.this);
		// Appends the category id to the key, for example cid "12" gives "forums_update_time12",
		// so each category's freshness is tracked apart.
		forums_update_time += cid;
		hupuBBSForums = databaseHelper.queryAllForumById(cid, HupuBBSLoginInfo.getInstance().getUid());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Posting to the list view defers the check until after onStart returns, on the UI thread.
		forumList.post(new Runnable(){
			@Override
			public void run() {
				if (hupuBBSForums.size() == 0){
					showConnectStatus(HupuBBSCategoryActivity.this, getWindow().getDecorView().findViewById(android.R.id.content),navigationBar);
					startThreadToUpdateList();
				}else{
					//离上次更新时间大于6小时需要更新
					updateScreen();
					long spaceTime = settings.getRefreshSpaceTime(HupuBBSCategoryActivity.this, forums_update_time);
					// Zero or more than 21600000 ms (six hours) triggers a background refresh. The
					// cached rows are already shown by the updateScreen call above.
					if (spaceTime == 0 || spaceTime > 21600000L) {
						startThreadToUpdateList();
					}
				}
			}
		});
	}
	
	private void updateScreen(){
		// An empty list posts nothing, so an empty fetch leaves whatever rows were already
		// displayed.
		if (hupuBBSForums.size() != 0) {
			Message msg = new Message();
			msg.what = 101;
			handler.sendMessage(msg);
		}
	}
	
	private void startThreadToUpdateList(){
		new Thread(){
			public void run() {
				hupuBBSForums = HupuHttpConnection.getInstance().getForums
				(HupuBBSCategoryActivity.this, Settings.getInstance().getApiHostPath(HupuBBSCategoryActivity.this, "apiHostPath", "www.google.com") + 
					"getboards?fid="+cid, cid, "0", handler);
				settings.setUpdateTime(HupuBBSCategoryActivity.this, forums_update_time);
				
				// Only a non-empty result is saved. The list is then re-read from the database for
				// this cid and uid, so the screen shows the stored rows, not the raw network list.
				if (hupuBBSForums.size() != 0){
					databaseHelper.saveForum(hupuBBSForums, HupuBBSLoginInfo.getInstance().getUid());
					hupuBBSForums = databaseHelper.queryAllForumById(cid, HupuBBSLoginInfo.getInstance().getUid());
				}
				updateScreen();
				dismissShowConnect();
			}
		}.start();
	}
}
