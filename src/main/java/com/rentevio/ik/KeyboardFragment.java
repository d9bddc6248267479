package com.rentevio.ik;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgKeyEvent;

/**
 * The control panel's soft keyboard: each typed key goes to the PC as a MsgKeyEvent, letters and
 * digits by their upper-case character, space as 32, backspace as 8 and enter as 13; other
 * characters have no key code of their own and are not sent.
 */
public class KeyboardFragment extends BaseFragment implements ControlPanelFragment.ControlPanelCallback, TextWatcher, View.OnKeyListener {
    private EditText input;
    /**
     * Flips on each toggle; it records what this fragment last asked for, not what the system
     * shows.
     */
    private boolean shown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.addTextChangedListener(this);
        input.setOnKeyListener(this);
        return input;
    }

    /**
     * Each call flips the keyboard between shown and hidden and always returns true.
     */
    @Override
    public boolean isKeyboardShown() {
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        shown = !shown;
        if (shown) {
            // Focus comes first so the keyboard has a focused view to type into.
            input.requestFocus();
            imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            for (int i = 0; i < s.length(); i++) {
                // Upper-casing maps letters to one code, e.g. 'a' and 'A' both send 65.
                char c = Character.toUpperCase(s.charAt(i));
                if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                    sendMessage(new MsgKeyEvent(c));
                }
            }
            // Emptying the field keeps each key from being sent twice. This runs this method
            // again, and the length check skips that pass.
            s.clear();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key down counts, so one press sends one code; returning true keeps the field from
        // acting on the key as well.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                sendMessage(new MsgKeyEvent(8));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                sendMessage(new MsgKeyEvent(13));
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
