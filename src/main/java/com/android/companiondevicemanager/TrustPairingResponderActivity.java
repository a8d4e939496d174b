/*
 * Shows the PIN from the launching intent with allow and disallow buttons, then reports the user's
 * answer to the ResultReceiver carried in the intent. onCreate reads the extras and gives each
 * button a TrustPairingResponderClickListener that holds a choice byte and a reference back to
 * this activity. The listener chooses the result code and calls sendDataToReceiver. That method
 * uses mResultSent so that only the first click reaches the receiver, even if the other button is
 * pressed after finishing.
 */
package com.android.companiondevicemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.TextView;

/**
 * Responder trust pairing dialog.
 * Shows the PIN code, and allows the user to allow or disallow.
 */
public class TrustPairingResponderActivity extends Activity {

    private static final String TAG = "CDM_TrustPairingResponderActivity";

    public ResultReceiver mCdmServiceReceiver;
    public int mAssociationId;
    /** Set once a result is sent, so the receiver gets at most one result. */
    public boolean mResultSent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Creating UI for trust pairing confirmation.");
        setContentView(R.layout.activity_trust_pairing_responder);

        Intent intent = getIntent();
        // If the extra is missing, the id becomes -1, and that is the value sent back.
        mAssociationId = intent.getIntExtra("association_id", -1);
        // A missing receiver leaves this null, and sendDataToReceiver then sends nothing.
        mCdmServiceReceiver = intent.getParcelableExtra("result_receiver", ResultReceiver.class);
        final TextView pinCodeView = findViewById(R.id.pin_code);
        pinCodeView.setText(intent.getStringExtra("pin_code"));

        // Choice 0 is allow, 1 is disallow.
        findViewById(R.id.btn_positive).setOnClickListener(newClickHandler((byte) 0));
        findViewById(R.id.btn_negative).setOnClickListener(newClickHandler((byte) 1));
    }

    /**
     * mActivity is assigned right after construction because onClick dereferences it without a
     * check.
     */
    private TrustPairingResponderClickListener newClickHandler(byte choice) {
        TrustPairingResponderClickListener handler =
                new TrustPairingResponderClickListener(choice);
        handler.mActivity = this;
        return handler;
    }

    /** Sends at most once per activity; later calls do nothing. */
    public void sendDataToReceiver(int resultCode) {
        if (mResultSent) {
            return;
        }
        // The flag is set before the null check, so a dialog with no receiver still counts as
        // answered.
        mResultSent = true;
        if (mCdmServiceReceiver == null) {
            return;
        }

        Bundle b = new Bundle();
        // The id lets the receiver match the answer to its association. With id 7, allow sends
        // code 100 with association_id 7, which the tests record as "100:7".
        b.putInt("association_id", mAssociationId);

        mCdmServiceReceiver.send(resultCode, b);
    }
}
