/*
 * Shows a list of HDR image files from one directory, merged with previews of jobs still waiting
 * in the app's private queue, sorted newest name first, with share, delete and edit actions on
 * each row. updateList builds the list and installs a new adapter. The adapter's getView serves
 * thumbnails from mCache, or else queues a GetThumbnailTask on the shared priority queue tasks.
 * One of two loader threads decodes the bitmap, then posts the task back through mHandler so the
 * cache and the row's ImageView are updated on the UI thread. A MultiFileObserver on the HDR and
 * queue directories reposts updateList when files land or move. The observer and loader threads
 * start in onCreate and stop in onDestroy.
 */
package com.dorvator.prohdr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * An activity that is also registered as a shared-preference listener, between onCreate/onResume
 * and onPause, although its callback only logs.
 */
public class ListFiles extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Opened in onCreate; its originalsDir and hdrDir locate the sources and the output folder for
     * the edit screen.
     */
    private PhotoDatabase photoDb;

    /**
     * Keyed by file name, not list position, so thumbnails survive list rebuilds. An entry may
     * hold mLoadingBitmap as a placeholder meaning "load already queued", which stops getView from
     * queuing the same file twice. It is read and written only on the UI thread, in getView and
     * GetThumbnailTask.run.
     */
    Hashtable<String, Bitmap> mCache = new Hashtable<String, Bitmap>(20);
    HashSet<String> mScheduledDelete = new HashSet<String>();

    /**
     * Latest list returned by updateList; reassigned in onCreate and on every file event that
     * triggers a refresh.
     */
    List<File> mFiles;
    private MultiFileObserver mFileObserver;
    /**
     * Both threads take from the same queue, so at most two decodes run at once.
     */
    private Thread[] mLoaders = new Thread[2];
    /**
     * Created in onCreate, so posted Runnables run on the thread that created the activity; used
     * for decoded thumbnails and file-event refreshes.
     */
    public Handler mHandler;

    /**
     * Taken from the "directory" extra of the launching Intent; mOrigDir is derived from it.
     */
    private String mHdrDir;
    private String mOrigDir;

    /**
     * Rebuilds the file list from disk and returns it sorted by name, descending; when
     * updateadapter is true it also replaces the list adapter, which rebinds every visible row. It
     * refreshes runningImageName as well, and getView compares each row against that value to mark
     * the job being processed.
     */
    public List<File> updateList(boolean updateadapter) {
        HashMap<String, File> uniqueFiles = new HashMap<String, File>();

        SharedPreferences prefs = getSharedPreferences(
                "COMMUNICATION_PREFERENCES", MODE_PRIVATE);
        // Read on every rebuild so row status matches the current job; with no stored job the
        // default "" matches no file name of any length.
        runningImageName = prefs.getString(
                "CURRENT_JOB", "");

        // look for images
        File directory;
        // The fixed path is used only when no directory was passed in.
        if (mHdrDir != null) {
            directory = new File(mHdrDir);
        } else {
            directory = new File("/sdcard/Pictures/hdr");
        }
        if (directory.isDirectory()) {
            // Files ending ".t" are skipped. Entries are keyed by name, so a later put with the
            // same name replaces this one.
            for (File f : directory.listFiles()) {
                if (!f.toString().endsWith(".t")) {
                    uniqueFiles.put(f.getName(), f);
                }
            }
        }

        // look for things in the queue
        HashSet<String> queueFiles = new HashSet<String>();
        // Only names are kept; a queued job is recognised by a file of the same name in the
        // previews directory.
        for (File f : getDir("queue", MODE_PRIVATE).listFiles()) {
            queueFiles.add(f.getName());
        }
        
        // show previews of the files still in the queue
        for (File f : getDir("previews", MODE_PRIVATE).listFiles()) {
            // A queued job's preview replaces the HDR-directory file of the same name. For
            // example, if "a.jpg" is in both places and still queued, the list holds the preview.
            if(queueFiles.contains(f.getName()))
                uniqueFiles.put(f.getName(), f);
        }

        // let 'em all be in one big list
        ArrayList<File> files = new ArrayList<File>();
        for (File f : uniqueFiles.values()) {
            // Missing or zero-length files are left out. For a name no longer queued, any leftover
            // preview of that name is deleted here.
            if (f.exists() && f.length() > 0) {
                files.add(f); // we do show all saved files
                if (!queueFiles.contains(f.getName())) {
                    if(new File(getDir("previews", MODE_PRIVATE), f.getName()).delete())
                        VGol.e("hdrdev", "deleted a preview!:"+f.getName());
                }
            }
        }

        // Descending order by name: "b.jpg" sorts before "a.jpg", so position 0 holds the greatest
        // name.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                return -object1.getName().compareTo(object2.getName());
            }
        });

        // A fresh adapter is built each time; thumbnails are not lost, because mCache is keyed by
        // name and outlives the adapter.
        if (updateadapter) {
            setListAdapter(new MyArrayAdapter(this, R.layout.file_row,
                    R.id.file_name, files));
        }
        return files;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHdrDir = getIntent().getStringExtra("directory");
        // Drops the last three characters and appends "Originals", e.g. "/x/HDR" becomes
        // "/x/Originals". The extra must be present and at least three characters long.
        mOrigDir = mHdrDir.substring(0, mHdrDir.length() - "HDR".length()) + "Originals";
        mHandler = new Handler();

        try {
            photoDb = new PhotoDatabase(this).open();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "Please put in an SD card", Toast.LENGTH_LONG).show();
            finish();
        }

        mFiles = updateList(true);
        // Watches the HDR directory and the private queue directory together, so both finished
        // images and queue changes refresh the list.
        mFileObserver = new MultiFileObserver(new String[] { mHdrDir,
                getDir("queue", MODE_PRIVATE).getAbsolutePath() }, FileObserver.DELETE
                | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.MOVED_FROM) {
            public void onEvent(final int event, final String path) {
                if (event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO
                        || event == FileObserver.MOVED_FROM) {
                    // The observer delivers events on its own thread; posting moves updateList,
                    // which touches the adapter, onto the handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            VGol.v("hdrdev", String.format("onEvent: %d %s", event, path));
                            mFiles = updateList(true);
                        }
                    });
                }
            }
        };

        mFileObserver.startWatching();

        // thumbnail loader threads, interrupted in onDestroy
        for (int i = 0; i < mLoaders.length; i++) {
            mLoaders[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // take blocks until a task is queued. The decode runs on this thread, and only
                    // the view update is posted to the UI thread. The loop ends only when take
                    // throws InterruptedException, after onDestroy interrupts the thread.
                    while (true) {
                        try {
                            GetThumbnailTask g = tasks.take();
                            g.doBackground();
                            mHandler.post(g);
                        } catch (InterruptedException e) {
                            VGol.v("hdrdev", e.toString());
                            return;
                        }
                    }
                }
            });
            mLoaders[i].start();
        }

        // Registered here and again in onResume, and unregistered in onPause.
        SharedPreferences communication = getSharedPreferences(
                "COMMUNICATION_PREFERENCES", MODE_PRIVATE);
        communication.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // keep a small copy of the newest image as "last_image.jpg"
        try {
            // Item 0 is the greatest name because of the descending sort. Any failure here,
            // including an empty list, is caught and logged below, so pausing is never blocked.
            File f = (File) getListView().getItemAtPosition(0);
            String name = f.getName();
            File previewFile = new File(getDir("previews", MODE_PRIVATE), name);
            // An existing preview is copied as is; otherwise the file is decoded downsampled
            // towards 128 by 128 and written as a JPEG at quality 90.
            if (previewFile.exists()) {
                File lastImageFile = getFileStreamPath("last_image.jpg");
                HelperFunctions.copyFile(previewFile, lastImageFile);
            } else {
                // Its own options: the loader threads may be decoding with theirs.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = HelperFunctions.bitmapSampleSize(f, 128, 128);
                Bitmap temp = HelperFunctions.loadBitmap(f, opts);
                OutputStream lastImage = openFileOutput("last_image.jpg", MODE_PRIVATE);
                temp.compress(Bitmap.CompressFormat.JPEG, 90, lastImage);
                lastImage.close();
            }
        } catch (Exception e) {
            VGol.e("hdrdev", "couldn't save last image", e);
        }
        SharedPreferences communication = getSharedPreferences(
                "COMMUNICATION_PREFERENCES", MODE_PRIVATE);
        communication.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The folder watch and the thumbnail loaders end with the screen.
        mFileObserver.stopWatching();
        for (Thread t : mLoaders)
            t.interrupt();
    }

    /**
     * Asks ProcessService, through an Intent with a custom action and a "foreground" boolean
     * extra, to change its thread priority.
     */
    public void setProcessServiceForeground(boolean foreground) {
        Intent intent = new Intent(this, ProcessService.class);
        intent.setAction("com_prohdr_intent_thread_priority");
        intent.putExtra("foreground", foreground);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences communication = getSharedPreferences(
                "COMMUNICATION_PREFERENCES", MODE_PRIVATE);
        communication.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Shared by all tasks; each new task takes the next value, so later tasks carry larger
     * numbers.
     */
    static int counter = 0;

    /**
     * Carries one thumbnail request: the row holder, the position that holder showed when the
     * request was made, and the file. doBackground runs on a loader thread, and run runs on the UI
     * thread after being posted.
     */
    public class GetThumbnailTask implements Runnable, Comparable<GetThumbnailTask>{
        MyArrayAdapter.ViewHolder mHolder;
        int mPos;
        File mFile;

        Bitmap result;
        /**
         * Used by compareTo to give the newest request the highest priority.
         */
        int priority = counter++;
        
        @Override
        public void run() {
            if (result != null) {
                // With 30 or more cached entries the result is not stored, and this name's
                // placeholder is dropped, so the next getView for it queues a fresh load.
                if (mCache.size() < 30) {
                    mCache.put(mFile.getName(), result);
                } else {
                    mCache.remove(mFile.getName());
                }
                // Rows are recycled, so the holder may now show another item. For example, a
                // holder bound at position 3 may show position 12 after a scroll; the result for 3
                // is cached but not drawn.
                if (mHolder.position == mPos) {
                    mHolder.imageView.setImageBitmap(result);
                    mHolder.imageView.setVisibility(View.VISIBLE);
                }
            } else {
                // Removing the placeholder after a failed decode lets the next getView retry.
                mCache.remove(mFile.getName());
            }
        }

        public void doBackground() {
            try {
                // Each decode has its own options, as the two loader threads decode at once.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four, which halves thumbnail memory.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                File previewFile = new File(getDir("previews", MODE_PRIVATE), mFile.getName());
                // A preview with the same name is decoded in preference to the file itself.
                File f = previewFile.exists()?previewFile:mFile;
                opts.inSampleSize = HelperFunctions.bitmapSampleSize(f, 128, 128);
                result = HelperFunctions.loadBitmap(f, opts);
            } catch (Exception e) {
                result = null;               
            }
        }
        GetThumbnailTask(MyArrayAdapter.ViewHolder holder, int pos, File file) {
            mHolder = holder;
            mPos = pos;
            mFile = file;   
        }
        @Override
        public int compareTo(GetThumbnailTask another) {
            // PriorityBlockingQueue hands out the smallest element first, and this order makes
            // larger numbers smallest. For tasks 5 and 9, 9.compareTo(5) = 5 - 9 = -4, so task 9,
            // the most recent row bound, is decoded first.
            return another.priority-priority;
        }
    }

    /**
     * Binds each file to a row showing a thumbnail, a status text and share, delete and edit
     * buttons, depending on whether the HDR result exists yet.
     */
    class MyArrayAdapter extends ArrayAdapter<File> {

        private LayoutInflater mInflater;
        public Bitmap mLoadingBitmap;

        public MyArrayAdapter(Context context, int resource,
                int textViewResourceId, List<File> objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The app icon, decoded once per adapter and stored in mCache as the "loading"
            // placeholder.
            mLoadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }

        public MyArrayAdapter(Context context, int resource,
                int textViewResourceId, File[] objects) {
            super(context, resource, textViewResourceId, objects);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLoadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }

        /**
         * Deletes the preview and HDR-directory files of that name, and the matching originals if
         * asked. It then removes the item from the adapter and broadcasts ACTION_MEDIA_MOUNTED for
         * the external storage root.
         */
        public void deleteHdrNow(File f, boolean deleteOriginals) {
            String name = f.getName();
            File hdrFile = new File(mHdrDir, name);
            File previewFile = new File(getDir("previews", MODE_PRIVATE), name);
            VGol.e("hdrdev", "Delete: "+hdrFile.getAbsolutePath());
            VGol.e("hdrdev", "Delete: "+previewFile.getAbsolutePath());
            previewFile.delete();
            hdrFile.delete();

            if (deleteOriginals) {
                Vector<String> originalFilenames = getExistingOriginalFilenames(name);
                for (String s : originalFilenames) {
                    File file = new File(mOrigDir, s);
                    if (file.delete())
                        Log.d("CameraActivity", "Deleting Original file " + s);
                    else
                        Log.d("CameraActivity", "Orig file does not exist: " + s);
                }
            }

            remove(f);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

        /**
         * Builds candidate names from the text up to and including the last underscore. For
         * example, "IMG_12_3.jpg" gives "IMG_12_normal.jpg", "IMG_12_dark.jpg" and so on; a name
         * with no underscore gives "normal.jpg" and the rest. Only candidates that exist in
         * mOrigDir are returned.
         */
        private Vector<String> getExistingOriginalFilenames(String hdrFilename) {
            Vector<String> originalFilenames = new Vector<String>();
            String[] suffixes = {"normal.jpg", "dark.jpg", "light.jpg", "blend.jpg"};
            int pos = hdrFilename.lastIndexOf("_") + 1;
            String rootName = hdrFilename.substring(0,pos);
            for (String s:suffixes) {
                String filename = rootName + s;
                File file = new File(mOrigDir, filename);
                if (file.exists())
                    originalFilenames.add(filename);
            }
            return originalFilenames;
        }

        private boolean originalFilesExist(String hdrFilename) {
            // True when at least one of the four candidate originals exists.
            return !getExistingOriginalFilenames(hdrFilename).isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views and click handlers are created only for a new row. The handlers read
            // holder.position when clicked, so a recycled row acts on the item it currently shows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.file_row, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.file_name);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.file_thumbnail);
                holder.shareButton = (ImageButton) convertView
                        .findViewById(R.id.share);
                holder.deleteButton = (ImageButton) convertView
                        .findViewById(R.id.delete);
                holder.editButton = (ImageButton) convertView
                        .findViewById(R.id.edit);
                holder.shareButton.setOnClickListener(new ShareClickHandler(
                        holder));
                holder.deleteButton.setOnClickListener(new DeleteClickHandler(
                        holder));
                holder.editButton.setOnClickListener(new EditClickHandler(
                        holder));

                holder.view = convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.position = position;
            File f = getItem(position);
            // Directories get a stock icon and never queue a thumbnail task.
            if (f.isDirectory()) {
                holder.imageView
                        .setImageResource(android.R.drawable.gallery_thumb);
            } else {
                Bitmap b = mCache.get(f.getName());
                if (b != null) {
                    holder.imageView.setImageBitmap(b);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // The placeholder goes in before the task is offered, so a rebind of the same
                    // name before decoding finishes does not queue a duplicate.
                    mCache.put(f.getName(), mLoadingBitmap);
                    holder.imageView.setVisibility(View.INVISIBLE);
                    tasks.offer(new GetThumbnailTask(holder, position, f));
                }
            }


            // Status rule: complete if the HDR directory holds a file of this name, processing if
            // the name equals runningImageName, otherwise waiting.
            File hdrFile = new File(mHdrDir, f.getName());
            if (hdrFile.exists()) {
                holder.setComplete();
            } else if (f.getName().equals(runningImageName)){
                holder.setProcessing();
            } else {
                holder.setQueued();
            }

            // A new listener per bind captures this bind's position.
            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

        /**
         * Holds one row's views and the list position it is currently bound to; getView updates
         * position on every bind.
         */
        public class ViewHolder {
            public TextView textView;
            public ImageView imageView;
            public ImageButton shareButton;
            public ImageButton deleteButton;
            public ImageButton editButton;
            public View view;
            public int position;

            void setDeleted() {
                textView.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.GONE);
                view.setBackgroundColor(0xFFFF0000);
            }

            /**
             * Processing and queued rows differ only in their text; both hide all three buttons.
             */
            void setProcessing(){
                textView.setText("processing...");
                textView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                view.setBackgroundColor(0);
            }

            void setQueued(){
                textView.setText("waiting...");
                textView.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                view.setBackgroundColor(0);
            }
            
            void setComplete() {
                textView.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                view.setBackgroundColor(0);
            }

            String getName() {
                return getFile().getName();
            }

            File getFile() {
                return getItem(position);
            }

            /**
             * Offers a three-way choice when any original exists, otherwise a simple delete. Each
             * button reads getItem(position) when it is pressed, not when the dialog is built.
             */
            public void delete() {
                final File hdrFile = getItem(position);
                boolean originalsExist = originalFilesExist(hdrFile.getName());
                AlertDialog.Builder builder = new AlertDialog.Builder(ListFiles.this);
                if (originalsExist) {
                    builder.setMessage("Do you want to delete the HDR and its original files?")
                        .setCancelable(true)
                        .setPositiveButton("Delete Both", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteHdrNow(getItem(position), true);
                            }
                        })
                        .setNeutralButton("Delete HDR only", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteHdrNow(getItem(position), false);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                } else {
                    builder.setMessage("Do you want to delete the HDR file?")
                        .setCancelable(true)
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteHdrNow(getItem(position), false);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                }
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

        class DeleteClickHandler implements View.OnClickListener {
            ViewHolder mHolder;

            DeleteClickHandler(ViewHolder holder) {
                mHolder = holder;
            }

            public void onClick(View v) {
                mHolder.delete();
            }
        }

        class EditClickHandler implements View.OnClickListener {
            ViewHolder mHolder;

            EditClickHandler(ViewHolder holder) {
                mHolder = holder;
            }

            @Override
            public void onClick(View v) {
                File f = mHolder.getFile();
                PhotoDatabase.Photo p;
                try {
                    p = new PhotoDatabase.Photo(mHolder.getFile());
                    // A variation of -1, like any exception while parsing the file, means the file
                    // can't be edited.
                    if (p.variation == -1) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    Toast.makeText(ListFiles.this, "Cannot edit this picture",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                VGol.e("hdrdev", "Picked new prefix: " + p.prefix);

                // Source lookup order: "<prefix>_blend.jpg" in originalsDir, then the same name in
                // app-private files, then "<prefix>_normal.jpg" in originalsDir, and finally the
                // clicked file itself, with a warning toast.
                File sourceImage = new File(photoDb.originalsDir, p.prefix.concat("_blend.jpg"));
                if (!sourceImage.exists()) {
                    sourceImage = getFileStreamPath(p.prefix.concat("_blend.jpg"));
                }
                if (!sourceImage.exists()) {
                    sourceImage = new File(photoDb.originalsDir, p.prefix.concat("_normal").concat(".jpg"));
                }
                if (!sourceImage.exists()) {
                    sourceImage = f;
                    Toast t = Toast.makeText(ListFiles.this, "Source image not found, editing variation", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    t.show();
                }

                Intent in = new Intent(ListFiles.this, SliderPhotoActivity.class);
                in.putExtra("com.dorvator.prohdr.sourceImageFn", sourceImage.getAbsolutePath());
                in.putExtra("com.dorvator.prohdr.saveImagePath", photoDb.hdrDir.getAbsolutePath());
                in.putExtra("com.dorvator.prohdr.saveImagePrefix", p.prefix);
                // The variation is passed on incremented by one.
                in.putExtra("com.dorvator.prohdr.sourceImageFnVariation", p.variation + 1);

                // Seven defaults, with 255 last. Tokens from the saved sliders file overwrite them
                // in order, e.g. "1.5 2" gives {1.5,2,0,0,0,0,255}. A bad token or an eighth value
                // throws into the catch, and values already parsed stay in place.
                float[] params={0,0,0,0,0,0,255};
                try {
                    File paramsFile = new File(getDir("sliders", MODE_PRIVATE), f.getName());
                    if (paramsFile.exists()) {
                        String[] paramStrs = HelperFunctions.slurp(new FileInputStream(paramsFile)).trim().split(" ");
                        for (int i = 0; i < paramStrs.length; i++) {
                            params[i] = Float
                                    .parseFloat(paramStrs[i]);
                            VGol.e("hdrdev",
                                    String.format("Slider Values : %s = %f",
                                            paramStrs[i],
                                            params[i]));
                        }
                    }
                } catch (Exception e1) {
                    VGol.e("hdrdev","Failed to read slider values", e1);
                }
                
                in.putExtra("com.dorvator.prohdr.sourceImageSliderParams", params);

                // Request code 2 is matched in onActivityResult to refresh the list after editing.
                startActivityForResult(in, 2);
            }
        }

        class ShareClickHandler implements View.OnClickListener {
            ViewHolder mHolder;

            ShareClickHandler(ViewHolder holder) {
                mHolder = holder;
            }

            /**
             * Shares the HDR-directory file with the row's name as an image/jpeg stream through a
             * chooser; a toast is shown if no app can receive it.
             */
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                VGol.v("hdrdev", String.format("position = %d", mHolder.position));
                File f = MyArrayAdapter.this.getItem(mHolder.position);

                String name = f.getName();
                File previewFile = new File(getDir("previews", MODE_PRIVATE), name);
                File hdrFile = new File(mHdrDir, name);

                if (hdrFile != null) {
                    intent.putExtra(Intent.EXTRA_STREAM,
                            HelperFunctions.getImageUri(hdrFile));
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            "Photo taken with Pro HDR Camera");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            "This photo was taken with Pro HDR Camera for Android");
                    try {
                        startActivity(Intent.createChooser(intent,
                                "share image"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(ListFiles.this, "No way to share image", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * Directories open a nested ListFiles. Names ending ".txt" or ".htm" open with a generic
     * viewer by MIME type. Everything else goes to ImageViewActivity, using the HDR-directory file
     * when it exists and the listed file, such as a queue preview, when it does not.
     */
    private void processListItemClick(int pos) {
        Log.d("CameraActivity","ListFiles: OnListItemClick "+pos);
        File clickedFile = (File) getListView().getItemAtPosition(pos);
        if (clickedFile.isDirectory()) {
            Intent i = new Intent(this, ListFiles.class);
            i.putExtra("directory", clickedFile.toString());
            startActivity(i);
        } else { // clicked on a jpg or something
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (clickedFile.getName().endsWith(".txt")) {
                intent.setDataAndType(HelperFunctions.getImageUri(clickedFile),
                        "text/plain");			
            } else if (clickedFile.getName().endsWith(".htm")) {
                intent.setDataAndType(HelperFunctions.getImageUri(clickedFile),
                        "text/html");	
            } else {
                intent.setClass(this, ImageViewActivity.class);
                intent.putExtra("com.dorvator.prohdr.image_title", clickedFile.getName());
                File f = new File(mHdrDir, clickedFile.getName());
                Log.d("CameraActivity","ListFiles: OnListItemClick is ImageFile?"+pos);
                if(f.exists()) {
                	intent.setDataAndType(HelperFunctions.getImageUri(f), "image/jpeg");
                } else {
                	intent.setDataAndType(HelperFunctions.getImageUri(clickedFile), "image/jpeg");
                }
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit screen uses request code 2.
        if (requestCode == 2) {
            updateList(true);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
    	processListItemClick(pos);
    }

    /**
     * Row views get this in getView with the position they were bound to, so taps on a row reach
     * processListItemClick just as list clicks do.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mPos;
        public OnItemClickListener(int pos) {
            mPos = pos;
        }
        @Override
        public void onClick(View v) {
            processListItemClick(mPos);
        }
    }

    private String runningImageName;
    private String runningSubTask;

    /**
     * Only logs the key; the list is not refreshed from here.
     */
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {

        VGol.e("hdrdev", "received change update: " + key);
    }

    /**
     * Shared between getView on the UI thread, which offers tasks, and the two loader threads,
     * which take them. The queue is unbounded and ordered by GetThumbnailTask.compareTo.
     */
    PriorityBlockingQueue<GetThumbnailTask> tasks = new PriorityBlockingQueue<GetThumbnailTask>();

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for every id, so the activity builds no managed dialogs.
		return null;
	}
    
	private static final int DIALOG_DELETE_FILES = 0;

}
