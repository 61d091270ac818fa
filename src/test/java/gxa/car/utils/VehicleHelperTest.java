/*
 * Checks VehicleHelper's platform and camera lookups against the stubbed Vehicle HAL: each test
 * starts a VehicleService holding a DID 0101 record, or none, sets system properties, and checks
 * the returned value and what was stored back. stopHal calls die on mHal after each test, which
 * unregisters it if it is still the started service and notifies its death recipients.
 */
package gxa.car.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.automotive.vehicle.V2_0.VehiclePropValue;
import android.hardware.automotive.vehicle.V2_0.VehicleService;
import android.os.RemoteException;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VehicleHelperTest {
    private static final int DID0101 = 0x21703128;
    private static final String PLATFORM = "sys.product.gacvehicleplatform";
    private static final String CAMERA = "sys.product.gac.cfg.vc.camera.number";
    private static final String RO_CAMERA = "ro.vendor.gac.cfg.vc.camera.number";
    private static final String PRODUCT = "ro.oem.product.name";

    private final VehicleHelper mHelper = VehicleHelper.getInstance();
    private final VehicleService mHal = new VehicleService();

    /** Starts the HAL with a DID 0101 record of the given length: platform 0x43, 5 cameras. */
    private void startHal(int length) {
        byte[] record = new byte[length];
        record[1] = 0x43;
        if (length > 0x34) {
            // Index 0x34 exists only in a record of at least 0x35 bytes; 0x1D has low bits 101, so
            // five cameras.
            record[0x34] = 0x1D;
        }
        mHal.set(DID0101, record);
        mHal.start();
    }

    @After
    public void stopHal() {
        mHal.die();
    }

    @Test
    public void platformComesFromTheHalRecordAndIsStored() {
        startHal(0x35);
        assertEquals(0x43, mHelper.getVehiclePlatform());
        // Stored as the decimal text of 0x43.
        assertEquals("67", SystemProperties.get(PLATFORM));
    }

    @Test
    public void cameraNumberComesFromTheHalRecordAndIsStored() {
        startHal(0x35);
        assertEquals(5, mHelper.getVcCameraNumberCfg());
        assertEquals("5", SystemProperties.get(CAMERA));
    }

    @Test
    public void cachedPropertiesWinOverTheHal() {
        startHal(0x35);
        // Set before the first lookup, and these property values come back instead of the
        // record's.
        SystemProperties.set(PLATFORM, "17");
        SystemProperties.set(CAMERA, "3");
        assertEquals(17, mHelper.getVehiclePlatform());
        assertEquals(3, mHelper.getVcCameraNumberCfg());
    }

    @Test
    public void platformFallsBackToTheProductNameThenTheDefault() {
        // This 0x2a-byte record still has 0x43 at byte 1, yet the platform comes from the product
        // name, so the short record is not used.
        startHal(0x2a);
        SystemProperties.set(PRODUCT, "CAR-A18-Y");
        assertEquals(0x34, mHelper.getVehiclePlatform());

        VehicleService empty = new VehicleService();
        // A started service with no values answers NOT_AVAILABLE, and the product name decides
        // again.
        empty.start();
        SystemProperties.set(PRODUCT, "A88");
        assertEquals(0x42, mHelper.getVehiclePlatform());

        empty.die();
        SystemProperties.set(PRODUCT, "");
        assertEquals(VehicleHelper.DEFAULT_CAR_TYPE, mHelper.getVehiclePlatform());
        // A new answer on each call and the empty property show that product-name and default
        // results are not stored, unlike a HAL read.
        assertEquals("", SystemProperties.get(PLATFORM));
    }

    @Test
    public void cameraNumberFallsBackToTheReadOnlyDefaultOnlyWhenWanted() {
        SystemProperties.set(RO_CAMERA, "4");
        startHal(0x34);
        // The 0x34-byte record lacks the camera byte, so the no-argument call falls back to the
        // read-only value 4 while passing false gives -1; neither is stored.
        assertEquals(4, mHelper.getVcCameraNumberCfg());
        assertEquals(-1, mHelper.getVcCameraNumberCfg(false));
        assertEquals("", SystemProperties.get(CAMERA));

        mHal.die();
        // With no service running, -1 comes back despite the read-only value.
        assertEquals(-1, mHelper.getVcCameraNumberCfg());
    }

    @Test
    public void halDeathDropsTheProxy() throws Exception {
        VehicleService dying = new VehicleService() {
            @Override
            public void get(VehiclePropValue requestedPropValue, getCallback callback)
                    throws RemoteException {
                die();
                throw new RemoteException();
            }
        };
        dying.start();
        // The service calls die inside get, so the death recipient fires during the lookup, which
        // then fails and gives the default platform.
        assertEquals(VehicleHelper.DEFAULT_CAR_TYPE, mHelper.getVehiclePlatform());
        Field vehicle = VehicleHelper.class.getDeclaredField("mVehicle");
        vehicle.setAccessible(true);
        // mVehicle is private, so it is read by reflection to check that the death cleared it.
        assertNull(vehicle.get(mHelper));
        assertTrue(ShadowLog.getLogsForTag("CarStatusManager").stream()
                .anyMatch(log -> log.msg.equals("Vehicle HAL died.")));
    }
}
