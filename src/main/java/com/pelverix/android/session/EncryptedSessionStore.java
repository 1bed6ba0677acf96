/*
 * Persists the connection details and the current session in SharedPreferences. Every value is
 * encrypted except the device id and the authenticated flag. The password-based key is built from
 * device identifiers, and the salt comes from the device info. Stored values are Base64 strings. A
 * value that fails to encrypt or decrypt is logged and treated as null, so loads return null
 * instead of throwing. Clearing writes nulls through the same write paths, which removes those
 * keys.
 */
package com.pelverix.android.session;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.LoginProvider;
import com.pelverix.android.open.NPAssert;
import com.pelverix.android.open.NPLog;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class EncryptedSessionStore {

    private final SharedPreferences preferences;
    private final SecretKey secretKey;
    private final DeviceInfo deviceData;

    public EncryptedSessionStore(SharedPreferences preferences, DeviceInfo deviceData) {
        NPAssert.isNotNull(preferences, "can't work witout shared preferences");
        NPAssert.isNotNull(deviceData, "can't encrypt without device data");
        this.preferences = preferences;
        this.deviceData = deviceData;
        // If key generation fails the key stays null, and every later encrypt or decrypt then
        // fails and yields null.
        this.secretKey = generateSecretKey(deviceData);
    }

    public void saveConnectionDetails(ConnectionDetails connectionDetails){
        NPAssert.isNotNull(connectionDetails, "cant save null details, use wipe instead");
        writeConnectionDetails(connectionDetails.getBaseUrl(), connectionDetails.getDeviceId());
    }

    public ConnectionDetails loadConnectionDetails(){
        // A missing or undecryptable base URL means no saved details; the device id is stored in
        // plain text and read as is.
        String baseUrl = decrypt(preferences.getString("npLUBU", null));
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        String deviceId = preferences.getString("npDeviceId", null);
        return new ConnectionDetails(baseUrl, deviceId);
    }

    public Session loadSession(){
        String userId = decrypt(preferences.getString("npUserId", null));
        // A session needs both a user id and a token; if either is missing, null is returned.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        String sessionToken = decrypt(preferences.getString("npSessionToken", null));
        if (TextUtils.isEmpty(sessionToken)) {
            return null;
        }

        String accountProvider = decrypt(preferences.getString("npAccountOrigin", null));
        LoginProvider accountType = LoginProvider.fromLabel(accountProvider);

        boolean isAuthenticated = preferences.getBoolean("npAuthenticated", false);

        // For this provider, or when fromLabel returns null, the plain authenticated flag decides
        // the type: true keeps this provider and false gives GUEST. For example, a cleared label
        // with the flag false loads as GUEST.
        if (accountType == LoginProvider.NEXTPEER || accountType == null) {
            accountType = isAuthenticated ? LoginProvider.NEXTPEER : LoginProvider.GUEST;
        }
        
        String facebookToken = null;
        
        // Only Facebook sessions restore the stored access token; other sessions get null even if
        // a token was saved.
        if (accountType == LoginProvider.FACEBOOK) {
        	facebookToken = decrypt(preferences.getString("npFBAccessToken", null));
        }
        
        return new Session(userId, sessionToken, accountType, facebookToken);
    }

    public void saveSession(Session session) {
        NPAssert.isNotNull(session, "cannot save empty session , use wipe instead");
        writeSessionFields(session.getUserId(), session.getSessionToken(), session.getAccountType(), session.getFacebookToken());
    }

    private void writeConnectionDetails(String baseUrl, String deviceId) {
        // apply() writes asynchronously; clearConnectionDetails passes nulls here, which removes
        // both keys.
        preferences.edit().putString("npDeviceId", deviceId).
                putString("npLUBU", encrypt(baseUrl)).apply();

    }

    private void writeSessionFields(String userId, String sessionToken, LoginProvider accountType, String facebookAccessToken) {
        preferences.edit().
                putString("npUserId", encrypt(userId)).
                putString("npSessionToken", encrypt(sessionToken)).
                putString("npAccountOrigin", encrypt(accountType != null ? accountType.getLabel() : null)).
                putBoolean("npAuthenticated", accountType != null && accountType.getRequiresAccount()).
                putString("npFBAccessToken", encrypt(facebookAccessToken)).
                apply();
    }

    public void clearSession() {
        writeSessionFields(null, null, null, null);
    }

    public void clearConnectionDetails(){
        writeConnectionDetails(null, null);
    }

    private String encrypt(String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            // Steps: UTF-8 bytes, then the cipher, then Base64 with NO_WRAP so the stored value
            // has no line breaks.
            byte[] clearBytes = data.getBytes("utf-8");
            return new String(Base64.encode(cipher.doFinal(clearBytes), Base64.NO_WRAP), "utf-8");
        } catch (Exception error) {
            NPLog.e("failed to encrypt, error: " + error);
        }

        return null;
    }

    private String decrypt(String javaString) {
        if (javaString == null) {
            return null;
        }
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            // DEFAULT decoding also accepts the NO_WRAP output that encrypt writes.
            byte[] decryptBytes = Base64.decode(javaString, Base64.DEFAULT);
            return new String(cipher.doFinal(decryptBytes), "utf-8");
        } catch (Exception error) {
            NPLog.e("failed to decrypt, error: " + error);
        }
        return null;
    }

    /**
     * A fresh cipher is built for each call, so calls share no cipher state; the salt is the
     * device salt in UTF-8 and the iteration count is 20.
     */
    private Cipher createCipher(int mode) throws Exception {
        if (secretKey == null) {
            throw new Exception("No secret key");
        }
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(mode, secretKey, new PBEParameterSpec(deviceData.getSalt().getBytes("utf-8"), 20));
        return cipher;
    }

    private static SecretKey generateSecretKey(DeviceInfo info) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            // The password joins a fixed prefix with the device's primary and secondary ids, so
            // every stored value is bound to the key derived from those ids.
            PBEKeySpec keySpec = new PBEKeySpec(("SECRET_KEY_PREFIX" + info.getPrimaryId() + info.getSecondaryId()).toCharArray());
            return factory.generateSecret(keySpec);
        } catch (Exception error) {
            NPLog.e("Failed to generate secret key " + error);
        }
        return null;
    }

}
