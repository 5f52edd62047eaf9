/*
 * Runs a foreground service that removes the raw contacts whose primary display name begins with
 * Find_Friends_Fragments.CONTACT_NAME. A start-foreground intent launches the DeleteAll task,
 * which calls newdel on a background thread, and then posts the ongoing notification. When the
 * task ends, onPostExecute shows the outcome and stops the service. The other recognised actions
 * only show a toast, and the stop-foreground action tears the service down directly. deleteAll,
 * putINT and getINT keep a resumable index range in the "PRIV" preferences file under the keys
 * FROM and START_DELETE.
 */
package find.friends.whatsap;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class DeleteContacts extends Service {

    private static final String LOG_TAG = "DeleteContacts";

    /**
     * Public static flag shared with other classes; the deletion task sets it back to false when
     * it finishes.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * The notification built by showNotification and handed to startForeground.
     */
    Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers no intent
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startforeground")) {
            Log.i(LOG_TAG, "Received Start Foreground Intent ");
            // The deletion runs on a background thread, so the notification and toast below appear
            // while it is still working.
            new DeleteAll().execute("");
            showNotification();
            Toast.makeText(this, R.string.toast_33, Toast.LENGTH_SHORT).show();


        } else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.prev")) {
            Log.i(LOG_TAG, "Clicked Previous");
            Toast.makeText(this, "Clicked Previous!", Toast.LENGTH_SHORT).show();
        } else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.play")) {
            Log.i(LOG_TAG, "Clicked Play");
            Toast.makeText(this, "Clicked Play!", Toast.LENGTH_SHORT).show();
        } else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.next")) {
            Log.i(LOG_TAG, "Clicked Next");
            Toast.makeText(this, "Clicked Next!", Toast.LENGTH_SHORT).show();
        } else if (intent.getAction().equals(
                "com.marothiatechs.foregroundservice.action.stopforeground")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Removes the foreground notification first, then asks the system to end the service.
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Builds an ongoing notification whose tap opens MainActivity in a fresh task. It then
     * promotes the service to the foreground under notification id 101, so the service keeps
     * running while contacts are removed.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.marothiatechs.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // The launcher icon is decoded and scaled to 128 by 128 pixels without filtering, for use
        // as the large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.toast_34))
                .setTicker(getString(R.string.toast_35))
                .setContentText(getString(R.string.toast_15))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(
                        Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();
        startForeground(101,
                notification);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Deletes, in one provider call, every raw contact whose primary display name is CONTACT_NAME
     * followed by any text. With CONTACT_NAME "FF", it removes both "FF1" and "FF 20". The name
     * goes in as a bound argument, and any failure propagates to the caller.
     */
    void newdel() throws Exception {
        getContentResolver().
                delete(
                        ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY
                        + " like ?",
                        new String[]{
                                Find_Friends_Fragments.CONTACT_NAME + "%"
                        }
                );
    }

    /**
     * Deletes numbered contacts from index START_DELETE up to, but not including, FROM; both
     * values are read from preferences with a default of 0. It first waits for the contacts filter
     * to return rows for CONTACT_NAME. It then checks that the first row's display name really
     * starts with that name before deleting anything.
     */
    void deleteAll() throws InterruptedException {

        int FR = getINT("FROM", 0);
        int START_DELETE = getINT("START_DELETE", 0);

        Uri uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_FILTER_URI,
                Find_Friends_Fragments.CONTACT_NAME);
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        int size = cursor.getCount();
        Log.d(LOG_TAG, "size " + size);
        Log.d(LOG_TAG, START_DELETE + " - " + FR);
        int time = 0;
        // Poll every 5 seconds until matching contacts appear, at most 400 times
        while (size == 0) {
            cursor.close();
            Thread.sleep(5000);

            uri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_FILTER_URI,
                    Find_Friends_Fragments.CONTACT_NAME);
            cursor = getContentResolver().query(uri, null, null, null, null);
            size = cursor.getCount();
            Log.d(LOG_TAG, "size " + size + " time" + time);
            time++;
            // The wait gives up after 400 polls, about 2000 seconds. The cursor then still has no
            // rows, so hasRows is false and nothing is deleted.
            if (time >= 400)
                break;
        }


        try {
            boolean hasRows = cursor.moveToFirst();

            ContentResolver mContentResolver = getContentResolver();
            Log.d(LOG_TAG, "hasRows - " + hasRows);
            if (hasRows) {
                Log.d(LOG_TAG, "inside true - " + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                // The filter URI matches parts of names, so this guard continues only when the
                // first returned contact starts with CONTACT_NAME.
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).startsWith(Find_Friends_Fragments.CONTACT_NAME)) {

                    Log.d(LOG_TAG, "inside true - 2");
                    for (int i = START_DELETE; i < FR; i++) {
                        Log.d(LOG_TAG, "deleting " + i);

                        // For i = 7 the pattern is CONTACT_NAME%7. It matches any name that starts
                        // with CONTACT_NAME and ends in 7, so CONTACT_NAME17 matches as well as
                        // CONTACT_NAME7.
                        String where = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " LIKE '" + Find_Friends_Fragments.CONTACT_NAME + "%" + i + "'";
                        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
                        op_list.add(ContentProviderOperation
                                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                                .withSelection(where, null)
                                .build());
                        // Each index gets its own single-operation batch, so an exception stops
                        // the loop with the earlier indexes already deleted.
                        mContentResolver.applyBatch(ContactsContract.AUTHORITY, op_list);
                    }
                    // With START_DELETE = 3 and FROM = 6, the loop deletes indexes 3, 4 and 5 and
                    // then stores 5 as the next start.
                    putINT("START_DELETE", FR - 1);
                }
            }
            cursor.close();
        } catch (Exception e) {
            // On any failure the starting index is written back unchanged, so the next run covers
            // the whole range again.
            putINT("START_DELETE", START_DELETE);
            Log.d(LOG_TAG, "" + e);
            cursor.close();
        }

    }

    /**
     * Writes one integer to the private "PRIV" preferences. apply queues the write, and commit
     * then writes it synchronously.
     */
    void putINT(String id, int val) {
        SharedPreferences sp = getSharedPreferences("PRIV", MODE_PRIVATE);
        SharedPreferences.Editor sd = sp.edit();
        sd.putInt(id, val);
        sd.apply();
        sd.commit();
    }

    /**
     * Reads an integer from the same "PRIV" file, returning defalt when the key is absent.
     */
    int getINT(String id, int defalt) {
        SharedPreferences pf = getSharedPreferences("PRIV", MODE_PRIVATE);
        return pf.getInt(id, defalt);
    }

    /**
     * Background task that performs newdel off the main thread, then reports the result and ends
     * the service on the main thread.
     */
    private class DeleteAll
            extends AsyncTask<String, Integer, String> {
        int count;
        String res;

        DeleteAll() {
            count = 0;
        }

        protected void onPreExecute() {
        }

        /**
         * Returns null when newdel succeeds; otherwise it returns the exception's string form.
         */
        protected String doInBackground(
                String[] params) {

            try {

                Log.d(LOG_TAG,"Deleting...");
                // An exception is logged and handed to onPostExecute as the result.
                newdel();
            } catch (Exception e) {
                Log.d(LOG_TAG, "" + e);
                return "" + e;
            }
            return null;
        } // doInBackground

        protected void onPostExecute(
                String result) {

            // Runs on the main thread after doInBackground. A non-null result is newdel's error;
            // stopSelf follows either way.
            IS_SERVICE_RUNNING = false;
            // R.string.delete_failed receives the error text as its format argument.
            Toast.makeText(getApplicationContext(), result == null ? getString(R.string.toast_36)
                    : getString(R.string.delete_failed, result), Toast.LENGTH_SHORT).show();
            stopForeground(true);
            stopSelf();
            return;

        }
    }

}
