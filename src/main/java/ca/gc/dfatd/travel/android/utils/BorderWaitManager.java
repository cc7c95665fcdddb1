package ca.gc.dfatd.travel.android.utils;

import android.content.Context;

import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds the border crossings of the last fetch in memory, for the wait-time pages and the map.
 */
public class BorderWaitManager {
    public List<BorderCrossing> borderWaitTimes = new ArrayList<>();
    /**
     * True while a BorderWaitTask runs, so the second page does not fetch again.
     */
    public boolean loading;
    /**
     * The language of the last fetch, true for English.
     */
    public boolean previousLang;
    public Date lastChanged;
    private boolean ready;

    /**
     * A new list on each call, as callers sort it in place; the crossings are shared.
     */
    public List<BorderCrossing> getBorderWaitTimes() {
        return borderWaitTimes != null ? new ArrayList<>(borderWaitTimes) : new ArrayList<BorderCrossing>();
    }

    /**
     * True when crossings are held that were fetched in another language than the app's.
     */
    public boolean hasLanguageChanged(Context context) {
        return CollectionUtils.isListNotEmpty(borderWaitTimes) && previousLang != LocaleUtils.isEnglish(context);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The marker of the crossing with this id, or null.
     */
    public Marker findMarkerById(Map<Marker, BorderCrossing> markers, Integer id) {
        if (id != null) {
            for (Map.Entry<Marker, BorderCrossing> entry : markers.entrySet()) {
                if (id.equals(entry.getValue().id)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
