package com.rentevio.smartclass.teacher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.ik.AppContext;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.ClientSession;
import com.rentevio.ik.ControlPanelFragment;
import com.rentevio.ik.FindServerActivity;

/**
 * The launcher: finds and connects the PC while there is no ready session, then shows the control
 * panel for it.
 */
public class MainActivity extends BaseActivity implements AppContext.StateObserver {
    private static final int REQUEST_FIND_SERVER = 1;

    /**
     * Keeps at most one find activity open; cleared when it returns.
     */
    private boolean finding;
    private ClientSession shownSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // The path the launch Uri gives opens once a session is ready; without data it is null.
        ClientSession.setStartupPath(data != null ? data.getPath() : null);
        ((App) getApplication()).startExternalControl();
        AppContext.addStateObserver(this);
        ClientSession session = AppContext.getSession();
        if (session != null) {
            // An existing session goes through the same path as a state change, so a ready one
            // shows its panel.
            onStateChanged(session);
        } else {
            findServer();
        }
    }

    private void findServer() {
        if (!finding) {
            finding = true;
            Intent intent = new Intent(this, FindServerActivity.class);
            intent.putExtra("auto_connect", true);
            startActivityForResult(intent, REQUEST_FIND_SERVER);
        }
    }

    @Override
    public void onStateChanged(ClientSession session) {
        // Changes of a session that is no longer current are ignored.
        if (session != AppContext.getSession()) {
            return;
        }
        if (session.isReady()) {
            // The panel is replaced once per session, not on every state change.
            if (shownSession != session) {
                shownSession = session;
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new ControlPanelFragment())
                        .commitAllowingStateLoss();
                RemoteService service = App.getRemoteService();
                if (service == null) {
                    App.bindRemoteService();
                } else {
                    service.openFile(session.getStartupPath());
                }
            }
        } else if (!session.isConnected()) {
            findServer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FIND_SERVER) {
            finding = false;
            // Leaving the search without a server closes the app.
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        AppContext.removeStateObserver(this);
        // Stopped only when the activity finishes, not when it is recreated.
        if (isFinishing()) {
            ((App) getApplication()).stopExternalControl();
        }
        super.onDestroy();
    }
}
