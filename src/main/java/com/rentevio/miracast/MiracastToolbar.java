/*
 * Shows a draggable floating toolbar as a system overlay with two buttons. attach() adds the
 * toolbar window and creates the DrawingOverlay, and detach() removes both. The brush button opens
 * the drawing overlay and hides both buttons until the overlay's dismiss callback shows them
 * again. The miracast button stops MiracastService. Drags from the FloatFrameLayout child move the
 * window by updating the shared layout params.
 */
package com.rentevio.miracast;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.common.widget.BubblePopup;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.njodin.teacher.R;

final class MiracastToolbar implements View.OnClickListener, FloatFrameLayout.OnUpdateViewPositionListener {
    private final WindowManager.LayoutParams layoutParams;
    private final View root;
    private final View brushButton;
    private final ImageView miracastButton;
    private DrawingOverlay drawingOverlay;
    private boolean attached;

    MiracastToolbar(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        final WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        this.layoutParams = layout;
        layout.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) : (WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        layout.format = PixelFormat.RGBA_8888;
        layout.alpha = 1.0f;
        layout.gravity = Gravity.START | Gravity.TOP;
        // Starts near the bottom centre of a landscape screen: at 1920x1080 and density 2, x = 960
        // - 112 = 848 and y = 1080 - 112 = 968, using the longer side for x and the shorter for y.
        layout.x = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2 - Math.round(displayMetrics.density * 56);
        layout.y = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - Math.round(displayMetrics.density * 56);
        layout.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layout.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        this.root = LayoutInflater.from(context).inflate(R.layout.view_miracast_tools, null);

        this.miracastButton = root.findViewById(R.id.miracast);
        miracastButton.setOnClickListener(this);
        // The miracast button is shown as activated from creation.
        miracastButton.setActivated(true);

        this.brushButton = root.findViewById(R.id.brush);
        brushButton.setOnClickListener(this);
        View floatingView = root.findViewById(R.id.floatingView);
        if (floatingView != null && floatingView instanceof FloatFrameLayout) {
            ((FloatFrameLayout) floatingView).setOnUpdateViewPositionListener(this);
        }
    }

    /**
     * Reads drawingOverlay, which exists only between attach() and detach().
     */
    private void updateButtons() {
        if (root == null) return;
        if (drawingOverlay.isShowing()) {
            miracastButton.setVisibility(View.INVISIBLE);
            brushButton.setVisibility(View.INVISIBLE);
        } else {
            miracastButton.setVisibility(View.VISIBLE);
            brushButton.setVisibility(View.VISIBLE);
        }
    }

    void attach() {
        if (attached) return;
        Context context = root.getContext();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.addView(root, layoutParams);
        }
        // Marked attached even when no WindowManager was returned, so a repeated attach() is
        // ignored.
        attached = true;

        drawingOverlay = new DrawingOverlay(context);
    }

    @Override
    public void onUpdateViewPosition(View v, int x, int y) {
        // 保存拖拽后的位置
        layoutParams.x = x;
        layoutParams.y = y;

        // 更新悬浮球控件位置
        WindowManager windowManager = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.updateViewLayout(root, layoutParams);
        }
    }

    void detach() {
        if (!attached) return;
        WindowManager windowManager = (WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.removeView(root);
        }
        attached = false;

        // hide() runs its dismiss callback, which calls updateButtons() and reads drawingOverlay,
        // so the field is cleared only after hide() returns.
        drawingOverlay.hide();
        drawingOverlay = null;
    }

    @Override
    public void onClick(View v) {
        if (v == brushButton) {
            drawingOverlay.show(new BubblePopup.InnerOuterOnDismissListener() {
                @Override
                public void onDismiss() {
                    updateButtons();
                }
            });
            // Called right after show() so both buttons disappear while the drawing layer is up.
            updateButtons();
        } else if (v == miracastButton) {
            final Context context = v.getContext();
            Intent intent = new Intent(context, MiracastService.class);
            context.stopService(intent);
        }
    }
}
