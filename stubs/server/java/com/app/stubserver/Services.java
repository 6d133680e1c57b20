// Stand-in server for tests and runs: the backend calls (services.php/..., node /getBooking and
// /updateDriverLocation) of the in-memory test server, answered from its state; not the real backend.
package com.app.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static com.app.stubserver.StubServer.d;
import static com.app.stubserver.StubServer.obj;
import static com.app.stubserver.StubServer.s;
import static com.app.stubserver.StubServer.time;

/** Every method runs under the server's lock. */
class Services {
    private static final String SESSION_EXPIRED = "Session expired, please log in again";
    private static final Set<String> WITH_TOKEN = Set.of("getApptStatus", "updateMasterStatus", "manualBookingDriver",
            "respondToAppointment", "updateApptStatus", "UpdateCustomerWallet", "updateDriverReview", "logout",
            "getMasterProfile", "cancelAppointment", "getMasterBankData");

    private final StubServer srv;

    Services(StubServer srv) {
        this.srv = srv;
    }

    /** The reply of a call, or null for an unknown call. */
    JsonObject call(String name, JsonObject r) {
        switch (name) {
            case "masterLogin": return login(r);
            case "masterSignup1": return signup(r);
            case "DefaultWorkplaceForDriver": return workplace(r);
            case "getBooking": return getBooking(r);
            case "updateDriverLocation": return location(r);
            default: break;
        }
        if (!WITH_TOKEN.contains(name)) return null;
        Driver d = null;
        for (Driver x : srv.drivers.values()) {
            if (x.token != null && x.token.equals(s(r, "ent_sess_token"))) d = x;
        }
        if (d == null) return reply(1, 7, SESSION_EXPIRED);
        switch (name) {
            case "getApptStatus": return apptStatus(d);
            case "updateMasterStatus": return masterStatus(d, r);
            case "manualBookingDriver": return manualBooking(d, r);
            case "respondToAppointment": return respond(d, r);
            case "updateApptStatus": return updateStatus(d, r);
            case "UpdateCustomerWallet": return wallet(d, r);
            case "updateDriverReview": return review(d, r);
            case "logout":
                d.token = null;
                d.masStatus = "4";
                return reply(0, 29, "Logged out");
            case "getMasterProfile": return profile(d);
            case "cancelAppointment": return cancel(d, r);
            default: return reply(0, 0, "", "data", d.banks);   // getMasterBankData
        }
    }

    private static JsonObject reply(int flag, int num, String msg, Object... more) {
        JsonObject o = obj("errFlag", flag, "errNum", num, "errMsg", msg);
        obj(more).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private JsonObject withIntervals(JsonObject o) {
        o.addProperty("Radius", srv.seed.Radius);
        o.addProperty("PubnubInterval", srv.seed.PubnubInterval);
        return o;
    }

    private static long id(JsonObject r, String key) {
        try {
            return Long.parseLong(s(r, key).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The driver's booking with the id in r[key], or null. */
    private Booking own(Driver d, JsonObject r, String key) {
        Booking b = srv.bookings.get(id(r, key));
        return b != null && b.driverEmail.equals(d.email) ? b : null;
    }

    private Booking active(Driver d) {
        Booking b = srv.bookings.get(d.bookingId);
        return b != null && (b.status >= 6 && b.status <= 8 || b.status == 11) ? b : null;
    }

    private JsonObject login(JsonObject r) {
        Driver d = srv.driver(s(r, "ent_email"));
        if (d == null || !d.password.equals(s(r, "ent_password"))) return reply(1, 8, "Invalid email or password");
        d.token = UUID.randomUUID().toString().replace("-", "");
        d.deviceId = s(r, "ent_dev_id");
        d.pushToken = s(r, "ent_push_token");
        JsonArray work = new JsonArray();
        for (Driver.Vehicle v : d.vehicles) {
            work.add(obj("VehileId", v.VehileId, "brand", v.brand, "vehModle", v.vehModle, "licPlateNum", v.licPlateNum,
                    "TypeImage", srv.abs(v.TypeImage)));
        }
        StubServer.Seed c = srv.seed;
        return reply(0, 9, "Login successful", "data", obj("token", d.token, "mid", d.mid, "chn", d.channel,
                "listner", d.listener, "pub", c.pubKey, "sub", c.subKey, "susbChn", c.serverChannel,
                "presenseChn", c.presenceChannel, "BOOKING_CHANNEL", c.bookingChannel, "driverid", d.driverid,
                "fname", d.fname, "lname", d.lname, "email", d.email, "phone", d.phone, "profilePic", srv.abs(d.profilePic),
                "pushTopic", "driver_" + d.mid, "DashboardUrl", srv.origin() + "/dashboard/" + d.mid, "workpalce", work));
    }

    private JsonObject signup(JsonObject r) {
        String email = s(r, "ent_email").trim();
        if (email.isEmpty() || s(r, "ent_password").isEmpty() || s(r, "ent_first_name").isEmpty()) {
            return reply(1, 1, "Please fill in every required field");
        }
        if (srv.driver(email) != null) return reply(1, 2, "Email already registered");
        Driver d = new Driver();
        d.email = email;
        d.password = s(r, "ent_password");
        d.fname = s(r, "ent_first_name");
        d.lname = s(r, "ent_last_name");
        d.phone = s(r, "ent_mobile");
        d.profilePic = s(r, "ent_profile_pic");
        d.deviceId = s(r, "ent_dev_id");
        d.pushToken = s(r, "ent_push_token");
        d.mid = String.valueOf(srv.nextMid++);
        d.driverid = "DRV" + d.mid;
        srv.addDriver(d);
        return reply(0, 3, "Registration successful, you can now sign in");
    }

    private JsonObject workplace(JsonObject r) {
        Driver d = srv.byMid(s(r, "ent_mid"));
        if (d == null || d.token == null) return obj("errFlag", "1", "errNum", "7", "errMsg", SESSION_EXPIRED);
        Driver.Vehicle v = d.vehicle(s(r, "ent_vehile_id"));
        if (v == null) return obj("errFlag", "2", "errNum", "24", "errMsg", "Vehicle not found");
        d.vehicleId = v.VehileId;
        d.cityId = v.cityId;
        d.typeId = v.typeId;
        return obj("errFlag", "0", "errNum", "23", "errMsg", "Vehicle selected", "cityid", v.cityId, "tp", v.typeId);
    }

    private JsonObject getBooking(JsonObject r) {
        Driver d = srv.byMid(s(r, "mid"));
        Booking b = srv.bookings.get(id(r, "bid"));
        long left = b == null ? 0 : srv.seed.requestExpirySeconds - (System.currentTimeMillis() - b.requestedAt) / 1000;
        if (d == null || b == null || !b.driverEmail.equals(d.email) || b.status != 1 || left <= 0) return obj("error", "1");
        return obj("error", "0", "data", obj("bid", "" + b.bid, "dt", b.dt, "adr2", b.pickupAddress, "lt", "" + b.pickLat,
                "lg", "" + b.pickLng, "DropLat", text(b.dropLat), "DropLong", text(b.dropLng), "chn", b.passengerChannel,
                "ExpirySecond", (int) left));
    }

    private JsonObject location(JsonObject r) {
        Driver d = srv.byMid(s(r, "mid"));
        if (d == null) d = srv.driver(s(r, "e_id"));
        if (d == null) return obj("error", "1");
        d.lat = d(r, "lt");
        d.lng = d(r, "lg");
        d.lastLocation = r;
        return obj("error", "0");
    }

    private static String text(Double v) {
        return v == null ? "" : String.valueOf(v);
    }

    private JsonObject apptStatus(Driver d) {
        Booking b = active(d);
        Driver.Vehicle v = d.vehicle(d.vehicleId);
        StubServer.Seed c = srv.seed;
        return reply(0, 0, "", "versions", c.versions, "Radius", c.Radius, "speedLimit", c.speedLimit,
                "PubnubInterval", c.PubnubInterval, "masStatus", d.masStatus, "lastTripTime", d.lastTripTime,
                "carType", v == null ? "" : v.typeName, "data", b == null ? obj("status", "") : apptData(b));
    }

    private JsonObject apptData(Booking b) {
        StubServer.Fare f = srv.seed.fare;
        JsonObject o = obj("sid", b.sid, "bid", "" + b.bid, "status", "" + b.status, "lt", "" + b.pickLat, "lg", "" + b.pickLng,
                "CustomerName", b.passengerName, "CustomerPone", b.passengerPhone, "DropAddress", b.dropAddress,
                "DropLat", text(b.dropLat), "DropLong", text(b.dropLng), "dt", b.dt, "chn", b.passengerChannel,
                "adr2", b.pickupAddress, "PayMentType", b.paymentType, "mannualBooking", b.manual ? "1" : "0",
                "currencySymbol", f.currencySymbol, "currencyType", f.currencyType, "distanceParameter", f.distanceParameter,
                "distanceMatrix", f.distanceMatrix);
        if (b.status == 11) {
            JsonArray inv = new JsonArray();
            inv.add(b.invoice);
            o.add("invoice", inv);
        }
        return o;
    }

    private JsonObject masterStatus(Driver d, JsonObject r) {
        String st = s(r, "ent_status");
        if (!st.equals("3") && !st.equals("4")) return reply(1, 3, "Unknown duty status");
        d.masStatus = st;
        return reply(0, 69, st.equals("3") ? "You are on duty" : "You are off duty");
    }

    private JsonObject manualBooking(Driver d, JsonObject r) {
        if (active(d) != null) return reply(1, 45, "Finish the current booking first");
        Booking b = srv.newBooking(d);
        b.manual = true;
        b.riders = (int) d(r, "riders");
        b.pickLat = d(r, "ent_lat");
        b.pickLng = d(r, "ent_lng");
        b.pickupAddress = StubServer.address(b.pickLat, b.pickLng);
        b.actualPickLat = b.pickLat;
        b.actualPickLng = b.pickLng;
        b.acceptedAt = b.begunAt = b.requestedAt;
        b.status = 8;
        d.bookingId = b.bid;
        return reply(0, 0, "Trip started", "bid", "" + b.bid);
    }

    private JsonObject respond(Driver d, JsonObject r) {
        Booking b = own(d, r, "ent_booking_id");
        if (b == null) return withIntervals(reply(1, 43, "Booking not found"));
        if (b.status != 1) return withIntervals(reply(1, 41, "Booking is no longer available"));
        if ("6".equals(s(r, "ent_response"))) {
            b.status = 6;
            b.acceptedAt = System.currentTimeMillis();
            d.bookingId = b.bid;
            return withIntervals(reply(0, 40, "Booking accepted"));
        }
        b.status = 3;
        return withIntervals(reply(0, 40, "Booking rejected"));
    }

    private JsonObject updateStatus(Driver d, JsonObject r) {
        Booking b = own(d, r, "ent_booking_id");
        if (b == null) return withIntervals(reply(1, 43, "Booking not found"));
        if (b.status == 3 || b.status == 4 || b.status == 10) return withIntervals(reply(1, 56, "The booking was cancelled"));
        int st = (int) d(r, "ent_response");
        if (st < 6 || st > 9 || b.status < 6 || b.status > 8 || (st != b.status && st != b.status + 1)) {
            return withIntervals(reply(1, 44, "Invalid status change"));
        }
        long now = System.currentTimeMillis();
        JsonElement route = r.get("app_route");
        if (route != null && route.isJsonPrimitive() && !route.getAsString().isEmpty()) route = JsonParser.parseString(route.getAsString());
        if (route != null && route.isJsonArray()) b.routes.put(st, route.getAsJsonArray());
        b.status = st;
        JsonObject res = withIntervals(reply(0, 0, "Status updated"));
        if (st == 7) {
            b.arrivedAt = now;
        } else if (st == 8) {
            b.begunAt = now;
            b.actualPickLat = d(r, "ent_actual_pickup_lat");
            b.actualPickLng = d(r, "ent_actual_pickup_lng");
        } else if (st == 9) {
            b.droppedAt = now;
            b.dropAddress = s(r, "ent_dropAddress");
            b.dropLat = d(r, "ent_drop_lat");
            b.dropLng = d(r, "ent_dropLong");
            b.speedLimitSeconds = (int) d(r, "speedlimitTime");
            double dist = d(r, "ent_dist");
            b.distanceMetres = dist > 0 ? dist : routeMetres(b);
            b.minutes = (int) ((now - (b.begunAt > 0 ? b.begunAt : now)) / 60_000);
            b.invoice = invoice(b);
            b.status = 11;   // the invoice screen (HomeFrag opens it on 11) collects the cash or rates
            res.addProperty("appointment_dt", time(b.begunAt > 0 ? b.begunAt : now));
            res.addProperty("drop_dt", time(now));
            res.add("invoice", b.invoice);
        }
        return res;
    }

    /** Trip length from the actual pick-up through the trip route (sent with status 9) to the drop. */
    private static double routeMetres(Booking b) {
        List<double[]> pts = new ArrayList<>();
        if (b.actualPickLat != null) pts.add(new double[]{b.actualPickLat, b.actualPickLng});
        JsonArray route = b.routes.get(9);
        if (route != null) {
            for (JsonElement e : route) {
                JsonObject p = e.getAsJsonObject();
                pts.add(new double[]{d(p, "lat"), d(p, "long")});
            }
        }
        pts.add(new double[]{b.dropLat, b.dropLng});
        double m = 0;
        for (int i = 1; i < pts.size(); i++) m += haversine(pts.get(i - 1), pts.get(i));
        return m;
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private JsonObject invoice(Booking b) {
        StubServer.Fare f = srv.seed.fare;
        double units = b.distanceMetres / f.distanceMatrix;
        double distFee = f.pricePerDistanceUnit * units, timeFee = f.pricePerMinute * b.minutes;
        double fare = Math.max(f.minimumFare, f.baseFare + distFee + timeFee);
        double lastDue = 0;   // what the passenger's last completed trip left unpaid
        if (!b.manual) {
            for (Booking o : srv.bookings.values()) {
                if (o != b && !o.manual && o.status == 9 && o.invoice != null && o.sid.equals(b.sid)) {
                    lastDue = Math.max(0, Double.parseDouble(o.invoice.get("MininumAmtToCollect").getAsString()) - o.amountCollected);
                }
            }
        }
        double toCollect = "1".equals(b.paymentType) ? fare + lastDue : 0;
        return obj("baseFare", money(f.baseFare), "TripDistance", money(units), "TripDistanceFee", money(distFee),
                "TripTime", String.valueOf(b.minutes), "TripTimeFee", money(timeFee), "waitingTimeFee", money(0),
                "airportFee", "0", "tip", "0", "discountVal", money(0), "extraChargeTitle", f.extraChargeTitle,
                "amount", money(fare), "tripamount", money(fare), "sumLastDue", money(lastDue),
                "MininumAmtToCollect", money(toCollect), "max_amountTocallect", money(toCollect * f.maxCollectFactor),
                "pickup", b.pickupAddress, "dorp", b.dropAddress);
    }

    private void complete(Driver d, Booking b) {
        b.status = 9;
        if (d.bookingId == b.bid) d.bookingId = 0;
        d.lastTripTime = time(b.droppedAt);
    }

    private JsonObject wallet(Driver d, JsonObject r) {
        Booking b = own(d, r, "ent_appnt_id");
        if (b == null) return reply(1, 43, "Booking not found");
        if (b.status != 11 && b.status != 9) return reply(1, 44, "The trip has not ended");
        double amount = d(r, "ent_amount");
        d.cashCollected += amount - b.amountCollected;   // a second call corrects the first
        b.amountCollected = amount;
        b.actualAmount = d(r, "ent_actual_amt");
        complete(d, b);
        return reply(0, 69, "Payment recorded");
    }

    private JsonObject review(Driver d, JsonObject r) {
        Booking b = own(d, r, "ent_booking_id");
        if (b == null) return reply(1, 43, "Booking not found");
        b.rating = d(r, "ent_rating_num");
        d.ratings.add(b.rating);
        if (b.status == 11) complete(d, b);   // nothing was owed
        return reply(0, 62, "Thank you for the review");
    }

    private JsonObject profile(Driver d) {
        Driver.Vehicle v = d.vehicle(d.vehicleId);
        if (v == null) v = new Driver.Vehicle();
        return reply(0, 21, "", "data", obj("fName", d.fname, "lName", d.lname, "email", d.email, "mobile", d.phone,
                "vehMake", (v.brand + " " + v.vehModle).trim(), "licPlateNum", v.licPlateNum,
                "vehicleInsuranceNum", v.insuranceNum, "vehicleType", v.typeName, "seatCapacity", v.seatCapacity,
                "pPic", srv.abs(d.profilePic)));
    }

    private JsonObject cancel(Driver d, JsonObject r) {
        Booking b = own(d, r, "ent_booking_id");
        if (b == null) return reply(1, 43, "Booking not found");
        if (b.status != 1 && b.status != 6 && b.status != 7) return reply(1, 44, "The booking can no longer be cancelled");
        b.status = 4;
        b.cancelReason = s(r, "ent_reason");
        if (d.bookingId == b.bid) d.bookingId = 0;
        return reply(0, 42, "Booking cancelled");
    }
}
