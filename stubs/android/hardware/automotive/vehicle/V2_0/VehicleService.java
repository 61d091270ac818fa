// Stand-in for the Vehicle HAL 2.0 (a device service): holds the property values its caller sets, by
// property id, and serves them through IVehicle once started.
package android.hardware.automotive.vehicle.V2_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VehicleService implements IVehicle {
    static VehicleService sService;

    private final HashMap<Integer, VehiclePropValue> mValues = new HashMap<>();
    private final LinkedHashMap<IHwBinder.DeathRecipient, Long> mRecipients = new LinkedHashMap<>();

    public void set(int prop, byte[] bytes) {
        VehiclePropValue value = new VehiclePropValue();
        value.prop = prop;
        for (byte b : bytes) {
            value.value.bytes.add(b);
        }
        mValues.put(prop, value);
    }

    /**
     * Makes this the service that IVehicle.getService() returns.
     */
    public void start() {
        sService = this;
    }

    /**
     * The service is no longer returned, and each linked recipient gets serviceDied.
     */
    public void die() {
        if (sService == this) {
            sService = null;
        }
        for (Map.Entry<IHwBinder.DeathRecipient, Long> entry : new LinkedHashMap<>(mRecipients).entrySet()) {
            // Calls serviceDied synchronously on the caller's thread; real HAL death notices
            // arrive on a binder thread.
            entry.getKey().serviceDied(entry.getValue());
        }
    }

    @Override
    public void get(VehiclePropValue requestedPropValue, getCallback callback) throws RemoteException {
        // Matches on prop alone, ignoring areaId, unlike the Vehicle HAL, which also matches the
        // area.
        VehiclePropValue value = mValues.get(requestedPropValue.prop);
        if (value == null) {
            callback.onValues(StatusCode.NOT_AVAILABLE, new VehiclePropValue());
        } else {
            callback.onValues(StatusCode.OK, value);
        }
    }

    @Override
    public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
        mRecipients.put(recipient, cookie);
        return true;
    }

    @Override
    public boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
        return mRecipients.remove(recipient) != null;
    }
}
