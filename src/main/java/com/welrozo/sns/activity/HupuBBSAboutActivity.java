/*
 * Shows the about screen: inflates the about layout, adds the shared navigation bar in its
 * settings-about mode, then fills the version label from the installed package's version name.
 */
package com.welrozo.sns.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;
import com.welrozo.sns.ui.component.HupuSNSNavigationBar;

public class HupuBBSAboutActivity extends BaseActivity {
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// set navigationbar for this activity

		((LinearLayout) findViewById(R.id.navigationbar)).addView(HupuSNSNavigationBar
				.getInstance().getNavigationBar(this,
						"关于", HupuSNSNavigationBar.SETTINGS_ABOUT));
		
		// If the package lookup throws, the trace is printed and the version label keeps whatever
		// text the layout gave it.
		try {
			((TextView) findViewById(R.id.app_version)).setText(getVersionName()
				+ " " + "(Android)");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		// Flags of 0 request no optional sections, which is enough because only versionName is
		// read.
		PackageInfo packInfo = packageManager.getPackageInfo(
				getPackageName(), 0);
		return packInfo.versionName;
	}
	
}
