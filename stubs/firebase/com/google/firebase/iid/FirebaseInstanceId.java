// Stand-in for the Firebase instance-id client (firebase-iid), whose server cannot be reached
// here. The token is made on this device, kept in SharedPreferences so it survives restarts like
// the real one, and replaced only after deleteInstanceId(); like the real one, getInstanceId()
// fails while a device with no token yet is offline. Only the members the code calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private FirebaseInstanceId(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Like the real one, this needs an initialised default FirebaseApp.
     */
    public static FirebaseInstanceId getInstance() {
        // A new object on each call, unlike the real getInstance(), which returns one shared
        // instance.
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (!mPrefs.contains(KEY_TOKEN) && (network == null || !network.isConnected())) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        final String token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /**
     * The stored token, made on first use.
     */
    public String getToken() {
        // Never null here. The real getToken() returns null until a token has been fetched.
        synchronized (FirebaseInstanceId.class) {
            String token = mPrefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mPrefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /**
     * Drops the token, so the next request makes a new one.
     */
    public void deleteInstanceId() throws IOException {
        synchronized (FirebaseInstanceId.class) {
            mPrefs.edit().remove(KEY_TOKEN).commit();
        }
    }
}
