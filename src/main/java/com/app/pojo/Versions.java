/*
 * Serializable holder for a single text field, andDriver, read through its getter.
 */
package com.app.pojo;

import java.io.Serializable;

public class Versions implements Serializable {

    private String andDriver;


    public String getAndDriver() {
        return andDriver;
    }

}
