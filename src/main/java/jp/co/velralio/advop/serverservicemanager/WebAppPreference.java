/*
 * Reads lists of web app names, grouped by package, from a preference file owned by
 * CustomIjettyManagerService's package, reached through a package context. getWebAppPreference
 * builds a fresh instance on every successful call and replaces the static one. Each package
 * stores a count under its own name and the names under keys "name-1" to "name-N".
 */
package jp.co.velralio.advop.serverservicemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WebAppPreference {

    private static final String TAG = "SrvServM:WAPref";
    private static final String PREF_ID_PACKAGE = "prefPackageName";

    /**
     * Holds the most recently created instance. A failed lookup leaves it as it was, possibly
     * null.
     */
    private static WebAppPreference webAppPref = null;

    Context context = null;
    SharedPreferences prefPackage = null;
    /**
     * The editor is made once here and reused by clearPref.
     */
    SharedPreferences.Editor editPackage = null;

    /**
     * @param context : iJettyContext(CustomIjettyManagerService's context)
     */
    public WebAppPreference(Context context){
        CustomIjettyManagerService.logMT(TAG, "WebAppPreference()");
        this.context = context;
        prefPackage = context.getSharedPreferences(PREF_ID_PACKAGE, Context.MODE_PRIVATE);
        editPackage = prefPackage.edit();
    }


    public static WebAppPreference getWebAppPreference(Context context){
        CustomIjettyManagerService.logMT(TAG, "getWebAppPreference context:" + context + ", webAppPref:" + webAppPref);
        // An existing instance is not reused; its contents are only logged before a new one is
        // built.
        if( webAppPref != null)   {
            Log.d(TAG, "already pref exist.");
            webAppPref.printPref();
        }
        Log.d(TAG, "create new WebAppPreference");
        Context iJettyContext = null;
        try {
            // createPackageContext opens the other package's own preference file. It throws
            // NameNotFoundException when that package is not installed.
            iJettyContext = context.createPackageContext(CustomIjettyManagerService.CUSTOM_IJETTY_SERVICE_PACKAGE, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "invalid CustomIjettyManagerService.");
            e.printStackTrace();
        }
        if(iJettyContext != null){
            webAppPref = new WebAppPreference(iJettyContext);
        }
        return webAppPref;
    }


    /**
     * @param packageName: Server service package name
     * @return WebAppName list of server service
     */
    public ArrayList<String> getWebAppNames(String packageName){
        CustomIjettyManagerService.logMT(TAG, "getWebAppNames packageName:" + packageName);
        // The default of -1 makes the loop run zero times when no count is stored for the package.
        int num  = prefPackage.getInt(packageName, -1);
        String webAppName = null;
        ArrayList<String> webAppNames = new ArrayList<String>();
        for(int i = 0; i < num; i++){
            // Keys are 1-based: a count of 2 for "pkg" reads "pkg-1" and "pkg-2".
            webAppName = prefPackage.getString(packageName + "-" + Integer.toString(i + 1), null);
            // Missing entries are skipped, so the list can be shorter than the stored count.
            if(webAppName != null){
                webAppNames.add(webAppName);
                Log.d(TAG, "addWebAppList:" + webAppName);
            }else {
                Log.d(TAG, "webAppName:" + webAppName + " package:" + packageName + ",num:" +i);
            }
        }
        if(webAppNames.size() == 0){
            Log.w(TAG, "WebAppInfo:null");
        }
        return webAppNames;
    }


    public void clearPref(){
        Log.d(TAG, "clearPref:");
        editPackage.clear();
        // commit writes synchronously and removes every key, for all packages.
        editPackage.commit();
    }


    public void printPref(){
        Map<String, ?> map = prefPackage.getAll();
        Log.d(TAG, "printPref:");
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            String entr = String.format("%s=%s", key, String.valueOf(value));
            Log.d(TAG, entr);
        }
    }
}
