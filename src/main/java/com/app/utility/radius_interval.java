package com.app.utility;

/**
 * Publish radius and interval (seconds) sent back by respondToAppointment and updateApptStatus.
 */
public class radius_interval {

    private String Radius;
    private String PubnubInterval;

    public String getRadius() {
        return Radius;
    }

    public String getPubnubInterval() {
        return PubnubInterval;
    }
}
