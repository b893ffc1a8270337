/*
 * Builds a multi-channel status update, serializes it with Gson, and POSTs it as UTF-8 JSON over
 * HTTPS to the status update endpoint. The HTTP status code is stored in the caller's
 * AtomicInteger, which is then returned. The response or error body is read fully, line by line.
 * I/O and TLS setup exceptions are caught and swallowed, and all opened streams are closed in the
 * finally block.
 */
package net.belviria;

import com.google.gson.Gson;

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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import alexa.endpoints.AlexaEndpoints;
import com.solrovia.garrabex.alexa.connectedspeaker.data.MultiChannelStatusUpdateRequest;

/**
 * Sends a JSON string of data with an HTTPS POST request.
 */
public class HttpsJsonPoster {

    /**
     * Posts a status update built from the given values as JSON and stores the HTTP
     * status code in {@code responseLogic}. The request always goes to the status
     * update endpoint; {@code theUrl} is not used.
     *
     * @param primaryKey array whose entries 1 to 3 are put into the request.
     */
    public AtomicInteger sendPost(String theUrl, AtomicInteger responseLogic,
                                  String[] primaryKey,
                                  String action,
                                  String name,
                                  String leadEndpointId,
                                  String followerEndpointId,
                                  String leadEndpointName,
                                  String followerEndpointName,
                                  String leadChannel,
                                  String followerChannel
    ) {

        // Declared outside the try so the finally block can close whichever streams were opened
        // before a failure.
        InputStream responseInputStream = null;
        OutputStream responseOutputStream = null;
        InputStream responseErrorStream = null;

        try {

            // Each call gets a fresh random UUID. primaryKey needs at least four entries, because
            // entry 0 is skipped and 1 to 3 are read. A shorter array throws
            // ArrayIndexOutOfBoundsException, which the catch below does not handle.
            MultiChannelStatusUpdateRequest update = new MultiChannelStatusUpdateRequest(UUID.randomUUID().toString(), primaryKey[1], primaryKey[2], primaryKey[3], action, name, leadEndpointId, followerEndpointId, leadEndpointName, followerEndpointName, leadChannel, followerChannel);
            String jsonString = new Gson().toJson(update);

            URL url = new URL(AlexaEndpoints.getStatusUpdateUrl());
            new StringBuilder().append("sendHttpsPost - URL IS: ").append(url.toString());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            // Both limits are 30000 ms, that is 30 seconds for connecting and 30 seconds for each
            // read.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            SSLContext context = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform's default ones, with a
            // new SecureRandom as its seed source.
            context.init(null, null, new java.security.SecureRandom());
            conn.setSSLSocketFactory(context.getSocketFactory());

            conn.connect();

            // The body must be written before getResponseCode, which sends the request and reads
            // the reply.
            responseOutputStream = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(responseOutputStream, "UTF-8"));

            writer.write(jsonString);
            writer.flush();
            // Closing the writer also closes responseOutputStream. The close in the finally block
            // then finds it already closed.
            writer.close();

            int responseCode = conn.getResponseCode();
            new StringBuilder().append("sendHttpsPost - The status code is ").append(responseCode);
            // The code is stored before the body is read, so it is kept even if reading the body
            // throws.
            responseLogic.set(responseCode);
            // Codes of 400 and above have their body in the error stream. All lower codes,
            // including 3xx, read the normal input stream.
            if (responseCode >= 400) {

                responseErrorStream = conn.getErrorStream();

                // getErrorStream can return null; an empty stream is used instead so the read loop
                // ends at once.
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseErrorStream != null ? responseErrorStream : new ByteArrayInputStream(new byte[0]), "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line terminators, so a body of "a\nb" is collected as "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                new StringBuilder().append("sendHttpsPost - error: '").append(sb).append("'");

            } else {

                responseInputStream = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                new StringBuilder().append("sendHttpsPost - error response: '").append(sb).append("'");

            }


        } catch (KeyManagementException | NoSuchAlgorithmException | IOException ex) {

        } finally {

            // Each stream is closed only if it was opened. Any close error is ignored so that one
            // failure does not stop the others from closing.
            try {
                if (responseOutputStream != null) {
                    responseOutputStream.close();
                }
                if (responseInputStream != null) {
                    responseInputStream.close();
                }
                if (responseErrorStream != null) {
                    responseErrorStream.close();
                }
            } catch (Exception ignored) {
            }

        }

        // Returns the same object that was passed in. If the call fails before a response code
        // arrives, it still holds whatever value the caller put in it.
        return responseLogic;
    }

}
