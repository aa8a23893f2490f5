/*
 * Static helpers shared across the app: getters and setters that keep login credentials, run and
 * activity flags, voice volume, a contact book and a call record list in SharedPreferences, plus a
 * JSON-encoded map from Wi-Fi SSID to PBX address and last connect date. Every setter writes with
 * commit, and each getter pairs with its setter through the same preference file and key.
 * Alongside these sit a time difference helper, a current SSID lookup, and a ping-based
 * reachability check that blocks until the ping process ends. There are also a soft keyboard hider
 * and logging gated by DEBUG_MODE.
 */
package com.jaldevik.symcall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    
    /**
     * Compile-time constant read by logd and logwtf; while false, nothing is logged, though
     * callers still build their message strings.
     */
    public static final boolean DEBUG_MODE = false;

    /**
     * Used by both readSymSsidSet and writeSymSsidSet, so a connect date written as text parses
     * back with the same layout; precision is one second, so milliseconds are lost on the round
     * trip.
     */
    public final static String SSID_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public final static String DATE_PATTERN = "MM月dd日 HH:mm:ss";
    /**
     * Main preference file holding credentials, flags, volume, activity state and the SSID set;
     * the contact book and call records live in their own files.
     */
    public final static String SYMCALL_PREF = "SymcallPreferences";

    public final static String SYM_USR_ID = "symcall_usr_id";
    public final static String SYM_USR_PWD = "symcall_usr_pwd";
    public final static String FIRST_RUN = "first_run";
    public final static String FIRST_LOGIN = "first_login";
    public final static String SYM_BOOK = "symbook";
    public final static String SYM_BOOK_PREF = "callbook";
    public final static String CALL_RECORD_LIST = "callList";
    public final static String CALL_RECORD_LIST_PREF = "callRecordList";
    public final static String VOICE_VOLUME = "voice_volume";

    public final static String MAIN_ACTIVITY_STATE = "MainActivityState";

    /*SSID + PBX IP dictionary*/
    public final static String SYM_SSID_SET = "symcall_ssid_set";
    /* Use when read/write ssid dictionary*/
    public final static String CONNECT_DATE = "connect_date";
    /**
     * Each SSID set entry is an object with SYM_PBX_IP and CONNECT_DATE, wrapped in a single-key
     * object named by the SSID; SSID_ARRAY names the array holding all such wrappers.
     */
    public final static String SYM_PBX_IP = "sym_pbx_ip";
    public final static String SSID_ARRAY = "ssid_array";

    /**
     * Request count passed to ping -c, which fixes how many replies isIpaddrReachable waits for.
     */
    private final static int PING_CNT = 3;
    
    /**
     * Value kept per SSID in the map built by readSymSsidSet and written by writeSymSsidSet.
     */
    public static class SsidInfo {
        public SsidInfo(String ipStr, Date date) {
            symPbxIp = ipStr;
            connectDate = date;
        }

        public String symPbxIp;
        public Date connectDate;
    }

    /**
     * Picks which truncated unit timeDiff returns.
     */
    public enum TIME_TYPE {
        DAY,
        HOUR,
        MIN,
        SEC
    }

    public enum CALL_STATUS {
        RINGING,
        TALKING,
        END
    }

    /**
     * Both a missing key and a stored empty string come back as null, so after writeUsrId("") this
     * returns null, not "".
     */
    public static String readUsrId(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        String usrIdString = pref.getString(Utils.SYM_USR_ID, "");
        if (usrIdString.equals("")) {
            return null;
        }
        return usrIdString;
    }

    /**
     * commit blocks until the preference file is written; its boolean result is ignored.
     */
    public static void writeUsrId(String str, Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Utils.SYM_USR_ID, str);
        editor.commit();
    }

    /**
     * Same empty-to-null rule as readUsrId: a stored "" is reported as no password.
     */
    public static String readUsrPwd(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        String usrPwdString = pref.getString(Utils.SYM_USR_PWD, "");
        if (usrPwdString.equals("")) {
            return null;
        }
        return usrPwdString;
    }

    public static void writeUsrPwd(String str, Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Utils.SYM_USR_PWD, str);
        editor.commit();
    }

    /**
     * Defaults to true when the key was never written, so a fresh install reads as first run until
     * writeFirstRunMark(false) is called.
     */
    public static boolean readFirstRunMark(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        boolean firstRunMark = pref.getBoolean(Utils.FIRST_RUN, true);

        return firstRunMark;
    }

    public static void writeFirstRunMark(boolean value, Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Utils.FIRST_RUN, value);
        editor.commit();
    }

    /**
     * Same default-true rule as readFirstRunMark, on its own key.
     */
    public static boolean readFirstLoginMark(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        boolean firstLoginMark = pref.getBoolean(Utils.FIRST_LOGIN, true);

        return firstLoginMark;
    }

    public static void writeFirstLoginMark(boolean value, Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Utils.FIRST_LOGIN, value);
        editor.commit();
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON, since
     * list stays null after the caught exception; otherwise returns what decodePrefSymbook builds.
     */
    public static ArrayList<SymConnMsg.SymElemSymUsr> readSymbook(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYM_BOOK_PREF, Context.MODE_PRIVATE);
        String sym = pref.getString(Utils.SYM_BOOK, "");
        logwtf("read PrefSymbook: " + sym);
        if (sym.equals("")) {
            return null;
        }
        SymConnMsg msg = new SymConnMsg();
        ArrayList<SymConnMsg.SymElemSymUsr> list = null;
        try {
            JSONObject symbook = new JSONObject(sym);
            list = msg.decodePrefSymbook(symbook);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Replaces the whole stored book with the encoding of usrList; reading it back goes through
     * decodePrefSymbook, so the two SymConnMsg methods must keep matching layouts.
     */
    public static void writeSymbook(ArrayList<SymConnMsg.SymElemSymUsr> usrList, Context context) {
        SharedPreferences pref = context.getSharedPreferences(Utils.SYM_BOOK_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        SymConnMsg msg = new SymConnMsg();
        String prefSymbook = msg.encodePrefSymbook(usrList);
        logwtf("write Pref Symbook: " + prefSymbook);
        editor.putString(Utils.SYM_BOOK, prefSymbook);
        editor.commit();
    }

    /**
     * Same null rules as readSymbook: nothing stored or unparseable JSON yields null, otherwise
     * the list from decodePrefCallList.
     */
    public static ArrayList<CallItemData.CallItem> readCallRecordList(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.CALL_RECORD_LIST_PREF, Context.MODE_PRIVATE);
        String sym = pref.getString(Utils.CALL_RECORD_LIST, "");
        logwtf("read PrefCallRecordList: " + sym);
        if (sym.equals("")) {
            return null;
        }

        CallItemData data = new CallItemData();
        ArrayList<CallItemData.CallItem> list = null;
        try {
            JSONObject callList = new JSONObject(sym);
            list = data.decodePrefCallList(callList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * A null list or context returns without writing, so the previously stored call list stays as
     * it was.
     */
    public static void writeCallRecordList(ArrayList<CallItemData.CallItem> callList, Context context) {
        if (callList == null || context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(Utils.CALL_RECORD_LIST_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        CallItemData data = new CallItemData();
        String prefCallList = data.encodePrefCallList(callList);
        logwtf("write Pref CallList: " + prefCallList);
        editor.putString(Utils.CALL_RECORD_LIST, prefCallList);
        editor.commit();
    }

    /**
     * Defaults to false when never written.
     */
    public static boolean readMainActivityState(Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        boolean state = pref.getBoolean(Utils.MAIN_ACTIVITY_STATE, false);

        return state;
    }

    public static void writeMainActivityState(boolean value, Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Utils.MAIN_ACTIVITY_STATE, value);
        editor.commit();
    }

    /**
     * maxVolume is only the fallback for a never-written key; a stored value is returned as is,
     * without being limited to maxVolume.
     */
    public static int readVoiceVolume(Context context, int maxVolume) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);

        int volume = pref.getInt(Utils.VOICE_VOLUME, maxVolume);
        return volume;
    }

    public static void writeVoiceVolume(int value, Context context) {
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(Utils.VOICE_VOLUME, value);
        editor.commit();
    }

    /**
     * Always returns a map, never null. The stored text has the shape
     * {"ssid_array":[{"<ssid>":{"sym_pbx_ip":...,"connect_date":...}},...]}. An empty or missing
     * value makes the JSONObject constructor throw, which is caught and gives an empty map; if a
     * later entry fails to parse, entries read before it remain.
     */
    public static HashMap<String, SsidInfo> readSymSsidSet(Context context) {
        HashMap<String, SsidInfo> symSsidSet = new HashMap<String, SsidInfo>();
        SharedPreferences pref;
        pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        String ssidStr = pref.getString(Utils.SYM_SSID_SET, "");
        logwtf("readSymSsidSet : ssidStr: " + ssidStr);

        SimpleDateFormat df = new SimpleDateFormat(SSID_DATE_PATTERN);
        JSONObject symSsidInfo;
        Date date;
        try {
            JSONArray ssidArray = new JSONObject(ssidStr).getJSONArray(SSID_ARRAY);
            if (ssidArray != null) {
                logwtf("ssid array:" + ssidArray.toString());
                for (int i = 0; i < ssidArray.length(); i++) {
                    JSONObject ssidObj = ssidArray.getJSONObject(i);
                    // Each array element holds one key, the SSID; only the first key is read, so
                    // extra keys in an element are ignored.
                    String ssid = ssidObj.keys().next();
                    symSsidInfo = ssidObj.getJSONObject(ssid);
                    String ip = symSsidInfo.getString(SYM_PBX_IP);
                    date = df.parse(symSsidInfo.getString(CONNECT_DATE));

                    // A repeated SSID in the array overwrites the earlier entry, so the later one
                    // wins.
                    symSsidSet.put(ssid, new SsidInfo(ip, date));
                }
            }
        } catch (JSONException e) {
            logwtf("read PrefSsidSet exception");
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return symSsidSet;
    }

    /**
     * Serializes the whole map and overwrites the stored set in the layout readSymSsidSet parses;
     * array order follows HashMap iteration and is not fixed.
     */
    public static void writeSymSsidSet(Context context, HashMap<String, SsidInfo> symSsidSet) {
        JSONObject ssidInfo;
        JSONObject connectInfo;
        JSONArray ssidArray = new JSONArray();

        Iterator<Map.Entry<String, SsidInfo>> i = symSsidSet.entrySet().iterator();
        Map.Entry<String, SsidInfo> onceEntry = null;
        while (i.hasNext()) {
            connectInfo = new JSONObject();
            onceEntry = i.next();
            SsidInfo info = onceEntry.getValue();
            // Formats connectDate to the second, matching what readSymSsidSet parses.
            SimpleDateFormat df = new SimpleDateFormat(SSID_DATE_PATTERN, Locale.getDefault());
            String dateString = df.format(info.connectDate);
            ssidInfo = new JSONObject();
            try {
                connectInfo.put(SYM_PBX_IP, info.symPbxIp);
                connectInfo.put(CONNECT_DATE, dateString);
                ssidInfo.put(onceEntry.getKey(), connectInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Appended even if a put above threw, in which case the element may be empty or
            // partial.
            ssidArray.put(ssidInfo);
        }

        JSONObject ssidJobject = new JSONObject();
        try {
            ssidJobject.put(SSID_ARRAY, ssidArray);
        } catch (JSONException e) {
            logwtf("write PrefSsidSet exception");
            e.printStackTrace();
        }

        SharedPreferences pref = context.getSharedPreferences(Utils.SYMCALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        logwtf("write Pref ssid set: " + ssidJobject.toString());
        editor.putString(Utils.SYM_SSID_SET, ssidJobject.toString());
        editor.commit();
    }
    
    /**
     * Returns date1 minus date2 in the chosen unit, truncated toward zero by long division, and
     * negative when date1 is earlier. Example: a 90,000 ms gap gives SEC 90, MIN 1, HOUR 0, DAY 0.
     */
    public static Long timeDiff(Date date1, Date date2, TIME_TYPE type) {
        Long diff = date1.getTime() - date2.getTime();

        Long timeDay = diff / (1000 * 60 * 60 * 24);
        Long timeHour = diff / (1000 * 60 * 60);
        Long timeMin = diff / (1000 * 60);
        Long timeSec = diff / (1000);

        switch (type) {
            case DAY:
                return timeDay;
            case HOUR:
                return timeHour;
            case MIN:
                return timeMin;
            case SEC:
                return timeSec;
            default:
                return timeMin;
        }
    }

    /**
     * getSSID can return the name wrapped in double quotes; they are removed only when the string
     * both starts and ends with a quote, e.g. "\"Lab\"" becomes Lab, while an unquoted name passes
     * through unchanged.
     */
    public static String getCurSsidStr(WifiManager wifiManager) {
        WifiInfo wifi = wifiManager.getConnectionInfo();
        String ssidStr = wifi.getSSID();

        /* strip the surrounding quotes from the SSID */
        if (ssidStr != null && ssidStr.indexOf("\"") == 0
            && ssidStr.lastIndexOf("\"") == ssidStr.length() - 1) {
            ssidStr = ssidStr.substring(1, ssidStr.length() - 1);
        }
        return ssidStr;
    }
    
    /**
     * True exactly when getPingOutput returns text; since that runs ping in a child process and
     * reads it to the end, the calling thread blocks for the whole ping run.
     */
    public static boolean isIpaddrReachable(String ipAddr) {
        String timeRes = getPingOutput(ipAddr);
        
        boolean isReachable;
        if (timeRes == null) {
            isReachable = false;
        } else {
            isReachable = true;
        }
        logwtf("isIpaddrReachable: " + isReachable);
        return isReachable;
    }
    
    /**
     * Runs ping with PING_CNT requests, reads all of its standard output and extracts a summary;
     * any exception while starting, reading or parsing leads to null.
     */
    private static String getPingOutput (String address) {
        char[] buffer = new char[4096];
        StringBuffer output = new StringBuffer();
        Process pingProc = null;
        String pingOutput;

        BufferedReader in = null;
        try {
            pingProc = Runtime.getRuntime().exec("ping -c "+ PING_CNT + "  " + address);
            in = new BufferedReader(new InputStreamReader(pingProc.getInputStream()));
            // Reads in 4096-char chunks until end of stream, which arrives when the ping process
            // closes its output.
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                output.append(buffer, 0, read);
            }
            pingOutput = output.toString();

            /* any parse failure of the ping output counts as unreachable */
            String[] parsedStr = pingOutput.split("---");
            // The text is cut at each "---" and the third piece is then cut at "rtt"; with fewer
            // than three pieces this index throws and the general catch below returns null.
            String[] parsedTime = parsedStr[2].split("rtt");
            if (parsedStr.length == 0 ||parsedTime.length == 0) {
                return null;
            }
            
            // Without a second "---" piece or a split at "rtt" there is no summary to build, so
            // null.
            if (parsedStr.length == 1 || parsedTime.length == 1) {
                return null;
            }
            
            // Joins the second "---" piece minus its first character, the text before "rtt", and
            // the text after "rtt" minus its first character.
            String returnStr = parsedStr[1].substring(1, parsedStr[1].length()) + parsedTime[0]
                + parsedTime[1].substring(1, parsedTime[1].length());
                
            return returnStr;
        } catch (IOException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }
            return null;
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (pingProc != null) {
                pingProc.destroy();
            }
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with nothing focused it
     * builds a new View on this activity so there is still a view to take a token from.
     */
    public static void closeSoftKeyboard(Activity curActivity) {
        InputMethodManager imm = (InputMethodManager) curActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = curActivity.getCurrentFocus();

        if (v == null) {
            v = new View(curActivity);
        }

        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Both log helpers do nothing while DEBUG_MODE is false; logwtf logs through Log.wtf under a
     * different tag.
     */
    public static void logd(String msg) {
        if (DEBUG_MODE == true) {
            Log.d("Symcall_Debug", msg);
        }
    }

    public static void logwtf(String msg) {
        if (DEBUG_MODE == true) {
            Log.wtf("Symcall_Debug Utils", msg);
        }
    }
}
