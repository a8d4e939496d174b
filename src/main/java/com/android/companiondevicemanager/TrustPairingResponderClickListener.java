/*
 * Turns a click on one of the responder dialog's buttons into its answer. It picks result code 100
 * or 101 from mChoice, passes it to the activity's receiver, sets the activity result and finishes
 * the activity. mActivity is a public field that the activity fills after construction.
 */
package com.android.companiondevicemanager;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/** Click handler for the allow (choice 0) and disallow buttons of the responder dialog. */
public final class TrustPairingResponderClickListener implements View.OnClickListener {
    public final byte mChoice;
    public TrustPairingResponderActivity mActivity;

    /**
     * mChoice 0 selects allow, which sends 100 and RESULT_OK (-1). Any other value selects
     * disallow, which sends 101 and RESULT_CANCELED (0).
     */
    public TrustPairingResponderClickListener(byte choice) {
        mChoice = choice;
    }

    @Override
    public void onClick(View view) {
        int resultCode;
        // Only 0 allows. Byte 1 and every other value fall to default.
        switch (mChoice) {
            case 0:
                Log.i("CDM_TrustPairingResponderActivity", "allow()");
                resultCode = 100;
                break;
            default:
                Log.i("CDM_TrustPairingResponderActivity", "disallow()");
                resultCode = 101;
                break;
        }
        // mActivity must be assigned before a click. The result goes to the receiver before the
        // activity finishes.
        mActivity.sendDataToReceiver(resultCode);
        // The activity result is derived from the code, so 100 gives RESULT_OK and 101 gives
        // RESULT_CANCELED. A click after finishing still runs these lines, but the receiver is not
        // called again.
        mActivity.setResult(resultCode == 100 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        mActivity.finish();
    }
}
