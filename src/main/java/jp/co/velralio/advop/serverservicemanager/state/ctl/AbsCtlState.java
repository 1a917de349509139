/*
 * Base for controller states. Subclasses supply a name and a log tag and may override the empty
 * entry and exit hooks. Each default event handler logs the event and may move the
 * ControllerStateManager to the StateRebooting singleton.
 */
package jp.co.velralio.advop.serverservicemanager.state.ctl;

import android.util.Log;

public abstract class AbsCtlState {

	public static final int MODE_CONTROLLER_REBOOT_VALUE = 3;

	public abstract String getStateName();

	public void entry(ControllerStateManager controller) {
	}

	public void exit(ControllerStateManager controller) {
	}

	public void receiveTopMfpIconRegited(ControllerStateManager controller) {
		Log.i(getTag(), "topMfpIconRegited CtlState:" + getStateName());
    }

	protected abstract String getTag();

	/**
	 * The state moves to rebooting only when the session suspend did not complete; true leaves the
	 * state unchanged.
	 */
	public void receiveNotifyControllerRebootInfo(ControllerStateManager controller, boolean bSessionSuspendComplete) {
		Log.i(getTag(), "notifyControllerRebootInfo CtlState:" + getStateName() + ", ready:" + bSessionSuspendComplete);

		if(bSessionSuspendComplete == false) {
			controller.setNextCtlState(StateRebooting.getInstance());
		}
    }

	public void receiveAppliOfflineResult(ControllerStateManager controller, int mode) {
		Log.i(getTag(), "appliOfflineResult CtlState:" + getStateName() + ", mode:" + mode);

		// Only mode 3 moves the state to rebooting; any other mode is just logged.
		if(mode == MODE_CONTROLLER_REBOOT_VALUE) {
			controller.setNextCtlState(StateRebooting.getInstance());
		}
    }

	/**
	 * This event moves the state to rebooting unconditionally, as notifyWaitingControllerReboot
	 * does below.
	 */
	public void receiveSuppressAsk(ControllerStateManager controller) {
		Log.i(getTag(), "suppressAsk CtlState:" + getStateName());

		controller.setNextCtlState(StateRebooting.getInstance());
    }

	public void receiveNotifyWaitingControllerReboot(ControllerStateManager controller) {
		Log.i(getTag(), "notifyWaitingControllerReboot CtlState:" + getStateName());

		controller.setNextCtlState(StateRebooting.getInstance());
    }
}
