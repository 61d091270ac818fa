/*
 * Drives StateMachine on Robolectric's main looper with states that record into mEvents, checking
 * the order of enters, exits and deliveries, and the warning logged for an unhandled message.
 */
package com.evvotix.car.utils.statemachine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> mEvents = new ArrayList<>();
    private final StateMachine mMachine = new StateMachine("Machine", Looper.getMainLooper());

    /** Handles the message whose what is handledWhat, and then moves to next when it is set. */
    private class State implements IState {
        final String name;
        final int handledWhat;
        IState next;

        State(String name, int handledWhat) {
            this.name = name;
            this.handledWhat = handledWhat;
        }

        public void enter() {
            mEvents.add("enter " + name);
        }

        public void exit() {
            mEvents.add("exit " + name);
        }

        public boolean processMessage(Message msg) {
            mEvents.add(name + " got " + msg.what);
            if (msg.what != handledWhat) {
                return NOT_HANDLED;
            }
            if (next != null) {
                // Only records the target; the exit and enter show up in mEvents after this
                // message's own event.
                mMachine.transitionTo(next);
            }
            return HANDLED;
        }

        public String getName() {
            return name;
        }
    }

    private void send(int what) {
        mMachine.sendMessage(Message.obtain(null, what));
        // Runs everything queued on the main looper, including a pending start, so each message
        // and its transition finish before the next send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unhandledMessageGoesToTheParentWhichMovesBetweenSiblings() {
        State parent = new State("P", 1);
        State first = new State("A", 0);
        State second = new State("B", 0);
        parent.next = second;
        mMachine.addState(parent, null);
        mMachine.addState(first, parent);
        mMachine.addState(second, parent);
        mMachine.setInitialState(first);
        mMachine.start();
        // A does not handle 1, so P gets it and moves to sibling B: only A is exited and only B
        // entered, since P is shared.
        send(1);
        send(0);

        assertEquals(Arrays.asList("enter P", "enter A", "A got 1", "P got 1", "exit A", "enter B",
                "B got 0"), mEvents);
    }

    @Test
    public void messageNoStateHandlesIsLoggedWithTheCurrentState() {
        State top = new State("Top", 1);
        mMachine.addState(top, null);
        mMachine.setInitialState(top);
        mMachine.start();
        send(2);

        assertEquals(Arrays.asList("enter Top", "Top got 2"), mEvents);
        // Index 1 because the entry at index 0 is the enter Top debug line that enterFrom logs
        // under the machine's name.
        assertEquals("Message 2 not handled in Top", ShadowLog.getLogsForTag("Machine").get(1).msg);
    }
}
