/*
 * Drives a speaker group through Alexa connected-speaker setup as a fixed chain of asynchronous
 * steps, all for ServerEnvironments.defaultZone. startSetup asks the controller to pair and runs a
 * one-second counter task, and a STATE_PAIRED zone event stops that counter and requests
 * certificate signing. When onZoneDetailsUpdated then receives a non-empty CSR response and a root
 * id, it starts an HTTPS POST on a background task, and the parsed reply feeds a device
 * configuration request to the controller. onZoneUpdated for that zone then starts a task that
 * polls registration and activation status. Each terminal path removes both listeners before
 * reporting through SetupCallback.
 */
package app.alexa.setup;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrovia.garrabex.alexa.connectedspeaker.data.AlexaConnectedSpeakerRequest;
import com.solrovia.garrabex.alexa.connectedspeaker.data.AlexaConnectedSpeakerResponse;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.ProtocolListener;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import alexa.endpoints.AlexaEndpoints;
import alexa.endpoints.ServerEnvironments;
import app.ui.MediumPriorityAsyncTask;
import playback.util.FeatureFlags;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class AlexaConnectedSpeakerSetup implements ZoneEventListener, ProtocolListener {
    private GarraBexController controller;
    private SetupCallback callback;
    private DeviceGroup device;

    private String userToken;
    /**
     * Holds the running pairing counter, if any; startPairing and cancelPairing keep it to at most
     * one.
     */
    private PairingCounterTask pairingTask;
    /**
     * Used as the request host only when FeatureFlags.isEnabled() is also true.
     */
    private String customHost;
    /**
     * Must be non-null for sendConfigRequest to send anything; the device configuration request
     * receives it, or an empty string when null.
     */
    private String stage;

    public AlexaConnectedSpeakerSetup(DeviceGroup device, SetupCallback callback, String userToken, String customHost, String stage) {
        this.device = device;
        this.callback = callback;
        this.userToken = userToken;
        this.customHost = customHost;
        this.stage = stage;

        // The zone listener is registered here, before startSetup, while the Alexa listener is
        // added only once pairing succeeds.
        this.controller = GarraBexController.getInstance();
        controller.addZoneListener(this);
    }

    /**
     * For a stereo pair with exactly two members, returns the first member that isMemberAvailable
     * reports, preferring 0; every other case, including a pair with neither member available,
     * yields 0.
     */
    private int pickDeviceIndex() {
        if (device.getDeviceKind() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getMemberIds().size() == 2) {
            if (device.isMemberAvailable(0)) {
                return 0;
            } else if (device.isMemberAvailable(1)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Makes the same member choice as pickDeviceIndex, so the name matches the id that is sent,
     * but falls back to the group name when the group is not a two-member pair or neither member
     * is available.
     */
    private String getTargetDeviceName() {
        if (device.getDeviceKind() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getMemberIds().size() == 2) {
            if (device.isMemberAvailable(0)) {
                return device.getMemberName(device.getMemberIds().get(0));
            } else if (device.isMemberAvailable(1)) {
                return device.getMemberName(device.getMemberIds().get(1));
            } else {
                return device.getName();
            }
        } else {
            return device.getName();
        }
    }

    private void startDeviceConfigRequest(String certificatePem, String rootCert) {
        new DeviceConfigTask(certificatePem, rootCert).execute();
    }

    private void startCertificateFlow() {
        // The listener is added before the request is made, so a reply that comes back at once is
        // not missed.
        controller.addAlexaListener(this);
        controller.requestCertificateSigning(ServerEnvironments.defaultZone);
    }

    private void handleDeviceResponse(AlexaConnectedSpeakerResponse response) {
        String amazonId = response.getEmail();
        String alexaAuth = response.getUserID();
        List<AlexaConnectedSpeakerResponse.Device> devices = response.getDevices();

        // Needs at least one device and a non-null email; only the first device is used, and
        // anything else ends setup with status -1.
        if (devices.size() >= 1 && amazonId != null) {
            AlexaConnectedSpeakerResponse.Device device = devices.get(0);
            AlexaConnectedSpeakerResponse.Cert deviceCert = device.getCert();

            String rootCert = response.getRoot();
            String deviceCertPem = deviceCert.getCertificatePem();
            // The thing's master flag is sent as the string "1" or "0".
            String master = device.getThing().getMaster() ? "1" : "0";
            String nonNullStage = (stage != null) ? stage : "";

            new StringBuilder().append("sendAlexa3PDADeviceConfigurationRequest - stage: ").append(nonNullStage)
                    .append(", apiGatewayUri: ").append("https://api-gateway.example")
                    .append(", apiGatewayResourceUri: ").append("/alexa-voice-services/connected-devices/configuration");
            // A null user ID is sent as an empty string; success is not reported here but after
            // onZoneUpdated and the status polling.
            controller.sendAlexa3PDADeviceConfigurationRequest(ServerEnvironments.defaultZone, rootCert, deviceCertPem, amazonId, alexaAuth != null ? alexaAuth : "", master, nonNullStage, "https://api-gateway.example", "/alexa-voice-services/connected-devices/configuration");
        } else {
            unregisterListeners();
            callback.onSetupFailed(ServerEnvironments.defaultZone, -1);
        }
    }

    /**
     * Posts the signed certificate and device identity as JSON and returns the parsed reply only
     * on HTTP 200; statusCode receives the HTTP status so the caller can report it on failure.
     */
    private AlexaConnectedSpeakerResponse sendConfigRequest(String certificatePem, String rootCert, AtomicInteger statusCode) {
        // Without a token or stage nothing is sent, statusCode keeps its initial value, and null
        // is returned.
        if (userToken == null || stage == null) {
            return null;
        }

        String postData = null;
        String response = null;
        String error = null;

        OutputStream outStream = null;
        InputStream inStream = null;
        InputStream errStream = null;

        AlexaConnectedSpeakerResponse deviceResponse = null;

        try {
            // The member id chosen by pickDeviceIndex is upper-cased and also used to look up the
            // auth check value.
            String deviceId = ((String) device.getMemberIds().get(pickDeviceIndex())).toUpperCase();
            // The userToken field is passed as the request's device type.
            String deviceType = userToken;
            String dsn = getTargetDeviceName();
            final String userAgent = "Play-Fi Device";
            String authCheck = device.getAuthCheck(deviceId);
            String csrVersion = "1.0";

            AlexaConnectedSpeakerRequest configRequest = new AlexaConnectedSpeakerRequest(deviceType, deviceId, dsn, userAgent, authCheck, csrVersion, certificatePem, rootCert);

            Gson gson = new Gson();
            postData = gson.toJson(configRequest);

            URL ur;

            if (FeatureFlags.isEnabled() && customHost != null) {
                ur = new URL(AlexaEndpoints.buildCreateConfigurationUrl(customHost, stage));
            } else {
                ur = new URL(AlexaEndpoints.getCreateConfigurationUrl(stage));
            }
            new StringBuilder().append("sendHttpsPost - URL IS: ").append(ur.toString());

            new StringBuilder().append("postDataJson: ").append(postData);

            // Applied to both connect and read, giving 30 * 1000 = 30000 ms each.
            int timeOutInSeconds = 30;

            HttpsURLConnection urlConnection = (HttpsURLConnection) ur.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(timeOutInSeconds * 1000);
            urlConnection.setReadTimeout(timeOutInSeconds*1000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            urlConnection.connect();

            outStream = urlConnection.getOutputStream();

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(postData);
            bufferedWriter.flush();
            // Closing the writer also closes outStream; the finally block closes it again.
            bufferedWriter.close();

            int iStatusCode = urlConnection.getResponseCode();

            new StringBuilder().append("sendHttpsPost - The status code is ").append(iStatusCode);

            // Set only after a response code is read, so an exception earlier in the try leaves
            // the caller's initial value in place.
            statusCode.set(iStatusCode);

            // Lines are joined without their terminators before Gson parses the body; a parse
            // failure is caught below and leaves the result null.
            if (iStatusCode == HttpsURLConnection.HTTP_OK) {
                inStream = urlConnection.getInputStream();

                final InputStreamReader is = new InputStreamReader(inStream, "UTF-8");
                BufferedReader inReader = new BufferedReader(is);
                StringBuilder responseBuilder = new StringBuilder();
                String readString;
                while ((readString = inReader.readLine()) != null) {
                    responseBuilder.append(readString);
                }
                inReader.close();

                response = responseBuilder.toString();
                deviceResponse = gson.fromJson(response, AlexaConnectedSpeakerResponse.class);
            } else if (iStatusCode < 400) {
                inStream = urlConnection.getInputStream();

                final InputStreamReader is = new InputStreamReader(inStream, "UTF-8");
                BufferedReader inReader = new BufferedReader(is);
                StringBuilder responseBuilder = new StringBuilder();
                String readString;
                while ((readString = inReader.readLine()) != null) {
                    responseBuilder.append(readString);
                }
                inReader.close();

                response = responseBuilder.toString();
                new StringBuilder().append("sendHttpsPost - error response: '").append(response).append("'");
            } else {
                errStream = urlConnection.getErrorStream();

                // getErrorStream can return null, so an empty stream stands in and the error text
                // becomes "".
                final InputStreamReader is = new InputStreamReader(errStream != null ? errStream : new ByteArrayInputStream(new byte[0]), "UTF-8");
                BufferedReader inReader = new BufferedReader(is);
                StringBuilder responseBuilder = new StringBuilder();
                String readString;
                while ((readString = inReader.readLine()) != null) {
                    responseBuilder.append(readString);
                }
                inReader.close();

                error = responseBuilder.toString();
                new StringBuilder().append("sendHttpsPost - error: '").append(error).append("'");
            }
        } catch (NoSuchAlgorithmException | KeyManagementException | IOException | JsonParseException e) {
            // the request failed; no response is returned
        } finally {
            // the first stream that fails to close stops the remaining closes
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                if (errStream != null) {
                    errStream.close();
                }
            } catch (Exception e) {

            }
        }

        // Non-null only for a 200 reply whose body Gson parsed to an object.
        return deviceResponse;
    }

    /**
     * Runs sendConfigRequest off the caller's thread and routes its result to handleDeviceResponse
     * or to a failure callback.
     */
    private class DeviceConfigTask extends MediumPriorityAsyncTask<Void, Void, AlexaConnectedSpeakerResponse> {
        private final String certificatePem;
        private final String rootCert;
        private final AtomicInteger statusCode;

        private DeviceConfigTask(String certificatePem, String rootCert) {
            this.certificatePem = certificatePem;
            this.rootCert = rootCert;
            // Stays -1 when no HTTP status was read, which is the code onSetupFailed then
            // receives.
            statusCode = new AtomicInteger(-1);
        }

        protected AlexaConnectedSpeakerResponse requestConfiguration(Void... dontCare) {
            return AlexaConnectedSpeakerSetup.this.sendConfigRequest(certificatePem, rootCert, statusCode);
        }

        @Override
        protected void onPostExecute(AlexaConnectedSpeakerResponse response) {
            super.onPostExecute(response);
            onConfigResponse(response);
        }

        /**
         * A null response reports the captured status, for example a 500 reply gives
         * onSetupFailed(defaultZone, 500), while a connection exception gives -1.
         */
        protected void onConfigResponse(AlexaConnectedSpeakerResponse response) {
            if (response != null) {
                handleDeviceResponse(response);
            } else {
                unregisterListeners();
                callback.onSetupFailed(ServerEnvironments.defaultZone, statusCode.get());
            }
        }

        @Override
        protected AlexaConnectedSpeakerResponse doInBackground(Void... params) {
            return requestConfiguration(params);
        }
    }

    /**
     * Polls the controller until the group is both registered and activated, or until the pass
     * limit is reached.
     */
    private class RegistrationStatusTask extends MediumPriorityAsyncTask<Void, Void, Boolean> {
        /**
         * Each pass sleeps one second first, so polling gives up after about 15 seconds.
         */
        private final static int POLLING_COUNTER_MAX = 15;
        private final DeviceGroup device;
        private final ZoneId zone;
        private int counter;

        RegistrationStatusTask(DeviceGroup device, ZoneId zone) {
            this.device = device;
            this.zone = zone;
            this.counter = 0;
        }

        protected Boolean pollRegistrationStatus(Void... dontCare) {
            boolean result = false;
            while(!isCancelled() && counter < POLLING_COUNTER_MAX) {
                try {
                    new StringBuilder().append("Check3pdaStatusTask - Zone [").append(zone).append("] Counter [")
                            .append(counter).append("]");
                    Thread.sleep(1000L);

                    boolean registered = false;
                    boolean activated = false;

                    // A DeviceException counts as not ready, and the pass still uses up one of the
                    // 15.
                    try {
                        registered = controller.isAlexa3pdaRegistered(device);
                        activated = controller.isAlexa3pdaActivated(device);
                    } catch (DeviceGroup.DeviceException e) {
                        // do nothing, result is false
                    }

                    new StringBuilder().append("Check3pdaStatusTask - registered: ").append(registered)
                            .append(", activated: ").append(activated);

                    // Both flags must be true at once; registration alone keeps polling.
                    result = registered && activated;

                    if (result) {
                        break;
                    }

                    // An interrupted sleep jumps past this increment, so that pass does not count
                    // toward the limit.
                    counter++;
                } catch (InterruptedException interEx) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            onStatusChecked(success);
        }

        /**
         * Always ends setup with onSetupCompleted, passing false when the limit ran out without
         * success.
         */
        protected void onStatusChecked(Boolean success) {
            unregisterListeners();
            callback.onSetupCompleted(zone, success);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return pollRegistrationStatus(params);
        }
    }

    private void startRegistrationStatus(DeviceGroup device, ZoneId zone) {
        new RegistrationStatusTask(device, zone).execute();
    }

    /**
     * Sends the pair request, then checks once per interval whether the zone became paired,
     * cancelling itself when it has.
     */
    private class PairingCounterTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private final static long POLLING_INTERVAL = 1000L;
        private final DeviceGroup device;
        private final ZoneId zone;
        /**
         * startSetup passes 25, which with the 1000 ms interval allows about 25 seconds.
         */
        private final int maxCount;
        private int counter;

        PairingCounterTask(DeviceGroup device, ZoneId zone, int maxCount) {
            this.device = device;
            this.zone = zone;
            this.counter = 0;
            this.maxCount = maxCount;
        }

        protected Void runPairingCounter(Void... dontCare) {

            while (!isCancelled() && counter < maxCount) {
                try {
                    new StringBuilder().append("PairingCounterTask - Zone [").append(zone).append("] Counter [")
                            .append(counter).append("]");
                    Thread.sleep(POLLING_INTERVAL);
                } catch (InterruptedException interEx) {
                }
                // The check follows the sleep, so the first pairing test happens one interval
                // after the request.
                if (controller.isZonePaired(zone)) {
                    new StringBuilder().append("Paired to device [").append(device).append("] Zone [").append(zone)
                            .append("] Cancel PairingCounterTask");
                    cancel2(true);
                }
                // The counter advances even on the pass that cancels, and the loop then exits on
                // isCancelled().
                counter += 1;
            }
            return null;
        }

        @Override
        protected void onPreExecute2() {
            new StringBuilder().append("Pair request for Zone [").append(zone).append("], Device [")
                    .append(device.getName()).append("]");
            try {
                controller.pairDevice(device, zone, false);
            } catch (DeviceGroup.DeviceException e) {
                // do nothing
            }
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Reaching onPostExecute is always handled as a pairing failure.
            onPairingFailed(nothing);
        }

        protected void onPairingFailed(Void nothing) {
            new StringBuilder().append("Pairing failed [").append(this).append("]");
            counter = 0;
            // Clears pairingTask, so a later startPairing begins from a null field.
            cancelPairing();
            unregisterListeners();
            // Pairing failure reports -1 rather than an HTTP status.
            callback.onSetupFailed(zone, -1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runPairingCounter(params);
        }
    }

    private void startPairing(DeviceGroup device, ZoneId zone, int maxCount) {
        // Any earlier counter is cancelled first, so only one pairing counter task is ever
        // tracked.
        cancelPairing();
        pairingTask = new PairingCounterTask(device, zone, maxCount);
        pairingTask.execute();
    }

    private void cancelPairing() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    private void unregisterListeners() {
        // Removes both registrations; each failure, completion and connection-loss path calls this
        // before its callback.
        controller.removeZoneListener(this);
        controller.removeAlexaListener(this);
    }

    @Override
    public void onZoneUpdated(String result, ZoneId zoneId) {
        new StringBuilder().append("onDeviceConfigurationRequestResponse - result: ").append(result)
                .append(", zone: ").append(zoneId);
        // Zones are compared with ==, so only the defaultZone value itself starts polling.
        if (zoneId == ServerEnvironments.defaultZone) {
            startRegistrationStatus(device, zoneId);
        }
    }

    @Override
    public void onZoneDetailsUpdated(String csrResponse, String rootId, String result, ZoneId zoneId) {
        new StringBuilder().append("onCertificateSigningRequestResponse - result: ").append(result)
                .append(", zone: ").append(zoneId);
        ZoneId requiredZone = ServerEnvironments.defaultZone;
        if (zoneId == requiredZone) {
            // Both a non-empty CSR response and a non-null root id are needed; otherwise setup
            // fails with -1.
            if (!TextUtils.isEmpty(csrResponse) && rootId != null) {
                startDeviceConfigRequest(csrResponse, rootId);
            } else {
                unregisterListeners();
                callback.onSetupFailed(requiredZone, -1);
            }
        }
    }

    public void startSetup() {
        new StringBuilder().append("startSetup() - device: ").append(device.getName());
        // The default zone and a limit of 25 one-second passes are fixed here.
        startPairing(device, ServerEnvironments.defaultZone, 25);
    }

    @Override
    public void onZoneEvent(final ControllerEvent event, final String message, final ZoneId zoneId) {
        ZoneId primaryZone = ServerEnvironments.defaultZone;
        // Events for any other zone are ignored.
        if (zoneId == primaryZone) {
            switch (event) {
                case STATE_PAIRED:
                    // Stops the counter before it can report a pairing failure, then starts
                    // certificate signing.
                    cancelPairing();
                    startCertificateFlow();
                    break;
                case COMMUNICATION_LOST:
                // Each of these events ends setup through onConnectionLost, with no retry.
                case STATE_UNPAIRED:
                case TAKEN_OVER_MCU:
                case TAKEN_OVER:
                case POWER_OFF:
                    new StringBuilder().append("ZONE_FOR_ALEXA_CONNECTED_SPEAKER_SETUP - Connection lost [")
                            .append(event).append("]");
                    unregisterListeners();
                    callback.onConnectionLost(primaryZone);
                    break;
                default:
                    break;
            }
        }
    }
}
