package com.rentevio.ik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.ik.net.DiscoveryListener;
import com.rentevio.ik.net.ServerEntry;
import com.rentevio.ik.net.ServerSearcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the PCs that answer the discovery and connects the session to the one picked, or with
 * auto-connect to the first found. A dismiss after a connect reaches the activity's
 * OnDismissListener; a cancel reaches its ISimpleDialogCancelListener.
 */
public class FindServerDialog extends DialogFragment implements DiscoveryListener, DialogInterface.OnClickListener {
    /**
     * Also the tag Builder.show() adds the dialog under.
     */
    private static final String TAG = "FindServerDialog";
    private static final String ARG_AUTO_CONNECT = "auto_connect";

    /**
     * Holds entries in the order they were added to the adapter; onClick turns a list position
     * back into an entry by index here.
     */
    private final List<ServerEntry> servers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ServerSearcher searcher;
    /**
     * Set once, so only the first connect goes through, and only a dismiss after a connect reaches
     * the activity.
     */
    private boolean connected;

    /**
     * The context argument is not used; only the fragment manager is kept.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.find_server)
                .setAdapter(adapter, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new searcher runs from each start to the matching stop, so nothing is searched while
        // the dialog is hidden.
        searcher = new ServerSearcher(AppContext.PORT);
        searcher.start(this);
    }

    @Override
    public void onStop() {
        searcher.stop();
        super.onStop();
    }

    @Override
    public void onServerFound(final ServerEntry entry) {
        // Called on the search thread; the post runs the list and adapter changes on the handler's
        // thread.
        AppContext.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A host that answers again is dropped, keeping its first entry and a single row.
                for (ServerEntry known : servers) {
                    if (known.getHost().equals(entry.getHost())) {
                        return;
                    }
                }
                servers.add(entry);
                if (adapter != null) {
                    adapter.add(entry.getName() + "  " + entry.getHost());
                }
                // With auto-connect the first new host connects; later ones are stopped by
                // connect's guard.
                if (getArguments().getBoolean(ARG_AUTO_CONNECT)) {
                    connect(entry);
                }
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancelling reaches onCancel and the activity's cancel listener; any other value is a
        // list position.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        } else {
            connect(servers.get(which));
        }
    }

    private void connect(ServerEntry entry) {
        // A post that runs after the dialog is detached does nothing.
        if (!connected && isAdded()) {
            connected = true;
            AppContext.connect(entry);
            // Dismissing after setting connected lets onDismiss pass the dismiss on.
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        // The activity is told with the request code 0.
        if (activity instanceof ISimpleDialogCancelListener) {
            ((ISimpleDialogCancelListener) activity).onCancelled(0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // A cancel also dismisses, but without a connect the activity's dismiss listener is not
        // called.
        if (connected && activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private boolean autoConnect;

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public FindServerDialog show() {
            FindServerDialog dialog = new FindServerDialog();
            Bundle args = new Bundle();
            // Kept in the arguments, so it survives the fragment being recreated.
            args.putBoolean(ARG_AUTO_CONNECT, autoConnect);
            dialog.setArguments(args);
            dialog.show(fragmentManager, TAG);
            return dialog;
        }
    }
}
