/*
 * Controller state between boot and reboot, kept as one shared instance that both booting and
 * rebooting hand over to. It supplies only its own log tag and state name. Entry, exit and every
 * event handler call the AbsCtlState version, so leaving standby and the effect of any event here
 * rest on the base class.
 */
package jp.co.velralio.advop.serverservicemanager.state.ctl;

public class StateStandby extends AbsCtlState{

    private static final String TAG = "SrvServM::Ct_S_Std";

    private static final String STATE = "STANDBY";

    private static AbsCtlState sInstance = new StateStandby();

    private StateStandby() {
    }

    /**
     * Returns the one instance created when the class loads, the same object that booting and
     * rebooting pass to setNextCtlState.
     */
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
        super.entry(sm);
    }

    @Override
    public void exit(ControllerStateManager sm){
        super.exit(sm);
    }

    @Override
    public void receiveTopMfpIconRegited(ControllerStateManager sm){
        super.receiveTopMfpIconRegited(sm);
    }

    @Override
    public void receiveNotifyControllerRebootInfo(ControllerStateManager sm, boolean ready){
        super.receiveNotifyControllerRebootInfo(sm, ready);
    }

    @Override
    public void receiveAppliOfflineResult(ControllerStateManager sm, int mode){
        super.receiveAppliOfflineResult(sm, mode);
    }

    @Override
    public void receiveSuppressAsk(ControllerStateManager sm){
        super.receiveSuppressAsk(sm);
    }

    @Override
    public void receiveNotifyWaitingControllerReboot(ControllerStateManager sm){
        super.receiveNotifyWaitingControllerReboot(sm);
    }
}
