package com.rentevio.ik;

import androidx.fragment.app.Fragment;

import com.c.message.Message2;

/**
 * Base of the pages that talk to the PC; onStateChanged follows the session while the page is
 * started.
 */
public class BaseFragment extends Fragment {
    private final AppContext.StateObserver observer = new AppContext.StateObserver() {
        @Override
        public void onStateChanged(ClientSession session) {
            BaseFragment.this.onStateChanged(session);
        }
    };

    /**
     * Dropped without notice when there is no session.
     */
    protected void sendMessage(Message2 msg) {
        ClientSession session = AppContext.getSession();
        if (session != null) {
            session.sendMessage(null, msg);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.addStateObserver(observer);
        // The current session is reported at once, so the page shows its state without waiting for
        // the next change.
        ClientSession session = AppContext.getSession();
        if (session != null) {
            onStateChanged(session);
        }
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, so a stopped page gets no more notices.
        AppContext.removeStateObserver(observer);
        super.onStop();
    }

    protected void onStateChanged(ClientSession session) {
    }
}
