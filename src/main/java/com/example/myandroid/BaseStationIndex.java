package com.example.myandroid;

import android.util.Pair;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The first entries of a base station array sorted by SID, NID and BID, searched for the nearest
 * BID of one SID and NID.
 */
final class BaseStationIndex {
    /**
     * Sorting by SID, then NID, then BID keeps each SID and NID together and ordered by BID, which
     * nearest depends on.
     */
    private static final Comparator<BaseStation> ORDER = new Comparator<BaseStation>() {
        @Override
        public int compare(BaseStation a, BaseStation b) {
            if (a.sid != b.sid) return Integer.compare(a.sid, b.sid);
            if (a.nid != b.nid) return Integer.compare(a.nid, b.nid);
            return Integer.compare(a.bid, b.bid);
        }
    };

    private final BaseStation[] stations;
    private int count;

    BaseStationIndex(BaseStation[] stations) {
        this.stations = stations;
    }

    /**
     * Only the first count entries are sorted and searched. nearest gives meaningful answers only
     * after this call.
     */
    void build(int count) {
        this.count = count;
        Arrays.sort(stations, 0, count, ORDER);
    }

    int size() {
        return count;
    }

    //  Index of the entry of the key's SID and NID whose BID is closest to the key's, else -1.
    int nearest(BaseStation key) {
        int low = 0;
        int high = count;
        // Lower bound: low ends at the first entry not less than the key, or at count if there is
        // none.
        while (low < high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (ORDER.compare(stations[mid], key) < 0) low = mid + 1;
            else high = mid;
        }
        int best = -1;
        if (low < count && sameArea(stations[low], key)) best = low;
        // The entry before low has a smaller BID. It wins only on a strictly smaller gap, so key
        // 15 between 10 and 20 goes to 20.
        if (low > 0 && sameArea(stations[low - 1], key)
                && (best < 0 || key.bid - stations[low - 1].bid < stations[low].bid - key.bid)) best = low - 1;
        return best;
    }

    Pair<Double, Double> coordinateAt(int i) {
        return Pair.create(stations[i].lat, stations[i].lon);
    }

    private static boolean sameArea(BaseStation a, BaseStation b) {
        return a.sid == b.sid && a.nid == b.nid;
    }
}
