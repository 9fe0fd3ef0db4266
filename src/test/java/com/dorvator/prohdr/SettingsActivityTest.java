/*
 * Tests the settings screen against a Robolectric camera and real shared preferences. Each test
 * first runs SettingsActivity.initializeSettings with chosen picture sizes, the way the camera
 * screen would, then builds the activity. Checkbox and radio clicks are expected to write to
 * SettingsActivity.PREFS_NAME, and only 4:3 picture sizes are offered. The save-folder flow runs
 * the DirectoryChooserActivity it launches and feeds that activity's result back, then checks the
 * stored path and the folders PhotoDatabase creates there.
 */
package com.dorvator.prohdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Context app;
	private SharedPreferences prefs;
	private File storage;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(SettingsActivity.PREFS_NAME, 0);
		// Mounts external storage and returns its root, under which the chooser and PhotoDatabase
		// tests build folders.
		storage = Host.mountStorage();
	}

	/** The camera's parameters with these picture sizes, e.g. "2048x1536,1920x1080". */
	private Camera.Parameters params(String sizes) {
		Camera.Parameters p = Camera.open().getParameters();
		// Overriding "picture-size-values" sets what the parameters report as supported picture
		// sizes.
		p.set("picture-size-values", sizes);
		return p;
	}

	/** As the camera screen does on resume, then the menu's Settings. */
	private SettingsActivity open() {
		// Of these four sizes, three are 4:3: 2048x1536, 640x480 and 1280x960; 1920x1080 is 16:9.
		SettingsActivity.initializeSettings(app, params("2048x1536,1920x1080,640x480,1280x960"));
		return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
				.setup().get();
	}

	@Test
	public void checkBoxesShowStoredOrDefaultAndStoreClicks() {
		// Two boxes get stored values that differ from the others' defaults, so the test covers
		// both stored and default state.
		prefs.edit().putBoolean("autosliders", false).putBoolean("secondfocus", true).commit();
		SettingsActivity a = open();
		int[] ids = { R.id.autosliders, R.id.autosave, R.id.firstfocus, R.id.secondfocus, R.id.shutter,
				R.id.saveoriginals };
		String[] keys = { "autosliders", "autosavehdr", "firstfocus", "secondfocus", "shutter", "saveoriginals" };
		// The expected checked state of each box, read from the stored value where there is one
		// and from the default otherwise.
		boolean[] shown = { false, true, true, true, false, true };
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = (CheckBox) a.findViewById(ids[i]);
			assertEquals(keys[i], shown[i], box.isChecked());
			box.performClick();
			// The default passed here is the old state, so the assertion holds only if the click
			// stored the flipped value.
			assertEquals(keys[i], !shown[i], prefs.getBoolean(keys[i], shown[i]));
		}
	}

	@Test
	public void sizeListShowsFourThirdSizesAndClickSetsPictureSize() {
		SettingsActivity a = open();
		RadioGroup rg = (RadioGroup) a.findViewById(R.id.sizeRadioGroup);
		// Only the three 4:3 sizes are listed, in the camera's order, and 1920x1080 is dropped.
		assertEquals(3, rg.getChildCount());
		// The megapixel figure has one decimal: 2048 x 1536 = 3,145,728 pixels, shown as 3.1; 640
		// x 480 gives 0.3 and 1280 x 960 gives 1.2.
		assertEquals("3.1 MP : 2048 x 1536", ((RadioButton) rg.getChildAt(0)).getText().toString());
		assertEquals("0.3 MP : 640 x 480", ((RadioButton) rg.getChildAt(1)).getText().toString());
		assertEquals("1.2 MP : 1280 x 960", ((RadioButton) rg.getChildAt(2)).getText().toString());
		// With nothing stored the widest size was chosen and is the checked one.
		assertEquals("2048 1536", prefs.getString("curSize", null));
		assertTrue(((RadioButton) rg.getChildAt(0)).isChecked());

		rg.getChildAt(2).performClick();
		assertEquals("1280 960", prefs.getString("curSize", null));
		Camera.Parameters p = params("2048x1536,1280x960");
		// Running initialize again on fresh parameters applies the stored size to the camera.
		SettingsActivity.initializeSettings(app, p);
		assertEquals(1280, p.getPictureSize().width);
		assertEquals(960, p.getPictureSize().height);

		// Reopened, the stored size is the checked one.
		rg = (RadioGroup) open().findViewById(R.id.sizeRadioGroup);
		assertTrue(((RadioButton) rg.getChildAt(2)).isChecked());
	}

	@Test
	public void cameraWithoutFourThirdSizesKeepsItsOwnSizeAndListsNone() {
		// Both sizes are 16:9, so there is nothing to list and the camera's own size has to stay.
		Camera.Parameters p = params("1920x1080,1280x720");
		p.setPictureSize(1280, 720);
		SettingsActivity.initializeSettings(app, p);
		SettingsActivity.initializeCameraSettings(app, p, false);
		assertEquals(1280, p.getPictureSize().width);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
				.setup().get();
		assertEquals(0, ((RadioGroup) a.findViewById(R.id.sizeRadioGroup)).getChildCount());
	}

	@Test
	public void exposureRadioButtonStoresItsMode() {
		SettingsActivity a = open();
		// With nothing stored, the second button, mode 1, is checked.
		assertTrue(((RadioButton) a.findViewById(R.id.exposureRadioButton1)).isChecked());
		a.findViewById(R.id.exposureRadioButton2).performClick();
		assertEquals(2, prefs.getInt("exposuremode", -1));
		a.findViewById(R.id.exposureRadioButton0).performClick();
		assertEquals(0, prefs.getInt("exposuremode", -1));
		// A fresh activity reads the stored mode back.
		assertTrue(((RadioButton) open().findViewById(R.id.exposureRadioButton0)).isChecked());
	}

	/** Clicks the save-folder button and returns the chooser it started. */
	private ShadowActivity.IntentForResult clickFolder(SettingsActivity a, String startsAt) {
		a.findViewById(R.id.choose_directory_textfield).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DirectoryChooserActivity.class.getName(), started.intent.getComponent().getClassName());
		// The chooser starts at the stored folder, given relative to the storage root.
		assertEquals(startsAt, started.intent.getStringExtra("starting file path"));
		return started;
	}

	private void tap(ListView list, String row) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row.equals(list.getAdapter().getItem(i))) {
				// The view passed is null; the test relies only on position and id.
				list.performItemClick(null, i, i);
				return;
			}
		// Fails the test instead of silently clicking a wrong row.
		throw new AssertionError("no row " + row);
	}

	@Test
	public void chosenFolderIsStoredAndHoldsHdrAndOriginals() throws Exception {
		new File(storage, "Pictures/Trips").mkdirs();
		new File(storage, "Music").mkdirs();
		SettingsActivity a = open();
		assertEquals("Pictures", ((Button) a.findViewById(R.id.choose_directory_textfield)).getText().toString());
		ShadowActivity.IntentForResult started = clickFolder(a, "Pictures");

		Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, started.intent).setup().get();
		ListView list = ((DirectoryChooserActivity) chooser).getListView();
		tap(list, "..");
		// At the top of external storage there is no way further up.
		assertNotEquals("..", list.getAdapter().getItem(1));
		tap(list, "Pictures");
		tap(list, "Trips");
		// Row 0 accepts the folder being shown, and the chooser finishes with RESULT_OK.
		list.performItemClick(null, 0, 0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		// Feeds the chooser's result back to the settings activity, as the system would on return.
		shadowOf(a).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Pictures/Trips", ((Button) a.findViewById(R.id.choose_directory_textfield)).getText().toString());
		assertEquals("Pictures/Trips", prefs.getString("directory", null));

		// A database opened after the choice puts its HDR and Originals folders inside the chosen
		// folder and creates them.
		PhotoDatabase db = new PhotoDatabase(app).open();
		assertEquals(new File(storage, "Pictures/Trips/HDR"), db.hdrDir);
		assertTrue(db.hdrDir.isDirectory());
		assertTrue(new File(storage, "Pictures/Trips/Originals").isDirectory());
	}

	@Test
	public void cancelledChooserKeepsOldFolder() {
		prefs.edit().putString("directory", "DCIM").commit();
		SettingsActivity a = open();
		ShadowActivity.IntentForResult started = clickFolder(a, "DCIM");
		Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, started.intent).setup().get();
		// Going back ends the chooser with RESULT_CANCELED, and the stored folder must stay as it
		// was.
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());

		shadowOf(a).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("DCIM", ((Button) a.findViewById(R.id.choose_directory_textfield)).getText().toString());
		assertEquals("DCIM", prefs.getString("directory", null));
	}
}
