package com.example.VnProject;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.example.VnProject.Packets.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTun.Builder.class, ShadowTun.Service.class})
public class MainActivityTest {
    private HttpServer server;
    private String url;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = LoginServer.start("phone.vnet.example", "secret");
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void login(String url, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        ((EditText) activity.findViewById(R.id.fqdn)).setText("phone.vnet.example");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((TextView) activity.findViewById(R.id.status)).setText("");
        activity.findViewById(R.id.connect).performClick();
        await(() -> {
            shadowOf(getMainLooper()).idle();
            return shadowOf(activity).peekNextStartedActivityForResult() != null || !status().isEmpty();
        });
    }

    //利用者がVPNを許すと、システムのようにサービスを起動する
    private ServiceController<LocalVPNService> connect() throws Exception {
        login(url, "secret");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(LocalVPNService.class.getName(), intent.getComponent().getClassName());
        ServiceController<LocalVPNService> service = Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.vpn_running), status());
        return service;
    }

    @Test
    public void loginStoresTheServersAddress() throws Exception {
        login(url, "secret");
        assertEquals("198.18.1.1", activity.getSharedPreferences("DataSave", 0).getString("vip", null));
    }

    @Test
    public void refusedOrUnreachableLoginsLeaveTheVpnStopped() throws Exception {
        login(url, "wrong");
        assertEquals(activity.getString(R.string.login_failed), status());
        login("", "secret");
        assertEquals(activity.getString(R.string.login_failed), status());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(LocalVPNService.isRunning());
    }

    @Test
    public void connectingStartsTheVpn() throws Exception {
        ServiceController<LocalVPNService> service = connect();
        assertEquals("198.18.1.1/15", ShadowTun.address);
        ThreadPoolExecutor workers = getField(service.get(), "executorService");
        await(() -> workers.getActiveCount() == 6);
        assertEquals("VNET", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        service.destroy();
    }

    @Test
    public void stopEndsTheVpn() throws Exception {
        LocalVPNService service = connect().get();
        activity.findViewById(R.id.stop).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(LocalVPNService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(activity.getString(R.string.vpn_stopped), status());
        assertTrue(ShadowLog.getLogsForTag("vnet").stream().anyMatch(log -> log.msg.equals("libVnet stopped")));
        assertTrue(((ThreadPoolExecutor) getField(service, "executorService")).awaitTermination(5, TimeUnit.SECONDS));
    }
}
