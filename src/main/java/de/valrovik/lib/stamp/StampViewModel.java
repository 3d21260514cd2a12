/*
 * Holds stamp UI state derived from POI zone updates. It registers with the app's POI state source
 * on construction and unregisters in onCleared; each onStateChanged stores the POI list and
 * updates the mode and stamp-zone LiveData only when their values change. The lookup methods
 * search that stored list, and the remaining LiveData and flags are set by callers.
 */
package de.valrovik.lib.stamp;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import de.valrovik.lib.app.AppHolders;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.info.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class StampViewModel extends ViewModel implements
        PoiStateSource.PoiStateListener {
    private final MutableLiveData<StampMode> mode = new MutableLiveData<>(
            StampMode.OFF);
    private final MutableLiveData<Boolean> nfcReading = new MutableLiveData<>();
    private final MutableLiveData<String> stampTag = new MutableLiveData<>();
    private final MutableLiveData<Boolean> stampZone = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> ack = new MutableLiveData<>(false);
    /**
     * This flag and accEnabled are plain fields, not LiveData, so changes to them are not pushed
     * to observers.
     */
    private boolean nfcUnavailable;
    private boolean accEnabled;
    /**
     * Null until the first onStateChanged; the lookup methods iterate it and need it set.
     */
    private List<PoiInfo> infos;

    public StampViewModel() {
        AppHolders.getAppHolder().getPoiStateSource().addListener(this);
    }

    /**
     * Priority is DRIVE_BY, then ACK, then NFC across all POIs, and OFF unless inDriveByZone. E.g.
     * one POI with NFC and another with an ack tag yields ACK.
     */
    private StampMode computeMode(boolean inDriveByZone,
                                  List<PoiInfo> pois) {
        StampMode mode = StampMode.OFF;
        if (inDriveByZone) {
            boolean nfc = false;
            boolean acc = false;
            boolean driveBy = false;
            for(PoiInfo info:pois){
                nfc |= info.hasNfc();
                acc |= info.hasAck();
                driveBy |= info.hasDriveBy();
            }
            if (driveBy) {
                mode = StampMode.DRIVE_BY;
            } else if (acc) {
                mode = StampMode.ACK;
            } else if (nfc) {
                mode = StampMode.NFC;
            }
        }
        return mode;
    }

    private boolean isTrue(LiveData<Boolean> live) {
        // A null value counts as false.
        return live.getValue() != null && live.getValue();
    }

    @Override
    public void onStateChanged(boolean inStampZone, boolean inDriveByZone, List<PoiInfo> pois) {
        infos = pois;
        StampMode newMode = computeMode(inDriveByZone, pois);
        // Compared first because setValue notifies observers even when the value is unchanged.
        if (newMode != getMode()) {
            mode.setValue(newMode);
        }
        // The stamp zone shows only outside the drive-by zone, e.g. inStampZone true with
        // inDriveByZone true gives false.
        boolean zone = inStampZone && !inDriveByZone;
        if (isTrue(stampZone) != zone) {
            stampZone.setValue(zone);
        }
    }

    public Poi getFirstStampPoi() {
        // Returns the first POI in list order with an ack tag, or null.
        for (PoiInfo info : infos) {
            if (info.hasAck()) {
                return info.toPoi();
            }
        }
        return null;
    }

    public List<Poi> getDriveByPois() {
        List<Poi> driveBy = new ArrayList<>();
        for (PoiInfo info : infos) {
            if (info.hasDriveBy()) {
                driveBy.add(info.toPoi());
            }
        }
        return driveBy;
    }

    public LiveData<String> getStampTagLive() {
        return stampTag;
    }

    public LiveData<Boolean> getNfcReadingLive() {
        return nfcReading;
    }

    public LiveData<Boolean> getStampZoneLive() {
        return stampZone;
    }

    public Poi findPoi(String tag) {
        // Matches either an ack tag or an NFC tag; tag must not be null, since equals is called on
        // it.
        for (PoiInfo info : infos) {
            if ((info.hasAck() && tag.equals(info.getAckTag()))
                    || (info.hasNfc() && tag.equals(info.getNfcTag()))) {
                return info.toPoi();
            }
        }
        return null;
    }

    public StampMode getMode() {
        // Falls back to OFF if the value is null.
        return mode.getValue() == null ? StampMode.OFF : mode.getValue();
    }

    public LiveData<Boolean> getAckLive() {
        return ack;
    }

    public boolean isAccEnabled() {
        return accEnabled;
    }

    public boolean isNfcUnavailable() {
        return nfcUnavailable;
    }

    public boolean isAcked() {
        return isTrue(ack);
    }

    public void observeMode(LifecycleOwner owner, Observer<? super StampMode> observer) {
        // Observers receive the current mode on becoming active, as LiveData does.
        mode.observe(owner, observer);
    }

    public void setStampTag(String tag) {
        stampTag.setValue(tag);
    }

    @Override
    protected void onCleared() {
        AppHolders.getAppHolder().getPoiStateSource().removeListener(this);
        super.onCleared();
    }

    public void setAccEnabled(boolean accEnabled) {
        this.accEnabled = accEnabled;
    }

    public void setNfcReading(boolean reading) {
        nfcReading.setValue(reading);
    }

    public void setNfcUnavailable(boolean unavailable) {
        nfcUnavailable = unavailable;
    }

    public void setAck(boolean acknowledge) {
        ack.setValue(acknowledge);
    }

}
