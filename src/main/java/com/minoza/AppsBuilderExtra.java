/*
 * Starts a Play services location client, but only when the application reports GPS as enabled.
 * The client is kept in a static field of AppsBuilderApplication, and connect is called at once.
 * This object serves as both the connection listener and the failure listener.
 */
package com.minoza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Retrieves the user's location through Play services' LocationClient.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    public void initUserLocationRetrieve(Activity mContext, AppsBuilderApplication mApplication) {
        if (mApplication.getGpsEnabled()) {
            setUserLocationRetrieve(mContext);
        }
    }

    public void setUserLocationRetrieve(Context mContext) {
        // Each call replaces the static client with a new one, so the field always holds the
        // client that was created last.
        AppsBuilderApplication.mLocationClient = new LocationClient(mContext, this, this);
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }
}
