// Stand-in for Nearby Connections' status codes, on play-services-basement's common codes.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = CommonStatusCodes.SUCCESS;
    public static final int STATUS_ERROR = CommonStatusCodes.ERROR;

    private ConnectionsStatusCodes() {
    }
}
