// Stand-in for the Vehicle HAL 2.0 (a device service): only the constants that VehicleHelper uses.
package android.hardware.automotive.vehicle.V2_0;

public final class StatusCode {
    public static final int OK = 0;
    public static final int NOT_AVAILABLE = 3;
}
