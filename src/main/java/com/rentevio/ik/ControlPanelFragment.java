/*
 * Builds a remote control panel that turns taps into key messages sent with sendMessage and keeps
 * the volume in step with the ClientSession from AppContext. onAttach picks the layout. For an
 * Android device session it shows back, home and recent buttons. Otherwise it shows a
 * keyboard-style panel whose nested KeyButtons all route to onClick, plus keyboard, close and
 * fullscreen buttons. Both layouts share a volume icon and seek bar that write the level to the
 * session. The keyboard and fullscreen toggles ask child fragments implementing
 * ControlPanelCallback in turn, stopping at the first that returns true.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.util.ResourceUtils;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.widget.KeyButton;

import java.util.List;

/**
 * 控制面板页面
 */
public class ControlPanelFragment extends BaseFragment implements OnClickListener {
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView reads it to choose
     * the layout.
     */
    private boolean androidLayout;
    private ImageView volumeIcon;
    private SeekBar volumeBar;
    /**
     * Assigned only in the non-Android layout and null otherwise, which is why onStateChanged
     * checks it.
     */
    private Button keyboardButton;

    public ControlPanelFragment() {
    }

    private void setupKeyButtons(ViewGroup vg) {
        // The ripple drawable is used only from Lollipop on; resource 0 clears the background on
        // older versions.
        int rippleBackground = R.drawable.ripple;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rippleBackground = 0;
        }
        // 找到窗口中所有的KeyButton，并为这些按钮设置点击监听器
        for (int i = 0, j = vg.getChildCount(); i < j; ++i) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recursion reaches KeyButtons nested at any depth inside layout containers.
                setupKeyButtons((ViewGroup) child);
            } else if (child instanceof KeyButton) {
                child.setOnClickListener(this);
                // Key code 115 keeps its own background; onClick also treats that code as a
                // fullscreen toggle.
                if (((KeyButton) child).getKeyCode() != 115) {
                    child.setBackgroundResource(rippleBackground);
                }
            }
        }
    }

    /**
     * Reports 0 when there is no session.
     */
    private int getVolume() {
        int volume = 0;
        ClientSession session = AppContext.getSession();
        if (session != null) {
            volume = session.getVolume();
        }
        return volume;
    }

    private void toggleKeyboard() {
        // 依次通知实现了回调的子页面，直到有一个处理了为止
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // The null check guards the child fragment list before iterating it.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof ControlPanelCallback) {
                    if (((ControlPanelCallback) fragment).isKeyboardShown()) {
                        break;
                    }
                }
            }
        }
    }

    private void toggleFullscreen() {
        // 依次通知实现了回调的子页面，直到有一个处理了为止
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof ControlPanelCallback) {
                    if (((ControlPanelCallback) fragment).isFullscreen()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes to the session when one exists, then updates the bar. The icon reads the progress
     * back, so a value the SeekBar clamps to its range decides the icon; 0 shows the closed icon.
     */
    private void setVolume(int volume) {
        ClientSession session = AppContext.getSession();
        if (session != null) {
            session.setVolume(volume);
        }
        volumeBar.setProgress(volume);
        if (volumeBar.getProgress() == 0) {
            volumeIcon.setImageResource(R.drawable.ic_volume_close);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume_open);
        }
    }

    private void sendKey(int keyCode) {
        // Sends a plain MsgKeyEvent with no modifier flags, unlike the MsgKeyEventEx built in
        // onClick.
        MsgKeyEvent e = new MsgKeyEvent(keyCode);
        sendMessage(e);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // The Android layout has only navigation keys; each sends its Android KeyEvent code
        // through sendKey.
        if (androidLayout) {
            root = inflater.inflate(R.layout.fragment_control_panel_android, container, false);
            root.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(KeyEvent.KEYCODE_BACK);
                }
            });
            root.findViewById(R.id.home).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(KeyEvent.KEYCODE_HOME);
                }
            });
            root.findViewById(R.id.recent).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(KeyEvent.KEYCODE_APP_SWITCH);
                }
            });
        } else {
            root = inflater.inflate(R.layout.fragment_control_panel, container, false);
            // 设置键盘按钮
            keyboardButton = root.findViewById(R.id.keyboard);
            keyboardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleKeyboard();
                }
            });
            // The keyboard icon is tinted with the accent color and placed at the button's start.
            Drawable drawable = ResourceUtils.getTintedDrawable(root.getContext(), R.drawable.ic_keyboard, R.color.colorAccent);
            keyboardButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            // 设置关闭按钮
            Button btn = root.findViewById(R.id.close);
            // The close button gets only its tinted icon here.
            btn.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getTintedDrawable(root.getContext(), R.drawable.ic_close, R.color.colorAccent), null, null, null);
            // 为所有按键设置监听器
            root.findViewById(R.id.fullscreen).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFullscreen();
                    ClientSession session = AppContext.getSession();
                    if (session != null) {
                        session.toggleFullscreen();
                    }
                }
            });
            // Runs last, so every KeyButton found in the tree gets this fragment as its click
            // listener.
            setupKeyButtons((ViewGroup) root);
        }
        // 音量调节图标
        volumeIcon = root.findViewById(R.id.volume);
        volumeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon mutes, which also switches it to the closed icon.
                setVolume(0);
            }
        });
        // 音量调节条
        volumeBar = root.findViewById(R.id.seekBar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is applied only when the drag ends, not on each progress change.
                int volume = seekBar.getProgress();
                setVolume(volume);
            }
        });
        // Initial level comes from the session, or 0 without one; the icon is chosen from the
        // resulting progress.
        volumeBar.setProgress(getVolume());
        if (volumeBar.getProgress() == 0) {
            volumeIcon.setImageResource(R.drawable.ic_volume_close);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_volume_open);
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ClientSession session = AppContext.getSession();
        // Without a session the standard keyboard layout is used.
        androidLayout = session != null && session.isAndroidDevice();
    }

    @Override
    protected void onStateChanged(ClientSession session) {
        super.onStateChanged(session);
        if (keyboardButton != null) {
            // Enabled only when connected and none of screen mirroring, whiteboard, camera,
            // document or media playback is active.
            if (session.isConnected() && !session.isScreenMirroring() && !session.isWhiteboardActive()
                    && !session.isCameraActive() && !session.isDocumentActive() && !session.isMediaPlaying()) {
                keyboardButton.setEnabled(true);
            } else {
                keyboardButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof KeyButton) {
            KeyButton button = (KeyButton) v;
            int keyCode = button.getKeyCode();
            // Key codes of 0 or less send nothing.
            if (keyCode > 0) {
                // Shift, ctrl and alt flags come from the button's own settings.
                MsgKeyEventEx e = new MsgKeyEventEx(keyCode);
                if (button.isShift()) {
                    e.setShiftFlag();
                }
                if (button.isCtrl()) {
                    e.setCtrlFlag();
                }
                if (button.isAlt()) {
                    e.setAltFlag();
                }
                sendMessage(e);

                // After the key is sent, code 115 also runs the child fullscreen toggle.
                if (keyCode == 115) {
                    toggleFullscreen();
                }
            }
        }
    }

    /**
     * Implemented by child fragments; returning true ends the search in toggleKeyboard or
     * toggleFullscreen.
     */
    public interface ControlPanelCallback {
        boolean isKeyboardShown();

        boolean isFullscreen();
    }
}
