/*
 * Reacts to connectivity broadcasts: when a network is connected or connecting, it schedules a
 * one-shot task 10 seconds later on a Timer. That task starts ParseURL on Konstanten.ADAPTER plus
 * the stored district code, but only if the pref_connection setting is on and a district other
 * than the DefKurzel default is stored. Kurzel and sharedpreferences are static, so every instance
 * overwrites the same values.
 */
package de.ki.wetterwarner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectBroadcast extends BroadcastReceiver {
	private final Timer timer = new Timer();

	static String Kurzel;
	static SharedPreferences sharedpreferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network gives null, which counts as not connected, so nothing is scheduled.
	    boolean isConnected = (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());
	    
	    if(isConnected){
			Log.i("Connectivity","Verbunden, warte X Sekunden und dann neu laden falls aktiviert");
			//Laden erst nach 10 Sekunden Pause über einen Timer starten
			timer.schedule(myTimerTask, 10000);
	    }
	    else{
			Log.i("Connectivity","Nicht verbunden");
	    }
	}

	/**
	 * Runs once, 10 seconds after a connection is reported, so loading starts after that pause; then
	 * it ends the receiver's Timer thread.
	 */
	private final TimerTask myTimerTask = new TimerTask() {
    	@Override	
    	public void run() {
    		try{
    	   		sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE); 
    	   		//Ohne eingetragenen Kreis wird nichts geladen
    			Kurzel = sharedpreferences.getString("kreiskuerzel", MeinWetterwarner.getAppContext().getString(R.string.DefKurzel));
    			
    	       	// Defaults to false, so loading on reconnect stays off until the setting has been
    	       	// saved as true.
    	       	if (sharedpreferences.getBoolean("pref_connection", false) == true) { 
    	       		if (Kurzel.equals(MeinWetterwarner.getAppContext().getString(R.string.DefKurzel))){
    					//Nichts machen 
    				} else {
            			new ParseURL().execute(Konstanten.ADAPTER + Kurzel, "EINS");
        				Log.i("Connectivity","ParseURL+2 ausgeführt");
    				}
    	       	} else {
        			Log.i("Connectivity","Parse nicht ausgeführt, da deaktiviert");
    	       	}
    			
    		}catch(Exception e){
    			Log.e("Fehler 1200", e.getMessage()==null?"Unbekannter Fehler, Exception e war null.":e.getMessage());
    		}
    		// Cancelled after the try block, so the Timer thread also ends when loading has
    		// failed.
    		timer.cancel();
    	}
	};
}
