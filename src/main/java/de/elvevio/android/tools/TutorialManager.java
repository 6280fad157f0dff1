/*
 * Drives a linear tutorial in which one shared instance loads the step list from a JSON asset and
 * keeps a progress counter in private shared preferences. Callers pass the activity or fragment
 * being shown and ask for the current step's string or button resource ID. A non-zero ID comes
 * back only when that screen's simple class name matches the step whose progress equals the
 * counter. doTutorialProgress advances and saves the counter, resetProgress sets it back to zero,
 * and every lookup rescans the list.
 */
package de.elvevio.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class TutorialManager {

	private static final String LOG_TAG = "KiO/TutorialMgr";
	private static final String SETTINGS_KEY_PROGRESS = "PROGRESS";
	private static final String SETTINGS_TUTORIAL_PREFIX = "TUTORIAL_TEST_";

	protected List<TutorialDescriptor> tutorial;
	private Context mContext;
	private final String fileName = "kng-tutorial.json";
	/**
	 * Created by the first getInstance call; later calls reuse it and ignore the context they
	 * pass.
	 */
	private static TutorialManager instance;
	private int progress = 0;
	
	public static TutorialManager getInstance(Context context) {
		if (instance == null)
			instance = new TutorialManager(context);
		
		return instance;
	}
	
	public TutorialManager(Context ctx) {
		
		mContext = ctx;		
		// The preference file name comes from the package of the context's class, and a missing
		// value starts the tutorial at step 0.
		SharedPreferences prefs = mContext.getSharedPreferences(constructSettingsName(), Activity.MODE_PRIVATE);
		progress = prefs.getInt(SETTINGS_KEY_PROGRESS, 0);
		Log.d(LOG_TAG, "read tutorial progress from settings for "+constructSettingsName()+": "+Integer.toString(progress));
		try (InputStream is = ctx.getAssets().open(fileName)) {
			load(is);
			Log.d(LOG_TAG, "read tutorial with " + tutorial.size() + " entries");
		}
		catch (IOException e) {
			// A missing or unreadable asset aborts construction, so getInstance throws and the
			// instance field stays null.
			throw new IllegalStateException(e);
		}
	}	
	
	private void load(InputStream is) {
		Gson gson = new Gson();
		// Gson parses a top-level JSON array, and Arrays.asList gives a fixed-size list backed by
		// that array.
		TutorialDescriptor[] array = gson.fromJson(new InputStreamReader(is), TutorialDescriptor[].class);
		tutorial = Arrays.asList(array);
	}

	private String constructSettingsName() {
		String setting = SETTINGS_TUTORIAL_PREFIX+mContext.getClass().getPackage().getName();
		return setting;
	}

	private TutorialDescriptor getNextTutorialDescriptor() {
						
		for (TutorialDescriptor item:tutorial) {
			// Returns the first entry whose progress equals the counter (counter 3 picks the first
			// entry with progress 3), or null when no entry has that value, as after the last
			// step.
			if (item.getProgress()==progress)
				return item;
		}
		
		return null;
	}
	
	public int getNextTutorialResourceIdForActivity(Activity item) {
		
		TutorialDescriptor desc = getNextTutorialDescriptor();
		if (desc == null) {
			Log.d(LOG_TAG, "no next tutorial for "+item.getClass().getSimpleName()+", progress="+Integer.toString(progress));
			return 0;
		}
		
		// A non-matching screen gets 0 and the counter stays put, so a step waits until its own
		// activity asks; getIdentifier also returns 0 when no string has that name.
		if (item.getClass().getSimpleName().equals(desc.getFilter())) {
			String packageName = item.getPackageName();
			Log.d(LOG_TAG, "next tutorial for "+item.getClass().getSimpleName()+", progress="+Integer.toString(progress)+": "+desc.getContentResourceId());
			return mContext.getResources().getIdentifier(desc.getContentResourceId(), "string", packageName);
		}
		
		return 0;
	}
	public int getNextTutorialTargetButtonIdForActivity(Activity item) {
		
		TutorialDescriptor desc = getNextTutorialDescriptor();
		if (desc == null) {
			Log.d(LOG_TAG, "no next tutorial for "+item.getClass().getSimpleName()+", progress="+Integer.toString(progress));
			return 0;
		}
		
		if (item.getClass().getSimpleName().equals(desc.getFilter())) {
			String packageName = item.getPackageName();
			Log.d(LOG_TAG, "next tutorial target button for "+item.getClass().getSimpleName()+", progress="+Integer.toString(progress)+": "+desc.getTargetButton());
			return mContext.getResources().getIdentifier(desc.getTargetButton(), "id", packageName);
		}
		
		return 0;
	}
	public int getNextTutorialResourceIdForFragment(Fragment item) {
		
		TutorialDescriptor desc = getNextTutorialDescriptor();
		if (desc == null) {
			Log.d(LOG_TAG, "no next tutorial for "+item.getClass().getSimpleName()+", progress="+Integer.toString(progress));
			return 0;
		}
		
		// Fragments match on the fragment field, not on the filter used for activities.
		if (item.getClass().getSimpleName().equals(desc.getFragment())) {
			String packageName = item.getClass().getPackage().getName();
			// resources are looked up in the application package, not the fragment's package
			packageName = "de.elvevio.android.kickngoal";
			Log.d(LOG_TAG, "next tutorial for "+item.getClass().getSimpleName()+", progress="+Integer.toString(progress)+": "+desc.getContentResourceId());
			return mContext.getResources().getIdentifier(desc.getContentResourceId(), "string", packageName);
		}
		
		return 0;
	}
	
	/**
	 * Once incremented, the next lookup matches entries with the next progress value, and the new
	 * count is written at once.
	 */
	public void doTutorialProgress() {
		progress++;							
		saveProgressState();
	}
	
	private void saveProgressState() {
		
		SharedPreferences prefs = mContext.getSharedPreferences(constructSettingsName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SETTINGS_KEY_PROGRESS, progress);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
		Log.d(LOG_TAG, "saved progress for "+constructSettingsName()+": "+Integer.toString(progress));
	}

	public void resetProgress() {
		progress = 0;
		saveProgressState();
	}
	
	public int getProgress() {
		return progress;
	}
	
}
