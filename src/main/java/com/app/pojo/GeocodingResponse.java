package com.app.pojo;

import java.util.ArrayList;

/**
 * Reverse-geocoding reply; only the status and each result's formatted address are read.
 */
public class GeocodingResponse {

    private String status;
    private ArrayList<Result> results;

    public String getStatus() {
        return status;
    }

    public ArrayList<Result> getResults() {
        return results;
    }

    public static class Result {

        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
