/*
 * Controller state for a reboot in progress, kept as one shared instance. Entering it stops the
 * chunk-setting fetch and leaving it starts a new one at once, so no fetch runs during the reboot.
 * It leaves only for standby, when reboot info reports ready. Offline results, suppress requests
 * and waiting notices are only logged, and icon registration goes to AbsCtlState.
 */
package jp.co.velralio.advop.serverservicemanager.state.ctl;

import android.util.Log;

public class StateRebooting extends AbsCtlState {

    private static final String TAG = "SrvServM::Ct_S_Rbt";
    
    private static final String STATE = "REBOOTING";
    
    private static AbsCtlState sInstance = new StateRebooting();
    
    private StateRebooting() {
    }

    public static AbsCtlState getInstance(){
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
    public void entry(ControllerStateManager sm){
        sm.notifyStateControllerRebootStarted();
    }

    @Override
    public void exit(ControllerStateManager sm){
        sm.notifyStateControllerRebootCompleted();
    }

    @Override
    public void receiveTopMfpIconRegited(ControllerStateManager sm){
        super.receiveTopMfpIconRegited(sm);
    }
    
    /**
     * Reboot info with ready set to false keeps this state, so the manager waits for a later ready
     * notice.
     */
    @Override
    public void receiveNotifyControllerRebootInfo(ControllerStateManager sm, boolean ready){
        Log.i(getTag(), "notifyControllerRebootInfo" + " CtlState:" + getStateName() + ", ready:" + ready);
        if(ready){
            sm.setNextCtlState(StateStandby.getInstance());
        }
    }

    @Override
    public void receiveAppliOfflineResult(ControllerStateManager sm, int mode){
        Log.i(getTag(), "appliOfflineResult" + " CtlState:" + getStateName() + ", mode:" + mode);
    }

    @Override
    public void receiveSuppressAsk(ControllerStateManager sm){
        Log.i(getTag(), "suppressAsk" + " CtlState:" + getStateName());
    }

    @Override
    public void receiveNotifyWaitingControllerReboot(ControllerStateManager sm){
        Log.i(getTag(), "notifyWaitingControllerReboot" + " CtlState:" + getStateName());
    }
}
