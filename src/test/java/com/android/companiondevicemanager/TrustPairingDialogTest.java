/*
 * Robolectric tests for the initiator and responder trust pairing dialogs. Each test builds an
 * activity from one shared intent: PIN 123456, association 7, a remote device name and a receiver
 * that records every result in mResults. The tests then check the shown views, clicks, key and
 * accessibility handling, and lifecycle events. The final assertions on mResults prove exactly
 * which answers reached the receiver.
 */
package com.android.companiondevicemanager;

import static android.os.Looper.getMainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.assist.AssistContent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrustPairingDialogTest {

    /**
     * This is the app's own package, so the initiator can resolve its label for the summary. An
     * uninstalled package such as com.example.gone falls back to the raw package name.
     */
    private static final String PACKAGE = "com.android.companiondevicemanager";

    /** Each result that reached the receiver, as "resultCode:association_id". */
    private final List<String> mResults = new ArrayList<>();

    /**
     * A ResultReceiver with a null handler runs onReceiveResult directly in the sending thread, so
     * mResults is filled during performClick itself.
     */
    private Intent intent() {
        return new Intent().putExtra("pin_code", "123456").putExtra("association_id", 7)
                .putExtra("remote_device_name", "Pixel Watch")
                .putExtra("result_receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        mResults.add(resultCode + ":" + data.getInt("association_id"));
                    }
                });
    }

    private ActivityController<TrustPairingInitiatorActivity> initiator(Intent intent) {
        ActivityController<TrustPairingInitiatorActivity> controller =
                Robolectric.buildActivity(TrustPairingInitiatorActivity.class, intent).setup();
        // Idling the main looper runs any posted UI work before the assertions read views.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int drawableId(View view, int id) {
        // The resource id the drawable was created from lets icons be compared against R.drawable
        // values.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void initiatorShowsRequest() {
        // Setting device_name makes the summary name "My Phone". Without it, the summary falls
        // back to Build.MODEL, as the next test expects.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "device_name", "My Phone");

        Activity activity = initiator(intent().putExtra("package_name", PACKAGE)
                .putExtra("device_profile", "android.app.role.COMPANION_DEVICE_WATCH")).get();

        assertEquals("Set up trust with another device?", text(activity, R.id.title));
        // startsWith is used because the summary continues past this sentence.
        assertTrue(text(activity, R.id.summary).startsWith("Companion Device Manager wants to pair"
                + " Pixel Watch with My Phone as trusted devices."));
        assertEquals("123456", text(activity, R.id.pin_code));
        assertEquals(R.drawable.ic_profile_watch,
                drawableId(activity.getWindow().getDecorView(), R.id.profile_icon));
        assertTrue(activity.findViewById(R.id.profile_icon).isShown());
    }

    @Test
    public void initiatorFallsBackWithoutProfileLabelDeviceNameOrTypes() {
        // No profile, an unknown package, no device_name and no trust_types exercise every
        // fallback at once.
        Activity activity = initiator(intent().putExtra("package_name", "com.example.gone")).get();

        assertFalse(activity.findViewById(R.id.profile_icon).isShown());
        assertTrue(text(activity, R.id.summary).startsWith(
                "com.example.gone wants to pair Pixel Watch with " + Build.MODEL + " "));
        assertFalse(activity.findViewById(R.id.trust_type_list).isShown());
        assertFalse(activity.findViewById(R.id.border_bottom).isShown());
    }

    @Test
    public void initiatorSendsOneAnswer() {
        ActivityController<TrustPairingInitiatorActivity> allowed = initiator(intent());
        allowed.get().findViewById(R.id.btn_positive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(allowed.get()).getResultCode());
        assertTrue(allowed.get().isFinishing());
        // A second click after finishing, followed by pause and stop, must send nothing more.
        allowed.get().findViewById(R.id.btn_negative).performClick();
        allowed.pause().stop();

        Activity disallowed = initiator(intent()).get();
        disallowed.findViewById(R.id.btn_negative).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(disallowed).getResultCode());
        assertTrue(disallowed.isFinishing());

        // Exactly one answer arrives per dialog: 100 from the allowed one and 101 from the
        // disallowed one, both tagged with association 7.
        assertEquals(List.of("100:7", "101:7"), mResults);
    }

    @Test
    public void cancelFinishesWithoutResult() {
        // Cancel is tested both at launch and through newIntent on a running dialog. Either way
        // the dialog finishes, and stopping it afterwards reports nothing.
        ActivityController<TrustPairingInitiatorActivity> atStart =
                initiator(intent().putExtra("cancel", true));
        ActivityController<TrustPairingInitiatorActivity> running = initiator(intent());
        running.newIntent(new Intent().putExtra("cancel", true));

        for (ActivityController<TrustPairingInitiatorActivity> controller :
                List.of(atStart, running)) {
            assertTrue(controller.get().isFinishing());
            controller.pause().stop();
        }
        assertEquals(List.of(), mResults);
    }

    @Test
    public void stopUnansweredDisallowsUnlessLockedOrScreenOff() {
        // A dialog left unanswered finishes on stop and reports disallow, code 101.
        ActivityController<TrustPairingInitiatorActivity> left = initiator(intent());
        left.pause().stop();
        assertTrue(left.get().isFinishing());

        ActivityController<TrustPairingInitiatorActivity> locked = initiator(intent());
        KeyguardManager keyguard = locked.get().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        locked.pause().stop();
        // The keyguard is unlocked again so that the next dialog is stopped with only the screen
        // off.
        shadowOf(keyguard).setKeyguardLocked(false);
        ActivityController<TrustPairingInitiatorActivity> screenOff = initiator(intent());
        shadowOf(screenOff.get().getSystemService(PowerManager.class)).setIsInteractive(false);
        screenOff.pause().stop();
        assertFalse(locked.get().isFinishing() || screenOff.get().isFinishing());
        // Only the first dialog answered. The locked and screen-off dialogs stayed open and sent
        // nothing.
        assertEquals(List.of("101:7"), mResults);
    }

    @Test
    public void trustTypeRowsExpandAndCollapse() {
        // Type 9 has no resources, so its row shows the fallback strings, while type 0 shows
        // "Unlock".
        RecyclerView list = initiator(intent().putExtra("trust_types", new int[] {0, 9})).get()
                .findViewById(R.id.trust_type_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Unknown trust type", text(row(list, 1), R.id.trust_type_name));
        assertEquals("Unknown trust type summary", text(row(list, 1), R.id.trust_type_summary));
        assertFirstRow(list, false);

        // A click expands the first row, so its summary becomes visible.
        row(list, 0).performClick();
        shadowOf(getMainLooper()).idle();
        assertFirstRow(list, true);

        // The row starts expanded from the click, and each key then toggles it: Enter collapses,
        // Space expands and D-pad center collapses again.
        boolean expanded = true;
        for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_DPAD_CENTER}) {
            // Key up is not handled and does not toggle the row. Only key down of these three keys
            // does.
            assertFalse(row(list, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertTrue(row(list, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            shadowOf(getMainLooper()).idle();
            expanded = !expanded;
            assertFirstRow(list, expanded);
        }
        // Other keys, such as A, are not consumed.
        assertFalse(row(list, 0).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    private static View row(RecyclerView list, int position) {
        // The position must be laid out, otherwise there is no view holder and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertFirstRow(RecyclerView list, boolean expanded) {
        View row = row(list, 0);
        assertEquals("Unlock", text(row, R.id.trust_type_name));
        assertEquals(expanded, row.findViewById(R.id.trust_type_summary).isShown());
        // An expanded row shows the expand-less icon, and a collapsed row shows the expand-more
        // icon.
        assertEquals(expanded ? R.drawable.btn_expand_less : R.drawable.btn_expand_more,
                drawableId(row, R.id.trust_type_expand_button));
        // The click action's label names what a click would do, such as "Expand, Unlock" while the
        // row is collapsed.
        AccessibilityAction click = row.createAccessibilityNodeInfo().getActionList().stream()
                .filter(a -> a.equals(AccessibilityAction.ACTION_CLICK)).findFirst().get();
        assertEquals((expanded ? "Collapse" : "Expand") + ", Unlock", click.getLabel());
    }

    @Test
    public void assistContentGetsEmptyIntent() {
        AssistContent content = new AssistContent();

        // The assist intent must equal an empty Intent and carry no extras, so the PIN and
        // receiver from the launching intent do not appear there.
        initiator(intent()).get().onProvideAssistContent(content);

        assertTrue(content.getIntent().filterEquals(new Intent()));
        assertEquals(null, content.getIntent().getExtras());
    }

    @Test
    public void missingPinOrReceiverAbortsCreate() {
        // Creating the initiator without either the PIN or the receiver must throw
        // NullPointerException.
        for (String extra : new String[] {"pin_code", "result_receiver"}) {
            Intent intent = intent();
            intent.removeExtra(extra);
            assertThrows(NullPointerException.class, () ->
                    Robolectric.buildActivity(TrustPairingInitiatorActivity.class, intent).create());
        }
    }

    @Test
    public void responderAnswersOnce() {
        // The responder shares the receiver contract. A second click after finishing sends
        // nothing, so only "100:7" and "101:7" arrive.
        Activity allowed = Robolectric.buildActivity(TrustPairingResponderActivity.class,
                intent()).setup().get();
        assertEquals("123456", text(allowed, R.id.pin_code));
        allowed.findViewById(R.id.btn_positive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(allowed).getResultCode());
        assertTrue(allowed.isFinishing());
        allowed.findViewById(R.id.btn_negative).performClick();

        Activity disallowed = Robolectric.buildActivity(TrustPairingResponderActivity.class,
                intent()).setup().get();
        disallowed.findViewById(R.id.btn_negative).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(disallowed).getResultCode());

        assertEquals(List.of("100:7", "101:7"), mResults);
    }
}
