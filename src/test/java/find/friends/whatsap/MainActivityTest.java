/*
 * Drives MainActivity by clicking its buttons and checks what the deletion services do to contacts
 * held by ContactsProviderStandIn under ContactsContract.AUTHORITY. AsyncTask work is held on a
 * PausedExecutorService until finishDeletion runs it and drains the main looper, so assertions
 * made before that see the pre-deletion state. A click only records the service intent; tap
 * returns that intent and run hands it to a freshly built service. The static IS_SERVICE_RUNNING
 * flags are asserted directly, because MainActivity keeps the running state there.
 */
package find.friends.whatsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a user does: MainActivity over the contacts stand-in, then taps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Paused, so queued background work runs only when finishDeletion calls runAll.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Context context;
    private MainActivity activity;

    @Before
    public void startApp() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Registers the in-memory provider under the real contacts authority, so the app's
        // ContentResolver calls reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void deleteCreatedRemovesOnlyTheAppsContacts() {
        String prefix = Find_Friends_Fragments.CONTACT_NAME;
        addContacts(prefix + " 1", prefix + " 2", "Alice");
        // Builds the service from the recorded intent and delivers it as start id 1.
        DeleteContacts service = run(DeleteContacts.class, tap(R.id.delete_created)).get();
        // Already true before any deletion, because MainActivity sets it from toggle at click
        // time.
        assertTrue(DeleteContacts.IS_SERVICE_RUNNING);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Pins the id the service passes when it goes to the foreground.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Deleting Created Contacts", shadowOf(notification).getContentTitle());
        // Tapping the notification must reopen MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Contacts Deleting Service Started!"));

        // Until here the deletion is only queued; this runs it and the main-looper work that
        // follows, such as the toast and stopSelf.
        finishDeletion();
        // Both prefixed names are gone and Alice survives.
        assertEquals(Arrays.asList("Alice"), contactNames());
        assertTrue(ShadowToast.showedToast("Delete Contacts Successfully..."));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DeleteContacts.IS_SERVICE_RUNNING);
    }

    @Test
    public void deleteStartingWithRemovesTypedPrefixInAnyCase() {
        // With prefix "Ab", "Abc" and "abd" are deleted but "Xab" stays: the match ignores case
        // and must start the name.
        addContacts("Abc", "abd", "Xab");
        ((EditText) activity.findViewById(R.id.starts_with)).setText("Ab");
        run(Delete_Contacts_Startswith_service.class, tap(R.id.delete_starting));

        finishDeletion();
        assertEquals(Arrays.asList("Xab"), contactNames());
        // The typed text was saved before the start intent went out.
        assertEquals("Ab", Common_UTL.get_str("STARTWITH", context));
        assertFalse(Delete_Contacts_Startswith_service.IS_SERVICE_RUNNING);
    }

    @Test
    public void secondTapStopsTheRunningService() {
        ServiceController<DeleteContacts> controller =
                run(DeleteContacts.class, tap(R.id.delete_created));
        DeleteContacts service = controller.get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // A repeat start command with no action (start id 2) keeps the service sticky and running.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Still one notification after two start commands.
        assertEquals(1, shadowOf(notifications).size());

        // The second click flips the flag at once, but the service stops only when this intent is
        // delivered below as start id 3.
        Intent stop = tap(R.id.delete_created);
        assertEquals("com.marothiatechs.foregroundservice.action.stopforeground", stop.getAction());
        assertFalse(DeleteContacts.IS_SERVICE_RUNNING);
        controller.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping also removes the foreground notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void failedDeletionIsNotReportedAsSuccess() {
        // Replaces the provider registered in startApp, so every delete from either service
        // throws.
        Robolectric.setupContentProvider(DeniedContacts.class, ContactsContract.AUTHORITY);
        run(DeleteContacts.class, tap(R.id.delete_created));
        finishDeletion();
        // The toast carries the exception's toString: its class name, then its message.
        assertEquals("Delete Contacts Failed: java.lang.SecurityException: Permission Denial",
                ShadowToast.getTextOfLatestToast());

        run(Delete_Contacts_Startswith_service.class, tap(R.id.delete_starting));
        finishDeletion();
        assertEquals("Delete Contacts Failed: java.lang.SecurityException: Permission Denial",
                ShadowToast.getTextOfLatestToast());
        // Neither failing run may also claim success.
        assertFalse(ShadowToast.showedToast("Delete Contacts Successfully..."));
    }

    /** Refuses every deletion, as the contacts provider does without WRITE_CONTACTS. */
    public static class DeniedContacts extends ContactsProviderStandIn {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new SecurityException("Permission Denial");
        }
    }

    /**
     * Returns the next service intent recorded by the shadow application, or null if the click
     * started none.
     */
    private Intent tap(int button) {
        activity.findViewById(button).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        // Calls onCreate, then onStartCommand with flags 0 and start id 1; the controller lets
        // later commands reach the same instance.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private void finishDeletion() {
        // Order matters: the background task must finish before the main looper is idled, or the
        // work it posts there is not yet queued.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addContacts(String... names) {
        for (String name : names) {
            ContentValues values = new ContentValues();
            values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
            // Only the display name is stored, which is the single column the provider keeps.
            context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        }
    }

    private List<String> contactNames() {
        List<String> names = new ArrayList<>();
        // With no selection this returns every remaining row; try-with-resources closes the
        // cursor.
        try (Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.DISPLAY_NAME_PRIMARY}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
