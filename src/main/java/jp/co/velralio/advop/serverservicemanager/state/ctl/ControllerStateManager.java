/*
 * Tracks the controller's boot and reboot phases with a state pattern and, around those phases,
 * fetches a chunk setting from the server and publishes it to listeners. Public receive methods
 * hand each event to the current AbsCtlState, which may call setNextCtlState; that runs exit on
 * the old state and entry on the new one, and those hooks call back into the notifyState methods.
 * Those methods drive the inner ChunkGetter, which posts requests on a Handler, runs each HTTP
 * call on an AsyncTask pool thread and retries failures that allow it. A final result is mapped to
 * "true" or "false", stored in mChunkSetting and pushed to every registered listener when it
 * changes.
 */
package jp.co.velralio.advop.serverservicemanager.state.ctl;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverservicemanager.webapi.ServerServiceManagerClient;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;

public class ControllerStateManager {
    private static final String TAG = "SrvServM::CSMan";

    /**
     * Starts in the booting state, but entry is not called for this initial value, because only
     * setNextCtlState calls entry.
     */
    private AbsCtlState mCtlState = StateBooting.getInstance();

    /**
     * Holds "true" or "false" once a fetch cycle has ended with a recognised value, and stays null
     * until then.
     */
    private String mChunkSetting = null;

    private ChunkGetter mChunkGetter = null;

    /**
     * Kept free of duplicates by addListener and notified in the order the listeners were added.
     */
    private List<IControllerChunkSettingListener> mListenerList = new ArrayList<IControllerChunkSettingListener>();

    public ControllerStateManager() {
        mChunkGetter = new ChunkGetter();
    }

    /**
     * Runs exit on the old state, switches, then runs entry on the new one. Leaving booting starts
     * the one-minute delayed fetch, entering rebooting stops any fetch, and leaving rebooting
     * starts one at once. A null state is only logged and the current state stays.
     */
    void setNextCtlState(AbsCtlState nextState) {
        AbsCtlState preState = mCtlState;
        if (nextState == null) {
            Log.e(TAG, "setNextCtlState error!!" + " nextState is null");
        } else {
            Log.i(TAG, "setNextCtlState[" + preState.getStateName() + "->"
                    + nextState.getStateName() + "]");
            preState.exit(this);
            mCtlState = nextState;
            mCtlState.entry(this);
        }
    }

    /**
     * Each receive method passes the event and this manager to the current state, so the outcome
     * depends only on that state's override.
     */
    public void receiveTopMfpIconRegited(){
        mCtlState.receiveTopMfpIconRegited(this);
    }

    public void receiveNotifyControllerRebootInfo(boolean ready){
        mCtlState.receiveNotifyControllerRebootInfo(this, ready);
    }

    public void receiveAppliOfflineResult(int mode){
        mCtlState.receiveAppliOfflineResult(this, mode);
    }

    public void receiveSuppressAsk(){
        mCtlState.receiveSuppressAsk(this);
    }

    public void receiveNotifyWaitingControllerReboot(){
        mCtlState.receiveNotifyWaitingControllerReboot(this);
    }

    /**
     * Called from the booting state's exit, so the first request waits one minute.
     */
    void notifyStateControllerBootCompleted() {
        mChunkGetter.startDelayed();
    }

    /**
     * Called from the rebooting state's exit. It fetches at once, or only resets the try count if
     * a cycle is already running.
     */
    void notifyStateControllerRebootCompleted() {
        mChunkGetter.start();
    }

    /**
     * Called from the rebooting state's entry and cancels any queued or in-flight fetch.
     */
    void notifyStateControllerRebootStarted() {
        mChunkGetter.stop();
    }

    public interface IControllerChunkSettingListener {
        public void onChangedChunkSetting(String chunkSetting);
    }

    /**
     * Duplicates, judged by equals through contains, are ignored. The listener must be non-null
     * because its class is logged.
     */
    public void addListener(IControllerChunkSettingListener listener) {
        if (!mListenerList.contains(listener)) {
            Log.i(TAG, "addListener:" + listener.getClass());
            mListenerList.add(listener);
        }
    }

    /**
     * Removing a listener that was never added only logs. The listener must be non-null.
     */
    public void removeListener(IControllerChunkSettingListener listener) {
        Log.i(TAG, "removeListener:" + listener.getClass().getSimpleName());
        mListenerList.remove(listener);
    }

    /**
     * Runs on the main thread, because onPostExecute delivers each result there before
     * updateChunkSetting calls this.
     */
    private void onChangedChunkSetting() {
        for (IControllerChunkSettingListener listener : mListenerList) {
            listener.onChangedChunkSetting(mChunkSetting);
        }
    }

    public String getChunkSetting() {
        return mChunkSetting;
    }

    /**
     * RUNNING covers the whole fetch cycle, including a queued delayed start or retry, not only a
     * request in flight. STOPED is set only by stop and finish.
     */
    enum HttpGetActionState {
        RUNNING, STOPED
    }

    /**
     * Outcome of one request: SUCCESS carries the controller string, and CAN_RETRY also comes from
     * any IOException.
     */
    enum Result {
        SUCCESS, CANT_RETRY, CAN_RETRY, UNKNOWN;
    };

    /**
     * start or startDelayed moves STOPED to RUNNING and schedules getChunkSetting. Each retriable
     * failure posts it again after RETRY_INTERVAL, and finish returns to STOPED when a result is
     * applied.
     */
    private class ChunkGetter {

        /**
         * 60 000 ms, the wait before the first request after boot.
         */
        private static final int START_WAITING_TIME = 1 * 60 * 1000;

        /**
         * 10 000 ms between a retriable failure and the next request.
         */
        private static final int RETRY_INTERVAL = 10 * 1000;

        /**
         * Counts requests, not retries: the 10th retriable failure gives up, so a cycle makes at
         * most 10 requests and 9 retries.
         */
        private static final int MAX_TRY_COUNT = 10;

        public static final String SYSTEM_PROPERTY_CHUNK_ENABLE = "true";

        public static final String SYSTEM_PROPERTY_CHUNK_DISABLE = "false";

        /**
         * Dividing a status by this gives its class, for example 404 / 100 = 4 and 503 / 100 = 5.
         */
        private static final int HTTP_RESPONCE_CLASSIFY_VALUE = 100;

        private static final int HTTP_RESPONCE_CLIENT_ERROR = 4;

        private static final int HTTP_RESPONCE_SERVER_ERROR = 5;

        public static final String CONTROLLER_CHUNK_ENABLE = "enable";

        public static final String CONTROLLER_CHUNK_DISABLE = "disable";

        /**
         * Incremented before each request. It is reset to 0 by start when already running, by stop
         * and by finish.
         */
        private int mTryCount = 0;

        private HttpGetActionState mHttpGetActionState = HttpGetActionState.STOPED;

        private int getTryCount() {
            return mTryCount;
        }

        private void setTryCount(int tryCount) {
            mTryCount = tryCount;
        }

        HttpGetActionState getHttpGetActionState() {
            return mHttpGetActionState;
        }

        void setHttpGetActionState(HttpGetActionState httpGetActionState) {
            mHttpGetActionState = httpGetActionState;
        }

        /**
         * Uses the Looper of the thread that constructs ControllerStateManager, so that thread
         * needs a Looper; delayed starts and retries run on it.
         */
        private Handler mHandler = new Handler();

        /**
         * Only the latest task is kept, and it is the one stop cancels.
         */
        private AsyncTask<Void, Void, ChunkSetting> mTask = null;

        /**
         * A single shared Runnable, so one removeCallbacks in stop clears a queued delayed start
         * or retry alike.
         */
        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                getChunkSetting();
            }
        };

        /**
         * From STOPED the first request goes out immediately. When already RUNNING, the cycle
         * carries on and only its try count resets, which gives it a fresh budget of MAX_TRY_COUNT
         * requests.
         */
        void start() {
            Log.i(TAG, "ChunkGetter.start HttpGetActionState:" + getHttpGetActionState());
            switch (getHttpGetActionState()) {
                case STOPED:
                    setHttpGetActionState(HttpGetActionState.RUNNING);
                    getChunkSetting();
                    break;
                case RUNNING:
                    setTryCount(0);
                    break;
                default:
                    Log.e(TAG, "ChunkGetter start() error!!" + " invalid HttpGetActionState:"
                            + getHttpGetActionState());
                    break;
            }
        }

        /**
         * Like start from STOPED, but the first request waits START_WAITING_TIME; RUNNING is only
         * logged.
         */
        void startDelayed() {
            Log.i(TAG, "ChunkGetter.startDelayed HttpGetActionState:" + getHttpGetActionState());
            switch (getHttpGetActionState()) {
                case STOPED:
                    setHttpGetActionState(HttpGetActionState.RUNNING);
                    mHandler.postDelayed(mRunnable, START_WAITING_TIME);
                    break;
                case RUNNING:
                    Log.e(TAG, "ChunkGetter.startDelayed Can't Happen");
                    break;
                default:
                    Log.e(TAG, "ChunkGetter startDelayed() error!!" + " invalid HttpGetActionState:"
                            + getHttpGetActionState());
                    break;
            }
        }

        /**
         * This removes a retry or delayed start that is still queued and cancels a request already
         * in flight, so its result is dropped even when a new fetch has started since. The try
         * count starts again from 0.
         */
        void stop() {
            Log.i(TAG, "ChunkGetter.stop HttpGetActionState:" + getHttpGetActionState());
            switch (getHttpGetActionState()) {
                case RUNNING:
                    mHandler.removeCallbacks(mRunnable);
                    if (mTask != null) {
                        mTask.cancel(false);
                    }
                    setTryCount(0);
                    setHttpGetActionState(HttpGetActionState.STOPED);
                    break;
                case STOPED:
                    // 何もしない
                    break;
                default:
                    Log.e(TAG, "ChunkGetter stop() error!!" + " invalid HttpGetActionState:"
                            + getHttpGetActionState());
                    break;
            }
        }

        /**
         * Returns true only when it takes the cycle from RUNNING to STOPED, and updateChunkSetting
         * applies a value only then. The reset also lets a later start begin a new cycle.
         */
        boolean finish() {
            boolean setState = false;
            Log.i(TAG, "ChunkGetter.finish HttpGetActionState:" + getHttpGetActionState());
            switch (getHttpGetActionState()) {
                case RUNNING:
                    setTryCount(0);
                    setHttpGetActionState(HttpGetActionState.STOPED);
                    setState = true;
                    break;
                case STOPED:
                    Log.e(TAG, "ChunkGetter.finish Can't Happen");
                    break;
                default:
                    Log.e(TAG, "ChunkGetter.finish error!!" + " invalid HttpGetActionState:"
                            + getHttpGetActionState());
                    break;
            }
            return setState;
        }

        /**
         * Queues the next request only while RUNNING, so no retry is scheduled after stop.
         */
        void retryStart() {
            Log.i(TAG, "ChunkGetter.retryStart HttpGetActionState:" + getHttpGetActionState());
            switch (getHttpGetActionState()) {
                case RUNNING:
                    mHandler.postDelayed(mRunnable, RETRY_INTERVAL);
                    break;
                case STOPED:
                    Log.e(TAG, "ChunkGetter.retryStart Can't Happen");
                    break;
                default:
                    Log.e(TAG, "ChunkGetter stop() error!!" + " invalid HttpGetActionState:"
                            + getHttpGetActionState());
                    break;
            }
        }

        /**
         * Result of one request. mChunkSetting is set only on the SUCCESS path and otherwise stays
         * null.
         */
        class ChunkSetting {
            public Result mResult = null;
            public String mChunkSetting = null;

            ChunkSetting(Result result) {
                this.mResult = result;
                this.mChunkSetting = null;
            }

            ChunkSetting(Result result, String setting) {
                this.mResult = result;
                this.mChunkSetting = setting;
            }
        }

        /**
         * Counts the try on the calling thread, then runs the HTTP call on the AsyncTask thread
         * pool. onPostExecute brings the result back to the main thread, where
         * receiveGetChunkSettingResult decides what follows.
         */
        private void getChunkSetting() {
            setTryCount(getTryCount() + 1);
            mTask = new AsyncTask<Void, Void, ChunkSetting>() {
                @Override
                protected ChunkSetting doInBackground(Void... params) {
                    Log.i(TAG, "getChunkSetting start" + " TryCount: " + getTryCount());
                    ChunkSetting chunkSetting;
                    ServerServiceManagerClient client = new ServerServiceManagerClient();
                    try {
                        String res = client.getChunkSetting();
                        Log.i(TAG, "getChunkSetting statusCode : " + client.getStatusCode());
                        chunkSetting = new ChunkSetting(Result.SUCCESS, res);
                    } catch (IOException e) {
                        Log.w(TAG, "getChunkSetting " + "IOExeption!! "
                                + e.getClass().getSimpleName());
                        chunkSetting = new ChunkSetting(Result.CAN_RETRY);
                    } catch (InvalidResponseException e) {
                        Log.i(TAG, "getChunkSetting InvalidResponseException!! statusCode : "
                                + e.getStatusCode());
                        // Maps the status class to a Result: 4 gives CANT_RETRY, 5 gives
                        // CAN_RETRY, and any other class, such as 3 for a 302, gives UNKNOWN.
                        int httpResKind = e.getStatusCode() / HTTP_RESPONCE_CLASSIFY_VALUE;
                        switch (httpResKind) {
                            case HTTP_RESPONCE_CLIENT_ERROR:
                                chunkSetting = new ChunkSetting(Result.CANT_RETRY);
                                break;
                            case HTTP_RESPONCE_SERVER_ERROR:
                                chunkSetting = new ChunkSetting(Result.CAN_RETRY);
                                break;
                            default:
                                chunkSetting = new ChunkSetting(Result.UNKNOWN);
                                break;
                        }
                    }
                    return chunkSetting;
                }

                @Override
                protected void onPostExecute(ChunkSetting chunkStetting) {
                    super.onPostExecute(chunkStetting);
                    receiveGetChunkSettingResult(chunkStetting);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        /**
         * SUCCESS applies the controller string. CANT_RETRY and running out of tries apply
         * "disable". CAN_RETRY below the limit queues a retry.
         */
        private void receiveGetChunkSettingResult(ChunkSetting chunkSetting) {
            switch (chunkSetting.mResult) {

                case SUCCESS:
                    updateChunkSetting(chunkSetting.mChunkSetting);
                    break;
                case CAN_RETRY:
                    // For example, after the 3rd failed request the count is 3 < 10, so a 4th
                    // request is queued in 10 s; after the 10th, the setting falls back to
                    // disable.
                    if (getTryCount() < MAX_TRY_COUNT) {
                        Log.i(TAG, "retry getChunkSetting");
                        retryStart();
                    } else {
                        Log.i(TAG, "retry getChunkSetting is timeout");
                        updateChunkSetting(CONTROLLER_CHUNK_DISABLE);
                    }
                    break;
                case CANT_RETRY:
                    Log.i(TAG, "don't retry getChunkSetting");
                    updateChunkSetting(CONTROLLER_CHUNK_DISABLE);
                    break;
                // UNKNOWN is only logged: nothing is applied and no retry is queued.
                case UNKNOWN:
                default:
                    Log.e(TAG, "receiveGetChunkSettingResult error!!" + " result:"
                            + chunkSetting.mResult);
                    break;
            }
        }

        /**
         * finish must succeed first, so a result counts once per RUNNING cycle. Listeners hear
         * only of real changes: two "enable" results in a row notify once.
         */
        private void updateChunkSetting(String controllerChunkSetting) {
            Log.i(TAG, "updateChunkSetting" + " Controller chunkSetting:"
                    + controllerChunkSetting);
            if (finish()) {
                String nextChunkSetting = convertChunkSetting(controllerChunkSetting);
                // An unrecognised controller value leaves the current setting unchanged
                if (nextChunkSetting != null && !nextChunkSetting.equals(mChunkSetting)) {
                    mChunkSetting = nextChunkSetting;

                    onChangedChunkSetting();
                }
            }
        }

        /**
         * Maps "enable" to "true" and "disable" to "false"; any other string, including null,
         * yields null.
         */
        private String convertChunkSetting(String controllerChunkSetting) {
            String systemPropertyChunkSetting = null;
            if (CONTROLLER_CHUNK_ENABLE.equals(controllerChunkSetting)) {
                systemPropertyChunkSetting = SYSTEM_PROPERTY_CHUNK_ENABLE;
            } else if (CONTROLLER_CHUNK_DISABLE.equals(controllerChunkSetting)) {
                systemPropertyChunkSetting = SYSTEM_PROPERTY_CHUNK_DISABLE;
            } else {
                Log.e(TAG, "setSystemProperty error!! Invalid Args");
            }
            return systemPropertyChunkSetting;
        }
    }
}
