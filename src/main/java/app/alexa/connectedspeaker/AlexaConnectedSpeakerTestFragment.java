/*
 * Shows a test screen with two actions that write into one result text view. The authorize button
 * runs a Login with Amazon profile authorization, and the reply is printed as the user's email,
 * ID, name and postal code. The send button posts a fixed JSON request over HTTPS on a background
 * task, then shows the request, status code, response body and each returned device's thing and
 * cert. The RequestContext built in onCreate carries the authorization listener and is told of
 * each onResume. Background and listener callbacks reach the view only through runOnUiThread, and
 * a spinner dialog covers the send until it completes or is cancelled.
 */
package app.alexa.connectedspeaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.google.gson.Gson;
import com.solrovia.garrabex.alexa.connectedspeaker.data.AlexaConnectedSpeakerRequest;
import com.solrovia.garrabex.alexa.connectedspeaker.data.AlexaConnectedSpeakerResponse;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.ui.BaseFragment;
import app.ui.MediumPriorityAsyncTask;

import alexa.endpoints.AlexaEndpoints;
import alexa.endpoints.ServerEnvironments;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import com.amazon.identity.auth.device.api.authorization.ProfileScope;

public class AlexaConnectedSpeakerTestFragment extends BaseFragment {

    /**
     * Output area shared by the authorization callbacks and the HTTPS task; it is set in
     * createContentView2, so showLog and showUserInfo assume the view already exists.
     */
    private TextView resultView;
    /**
     * Non-null only while a spinner is in use; dismissProgress clears it, so the next showProgress
     * builds a fresh dialog on the current activity.
     */
    private ProgressDialog progressDialog;

    /**
     * Login with Amazon request context for this fragment, built once in onCreate, used by
     * authorize to build requests and forwarded each onResume.
     */
    private RequestContext authManager;

    /**
     * Creates the dialog only when none exists, so repeated calls show the same instance; because
     * it is not cancelable, only dismissProgress closes it.
     */
    private void showProgress () {
        if ( progressDialog == null ) {
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setMessage( getString( StringResourceIds.progress_message ) );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.setCancelable( false );
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    //Disable hardware search button
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        return true;
                    }

                    return false;
                }
            });
        }

        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists, so onStop, onCancelled and onPostExecute may each call
     * it in any order.
     */
    private void dismissProgress () {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexa_theme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaConnectedSpeakerTestFragment";
    }

    @Override
    protected View createContentView2(Context c, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so container only supplies layout params and the view is returned
        // unattached.
        View topView = ( (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( ResourceIdsSetOne.connected_speaker_test_fragment, container, false );

        resultView = (TextView) topView.findViewById( ViewIds.result_text );
        final Button authButton = (Button) topView.findViewById( ViewIds.authorize_button );
        // Method references route the two button clicks to authorize and to the HTTPS send task.
        authButton.setOnClickListener(this::onAuthorizeClicked);

        final Button sendButton = (Button) topView.findViewById( ViewIds.send_button );
        sendButton.setOnClickListener(this::onSendClicked);

        return topView;
    }

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any authorize call, since the request builder in authorize reads this
        // field.
        authManager = RequestContext.create(AlexaConnectedSpeakerTestFragment.this);
        // Each callback does its UI work through runOnUiThread and skips it entirely when isAdded()
        // returns false.
        authManager.registerListener(new AuthorizeListener() {

            @Override
            public void onSuccess(final AuthorizeResult result) {
                handleResult(result);
            }

            @Override
            public void onError(final AuthError ae) {
                if (AlexaConnectedSpeakerTestFragment.this.isAdded()) {
                    AlexaConnectedSpeakerTestFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(ae);
                        }
                    });
                }
            }

            @Override
            public void onCancel(final AuthCancellation cancellation) {
                if (AlexaConnectedSpeakerTestFragment.this.isAdded()) {
                    AlexaConnectedSpeakerTestFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCancelled(cancellation);
                        }
                    });
                }
            }

            // Success path with the same isAdded guard as onError and onCancel; showUserInfo
            // writes to resultView, so it runs on the UI thread.
            private void handleResult (final AuthorizeResult ar) {
                if (AlexaConnectedSpeakerTestFragment.this.isAdded()) {
                    AlexaConnectedSpeakerTestFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUserInfo(ar);
                        }
                    });
                }
            }
        });
    }

    private void onAuthorizeClicked(final View v) {
        authorize();
    }

    private void onSendClicked(final View v) {
        startSendTask();

    }

    /**
     * Reports the cancellation description in a short toast, reached only through the guarded
     * listener callback.
     */
    private void showCancelled (final AuthCancellation cancellation) {

        final Toast toast =
                Toast.makeText(getActivity().getApplicationContext(), "Authorize Cancelled: " + cancellation.getDescription(),
                        Toast.LENGTH_SHORT);
        toast.show();

    }

    private void showError (final AuthError ae) {

        final Toast toast =
                Toast.makeText(getActivity().getApplicationContext(), "Authorize Error: " + ae.getMessage(),
                        Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Replaces the result text with four labelled lines from the authorized user's profile, one
     * per field, joined by newlines.
     */
    private void showUserInfo (final AuthorizeResult result) {

        final User user = result.getUser();

        this.resultView.setText(
                "Email: " + user.getUserEmail() + "\n" +
                "ID: " + user.getUserId() + "\n" +
                "Name: " + user.getUserName() + "\n" +
                "Postal Code: " + user.getUserPostalCode());
    }

    /**
     * Handle action of authorize button
     */
    void authorize() {
        // Requests only the profile scope; the outcome arrives later through the listener
        // registered in onCreate, not as a return value.
        AuthorizationManager.authorize(
                new AuthorizeRequest.Builder(authManager).addScopes(ProfileScope.profile()).build());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any spinner left by a send still running, so the dialog is not left on a stopped
        // activity.
        dismissProgress();
    }

    /**
     * Runs sendHttpsPost off the UI thread with a spinner around it; the Boolean result reaches
     * onPostExecute and onCancelled but is only used to end the spinner.
     */
    private class SendPostTask extends MediumPriorityAsyncTask<Void, Void, Boolean> {

        @Override
        protected void onCancelled (final Boolean result) {
            super.onCancelled(result);
            // Closes the spinner on the cancellation path, matching what onPostExecute does on
            // completion.
            dismissProgress();
        }

        @Override
        protected void onPreExecute2 () {
            // Posts showProgress through runOnUiThread so the dialog is created on the UI thread
            // whichever thread calls this hook.
            AlexaConnectedSpeakerTestFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return sendHttpsPost();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            dismissProgress();
        }

    }

    /**
     * Execute an async task to send the POST request
     */
    void startSendTask () {
        // A new task is built for every click, since an async task instance is executed only once.
        SendPostTask spt = new SendPostTask();
        spt.execute();
    }

    /**
     * Returns true only when the server answers 200 and its body is read; every other status, and
     * any TLS setup or I/O exception, gives false. The streams are declared outside the try so
     * finally can close whichever ones were opened.
     */
    private boolean sendHttpsPost() {

        boolean result = false;
        OutputStream os = null;
        InputStream is = null;
        InputStream es = null;
        try {
            final AlexaConnectedSpeakerRequest pr = new AlexaConnectedSpeakerRequest("token",
                    "60b60605b1b7",
                    "Test Speaker",
            "Speaker on the desk",
            "VA-FW40",
            "1.0",
            "<string>",
            "<string>");
            final Gson gson = new Gson();
            final String postDataJson = gson.toJson(pr);
            // Called with concat false, so the serialized request replaces whatever the view held
            // before, such as earlier user info.
            showLog(postDataJson, false);

            // The target URL comes from AlexaEndpoints for the entry at index 2 of
            // ServerEnvironments.validOptions, converted with toString.
            final URL requestUrl = new URL(AlexaEndpoints.getCreateConfigurationUrl(ServerEnvironments.validOptions.get(2).toString()));
            final HttpsURLConnection huc = (HttpsURLConnection) requestUrl.openConnection();
            huc.setRequestMethod("POST");
            // Both timeouts are 30000 ms, so a silent server ends the connect or read phase after
            // about 30 seconds with an IOException, handled in the catch below.
            huc.setConnectTimeout(30000);
            huc.setReadTimeout(30000);
            // Output is enabled for the body written below, and input for reading the reply.
            huc.setDoInput(true);
            huc.setDoOutput(true);
            final SSLContext sslctx = SSLContext.getInstance("TLS");
            // Null key and trust managers make SSLContext fall back to the installed providers'
            // default factories; the resulting socket factory replaces the connection's default.
            sslctx.init(null, null, new java.security.SecureRandom());
            huc.setSSLSocketFactory(sslctx.getSocketFactory());
            huc.connect();

            // Write out the JSON to make a POST
            os = huc.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(postDataJson);

            writer.flush();
            // Closing the writer also flushes and closes os, ending the request body before the
            // status code is read.
            writer.close();

            // Show what came back
            final int responseCode = huc.getResponseCode();

            showLog("\n\n" + "The status code is " + responseCode, true);

            // Only 200 counts as success; for example, 201 or 302 still has its body shown but
            // returns false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = huc.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine);
                }
                reader.close();
                showLog("\n\n" + "Response is " + sb, true);
                result = true;

                // Parse the result JSON
                final AlexaConnectedSpeakerResponse prr = gson.fromJson(sb.toString(), AlexaConnectedSpeakerResponse.class);
                for (final AlexaConnectedSpeakerResponse.Device d : prr.getDevices()) {
                    showLog("\n\n" + "device thing: " + d.getThing().toString(), true);
                    showLog("\n\n" + "device cert: " + d.getCert().toString(), true);
                }
            } else {

                // For codes of 400 and above the body is read from the error stream, which can be
                // null; then an empty "Error is " line is shown.
                if (responseCode >= 400) {
                    es = huc.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    if (es != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(es, "UTF-8"));
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null) {
                            sb.append(inputLine);
                        }
                        reader.close();
                    }
                    showLog("\n\n" + "Error is " + sb, true);
                    result = false;
                } else {
                    is = huc.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    reader.close();
                    showLog("\n\n" + "Response is " + sb, true);
                    result = false;
                }
            }
        } catch (final KeyManagementException | NoSuchAlgorithmException | IOException ex) {
            // TLS setup and network failures, including timeouts, are logged with their stack
            // trace, and the view only shows a pointer to the log.
            Log.e("AlexaConnectedSpeakerTestFragment", "POST request failed", ex);
            showLog("\n\n" + "Check logs for exception!", true);
            result = false;
        } finally {
            // Close streams
            try {
                // Closes each stream that was obtained; any exception here is dropped so it cannot
                // replace the result already set.
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (es != null) {
                    es.close();
                }
            } catch (final Exception ex) {
                // Eat it
            }
        }

        return result;
    }

    /**
     * With concat true the text is appended, and with false it replaces the view's content. The
     * update is posted to the UI thread because the background task calls this. A null activity
     * means the fragment is detached, so the message is dropped.
     */
    private void showLog(final String text, final boolean concat) {

        final Activity activity = AlexaConnectedSpeakerTestFragment.this.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (concat) {
                    resultView.append( text );
                } else {
                    resultView.setText(text );
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the request context handle an authorization flow that returns to this screen.
        authManager.onResume();
    }
}
