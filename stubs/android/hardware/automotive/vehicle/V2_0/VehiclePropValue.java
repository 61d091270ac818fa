// Stand-in for the Vehicle HAL 2.0 (a device service): a property value with a byte payload only.
package android.hardware.automotive.vehicle.V2_0;

import java.util.ArrayList;

public final class VehiclePropValue {
    public int prop;
    public int areaId;
    public final RawValue value = new RawValue();

    public static final class RawValue {
        public final ArrayList<Byte> bytes = new ArrayList<>();
    }
}
