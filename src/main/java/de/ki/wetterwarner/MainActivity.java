/*
 * Runs the main screen of a weather warning app: a WebView framed by a toolbar and two side
 * drawers, where each drawer entry either renders stored warnings into an HTML template from the
 * assets or loads a web page. Warnings for two areas are read from the preference files
 * "Warnbereich1" and "Warnbereich2". ParsenStarten starts a parse task when the stored timestamp
 * is at least two minutes old, and LadeDWDmitEigenerHTML builds the page from whatever is stored
 * at that moment. onResume reschedules the repeating broadcast to AlarmReceiver from the settings,
 * copies login data into Konstanten, blanks the WebView and, after 800 ms, loads the page chosen
 * by the intent extra "WeWaNoti". Generated pages carry a "<!--WARNBEREICHn-->" marker, and the
 * share item, refresh and swap buttons read it back from the WebView URL to tell which area is
 * shown.
 */
package de.ki.wetterwarner;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Single activity that owns the WebView, both drawers, the options menu, the progress dialogs and
 * the alarm schedule; every page change in this class goes through the one webView field.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shared display surface; the page loaders, the menu handlers and the back handling all read
     * or replace its current content.
     */
    protected WebView webView;

    /**
     * Set by a first back press and reset after 1000 ms by a posted Runnable, or in onResume;
     * while true, the next back press leaves the activity.
     */
    boolean doubleBackToExitPressedOnce;

    /**
     * Dialog opened by ShowProgressDialog and closed by the WebViewClient installed there; it is
     * set to null after dismissal so a second page finish does nothing.
     */
    ProgressDialog progress;
    /**
     * Separate dialog used only by URL_mit_Auth_laden, closed by that method's own WebViewClient.
     */
    ProgressDialog progress2;

    /**
     * Left drawer; the right drawer is appended to it, and both click listeners call closeDrawer
     * on it, as does onBackPressed.
     */
    Drawer result;

    /**
     * Rebuilt on every onResume with FLAG_CANCEL_CURRENT, so the alarm cancel and reschedule
     * always act on the current broadcast intent.
     */
    PendingIntent pendingIntent;

    /**
     * Handle on the app's default settings file "de.ki.wetterwarner_preferences"; several methods
     * fetch it again before use, so it does not depend on onCreate having run.
     */
    SharedPreferences sharedpreferences;
    /**
     * Per-area warning file used while LadeDWDmitEigenerHTML builds the page.
     */
    SharedPreferences sharedpreferences2;
    /**
     * Per-area warning file used by ParsenStarten only to read the last "Timestamp".
     */
    SharedPreferences sharedpreferences3;
    /**
     * Per-area warning file read by WarnungTeilen when it composes the share text.
     */
    SharedPreferences sharedpreferences4;
    /**
     * Settings file read by LadeAssetsKarte for the chosen map region.
     */
    SharedPreferences sharedpreferences7;

    /**
     * Swap button from the action menu; it is null until onCreateOptionsMenu has inflated the
     * menu.
     */
    MenuItem change_btn;

    /**
     * First trigger time of the repeating alarm, in epoch milliseconds, computed in onResume.
     */
    Long ZeitFuerAlarmReceiver;
    /**
     * Repeat interval of the alarm in milliseconds, for example 30 minutes gives 30 * 60 * 1000 =
     * 1,800,000.
     */
    Long IntervallFuerAlarmReceiver;

    /**
     * HTML of the warning page being assembled; it is reset to the template on each call of
     * LadeDWDmitEigenerHTML.
     */
    String warnseite = "";
    /**
     * HTML of the map page; if the asset cannot be read, it stays empty and an empty page is
     * loaded.
     */
    String karteassets = "";

    /**
     * Decided in onResume and applied in onPrepareOptionsMenu; true only when both area codes
     * differ from the default code.
     */
    boolean change_btn_boolean = false;

    /**
     * Builds the UI once: the toolbar, a WebView with JavaScript, DOM storage and pinch zoom
     * without on-screen buttons, and the left and right drawers with their click routing. It then
     * shows a welcome message on the very first start. No page is loaded here; onResume does that
     * each time the activity comes to the front.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Toolbar initialisieren
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // webView initialisieren und JS/DOM erlauben.
        webView = findViewById(R.id.webView);
        // JavaScript and DOM storage are switched on so that the asset templates and the external
        // pages can run their scripts, which is why the lint warning is suppressed above.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true); // Zoom aktivieren
        webView.getSettings().setDisplayZoomControls(false); // Zoom-Buttons ausblenden

        new DrawerBuilder().withActivity(this).build();

        //Drawer Header mit 2 verschiedenen Headern
        AccountHeader headerLeft = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(
                        new ProfileDrawerItem().withName("Wetterwarner").withIcon(R.drawable.ic_launcher).withEmail("Wetterdaten © DWD")
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        return false;
                    }
                })
                .build();

        // Header for the right drawer; like the left one, its profile listener returns false and
        // so adds no behaviour of its own.
        AccountHeader headerRight = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header2)
                .withSelectionListEnabledForSingleProfile(false)
                .addProfiles(
                        new ProfileDrawerItem().withName("Deutscher Wetterdienst").withIcon(R.drawable.ic_leer_48dp).withEmail("Ergänzende Warnungen und Indizes")
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        return false;
                    }
                })
                .build();

        //Navigation Drawer links
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggle(true)
                .withAccountHeader(headerLeft)
                .withSelectedItem(-1)
                .withSliderBackgroundColor(Color.rgb(238, 238, 238))
                .addDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(1).withName(R.string.wewa).withIcon(R.drawable.ic_filter_drama_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(2).withName(R.string.wewa_fewis).withIcon(R.drawable.ic_verified_user_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(4).withName(R.string.hnd).withIcon(R.drawable.ic_directions_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(5).withName(R.string.lawine).withIcon(R.drawable.ic_ac_unit_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(6).withName(R.string.bbk).withIcon(R.drawable.ic_warning_black_48dp),

                        //Section Header
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.settings).withSelectable(false),
                        new PrimaryDrawerItem().withIdentifier(7).withName(R.string.share).withIcon(R.drawable.ic_share_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(8).withName(R.string.settings).withIcon(R.drawable.ic_settings_black_48dp)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // Dispatch is by drawer identifier, not by position; the divider and the
                        // section header carry no handled identifier and only close the drawer.
                        if (drawerItem != null) {

                            // Identifier 1 shows the locally built warning page for area 1, which
                            // may also start a fresh parse.
                            if (drawerItem.getIdentifier() == 1) {

                                MainActivity.this.LadeDWDmitEigenerHTML(1);

                            } else if (drawerItem.getIdentifier() == 2) {

                                // The login page opens only when both stored credentials are
                                // non-empty; onResume copies them from the settings, so values
                                // changed in SettingsActivity take effect after returning here.
                                if (!Konstanten.sFewisBenutzer.equals("") && !Konstanten.sFewisPasswort.equals("")) {

                                    MainActivity.this.URL_mit_Auth_laden(Konstanten.FEWISURL, Konstanten.sFewisBenutzer, Konstanten.sFewisPasswort);

                                } else {

                                    MainActivity.this.MsgBox("Authentifikation notwendig!", "FeWIS ist ein Wetterinformationssystem für den Katastrophenschutz. Die Nutzung des mobilen Bereichs setzt eine Registrierung voraus. In den Einstellungen können die Nutzerdaten hinterlegt werden.");
                                }

                            } else if (drawerItem.getIdentifier() == 4) {

                                MainActivity.this.URL_laden(Konstanten.HNDURL);

                            } else if (drawerItem.getIdentifier() == 5) {

                                MainActivity.this.LawinenAuswahl();

                            } else if (drawerItem.getIdentifier() == 6) {

                                MainActivity.this.URL_laden(Konstanten.BBKURL);

                            } else if (drawerItem.getIdentifier() == 7) {

                                // A shareable warning is recognized by the area marker inside the
                                // current WebView URL; pages loaded with loadData have the
                                // generated HTML in their data URL, while external pages lack the
                                // marker and lead to the hint dialog.
                                if (webView.getUrl().contains("<!--WARNBEREICH1-->"))
                                {

                                    MainActivity.this.WarnungTeilen(1);

                                } else if (webView.getUrl().contains("<!--WARNBEREICH2-->"))
                                {

                                    MainActivity.this.WarnungTeilen(2);

                                } else {

                                    MainActivity.this.MsgBox("Wetterwarnung aufrufen", "Bitte rufen Sie, zum Teilen einer Warnung, die entsprechende Wetterwarnung auf.");
                                }

                            } else if (drawerItem.getIdentifier() == 8) {

                                try {

                                    Intent StartSettingsIntent = new Intent(MainActivity.this.getApplicationContext(), SettingsActivity.class);

                                    MainActivity.this.startActivity(StartSettingsIntent);

                                } catch (Exception e) {

                                    Log.e("Fehler 108", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
                                }

                            }

                            // The drawer is closed explicitly after every handled or unhandled
                            // item, and the listener still returns false.
                            result.closeDrawer();
                        }

                        // Returning false leaves the click to the drawer library's default
                        // handling.
                        return false;
                    }
                })
                .build();

        //Navigation Drawer rechts
        new DrawerBuilder()
                .withActivity(this)
                .withSelectedItem(-1)
                .withAccountHeader(headerRight)
                .withSliderBackgroundColor(Color.rgb(238, 238, 238))
                .addDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(16).withName(R.string.wewa).withIcon(R.drawable.ic_filter_drama_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(10).withName(R.string.dwd_warnkarte).withIcon(R.drawable.ic_map_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(11).withName(R.string.dwd_uebersicht).withIcon(R.drawable.ic_settings_system_daydream_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(12).withName(R.string.dwd_waldbrand).withIcon(R.drawable.ic_whatshot_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(13).withName(R.string.dwd_pollen).withIcon(R.drawable.ic_nature_people_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(14).withName(R.string.dwd_radar).withIcon(R.drawable.ic_track_changes_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(15).withName(R.string.dwd_sat).withIcon(R.drawable.ic_satellite_black_48dp),
                        new PrimaryDrawerItem().withIdentifier(18).withName(R.string.dwd_uv).withIcon(R.drawable.ic_wb_sunny_black_48dp),

                        //Section Header
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withIdentifier(17).withName(R.string.dwd_sozial).withIcon(R.drawable.ic_insert_emoticon_black_48dp)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        if (drawerItem != null) {

                            if (drawerItem.getIdentifier() == 16) {

                                MainActivity.this.LadeDWDmitEigenerHTML(1);

                            } else if (drawerItem.getIdentifier() == 10) {

                                MainActivity.this.LadeAssetsKarte();

                            } else if (drawerItem.getIdentifier() == 11) {

                                MainActivity.this.URL_laden(Konstanten.DWDWARN);

                            } else if (drawerItem.getIdentifier() == 12) {

                                MainActivity.this.URL_laden(Konstanten.DWDWALD);

                            } else if (drawerItem.getIdentifier() == 13) {

                                MainActivity.this.URL_laden(Konstanten.DWDPOLLEN);

                            } else if (drawerItem.getIdentifier() == 14) {

                                MainActivity.this.URL_laden(Konstanten.DWDRADAR);

                            } else if (drawerItem.getIdentifier() == 15) {

                                MainActivity.this.URL_laden(Konstanten.DWDSAT);

                            } else if (drawerItem.getIdentifier() == 17) {

                                MainActivity.this.DWDSozialeMedienAuswahl();

                            } else if (drawerItem.getIdentifier() == 18) {

                                MainActivity.this.URL_laden(Konstanten.DWDUV);
                            }

                            result.closeDrawer();

                        }

                        return false;
                    }
                })
                .withDrawerGravity(Gravity.END)
                .append(result);

        // Opens the same settings file that SettingsActivity edits, since its name follows the
        // package name plus "_preferences".
        sharedpreferences = getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);

        //Erster Start: Begrüßung anzeigen und Standardkürzel setzen
        if (sharedpreferences.getBoolean("bFirstStart", true)) {

            MainActivity.this.MsgBox("Willkommen", "Schön dass Sie sich für diesen Wetterwarner entschieden haben!\r\n\r\nBitte aktivieren Sie in den Einstellungen mindestens einen Warnbereich.\r\n\r\nViel Spass!");

            // The welcome text is shown only while "bFirstStart" is missing or true. The flag is
            // then stored as false, and both area codes are set to the default code, so the swap
            // button starts disabled.
            sharedpreferences.edit().putBoolean("bFirstStart", false).putString("kreiskuerzel2", getString(R.string.DefKurzel)).putString("kreiskuerzel", getString(R.string.DefKurzel)).apply();

        }
    }

    /**
     * Starts a background parse for area 1 or 2 at most once every two minutes, based on the
     * "Timestamp" (epoch seconds) in the area's preference file. If the stored value is not a
     * number, the parse throws, and the exception is logged and swallowed. Any other area number
     * does nothing.
     */
    public void ParsenStarten(int iWarnbereich)
    {
        try {

            // Both preference handles are fetched fresh so that the method works from any caller,
            // including the delayed loads in onResume.
            sharedpreferences = getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            sharedpreferences3 = getSharedPreferences("Warnbereich" + iWarnbereich, Context.MODE_PRIVATE);

            if (iWarnbereich == 1) {

                String KreisKuerzel = sharedpreferences.getString("kreiskuerzel", getString(R.string.DefKurzel));
                // The timestamp is kept in the shared Konstanten field; a missing value defaults
                // to "1", so a never-parsed area always counts as stale.
                Konstanten.TiSta = Long.parseLong(sharedpreferences3.getString("Timestamp", "1"));
                Long tsLong = System.currentTimeMillis() / 1000;

                if (!KreisKuerzel.equals("KEINE AUSWAHL")) {

                    // Worked check: a stored value of 1000 and a current time of 1100 give 1000 +
                    // 120 = 1120 > 1100, so nothing runs; at 1120 or later, the ParseURL task
                    // starts with the "EINS" tag.
                    if (Konstanten.TiSta + 2 * 60 <= tsLong) {
                        new ParseURL().execute(Konstanten.ADAPTER + KreisKuerzel, "EINS");
                        Log.i("Timestamp", "ParseURL ausführen");
                    } else {
                        Log.i("Timestamp", "ParseURL nicht ausführen");
                    }
                }

            } else if (iWarnbereich == 2) {

                // Area 2 defaults to "KEINE AUSWAHL" rather than the default code, so an unset
                // second area never triggers a parse.
                String KreisKuerzel2 = sharedpreferences.getString("kreiskuerzel2", "KEINE AUSWAHL");
                Konstanten.TiSta2 = Long.parseLong(sharedpreferences3.getString("Timestamp", "1"));
                Long tsLong = System.currentTimeMillis() / 1000;

                // "KEINE AUSWAHL" marks an area without a selection; no task is started for it.
                if (!KreisKuerzel2.equals("KEINE AUSWAHL")) {

                    if (Konstanten.TiSta2 + 2 * 60 <= tsLong) {
                        new ParseURL2().execute(Konstanten.ADAPTER + KreisKuerzel2, "ZWEI");
                        Log.i("Timestamp", "ParseURL2 ausführen");
                    } else {
                        Log.i("Timestamp", "ParseURL2 nicht ausführen");
                    }
                }

            }

        } catch (Exception e) {

            Log.e("Fehler 107", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }
    }

    /**
     * Renders the warning page for one area. It first asks ParsenStarten for a refresh, but does
     * not wait for it: the page is built from the values stored right now. It fills warn.html with
     * the area name, the marker, one table block per stored warning with a colour by level, and
     * the last update time. It then escapes the umlauts and loads the result through a blank page.
     */
    public void LadeDWDmitEigenerHTML(int iWarnbereich) {

        try {

            // The parse call sits in try with the rendering in finally, so the page is always
            // built, even if starting the parse fails.
            ParsenStarten(iWarnbereich);

        } catch (Exception e) {

            Log.e("Fehler 100", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        } finally {

            try {

                // Per-area preference file; keys are indexed by warning number, for example
                // "sWarnung[1]" and "sZeitB[1]".
                sharedpreferences2 = getSharedPreferences("Warnbereich" + iWarnbereich, Context.MODE_PRIVATE);
                sharedpreferences = getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);

                try {

                    warnseite = "";
                    // The field is cleared first so that a failed asset read leaves an empty
                    // template instead of the previous page.
                    warnseite = loadAssetTextAsString("warn.html");

                } catch (Exception e) {

                    Log.e("Fehler 109", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
                }

                // When no area name is stored, the placeholder text is shown with the selected
                // code appended. For example, code "X" gives "KEINE WARNUNG VORHANDEN<br>(X)".
                if (sharedpreferences2.getString("sKreis", "KEINE WARNUNG VORHANDEN").equals("KEINE WARNUNG VORHANDEN")) {

                    String str = "";

                    switch (iWarnbereich) {
                        case 1:
                            str = sharedpreferences.getString("kreiskuerzel", "KEINE AUSWAHL");
                            break;
                        case 2:
                            str = sharedpreferences.getString("kreiskuerzel2", "KEINE AUSWAHL");
                            break;
                    }

                    // The switch only knows areas 1 and 2; any other number leaves the code empty,
                    // giving "()" after the line break.
                    warnseite = warnseite.replace("<!--Landkreis-->", sharedpreferences2.getString("sKreis", "KEINE WARNUNG VORHANDEN") + "<br>(" + str + ")");

                } else {

                    warnseite = warnseite.replace("<!--Landkreis-->", sharedpreferences2.getString("sKreis", "KEINE WARNUNG VORHANDEN"));
                }

                // Writes the area number into the marker comment, for example
                // "<!--WARNBEREICH2-->". The share item, refresh and swap buttons later find it in
                // the WebView URL.
                warnseite = warnseite.replace("<!--WARNBEREICH-->", "<!--WARNBEREICH" + iWarnbereich + "-->");

                /**
                 * STR_ERSTELLEN SCHLEIFE ALLE WARNUNGEN
                 *
                 * WIRD FÜR JEDE NEUE WARNUNG IN DIE SCHLEIFE INTEGRIERT!
                 *
                 * */

                String warnelemente = "";

                //Anzahl der gespeicherten Warnmeldungen für die for-Anweisung
                int iTmpiZaehler = sharedpreferences2.getInt("iZaehler", 1);

                // Runs over indices 1 to "iZaehler", which defaults to 1; missing keys give empty
                // strings, so a block with empty fields is still built when no warning is stored.
                for (int o = 1; o <= iTmpiZaehler; o++) {

                    //Tabellenstruktur für die Darstellung
                    String tempstring = Konstanten.WarnelementA;

                    //Klappbare Struktur mit Instruction
                    String klappstring = Konstanten.ElementKlappbar;

                    // Instruction text for the collapsible part; it decides below whether that
                    // part is inserted.
                    String klapptemp = sharedpreferences2.getString("sInstruction[" + o + "]", "");

                    tempstring = tempstring.replace("<!--Warnung-->", sharedpreferences2.getString("sWarnung[" + o + "]", ""));
                    tempstring = tempstring.replace("<!--Von-->", sharedpreferences2.getString("sZeitB[" + o + "]", ""));
                    tempstring = tempstring.replace("<!--Bis-->", sharedpreferences2.getString("sZeitE[" + o + "]", ""));
                    tempstring = tempstring.replace("<!--Warntext-->", sharedpreferences2.getString("sHinweis[" + o + "]", ""));

                    String sFarbeTemp = "";

                    // Maps the stored level string to a hex colour without "#": "4" is red, "3"
                    // orange, "2" yellow, "1" light red, "0" green, "5" dark red and "10" light
                    // violet. Any other value, including an empty one, falls back to the green
                    // used for "0".
                    switch (sharedpreferences2.getString("sLevel[" + o + "]", "")) {
                        case "4":
                            sFarbeTemp = "e53935"; //Rot
                            break;
                        case "3":
                            sFarbeTemp = "fb8c00"; //Orange
                            break;
                        case "2":
                            sFarbeTemp = "ffeb3b"; //Gelb
                            break;
                        case "1":
                            sFarbeTemp = "e79695"; //Hellrot
                            break;
                        case "0":
                            sFarbeTemp = "c5e566"; //Grün
                            break;
                        case "5":
                            sFarbeTemp = "880e4f"; //Dunkelrot
                            break;
                        case "10":
                            sFarbeTemp = "cc99ff"; //Hellviolett
                            break;
                        default:
                            sFarbeTemp = "c5e566"; // Grün
                            break;
                    }

                    tempstring = tempstring.replace("<!--Farbe-->", sFarbeTemp);

                    // The collapsible block is filled with the warning number as its ID and
                    // inserted only when an instruction exists; otherwise the
                    // "<!--ElementKlappbar-->" comment stays in the HTML and renders as nothing.
                    if (!(klapptemp.isEmpty())) {

                        klappstring = klappstring.replace("<!--ID-->", sharedpreferences2.getString("sNummer[" + o + "]", ""));
                        klappstring = klappstring.replace("<!--Instruction-->", klapptemp);

                        tempstring = tempstring.replace("<!--ElementKlappbar-->", klappstring);
                    }

                    // Each block is prefixed with a line break and appended in index order, so
                    // warning 1 appears at the top.
                    warnelemente = warnelemente + "<br>" + tempstring; // Für jede Wetterwarnung wird diese Struktur in HTML erstellt
                }

                /**
                 * Ende der Grundstruktur für die Anzeige der Warnmeldungen
                 **/

                //Warnelemente nur einsetzen, wenn eine erste Warnung vorhanden ist
                if (!sharedpreferences2.getString("sWarnung[1]", "").isEmpty()) {

                    // The collected blocks replace the placeholder only when warning 1 has text,
                    // so a page without warnings shows just the header part of the template.
                    warnseite = warnseite.replace("<!--Warnelemente-->", warnelemente);

                }

                // The stored value is in epoch seconds; getDate converts it to milliseconds before
                // formatting.
                long lTmpTiSta = Long.parseLong(sharedpreferences2.getString("Timestamp", "1"));

                warnseite = warnseite.replace("<!--Timestamp-->", "Zuletzt Aktualisiert: " + getDate(lTmpTiSta) + " Uhr");

                //Umlaute und Sonderzeichen in HTML-Entities übersetzen, z.B. "ä" in "&auml;"
                warnseite = warnseite.replaceAll("ä", "&auml;").replaceAll("Ä", "&Auml;").replaceAll("ö", "&ouml;").replaceAll("Ö", "&Ouml;").replaceAll("ü", "&uuml;").replaceAll("ß", "&szlig;").replaceAll("²", "&sup2;").replaceAll("³", "&sup3;").replaceAll("°", "&deg;").replaceAll("Ü","&Uuml;");

                //Laden des Webviews bzw. repräsentativ für die Warnseite...
                webView.destroyDrawingCache();
                // Loading about:blank before the new data creates a blank history entry between
                // pages, which onBackPressed then refuses to go back onto.
                webView.loadUrl("about:blank");

                // With a null encoding, the HTML is passed as URL-encoded data, which is why the
                // umlauts were turned into entities above.
                webView.loadData(warnseite, "text/html", null);

                // The progress dialog is opened after loading starts, and its WebViewClient takes
                // over from any earlier client, including the login handler of URL_mit_Auth_laden.
                this.ShowProgressDialog(MeinWetterwarner.getAppContext().getString(R.string.showprogressinfotitle), MeinWetterwarner.getAppContext().getString(R.string.showprogressinfomessage));

            } catch (Exception e) {

                Log.e("Fehler 101", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
            }

            // Logs the WebView URL; for generated pages, this is the data URL carrying the page
            // and its area marker.
            Log.i("URL", "Ausgabe: " + webView.getUrl());
        }
    }

    /**
     * Formats an epoch time given in seconds as "dd.MM.yyyy - HH:mm" in the device's default
     * locale and time zone; a formatting failure returns a fixed "no date" text instead.
     */
    private String getDate(long time) {

        String date;

        try {

            DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.getDefault());
            // Seconds are multiplied by 1000 because Date expects milliseconds; for example, 90
            // becomes 90000.
            Date netDate = (new Date(time * 1000));
            date = sdf.format(netDate);

        } catch (Exception ex) {

            Log.e("Fehler 111", ex.getMessage());
            date = "Kein Datum hinterlegt.";
        }

        return date;
    }

    /**
     * Reads a text asset in one go and returns it, or an empty string after logging if the asset
     * cannot be opened or read.
     */
    private String loadAssetTextAsString(String dateiname) {

        AssetManager assetManager = getAssets();
        String text = "";

        try {

            InputStream input = assetManager.open(dateiname);

            // The buffer size comes from available(), and a single read() fills it, so the whole
            // file is expected to be available at once.
            int size = input.available();
            byte[] buffer = new byte[size];

            input.read(buffer);
            input.close();

            // Decodes the bytes with the platform's default charset.
            text = new String(buffer);

        } catch (Exception e) {

            Log.e("Fehler 110", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }

        return text;
    }

    /**
     * Inflates the action menu and keeps the swap item, which onPrepareOptionsMenu needs before it
     * can run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // The reference is kept so that onPrepareOptionsMenu can enable or disable the swap button
        // without searching the menu again.
        change_btn = menu.findItem(R.id.change);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after each invalidateOptionsMenu from onResume: it applies change_btn_boolean to the
     * swap button and swaps its icon for an empty one when disabled, so the button looks hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        change_btn.setEnabled(change_btn_boolean);

        if (change_btn.isEnabled()) {
            change_btn.setIcon(R.drawable.ic_swap_horiz_white_48dp);
        } else {
            change_btn.setIcon(R.drawable.ic_leer_48dp);
        }


        super.onPrepareOptionsMenu(menu);

        // Returning true keeps the menu displayable, whatever the base class returns.
        return true;
    }

    /**
     * Handles the swap and refresh buttons by checking which kind of page the WebView shows, using
     * the area marker in its URL.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.change:

                // The swap flips between the two areas; on an external page, neither marker is
                // found and the button does nothing.
                if (webView.getUrl().contains("<!--WARNBEREICH1-->")) {

                    LadeDWDmitEigenerHTML(2);

                } else if (webView.getUrl().contains("<!--WARNBEREICH2-->"))
                {

                    LadeDWDmitEigenerHTML(1);

                }

                break;

            // Refresh rebuilds a generated page for its area, which may trigger a new parse, or
            // reloads an external page; any other URL, such as about:blank, is left alone.
            case R.id.refresh:

                if (webView.getUrl().contains("<!--WARNBEREICH1-->"))
                {

                    LadeDWDmitEigenerHTML(1);

                } else if (webView.getUrl().contains("<!--WARNBEREICH2-->"))
                {

                    LadeDWDmitEigenerHTML(2);

                } else if (webView.getUrl().contains("http"))
                {

                    // The dialog is opened before reload so that the client installed with it
                    // closes the dialog when the reload finishes.
                    this.ShowProgressDialog(MeinWetterwarner.getAppContext().getString(R.string.showprogressinfotitle), MeinWetterwarner.getAppContext().getString(R.string.showprogressinfomessage));
                    webView.reload();
                }

                break;

            default:
            break;
        }

        // Always reports the item as handled, including unknown ids.
        return true;
    }

    /**
     * Opens a cancelable, indeterminate progress dialog and installs a WebViewClient that closes
     * it on the next page finish. Each call replaces the WebView's client, so only the latest
     * dialog is tracked. Failures while opening are logged and ignored.
     */
    public void ShowProgressDialog(String title, String message) {

        try {

            // The last two arguments make the dialog indeterminate and let the user cancel it with
            // back.
            progress = ProgressDialog.show(MainActivity.this, title, message, true, true);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    try {
                        // The dialog may already be gone after a user cancel or an earlier finish,
                        // so it is checked before dismissal; the finally block clears the field in
                        // every case.
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                    } catch (Exception e) {

                        Log.e("Fehler 117", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

                    } finally {

                        // Nullifying
                        progress = null;
                    }
                }
            });

        }catch (Exception e) {

            Log.e("Fehler 122", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }
    }

    /**
     * Closes a still-open progress dialog before the base class destroys the activity, so the
     * dialog is not left on a window that no longer exists.
     */
    @Override
    protected void onDestroy() {

        try {

            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

        }catch (Exception e) {

            Log.e("Fehler 118", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        } finally {

            // Nullifying
            progress = null;
        }

        // The base call comes last, after the dialog cleanup.
        super.onDestroy();
    }

    /**
     * Loads a page behind HTTP authentication, with its own progress dialog. The client installed
     * here answers login challenges with the given user and password, but only for the host of the
     * requested URL. The credentials are captured as finals, so later settings changes need a new
     * call.
     */
    public void URL_mit_Auth_laden(String sURL, final String sBenutzer, final String sPasswort) {

        progress2 = ProgressDialog.show(MainActivity.this, MeinWetterwarner.getAppContext().getString(R.string.showprogressinfotitle), MeinWetterwarner.getAppContext().getString(R.string.showprogressinfomessage), true, true);

        // Only the host part is kept, so that redirects or embedded content from other hosts never
        // receive the credentials.
        final String sAuthHost = Uri.parse(sURL).getHost();

        webView.loadUrl(sURL);

        // This client stays active until another method calls ShowProgressDialog, which installs a
        // client without the login handling.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                try {
                    if (progress2 != null && progress2.isShowing()) {
                        progress2.dismiss();
                    }

                } catch (Exception e) {

                    Log.e("Fehler 124", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
                } finally {

                    // Nullifying
                    progress2 = null;

                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                // Hosts are compared case-insensitively; a URL without a host yields null here and
                // always takes the default path.
                if (sAuthHost != null && sAuthHost.equalsIgnoreCase(host)) {

                    handler.proceed(sBenutzer, sPasswort);

                } else {

                    // For any other host, the default handling of WebViewClient applies.
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });
    }

    /**
     * Loads an external URL with a progress dialog; the dialog comes first so that its client is
     * installed before the page finishes.
     */
    public void URL_laden(String sURL) {

        // The title and message come from the application context resources rather than from this
        // activity.
        this.ShowProgressDialog(MeinWetterwarner.getAppContext().getString(R.string.showprogressinfotitle), MeinWetterwarner.getAppContext().getString(R.string.showprogressinfomessage));
        webView.loadUrl(sURL);

        Log.i("webView", "URL geladen: " + webView.getUrl());

    }

    /**
     * Shows a simple dialog with one neutral OK button, whose null listener only closes it.
     */
    public void MsgBox(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title)
                .setMessage(message)
                .setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows a single-choice list of four external channels; the position chosen is mapped to a
     * Konstanten URL, which is then loaded in the WebView.
     */
    public void DWDSozialeMedienAuswahl() {

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setTitle(R.string.generell_bittewaehlen);

        // The order of the adds defines the positions 0 to 3 that the switch below relies on.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_single_choice);

        arrayAdapter.add(MeinWetterwarner.getAppContext().getString(R.string.dwd_twitter));
        arrayAdapter.add(MeinWetterwarner.getAppContext().getString(R.string.dwd_youtube));
        arrayAdapter.add(MeinWetterwarner.getAppContext().getString(R.string.dwd_facebook));
        arrayAdapter.add(MeinWetterwarner.getAppContext().getString(R.string.dwd_flickr));

        builderSingle.setNegativeButton(R.string.generell_abbruch, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        // Selecting an entry loads its URL, and the dialog closes by itself.
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Positions outside 0 to 3 can only arise if the list and the switch disagree, and
                // they are just logged.
                switch (which) {

                    case 0:
                        MainActivity.this.URL_laden(Konstanten.TWITTER);
                        break;
                    case 1:
                        MainActivity.this.URL_laden(Konstanten.YOUTUBE);
                        break;
                    case 2:
                        MainActivity.this.URL_laden(Konstanten.FACEBOOK);
                        break;
                    case 3:
                        MainActivity.this.URL_laden(Konstanten.FLICKR);
                        break;
                    default:
                        Log.e("Fehler 113", "Switch/Chase konnte nicht geladen werden.");

                        break;
                }

            }

        });

        builderSingle.show();

    }

    /**
     * Same pattern as DWDSozialeMedienAuswahl, with two avalanche pages: position 0 is the
     * regional page and position 1 the European one.
     */
    public void LawinenAuswahl() {

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setTitle(R.string.generell_bittewaehlen);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_single_choice);

        arrayAdapter.add(MeinWetterwarner.getAppContext().getString(R.string.lawine_bayern));
        arrayAdapter.add(MeinWetterwarner.getAppContext().getString(R.string.lawine_europa));

        builderSingle.setNegativeButton(R.string.generell_abbruch, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        // The positions 0 and 1 follow the order in which the two entries were added.
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case 0:
                        MainActivity.this.URL_laden(Konstanten.BYLAWINEURL);
                        break;
                    case 1:
                        MainActivity.this.URL_laden(Konstanten.LAWINEURL);
                        break;
                    default:
                        Log.e("Fehler 123", "Switch/Chase konnte nicht geladen werden.");

                        break;
                }

            }

        });

        builderSingle.show();

    }

    /**
     * Back first closes an open drawer. Otherwise, a first press steps one page back in the
     * WebView and arms the exit flag for one second; a second press within that second leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {

        // Closing the drawer takes priority, so a press that closes it neither navigates nor arms
        // the exit.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {

            try {

                // The history is copied so the previous entry can be inspected before going back.
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList(); //Verlauf des WebViews
                // Every page load here is preceded by about:blank, so the previous entry is often
                // that blank page; in that case, the press only arms the exit instead of showing
                // an empty screen.
                if(!mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl().equals("about:blank"))
                    webView.goBack();

                // Set only when the history lookup succeeds; if it throws, the exception is logged
                // and the flag stays unset.
                doubleBackToExitPressedOnce = true;
            } catch (Exception e) {

                Log.e("Fehler 116", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
            }

            // After 1000 ms, the flag is reset, so two presses further apart than one second never
            // exit.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    doubleBackToExitPressedOnce = false;
                }
            }, 1000);
        }
    }


    //Ausgelöst unter anderem wenn die App zum Vordergrund kommt
    @Override
    protected void onResume() {

        // On every return to the front: it resets the back flag, reschedules or cancels the
        // notification alarm from the settings, decides whether the swap button is enabled, copies
        // the login data, clears the WebView, and after a delay loads the page named by the intent
        // extra.
        super.onResume();

        // A pending double-back from before the pause must not let a single press exit now.
        doubleBackToExitPressedOnce = false;

        /**
         *
         * Section Notification & Intervall
         *
         */

        try {

            sharedpreferences = getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            // The interval setting is stored as a string of minutes with "30" as default; a
            // non-numeric value throws, which skips this whole section, including the alarm setup.
            Long IntervallMinuten = Long.parseLong(sharedpreferences.getString("intervall", "30"));
            Intent alarmIntent = new Intent(MeinWetterwarner.getAppContext(), AlarmReceiver.class);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
            // AlarmReceiver instead of reusing it.
            pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            final AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Both area codes must differ from the default code; a single configured area leaves
            // the swap button disabled.
            if (!sharedpreferences.getString("kreiskuerzel", getString(R.string.DefKurzel)).equals(getString(R.string.DefKurzel)) && !sharedpreferences.getString("kreiskuerzel2", getString(R.string.DefKurzel)).equals(getString(R.string.DefKurzel))) {

                change_btn_boolean = true;

                Log.i("Change-Button", "Aktiviert");
                this.invalidateOptionsMenu();

            } else {

                change_btn_boolean = false;

                Log.i("Change-Button", "Deaktiviert");
                this.invalidateOptionsMenu();

            }

            // The credentials are copied into shared static fields so the drawer listener can
            // check them without reading the preferences.
            Konstanten.sFewisBenutzer = sharedpreferences.getString("fewis_benutzer", "");
            Konstanten.sFewisPasswort = sharedpreferences.getString("fewis_passwort", "");

            // Notifications default to on; when switched off, the alarm is cancelled in the else
            // branch below.
            if (sharedpreferences.getBoolean("notifications_new_message", true)) {

                if (IntervallMinuten != null) {

                    // Only 10 to 181 minutes are accepted. For example, "45" gives 45 * 60 * 1000
                    // = 2,700,000 ms; "5" or "200" fall back to half an hour.
                    if (IntervallMinuten >= 10 && IntervallMinuten <= 181) { //Überprüft ob die Minuteneinträge sinnvoll sind

                        // The first trigger is one interval from now, so no check runs right after
                        // resuming.
                        IntervallFuerAlarmReceiver = IntervallMinuten * 60 * 1000;
                        ZeitFuerAlarmReceiver = System.currentTimeMillis() + IntervallMinuten * 60 * 1000;

                    } else {

                        // AlarmManager.INTERVAL_HALF_HOUR is 1,800,000 ms, the same value as the
                        // default "30" minutes.
                        IntervallFuerAlarmReceiver = AlarmManager.INTERVAL_HALF_HOUR;
                        ZeitFuerAlarmReceiver = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR;
                    }

                    if (manager != null) {

                        // Cancelling first guarantees that only one repeating schedule exists
                        // after each resume.
                        manager.cancel(pendingIntent);
                        Log.i("MainActivity Resume", "Vorhandene manager beenden");
                    }

                    // RTC does not wake a sleeping device, and inexact repetition lets the system
                    // batch the alarms, so the checks may run later than the interval.
                    manager.setInexactRepeating(AlarmManager.RTC, ZeitFuerAlarmReceiver, IntervallFuerAlarmReceiver, pendingIntent); //Neuen Dauerauftrag bauen

                    Log.i("MainActivity Resume", "Neuer Task geplant: " + ZeitFuerAlarmReceiver + " Intervall: " + IntervallFuerAlarmReceiver);
                }

            } else {

                // With notifications off, any earlier schedule for this PendingIntent is removed.
                if (manager != null) {

                    manager.cancel(pendingIntent);
                }

                Log.w("MainActivity Resume", "AlarmManager beendet");
            }

        } catch (Exception e) {

            Log.e("Fehler 103", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }

        /**
         *
         * Section Start Einstiegsseite
         *
         */
        try {

            // The blank page and the cleared cache make sure that the page loaded below is rebuilt
            // instead of being shown from an earlier state.
            webView.destroyDrawingCache();
            webView.loadUrl("about:blank");

            // Passing true also removes the cached files on disk.
            webView.clearCache(true);

        } catch (Exception e) {

            Log.e("Fehler 105", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        } finally {

            try {

                    /*--- Zeitverzögerte Start-URL Initialisierung ---*/
                Handler handler = new Handler();

                // The page loads below run 800 ms after the about:blank load issued above.
                int iTmpTimer = 800;

                // A notification starts the activity with "WeWaNoti" set to "EINS", "ZWEI" or
                // "DREI", selecting area 1, area 2 or the map page.
                if (getIntent().getStringExtra("WeWaNoti") != null) { //Einsprung über Notification

                    switch (getIntent().getStringExtra("WeWaNoti")) {

                        case "EINS":
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    MainActivity.this.LadeDWDmitEigenerHTML(1);
                                }
                            }, iTmpTimer);

                            Log.i("MainActivity", "Resume: LadeDWDmitEigenerHTML 1 - EINS");
                            break;

                        case "ZWEI":
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    MainActivity.this.LadeDWDmitEigenerHTML(2);
                                }
                            }, iTmpTimer);

                            Log.i("MainActivity", "Resume: LadeDWDmitEigenerHTML 2 - ZWEI");
                            break;

                        case "DREI":
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    MainActivity.this.LadeAssetsKarte();
                                }
                            }, iTmpTimer);

                            Log.i("MainActivity", "Resume: URL_laden - DREI");
                            break;

                        // Any other non-null value, including the empty string written in finally
                        // below, opens area 1.
                        default:
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    MainActivity.this.LadeDWDmitEigenerHTML(1);
                                }
                            }, iTmpTimer);

                            Log.i("MainActivity", "Resume: LadeDWDmitEigenerHTML DEFAULT 1 - EINS");
                            break;
                    }

                } else {

                    // Without the extra, as on a normal launch, area 1 is shown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.this.LadeDWDmitEigenerHTML(1);
                        }
                    }, iTmpTimer);

                    Log.i("MainActivity", "Resume: LadeDWDmitEigenerHTML 1 ELSE - EINS");
                }

            } catch (Exception e) {

                Log.e("Fehler 114", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

            } finally {

                /**
                 * Notification Intent putExtra leeren
                 **/

                getIntent().putExtra("WeWaNoti", "");
                // The extra is overwritten with "" and the action cleared, so a later resume with
                // the same intent takes the default path to area 1 instead of repeating the
                // notification target.
                getIntent().setAction("");

                Log.i("MainActivity", "Resume: Intent geleert");
            }
        }
    }

    /**
     * Builds the map page from karte.html by inserting the image URL for the region saved under
     * "widgetkarteland" (default "de"), then loads it through a blank page.
     */
    public void LadeAssetsKarte() {

        try {

            sharedpreferences7 = getSharedPreferences("de.ki.wetterwarner_preferences", Context.MODE_PRIVATE);
            karteassets =  "";
            karteassets = loadAssetTextAsString("karte.html");
            // For example, the default "de" gives Konstanten.URL + "de.png".
            karteassets = karteassets.replace("<!--URL-->", Konstanten.URL + sharedpreferences7.getString("widgetkarteland", "de") + ".png");

        } catch (Exception e) {

            Log.e("Fehler 190", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        } finally {

            // Runs in finally, so something is always loaded, even an empty page when the asset
            // read failed.
            webView.loadUrl("about:blank");
            // The map page has no area marker, so the refresh and swap buttons ignore it and the
            // share item shows its hint.
            webView.loadData(karteassets, "text/html", null);
        }

    }

    /**
     * Writes the bitmap as a PNG to the app-private file "karte_tmp.png", replacing any earlier
     * content. It returns true on success, or false after logging when opening, compressing or
     * closing fails.
     */
    public boolean saveImageToInternalStorage(Bitmap image) {

        Log.i("MainActivity", "SaveImageToStorage");

        try {
            // Use the compress method on the Bitmap object to write image to
            // the OutputStream
            FileOutputStream fos = MeinWetterwarner.getAppContext().openFileOutput("karte_tmp.png", Context.MODE_PRIVATE);

            // Writing the bitmap to the output stream

            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The stream is closed only on the success path; an exception before this line goes
            // straight to the catch.
            fos.close();

            // PNG is lossless, so the quality value of 100 above does not change the output.
            return true;
        } catch (Exception e) {

            if (e instanceof IOException) {

                Log.e("Fehler 121", e.getMessage() == null ? "Unbekannter Fehler, IOException e war null." : e.getMessage());

            } else {

                Log.e("Fehler 121", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

            }

            return false;
        }

    }

    /**
     * When the activity leaves the front, the WebView's drawing cache and its memory and disk
     * cache are dropped; onResume reloads the page anyway.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        try {

            // Any exception is logged and does not stop the pause.
            webView.destroyDrawingCache();
            webView.clearCache(true);
        }
        catch (Exception e) {

            Log.e("Fehler 114", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());
        }

    }

    /*--- Section WarnungTeilen
    Wird zum Teilen bzw. Senden
    aktueller Warnungen über Social Media &Co. verwendet.
    iKreis wählt den Warnbereich
    switch(s) = 1 oder 2 bzw. default
    ---*/
    public void WarnungTeilen(int iKreis)
    {

        // Builds a plain-text message from the stored warnings of area 1 or 2 and hands it to the
        // system share chooser. The loop bounds come from Konstanten.iZaehler and iZaehler2, not
        // from the "iZaehler" stored in the preferences. Any other area number only shows a toast.
        try {

            String sTmpLocalWarnungen = "";

            switch (iKreis) {

                case 1:

                    // Reads the same per-area file that LadeDWDmitEigenerHTML renders, so the
                    // shared text matches the stored warnings.
                    sharedpreferences4 = getSharedPreferences("Warnbereich"+iKreis, Context.MODE_PRIVATE);

                                /*--- Durch die einzelnen Pref.-Parms durchlaufen ---*/
                    for (int o = 1; o <= Konstanten.iZaehler; o++)
                    {

                        // For warning texts that contain "Amtliche", the first nine characters are
                        // dropped before the text is added; an index without a stored warning adds
                        // an empty line.
                        if (sharedpreferences4.getString("sWarnung["+o+"]", "").contains("Amtliche")) {

                            // Area 1 lines start with "\r\n> ", while area 2 below uses "\r\n* ".
                            sTmpLocalWarnungen += "\r\n> " + sharedpreferences4.getString("sWarnung["+o+"]", "").substring(9);

                        } else {

                            sTmpLocalWarnungen += "\r\n> " + sharedpreferences4.getString("sWarnung["+o+"]", "");

                        }

                    }

                    // The message starts with the area name wrapped in asterisks, followed by the
                    // warning lines and a fixed two-line trailer.
                    String shareBody =  "*" + sharedpreferences4.getString("sKreis", "KEINE WARNUNG VORHANDEN") + "*"+"\r\n"+ sTmpLocalWarnungen + "\r\n\r\nMehr dazu: http://www.dwd.de\r\n\r\nAndroid Wetterwarner: https://goo.gl/1IBerD";

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                    // The chooser lets the user pick the target app, using the share text as its
                    // title.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));

                    break;

                case 2:

                    // Same steps as area 1, but it reads file "Warnbereich2" and loops up to
                    // Konstanten.iZaehler2.
                    sharedpreferences4 = getSharedPreferences("Warnbereich"+iKreis, Context.MODE_PRIVATE);


                                /*--- Durch die einzelnen Pref.-Parms durchlaufen ---*/
                    for (int o = 1; o <= Konstanten.iZaehler2; o++)
                    {

                        if (sharedpreferences4.getString("sWarnung["+o+"]", "").contains("Amtliche")) {

                            // The same nine-character cut as for area 1 applies here, with an
                            // asterisk as the bullet.
                            sTmpLocalWarnungen += "\r\n* " + sharedpreferences4.getString("sWarnung["+o+"]", "").substring(9);

                        } else {

                            sTmpLocalWarnungen += "\r\n* " + sharedpreferences4.getString("sWarnung["+o+"]", "");

                        }

                    }

                    String shareBody2 =  "*" + sharedpreferences4.getString("sKreis", "KEINE WARNUNG VORHANDEN") + "*"+"\r\n"+ sTmpLocalWarnungen + "\r\n\r\nMehr dazu: http://www.dwd.de\r\n\r\nAndroid Wetterwarner: https://goo.gl/1IBerD";

                    Intent sharingIntent2 = new Intent(Intent.ACTION_SEND);
                    sharingIntent2.setType("text/plain");
                    sharingIntent2.putExtra(Intent.EXTRA_TEXT, shareBody2);

                    startActivity(Intent.createChooser(sharingIntent2, getResources().getString(R.string.share)));

                    break;

                // Reached only for area numbers other than 1 and 2; the drawer only ever passes
                // those two.
                default:
                    Toast.makeText(MeinWetterwarner.getAppContext(), "Irgendwas ging nicht! Der Fehler sollte eigentlich nicht möglich sein. Du hast es dennoch geschafft! APPLAUS! :) Melde Fehlercode \"0x0815-4711-007-KÄSE\" an den Entwickler!", Toast.LENGTH_LONG).show();

                    break;
            }
        }
        catch (Exception e) {

            Log.e("Fehler 115", e.getMessage() == null ? "Unbekannter Fehler, Exception e war null." : e.getMessage());

        }
    }
}
