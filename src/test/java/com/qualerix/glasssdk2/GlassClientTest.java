/*
 * Runs a GlassClient against a real GlassService under Robolectric. The service is created by hand
 * and its binder registered for bindService, then the glasses are connected. The client connects,
 * receives key and gyroscope events, and gets none after disConnect.
 */
package com.qualerix.glasssdk2;

import static com.qualerix.glasssdk2.GlassUsb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.qualerix.glasssdk2.standin.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GlassClientTest {
    private GlassControl control;
    private ServiceController<GlassService> service;

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, then the control's USB side is released.
        service.destroy();
        control.Release();
    }

    @Test
    public void clientReceivesTheGlassesEventsThroughTheServiceUntilDisconnected() throws Exception {
        // the system creates the service and hands its binder to the client that binds it
        service = Robolectric.buildService(GlassService.class).create();
        // Maps the service's component to its own onBind result, so the client's bindService
        // receives this binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GlassService.class),
                service.get().onBind(new Intent()));
        control = connect(glasses(), null);
        // events reach the service before any client has registered: it broadcasts to nobody
        Thread.sleep(100);

        List<String> status = new CopyOnWriteArrayList<>();
        List<String> keys = new CopyOnWriteArrayList<>();
        AtomicInteger sensors = new AtomicInteger();
        GlassClient client = new GlassClient(app(), new GlassStatusListener() {
            @Override
            public void onConnect() {
                status.add("connected");
            }
        });
        client.registerCallback(new OnGlassEvent() {
            @Override
            public void OnKeyPress(int keyId, boolean pressState) {
                keys.add(keyId + " " + pressState);
            }

            @Override
            public void OnGyroscopeEvent(long timestamp, float[] values) {
                sensors.incrementAndGet();
            }
        });
        client.Connect(app().getPackageName());
        idle(0);
        assertEquals(List.of("connected"), status);

        GlassesStandIn.pressKey(16);
        // More than three gyroscope events shows that the sensor stream flows alongside the key
        // events.
        await(() -> keys.contains("16 true") && sensors.get() > 3);
        GlassesStandIn.releaseKey(16);
        await(() -> keys.contains("16 false"));

        client.disConnect();
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        // The first pause lets events already in flight land. The count must then hold still for
        // 200 ms, while count > 3 shows that events did arrive before disconnecting.
        Thread.sleep(50);
        int count = sensors.get();
        Thread.sleep(200);
        assertEquals(count, sensors.get());
        assertTrue(count > 3);
    }
}
