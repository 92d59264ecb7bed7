/* Stand-in for Google Play services' client callbacks, which no registry serves: only what is called. */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    interface OnConnectionFailedListener {
    }
}
