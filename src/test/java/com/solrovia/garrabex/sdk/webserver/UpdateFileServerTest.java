package com.solrovia.garrabex.sdk.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrovia.garrabex.sdk.update.UpdateServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Speaker firmware update, serving: the update service runs the phone's local web server, which serves the
 * update files the updater registers to the speakers, and stops serving when the service ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateFileServerTest {

    @Test
    public void servesTheRegisteredUpdateFilesWhileTheServiceRuns() throws Exception {
        ServiceController<UpdateServerService> service = Robolectric.buildService(UpdateServerService.class,
                new Intent().putExtra("garrabex.extra.updateType", 1)).create().startCommand(0, 1);
        // A server an earlier test stopped leaves its port behind until the new one publishes its own.
        int stale = WebServerSingleton.getInstance().getPort();
        int port = 0;
        for (int i = 0; i < 100 && ((port = WebServerSingleton.getInstance().getPort()) <= 0 || port == stale); i++) {
            Thread.sleep(50);
        }
        assertTrue(port > 0);

        File firmware = File.createTempFile("playcast", ".zip");
        Files.write(firmware.toPath(), "firmware bytes".getBytes(StandardCharsets.UTF_8));
        WebServerManager.getInstance().addFile("normal/playcast.zip", firmware.getPath());

        // The server answers one request per connection, as the speakers fetch each file on its own connection.
        HttpURLConnection get = request(port, "/normal/playcast.zip");
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals("firmware bytes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        assertEquals(404, request(port, "/normal/system5.zip").getResponseCode());

        service.destroy();
        boolean refused = false;
        for (int i = 0; i < 50 && !refused; i++) {
            try {
                request(port, "/normal/playcast.zip").getResponseCode();
                Thread.sleep(50);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
    }

    private static HttpURLConnection request(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("Connection", "close");
        connection.setReadTimeout(5000);
        return connection;
    }
}
