/*
 * Waits for an airplane-mode broadcast and, once the mode is switched off, schedules a one-time
 * reload 10 seconds later through a Timer. That task reads the stored district code from
 * preferences and, unless it is "KEINE AUSWAHL", starts ParseURL with Konstanten.ADAPTER plus that
 * code. Kurzel and sharedpreferences are static, so every instance writes the same values.
 */
package de.ki.wetterwarner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AirplaneBroadcast extends BroadcastReceiver {
	private final Timer timer = new Timer();
	
	static String Kurzel;
	static SharedPreferences sharedpreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A missing "state" extra counts as off, so such an intent still schedules a reload.
		boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
		if (isAirplaneModeOn == true) {
			Log.i("AirplaneMode","Aktiviert");
		} else {
			Log.i("AirplaneMode","Deaktiviert, warte X Sekunden");
			//10 Sekunden warten, bevor die Daten neu geladen werden
			timer.schedule(myTimerTask, 10000);
		}
	} 
	/**
	 * Runs once on this receiver's Timer thread, 10 seconds after airplane mode goes off, then ends that thread.
	 */
	private final TimerTask myTimerTask = new TimerTask() {
    	@Override	
    	public void run() {
    		try{
    	   		sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
    			Kurzel = sharedpreferences.getString("kreiskuerzel", MeinWetterwarner.getAppContext().getString(R.string.DefKurzel));
    			
    			// Only this exact text skips the load; every other stored code is appended to the
    			// URL.
    			if (Kurzel.equals("KEINE AUSWAHL")){
    				//Nichts machen 
    			} else {
        			new ParseURL().execute(Konstanten.ADAPTER + Kurzel, "EINS");
    				Log.i("AirplaneMode","ParseURL+2 ausgeführt");
    			}
    			
    		}catch(Exception e){
    			Log.e("Fehler 500", e.getMessage()==null?"Unbekannter Fehler, Exception e war null.":e.getMessage());
    		}
    		timer.cancel();
    	}
	};
}
