// Stand-in for the Vehicle HAL 2.0 (a device service): the calls VehicleHelper makes, answered by the
// VehicleService that was started in this process.
package android.hardware.automotive.vehicle.V2_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.NoSuchElementException;

public interface IVehicle {
    /**
     * Throws NoSuchElementException while no VehicleService is started.
     */
    static IVehicle getService() throws RemoteException {
        if (VehicleService.sService == null) {
            throw new NoSuchElementException("No IVehicle service is registered");
        }
        return VehicleService.sService;
    }

    interface getCallback {
        void onValues(int status, VehiclePropValue propValue);
    }

    void get(VehiclePropValue requestedPropValue, getCallback callback) throws RemoteException;

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;

    boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) throws RemoteException;
}
