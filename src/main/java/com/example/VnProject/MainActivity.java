/*
 * Login screen that starts the VPN. The connect button sends the URL, FQDN and password fields as
 * a "login" query, and a non-null answer has its address saved before VPN consent is asked and
 * LocalVPNService is started. The stop button only broadcasts "stopCall" locally. The status text
 * follows a local "VnProject.TunStop" broadcast and, on each resume, LocalVPNService.isRunning.
 */
package com.example.VnProject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainActivity extends Activity {
    private static final int VPN_REQUEST = 1;

    private TextView status;
    private BroadcastReceiver stopReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        // The receiver is kept in a field because onDestroy must unregister this same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.setText(R.string.vpn_stopped);
            }
        }, new IntentFilter("VnProject.TunStop"));
        findViewById(R.id.connect).setOnClickListener(v -> login());
        findViewById(R.id.stop).setOnClickListener(v ->
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("stopCall")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        status.setText(LocalVPNService.isRunning() ? R.string.vpn_running : R.string.vpn_stopped);
    }

    private void login() {
        Login login = new Login();
        login.setListener(postAns -> {
            // A null answer is shown as a failed login, so nothing is saved and no VPN is
            // prepared.
            if (postAns == null) {
                status.setText(R.string.login_failed);
                return;
            }
            getSharedPreferences("DataSave", MODE_PRIVATE).edit().putString("vip", postAns.address).apply();
            // prepare returns null when the user has already consented; onActivityResult is then
            // called directly with RESULT_OK, so both paths start the service the same way.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, VPN_REQUEST);
            } else {
                onActivityResult(VPN_REQUEST, RESULT_OK, null);
            }
        });
        login.execute(new PostData(text(R.id.url), text(R.id.fqdn), text(R.id.password), "login"));
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an approved VPN request starts the service; refused consent leaves the status text
        // as it was.
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) {
            startService(new Intent(this, LocalVPNService.class));
        }
    }
}
