package com.dorvator.prohdr;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks a folder under external storage. Starts at the extra "starting file path" (relative to
 * external storage); answers RESULT_OK with the extra "directory", the chosen folder's path
 * relative to external storage. Back leaves the default RESULT_CANCELED.
 * Rows: choose this folder, ".." (not at the top), then the folders inside the current one.
 */
public class DirectoryChooserActivity extends ListActivity
{
	public static final String EXTRA_START = "starting file path";
	public static final String EXTRA_DIRECTORY = "directory";

	private String mPath = "";
	private ArrayList<String> mFolders = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String start = getIntent().getStringExtra(EXTRA_START);
		if(start != null)
			mPath = start;
		show();
	}

	private void show()
	{
		mFolders.clear();
		File[] files = new File(Environment.getExternalStorageDirectory(), mPath).listFiles();
		if(files != null)
			for(File f : files)
				if(f.isDirectory())
					mFolders.add(f.getName());
		Collections.sort(mFolders);
		ArrayList<String> rows = new ArrayList<String>();
		rows.add("Choose /" + mPath);
		if(mPath.length() > 0)
			rows.add("..");
		rows.addAll(mFolders);
		setTitle("/" + mPath);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if(position == 0)
		{
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_DIRECTORY, mPath));
			finish();
			return;
		}
		if(mPath.length() > 0)
		{
			if(position == 1)
			{
				int slash = mPath.lastIndexOf('/');
				mPath = slash < 0 ? "" : mPath.substring(0, slash);
				show();
				return;
			}
			position--;
		}
		String name = mFolders.get(position - 1);
		mPath = mPath.length() > 0 ? mPath + "/" + name : name;
		show();
	}
}
