/*
 * Works out the vehicle platform code and the camera-number configuration, each by first trying a
 * cached system property and then reading a byte array from the Vehicle HAL. getVehiclePlatform
 * falls further back to matching the product name against sCarTypeMap and finally to
 * DEFAULT_CAR_TYPE; getVcCameraNumberCfg can fall back to a read-only property. Both HAL paths
 * share one flow through the mVehicle field: createService connects and links a death recipient,
 * getProperty reads the configuration property, the wanted value is written back to the cached
 * property so later calls skip the HAL, and release unlinks and clears the field. System
 * properties are read and written through reflection on android.os.SystemProperties.
 */
package gxa.car.utils;

import android.hardware.automotive.vehicle.V2_0.IVehicle;
import android.hardware.automotive.vehicle.V2_0.StatusCode;
import android.hardware.automotive.vehicle.V2_0.VehicleArea;
import android.hardware.automotive.vehicle.V2_0.VehiclePropValue;
import android.hardware.automotive.vehicle.V2_0.VehiclePropertyGroup;
import android.hardware.automotive.vehicle.V2_0.VehiclePropertyType;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads vehicle configuration from system properties and the Vehicle HAL.
 */
public class VehicleHelper {
    /**
     * 日志打印 TAG.
     */
    private static final String TAG = "CarStatusManager";

    // platform
    private static final String PROP_KEY_VEHICLE_PLATFORM = "sys.product.gacvehicleplatform";

    // product name
    private static final String PROP_KEY_PRODUCT_NAME = "ro.oem.product.name";

    /**
     * Passed as the areaId of every HAL read made in getProperty.
     */
    public static final int VEHICLE_AREA_TYPE_GLOBAL = 0;

    /**
     * default car type.
     */
    public static final int DEFAULT_CAR_TYPE = 0x41;
    /**
     * Minimum array length that getVehiclePlatFormHal accepts before it reads byte 1;
     * getVcCameraNumberCfg does not check it and only needs its own index to exist.
     */
    public static final int DID0101_LENGTH = 0x2b;
    /**
     * Cache property: getVcCameraNumberCfg returns its value at once when it parses, and writes it
     * after a successful HAL read.
     */
    public static final String PROP_KEY_VC_CAMERA_NUMBER_CFG = "sys.product.gac.cfg.vc.camera.number";
    /**
     * Read-only fallback, used only when the HAL data is too short and the caller asked for a
     * default value.
     */
    private static final String PROP_KEY_RO_VC_CAMERA_NUMBER_CFG = "ro.vendor.gac.cfg.vc.camera.number";
    /**
     * Index 0x34 is the 53rd byte, so the HAL array needs at least 53 entries.
     */
    private static final int VC_CAMERA_NUMBER_BYTE_INDEX = 0x34;
    /**
     * Keeps the low three bits, so the result is always in the range 0 to 7.
     */
    private static final int VC_CAMERA_NUMBER_BYTE_BIT_MASK = 7;

    /**
     * Created lazily by getInstance and shared by all callers, together with its mVehicle field.
     */
    private static VehicleHelper sInstance;

    /**
     * Product-name substrings mapped to car type codes for the last fallback in
     * getVehiclePlatform, matched in insertion order, so a longer name such as A18-Y is added before
     * A18, which it holds. Codes may repeat, as A75-2 and A77 both give 0x11.
     */
    private static final HashMap<String, Integer> sCarTypeMap = new LinkedHashMap<>();

    private VehicleHelper() {
    }

    /**
     * 添加单例方法.
     */
    public static synchronized VehicleHelper getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create one
        // instance.
        if (sInstance == null) {
            sInstance = new VehicleHelper();
        }
        return sInstance;
    }

    static {
        // Runs when the class loads, so the map is filled before any getVehiclePlatform call;
        // A13-Y is added before A13, so a product name containing A13-Y gives 0x4b rather than
        // 0x33.
        addCarType("A9E", 0x43);
        addCarType("A58", 0x41);
        addCarType("A88", 0x42);
        addCarType("A8E", 0x4a);
        addCarType("A13-Y", 0x4b);
        addCarType("A75-2", 0x11);
        addCarType("A77", 0x11);
        addCarType("A12", 0x20);
        addCarType("A18-Y", 0x34);
        addCarType("A18", 0x22);
        addCarType("A55", 0x24);
        addCarType("A60", 0x32);
        addCarType("A13", 0x33);
    }

    /**
     * get vehicle platform.
     */
    public int getVehiclePlatform() {
        // -1 means not found, since every accepted code must be zero or more.
        int carType = -1;

        String carTypeProp = getSystemProp(PROP_KEY_VEHICLE_PLATFORM);
        if (!TextUtils.isEmpty(carTypeProp)) {
            try {
                // A negative value such as -1 parses but fails the check below, so it falls
                // through to the HAL just like an unset property.
                carType = Integer.parseInt(carTypeProp);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.d(TAG, "getVehiclePlatform SystemProperties get carType = " + carType);
        if (carType >= 0) {
            return carType;
        }

        // On success the HAL read has also cached its value in the platform property, so the next
        // call returns at the first step.
        carType = getVehiclePlatFormHal();
        if (carType >= 0) {
            return carType;
        }

        // fall back to matching the product name
        String productName = getSystemProp(PROP_KEY_PRODUCT_NAME);

        if (!TextUtils.isEmpty(productName)) {
            // The first matching entry in insertion order wins, and an empty or null product name
            // skips the loop and goes to the default.
            for (Map.Entry<String, Integer> entry : sCarTypeMap.entrySet()) {
                if (productName.contains(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }

        Log.w(TAG, "getVehiclePlatform carType is default.");
        // Reached only when the property, the HAL and the product name all gave no code.
        return DEFAULT_CAR_TYPE;
    }

    /**
     * This form keeps the read-only property as a fallback.
     */
    public int getVcCameraNumberCfg() {
        return getVcCameraNumberCfg(true);
    }

    /**
     * get vc camera number configuration.
     */
    public int getVcCameraNumberCfg(boolean isNeedDefaultValue) {
        Log.d(TAG, "getVcCameraNumberCfg enter");

        int configValue = -1;

        String config = getSystemProp(PROP_KEY_VC_CAMERA_NUMBER_CFG);
        if (!TextUtils.isEmpty(config)) {
            try {
                // Returns straight away without touching the HAL, so no release is needed on this
                // path.
                return Integer.parseInt(config);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString());
            }
        }

        // A fresh connection is made on each call; createService returns null when the service is
        // missing and throws IllegalStateException if linking fails.
        mVehicle = createService();
        if (null == mVehicle) {
            Log.w(TAG, "getVcCameraNumberCfg is default value, mVehicle is null.");
            // Returns before release because nothing was linked.
            return -1;
        }

        int did0101 = TypesHalProperties.ID_DIAG_CAN_0101_DIAG_2E_0101_WRITE_VEHICLECONFIGURATION_MSG;
        // getProperty leaves propValue null when the call throws, when the status is not OK or
        // when the value is not of the bytes type.
        ValueResult result = getProperty(did0101);
        // 获取byte数组
        byte[] vehicleData = result.propValue;

        Log.i(TAG, "getVcCameraNumberCfg status :" + result.status);
        Log.i(TAG, "getVcCameraNumberCfg vehicleData:" + Arrays.toString(vehicleData));
        // Index 0x34 must exist, so any array shorter than 53 bytes takes this branch.
        if (null == vehicleData || vehicleData.length < VC_CAMERA_NUMBER_BYTE_INDEX + 1) {
            if (isNeedDefaultValue) {
                try {
                    // Integer.parseInt also throws NumberFormatException for a null or empty
                    // string, so a missing read-only property leaves configValue at -1.
                    configValue = Integer.parseInt(getSystemProp(PROP_KEY_RO_VC_CAMERA_NUMBER_CFG));
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.toString());
                }
            }
            Log.w(TAG, "getVcCameraNumberCfg vehicleData is null. configValue:" + configValue);
        } else {
            // For example, a stored byte 0x2D gives 0x2D & 7 = 5; that value is then cached in the
            // public property, so the next call returns it without the HAL.
            configValue = vehicleData[VC_CAMERA_NUMBER_BYTE_INDEX] & VC_CAMERA_NUMBER_BYTE_BIT_MASK;
            Log.d(TAG, "getVcCameraNumberCfg:" + configValue);
            // set prop
            setSystemProp(PROP_KEY_VC_CAMERA_NUMBER_CFG, String.valueOf(configValue));
        }
        // release
        release();
        Log.d(TAG, "getVcCameraNumberCfg end");
        return configValue;
    }

    /**
     * Returns the platform byte, or -1 when the service or the data is missing; it releases the
     * connection on every return after connecting.
     */
    private int getVehiclePlatFormHal() {
        mVehicle = createService();
        if (null == mVehicle) {
            Log.w(TAG, "getVehiclePlatFormHal is default value, mVehicle is null.");
            return -1;
        }

        int did0101 = TypesHalProperties.ID_DIAG_CAN_0101_DIAG_2E_0101_WRITE_VEHICLECONFIGURATION_MSG;
        ValueResult result = getProperty(did0101);
        // 获取byte数组
        byte[] vehicleData = result.propValue;

        Log.i(TAG, "getVehicleplatformHal status :" + result.status);

        Log.i(TAG, "getVehicleplatformHal vehicleData:" + Arrays.toString(vehicleData));
        // Byte 1 needs only two bytes, but the full DID0101_LENGTH (43) is required before the data
        // is used.
        if (null == vehicleData || vehicleData.length < DID0101_LENGTH) {
            Log.w(TAG, "getVehiclePlatFormHal is default value, vehicleData is null.");
            release();
            return -1;
        }

        // byte 1 holds the vehicle platform
        int value = vehicleData[0x01] & 0xff;
        // The 0xff mask makes a stored byte such as -2 into 254, so the code is never negative and
        // is not rejected by the check in getVehiclePlatform.
        Log.d(TAG, "getVehicleplatform:" + value);
        // set prop
        setSystemProp(PROP_KEY_VEHICLE_PLATFORM, String.valueOf(value));
        release();
        return value;
    }

    /**
     * Fills a ValueResult for one global-area property, and only the bytes type is copied out.
     */
    private ValueResult getProperty(int prop) {
        ValueResult result = new ValueResult();

        try {
            VehiclePropValue reqValue = new VehiclePropValue();
            reqValue.prop = prop;
            reqValue.areaId = VEHICLE_AREA_TYPE_GLOBAL;
            // HIDL calls this callback during the get call, so result is already filled by the
            // time it is returned below.
            mVehicle.get(reqValue, (status, propValue) -> {
                result.status = status;
                if (status == StatusCode.OK) {
                    Log.d(TAG, "StatusCode ok.");
                    // Masking the property id with the type mask keeps only its type bits, which
                    // choose how the value is read.
                    switch (propValue.prop & VehiclePropertyType.MASK) {
                        case VehiclePropertyType.BYTES:
                            Log.d(TAG, "propValue prop type is bytes.");
                            result.propValue = toByteArray(propValue.value.bytes);
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (RemoteException e) {
            // On failure the empty result is still returned, so callers see a null propValue.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Any failure is printed and ignored, so the cache is not written and the next call reads the
     * HAL again.
     */
    private void setSystemProp(String propertyName, String value) {
        Class<?> classType = null;
        try {
            classType = Class.forName("android.os.SystemProperties");
            Method setMethod = classType.getDeclaredMethod("set", String.class, String.class);
            // The class object is passed as the receiver; for a static method Method.invoke
            // ignores it.
            setMethod.invoke(classType, propertyName, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, which callers treat as empty through TextUtils.isEmpty.
     */
    private static String getSystemProp(String propertyName) {
        Class<?> classType = null;
        String value = null;
        try {
            classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", String.class);
            value = (String) getMethod.invoke(classType, propertyName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static class TypesHalProperties {
        private static final int DIAG_CAN_0101_DIAG_2E_0101_WRITE_VEHICLECONFIGURATION_MSG =
                0x3128;
        /**
         * ORs the area, group and type bits onto the base id; the bytes type bits are what make
         * getProperty's switch copy the value.
         */
        static final int ID_DIAG_CAN_0101_DIAG_2E_0101_WRITE_VEHICLECONFIGURATION_MSG =
                VehicleArea.GLOBAL | VehiclePropertyGroup.VENDOR | VehiclePropertyType.BYTES
                        | DIAG_CAN_0101_DIAG_2E_0101_WRITE_VEHICLECONFIGURATION_MSG;
    }

    /**
     * Set by callers from createService and cleared by release or by serviceDied.
     */
    private IVehicle mVehicle;
    private final VehicleDeathRecipient mVehicleDeathRecipient = new VehicleDeathRecipient();

    /**
     * Clears mVehicle when the HAL process dies, so a later release sees null and does nothing.
     */
    private class VehicleDeathRecipient implements IHwBinder.DeathRecipient {

        @Override
        public void serviceDied(long cookie) {
            Log.w(TAG, "Vehicle HAL died.");
            try {
                mVehicle.unlinkToDeath(this);
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to unlinkToDeath", e);
            }
            mVehicle = null;
        }
    }

    /**
     * Looks up the service and links the shared death recipient; it returns null when the service
     * cannot be obtained.
     */
    private IVehicle createService() {
        Log.i(TAG, "Service onCreate");
        // Callers assign the returned proxy to mVehicle.
        IVehicle vehicle;
        try {
            vehicle = IVehicle.getService();
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get IVehicle service", e);
            vehicle = null;
        } catch (NoSuchElementException e) {
            Log.e(TAG, "IVehicle service not registered yet");
            vehicle = null;
        }

        if (null == vehicle) {
            Log.e(TAG, "Vehicle HAL service is not available. ");
            return null;
        }
        linkToDeath(vehicle, mVehicleDeathRecipient);
        return vehicle;
    }


    private void release() {
        // The null check makes release do nothing after serviceDied has already cleared the field.
        if (null != mVehicle) {
            try {
                mVehicle.unlinkToDeath(mVehicleDeathRecipient);
                mVehicle = null;
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * The cookie 0 is what serviceDied receives, and serviceDied does not use it.
     */
    private static void linkToDeath(IVehicle vehicle, IHwBinder.DeathRecipient recipient) {
        try {
            vehicle.linkToDeath(recipient, 0);
        } catch (RemoteException e) {
            throw new IllegalStateException("Failed to linkToDeath Vehicle HAL");
        }
    }

    private static void addCarType(String vehicleName, int carType) {
        sCarTypeMap.put(vehicleName, carType);
    }

    /**
     * Unboxes each Byte from the HIDL list into a plain array.
     */
    private byte[] toByteArray(List<Byte> list) {
        int size = list.size();
        byte[] vehicleData = new byte[size];
        for (int i = 0; i < size; i++) {
            vehicleData[i] = list.get(i);
        }
        return vehicleData;
    }

    /**
     * Holds the HAL status and bytes written by the getProperty callback; propValue stays null
     * unless the status is OK and the type is bytes.
     */
    private static class ValueResult {
        int status;
        byte[] propValue;
    }
}
