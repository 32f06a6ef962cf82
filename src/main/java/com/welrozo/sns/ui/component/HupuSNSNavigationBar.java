/*
 * Builds the title bar shown at the top of a screen: it inflates the navigationbar layout, sets
 * the title, and configures the right-hand button and the back button from a screen code passed by
 * the caller. The same code decides both how the button looks and what a later click does, because
 * the click listener captures it and switches on it again. getInstance hands out one shared
 * object, but that object holds no fields, so every call produces an independent view.
 */
package com.welrozo.sns.ui.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.activity.HupuBBSSettingsActivity;
import com.welrozo.sns.data.model.HupuBBSLoginInfo;
import com.umeng.analytics.MobclickAgent;

public class HupuSNSNavigationBar
{
	/**
	 * Screen codes for getNavigationBar; each one selects the right-hand button's label,
	 * visibility and click action.
	 */
	public static final int MAIN_SCREEN = 1000;
	
	public static final int FORUMS_SCREEN = 1001;
	
	public static final int POSTS_SCREEN = 1002;
	
	public static final int POST_SCREEN = 1003;
	
	public static final int SETTINGS_SCREEN = 1004;
	
	public static final int SETTINGS_LOGIN = 1005;
	
	public static final int SETTINGS_ABOUT = 1006;
	
	/**
	 * Created on the first getInstance call; since the object has no fields, all behavior comes
	 * from the arguments of getNavigationBar.
	 */
	private static HupuSNSNavigationBar hupuSNSNavigationBar = null;
	
	private HupuSNSNavigationBar()
	{
	
	}
	
	public static HupuSNSNavigationBar getInstance()
	{
		if(null == hupuSNSNavigationBar)
		{
			hupuSNSNavigationBar = new HupuSNSNavigationBar();
		}
		return hupuSNSNavigationBar;
	}

	public View getNavigationBar(final Activity activity,String title,final int screenStatus)
	{
		LayoutInflater mInflater = LayoutInflater.from(activity);
	
		// Inflated without a parent, so the caller has to add the returned view to its own layout.
		View navigationBar = mInflater.inflate(R.layout.navigationbar, null);
		
		Button button = (Button)navigationBar.findViewById(R.id.settings);
		
		switch(screenStatus)
		{
			// On the main screen the button keeps its layout defaults, and a click opens the
			// settings screen.
			case HupuSNSNavigationBar.MAIN_SCREEN:

				break;
			case HupuSNSNavigationBar.FORUMS_SCREEN:

				button.setVisibility(View.GONE);
				break;
			// The button is only relabelled here; no listeners are attached below for this code,
			// so clicks on it do nothing.
			case HupuSNSNavigationBar.POSTS_SCREEN:

				button.setText(R.string.store);
                
				break;
			case HupuSNSNavigationBar.POST_SCREEN:

				button.setVisibility(View.VISIBLE);
				button.setText(R.string.recommend);
				break;
			// On both settings codes, registration is offered only if the user is not logged in at
			// the moment the bar is built; logging in later does not update it.
			case HupuSNSNavigationBar.SETTINGS_SCREEN:
				if(!HupuBBSLoginInfo.getInstance().isLogin())
				{
				   button.setVisibility(View.VISIBLE);
				   button.setText(R.string.regist);
				}
				else
				{
				   button.setVisibility(View.GONE);
				}
				break;
			case HupuSNSNavigationBar.SETTINGS_LOGIN:
				if(!HupuBBSLoginInfo.getInstance().isLogin())
				{
				   button.setVisibility(View.VISIBLE);
				   button.setText(R.string.regist);
				}
				else
				{
				   button.setVisibility(View.GONE);
				} 
				break;
			case HupuSNSNavigationBar.SETTINGS_ABOUT:

				button.setVisibility(View.GONE);
				break;
			default:
				
				break;
		}
		
		// The touch listener swaps pressed and normal backgrounds, and returning false lets the
		// click listener still receive the gesture.
		if(screenStatus != HupuSNSNavigationBar.POSTS_SCREEN)
		{
			button.setOnTouchListener(new View.OnTouchListener() {
				
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							v.setBackgroundResource(R.drawable.hupu_button_1);
						}
						else if(event.getAction() == MotionEvent.ACTION_UP)
						{
							v.setBackgroundResource(R.drawable.hupu_button_0);
						}
						return false;
					}
			});

	        button.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) 
					{
						// FORUMS_SCREEN shares the branch that opens settings even though its
						// button is hidden above; POST_SCREEN and SETTINGS_ABOUT have no branch,
						// so their clicks do nothing.
						switch(screenStatus)
						{
							// The registration branches record an analytics event and then send
							// the page address to whichever app handles ACTION_VIEW.
							case HupuSNSNavigationBar.SETTINGS_SCREEN:
									//在浏览器中打开注册页面
									MobclickAgent.onEvent(activity, "register");
								    Uri uri = Uri.parse("http://passport.example/m/register?from=snsAndroid&fromtype=mobile");
								    Intent webIntent= new Intent(Intent.ACTION_VIEW, uri);
								    activity.startActivity(webIntent);
									break;
							case HupuSNSNavigationBar.MAIN_SCREEN:
							case HupuSNSNavigationBar.FORUMS_SCREEN:
									
								    Intent intent = new Intent();
							        intent.setClass(activity, HupuBBSSettingsActivity.class);
							        activity.startActivity(intent);
									
									break;
							case HupuSNSNavigationBar.SETTINGS_LOGIN:
									//在浏览器中打开注册页面
									MobclickAgent.onEvent(activity, "register");
								    Uri  uri1 = Uri.parse("http://passport.example/m/register?from=snsAndroid&fromtype=mobile");
								    Intent webIntent1= new Intent(Intent.ACTION_VIEW, uri1);
								    activity.startActivity(webIntent1);
									break;
						}
					}
			});
		}
		
		TextView textView = (TextView)navigationBar.findViewById(R.id.navigation_title);
		
		textView.setText(title);
		
		Button goBack = (Button)navigationBar.findViewById(R.id.go_back);
		
		// The back button is hidden only on the main screen; everywhere else it finishes the
		// hosting activity.
		if(screenStatus == HupuSNSNavigationBar.MAIN_SCREEN)
		{  
			goBack.setVisibility(View.GONE);
		}
		else
		{
			goBack.setOnTouchListener(new View.OnTouchListener() 
			{
				
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.hupu_back_1);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.hupu_back_0);
					}
					return false;
				}
            });
			goBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					activity.finish();
				}
			});
		}
		
		return navigationBar;
	}
}
