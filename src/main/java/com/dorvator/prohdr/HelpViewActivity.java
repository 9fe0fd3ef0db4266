/*
 * Shows one section of the bundled help page in a WebView with JavaScript off, titled from the
 * intent. The help asset is split on a run of five pipe characters, and the intent's index,
 * defaulting to 0, picks a piece, which is prefixed with the section asset before loading.
 */
package com.dorvator.prohdr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class HelpViewActivity extends Activity {
	
	public static final String HELP_INTENT = "com.dorvator.prohdr.help_id";
	public static final String HELP_TITLE = "com.dorvator.prohdr.help_title";
	WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		setTitle(getIntent().getStringExtra(HELP_TITLE));
		
		try {
			InputStream is = getAssets().open("android_help.html");
			String help = HelperFunctions.slurp(is);
			// Each pipe is escaped so the regex matches it literally; the index from the intent
			// must be below the number of pieces or the lookup throws.
			String[] helps = help.split("\\|\\|\\|\\|\\|");
			
			mWebView = (WebView)findViewById(R.id.webview);
			mWebView.getSettings().setJavaScriptEnabled(false);
			
			int id = getIntent().getIntExtra(HELP_INTENT, 0);
			
			String header = HelperFunctions.slurp(getAssets().open("android_section.html"));
			mWebView.loadDataWithBaseURL("fake://not/needed", header + helps[id], "text/html", "utf-8", "");
		} catch (IOException e) {
			VGol.e("hdrlog", "help", e);
		}

	}
}
