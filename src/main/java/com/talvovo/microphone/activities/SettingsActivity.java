/*
 * Shows the preferences from settings_mic and keeps the equalizer unit preference's summary
 * showing the label of its chosen value rather than a fixed text.
 */
package com.talvovo.microphone.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.talvovo.microphone.R;

public class SettingsActivity extends PreferenceActivity {

    
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
        super.addPreferencesFromResource(R.xml.settings_mic);
            
        
        initViews();
}


	@Override
    protected void onPause() {
        super.onPause();
    }

	private void initViews()
	{
		final ListPreference equalizerUnit = (ListPreference)findPreference(getResources().getString(R.string.key_prefEqualizerUnit));
		  // The summary starts from the stored value's label, because the change listener only
		  // fires on later edits.
		  equalizerUnit.setSummary(equalizerUnit.getEntry());

		  equalizerUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		     @Override
		     public boolean onPreferenceChange(Preference preference, Object newValue) {
		       ListPreference lp = (ListPreference) preference;

		       // The new value is mapped back to its display label by its position in the entry
		       // values, and returning true lets the change be saved. A value not among the entry
		       // values gives index -1 and throws.
		       lp.setSummary(lp.getEntries()[lp.findIndexOfValue(newValue.toString())]);
		       return true;
		     }

		 });
	}
	
	
	public static void show(final Context context)
	{
		final Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}
	
	
}
