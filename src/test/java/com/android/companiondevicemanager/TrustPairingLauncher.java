/*
 * Builds the launching intent from system properties, adding each string extra only when its
 * property is set. It then creates the responder or the initiator dialog and prints its title,
 * summary, PIN, icon state and trust type rows. Finally it clicks one button and prints the
 * receiver's result and whether the dialog is finishing.
 */
package com.android.companiondevicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts one dialog as the system service does, from -D properties, prints what it shows, clicks
 * and prints what its receiver gets: see the README. Robolectric stands for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustPairingLauncher {

    @Test
    public void launch() {
        Intent intent = new Intent();
        for (String name : new String[] {"pin_code", "remote_device_name", "package_name",
                "device_profile"}) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        // association_id defaults to 1 when the property is absent or is not a decodable integer.
        intent.putExtra("association_id", Integer.getInteger("association_id", 1));
        // trust_types is a comma-separated list, so "0,2" becomes {0, 2}. A non-numeric entry
        // throws NumberFormatException, and an empty value leaves the extra out.
        String types = System.getProperty("trust_types", "");
        if (!types.isEmpty()) {
            intent.putExtra("trust_types",
                    Arrays.stream(types.split(",")).mapToInt(Integer::parseInt).toArray());
        }
        // With a null handler, this prints during the click, before the "finished" line.
        intent.putExtra("result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                System.out.println("Receiver got result " + resultCode
                        + " for association " + data.getInt("association_id"));
            }
        });

        // Any dialog value other than "responder", including none, starts the initiator.
        Class<? extends Activity> dialogClass = "responder".equals(System.getProperty("dialog"))
                ? TrustPairingResponderActivity.class : TrustPairingInitiatorActivity.class;
        Activity dialog = Robolectric.buildActivity(dialogClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An id that is not in the dialog's layout gives null and is skipped. TextViews print
        // their text, and other views print whether they are shown.
        for (int id : new int[] {R.id.title, R.id.summary, R.id.pin_code, R.id.profile_icon}) {
            View view = dialog.findViewById(id);
            if (view != null) {
                System.out.println(dialog.getResources().getResourceEntryName(id) + ": "
                        + (view instanceof TextView ? ((TextView) view).getText()
                                : view.isShown() ? "shown" : "hidden"));
            }
        }
        ViewGroup list = dialog.findViewById(R.id.trust_type_list);
        // A null list ends the loop at once. Only rows currently attached as children are printed.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("trust type: " + ((TextView) list.getChildAt(i)
                    .findViewById(R.id.trust_type_name)).getText());
        }

        // The click defaults to allow. Any value other than "allow" presses the negative button.
        String click = System.getProperty("click", "allow");
        System.out.println("clicking " + click);
        dialog.findViewById("allow".equals(click) ? R.id.btn_positive : R.id.btn_negative)
                .performClick();
        System.out.println("finished: " + dialog.isFinishing());
    }
}
