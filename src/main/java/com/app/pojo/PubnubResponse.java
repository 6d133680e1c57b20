/*
 * Holds booking data that GetBookingHelper builds with Gson from a reply's data object and then
 * stores in the session. By default Gson fills the private fields by matching JSON keys to field
 * names exactly, case included, so DropLat needs a key spelled DropLat. The lt, lg and drop
 * getters parse the stored text into a double on each call.
 */
package com.app.pojo;

public class PubnubResponse {

    private String lt;
    private String lg;
    private String DropLong;
    private String DropLat;
    private String dt;
  /**
   * An int, so Gson needs a whole number here; a value with a fraction fails to parse.
   */
  private int ExpirySecond;
  private String chn;
  private String adr2;
  private String bid;

    public String getDt() {
        return dt;
    }

   /**
    * Null or empty text gives 0.0, and "77.59" gives 77.59. Whitespace-only or non-numeric text
    * passes the empty check and makes Double.parseDouble throw NumberFormatException.
    */
   public double getDropLong() {
        double lat = 0.0;
        if (DropLong != null && !DropLong.isEmpty()) {
            lat = Double.parseDouble(DropLong);
        }
        return lat;
    }

    public  double getDropLat() {

        double lat = 0.0;
        // Same rule as getDropLong: 0.0 for null or empty, an exception for text that is not a
        // number.
        if (DropLat != null && !DropLat.isEmpty()) {
            lat = Double.parseDouble(DropLat);
        }
        return lat;
    }


    /**
     * Same parsing rule as the drop getters, applied to lt.
     */
    public double getLt() {
        double lat=0.0;
        if (lt != null && !lt.isEmpty()){
            lat= Double.parseDouble(lt);
        }
        return lat;
    }

    public int getExpirySecond() {
        return ExpirySecond;
    }

    public String getChn() {
        return chn;

    }

    public String getAdr2() {
        return adr2;
    }

    public String getBid() {
        return bid;
    }

   /**
    * Same parsing rule, applied to lg.
    */
   public double getLg() {
        double lng=0.0;
        if (lg != null && !lg.isEmpty()){
            lng= Double.parseDouble(lg);
        }
        return lng;


    }
}
