/*
 * Tracks visits to known locations and emits enter and exit inference signals from runtime
 * location signals. A fix loads the local known locations and checks each against its radius: one
 * with lastEntered other than -1 is tested for leaving, any other for arriving, and each change
 * notifies LoopLocationProvider and feeds a "/location" signal back through LoopSDK.processSignal.
 * Motion start and stop look up known locations whose entityId matches the one built from the
 * signal's coordinates, creating and persisting one when none match. A stop stores the signal time
 * in lastEntered, and a later start records a visit from that time to the start time. reset has no
 * state to clear.
 */
package ms.loop.loopsdk.processors;

import android.location.Location;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.profile.ItemDatabaseHelper;
import ms.loop.loopsdk.profile.ItemList;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.profile.Label;
import ms.loop.loopsdk.profile.Locations;
import ms.loop.loopsdk.providers.LoopLocation;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnownLocationProcessor implements ISignalProcessor {
    private final static String TAG = KnownLocationProcessor.class.getSimpleName();
    private static final String PROCESSOR_NAME = "device.processor.knownLocation";
    private static final String METHOD = "device.processor";

    @Override
    public void initialize() {
        // Declares the update, enter and exit signals under this processor's name in the
        // /loop/inference namespace that generated signals use.
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/update", METHOD, 20);
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/enter", METHOD, 20);
        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/location/exit", METHOD, 20);

        LoopSDK.registerSignalProcessor(PROCESSOR_NAME, "/loop/runtime|/location/*|*", this);
        Logger.log(TAG, 20, "initialized");
    }

    @Override
    public void processSignal(Signal signal) {
        switch (signal.getSignatureWithoutMethod()) {
            case "/loop/runtime|/location/fix":
                LoopLocation fix = new LoopLocation(signal);
                // Fixes are compared against the locally loaded list, not the database query that
                // motion signals use.
                Locations knownLocations = new Locations(KnownLocation.class, ItemList.MODE_LOCAL);

                knownLocations.load();
                checkForKnownLocation(knownLocations.getItems(), fix);

                break;
            case "/loop/runtime|/location/motion/start":
                LoopLocation locationStart = new LoopLocation(signal);
                List<KnownLocation> startLocations = getKnownLocations(locationStart);
                processStart(startLocations, locationStart);
                Logger.log(TAG, 20, "test");

                break;
            case "/loop/runtime|/location/motion/stop":
                LoopLocation locationEnd = new LoopLocation(signal);
                List<KnownLocation> endLocations = getKnownLocations(locationEnd);
                processStop(endLocations, locationEnd);
                break;
            default:
                // Ditch it
                break;
        }
    }

    @Override
    public void reset() {

    }

    /**
     * Matches by exact entityId: createEntityId is applied to the signal's latitude and longitude
     * and compared with each stored row, so only rows created for the same derived id count.
     * TextUtils.equals treats two nulls as equal. If the database lookup throws, the error is
     * logged and the list built so far, possibly empty, is returned.
     */
    private List<KnownLocation> getKnownLocations(LoopLocation loopLocation) {
        List<KnownLocation> knownLocations = new ArrayList<>();
        try {
            ItemDatabaseHelper helper = ItemDatabaseHelper.getHelper(KnownLocation.class);
            Dao<KnownLocation,String> knownLocationsDao = helper.getDao(KnownLocation.class);
            List<KnownLocation> allKnownLocations = knownLocationsDao.queryForAll();
            for (KnownLocation location : allKnownLocations) {
                if (TextUtils.equals(location.entityId,
                        KnownLocation.createEntityId(loopLocation.getLatitude(), loopLocation.getLongitude()))) {
                    knownLocations.add(location);
                }
            }

            // With no match, a new known location is made from the signal and persisted, so motion
            // start and stop always have at least one location to update after a successful query.
            if (knownLocations.size() == 0) {
                KnownLocation kl = new KnownLocation(loopLocation);
                Logger.log(TAG, 20, "Creating new KnownLocation in getKnownLocation. Lat: " + loopLocation.getLatitude() + ", long: " + loopLocation.getLongitude());
                kl.persist = true;
                kl.update();
                knownLocations.add(kl);
            }

        } catch (SQLException e) {
            Logger.log(TAG, 40, e.toString());
        }

        return knownLocations;
    }

    private void processStop(List<KnownLocation> knownLocations, LoopLocation loopLocation) {
        for (KnownLocation location: knownLocations) {
            processStop(location, loopLocation);
        }
    }

    /**
     * A motion stop is taken as arriving at the place: the stop time becomes lastEntered and is
     * saved.
     */
    private void processStop(KnownLocation location, LoopLocation loopLocation) {
        location.lastEntered = loopLocation.getTime();
        location.update();
    }

    private void processStart(List<KnownLocation> knownLocations, LoopLocation loopLocation) {
        for (KnownLocation location: knownLocations) {
            processStart(location, loopLocation);
        }
    }

    /**
     * A motion start is taken as leaving: the visit spans from the lastEntered set by the previous
     * stop to this start time.
     */
    private void processStart(KnownLocation location, LoopLocation loopLocation) {
        location.addVisit(location.lastEntered, loopLocation.getTime());
    }

    /**
     * Builds an enter or exit signal carrying the fix location and the known location's labels as
     * an array of name and score objects. A label whose JSON put throws is logged and left out,
     * and the remaining labels are still added.
     */
    private Signal generateKnownLocationChangedSignal(String event, KnownLocation knownLocation, Location location) {
        Signal signal = new Signal();
        signal.initialize("/location", event, METHOD);
        signal.namespace = "/loop/inference";
        signal.addLocation(location);

        JSONArray labels = new JSONArray();
        for(Label label : knownLocation.labels.getLabels()) {
            JSONObject labelObject = new JSONObject();
            try {
                labelObject.put("name", label.name);
                labelObject.put("score", label.score);
                labels.put(labelObject);
            } catch (JSONException e) {
                Logger.log(TAG, 40, e.toString());
            }
        }
        signal.put("labels", labels);

        return signal;
    }

    /**
     * lastEntered of -1 marks a place the user is not in, so only entry is tested for it, while
     * any other value means only exit is tested. This method does not change lastEntered itself.
     */
    private void checkForKnownLocation(List<KnownLocation> knownLocations, LoopLocation loopLocation) {
        for (KnownLocation knownLocation : knownLocations) {
            if (knownLocation.lastEntered != -1) {
                if (knownLocation.isLocationOutsideRadius(loopLocation.getLocation())) {
                    LoopLocationProvider.onKnownLocationExited(knownLocation);
                    LoopSDK.processSignal(generateKnownLocationChangedSignal("exit", knownLocation, loopLocation.getLocation()));
                    Logger.log(TAG, 20, "user exited known location");
                }
            }
            else {
                if (knownLocation.isLocationInsideRadius(loopLocation.getLocation())) {
                    LoopLocationProvider.onKnownLocationEntered(knownLocation);
                    LoopSDK.processSignal(generateKnownLocationChangedSignal("enter", knownLocation, loopLocation.getLocation()));
                    Logger.log(TAG, 20, "user entered known location");
                }
            }
        }

    }
}
