// Stand-in for Google Play services' GooglePlayServicesRepairableException: plain, local; not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
