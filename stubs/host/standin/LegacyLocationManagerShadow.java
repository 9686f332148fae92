// Stand-in for the host: Robolectric at SDK 35 refuses LocationManager.addGpsStatusListener and
// drops GpsStatus.NmeaListener, which a device accepts for an app that targets API 22. This shadow
// accepts both, answers getGpsStatus, and lets a run deliver GPS status events and NMEA sentences.
package standin;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class LegacyLocationManagerShadow extends ShadowLocationManager {
    private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
    private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<>();
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix = 0;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!statusListeners.contains(listener)) statusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        if (!nmeaListeners.contains(listener)) nmeaListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(gnssStatus, timeToFirstFix);
    }

    //  Sets what getGpsStatus answers from now on.
    public void setGnssStatus(GnssStatus status, int timeToFirstFixMillis) {
        gnssStatus = status;
        timeToFirstFix = timeToFirstFixMillis;
    }

    public void sendGpsStatusEvent(int event) {
        for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) listener.onGpsStatusChanged(event);
    }

    public void sendNmea(long timestamp, String sentence) {
        for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) listener.onNmeaReceived(timestamp, sentence);
    }
}
