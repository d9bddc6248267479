/*
 * Shows a full-screen drawing layer as a system overlay window, with close, clear and palette
 * buttons over a DrawingView in mark mode. show() inflates the layout, wires the buttons and loads
 * brush width and colour from BrushPrefs. hide() removes the window and notifies the listener
 * passed to show(). The palette popup lets the user pick a preset colour or a stroke width. Each
 * choice is saved to BrushPrefs and also applied at once to the live brush while the overlay
 * exists.
 */
package com.rentevio.miracast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.SeekBar;

import com.rentevio.common.widget.BubblePopup;
import com.rentevio.common.widget.RoundImageView;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.BaseBrush;
import com.rentevio.njodin.teacher.R;

final class DrawingOverlay {
    /**
     * Covers the whole screen from the top-left; FLAG_NOT_FOCUSABLE keeps key input going to the
     * window underneath while the layer still takes touches.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final Context context;
    private View overlayView;
    private boolean showing;
    private DrawingView drawingView;
    private BubblePopup.InnerOuterOnDismissListener listener;
    private BubblePopup palettePopup;

    DrawingOverlay(Context context) {
        final WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        this.layoutParams = layout;
        this.context = context;

        // Android O and later require TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions use TYPE_SYSTEM_ALERT.
        layout.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) : (WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        layout.format = PixelFormat.RGBA_8888;
        layout.alpha = 1.0f;
        layout.gravity = Gravity.START | Gravity.TOP;
        layout.x = 0;
        layout.y = 0;
        layout.width = WindowManager.LayoutParams.MATCH_PARENT;
        layout.height = WindowManager.LayoutParams.MATCH_PARENT;
        layout.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * Builds a new popup above the given anchor view each time it is called and keeps it in
     * palettePopup so dismissPalette() and hide() can close it.
     */
    private void showPalette(View anchor) {
        final float density = anchor.getResources().getDisplayMetrics().density;

        final LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        final View paletteView = inflater.inflate(R.layout.view_miracast_palette, null);

        SeekBar seekBar = paletteView.findViewById(R.id.seekBar);
        // The seek bar works in dp from 0 to 24, while BrushPrefs stores the size in pixels, so
        // the stored value is divided by density here; at density 2 a stored 8 shows as progress
        // 4.
        seekBar.setMax(24);
        seekBar.setProgress(Math.round(BrushPrefs.getInstance().size() / density));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Widths under 2 dp are raised to 2 and the bar is moved back to match; at density
                // 2, releasing at 1 gives progress 2 and a saved size of 4 px.
                int progress = Math.max(2, seekBar.getProgress());
                seekBar.setProgress(progress);
                BrushPrefs.getInstance().setSize(Math.round(progress * density)).save();
                if (drawingView != null) {
                    drawingView.getBrush().setWidth(progress * density);
                }
            }
        });

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPalette();
                // Each swatch's tag holds its colour int, so one listener serves every preset.
                int color = (int) v.getTag();
                BrushPrefs.getInstance().setColor(color).save();
                if (drawingView != null) {
                    drawingView.getBrush().setColor(color);
                }
            }
        };
        GridLayout gridLayout = paletteView.findViewById(R.id.presetColors);
        int[] colors = anchor.getResources().getIntArray(R.array.brush_preset);
        // Swatches are 56 dp squares whose 4 dp transparent border spaces them apart inside the
        // grid.
        final int size = Math.round(56 * density);
        final int strokeWidth = Math.round(4 * density);
        Context context = inflater.getContext();

        for (int color : colors) {
            RoundImageView roundView = new RoundImageView(context);
            ColorDrawable drawable = new ColorDrawable(color);
            roundView.setImageDrawable(drawable);
            roundView.setBorderWidth(strokeWidth);
            roundView.setBorderColor(Color.TRANSPARENT);

            roundView.setTag(color);
            roundView.setOnClickListener(listener);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
            gridLayout.addView(roundView, params);
        }
        int w = Math.round(320 * density);
        int h = Math.round(256 * density);
        BubblePopup popup = new BubblePopup(paletteView, w, h);
        popup.prepare();
        popup.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) : (WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        popup.setBackgroundResource(R.drawable.bg_palette);
        popup.setArrowPosition(BubblePopup.ArrowPosition.BOTTOM);

        // 调色板显示在锚点上方并水平居中
        int xOff = (anchor.getWidth() - w) / 2;
        // Moving up by the popup height plus the bubble arrow puts the arrow's tip at the anchor's
        // top edge; at density 2 with a 48 px anchor, xOff is (48 - 640) / 2 = -296.
        int yOff = -h - popup.getArrowHeight();
        popup.show(anchor, xOff, yOff);
        palettePopup = popup;
    }

    private void dismissPalette() {
        if (palettePopup != null) {
            palettePopup.dismiss();
            palettePopup = null;
        }
    }

    public void show(BubblePopup.InnerOuterOnDismissListener listener) {
        // Calling show() again while visible does nothing and keeps the first listener.
        if (showing) return;
        this.listener = listener;

        overlayView = LayoutInflater.from(context).inflate(R.layout.view_miracast_drawing, null);

        overlayView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        overlayView.findViewById(R.id.palette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPalette(v);
            }
        });

        overlayView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawingView != null) {
                    drawingView.clear();
                }
            }
        });

        drawingView = overlayView.findViewById(R.id.drawingView);
        // Mark mode is switched on for every new DrawingView inflated here.
        drawingView.setMarkMode(true);

        BaseBrush brush = drawingView.getBrush();
        // The stored size is already in pixels and is used directly as the brush width.
        brush.setWidth(BrushPrefs.getInstance().size());
        brush.setColor(BrushPrefs.getInstance().color());

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.addView(overlayView, layoutParams);
            // showing becomes true only when the window was really added, so hide() skips removal
            // if no WindowManager was available.
            showing = true;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Clears showing first, then closes the palette, removes the window and notifies the listener.
     * References are dropped last, so a later show() inflates a fresh view.
     */
    public void hide() {
        if (!showing) return;
        showing = false;
        dismissPalette();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.removeView(overlayView);
        }
        if (listener != null) {
            listener.onDismiss();
        }
        overlayView = null;
        drawingView = null;
        listener = null;
    }

}
