/*
 * Runs hierarchical states on one looper thread: addState records each state's parent, start posts
 * the entry of the initial state's chain, and each queued message goes to the current state and
 * then up its parents until one handles it. A transitionTo during handling only stores a target,
 * which processMessage applies after the message. mParents is a plain HashMap read on the looper
 * thread, so states and the initial state are set up before start.
 */
package com.evvotix.car.utils.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs hierarchical {@link IState} states. Messages are processed on the looper's thread by the
 * current state, and handed to its parents while they are not handled.
 */
public class StateMachine {
    private final String mName;
    private final Handler mHandler;
    /**
     * Each added state mapped to its parent, null for a top state.
     */
    private final HashMap<IState, IState> mParents = new HashMap<>();
    private IState mInitialState;
    private IState mCurrentState;
    /**
     * Target stored by transitionTo; processMessage reads and clears it after each message, so a
     * call made from enter or exit waits until the next message is done.
     */
    private IState mDestState;

    public StateMachine(String name, Looper looper) {
        mName = name;
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    public void addState(IState state, IState parent) {
        mParents.put(state, parent);
    }

    public void setInitialState(IState state) {
        mInitialState = state;
    }

    /**
     * Enters the initial state and its parents, top-most first, on the looper's thread.
     */
    public void start() {
        mHandler.post(() -> enterFrom(null, mInitialState));
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * Called from processMessage. The transition runs once that message is done.
     */
    public void transitionTo(IState state) {
        mDestState = state;
    }

    private void processMessage(Message msg) {
        IState state = mCurrentState;
        while (state != null && state.processMessage(msg) == IState.NOT_HANDLED) {
            state = mParents.get(state);
        }
        if (state == null) {
            // Names the current state, where the message started, not the top state tried last.
            Log.w(mName, "Message " + msg.what + " not handled in " + mCurrentState.getName());
        }

        if (mDestState != null) {
            IState dest = mDestState;
            mDestState = null;
            // Exit bottom first up to the nearest parent that the target shares, which stays.
            IState shared = mCurrentState;
            // Example: current A and target B both under P: A is exited, P passes the check and
            // stays, and only B is entered; a target equal to the current state exits and enters
            // nothing.
            while (shared != null && !isAncestorOrSelf(shared, dest)) {
                Log.d(mName, "exit " + shared.getName());
                shared.exit();
                shared = mParents.get(shared);
            }
            enterFrom(shared, dest);
        }
    }

    /**
     * Enters the states below ancestor down to state, top first. State is then the current one.
     */
    private void enterFrom(IState ancestor, IState state) {
        ArrayList<IState> path = new ArrayList<>();
        // Walks up from state and prepends, so the list is top first; ancestor must be null or on
        // state's chain, and a state never added counts as a top state.
        for (IState s = state; s != ancestor; s = mParents.get(s)) {
            path.add(0, s);
        }
        for (IState s : path) {
            Log.d(mName, "enter " + s.getName());
            s.enter();
        }
        mCurrentState = state;
    }

    private boolean isAncestorOrSelf(IState ancestor, IState state) {
        for (IState s = state; s != null; s = mParents.get(s)) {
            if (s == ancestor) {
                return true;
            }
        }
        return false;
    }
}
