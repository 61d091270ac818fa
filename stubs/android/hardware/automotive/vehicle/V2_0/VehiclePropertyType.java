// Stand-in for the Vehicle HAL 2.0 (a device service): only the constants that VehicleHelper uses.
package android.hardware.automotive.vehicle.V2_0;

public final class VehiclePropertyType {
    public static final int BYTES = 0x00700000;
    public static final int MASK = 0x00ff0000;
}
