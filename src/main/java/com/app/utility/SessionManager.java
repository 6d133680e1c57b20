/*
 * Stores the driver's login, vehicle, position, booking, fare and trip-tracking state in one
 * private SharedPreferences file, through small typed helpers. Every write uses apply, which
 * updates memory at once and disk later, so later reads see the value straight away. Instances
 * keep no state of their own besides the context, the preferences handle and a Gson, so any number
 * can be created and all see the same values. clearSharedPrefs wipes every key, after which each
 * getter returns its default.
 */
package com.app.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.citycabs.R;
import com.app.pojo.AppointmentDetailData;
import com.app.pojo.Invoice;
import com.app.pojo.LoginResponseDetails;
import com.app.pojo.PubnubResponse;
import com.google.gson.Gson;

/**
 * The driver's session, kept in one SharedPreferences file. Objects are stored as Gson JSON;
 * numbers that callers hand over as text are parsed on read (empty = 0).
 */
public class SessionManager {

    /**
     * Kept for getRegURL, which reads a string resource instead of a stored value.
     */
    private final Context context;
    private final SharedPreferences pref;
    private final Gson gson = new Gson();

    public SessionManager(Context context) {
        this.context = context;
        // Every instance opens the same named file, so values written through one are read through
        // all.
        pref = context.getSharedPreferences("CityCabsDriver", Context.MODE_PRIVATE);
    }

    /**
     * apply queues the disk write, so the call returns without waiting for storage.
     */
    private void putS(String key, String value) { pref.edit().putString(key, value).apply(); }
    private void putB(String key, boolean value) { pref.edit().putBoolean(key, value).apply(); }
    /**
     * A missing key reads as the empty string, never null, so callers test isEmpty rather than
     * null.
     */
    private String getS(String key) { return pref.getString(key, ""); }
    /**
     * Empty text counts as 0; a stored "12.5" returns 12.5, and a missing key returns 0.
     */
    private double parse(String key) { String v = getS(key); return v.isEmpty() ? 0 : Double.parseDouble(v); }
    /**
     * A null object stores null, which SharedPreferences treats as removing the key, so getObj
     * then returns null.
     */
    private void putObj(String key, Object o) { putS(key, o == null ? null : gson.toJson(o)); }
    /**
     * Unlike getS, the default here is null, so an absent object comes back as null and Gson never
     * parses an empty string.
     */
    private <T> T getObj(String key, Class<T> c) { String j = pref.getString(key, null); return j == null ? null : gson.fromJson(j, c); }

    /**
     * Removes everything at once: login flag, PubNub keys, booking state and recorded routes.
     */
    public void clearSharedPrefs() { pref.edit().clear().apply(); }

    // Login / identity
    public boolean getIsDriverLoggedIn() { return pref.getBoolean("isDriverLoggedIn", false); }
    /**
     * Another name for getIsDriverLoggedIn; both read the same key.
     */
    public boolean isUserLogdIn() { return getIsDriverLoggedIn(); }
    public void setIsDriverLoggedIn(boolean v) { putB("isDriverLoggedIn", v); }
    public String getSessionToken() { return getS("sessionToken"); }
    public void setSessionToken(String v) { putS("sessionToken", v); }
    public String getDeviceId() { return getS("deviceId"); }
    public void setDeviceId(String v) { putS("deviceId", v); }
    public String getMID() { return getS("mid"); }
    public void setMID(String v) { putS("mid", v); }
    public String getDriverName() { return getS("driverName"); }
    public void setDriverName(String v) { putS("driverName", v); }
    public String getDriverEmailId() { return getS("driverEmail"); }
    public void setDriverEmailId(String v) { putS("driverEmail", v); }
    public String getDriverId() { return getS("driverId"); }
    public void setDriverId(String v) { putS("driverId", v); }
    public String getDriverPhone() { return getS("driverPhone"); }
    public void setDriverPhone(String v) { putS("driverPhone", v); }
    public String getDriverProfilePic() { return getS("driverProfilePic"); }
    public void setDriverProfilePic(String v) { putS("driverProfilePic", v); }
    public String getDriverChannel() { return getS("driverChannel"); }
    public void setDriverChannel(String v) { putS("driverChannel", v); }
    public String getListenerChannel() { return getS("listenerChannel"); }
    public void setListenerChannel(String v) { putS("listenerChannel", v); }
    public String getServerChannel() { return getS("serverChannel"); }
    public void setServerChannel(String v) { putS("serverChannel", v); }
    public String getPUBKEY() { return getS("pubKey"); }
    public void setPUBKEY(String v) { putS("pubKey", v); }
    public String getSUBKEY() { return getS("subKey"); }
    public void setSUBKEY(String v) { putS("subKey", v); }
    public String getPushTopic() { return getS("pushTopic"); }
    public void setPushTopic(String v) { putS("pushTopic", v); }
    /**
     * Not stored: always read from resources, so it survives clearSharedPrefs and needs no setter.
     */
    public String getRegURL() { return context.getString(R.string.registration_url); }
    public LoginResponseDetails getLoginDetail() { return getObj("loginDetail", LoginResponseDetails.class); }
    public void setLoginDetail(LoginResponseDetails v) { putObj("loginDetail", v); }

    // Vehicle / city
    public String getVehicleID() { return getS("vehicleId"); }
    public void setVehicleID(String v) { putS("vehicleId", v); }
    public String getVehTypeId() { return getS("vehTypeId"); }
    public void setVehTypeId(String v) { putS("vehTypeId", v); }
    public String getVehicleType() { return getS("vehicleType"); }
    public String getCityId() { return getS("cityId"); }
    public void setCityId(String v) { putS("cityId", v); }
    public boolean getIsDriverVehicleSet() { return pref.getBoolean("isDriverVehicleSet", false); }
    public void setIsDriverVehicleSet(boolean v) { putB("isDriverVehicleSet", v); }
    public String getTypeImage() { return getS("typeImage"); }
    public void setTypeImage(String v) { putS("typeImage", v); }

    // Driver position / duty state
    public double getDriverCurrentLat() { return parse("driverLat"); }
    /**
     * Latitude and longitude are written as text (ForegroundService passes String.valueOf of a
     * double) and read back as doubles; both are 0 until the first fix is stored.
     */
    public void setDriverCurrentLat(String v) { putS("driverLat", v); }
    public double getDriverCurrentLng() { return parse("driverLng"); }
    public void setDriverCurrentLng(String v) { putS("driverLng", v); }
    public void setIsDriverOnJob(boolean v) { putB("isDriverOnJob", v); }
    public void setIsHomeFragmentisOpened(boolean v) { putB("isHomeFragmentOpened", v); }
    public String getMapType() { return getS("mapType"); }

    // Server-tuned publish parameters (interval in ms; 5 s until the server sends its own)
    public long getMinRadiusForPubnubPublish() { return pref.getLong("minRadius", 0); }
    /**
     * The radius is read as a long with default 0.
     */
    public void setMinRadiusForPubnubPublish(long v) { pref.edit().putLong("minRadius", v).apply(); }
    /**
     * The float default of 5000 means 5 s until the server sets a value; ForegroundService also
     * treats 0 or less as 5000.
     */
    public float getPubnubScheduleInterval() { return pref.getFloat("pubnubInterval", 5000f); }
    public void setPubnubScheduleInterval(float v) { pref.edit().putFloat("pubnubInterval", v).apply(); }
    public float getspeedLimit() { return pref.getFloat("speedLimit", 0f); }
    public void setspeedLimit(float v) { pref.edit().putFloat("speedLimit", v).apply(); }

    // Booking state (4 = no booking)
    public int getAppointmentStatus() { return pref.getInt("appointmentStatus", 4); }
    /**
     * The status defaults to 4, meaning no booking; ForegroundService records route points only
     * for 6, 7 and 8.
     */
    public void setAppointmentStatus(int v) { pref.edit().putInt("appointmentStatus", v).apply(); }
    public String getBid() { return getS("bid"); }
    public void setBid(String v) { putS("bid", v); }
    public String getBid1() { return getS("bid1"); }
    public void setBid1(String v) { putS("bid1", v); }
    public void setjobId(String v) { putS("jobId", v); }
    public String getSID() { return getS("sid"); }
    /**
     * setSID and setSid write the same "sid" key, so whichever is called last wins.
     */
    public void setSID(String v) { putS("sid", v); }
    public void setSid(String v) { putS("sid", v); }
    public String getChn() { return getS("chn"); }
    public void setChn(String v) { putS("chn", v); }
    public String getDt() { return getS("dt"); }
    public void setDt(String v) { putS("dt", v); }
    public String getPassengerChannel() { return getS("passengerChannel"); }
    public void setPassengerChannel(String v) { putS("passengerChannel", v); }
    public void setIsOrderStarted(boolean v) { putB("isOrderStarted", v); }
    public void setIhavarrived(boolean v) { putB("iHaveArrived", v); }
    public void setBeginJourney(boolean v) { putB("beginJourney", v); }
    public void setBeginTime(String v) { putS("beginTime", v); }
    public void setIsPassengerDropped(boolean v) { putB("isPassengerDropped", v); }
    /**
     * Gates the distance accumulation in ForegroundService.updateLocation; it is false until set.
     */
    public boolean getStartCalDistance() { return pref.getBoolean("startCalDistance", false); }
    public void setStartCalDistance(boolean v) { putB("startCalDistance", v); }
    /**
     * Defaults to -1 when never set.
     */
    public long getmGetBookingApiLastBid() { return pref.getLong("lastGetBookingBid", -1); }
    public void setmGetBookingApiLastBid(long v) { pref.edit().putLong("lastGetBookingBid", v).apply(); }
    /**
     * bookingDetail and bookingDetails are separate keys holding different types: PubnubResponse
     * here and AppointmentDetailData below.
     */
    public PubnubResponse getBookingDetail() { return getObj("bookingDetail", PubnubResponse.class); }
    public void setBookingDetail(PubnubResponse v) { putObj("bookingDetail", v); }
    public AppointmentDetailData getBookingDetails() { return getObj("bookingDetails", AppointmentDetailData.class); }
    public void setBookingDetails(AppointmentDetailData v) { putObj("bookingDetails", v); }
    public Invoice getInvoice() { return getObj("invoice", Invoice.class); }
    public void setInvoice(Invoice v) { putObj("invoice", v); }
    public String getNotificationMessage() { return getS("notificationMessage"); }
    public void setNotificationMessage(String v) { putS("notificationMessage", v); }

    // Money / currency / distance units (divider: metres per shown unit, 1000 = km)
    public String getCurrencySymbol() { return getS("currencySymbol"); }
    public void setCurrencySymbol(String v) { putS("currencySymbol", v); }
    public String getCurrencyType() { return getS("currencyType"); }
    public void setCurrencyType(String v) { putS("currencyType", v); }
    public String getDistanceType() { return getS("distanceType"); }
    public void setDistanceType(String v) { putS("distanceType", v); }
    /**
     * Metres per displayed unit, default 1000 for kilometres; ForegroundService divides the metre
     * total by it, so 1750 m shows as 1.75.
     */
    public float getDistanceDivider() { return pref.getFloat("distanceDivider", 1000f); }
    public void setDistanceDivider(float v) { pref.edit().putFloat("distanceDivider", v).apply(); }
    public String getAmount() { return getS("amount"); }
    public void setAmount(String v) { putS("amount", v); }
    public String getApprAmount() { return getS("apprAmount"); }
    public void setApprAmount(String v) { putS("apprAmount", v); }
    public String getMinimumAmount() { return getS("minimumAmount"); }
    public void setMinimumAmount(String v) { putS("minimumAmount", v); }
    public String getpickuptime() { return getS("pickupTime"); }
    public void setpickuptime(String v) { putS("pickupTime", v); }
    public String getdropuptime() { return getS("dropTime"); }
    public void setdropuptime(String v) { putS("dropTime", v); }

    // Trip distance, timers, routes
    public double getDistance() { return parse("distance"); }
    /**
     * The shown distance is stored as text and parsed on read, with empty meaning 0.
     */
    public void setDistance(String v) { putS("distance", v); }
    /**
     * The raw metre total, kept as text and not parsed here; ForegroundService treats an empty
     * value as 0 metres.
     */
    public String getDistanceInDouble() { return getS("distanceInDouble"); }
    public void setDistanceInDouble(String v) { putS("distanceInDouble", v); }
    /**
     * Defaults to the text "0", unlike getS's empty default.
     */
    public String getSpeedTime() { return pref.getString("speedTime", "0"); }
    public void setSpeedTime(String v) { putS("speedTime", v); }
    public boolean getSpeedTimer() { return pref.getBoolean("speedTimer", false); }
    public void setSpeedTimer(boolean v) { putB("speedTimer", v); }
    /**
     * Defaults to -1 when never set.
     */
    public int getElapsedTime() { return pref.getInt("elapsedTime", -1); }
    public void setElapsedTime(int v) { pref.edit().putInt("elapsedTime", v).apply(); }
    /**
     * Defaults to the text "-1".
     */
    public String getTimeWhile_Paused() { return pref.getString("timeWhilePaused", "-1"); }
    public void setTimeWhile_Paused(String v) { putS("timeWhilePaused", v); }
    /**
     * Each route is the text of a JSON array of points that ForegroundService.addPoint appends to,
     * with an empty string meaning no points. Every fix rewrites the whole text, so the cost grows
     * with route length.
     */
    public String getPickUpRouteArray() { return getS("pickUpRoute"); }
    public void setPickUpRouteArray(String v) { putS("pickUpRoute", v); }
    public String getArrivedRouteArray() { return getS("arrivedRoute"); }
    public void setArrivedRouteArray(String v) { putS("arrivedRoute", v); }
    public String getRouteArray() { return getS("route"); }
    public void setRouteArray(String v) { putS("route", v); }

    // Drop location: the drop-update set and the booking's own (…Pub) set
    public String getDropAdr() { return getS("dropAdr"); }
    /**
     * The drop address, kept apart from the coordinates below; an unset value reads as the empty
     * string.
     */
    public void setDropAdr(String v) { putS("dropAdr", v); }
    public String getDropLat() { return getS("dropLat"); }
    public void setDropLat(String v) { putS("dropLat", v); }
    public String getDropLong() { return getS("dropLong"); }
    public void setDropLong(String v) { putS("dropLong", v); }
    public String getDropLoc() { return getS("dropLoc"); }
    public void setDropLoc(String v) { putS("dropLoc", v); }
    /**
     * The Pub keys hold the booking's own drop coordinates, apart from dropLat and dropLong, so
     * writing one set does not change the other.
     */
    public String getDropLatPub() { return getS("dropLatPub"); }
    public void setDropLatPub(String v) { putS("dropLatPub", v); }
    public String getDropLongPub() { return getS("dropLongPub"); }
    public void setDropLongPub(String v) { putS("dropLongPub", v); }
}
