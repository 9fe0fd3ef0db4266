/*
 * Watches several paths through one callback. The constructor wraps each path in a FileObserver
 * with the shared mask, forwarding its events to the abstract onEvent. startWatching and
 * stopWatching apply to every wrapped observer.
 */
package com.dorvator.prohdr;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiFileObserver
{
	List<FileObserver> observers = new ArrayList<FileObserver>(); 
	
	MultiFileObserver(String[] paths, int mask) 
	{
		for(String s: paths)
			observers.add(new FileObserver(s, mask) 
				{
					@Override
					public void onEvent(int event, String path) 
					{
						MultiFileObserver.this.onEvent(event, path);
					}
				});
    }
	
    public void startWatching() 
    {
    	for(FileObserver f: observers)
    		f.startWatching();
    }
    
    public void stopWatching() 
    {
    	for(FileObserver f: observers)
    		f.stopWatching();
    }
    
	public abstract void onEvent(int event, String s);
}
