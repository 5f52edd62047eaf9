/*
 * Wires two buttons to contact-deletion services. On first start it asks for WRITE_CONTACTS, and
 * each tap then sends a start or stop intent through toggle. The returned state goes straight into
 * that service's static IS_SERVICE_RUNNING flag, so the flag changes at tap time rather than when
 * the service acts. The prefix button stores the typed text under STARTWITH with Common_UTL before
 * its start intent is sent.
 */
package find.friends.whatsap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Launcher screen. Each button starts its deletion service, or stops it when it is running.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The services delete contacts, which needs this permission granted at run time.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 1);
        }

        final EditText startsWith = findViewById(R.id.starts_with);
        findViewById(R.id.delete_created).setOnClickListener(v ->
                DeleteContacts.IS_SERVICE_RUNNING =
                        toggle(DeleteContacts.class, DeleteContacts.IS_SERVICE_RUNNING));
        findViewById(R.id.delete_starting).setOnClickListener(v -> {
            if (!Delete_Contacts_Startswith_service.IS_SERVICE_RUNNING) {
                // Saved only on a starting tap, so editing the field while the service runs leaves
                // the stored prefix unchanged.
                Common_UTL.save_str("STARTWITH", startsWith.getText().toString(), this);
            }
            Delete_Contacts_Startswith_service.IS_SERVICE_RUNNING = toggle(
                    Delete_Contacts_Startswith_service.class,
                    Delete_Contacts_Startswith_service.IS_SERVICE_RUNNING);
        });
    }

    /**
     * Sends the service its start action, or its stop action when it is running. Returns whether
     * it runs afterwards.
     */
    private boolean toggle(Class<?> service, boolean running) {
        // MainActivityTest pins the stop action string, so both services must recognise these
        // exact actions.
        startService(new Intent(this, service).setAction(running
                ? "com.marothiatechs.foregroundservice.action.stopforeground"
                : "com.marothiatechs.foregroundservice.action.startforeground"));
        // Example: running true sends the stop action and returns false, which the caller writes
        // back into the flag.
        return !running;
    }
}
