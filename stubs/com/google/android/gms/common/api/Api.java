// Stand-in for Google Play services (a sign-in service, not served here).
package com.google.android.gms.common.api;

public class Api {
}
