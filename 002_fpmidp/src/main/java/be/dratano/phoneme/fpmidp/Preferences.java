/*
 * Shows a preference screen built from the preferences XML resource. On each start it also copies
 * six boolean settings into public fields, with cbSIP defaulting to true and the rest to false.
 */
package be.dratano.phoneme.fpmidp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity
{
	public boolean cbSIP;
	public boolean cbBitmapFonts;
	public boolean cbInterpreter;
	public boolean cbDebug;
	public boolean cbSafeCamera;
	public boolean cbFlipCamera;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The fields are a snapshot taken in onStart; changes made on the screen afterwards show
		// up only at the next start.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		cbSIP = settings.getBoolean("cbSIP", true);
		cbBitmapFonts = settings.getBoolean("cbBitmapFonts", false);
		cbInterpreter = settings.getBoolean("cbInterpreter", false);
		cbDebug = settings.getBoolean("cbDebug", false);
		cbSafeCamera = settings.getBoolean("cbSafeCamera", false);
		cbFlipCamera = settings.getBoolean("cbFlipCamera", false);
	}
	
}
