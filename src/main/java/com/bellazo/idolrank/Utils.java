/*
 * Stateless helpers shared by every screen. All settings live in one private SharedPreferences
 * file named idolrank, written with apply, so a save returns before it reaches disk. apiUrl is a
 * mutable static, so changing it redirects every later request from any screen. accessKeyError and
 * formatTimeString need a Context for resources, and accessKeyError also needs the Activity to
 * navigate from.
 */
package com.bellazo.idolrank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Date;

/**
 * Saved settings (SharedPreferences), the backend's address, image URLs, the refused access key and
 * relative times.
 */
public class Utils {
    /**
     * The backend's base URL: this machine by default. Tests and the start point it at the backend
     * stand-in.
     */
    public static String apiUrl = "http://localhost:8080";

    /**
     * Each call looks the file up again; no Context is kept.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("idolrank", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is unset.
     */
    public String loadStr(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public void saveStr(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public boolean loadBool(Context context, String key) {
        // Unset flags read as false.
        return prefs(context).getBoolean(key, false);
    }

    public void saveBool(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * An empty name gives "", which the adapters show as the bundled user_image. A name that is
     * already an http URL is kept as it is; any other is joined to imageUrl.
     */
    public static String makeUrl(String imageUrl, String name) {
        // Checked first, so an empty name never comes back as imageUrl alone.
        if (name.length() == 0) {
            return "";
        }
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        // Plain concatenation with no separator added, so imageUrl must end with a slash unless
        // the names start with one.
        return imageUrl + name;
    }

    /**
     * The backend refused the saved access key: it is forgotten with what sign-in stored, and
     * MainActivity opens to sign in again in place of the activity.
     */
    public void accessKeyError(Context context, Activity activity) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Exactly the keys that guest sign-in and saveUser write; other settings, such as
        // notification_push_flag, survive.
        for (String key : new String[]{"access_key", "user_type", "name", "user_image", "image_url"}) {
            editor.remove(key);
        }
        editor.apply();
        Toast.makeText(context, R.string.access_key_error, Toast.LENGTH_LONG).show();
        // The new MainActivity finds no access key and signs in as a guest again.
        activity.startActivity(new Intent(context, MainActivity.class));
        activity.finish();
    }

    /**
     * "just now", then minutes, hours and days ago for the last week, else the date.
     */
    public String formatTimeString(Context context, Date date) {
        // Whole minutes, truncated. 59 seconds gives 0, so "just now"; 90 minutes gives 1 hour; 2
        // days 23 hours gives 2 days. A future date gives a negative count and also "just now".
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return context.getString(R.string.just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.minutes_ago, minutes);
        } else if (minutes < 60 * 24) {
            return context.getString(R.string.hours_ago, minutes / 60);
        } else if (minutes < 60 * 24 * 7) {
            return context.getString(R.string.days_ago, minutes / (60 * 24));
        }
        // Seven days or more fall back to the locale's short date format.
        return DateFormat.getDateFormat(context).format(date);
    }
}
