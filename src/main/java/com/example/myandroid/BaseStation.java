package com.example.myandroid;

/**
 * One entry of the base station table: the CDMA ids and the position in degrees.
 */
final class BaseStation {
    static boolean debug = false;

    /**
     * The three ids are compared in this order, SID, NID, then BID, by BaseStationIndex.
     */
    final int sid;
    final int nid;
    final int bid;
    final double lat;
    final double lon;

    BaseStation(int sid, int nid, int bid, double lat, double lon) {
        this.sid = sid;
        this.nid = nid;
        this.bid = bid;
        this.lat = lat;
        this.lon = lon;
    }
}
