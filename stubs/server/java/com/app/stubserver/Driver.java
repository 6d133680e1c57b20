// Stand-in server for tests and runs: a driver account as the in-memory test server keeps it
// (seeded from seed.json or created by masterSignup1); not the real backend's record.
package com.app.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Driver {
    public String email, password, fname = "", lname = "", phone = "", mid, driverid, profilePic = "";
    public String token;               // current session token, null when signed out
    public String deviceId, pushToken;
    public String listener, channel;   // listener channel (booking messages arrive there), the driver's own channel
    public List<Vehicle> vehicles = new ArrayList<>();
    public String vehicleId = "", cityId = "", typeId = "";
    public String masStatus = "4";     // "3" on duty, "4" off duty
    public double lat, lng;
    public JsonObject lastLocation;    // last updateDriverLocation body
    public List<Bank> banks = new ArrayList<>();
    public List<Double> ratings = new ArrayList<>();
    public double cashCollected;
    public long bookingId;             // booking the driver is on, 0 when free
    public String lastTripTime = "";   // drop time of the last completed trip

    public static class Vehicle {
        public String VehileId = "", brand = "", vehModle = "", licPlateNum = "", TypeImage = "";
        public String typeId = "", typeName = "", cityId = "", insuranceNum = "", seatCapacity = "";
    }

    public static class Bank {
        public String bankName, accountHolder, accountNumber;
    }

    public Vehicle vehicle(String id) {
        for (Vehicle v : vehicles) {
            if (v.VehileId.equals(id)) return v;
        }
        return null;
    }
}
