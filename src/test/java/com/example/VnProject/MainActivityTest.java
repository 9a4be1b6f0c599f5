/*
 * Robolectric tests for MainActivity against a local LoginServer started with FQDN
 * "phone.vnet.example" and password "secret". A wrong password or an empty URL must show the
 * failure text. A good login must go through VPN consent to a started LocalVPNService with a tun
 * address, a notification and six busy workers. The stop button must stop the service and the
 * native library.
 */
package com.example.VnProject;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.example.VnProject.LocalVPNServiceTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume before each test.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private String server;

    @Before
    public void startLoginServer() throws Exception {
        server = "http://127.0.0.1:" + LoginServer.start("phone.vnet.example", "secret").getAddress().getPort();
    }

    private CharSequence status() {
        return ((TextView) activity.findViewById(R.id.status)).getText();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The status is cleared first, so the wait ends only on this attempt's result. Each poll idles
     * the main looper so that queued callbacks run, and stops once a consent activity has started
     * or a status is shown.
     */
    private void login(String url, String password) throws Exception {
        type(R.id.url, url);
        type(R.id.fqdn, "phone.vnet.example");
        type(R.id.password, password);
        type(R.id.status, "");
        activity.findViewById(R.id.connect).performClick();
        await(() -> {
            shadowOf(getMainLooper()).idle();
            return shadowOf(activity).peekNextStartedActivityForResult() != null || status().length() > 0;
        });
    }

    private ServiceController<LocalVPNService> connect() throws Exception {
        login(server, "secret");
        // Approving the consent screen feeds RESULT_OK into onActivityResult, which starts the
        // service.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(LocalVPNService.class.getName(), intent.getComponent().getClassName());
        // The service is built from the captured intent, because starting it from the activity
        // does not run it here.
        ServiceController<LocalVPNService> service = Robolectric.buildService(LocalVPNService.class, intent).create().startCommand(0, 1);
        // Pausing and resuming runs onResume again, which refreshes the status from isRunning.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.vpn_running), status());
        return service;
    }

    @Test
    public void refusedLoginsSayTheyFailed() throws Exception {
        login(server, "wrong");
        assertEquals(activity.getString(R.string.login_failed), status());
        login("", "secret");
        assertEquals(activity.getString(R.string.login_failed), status());
    }

    @Test
    public void connectingStartsTheVpn() throws Exception {
        ServiceController<LocalVPNService> service = connect();
        // The address saved from the login answer is set on the tun interface with a /15 prefix.
        assertEquals("198.18.1.1/15", ShadowTun.address);
        ThreadPoolExecutor workers = getField(service.get(), "executorService");
        // Waits until six executor threads are active at once.
        await(() -> workers.getActiveCount() == 6);
        assertEquals("VNET", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        service.destroy();
    }

    @Test
    public void stopEndsTheVpn() throws Exception {
        LocalVPNService service = connect().get();
        activity.findViewById(R.id.stop).performClick();
        // Idling the main looper delivers the local "stopCall" broadcast and then
        // "VnProject.TunStop" back to the activity.
        shadowOf(getMainLooper()).idle();
        assertFalse(LocalVPNService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(activity.getString(R.string.vpn_stopped), status());
        // The stop is confirmed by the log line that StopListener writes.
        assertTrue(ShadowLog.getLogsForTag("vnet").stream().anyMatch(log -> log.msg.equals("libVnet stopped")));
        // The worker threads must all finish within five seconds.
        assertTrue(((ThreadPoolExecutor) getField(service, "executorService")).awaitTermination(5, TimeUnit.SECONDS));
    }
}
