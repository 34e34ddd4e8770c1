/*
 * Brings stored preferences into the form the current code reads. Two flags that may have been
 * saved as booleans are rewritten as ints, 1 for true and 0 for false. If the stored version
 * string is not "5.2.2", it is updated and the obscured preferences are cleared. migrate()
 * converts both flags before it checks the version.
 */
package com.elnezo.cuebiqsdk.gdpr;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.elnezo.cuebiqsdk.utils.ObscuredSharedPreferences;

public class Migration {
    private static final String GDPR_HAS_COMPLIANCE = "q_gdpr_compliance_flow_already_run";
    private static final String CURRENT_SDK_VERSION = "q_current_sdk_version";
    private static final String IS_GDPR_COUNTRY = "q_is_gdpr_country";

    private SharedPreferences preferences;
    private ObscuredSharedPreferences obscuredPreferences;

    public Migration(@NonNull SharedPreferences preferences, @NonNull ObscuredSharedPreferences obscuredPreferences) {
        this.preferences = preferences;
        this.obscuredPreferences = obscuredPreferences;
    }

    private void checkSDKUpdatedVersion() {
        String currentSdkVersion = preferences.getString(CURRENT_SDK_VERSION, "0");
        if (currentSdkVersion==null || !currentSdkVersion.equals("5.2.2")) {
            preferences.edit().putString(CURRENT_SDK_VERSION, "5.2.2").apply();
            obscuredPreferences.edit().clear().apply();
        }
    }

    /**
     * Probing with getInt throws only when the key holds a value of another type, such as an old
     * boolean. Only then is the boolean read back and stored as 1 or 0 under the same key. A
     * missing key or an existing int is left unchanged.
     */
    private void migrateComplianceStatus() {
        try {
            preferences.getInt(GDPR_HAS_COMPLIANCE, -1);
        } catch (Exception e) {
            preferences.edit().putInt(GDPR_HAS_COMPLIANCE, (preferences.getBoolean(GDPR_HAS_COMPLIANCE, false)) ? 1 : 0).apply();
        }
    }

    private void migrateGDPRCountryStatus() {
        try {
            preferences.getInt(IS_GDPR_COUNTRY, -1);
        } catch (Exception e) {
            preferences.edit().putInt(IS_GDPR_COUNTRY, (preferences.getBoolean(IS_GDPR_COUNTRY, false)) ? 1 : 0).apply();
        }
    }

    public void migrate() {
        migrateComplianceStatus();
        migrateGDPRCountryStatus();
        checkSDKUpdatedVersion();
    }
}
