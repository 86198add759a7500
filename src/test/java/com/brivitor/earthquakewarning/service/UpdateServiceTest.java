package com.brivitor.earthquakewarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Test
    public void aDownloadNotSignedLikeThisAppIsDiscardedAndNotInstalled() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            byte[] body = new byte[5000]; // no package at all
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            UpdateService service = Robolectric.buildService(UpdateService.class,
                    new Intent(app, UpdateService.class).putExtra(UpdateService.EXTRA_KEY_URL, url))
                    .create().startCommand(0, 1).get();
            for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(1, asked.size());
            assertTrue(asked.get(0), asked.get(0).startsWith("version="));
            assertFalse(new File(app.getExternalCacheDir(), "com.brivitor.earthquakewarning.apk").exists());
            assertFalse(new File(app.getCacheDir(), "com.brivitor.earthquakewarning.apk").exists());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRestartWithoutAnIntentStopsInsteadOfCrashing() {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        assertEquals(UpdateService.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
