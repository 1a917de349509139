/*
 * Initial controller state, kept as one shared instance. It waits for the top MFP icon
 * registration event and then moves the manager to standby. Leaving it tells the manager that boot
 * has completed, which schedules the first chunk-setting request one minute later. Entry and every
 * other event go unchanged to AbsCtlState.
 */
package jp.co.velralio.advop.serverservicemanager.state.ctl;

import android.util.Log;

public class StateBooting extends AbsCtlState {

    private static final String TAG = "SrvServM::Ct_S_Boot";

    private static final String STATE = "BOOTING";

    private static AbsCtlState sInstance = new StateBooting();

    private StateBooting() {
    }

    public static AbsCtlState getInstance() {
        return sInstance;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getStateName() {
        return STATE;
    }

    @Override
    public void entry(ControllerStateManager sm) {
        super.entry(sm);
    }

    /**
     * setNextCtlState calls this on any transition out of booting, whatever the next state is.
     */
    @Override
    public void exit(ControllerStateManager sm) {
        sm.notifyStateControllerBootCompleted();
    }

    @Override
    public void receiveTopMfpIconRegited(ControllerStateManager sm) {
        Log.i(getTag(), "topMfpIconRegited" + " CtlState:" + getStateName());
        sm.setNextCtlState(StateStandby.getInstance());
    }

    @Override
    public void receiveNotifyControllerRebootInfo(ControllerStateManager sm, boolean ready) {
        super.receiveNotifyControllerRebootInfo(sm, ready);
    }

    @Override
    public void receiveAppliOfflineResult(ControllerStateManager sm, int mode) {
        super.receiveAppliOfflineResult(sm, mode);
    }

    @Override
    public void receiveSuppressAsk(ControllerStateManager sm) {
        super.receiveSuppressAsk(sm);
    }

    @Override
    public void receiveNotifyWaitingControllerReboot(ControllerStateManager sm) {
        super.receiveNotifyWaitingControllerReboot(sm);
    }
}
