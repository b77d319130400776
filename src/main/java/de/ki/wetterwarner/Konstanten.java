/*
 * Holds shared values as static fields: base URLs for outside links, and HTML templates whose
 * placeholders are written as HTML comments. It also holds mutable counters, text and 15-by-15
 * string tables, kept in two parallel sets.
 */
package de.ki.wetterwarner;

class Konstanten {
 public static final String URL = "http://www.wettergefahren.de/DWD/warnungen/warnapp_gemeinden/warnungen_gemeinde_map_";
 /**
  * The same <!--ID--> marker appears in the link and in the div id, so one replacement pairs the
  * toggle link with its hidden div, which starts with display:none.
  */
 public static final String ElementKlappbar = "<br><br><a href=\"javascript:toggle('<!--ID-->')\">Mögliche Gefahren</a><div id=\"<!--ID-->\" style=\"display:none\"><!--Instruction--></div>";
 /**
  * Has an <!--ElementKlappbar--> slot where the ElementKlappbar snippet fits. <!--Farbe--> fills
  * both the cell background and the font colour, so the O is drawn in the same colour as its cell.
  */
 public static final String WarnelementA = "<table style=\"width:100%;\" class=\"beispiel\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><caption><!--Warnung--></caption><tr><th bgcolor=\"#<!--Farbe-->\" rowspan=\"3\"><font color=\"#<!--Farbe-->\">O</font></th></tr><tr><td style=\"text-align:left;\" colspan=\"3\"><!--Warntext--><!--ElementKlappbar--></td></tr><tr><td><!--Von--></td><td>bis</td><td><!--Bis--></td></tr></table>"; 
 /**
  * The receivers append the stored district code directly after kreis=.
  */
 public static final String ADAPTER = "http://api.warndaten.example/json.php?kreis=";
 public static String sFewisBenutzer = "";
 public static String sFewisPasswort = "";
 public static final String FEWISURL = "https://www.fewis.dwd.de/mobil/";
 public static final String DWDWARN = "http://www.dwd.de/warnungen"; //Deutscher Wetterdienst Warnungen
 public static final String DWDRADAR = "http://www.dwd.de/radarfilm";
 public static final String DWDSAT = "http://www.dwd.de/satellitenwetter";
 public static final String DWDUV = "http://www.dwd.de/uvindex";
 public static final String FACEBOOK = "http://www.facebook.com/DeutscherWetterdienst";
 public static final String YOUTUBE = "http://www.youtube.com/user/DWDderWetterdienst";
 public static final String TWITTER = "http://www.twitter.com/DWD_presse";
 public static final String FLICKR = "http://www.flickr.com/photos/deutscherwetterdienst";
 public static final String HNDURL = "http://mhwz.de/"; //Hochwasser
 public static final String BBKURL = "http://www.warnung.bund.de/"; //Bundesamt für Bevölkerungsschutz und Katastrophenhilfe
 public static final String LAWINEURL = "http://www.avalanches.org/eaws/en/main.php";
 public static final String DWDPOLLEN = "http://www.dwd.de/pollenflug";
 public static final String BYLAWINEURL = "http://www.lawinenwarndienst-bayern.de/mobile/"; //Bayern
 public static final String DWDWALD = "http://www.dwd.de/waldbrand";
 public static String sFirstWarnkreis;
 
 public static String sKreis = "";
 public static int iZaehler = 1;
 /**
  * Final only fixes the array reference; its 15 by 15 cells stay writable and start out as null.
  */
 public static final String[][] TempSpeicher = new String [15][15];
 
 public static String sKreis2 = "";
 public static int iZaehler2 = 1;
 public static final String[][] TempSpeicher2 = new String [15][15];
 
 public static Boolean bKarteTransparent = false;
 
 public static long TiSta;
 public static long TiSta2;
}
