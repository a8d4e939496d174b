package com.android.companiondevicemanager;

import android.util.Log;
import android.view.View;

/** Click handler for the allow (id 0) and disallow buttons of the responder dialog. */
public final class TrustPairingResponderActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final byte $r8$classId;
    public TrustPairingResponderActivity f$0;

    /**
     * $r8$classId 0 selects allow, which sends 100 and RESULT_OK (-1). Any other value selects
     * disallow, which sends 101 and RESULT_CANCELED (0).
     */
    public TrustPairingResponderActivity$$ExternalSyntheticLambda0(byte b) {
        this.$r8$classId = b;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int resultCode;
        switch (this.$r8$classId) {
            case 0:
                Log.i("CDM_TrustPairingResponderActivity", "allow()");
                resultCode = 100;
                break;
            default:
                Log.i("CDM_TrustPairingResponderActivity", "disallow()");
                resultCode = 101;
                break;
        }
        // f$0 must be assigned before a click. The result goes to the receiver before the activity
        // finishes.
        this.f$0.sendDataToReceiver(resultCode);
        TrustPairingResponderActivity trustPairingResponderActivity = this.f$0;
        trustPairingResponderActivity.setResult(resultCode == 100 ? -1 : 0);
        this.f$0.finish();
    }
}
