/*
 * Static helpers for storing values in app-private SharedPreferences. Ints go to the file "INFO"
 * and strings to the separate file "INF", so a key saved with putINT is readable only through
 * getINT, and one saved with save_str only through get_str.
 */
package find.friends.whatsap;

import android.content.Context;
import android.content.SharedPreferences;

public class Common_UTL {

    public static void putINT(String name, int value, Context context) {
        SharedPreferences shared = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(name, value);
        editor.apply();
        // apply has already queued an asynchronous write, and commit then writes synchronously, so
        // the call blocks until the value is on disk.
        editor.commit();
    }

    public static int getINT(String name, int default_value, Context context) {
        SharedPreferences shared = context.getSharedPreferences("INFO", Context.MODE_PRIVATE);
        return shared.getInt(name, default_value);
    }

    public static void save_str(String name, String value, Context context) {
        SharedPreferences shared = context.getSharedPreferences("INF", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = shared.edit();
        editor.putString(name, value);
        editor.apply();
        editor.commit();
    }

    public static String get_str(String name, Context context) {
        SharedPreferences shared = context.getSharedPreferences("INF", Context.MODE_PRIVATE);
        // An absent key yields an empty string rather than null.
        return shared.getString(name, "");
    }
}
