// Stand-in for Play services' GooglePlayServicesNotAvailableException: a plain checked exception;
// not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
