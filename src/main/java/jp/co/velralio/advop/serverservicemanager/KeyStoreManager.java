/*
 * Keeps one certificate entry, under a fixed alias, in a BKS key store file in the app's private
 * files directory. The constructor copies that file from a raw resource when it is missing. The
 * store is loaded on first use and cached per instance, and every change rewrites the whole file
 * with the same password. setFileFromKeyStore copies the private file to a shared directory and
 * sets its permissions there, so callers run it after a change.
 */
package jp.co.velralio.advop.serverservicemanager;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.security.CertificateUtils;
import org.eclipse.jetty.util.security.Password;

class KeyStoreManager {
    private static final String LOG_TAG = "SrvServM:KSMan";
    private static final File FILE_DIR = new File("/data/data/jp.co.velralio.advop.serverservicemanager/files");
    private static final File KEYSTORE_FILE = new File(FILE_DIR + "/keystore");
    private static final String ALIAS_CUSTOM = "advop";
    /**
     * Static, so every instance uses the Context of the most recently constructed one for the
     * password lookup.
     */
    private static Context mContext;
    /**
     * Cached after the first successful load; entries changed here reach disk only through
     * saveKeyStore.
     */
    private KeyStore keyStore;

    private void initKeyStoreFile(Context context) {
        if (!FILE_DIR.exists()) {
            FILE_DIR.mkdirs();
        }
        // The file is copied only when absent, so a store that already holds a user certificate is
        // not overwritten by the resource.
        if (!KEYSTORE_FILE.exists()) {
            InputStream in = null;
            OutputStream os = null;
            try {
                in = context.getResources().openRawResource(R.raw.keystore);
                os = new FileOutputStream(KEYSTORE_FILE);
                IO.copy(in, os);
                Log.d(LOG_TAG, "Init keystore file");
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to init keystore file", e);
                // A partial copy is removed so the next use seeds it again
                KEYSTORE_FILE.delete();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    Log.w(LOG_TAG, e);
                }
            }
        }
    }

    public KeyStoreManager(Context context) {
        mContext = context;
        initKeyStoreFile(mContext);
    }

    public boolean hasCertificate() {
        boolean hasCert = false;
        try {
            // Any failure to load the store is logged and reported as no certificate, so the
            // settings summary shows the unset state instead of failing.
            hasCert = (getKeyStore().getCertificate(ALIAS_CUSTOM) != null);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        return hasCert;
    }

    public void setCertificate(final File file) throws Exception {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Parses a single X.509 certificate in DER or PEM form; a file that is not a
            // certificate throws here, before the store is changed, and an existing entry under
            // the alias is replaced.
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            final Certificate cert = certFactory.generateCertificate(in);
            getKeyStore().setCertificateEntry(ALIAS_CUSTOM, cert);
            saveKeyStore();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public void removeCertificate() throws Exception {
        getKeyStore().deleteEntry(ALIAS_CUSTOM);
        saveKeyStore();
    }

    private KeyStore getKeyStore() throws Exception {
        if (keyStore == null) {
            // With no stream given, Jetty loads the store from the file path; if loading throws,
            // the field stays null and the next call tries again.
            keyStore = CertificateUtils.getKeyStore(null, KEYSTORE_FILE.getAbsolutePath(), "BKS", null, getStorePass());
        }
        return keyStore;
    }

    private void saveKeyStore() throws Exception {
        OutputStream out = null;
        try {
            // The whole file is rewritten with the same password used for loading, so both must
            // stay in step. It is stored in memory first, so a failing store leaves the file as is.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            getKeyStore().store(bytes, getStorePass().toCharArray());
            out = new FileOutputStream(KEYSTORE_FILE);
            bytes.writeTo(out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private String getStorePass() {
        // Loading and saving both take the password from this one string resource, decoded through
        // Jetty's Password helper.
        return Password.deobfuscate(mContext.getText(R.string.pref_keystore_pwd_value).toString());
    }

    public void setFileFromKeyStore() {
        final String filePath = "/data/ricoh/ServerService";
        final String fileName = "keystore";

        InputStream in = null;
        OutputStream os = null;

        final File config_dir = new File(filePath);
        final File config_file = new File(config_dir, fileName);
        // An empty file is created first so the permission calls below have a file to act on.
        if (!config_file.exists()) {
            try {
                config_file.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to create shared file:", e);
            }
        }
        // Leaves the file readable by everyone and writable only by its owner: the first
        // setWritable clears write access for all, and the second gives it back to the owner.
        config_file.setReadable(true, false);
        config_file.setWritable(false, false);
        config_file.setWritable(true, true);

        // Copy errors are logged, not thrown, so callers that run this in a finally block carry on
        // with their remaining steps.
        try {
            in = new FileInputStream(KEYSTORE_FILE);
            os = new FileOutputStream(config_file);
            IO.copy(in, os);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to Transfer keystore file:", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to close keystore file:", e);
            }
        }
    }
}
