/*
 * Tracks the call service's connection and call state as one enum value and moves it in response
 * to events. A caller passes an event plus an optional argument array to symFsmTransit. It finds
 * the next state with a nested switch, keyed first on the current state and then on the event. On
 * an accepted event the state field is updated first, and then one entry callback for the new
 * state runs on the SymService given to the constructor, receiving the event and the previous
 * state. Rejected events change nothing and run no callback.
 */
package com.jaldevik.symcall;

public class SymFsm {
    /**
     * Twelve states in two groups: connection setup (INIT through SIP_READY) and call handling
     * (the SIP_INCALL_* and SIP_OUTCALL_* values); entry into each one is reported to SymService
     * through its own fsmFunc...Enter method.
     */
    public enum FsmState {
        FSM_STATE_INIT,
        FSM_STATE_DEINIT,
        FSM_STATE_WLAN_DISCONNECTED,
        FSM_STATE_WLAN_CONNECTED, /* wifi is connected */
        FSM_STATE_SYM_PBX_FOUND,
        FSM_STATE_SIP_READY,

        /**
         * Incoming calls run RINGING, then TALKING on FSM_EV_SIP_INCALL_ESTABLISHED, then
         * TRANSFERING on FSM_EV_SIP_INCALL_TRANSFERING.
         */
        FSM_STATE_SIP_INCALL_RINGING,
        FSM_STATE_SIP_INCALL_TALKING,
        FSM_STATE_SIP_INCALL_TRANSFERING,

        /**
         * DIALING may skip RINGBACK and go straight to TALKING on FSM_EV_SIP_OUTCALL_ESTABLISHED.
         */
        FSM_STATE_SIP_OUTCALL_DIALING,
        FSM_STATE_SIP_OUTCALL_RINGBACK,
        FSM_STATE_SIP_OUTCALL_TALKING,
    }

    /**
     * An event is accepted only where symFsmTransit lists it for the current state, and the same
     * event can mean a move, a self-transition or a rejection depending on that state:
     * FSM_EV_SIP_REGISTER_FAIL takes SYM_PBX_FOUND to WLAN_CONNECTED, keeps WLAN_DISCONNECTED
     * where it is, and is rejected in INIT.
     */
    public enum FsmEvent {
        FSM_EV_INIT,
        FSM_EV_DEINIT,
        FSM_EV_WLAN_DISCONNECTED,
        FSM_EV_WLAN_CONNECTED,

        FSM_EV_TO_ACQUIRE_SYM_PBX_IP,
        FSM_EV_SYM_PBX_IP_FOUND,
        FSM_EV_SYM_PBX_IP_FOUND_FAIL,

        FSM_EV_TO_ACQUIRE_SYMBOOK,

        FSM_EV_SIP_TO_REGISTER,
        FSM_EV_SIP_REGISTER_SUCCESS,
        FSM_EV_SIP_REGISTER_FAIL,

        FSM_EV_SIP_INCALL_RINGING,
        FSM_EV_SIP_INCALL_ANSWER,
        FSM_EV_SIP_INCALL_ESTABLISHED,
        FSM_EV_SIP_INCALL_TRANSFERING,
        FSM_EV_SIP_INCALL_END,

        FSM_EV_SIP_OUTCALL_DIALING,
        FSM_EV_SIP_OUTCALL_ERROR,
        FSM_EV_SIP_OUTCALL_PEER_BUSY,
        FSM_EV_SIP_OUTCALL_RINGBACK,
        FSM_EV_SIP_OUTCALL_ESTABLISHED,
        FSM_EV_SIP_OUTCALL_END,
        FSM_EV_SIP_SEND_DTMF,

        FSM_EV_SIP_INCALL_TRANSFER_DONE,
        FSM_EV_SIP_INCALL_TRANSFER_ERROR,

        FSM_EV_ACCOUNT_LOGOUT,
    }

    /**
     * Starts at FSM_STATE_INIT and, after construction, is written only by symFsmTransit; the next
     * event is matched against this value.
     */
    private FsmState mState = FsmState.FSM_STATE_INIT;
    /**
     * Receives every state-entry callback; the dispatch calls it without a null check, so it must
     * be set before the first accepted event.
     */
    private SymService mSymService = null;

    public SymFsm(SymService symService) {
        Utils.logwtf("SymFsm constructor");
        mState = FsmState.FSM_STATE_INIT;
        mSymService = symService;
    }

    /**
     * When read from inside an entry callback this already reports the new state, because mState
     * is assigned before the callback runs.
     */
    public FsmState getSymFsmState() {
        return mState;
    }

    /**
     * Applies one event and returns true if the current state accepts it, false otherwise. The obj
     * array is not inspected here; it is only handed on to the entry callbacks that take it, which
     * excludes those for INIT, DEINIT, WLAN_DISCONNECTED and SIP_INCALL_TALKING. Example: in
     * SIP_READY, FSM_EV_SIP_INCALL_RINGING yields SIP_INCALL_RINGING, calls
     * fsmFuncSipIncallRingingEnter(ev, SIP_READY, obj) and returns true; in INIT,
     * FSM_EV_SIP_REGISTER_SUCCESS returns false, keeps INIT and runs no callback.
     */
    public boolean symFsmTransit(FsmEvent ev, Object[] obj) {
        FsmState oldState = mState;
        /* rejected events leave the state unchanged */
        FsmState newState = oldState;

        // Cleared by each default branch; it decides both the return value and whether any entry
        // callback runs.
        boolean stateTransition = true;
        Utils.logwtf("symFsmTransit oldState = " + oldState + " ev = " + ev);
        switch (oldState) {
            case FSM_STATE_INIT:
                switch (ev) {
                    // Re-entering INIT counts as a transition, so fsmFuncInitEnter runs again.
                    case FSM_EV_INIT:
                        newState = FsmState.FSM_STATE_INIT;
                        break;
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;
                    case FSM_EV_WLAN_CONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            case FSM_STATE_WLAN_DISCONNECTED:
                switch (ev) {
                    case FSM_EV_WLAN_CONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    // A PBX address found while WLAN is down is accepted and goes straight to
                    // SYM_PBX_FOUND.
                    case FSM_EV_SYM_PBX_IP_FOUND:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;
                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;

                    // These three keep the state but still return true, so
                    // fsmFuncWlanDisconnectedEnter runs again for each.
                    case FSM_EV_WLAN_DISCONNECTED:
                    case FSM_EV_ACCOUNT_LOGOUT:
                    case FSM_EV_SIP_REGISTER_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            case FSM_STATE_WLAN_CONNECTED:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;
                    case FSM_EV_SYM_PBX_IP_FOUND:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;
                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    // Registration success here jumps to SIP_READY without passing through
                    // SYM_PBX_FOUND.
                    case FSM_EV_SIP_REGISTER_SUCCESS:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;

                    // These four keep WLAN_CONNECTED yet count as transitions, so
                    // fsmFuncWlanConnectedEnter is called again with this event and obj.
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                    case FSM_EV_WLAN_CONNECTED:
                    case FSM_EV_ACCOUNT_LOGOUT:
                    case FSM_EV_TO_ACQUIRE_SYM_PBX_IP:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            case FSM_STATE_SYM_PBX_FOUND:
                switch (ev) {
                    case FSM_EV_SIP_REGISTER_SUCCESS:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;

                    // Both failures drop back to WLAN_CONNECTED, the same target that SIP_READY
                    // and every call state use for these two events.
                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    // A register request or a logout keeps SYM_PBX_FOUND and re-runs
                    // fsmFuncSymPbxFoundEnter with obj.
                    case FSM_EV_SIP_TO_REGISTER:
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            case FSM_STATE_SIP_READY:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;

                    // Logout from SIP_READY or from any call state returns to SYM_PBX_FOUND, not
                    // to WLAN_CONNECTED.
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;
                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    case FSM_EV_SIP_INCALL_RINGING:
                        newState = FsmState.FSM_STATE_SIP_INCALL_RINGING;
                        break;
                    case FSM_EV_SIP_OUTCALL_DIALING:
                        newState = FsmState.FSM_STATE_SIP_OUTCALL_DIALING;
                        break;

                    // These five re-enter SIP_READY and run fsmFuncSipReadyEnter again; a
                    // FSM_EV_SIP_INCALL_END arriving here is absorbed this way instead of being
                    // rejected.
                    case FSM_EV_SIP_INCALL_END:
                    case FSM_EV_SIP_REGISTER_SUCCESS:
                    case FSM_EV_SYM_PBX_IP_FOUND:
                    case FSM_EV_TO_ACQUIRE_SYMBOOK:
                    case FSM_EV_WLAN_CONNECTED:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            case FSM_STATE_SIP_INCALL_RINGING:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;

                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;

                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;

                    case FSM_EV_SIP_INCALL_END:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;
                    // Answering keeps RINGING and re-runs its entry callback; only
                    // FSM_EV_SIP_INCALL_ESTABLISHED moves on to TALKING.
                    case FSM_EV_SIP_INCALL_ANSWER:
                        newState = FsmState.FSM_STATE_SIP_INCALL_RINGING;
                        break;
                    case FSM_EV_SIP_INCALL_ESTABLISHED:
                        newState = FsmState.FSM_STATE_SIP_INCALL_TALKING;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;

            case FSM_STATE_SIP_INCALL_TALKING:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;
                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    case FSM_EV_SIP_INCALL_END:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;
                    case FSM_EV_SIP_INCALL_TRANSFERING:
                        newState = FsmState.FSM_STATE_SIP_INCALL_TRANSFERING;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            case FSM_STATE_SIP_INCALL_TRANSFERING:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;

                    // Any of these four ends a transfer back in SIP_READY, including
                    // FSM_EV_SIP_OUTCALL_END, which RINGING and TALKING reject.
                    case FSM_EV_SIP_INCALL_END:
                    case FSM_EV_SIP_OUTCALL_END:
                    case FSM_EV_SIP_INCALL_TRANSFER_DONE:
                    case FSM_EV_SIP_INCALL_TRANSFER_ERROR:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;

                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;

                    // Dialing during a transfer stays in TRANSFERING instead of entering
                    // SIP_OUTCALL_DIALING, and re-runs fsmFuncSipIncallTransferingEnter with obj.
                    case FSM_EV_SIP_OUTCALL_DIALING:
                    case FSM_EV_SIP_INCALL_TRANSFERING:
                        newState = FsmState.FSM_STATE_SIP_INCALL_TRANSFERING;
                        break;
                    default:
                        stateTransition = false;
                        break;

                }
                break;
            case FSM_STATE_SIP_OUTCALL_DIALING:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;

                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;

                    // Error, busy and end all return to SIP_READY; no state records which one
                    // happened, and only the event passed to fsmFuncSipReadyEnter tells them
                    // apart.
                    case FSM_EV_SIP_OUTCALL_ERROR:
                    case FSM_EV_SIP_OUTCALL_PEER_BUSY:
                    case FSM_EV_SIP_OUTCALL_END:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;

                    case FSM_EV_SIP_OUTCALL_RINGBACK:
                        newState = FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK;
                        break;
                    case FSM_EV_SIP_OUTCALL_ESTABLISHED:
                        newState = FsmState.FSM_STATE_SIP_OUTCALL_TALKING;
                        break;
                    default:
                        stateTransition = false;
                        break;

                }
                break;
            case FSM_STATE_SIP_OUTCALL_RINGBACK:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;
                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;
                    case FSM_EV_SIP_OUTCALL_ERROR:
                    case FSM_EV_SIP_OUTCALL_PEER_BUSY:
                    case FSM_EV_SIP_OUTCALL_END:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;

                    case FSM_EV_SIP_OUTCALL_ESTABLISHED:
                        newState = FsmState.FSM_STATE_SIP_OUTCALL_TALKING;
                        break;

                    // A repeated ringback keeps RINGBACK and re-runs its entry callback.
                    case FSM_EV_SIP_OUTCALL_RINGBACK:
                        newState = FsmState.FSM_STATE_SIP_OUTCALL_RINGBACK;
                        break;
                    default:
                        stateTransition = false;
                        break;

                }
                break;
            case FSM_STATE_SIP_OUTCALL_TALKING:
                switch (ev) {
                    case FSM_EV_WLAN_DISCONNECTED:
                        newState = FsmState.FSM_STATE_WLAN_DISCONNECTED;
                        break;

                    case FSM_EV_DEINIT:
                        newState = FsmState.FSM_STATE_DEINIT;
                        break;
                    case FSM_EV_ACCOUNT_LOGOUT:
                        newState = FsmState.FSM_STATE_SYM_PBX_FOUND;
                        break;

                    case FSM_EV_SIP_REGISTER_FAIL:
                    case FSM_EV_SYM_PBX_IP_FOUND_FAIL:
                        newState = FsmState.FSM_STATE_WLAN_CONNECTED;
                        break;

                    case FSM_EV_SIP_OUTCALL_END:
                        newState = FsmState.FSM_STATE_SIP_READY;
                        break;
                    // DTMF is a self-transition: the state stays, and
                    // fsmFuncSipOutcallTalkingEnter is called again with the event and obj.
                    case FSM_EV_SIP_SEND_DTMF:
                        newState = FsmState.FSM_STATE_SIP_OUTCALL_TALKING;
                        break;
                    default:
                        stateTransition = false;
                        break;
                }
                break;
            // Reached only from FSM_STATE_DEINIT, the one state without a branch, so once entered,
            // nothing leaves DEINIT.
            default:
                stateTransition = false;
                break;
        }

        // Assigned before the callback, so a callback that reads getSymFsmState or feeds in
        // another event sees the new state; on rejection newState still equals oldState.
        mState = newState;
        if (stateTransition == true) {
            Utils.logwtf("FSM Transition: " + oldState + " --> " + newState);
            // One entry callback runs per accepted event, chosen by the new state alone, even when
            // the new state equals the old one.
            switch (newState) {
                case FSM_STATE_INIT:
                    mSymService.fsmFuncInitEnter(ev, oldState);
                    break;
                case FSM_STATE_DEINIT:
                    mSymService.fsmFuncDeinitEnter(ev, oldState);
                    break;
                case FSM_STATE_WLAN_DISCONNECTED:
                    mSymService.fsmFuncWlanDisconnectedEnter(ev, oldState);
                    break;
                case FSM_STATE_WLAN_CONNECTED:
                    mSymService.fsmFuncWlanConnectedEnter(ev, oldState, obj);
                    break;

                case FSM_STATE_SYM_PBX_FOUND:
                    mSymService.fsmFuncSymPbxFoundEnter(ev, oldState, obj);
                    break;
                case FSM_STATE_SIP_READY:
                    mSymService.fsmFuncSipReadyEnter(ev, oldState, obj);
                    break;

                case FSM_STATE_SIP_INCALL_RINGING:
                    mSymService.fsmFuncSipIncallRingingEnter(ev, oldState, obj);
                    break;
                case FSM_STATE_SIP_INCALL_TALKING:
                    mSymService.fsmFuncSipIncallTalkingEnter(ev, oldState);
                    break;
                case FSM_STATE_SIP_INCALL_TRANSFERING:
                    mSymService.fsmFuncSipIncallTransferingEnter(ev, oldState, obj);
                    break;

                case FSM_STATE_SIP_OUTCALL_DIALING:
                    mSymService.fsmFuncSipOutcallDialingEnter(ev, oldState, obj);
                    break;
                case FSM_STATE_SIP_OUTCALL_RINGBACK:
                    mSymService.fsmFuncSipOutcallRingbackEnter(ev, oldState, obj);
                    break;
                case FSM_STATE_SIP_OUTCALL_TALKING:
                    mSymService.fsmFuncSipOutcallTalkingEnter(ev, oldState, obj);
                    break;

                default:
                    break;
            }
        }
        // False tells the caller the event did not apply to the current state and was ignored.
        return stateTransition;
    }
}
