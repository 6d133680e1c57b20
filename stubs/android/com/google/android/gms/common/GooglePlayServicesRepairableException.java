// Stand-in for Play services' GooglePlayServicesRepairableException: a plain checked exception;
// not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
