/*
 * Wraps android.util.Log behind a static switch. Each method writes to logcat only when OUTPUT is
 * true, and through LogToFile appends the message to LOGFILE under the same switch. With OUTPUT
 * false, as initialized, every call does nothing. The i and w variants log at verbose level,
 * except i with a Throwable, which logs at error level.
 */
package com.dorvator.prohdr;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class VGol {

	
	private static boolean  OUTPUT=false;
	private static String LOGFILE="/sdcard/Pictures/java_log.txt";
	/**
	 * Opens, appends and closes the file on each call. The file receives only the message,
	 * prefixed with >> and ended with a newline, never the tag. Write failures are logged instead
	 * of thrown.
	 */
	public static void LogToFile(String str){
		
		if(!OUTPUT || LOGFILE==null) return;
		try{
			FileWriter f = new FileWriter(LOGFILE, true);
			f.write(">>"+str+"\n");
			f.close();
		}catch(IOException e1){
			Log.e("varun","error writing to file:"+e1);
		}
	}
	
	public static void e(String tag, String msg){
		if(OUTPUT){
			Log.e(tag,msg);
		}
		LogToFile(msg);	
		
	}
	public static void v(String tag, String msg){
		if(OUTPUT){
			Log.v(tag,msg);
		}
		LogToFile(msg);
	}
	public static void i(String tag, String msg){
		if(OUTPUT){
			Log.v(tag,msg);
		}
		LogToFile(msg);
	}	
	public static void w(String tag, String msg){
		if(OUTPUT){
			Log.v(tag,msg);
		}
		LogToFile(msg);
	}	
	

	public static void e(String tag, String msg,Throwable t){
		if(OUTPUT){
			Log.e(tag,msg,t);
		}		
		LogToFile(msg+":"+t);
	}
	public static void v(String tag, String msg,Throwable t){
		if(OUTPUT){
			Log.v(tag,msg,t);
		}
		LogToFile(msg+":"+t);
	}
	public static void i(String tag, String msg,Throwable t){
		if(OUTPUT){
			Log.e(tag,msg,t);
		}
		LogToFile(msg+":"+t);
	}	
	public static void w(String tag, String msg,Throwable t){
		if(OUTPUT){
			Log.v(tag,msg,t);
		}
		LogToFile(msg+":"+t);
	}	

		
	
}
