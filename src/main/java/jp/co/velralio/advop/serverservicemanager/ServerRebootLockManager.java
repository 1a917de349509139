/*
 * Keeps a shared set of package names that hold a lock against server reboot, and handles lock and
 * unlock requests that arrive as broadcasts. The constructor registers the receiver, and shutdown
 * unregisters it and drops the listeners. A lock is granted only while the service is in STANDBY,
 * but an unlock is always handled. Listeners hear only when the set goes from empty to non-empty
 * or back. Each request is answered by a response broadcast that echoes the package name and
 * carries a result flag and a reason code.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServerRebootLockManager {

	private static final String TAG = "SrvServM:SRLMan";

	private static final String ACTION_REQ_LOCK_SERVER_REBOOT
		= "jp.co.velralio.advop.serverservice.REQ_LOCK_SERVER_REBOOT";
	private static final String ACTION_RES_LOCK_SERVER_REBOOT
		= "jp.co.velralio.advop.serverservice.RES_LOCK_SERVER_REBOOT";
	private static final String ACTION_REQ_UNLOCK_SERVER_REBOOT
		= "jp.co.velralio.advop.serverservice.REQ_UNLOCK_SERVER_REBOOT";
	private static final String ACTION_RES_UNLOCK_SERVER_REBOOT
		= "jp.co.velralio.advop.serverservice.RES_UNLOCK_SERVER_REBOOT";

	private static final String EXTRA_PACKAGE_NAME	= "PACKAGE_NAME";
	private static final String EXTRA_RESULT			= "RESULT";
	private static final String EXTRA_REASON			= "REASON";

	/**
	 * Reason codes written into the REASON extra of each response broadcast.
	 */
	private static final int EXTRA_VALUE_SUCCESS				= 0;
	private static final int EXTRA_VALUE_INVALID_PARAM			= 1;
	private static final int EXTRA_VALUE_NOT_LOCKED				= 2;
	private static final int EXTRA_VALUE_UNACCEPTABLE_STATE		= 2;
	private static final int EXTRA_VALUE_OTHER					= 99;

	/**
	 * Names of packages that currently hold a lock. Because it is a set, a package that locks
	 * twice needs only one unlock to release.
	 */
	private final Set<String> mLockedPackageNameSet = new HashSet<>();

	private CustomIjettyManagerService mService = null;

	private Context mContext = null;

	private BroadcastReceiver mReceiver = null;

	/**
	 * Insertion order fixes the order in which listeners are notified. A listener added twice is
	 * stored once, and the second add returns false.
	 */
	private Set<IServerRebootLockStateChangeListener> mListeners = new LinkedHashSet<>();

	/**
	 * The receiver is registered here, so requests can be handled as soon as construction ends.
	 */
	public ServerRebootLockManager(CustomIjettyManagerService service) {
		Log.i(TAG, "ServerRebootLockManager");
		mService = service;
		mContext = service.getApplicationContext();
		registerReceiver();
	}

	/**
	 * The receiver is unregistered and the listeners dropped, but the locked set is kept, so
	 * isLocked still reports the last state.
	 */
	public void shutdown() {
		Log.i(TAG, "shutdown");
		mService = null;
		unregisterReceiver();
		mListeners.clear();
	}

	private void registerReceiver() {
		// The guard makes a repeated call a no-op instead of registering a second receiver.
		if (mReceiver == null) {
			Log.i(TAG, "registerReceiver");
			mReceiver = new ServerRebootLockReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_REQ_LOCK_SERVER_REBOOT);
			filter.addAction(ACTION_REQ_UNLOCK_SERVER_REBOOT);
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	private void unregisterReceiver() {
		// The guard stops a second shutdown from calling unregisterReceiver on a receiver that is
		// no longer registered, which the platform rejects with an exception.
		if (mReceiver != null) {
			Log.i(TAG, "unregisterReceiver");
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * The lock is held while at least one package is in the set.
	 */
	public boolean isLocked() {
		return mLockedPackageNameSet.size() != 0;
	}

	public boolean addLockStateChangeListener(IServerRebootLockStateChangeListener listener) {
		Log.i(TAG, "addLockStateChangeListener:" + listener.getClass());
		return mListeners.add(listener);
	}

	public boolean removeLockStateChangelistener(IServerRebootLockStateChangeListener listener) {
		Log.i(TAG, "removeLockStateChangelistener:" + listener.getClass());
		return mListeners.remove(listener);
	}

	private void notifyLockStateChanged(boolean isLocked) {
		for (IServerRebootLockStateChangeListener listener : mListeners) {
			listener.onStateChanged(isLocked);
		}
	}

	private class ServerRebootLockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// load & release lock request
			// final check of state and return result
			if (ACTION_REQ_LOCK_SERVER_REBOOT.equals(action)) {
				String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
				Log.i(TAG, "onRcv[REQ_LOCK_SERVER_REBOOT]" +
						" PACKAGE_NAME[" + packageName + "]" +
						" srvServState[" + mService.getSrvServState() + "]"
				);

				if (packageName == null) {
					// The response still carries the null package name, since the same send path
					// is used for every outcome.
					sendResLockServerReboot(context, packageName, false, EXTRA_VALUE_INVALID_PARAM);
				}
				else if (mService.getSrvServState() != CustomIjettyManagerService.SrvServState.STANDBY) {
					sendResLockServerReboot(context, packageName, false, EXTRA_VALUE_UNACCEPTABLE_STATE);
				}
				else {

					//apend packagename
					boolean isPrevLocked = isLocked();
					// Example: with an empty set, A locks, so isPrevLocked is false and then true,
					// and listeners get true. B then locks, true equals true, and no one is
					// notified. A repeat lock by A leaves the set unchanged and still reports
					// success.
					mLockedPackageNameSet.add(packageName);
					if (isPrevLocked != isLocked()) {
						notifyLockStateChanged(isLocked());
					}
					sendResLockServerReboot(context, packageName, true, EXTRA_VALUE_SUCCESS);
				}
			} else if (ACTION_REQ_UNLOCK_SERVER_REBOOT.equals(action)) {
				String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
				Log.i(TAG, "onRcv[REQ_UNLOCK_SERVER_REBOOT]" +
						" PACKAGE_NAME[" + packageName + "]"
				);

				if (packageName == null) {
					sendResUnlockServerReboot(context, packageName, false, EXTRA_VALUE_INVALID_PARAM);
				}
				else {
					// remove packagename
					boolean isPrevLocked = isLocked();
					// remove returns false for a package that never locked or has already
					// released, which gives the NOT_LOCKED reply. Example: with A and B locked, A
					// unlocks and nothing is notified; B then unlocks, the set is empty, and
					// listeners get false.
					if (mLockedPackageNameSet.remove(packageName)) {
						if (isPrevLocked != isLocked()) {
							notifyLockStateChanged(isLocked());
						}
						sendResUnlockServerReboot(context, packageName, true, EXTRA_VALUE_SUCCESS);
					} else {
						sendResUnlockServerReboot(context, packageName, false, EXTRA_VALUE_NOT_LOCKED);
					}
				}
			}
		}

		/**
		 * The package name is echoed back so that each requester can pick out its own reply among
		 * the broadcasts.
		 */
		private void sendResLockServerReboot(Context context, String packageName, boolean result, int reason) {
			Intent intent = new Intent(ACTION_RES_LOCK_SERVER_REBOOT);
			intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
			intent.putExtra(EXTRA_RESULT, result);
			intent.putExtra(EXTRA_REASON, reason);
			Log.i(TAG, "send[RES_LOCK_SERVER_REBOOT]" +
					" packageName[" + packageName + "]" +
					" result[" + result + "]" +
					" reason[" + reason + "]"
			);
			context.sendBroadcast(intent);
		}

		private void sendResUnlockServerReboot(Context context, String packageName, boolean result, int reason) {
			Intent intent = new Intent(ACTION_RES_UNLOCK_SERVER_REBOOT);
			intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
			intent.putExtra(EXTRA_RESULT, result);
			intent.putExtra(EXTRA_REASON, reason);
			Log.i(TAG, "send[RES_UNLOCK_SERVER_REBOOT]" +
					" packageName[" + packageName + "]" +
					" result[" + result + "]" +
					" reason[" + reason + "]"
			);
			context.sendBroadcast(intent);
		}
	}

	public interface IServerRebootLockStateChangeListener {
		void onStateChanged(boolean isLocked);
	}
}
