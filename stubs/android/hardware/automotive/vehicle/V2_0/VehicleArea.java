// Stand-in for the Vehicle HAL 2.0 (a device service): only the constants that VehicleHelper uses.
package android.hardware.automotive.vehicle.V2_0;

public final class VehicleArea {
    public static final int GLOBAL = 0x01000000;
}
