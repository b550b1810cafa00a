/*
 * Keeps the app's settings in the default SharedPreferences, reports the active network, and
 * stores string lists as JSON in app-private files. The saved theme index selects a style from
 * THEME_STYLES, and getThemeColorId reads colour attributes from that style. The network checks
 * combine the active network from ConnectivityManager with the user's mobile-data preference.
 * writeSources and readSources save and load one list per file name as a single JSON array, and
 * readSources returns null when that file has never been written.
 */
package com.norrotro.techreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Utility {
    /**
     * Key for the saved theme index, which is used to index THEME_STYLES.
     */
    private static final String PREF_THEME = "theme";
    /**
     * Key for the flag that setChangeTheme and isChangeTheme share.
     */
    private static final String PREF_CHANGE_THEME = "change_theme";
    /**
     * One style per row of R.array.colors_text: row 0 is the night theme, row 1 the default one.
     */
    private static final int[] THEME_STYLES = {R.style.AppTheme_Night, R.style.AppTheme,
            R.style.AppTheme_Red, R.style.AppTheme_Green};

    /**
     * Returns 1, the default AppTheme row, until a theme is saved; any saved value must lie in
     * 0..3 to index THEME_STYLES.
     */
    public static int getThemeCurrentType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(PREF_THEME, 1);
    }

    public static void setTheme(Context context, int themeType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // getThemeCurrentType call right after this already sees the new value.
        preferences.edit().putInt(PREF_THEME, themeType).apply();
    }

    public static boolean isNightMode(Context context) {
        // Index 0 is the night row of THEME_STYLES.
        return getThemeCurrentType(context) == 0;
    }

    public static int getThemeStyleId(Context context) {
        // For example, a saved 2 gives AppTheme_Red.
        return THEME_STYLES[getThemeCurrentType(context)];
    }

    /**
     * The colour resource of the saved theme: its colorPrimary when primary is true, else its
     * colorPrimaryDark.
     */
    public static int getThemeColorId(Context context, boolean primary) {
        TypedArray colors = context.obtainStyledAttributes(getThemeStyleId(context),
                new int[]{primary ? R.attr.colorPrimary : R.attr.colorPrimaryDark});
        // Index 0 is the only requested attribute; the result is 0 when the style does not set it.
        int colorId = colors.getResourceId(0, 0);
        // The TypedArray must be recycled only after its value has been read.
        colors.recycle();
        return colorId;
    }

    /**
     * Set when a new theme is picked, until the MainActivity that the pick starts is created.
     */
    public static void setChangeTheme(Context context, boolean changed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(PREF_CHANGE_THEME, changed).apply();
    }

    public static boolean isChangeTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so no theme change counts as pending before the first pick.
        return preferences.getBoolean(PREF_CHANGE_THEME, false);
    }

    /**
     * The stored preference has the opposite sense: true blocks loading over mobile data, and an
     * unset key counts as false, so mobile loading is allowed by default.
     */
    public static boolean shouldLoadNewsByMobileNetwork(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_key_network);
        return !preferences.getBoolean(key, false);
    }

    public static boolean getNetworkNotificationSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_key_network_notification);
        // Network toasts are on unless the user turns them off.
        return preferences.getBoolean(key, true);
    }

    public static boolean getNetworkProxySetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_key_network_proxy);
        // Defaults to off when the key was never saved.
        return preferences.getBoolean(key, false);
    }

    /**
     * Shows at most one short toast describing the active network, either when forceNotification
     * is true or when the notification preference is on; on mobile the toast also says whether
     * mobile loading is allowed.
     */
    public static void netWorkStateNotification(Context context, boolean forceNotification) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that case leads
        // to the no-network toast.
        NetworkInfo        networkInfo          = connectivityManager.getActiveNetworkInfo();

        if (forceNotification || Utility.getNetworkNotificationSetting(context)) {
            if (networkInfo == null) {
                Toast.makeText(context, context.getResources()
                        .getString(R.string.toast_no_available_network), Toast.LENGTH_SHORT)
                        .show();
            } else {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        if (Utility.shouldLoadNewsByMobileNetwork(context)) {
                            Toast.makeText(context, context.getResources()
                                            .getString(R.string.toast_mobile_setting_on), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(context, context.getResources()
                                            .getString(R.string.toast_mobile_setting_off), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        Toast.makeText(context, context.getResources()
                                        .getString(R.string.toast_wifi), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    // Any type other than mobile or Wi-Fi, such as Ethernet, gets the
                    // unknown-network toast.
                    default:
                        Toast.makeText(context, context.getResources()
                                        .getString(R.string.toast_unknown_network), Toast.LENGTH_SHORT)
                                .show();
                }
            }
        }
    }

    /**
     * True only when a network is connected or connecting and, on mobile, the preference also
     * allows loading; for example, connected mobile with the block preference set gives false.
     */
    public static boolean availableNetWorkToLoad(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo        networkInfo          = connectivityManager.getActiveNetworkInfo();
        boolean            connected;

        if (networkInfo == null) {
            connected = false;
        } else {
            // On mobile the preference must allow loading as well.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connected = networkInfo.isConnectedOrConnecting()
                        && Utility.shouldLoadNewsByMobileNetwork(context);
            } else {
                connected = networkInfo.isConnectedOrConnecting();
            }
        }
        return connected;
    }

    /**
     * Replaces the file's contents with one JSON array string, because MODE_PRIVATE without append
     * truncates the file; a null list is written as an empty array. IOExceptions from opening or
     * writing are printed and not rethrown, but close can still throw.
     */
    public static void writeSources(Context context, ArrayList<String> data, String fileName)
            throws IOException {
        if (data == null) {
            data = new ArrayList<>();
        }
        Writer writer = null;
        // Each string in the list becomes one element of the array.
        JSONArray jsonArray = new JSONArray(data);

        try {
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(outputStream);
            writer.write(jsonArray.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer flushes its buffered characters and closes the file stream;
            // without it the text may never reach the file.
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Returns null when the file does not exist, which callers treat as nothing saved yet. It
     * throws JSONException when the content is not a JSON array.
     */
    public static ArrayList<String> readSources(Context context, String fileName)
            throws IOException, JSONException {
        ArrayList<String> data = new ArrayList<>();

        BufferedReader              reader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            FileInputStream inputStream = context.openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine strips line breaks, which loses nothing here because writeSources writes
            // the array on a single line.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            String jsonString = stringBuilder.toString();
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is cast to String, which matches what writeSources writes.
                data.add((String) jsonArray.get(i));
            }
        } catch (FileNotFoundException e) {
            // No saved file yet
            data = null;
        } catch (IOException e) {
            // Reading fails before any parsing, so the list is returned empty.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                // Closing the reader also closes the underlying file stream.
                reader.close();
            }
        }
        return data;
    }
}
