// Stand-in for the Vehicle HAL 2.0 (a device service): only the constants that VehicleHelper uses.
package android.hardware.automotive.vehicle.V2_0;

public final class VehiclePropertyGroup {
    public static final int VENDOR = 0x20000000;
}
