/*
 * Lists job names built from files in the app's private folders. onCreate gets an ArrayAdapter of
 * strings from createAdapter and installs it. createAdapter opens a PhotoDatabase only to learn
 * its external and internal folders. It then labels each sliders file with marker letters for
 * same-named files in other folders, and finally adds each queue file with a prefix.
 */
package com.dorvator.prohdr;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ListJobs extends ListActivity
{	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		ListAdapter adapter = createAdapter();
	    setListAdapter(adapter);
	}
	
	
	protected ListAdapter createAdapter()
	{
		VGol.e("hdrdev", "wtf");
		ArrayList<String> names = new ArrayList<String>();
		PhotoDatabase photoDb = null;
		
		try
		{
			photoDb = new PhotoDatabase(this).open();
		}
		catch(FileNotFoundException e)
		{
			VGol.e("hdrdev", "error photodb", e);
		}
				
		{
			File [] sliderFiles = getDir("sliders", MODE_PRIVATE).listFiles();
			for(File f:sliderFiles)
			{
				String s = f.getName();
				
				File preview = new File(getDir("previews", MODE_PRIVATE), f.getName());
				if(preview.exists())
					s += " p ";
				
				File sliders = new File(getDir("queue", MODE_PRIVATE), f.getName());
				if(sliders.exists())
					s += " q ";
				
				// Example: a sliders file hdr_00003 that also exists in previews and in
				// externalDir/HDR is labelled "hdr_00003 p  e ".
				File ehdr = new File(new File(photoDb.externalDir, "HDR"), f.getName());
				if(ehdr.exists())
					s += " e ";
				
				File ihdr = new File(new File(photoDb.internalDir, "HDR"), f.getName());
				if(ihdr.exists())
					s += " i\u00a0 ";
				
				names.add(s);
			}
		}
		
		
		{
			// A name in both sliders and queue shows twice: once marked q above and once here.
			File [] queueFiles = getDir("queue", MODE_PRIVATE).listFiles();
			for(File f:queueFiles)
			{
				names.add("queue: " + f.getName());
			}
		}
		
	    
	    ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
	    return adapter;
	} 
}
