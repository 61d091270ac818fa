package com.evvotix.car.utils.statemachine;

import android.os.Message;

/**
 * {@hide}
 * <p>
 * A state that {@link StateMachine} uses to process messages.
 */
@SuppressWarnings("ALL")
public interface IState {
    /**
     * Return values of processMessage. They are plain booleans, so a state may return true or
     * false directly with the same meaning.
     */
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;
    /**
     * Called when a state is entered.
     */
    void enter();

    /**
     * Called when a state is exited.
     */
    void exit();

    /**
     * Called when a message to be processed by the state machine.
     * <p>
     * This routine can return HANDLED or NOT_HANDLED. If a message is
     * not handled, the state machine will call the parent's
     * processMessage.
     *
     * @param msg to process
     * @return HANDLED if processing has completed and NOT_HANDLED otherwise.
     */
    boolean processMessage(Message msg);

    /**
     * Name of State for debugging purposes.
     */
    String getName();
}
