/*
 * Runs a foreground service that removes raw contacts whose primary display name begins with a
 * user-chosen prefix, read through Common_UTL under the key STARTWITH. A start-foreground intent
 * launches the DeleteAll task, which runs newdel in the background, and then posts an ongoing
 * notification. When the task finishes, it reports success or the error and stops the service. The
 * other recognised actions only toast, and the stop-foreground action ends the service at once.
 * deleteAll works instead on numbered names under Find_Friends_Fragments.CONTACT_NAME, keeping its
 * resumable range in the "PRIV" preferences.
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

public class Delete_Contacts_Startswith_service extends Service {

    private static final String LOG_TAG = "DeleteContacts";

    /**
     * Public static flag visible to other classes; it is cleared when the deletion task completes.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * Holds the notification that keeps the service in the foreground.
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
            // The delete task works off the main thread, so this notification and toast show while
            // deletion is still underway.
            new DeleteAll().execute("");
            showNotification();
            Toast.makeText(this, "Contacts Deleting Service Started!", Toast.LENGTH_SHORT).show();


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
            // Drops the notification and ends the service without waiting for any running delete
            // task.
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Creates an ongoing notification that opens MainActivity in a new, cleared task when tapped.
     * It then calls startForeground with id 101, so the system treats the service as foreground
     * while it deletes.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.marothiatechs.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // The launcher bitmap is resized to 128 by 128 pixels for the notification's large icon.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle("Deleting Created Contacts")
                .setTicker("It Will Take a time")
                .setContentText("Please Wait")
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
        // Because both the task's completion and the stop-foreground action end the service, this
        // toast appears after either one.
        Toast.makeText(this, "Service Detroyed!", Toast.LENGTH_SHORT).show();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Reads the prefix on every run, so a newly stored STARTWITH value applies to the next
     * deletion. Provider errors propagate to doInBackground.
     */
    void newdel() throws Exception {

        // With prefix = "Ab" the pattern is Ab%, removing every raw contact whose primary name
        // starts with Ab in any ASCII case. A % or _ in prefix also acts as a wildcard.
        String prefix = Common_UTL.get_str("STARTWITH", this);

        getContentResolver().
                delete(
                        ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY
                                + " like ?",
                        new String[]{
                                prefix + "%"
                        }
                );

    }

    /**
     * Deletes contacts numbered from START_DELETE up to FROM - 1, taking both from "PRIV" with a
     * default of 0. Before deleting, it polls the contacts filter for CONTACT_NAME until rows
     * appear, then confirms that the first row's name starts with CONTACT_NAME.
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
            // After 400 empty polls, roughly 2000 seconds, the loop stops. The still-empty cursor
            // then makes hasRows false, so the method only closes the cursor.
            if (time >= 400)
                break;
        }


        try {
            boolean hasRows = cursor.moveToFirst();

            ContentResolver mContentResolver = getContentResolver();
            Log.d(LOG_TAG, "hasRows - " + hasRows);
            if (hasRows) {
                Log.d(LOG_TAG, "inside true - " + cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                // The filter can return contacts that merely contain the name somewhere, so
                // deletion happens only if the first match begins with CONTACT_NAME.
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).startsWith(Find_Friends_Fragments.CONTACT_NAME)) {

                    Log.d(LOG_TAG, "inside true - 2");
                    for (int i = START_DELETE; i < FR; i++) {
                        Log.d(LOG_TAG, "deleting " + i);

                        // For i = 12 the pattern is CONTACT_NAME%12, which matches any name that
                        // starts with CONTACT_NAME and ends with 12, for example CONTACT_NAME112.
                        String where = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " LIKE '" + Find_Friends_Fragments.CONTACT_NAME + "%" + i + "'";
                        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
                        op_list.add(ContentProviderOperation
                                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                                .withSelection(where, null)
                                .build());
                        // One batch per index means a failure part way leaves the lower indexes
                        // deleted and the rest untouched.
                        mContentResolver.applyBatch(ContactsContract.AUTHORITY, op_list);
                    }
                    // For START_DELETE = 0 and FROM = 4, the loop deletes indexes 0 to 3 and then
                    // saves 3.
                    putINT("START_DELETE", FR - 1);
                }
            }
            cursor.close();
        } catch (Exception e) {
            // If anything throws, START_DELETE is saved with its starting value, and the cursor is
            // still closed.
            putINT("START_DELETE", START_DELETE);
            Log.d(LOG_TAG, "" + e);
            cursor.close();
        }

    }

    /**
     * Stores one integer in the private "PRIV" preferences. apply schedules the write, and commit
     * then performs it synchronously.
     */
    void putINT(String id, int val) {
        SharedPreferences sp = getSharedPreferences("PRIV", MODE_PRIVATE);
        SharedPreferences.Editor sd = sp.edit();
        sd.putInt(id, val);
        sd.apply();
        sd.commit();
    }

    /**
     * Returns the stored integer for id, or defalt if the key has never been written.
     */
    int getINT(String id, int defalt) {
        SharedPreferences pf = getSharedPreferences("PRIV", MODE_PRIVATE);
        return pf.getInt(id, defalt);
    }

    /**
     * Runs newdel on a worker thread. It then shows the outcome, clears the running flag and stops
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
         * The result is null on success and the exception text on failure.
         */
        protected String doInBackground(
                String[] params) {

            try {

                Log.d(LOG_TAG,"Deleting...");
                // An error is logged and handed to onPostExecute, which reports it.
                newdel();
            } catch (Exception e) {
                Log.d(LOG_TAG, "" + e);
                return "" + e;
            }
            return null;
        } // doInBackground

        protected void onPostExecute(
                String result) {

            IS_SERVICE_RUNNING = false;
            Toast.makeText(getApplicationContext(), result == null ? "Delete Contacts Successfully..."
                    : "Delete Contacts Failed: " + result, Toast.LENGTH_SHORT).show();
            stopForeground(true);
            stopSelf();
            return;

        }
    }

}
