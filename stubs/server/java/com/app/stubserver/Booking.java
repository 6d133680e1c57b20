// Stand-in server for tests and runs: a booking as the in-memory test server keeps it; not the
// real backend's record.
package com.app.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class Booking {
    // status codes of the app: 1 requested, 3 rejected, 4 cancelled by driver, 6 on the way,
    // 7 arrived, 8 begun, 9 completed, 10 cancelled by passenger, 11 invoice open (cash to collect, rating)
    public long bid;
    public String driverEmail;
    public int status;
    public String sid = "", passengerName = "", passengerPhone = "", passengerChannel = "";
    public String pickupAddress = "", dropAddress = "";
    public double pickLat, pickLng;
    public Double dropLat, dropLng;    // null while no drop is set
    public String dt, pingId = "";     // dt "yyyy-MM-dd HH:mm:ss" (UTC)
    public boolean manual;
    public int riders;
    public String paymentType = "1";   // "1" cash
    public long requestedAt, acceptedAt, arrivedAt, begunAt, droppedAt;   // epoch ms, 0 = not yet
    public Double actualPickLat, actualPickLng;
    public Map<Integer, JsonArray> routes = new HashMap<>();              // app_route sent with each status
    public double distanceMetres;
    public int minutes, speedLimitSeconds;
    public JsonObject invoice;
    public double amountCollected, actualAmount;
    public Double rating;
    public String cancelReason;
}
