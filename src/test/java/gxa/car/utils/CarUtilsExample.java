package gxa.car.utils;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.automotive.vehicle.V2_0.VehicleService;
import android.os.Looper;
import android.os.Message;

import com.evvotix.car.utils.statemachine.IState;
import com.evvotix.car.utils.statemachine.StateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library in use, with Robolectric as its Android host and the Vehicle HAL stand-in of stubs/:
 * mvn -B test -Dtest=CarUtilsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CarUtilsExample {

    /** A listener helper whose server is this example itself. */
    private static class SpeedListeners extends ListenerHelper<String> {
        @Override
        protected boolean registerWithServer() {
            System.out.println("registered with the server");
            return true;
        }

        @Override
        protected void unregisterFromServer() {
            System.out.println("unregistered from the server");
        }

        void onSpeed(int kmh) {
            foreach(listener -> System.out.println(listener + " got speed " + kmh));
        }
    }

    /** Prints what it gets, and handles only the message whose what is handledWhat. */
    private static class PrintingState implements IState {
        private final String mName;
        private final int mHandledWhat;
        private final StateMachine mMachine;
        IState mNext;

        PrintingState(String name, int handledWhat, StateMachine machine) {
            mName = name;
            mHandledWhat = handledWhat;
            mMachine = machine;
        }

        public void enter() {
        }

        public void exit() {
        }

        public boolean processMessage(Message msg) {
            boolean handled = msg.what == mHandledWhat;
            System.out.println(mName + (handled ? " handles " : " passes on ") + msg.what);
            if (handled && mNext != null) {
                mMachine.transitionTo(mNext);
            }
            return handled;
        }

        public String getName() {
            return mName;
        }
    }

    @Test
    public void run() {
        // Echoes Robolectric's captured log lines to standard output, so the machine's enter and
        // exit debug lines print alongside the println output.
        ShadowLog.stream = System.out;

        // A DID 0101 record: byte 1 is the platform, the low three bits of byte 0x34 the cameras.
        byte[] record = new byte[0x35];
        record[1] = 0x43;
        // The low three bits of 0x1D are 101, so five cameras are printed, and byte 1 prints as
        // platform 0x43.
        record[0x34] = 0x1D;
        VehicleService hal = new VehicleService();
        hal.set(0x21703128, record);
        hal.start();
        VehicleHelper vehicle = VehicleHelper.getInstance();
        System.out.println("platform: 0x" + Integer.toHexString(vehicle.getVehiclePlatform()));
        System.out.println("cameras: " + vehicle.getVcCameraNumberCfg());

        SpeedListeners listeners = new SpeedListeners();
        // The first listener triggers registerWithServer, which returns true here.
        listeners.addListener("dashboard", null);
        listeners.onSpeed(42);
        // foreach posted the delivery, so dashboard got speed 42 prints only now.
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the last listener calls unregisterFromServer.
        listeners.removeListener("dashboard");

        StateMachine machine = new StateMachine("Drive", Looper.getMainLooper());
        PrintingState parked = new PrintingState("Parked", 0, machine);
        PrintingState moving = new PrintingState("Moving", 2, machine);
        PrintingState car = new PrintingState("Car", 1, machine);
        // Car is the parent of both others, so a message a child passes on reaches Car, which then
        // moves to Moving.
        car.mNext = moving;
        machine.addState(car, null);
        machine.addState(parked, car);
        machine.addState(moving, car);
        machine.setInitialState(parked);
        machine.start();
        machine.sendMessage(Message.obtain(null, 0));
        machine.sendMessage(Message.obtain(null, 1));
        machine.sendMessage(Message.obtain(null, 2));
        // start and the three messages run in queue order: Parked handles 0; Parked passes on 1
        // and Car handles it, exiting Parked and entering Moving while Car stays; Moving handles
        // 2.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
