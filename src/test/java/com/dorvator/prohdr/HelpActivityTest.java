/*
 * Checks the help screen against the app's own assets. The list must hold 6 topics, one for each
 * section of android_help.html split on five bars. Each topic, clicked in turn, must start
 * HelpViewActivity, and that activity, built from the started intent, must take the row's text as
 * its title and load the header asset followed by that section into its WebView.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help: each topic opens its own page, the shared header followed by that topic's section. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	static String asset(String name) throws Exception {
		return HelperFunctions.slurp(RuntimeEnvironment.getApplication().getAssets().open(name));
	}

	@Test
	public void eachTopicShowsHeaderAndItsOwnSection() throws Exception {
		String header = asset("android_section.html");
		// Each bar is escaped because a bare | means "or" in a regular expression.
		String[] sections = asset("android_help.html").split("\\|\\|\\|\\|\\|");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		int topics = help.getListView().getCount();
		assertEquals(6, topics);
		assertEquals(topics, sections.length);

		for (int i = 0; i < topics; i++) {
			help.getListView().performItemClick(null, i, i);
			// The click's handler runs from the main looper, so the queue is drained before the
			// started intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent in = shadowOf(help).getNextStartedActivity();
			assertEquals(HelpViewActivity.class.getName(), in.getComponent().getClassName());

			HelpViewActivity page = Robolectric.buildActivity(HelpViewActivity.class, in).setup().get();
			assertEquals(help.getListView().getItemAtPosition(i), page.getTitle().toString());
			WebView web = (WebView) page.findViewById(R.id.webview);
			assertEquals(header + sections[i], shadowOf(web).getLastLoadDataWithBaseURL().data);
		}
	}
}
