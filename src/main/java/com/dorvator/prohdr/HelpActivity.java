package com.dorvator.prohdr;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

public class HelpActivity extends ListActivity {
	
	/**
	 * A topic's place in this list is passed on as the help section index. The order must match
	 * the section order in the help asset.
	 */
	private String[] mStrings = { "What does \"HDR\" mean?", 
			"How do I make an HDR?",
			"Pro HDR Tips",
			"Adjusting Settings",
			"Pro HDR Examples",
			"Contact us" };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Help");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,  mStrings));
		
		getListView().setTextFilterEnabled(true);		
	}
		
	@Override
	 protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The title comes from the clicked row and is shown on the help page.
        String s = (String) getListView().getItemAtPosition(position);
        VGol.v("hdrlog", String.format("clicked on %d for %s", position, s));
        
        Intent in = new Intent(this, HelpViewActivity.class);
        // The topic's place in mStrings, not its row in a filtered list, selects which split
        // section HelpViewActivity displays.
        in.putExtra(HelpViewActivity.HELP_INTENT, Arrays.asList(mStrings).indexOf(s));
        in.putExtra(HelpViewActivity.HELP_TITLE, s);
        startActivity(in);
	}
	
}
