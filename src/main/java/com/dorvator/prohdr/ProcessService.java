/*
 * Runs image jobs one at a time on a background thread: blending a dark and a light exposure,
 * applying slider parameters to a source image, or loading a source into the shared Blender.
 * onStartCommand turns each intent into a job, writes it to a preferences table as a Base64 string
 * of the serialized object, then queues it. The worker thread in run() drains the queue, records
 * each attempt in that table and removes the job once it is done. On creation, reloadJobs()
 * restores the saved jobs and rebuilds further work from marker files in the private "queue"
 * directory. Jobs share lastLoadedImagePath, so a slider job can skip reloading an image the
 * Blender already holds.
 */
package com.dorvator.prohdr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProcessService extends Service implements Runnable {
	/**
	 * Shared by every job; all jobs use it from the single worker thread, so the image one job
	 * leaves in it is still there for the next job.
	 */
	public Blender blender = new Blender();
	public static final String TAG = "tomas";
	public static final String DARK_JPEG = "com_prohdr_intent_dark_jpeg";
	public static final String LIGHT_JPEG = "com_prohdr_intent_light_jpeg";
	public static final String BLEND_JPEG = "com_prohdr_intent_blend_jpeg";
	public static final String SLIDER_JPEG = "com_prohdr_intent_slider_jpeg";
	public static final String PROGRESS_MESSAGE = "com_prohdr_intent_progress_message";
	public static final String SET_THREAD_PRIORITY = "com_prohdr_intent_thread_priority";
	public static final String SOURCE_JPEG = "com_prohdr_intent_source_jpeg";
	/**
	 * Preferences file holding one entry per pending job, keyed by its decimal id, plus the
	 * NUM_JOBS counter that supplies the next id.
	 */
	static final private String JOBS_PREFERENCES = "prohdrjoblist";
	static final private String NUM_JOBS = "num_jobs";
	public static final String COMMUNICATION_PREFERENCES = "COMMUNICATION_PREFERENCES";
	/**
	 * A job whose attempt count has reached this value is dropped by run() without being
	 * processed, so an image that keeps failing is given up after five tries.
	 */
	static private final int MAX_ATTEMPTS = 5;
	public static final String CURRENT_JOB = "CURRENT_JOB";

	public static final String ALIGN_BLEND = "com_prohdr_intent_align_blend";
	public static final String SLIDERS = "com_prohdr_intent_sliders";
	public static final String LOAD_SOURCE = "com_prohdr_intent_load_source";
	
	public static final String CUSTOM_INTENT = "dev_custom_intent_action_TEST";
	public static final String SLIDER_PARAMS = "com_prohdr_intent_slider_params";
	public static final String LIGHT_JPEG_SLIDER_PARAMS = "com_prohdr_intent_light_jpeg_slider_params";
	public static final String DARK_JPEG_SLIDER_PARAMS = "com_prohdr_intent_dark_jpeg_slider_params";
	public static final String SLIDERS_FINISHED = "com_prohdr_intent_sliders_finished";

	static final public int STATUS_RUNNING = 1;
	private Thread mThread;
	/**
	 * Filled by onStartCommand and reloadJobs and drained by the worker thread; the blocking queue
	 * is what lets these threads share it.
	 */
	private BlockingQueue<Job> mJobQueue;
	/**
	 * Path of the image last loaded into the Blender for slider work; null means no usable image
	 * is loaded.
	 */
	private String lastLoadedImagePath= null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Writes the object with Java serialization and wraps the bytes in Base64, so a job can be
	 * stored as a preferences string; deserializeString reverses both steps.
	 */
	public static String serializedString(Serializable theArray)
			throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeObject(theArray);
		o.close();
		b.close();
		return Base64.encodeToString(b.toByteArray(), Base64.DEFAULT);
	}

	static public Serializable deserializeString(String obj)
			throws StreamCorruptedException, IOException,
			ClassNotFoundException {
		byte[] asBytes = Base64.decode(obj, Base64.DEFAULT);
		ByteArrayInputStream b = new ByteArrayInputStream(asBytes);
		ObjectInputStream ois = new ObjectInputStream(b);
		return (Serializable) ois.readObject();
	}

	abstract static class Job implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Preferences key of this job's entry, set by addToJobTable; updateJobTable and
		 * removeFromJobTable rely on it.
		 */
		public String jobStr;
		/**
		 * Incremented by run() before each attempt and written back to the table, so attempts made
		 * before a process restart still count toward MAX_ATTEMPTS.
		 */
		public int numAttempts = 0;

		// execute the job
		public abstract void process(ProcessService s);

		// return true if the result exists
		public abstract boolean resultExists();

		@Override
		public abstract String toString();

		public abstract String getResultName();
	}

	static class BlendJob extends Job {
		BlendJob(String blendJpegFileName, String darkJpegFileName,
				String lightJpegFileName, int numAttempts) {
			blendJpegFn = blendJpegFileName;
			darkJpegFn = darkJpegFileName;
			lightJpegFn = lightJpegFileName;
			this.numAttempts = numAttempts;
			Log.d("CameraActivity", "BlendJob Constructor (Params): " + blendJpegFn + ", " + darkJpegFn + ", " + lightJpegFn);
		}

		/**
		 * Reads the file paths and the two slider parameter arrays from the intent extras; the
		 * other constructor leaves both arrays null.
		 */
		BlendJob(Bundle data) {
			darkJpegFn = data.getString(DARK_JPEG);
			lightJpegFn = data.getString(LIGHT_JPEG);
			blendJpegFn = data.getString(BLEND_JPEG);
			darkJpegParams = data.getFloatArray(DARK_JPEG_SLIDER_PARAMS);
			lightJpegParams = data.getFloatArray(LIGHT_JPEG_SLIDER_PARAMS);
			this.numAttempts = 0;
			Log.d("CameraActivity", "BlendJob Constructor (Bundle): " + blendJpegFn + ", " + darkJpegFn + ", " + lightJpegFn);
		}

		private static final long serialVersionUID = 1L;
		String blendJpegFn;
		String darkJpegFn;
		String lightJpegFn;
		float darkJpegParams[];
		float lightJpegParams[];

		@Override
		public void process(ProcessService s) {
			s.alignBlend(blendJpegFn, darkJpegFn, darkJpegParams, lightJpegFn,
					lightJpegParams);
			// Marks a written blend output as the loaded image, so a following SliderJob whose
			// source is this file does not load it again. After a failed blend nothing counts as
			// loaded, and that SliderJob finds no source to load.
			s.lastLoadedImagePath = resultExists() ? blendJpegFn : null;
		}

		@Override
		public String toString() {
			return "BlendJob:" + darkJpegFn + "," + lightJpegFn + ","
					+ blendJpegFn;
		}

		@Override
		public boolean resultExists() {
			return (new File(blendJpegFn)).exists();
		}

		@Override
		public String getResultName() {
			return (new File(blendJpegFn)).getName();
		}
	}

	static class SliderJob extends Job {
		SliderJob(String sourceJpegFileName, String sliderJpegFileName,
				float[] params, int numAttempts) {
			sourceJpegFn = sourceJpegFileName;
			sliderJpegFn = sliderJpegFileName;
			this.params = params.clone();
			this.numAttempts = numAttempts;
		}

		SliderJob(Bundle data) {
			sourceJpegFn = data.getString(SOURCE_JPEG);
			sliderJpegFn = data.getString(SLIDER_JPEG);
			params = data.getFloatArray(SLIDER_PARAMS).clone();
			this.numAttempts = 0;
		}

		private static final long serialVersionUID = 1L;
		float params[];
		String sourceJpegFn;
		String sliderJpegFn;

		@Override
		public boolean resultExists() {
			return (new File(sliderJpegFn)).exists();
		}

		@Override
		public void process(ProcessService s) {
			// If the source is not already in the Blender, a LoadJob loads it, but only when the
			// file exists. Example: the source is a.jpg and b.jpg was loaded last, so a.jpg is
			// loaded; if a.jpg is missing, the path stays b.jpg and the check below skips
			// sliders().
			if (s.lastLoadedImagePath == null || !s.lastLoadedImagePath.equals(sourceJpegFn))
				(new LoadJob(sourceJpegFn)).process(s);
			if (s.lastLoadedImagePath != null && s.lastLoadedImagePath.equals(sourceJpegFn))
				s.sliders(sliderJpegFn, sourceJpegFn, params);
		}

		@Override
		public String toString() {
			// The parameters are part of the string, so two slider jobs for the same output with
			// different values count as different in reloadJobs' duplicate check.
			StringBuilder sb = new StringBuilder("SliderJob:" + sliderJpegFn);
			for (float f : params) {
				sb.append("_");
				sb.append(f);
			}
			return sb.toString();
		}

		@Override
		public String getResultName() {
			return (new File(sliderJpegFn)).getName();
		}
	}

	static class LoadJob extends Job {
		LoadJob(String sourceFileName) {
			sourceJpeg = sourceFileName;

			numAttempts = 0; 
		}

		LoadJob(Bundle data) {
			sourceJpeg = data.getString(SOURCE_JPEG);
			numAttempts = 0; 
		}

		private static final long serialVersionUID = 1L;
		String sourceJpeg;

		@Override
		public void process(ProcessService parent) {
			boolean e = (new File(sourceJpeg)).exists();
			if (e) {
				parent.blender.loadSliders(this.sourceJpeg);
				parent.lastLoadedImagePath = this.sourceJpeg;
			}
		}

		/**
		 * Returning false means run() never skips a load because of an existing file.
		 */
		@Override
		public boolean resultExists() {
			//always do a load
			return false;
		}

		@Override
		public String toString() {
			return "LoadJob:" + sourceJpeg;
		}

		@Override
		public String getResultName() {
			return (new File(sourceJpeg)).getName();
		}
	}

	/**
	 * Returns null when the intent has no action or an unrecognised one; the caller then queues
	 * nothing.
	 */
	public Job makeJob(Intent intent) {
		Job job = null;
		if (intent.getAction() == null)
			return job;
		String action = intent.getAction();
		if (action.equals(ALIGN_BLEND))
			job = new BlendJob(intent.getExtras());
		else if (action.equals(SLIDERS))
			job = new SliderJob(intent.getExtras());
		else if (action.equals(LOAD_SOURCE))
			job = new LoadJob(intent.getExtras());
		else
			VGol.v(TAG, "received unknown action = " + action);
		return job;
	}

	public void reloadJobs() {
		// Holds toString() of every restored job, so the queue scan below does not queue a blend
		// job or persist a slider job twice.
		Set<String> jobTable = new HashSet<String>();
		SharedPreferences s = getSharedPreferences(JOBS_PREFERENCES,
				Context.MODE_PRIVATE);
		Map<String, ?> jobs = s.getAll();
		// A TreeMap on integer keys replays jobs in the order they were added. Sorting the string
		// keys would put "10" before "2".
		SortedMap<Integer, String> sortedJobs = new TreeMap<Integer, String>();

		for (Map.Entry<String, ?> e : jobs.entrySet())
			if (!e.getKey().equals(NUM_JOBS))
				sortedJobs.put(new Integer(e.getKey()), (String) e.getValue());
		// A job that cannot be deserialized is logged and skipped, while the rest still load.
		for (Map.Entry<Integer, String> entry : sortedJobs.entrySet())
			try {
				Job j = (Job) deserializeString(entry.getValue());
				jobTable.add(j.toString());
				mJobQueue.add(j);
			} catch (Exception ex) {
				VGol.e(TAG, "couldn't deserialize: ", ex);
			}


		
		
		
	      // scan all files in queue dir
        // for each file, initialize photo database with file
        // verify that the dark/light/normal files still exist for this photo (if not, don't process)
        // check the hdr dir to see if the hdr for this photo has been processed
        // for each hdr that hasn't been processed, check for a slider params file, if it exists then reprocess that slider file with that param
        

		PhotoDatabase photoDb;
		try {
			photoDb= new PhotoDatabase( this).open();
		}
		catch (Exception e) {
			VGol.e("errors", "couldn't open photodatabase", e);
			return;
		}
		// Each file in the private "queue" directory names a photo whose HDR output, stored in
		// hdrDir under the same name, may not exist yet; sliders() deletes the marker once that
		// output is written.
		File path = getDir("queue", Context.MODE_PRIVATE);
		
  
		File[] files =  path.listFiles();
		// The try sits inside the loop, so one unreadable marker or missing parameter file does
		// not stop the other files from being scanned.
		for (File fileOriginal: files) { 
		    try {
		    	
		    	VGol.e("queue", fileOriginal.getName());
		        PhotoDatabase.Photo p = new PhotoDatabase. Photo( fileOriginal);
		    	File darkJpegFile = photoDb.getDarkFile(p.prefix);
		        File lightJpegFile = photoDb.getLightFile(p.prefix);
		        File normalJpegFile = photoDb.getNormalFile(p.prefix);
				
		        File blendJpegFile = photoDb.getBlendFile(p.prefix);
		        File sliderJpegFile = new File(photoDb.hdrDir, fileOriginal.getName() );
			    if (!sliderJpegFile.exists()) {
				
				    File paramsFile = new File(getDir("sliders", Context.MODE_PRIVATE), fileOriginal.getName()  );
				 	if (!paramsFile.exists())
				 		VGol.e("errors", "missing parameter file, cannot process.");
					else {
						
						
						// The parameter file holds floats separated by single spaces, for example
						// "0.5 1.2" becomes {0.5f, 1.2f}; text that does not parse throws and that
						// file is skipped.
						String stringParams = HelperFunctions.slurp(new FileInputStream(paramsFile));
						stringParams = stringParams.trim();
						String[] params = stringParams.split(" ");
						
						
						float[] floatParams = new float[params.length];
						for (int index = 0; index < floatParams.length; index++)
						{
							floatParams[index] = Float.parseFloat( params[index] );
							VGol.e(TAG, String.format("Slider Values : %s = %f" , params[index], floatParams[index]  ) );
						}
						
						
						
						// With a normal exposure available, the slider output comes from that file
						// and no blend is needed.
						if (normalJpegFile.exists() ) {
							SliderJob j = new SliderJob(normalJpegFile.getAbsolutePath(), sliderJpegFile.getAbsolutePath(), floatParams, 0);
							// Slider jobs found here are added to the saved table but not to the
							// queue, so they run when reloadJobs next restores the table.
							if (!jobTable.contains(j.toString()))
								addToJobTable(j);
							
						
						}
						else  {
						 
							
						    // Without a normal exposure, the blend must be produced first. The
						    // blend job is queued now unless its output already exists or it was
						    // restored above, and the slider job is saved so it later reads the
						    // blend output.
						    if ( (darkJpegFile.exists() && lightJpegFile.exists()) ) {
						    	BlendJob bj =	new BlendJob(blendJpegFile.getAbsolutePath(), darkJpegFile.getAbsolutePath(), lightJpegFile.getAbsolutePath(), 0);
						    	if (bj.resultExists() || jobTable.contains(bj.toString())) {
									VGol.e("queue", "skipped blend job: " + bj.toString());
									
								} else {
									addToJobTable(bj);
									mJobQueue.add(bj);
									VGol.e("queue", "added blend job: " + bj.toString());
								}
						    	
						    	
						    	SliderJob j = new SliderJob(blendJpegFile.getAbsolutePath(), sliderJpegFile.getAbsolutePath(), floatParams, 0);
								if (!jobTable.contains(j.toString()))
									addToJobTable(j);
								
							}
						    else VGol.e("queue", "can't do anything, sources missing" + p.prefix );
						    
						}
					}
			    }
		    } catch (Exception e) { VGol.e("errors", "something went wrong with queue file" + fileOriginal.getName(), e); }
		}
 
		 
	}

	@Override
	public void onCreate() {
		mJobQueue = new LinkedBlockingQueue<Job>();
		reloadJobs();
		mThread = new Thread(this, "image_bg_process_thread");
		mThread.start();
	}

	/**
	 * Takes the next id from the NUM_JOBS counter, stores it in the job, and then saves the
	 * serialized job under that id. Example: with num_jobs at 3, the job is saved under "3" and
	 * the counter becomes 4. The counter still advances when serialization fails.
	 */
	public void addToJobTable(Job j) {
		SharedPreferences sharedPrefs = getSharedPreferences(JOBS_PREFERENCES,
				MODE_PRIVATE);
		int job_id = sharedPrefs.getInt(NUM_JOBS, 0);
		String job_str = new Integer(job_id).toString();
		if (sharedPrefs.getString(job_str, null) != null) {
			VGol.e(TAG, "ERROR:job id repeat found:" + job_str);
		}

		// Set before serializing, so the saved copy also carries its own key once it is restored.
		j.jobStr = job_str;

		SharedPreferences.Editor editor = sharedPrefs.edit();
		try {
			editor.putString(job_str, serializedString(j));
		} catch (IOException e) {
			VGol.e(TAG, "ERROR: could not serialize job:", e);
		}
		editor.putInt(NUM_JOBS, job_id + 1);
		editor.commit();

	}

	/**
	 * Overwrites the job's existing entry, which is how the incremented attempt count is made to
	 * survive a restart.
	 */
	public void updateJobTable(Job j) {
		Editor e = getSharedPreferences(JOBS_PREFERENCES, MODE_PRIVATE).edit();
		try {
			e.putString(j.jobStr, serializedString(j));
			e.commit();
		} catch (IOException e1) {
			VGol.e("errors", "error serializing job", e1);
		}
	}

	public void removeFromJobTable(Job j) {
		SharedPreferences jobsTable = getSharedPreferences(JOBS_PREFERENCES,
				MODE_PRIVATE);
		Editor editor = jobsTable.edit();
		editor.remove(j.jobStr);
		editor.commit();
	}

	/**
	 * Publishes the file name of the running job's result under CURRENT_JOB in the communication
	 * preferences, or removes the entry when given null.
	 */
	public void setRunningJob(Job j) {
		SharedPreferences communicationPrefs = getSharedPreferences(
				COMMUNICATION_PREFERENCES, MODE_PRIVATE);
		Editor e = communicationPrefs.edit();
		if (j == null)
			e.remove(CURRENT_JOB);
		else
			e.putString(CURRENT_JOB, j.getResultName());
		e.commit();
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				// After 120 seconds with an empty queue, the service stops itself and ends its
				// process.
				Job j = mJobQueue.poll(120, TimeUnit.SECONDS);
				if (j == null) {
					stopSelf();
					Process.killProcess(Process.myPid());
				}
				if (j.resultExists() || j.numAttempts >= MAX_ATTEMPTS) {
					VGol.e(TAG, "RESULT EXISTS JOB");
					continue;
				}
				VGol.e(TAG, "STARTING JOB:" + j.toString());
				// increment the number of attempts
				j.numAttempts++;
				// The attempt is saved before processing, so a crash during process() still counts
				// as an attempt once the jobs are reloaded.
				updateJobTable(j);
				setRunningJob(j);
				j.process(this);
				// The job leaves the persisted table only after process() returns; jobs skipped
				// above, and a blend job whose blend was not written, stay in the table.
				if (!(j instanceof BlendJob) || j.resultExists())
					removeFromJobTable(j);
				setRunningJob(null);
				
				
				VGol.e(TAG, "FINISHED JOB");
				
				Log.d("CameraActivity", "ProcessService: FINISHED JOB " + j.getClass().toString());
				// Once a blend has been written, its source exposures are deleted if the
				// "saveoriginals" setting is false; a missing setting keeps them.
				if (j instanceof BlendJob) {
					SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
					boolean save_originals = settings.getBoolean("saveoriginals", true);
					if (!save_originals && j.resultExists()) {
						Log.d("CameraActivity", "ProcessService: deleting originals");
						deleteOriginals((BlendJob) j);
					}
					else
						Log.d("CameraActivity", "ProcessService: save originals");
				}
			} catch (Exception e) {
				VGol.e(TAG, "interrupted exception in job queue", e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		VGol.v(TAG, "process service received message");
		if (intent == null) {
			return START_NOT_STICKY;
		}
		// Only changes the worker thread's priority, using the "priority" extra and keeping the
		// current priority when the extra is absent; no job is created.
		if (SET_THREAD_PRIORITY.equals(intent.getAction())) {
			mThread.setPriority(intent.getIntExtra("priority",
					mThread.getPriority()));
			return START_REDELIVER_INTENT;
		}
		Job j = makeJob(intent);
		if (j != null) {
			VGol.v(TAG, "Created Job:" + j.toString());
			// The job is saved before it is queued, so it survives the process ending before the
			// job runs.
			addToJobTable(j);
			mJobQueue.add(j);
		}

		// Asks Android to deliver the intent again if the process is killed before the command
		// finishes.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HelperFunctions.logMessage("ProcessService::onDestroy()");
		// Ends the whole process once the service is destroyed.
		Process.killProcess(Process.myPid());
		Log.d("CameraActivity", "ProcessService::onDestroy");
	}

	public void alignBlend(String blendJpegFn, String darkJpegFn,
			float[] darkJpegParams, String lightJpegFn, float[] lightJpegParams) {
		try {
			HelperFunctions.logMessage("ProcessService::alignBlend");
			VGol.e(TAG, "ProcessService::alignBlend");

			byte[] darkText = HelperFunctions.readFile(darkJpegFn);
			byte[] lightText = HelperFunctions.readFile(lightJpegFn);

			if (darkText == null || lightText == null) {
				VGol.e(TAG, "files are null, bailing: ");
				return;
			}

			// Decoding with inJustDecodeBounds reads only the dark image's width and height
			// without building a bitmap; the blend uses that size.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inSampleSize = 1;
			BitmapFactory.decodeByteArray(darkText, 0,
					darkText.length, opts);
			int img_w = opts.outWidth;
			int img_h = opts.outHeight;

			// The dark image goes into Blender slot 1 and the light image into slot 0, each
			// adjusted with its own parameters, and the blend is then saved from slot 0.
			blender.setJpegImage(1, darkText, 0);
			blender.setJpegImage(0, lightText, 0);

			blender.sliderHDR(1, 1, darkJpegParams);
			blender.sliderHDR(0, 0, lightJpegParams);
			blender.skia_blend(img_w, img_h);
			VGol.e(TAG, "blendFileName = " + blendJpegFn);

			blender.saveJpeg(0, blendJpegFn);
			// The blend output is given the dark source's orientation tag and its other EXIF data.
			ExifInterface ei = new ExifInterface(blendJpegFn);
			ExifInterface srcExif = new ExifInterface(darkJpegFn);
			ei.setAttribute(ExifInterface.TAG_ORIENTATION,
					srcExif.getAttribute(ExifInterface.TAG_ORIENTATION));
			HelperFunctions.copyExif(srcExif, ei);
			ei.saveAttributes();

			VGol.e(TAG, "ProcessService::alignBlend::after saveJpeg");

		} catch (Exception e) {
			e.printStackTrace();
			HelperFunctions.logError(e);
			// A blend without its EXIF, or cut short, is not a result; the job is retried.
			new File(blendJpegFn).delete();
		}

	} 

	/**
	 * Works on the image already held by the Blender: the parameters are applied from slot 0 into
	 * slot 1, and slot 1 is written to the output file, so the source must have been loaded first.
	 */
	public void sliders(String sliderJpegFileName, String srcExifJpegFileName,
			float[] params) {
		try {
			VGol.e(TAG, "ProcessService::sliders");
			HelperFunctions.logMessage("ProcessService::sliders: file = "
					+ sliderJpegFileName);
			VGol.v(TAG, "slidering big");

			blender.sliderHDR(0, 1, params);
			VGol.v(TAG, "saving big");
			blender.saveJpeg(1, sliderJpegFileName);

			String paramString = "PROHDR:";
			for (float x : params)
				paramString += String.format("\t%f", x);

			VGol.v(TAG, "JPEG PARAMS = " + paramString);

			// copy exif data from previous image
			ExifInterface ei = new ExifInterface(sliderJpegFileName);
			if (srcExifJpegFileName != null) {
				ExifInterface srcExif = new ExifInterface(srcExifJpegFileName);
				HelperFunctions.copyExif(srcExif, ei);
			}
			ei.saveAttributes(); 
			
			String fileName =  (new File(sliderJpegFileName)).getName() ;
			
			
			// Deleting the queue marker that shares the output's name keeps reloadJobs from
			// rebuilding this work on the next start.
			File path = getDir("queue", Context.MODE_PRIVATE);
		
	  
			File file = new File(path, fileName);
			boolean deleted = file.delete();
			if (!deleted) {
				VGol.e(TAG, "missing queue file! " + fileName);
			} else {
				VGol.e(TAG, "found queue file! " + fileName);
			}

			String[] allFiles = { sliderJpegFileName };
			// Asks the media scanner to index the new file so it appears in other apps.
			MediaScannerConnection.scanFile(this.getApplicationContext(),
					allFiles, null, null);

			VGol.v(TAG, "finished sliders big: " + sliderJpegFileName);
			HelperFunctions.logMessage("ProcessService::sliders::end");
		} catch (Exception e) {
			e.printStackTrace();
			HelperFunctions.logError(e);
		}

	}
	
	public void deleteOriginals(BlendJob job) {
        File blendFile = new File(job.blendJpegFn);

        PhotoDatabase photoDb;
        PhotoDatabase.Photo photo;
        try {
            photoDb = new PhotoDatabase(this).open();
            // Photo is built from the blend file to get the prefix that PhotoDatabase uses to find
            // the matching dark, light and normal files.
            photo = new PhotoDatabase.Photo(blendFile);
        } catch (Exception e) {
            VGol.e("errors", "couldn't open photodatabase", e);
            return;
        }

        File darkJpegFile = photoDb.getDarkFile(photo.prefix);
        File lightJpegFile = photoDb.getLightFile(photo.prefix);
        File normalJpegFile = photoDb.getNormalFile(photo.prefix);

        File[] toDelete = { darkJpegFile, lightJpegFile, normalJpegFile };
        Log.d("CameraActivity", "ProcessService: Delete Originals of (" + blendFile.getName() + "): " +
                darkJpegFile.getName() + "," + normalJpegFile.getName() + ", " + lightJpegFile.getName());
        for (int i = 0; i < toDelete.length; i++) {
            File f = toDelete[i];
            // Only files that exist are deleted, and the result of each delete is logged.
            if (f.exists()) {
                boolean deleted = f.delete();
                Log.d("CameraActivity", "Deletion successful (" + f.getName() + ")? " + deleted);
            }
        }

        // Signal that the filesystem has changed: the media index drops the deleted files
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] {
                darkJpegFile.getPath(), lightJpegFile.getPath(), normalJpegFile.getPath() }, null, null);
    }
	 

}
