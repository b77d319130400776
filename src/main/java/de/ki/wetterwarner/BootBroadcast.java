package de.ki.wetterwarner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Schedules the repeating AlarmReceiver broadcast again after a reboot, because alarms set with
 * AlarmManager are cleared when the device restarts.
 */
public class BootBroadcast extends BroadcastReceiver {
	PendingIntent pendingIntent;
	Long IntervallFuerAlarmReceiver; //AlarmReceiver ruft Hintergrundprozess nach einer bestimmten Zeit auf 
	Long ZeitFuerAlarmReceiver; //Start für AlarmReceiver 
	static Boolean Hintergrundupdates; //Für Hintergrundupdates mit/ohne
	static SharedPreferences sharedpreferences; //Für Hintergrundupdates mit/ohne
	Long IntervallMinuten; //Braucht man für Hintergrundaktualisierung

	@Override
	public void onReceive(Context context, Intent intent) {
		//Nach dem Booten wird der Hintergrundprozess des Alarmmanagers geplant
        boolean boot = intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED");
        try{
        if (boot) {
           //Für Hintergrundupdates mit/ohne und die Zeit
           sharedpreferences = MeinWetterwarner.getAppContext().getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
           Hintergrundupdates = sharedpreferences.getBoolean("notifications_new_message", true);
           // "intervall" holds minutes as a string. A non-numeric value throws
           // NumberFormatException, which is caught below, and then no alarm is scheduled.
           IntervallMinuten = Long.parseLong(sharedpreferences.getString("intervall", "30"));
           Intent alarmIntent = new Intent(MeinWetterwarner.getAppContext(), AlarmReceiver.class);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
            // AlarmReceiver.
            pendingIntent = PendingIntent.getBroadcast(MeinWetterwarner.getAppContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) MeinWetterwarner.getAppContext().getSystemService(Context.ALARM_SERVICE);
            if (Hintergrundupdates == true && IntervallMinuten != null){
            	//Hintergrundintervall, wenn Einstellungen nicht stimmen ist Standard 30 Minuten
            	if (IntervallMinuten >= 10 && IntervallMinuten <= 181){
            		// Converts minutes to milliseconds, e.g. 30 → 30 * 60 * 1000 = 1,800,000 ms.
            		// Values outside 10..181 fall back to half an hour.
            		IntervallFuerAlarmReceiver = IntervallMinuten * 60 * 1000; //AlarmReceiver ruft Hintergrundprozess nach einer bestimmten Zeit auf 
            		ZeitFuerAlarmReceiver = (System.currentTimeMillis() + (IntervallMinuten * 60 * 1000)); //Start für AlarmReceiver
            	} else {
            		IntervallFuerAlarmReceiver = AlarmManager.INTERVAL_HALF_HOUR; //AlarmReceiver ruft Hintergrundprozess nach einer bestimmten Zeit auf
            		ZeitFuerAlarmReceiver = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR; //Start für AlarmReceiver
                }
            	
              // Cancel first so that only one repeating alarm is active. RTC does not wake the
              // device; a due alarm fires at the next wake-up.
              manager.cancel(pendingIntent);
              //Alle Anfragen abbrechen
              Log.i("SettingsActivity", "Vorhandene manager beenden");
              //AlarmReceiver (Anfragen) nach einer gewissen Zeit wiederholen. InexactRepeating, damit die Zeiten gebündelt werden
              manager.setInexactRepeating(AlarmManager.RTC, ZeitFuerAlarmReceiver, IntervallFuerAlarmReceiver, pendingIntent);
              Log.i("SettingsActivity", "Neuer Task geplant: " + ZeitFuerAlarmReceiver + " Intervall: "+ IntervallFuerAlarmReceiver);
         }
        }            	
        }catch(Exception e){
		Log.e("Fehler 400", e.getMessage()==null?"Unbekannter Fehler, Exception e war null.":e.getMessage());
		}
}
}
