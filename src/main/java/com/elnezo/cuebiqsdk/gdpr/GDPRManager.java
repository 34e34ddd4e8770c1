package com.elnezo.cuebiqsdk.gdpr;

import android.app.Activity;

import com.elnezo.cuebiqsdk.api.APIHelper;
import com.elnezo.cuebiqsdk.api.CoverageRequest;
import com.elnezo.cuebiqsdk.api.CoverageResultListener;
import com.elnezo.cuebiqsdk.model.helper.CryptoHelper;
import com.elnezo.cuebiqsdk.model.persistence.PersistenceManager;
import com.elnezo.cuebiqsdk.model.wrapper.GDPRConsent;

import java.util.HashMap;
import java.util.Map;

/**
 * -
 * GDPRManager
 * -
 *
 * This class should be used to:
 *
 *  - Check if a certain geographical area is GDPR applicable or not each time
 *    the status is not cleared yet.
 *  - Check if the geography applies to GDPR compliance, ask the user consent and update the status when
 *    needed
 *  - Once the user status (compliant or not compliant) is identified, check if a new google adv id is available
 *    to update the status accordingly.
 *  - Show the compliance UI step by step.
 *
 *  - Call {@link #shouldRetrieveCountryStatus()} to check if the country applicability of the GDPR
 *    compliance requirement is still unknown.
 *
 *  - Call {@link #showGDPRComplianceFlowIfNeededWithContext(Activity, GDPRConsentCoordinator, ElnezoCoreGDPRComplianceFlowCallback)}
 *    to verify the coverage and show the GDPR compliance flow if it is the case.
 * -
 */
public class GDPRManager {

    private APIHelper networkManager;
    private CryptoHelper cryptoHelper;
    private PersistenceManager preferences;
    private GDPRConsentCoordinator consentCoordinator;

    GDPRStatusProvider statusProvider;

    /**
     * Instantiates a new Gdpr manager.
     *
     * @param statusProvider         the status provider
     * @param gdprConsentCoordinator the gdpr consent coordinator
     * @param networkManager         the network manager
     * @param preferences            the preferences
     * @param cryptoHelper           the crypto helper
     */
    public GDPRManager(GDPRStatusProvider statusProvider,
                       GDPRConsentCoordinator gdprConsentCoordinator,
                       APIHelper networkManager,
                       PersistenceManager preferences,
                       CryptoHelper cryptoHelper) {

        super();

        this.statusProvider = statusProvider;
        this.consentCoordinator = gdprConsentCoordinator;
        this.networkManager = networkManager;
        this.preferences = preferences;
        this.cryptoHelper = cryptoHelper;
    }

    //region Coverage

    /**
     * The method verifies if the country where the device is falls under the GDPR directive.
     * If the information has been collected previously it is used, otherwise a server call is executed.
     *
     * @param coverageResultListener the coverage result listener
     */
    private void verifyCoverage(final CoverageResultListener coverageResultListener) {
        // Coverage is taken from the cached status only when it is marked verified and the country
        // status is known; if either is missing, a coverage request is always made.
        boolean isCoverageVerified = statusProvider.isCoverageVerified();
        boolean countryStatusAvailable = statusProvider.GDPRCountryStatus() != GDPRStatusProvider.CountryGDPRStatus.UNKNOWN;

        if (isCoverageVerified && countryStatusAvailable) {

            boolean needsGDPRCompliance = GDPRStatusProvider.CountryGDPRStatus.APPLICABLE.equals(
                    statusProvider.GDPRCountryStatus());

            // The cached answer is reported as successful with no server call behind it, so the
            // listener gets its result on the calling thread before this method returns.
            coverageResultListener.onResult(true, needsGDPRCompliance, false);

        } else {

            Map<String, String> params = new HashMap<>();
            // Both headers are filled from persisted values, so the coverage request depends on
            // the app key and package name having been stored first.
            params.put("x-beintoo-auth", preferences.retrieveAppKey());
            params.put("x-elnezo-package", preferences.retrievePackageName());
            CoverageRequest coverageRequest = new CoverageRequest(params, null);

            networkManager.coverage(coverageRequest, new CoverageResponseListener(this, coverageResultListener));
        }

    }

    //endregion

    //region Consent

    /**
     * The method sends to backend the user consent sending also the relative `google adv id` he has.
     * Optionally a {@link ConsentSentListener} can be passed in to be notified at the end
     * of the operation.
     *
     * @param consent       the consent
     * @param listener the listener
     */
    private void sendConsentToServer(int consent, final ConsentSentListener listener) {

        String advertisingID = preferences.retrieveGoogleAdvID();
        // With no stored advertising ID, or an empty one, nothing is sent and the listener is
        // not called; updateRemoteConsent tells its own listener of that case.
        if (advertisingID != null && !"".equals(advertisingID)) {

            String apiKey = preferences.retrieveAppKey();

            // The ID is encrypted only when a crypto helper is present and it reports that the app
            // key needs encryption; otherwise the plain ID is sent.
            if (cryptoHelper != null) {

                if (cryptoHelper.needEncryption(apiKey)) {

                    advertisingID = cryptoHelper.encrypt(advertisingID);
                }
            }

            GDPRConsent request = new GDPRConsent(advertisingID, consent);
            // The sent flag is cleared before the request goes out, so an interrupted or failed
            // send leaves the consent marked as not sent and it is retried later.
            statusProvider.setConsentSentSuccessfully(false);

            networkManager.sendGDPRConsent(apiKey, request, new ConsentResponseListener(this, listener));
        }
    }

    /**
     * The method verifies the coverage and then shows the GDPR compliance flow to the user to acquire his
     * consent, if it is needed.
     * To get detailed information about the execution of the dialog a {@link ElnezoCoreGDPRComplianceFlowCallback}
     * can be given to be notified about the outcomes.
     *
     * @param parentContext          the parent context
     * @param consentCoordinator     the consent coordinator
     * @param gdprComplianceHandler the gdpr compliance handler
     */
    public void showGDPRComplianceFlowIfNeededWithContext(Activity parentContext,
                                                          GDPRConsentCoordinator consentCoordinator,
                                                          ElnezoCoreGDPRComplianceFlowCallback gdprComplianceHandler) {

        // The given coordinator replaces the one from the constructor and is used for every later
        // dialog, not only for this flow.
        this.consentCoordinator = consentCoordinator;

        verifyCoverage(new CoverageFlowListener(this, gdprComplianceHandler, parentContext));
    }

    /**
     * The method verifies the coverage and then shows the GDPR compliance flow to the user to acquire his
     * consent, if it is needed.
     * To get detailed information about the execution of the dialog a {@link ElnezoCoreGDPRComplianceFlowCallback}
     * can be given to be notified about the outcomes.
     *
     * @param parentContext          the parent context
     * @param elneZoPublisherEmail the flag passed to {@link GDPRConsentCoordinator#coordinator(boolean)}.
     * @param gdprComplianceHandler the gdpr compliance handler
     */
    public void showGDPRComplianceFlowIfNeededWithContext(Activity parentContext, boolean elneZoPublisherEmail,
                                                          ElnezoCoreGDPRComplianceFlowCallback gdprComplianceHandler) {

        GDPRConsentCoordinator consentCoordinator =
                GDPRConsentCoordinator.coordinator(elneZoPublisherEmail);

        showGDPRComplianceFlowIfNeededWithContext(
                parentContext,
                consentCoordinator,
                gdprComplianceHandler);
    }

    /**
     * Method to execute the logic that displays the GDPR compliance flow.
     *
     * @param parentContext the parent context
     * @param gdprComplianceFlowHandler the gdpr compliance flow handler
     */
    final void showGDPRFlowIfNeededWithContext(Activity parentContext,
                                               ElnezoCoreGDPRComplianceFlowCallback gdprComplianceFlowHandler) {

        GDPRStatusProvider.GDPRComplianceStatus status = statusProvider.complianceStatus();
        switch (status) {

            case UNKNOWN:

                //
                // The gdpr compliance status is unknown,
                // START GDPR FLOW
                //
                showStep1GDPRComplianceWithContext(parentContext, gdprComplianceFlowHandler);
                break;

            case ACCEPTED:

                //
                // The gdpr compliance status is enabled
                // and an already sent result could have been failed,
                // in this case try to send the consent again...
                //
                if (!statusProvider.isConsentSentSuccessfully()) {
                    // Code 299 is the same value that updateRemoteConsent sends for an accepted
                    // status, so a retry here matches a normal remote update.
                    sendConsent(299);
                }
                if (gdprComplianceFlowHandler != null) {
                    // Unlike the UNKNOWN branch, this result is delivered at once and no dialog is
                    // shown.
                    gdprComplianceFlowHandler.onResult(false, true, true, false);
                }
                break;

            case REFUSED:
                if (gdprComplianceFlowHandler != null) {
                    gdprComplianceFlowHandler.onResult(false, true, false, false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Method to execute the first step of the GDPR compliance flow.
     *
     * @param appContext the app context
     * @param gdprComplianceFlowHandler the gdpr compliance flow handler
     */
    private void showStep1GDPRComplianceWithContext(Activity appContext,
                                                    ElnezoCoreGDPRComplianceFlowCallback gdprComplianceFlowHandler) {

        // The coordinator must have been set, either by the constructor or by
        // showGDPRComplianceFlowIfNeededWithContext, before this step is reached.
        consentCoordinator.startShowingDialog(appContext,
                new DialogResultListener(this, gdprComplianceFlowHandler));

    }

    //endregion

    //region Check Compliance Status

    /**
     * Determines if the SDK can collect data or not.
     * With current beahaviour will return:
     *
     *  - <code>TRUE</code> if user is not in GDPR applicable area.
     *  - <code>TRUE</code> if user is in GDPR applicable area but gave consent for data collection.
     *  - <code>FALSE</code> if user is in GDPR applicable area and still haven't given consent for data collection.
     *  - <code>FALSE</code> if user is in GDPR applicable area and denied consent for data collection.
     *
     * @return the boolean
     */
    public boolean canCollect() {

        // Example: with country status APPLICABLE and compliance REFUSED this returns false, and
        // with NOT_APPLICABLE it returns true whatever the compliance status is.
        boolean canCollect = false;

        boolean gdprAccepted = GDPRStatusProvider.GDPRComplianceStatus.ACCEPTED.equals(statusProvider.complianceStatus());

        GDPRStatusProvider.CountryGDPRStatus countryGDPRStatus = statusProvider.GDPRCountryStatus();
        switch (countryGDPRStatus) {

            case APPLICABLE:
                canCollect = gdprAccepted;
                break;

            case NOT_APPLICABLE:
                canCollect = true;
                break;

            // An unknown country status is handled like an applicable one, so collection is
            // blocked until consent has been accepted.
            default:
                canCollect = gdprAccepted;
                break;
        }

        return canCollect;

    }

    /**
     * The method verifies that the country status is unknown in order to execute the verify coverage calling.
     */
    public boolean shouldRetrieveCountryStatus() {

        return GDPRStatusProvider.CountryGDPRStatus.UNKNOWN.equals(statusProvider.GDPRCountryStatus());
    }

    /**
     * The method verifies that the "update remote consent" call is needed.
     */
    public boolean shouldUpdateRemoteConsent() {

        GDPRStatusProvider.GDPRComplianceStatus status = statusProvider.complianceStatus();
        // There is nothing to send until the user has either accepted or refused.
        if (GDPRStatusProvider.GDPRComplianceStatus.UNKNOWN.equals(status)) {
            return false;
        }

        return !statusProvider.isConsentSentSuccessfully();
    }

    /**
     * The method sends the current compliance status to the remote server.
     */
    public void updateRemoteConsent(final UpdateRemoteConsentListener listener) {

        GDPRStatusProvider.GDPRComplianceStatus complianceStatus = statusProvider.complianceStatus();
        // UNKNOWN is checked here, before the switch, because the switch's default branch calls
        // the listener without a null check.
        if (GDPRStatusProvider.GDPRComplianceStatus.UNKNOWN.equals(complianceStatus)) {
            if (listener != null) {
                listener.onComplete(GDPRStatusProvider.GDPRComplianceStatus.UNKNOWN, false);
            }
            return;
        }

        int status;
        switch (complianceStatus) {

            case ACCEPTED:
                // The consent codes used in this class are: 299 for an accepted remote update, 599
                // for a refused one, 100 when the user accepts, and 501 when the user refuses.
                status = 299;
                break;

            case REFUSED:
                status = 599;
                break;

            default:
                // This branch is reached only by a status that is neither UNKNOWN, ACCEPTED nor
                // REFUSED.
                listener.onComplete(complianceStatus, false);
                return;
        }

        // Without an advertising ID nothing can be sent, so the update is reported as not done.
        String advertisingID = preferences.retrieveGoogleAdvID();
        if (advertisingID == null || "".equals(advertisingID)) {
            if (listener != null) {
                listener.onComplete(complianceStatus, false);
            }
            return;
        }

        // The original compliance status is passed along so the listener reports the status that
        // was sent, even if the stored status changes while the request is in flight.
        sendConsentToServer(status, new RemoteConsentUpdateListener(this, listener, complianceStatus));
    }

    /**
     * The method executes the {@link #updateRemoteConsent(UpdateRemoteConsentListener)} calling when the
     * google Advertising ID has changed.
     *
     * @param listener the result callback
     */
    public void googleAdvertisingIDHasChanged(UpdateRemoteConsentListener listener) {
        // The stored status is resent as it stands, so the new advertising ID is sent again with
        // the same accepted or refused code.
        updateRemoteConsent(listener);
    }

    /**
     * The method send to backend the user consent.
     * @param consent the consent result.
     */
    public void sendConsent(int consent) {
        sendConsentToServer(consent, null);
    }

    /**
     * The method stores the refused GDPR compliance and sends it to the remote server.
     */
    public void userDenyGDPRConsent() {

        // The refusal is stored locally before the send, so it still holds if the network call
        // fails or no advertising ID is available.
        statusProvider.setCompliance(false);
        sendConsent(501);
    }

    /**
     * -
     * User gave GDPR compliance.
     *
     * This method will register compliance from user and also resending it on remote server
     * asynchronously.
     *
     * @return <code>true</code> on success (and async extra remote update), <code>false</code> otherwise.
     * -
     */
    public boolean userGaveGDPRConsent() {

        // Do not change anything if user has already given GDPR compliance
        if (GDPRStatusProvider.GDPRComplianceStatus.ACCEPTED.equals(statusProvider.complianceStatus())) {
            // A repeated acceptance returns false and sends nothing, so calling this twice does
            // not produce a second remote update.
            return false;
        }

        // Set compliance from user and update consent on remote server
        statusProvider.setCompliance(true);
        // Code 100 is sent for a user's own acceptance, which is different from the 299 used by
        // the retry and remote update paths.
        sendConsent(100);

        return true;

    }

    //endregion

}
