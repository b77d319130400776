/*
 * Runs on each alarm broadcast and reads the district code from the app's preferences. Unless that
 * code still equals the DefKurzel default, it starts ParseURL on Konstanten.ADAPTER plus the code.
 */
package de.ki.wetterwarner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	String Kurzel;
	SharedPreferences sharedpreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
    		sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
    		//Ohne eingetragenen Kreis wird nichts geladen
    		Kurzel = sharedpreferences.getString("kreiskuerzel", MeinWetterwarner.getAppContext().getString(R.string.DefKurzel));
    		
       		// A missing key returns DefKurzel itself, so an unset district takes the do-nothing
       		// branch.
       		if (Kurzel.equals(MeinWetterwarner.getAppContext().getString(R.string.DefKurzel))){
    			//Nichts machen
    		} else {
    			new ParseURL().execute(Konstanten.ADAPTER + Kurzel, "EINS");
    			Log.i("AlarmReceiver","Daten erfolgreich ausgelesen. ParseURL+2 gestartet");
    		} 
    		
		}catch(Exception e){
			// Any failure, including a null app context, is only logged, and the broadcast ends
			// without a retry.
			Log.e("Fehler 1401", e.getMessage()==null?"Unbekannter Fehler, Exception e war null.":e.getMessage());
		}
	}
}
