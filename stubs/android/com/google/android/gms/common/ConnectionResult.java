// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base): the
// result code that means Google Play services are available.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
