package gxa.car.utils;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.util.Preconditions;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for those who want to provide registration/unregistration for listeners and
 * dispatch them to listeners asynchronously via {@link Handler}.
 */
public abstract class ListenerHelper<T> {
    private static final String TAG = "ListenerHelper";
    private static final long TIME_DELAY = 2000; // milliseconds
    private static int MSG_REGISTER = 1;

    private final HashMap<T, Handler> mListeners = new HashMap<>();
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds this
     * helper. Register retries run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REGISTER) {
                mRegister.run();
            }
        }
    };

    /**
     * Tries to register once. On false or RemoteException it reschedules itself every TIME_DELAY
     * (2000 ms) until registerWithServer returns true.
     */
    private Runnable mRegister = new Runnable() {
        public void run() {
            boolean registered = false;
            try {
                registered = registerWithServer();
            } catch (RemoteException ex) {
                Log.e(TAG, "Error handling register listener to service.", ex);
            }

            if (!registered) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REGISTER), TIME_DELAY);
            }
        }
    };

    /**
     * Adds a listener associated with a {@link Handler} to dispatch. If the listener is already
     * present, a log message is printed instead.
     * The registerWithServer() will be called when the first listener is added.
     * If registerWithServer() returns false, a handler will used to call registerWithServer() 2
     * second later.
     */
    public void addListener(@NonNull T listener, Handler handler) {
        Preconditions.checkNotNull(listener);

        // Registration is attempted only while no listener is present, and it runs before the
        // duplicate check while holding the lock.
        synchronized (mListeners) {
            if (mListeners.isEmpty()) {
                mRegister.run();
            }

            if (mListeners.containsKey(listener)) {
                Log.w(TAG, "The listener " + listener + " has been added before!");
                return;
            }

            // A null handler is replaced by one bound to the calling thread's looper, so the
            // caller needs a Looper.
            Handler listenerHandler = handler;
            if (listenerHandler == null) {
                listenerHandler = new Handler();
            }

            mListeners.put(listener, listenerHandler);
        }
    }

    /**
     * Removes a listener.
     * The unregisterFromServer() will be called when the last listener is removed.
     * If last listener is remove before registration with server happens,
     * unregisterFromServer() is not called because there is nothing to unregister.
     */
    public void removeListener(@NonNull T listener) {
        Preconditions.checkNotNull(listener);
        synchronized (mListeners) {
            // Removing an absent listener changes nothing. Only removing the last present one
            // leads to unregistration or retry cancellation.
            boolean removed = mListeners.containsKey(listener);
            mListeners.remove(listener);

            boolean isLastRemoved = removed && mListeners.isEmpty();
            if (isLastRemoved) {
                try {
                    // If a register retry is still pending, just remove it.
                    if (mHandler.hasMessages(MSG_REGISTER)) {
                        mHandler.removeMessages(MSG_REGISTER);
                    } else {
                        unregisterFromServer();
                    }
                } catch (RemoteException ex) {
                    Log.v(TAG, "Error handling last listener removal", ex);
                }
            }
        }
    }

    protected abstract boolean registerWithServer() throws RemoteException;
    protected abstract void unregisterFromServer() throws RemoteException;

    protected interface ListenerOperation<T> {
        /**
         * Method to be executed for each listener.
         */
        void execute(T listener) throws RemoteException;
    }

    /**
     * A RemoteException from one listener is logged and does not stop delivery to the others.
     */
    private void executeOperation(ListenerOperation<T> operation, T listener) {
        try {
            operation.execute(listener);
        } catch (RemoteException ex) {
            Log.e(TAG, "Error in monitored listener.", ex);
        }
    }

    /**
     * Executes the given method for each listener associated with its handler.
     * If the handler is null, the operation will be executed synchronously.
     * Otherwise, it is dispatched asynchronously with the handler.
     */
    protected void foreach(final ListenerOperation<T> operation) {
        Collection<Map.Entry<T, Handler>> listenerHandlerPairs;
        synchronized (mListeners) {
            // The snapshot is taken under the lock so operations run unlocked. Listeners added or
            // removed during dispatch do not affect this pass, and a removed one may still receive
            // an already posted call.
            listenerHandlerPairs = new ArrayList<>(mListeners.entrySet());
        }

        for (final Map.Entry<T, Handler> pair : listenerHandlerPairs) {
            if (pair.getValue() == null) {
                executeOperation(operation, pair.getKey());
            } else {
                pair.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        executeOperation(operation, pair.getKey());
                    }
                });
            }
        }
    }
}
