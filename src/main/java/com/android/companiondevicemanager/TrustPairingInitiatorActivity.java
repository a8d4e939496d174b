/*
 * Shows a trust pairing confirmation dialog built from intent extras: PIN, association id, remote
 * device name, calling package and user, device profile, trust type codes and a ResultReceiver. It
 * reports at most once to that receiver through sendDataToReceiver. The allow button sends 100.
 * The disallow button sends 101, and so does onStop when the activity stops without a result while
 * the screen is interactive and unlocked. mResultSent guards that single report, and a "cancel"
 * extra in onCreate or onNewIntent sets it and finishes without sending anything. Trust type codes
 * are passed to TrustTypeListAdapter, which renders them as expandable rows.
 */
package com.android.companiondevicemanager;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.assist.AssistContent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Initiator trust pairing dialog.
 * Shows trust types, PIN code, and allows the user to allow or disallow.
 */
public class TrustPairingInitiatorActivity extends Activity {

    private static final String TAG = "CDM_TrustPairingInitiatorActivity";

    public ResultReceiver mCdmServiceReceiver;
    public String mPinCode;
    public CharSequence mCompanionDeviceName;
    public int mAssociationId;
    /**
     * Set once a result has been sent or a cancel intent has arrived; it blocks later sends and
     * stops onStop from cancelling.
     */
    public boolean mResultSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that carries the cancel extra finishes before any view is built; setting
        // mResultSent keeps the onStop that follows from sending 101.
        if (getIntent() != null && getIntent().getBooleanExtra("cancel", false)) {
            Log.i(TAG, "Receive cancel intent in onCreate, finishing.");
            mResultSent = true;
            finish();
            return;
        }

        Log.i(TAG, "Creating UI for trust pairing confirmation.");

        // Hides non-system overlay windows while this dialog is showing.
        getWindow().addSystemFlags(SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
        setContentView(R.layout.activity_trust_pairing_initiator);

        final TextView title = findViewById(R.id.title);
        final TextView summary = findViewById(R.id.summary);
        final TextView pinCodeView = findViewById(R.id.pin_code);
        final Button allowButton = findViewById(R.id.btn_positive);
        final Button disallowButton = findViewById(R.id.btn_negative);

        Intent intent = getIntent();
        mPinCode = intent.getStringExtra("pin_code");
        // Defaults to -1 when the extra is absent, and that value is still returned in the result
        // bundle.
        mAssociationId = intent.getIntExtra("association_id", -1);
        mCompanionDeviceName = intent.getCharSequenceExtra("remote_device_name");
        String callingPackage = intent.getStringExtra("package_name");
        int packageNameUserId = intent.getIntExtra("user_id", UserHandle.USER_SYSTEM);
        mCdmServiceReceiver = intent.getParcelableExtra("result_receiver", ResultReceiver.class);
        String deviceProfile = intent.getStringExtra("device_profile");

        // Set device profile icon
        ImageView profileIcon = findViewById(R.id.profile_icon);
        if (profileIcon != null) {
            // The icon is shown only when the profile maps to a non-null resource in
            // PROFILE_ICONS; a null or unknown profile hides it.
            if (CompanionDeviceResources.PROFILE_ICONS.containsKey(deviceProfile)) {
                Integer iconResId = CompanionDeviceResources.PROFILE_ICONS.get(deviceProfile);
                if (iconResId != null) {
                    profileIcon.setImageDrawable(
                            getResources().getDrawable(iconResId, null));
                    profileIcon.setVisibility(VISIBLE);
                } else {
                    profileIcon.setVisibility(GONE);
                }
            } else {
                profileIcon.setVisibility(GONE);
            }
        }

        // A missing PIN or receiver throws NullPointerException here, so onCreate cannot finish
        // without them.
        Objects.requireNonNull(mPinCode);
        Objects.requireNonNull(mCdmServiceReceiver);

        // Starts as the raw package name, so if the label lookup for the given user throws, the
        // package name is shown instead.
        CharSequence appLabel = callingPackage;
        if (appLabel != null) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo info = pm.getApplicationInfoAsUser(
                        callingPackage,
                        PackageManager.ApplicationInfoFlags.of(0), packageNameUserId);
                appLabel = pm.getApplicationLabel(info);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get application label for " + callingPackage, e);
            }
        }

        // A missing package extra leaves the label null; an empty string gives the summary format
        // a non-null argument.
        if (appLabel == null) {
            appLabel = "";
        }
        String localDeviceName = Settings.Global.getString(
                getContentResolver(), "device_name");
        // Falls back to the hardware model when the global device name setting is unset or empty.
        if (TextUtils.isEmpty(localDeviceName)) {
            localDeviceName = Build.MODEL;
        }
        title.setText(getString(R.string.trust_pairing_initiator_title));
        summary.setText(Utils.getHtmlFromResources(this,
                R.string.trust_pairing_initiator_summary,
                appLabel,
                mCompanionDeviceName != null ? mCompanionDeviceName : "",
                localDeviceName));
        pinCodeView.setText(mPinCode);

        // Trust types list
        RecyclerView trustTypeList = findViewById(R.id.trust_type_list);
        View borderBottom = findViewById(R.id.border_bottom);
        int[] trustTypes = intent.getIntArrayExtra("trust_types");
        // The list and its bottom border are shown only for a non-empty trust type array; a null
        // or empty array hides both.
        if (trustTypes != null && trustTypes.length > 0) {
            List<Integer> types = new ArrayList<>();
            for (int t : trustTypes) {
                types.add(t);
            }
            trustTypeList.setLayoutManager(new LinearLayoutManager(this));
            TrustTypeListAdapter adapter = new TrustTypeListAdapter();
            // The adapter's public fields have no defaults, and binding reads mExpandedPositions,
            // mTrustTypes and mContext, so all three are set before the adapter is attached.
            adapter.mExpandedPositions = new SparseBooleanArray();
            adapter.mContext = this;
            adapter.mTrustTypes = types;
            adapter.notifyDataSetChanged();
            trustTypeList.setAdapter(adapter);
            trustTypeList.setVisibility(VISIBLE);
            if (borderBottom != null) {
                borderBottom.setVisibility(VISIBLE);
            }
        } else {
            trustTypeList.setVisibility(GONE);
            if (borderBottom != null) {
                borderBottom.setVisibility(GONE);
            }
        }

        allowButton.setOnClickListener((v) -> {
            Log.i(TAG, "allow()");
            // Sending before finish means mResultSent is already true when onStop runs, so the
            // stop does not also send 101.
            sendDataToReceiver(100);
            setResult(Activity.RESULT_OK);
            finish();
        });
        disallowButton.setOnClickListener((v) -> {
            Log.i(TAG, "disallow()");
            sendDataToReceiver(101);
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A cancel delivered to the running dialog finishes it without notifying the receiver.
        if (intent != null && intent.getBooleanExtra("cancel", false)) {
            Log.i(TAG, "Receive cancel intent in onNewIntent, finishing.");
            mResultSent = true;
            finish();
        }
    }

    @Override
    public void onProvideAssistContent(AssistContent content) {
        super.onProvideAssistContent(content);
        content.setDefaultIntent(new Intent());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Acts only when nothing was sent and the stop is not a configuration change such as
        // rotation, which recreates the activity rather than dismissing it.
        if (!mResultSent && !isChangingConfigurations()) {
            PowerManager powerManager = getSystemService(PowerManager.class);
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            // Turning the screen off or showing the lock screen stops the activity without the
            // user leaving the dialog, so it stays open for their return.
            if ((powerManager != null && !powerManager.isInteractive())
                    || (keyguardManager != null && keyguardManager.isKeyguardLocked())) {
                Log.i(TAG, "Screen non-interactive or Keyguard locked; keeping dialog alive.");
                return;
            }

            Log.i(TAG, "Dialog moved to background or stopped without result; "
                    + "cancelling trust pairing.");
            Log.i(TAG, "disallow()");
            sendDataToReceiver(101);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Sends resultCode with a bundle holding only the association id. The flag is set before the
     * null check, so with no receiver every later call is still a no-op.
     */
    public void sendDataToReceiver(int resultCode) {
        if (mResultSent) {
            return;
        }
        mResultSent = true;
        if (mCdmServiceReceiver == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putInt("association_id", mAssociationId);

        mCdmServiceReceiver.send(resultCode, b);
    }
}
