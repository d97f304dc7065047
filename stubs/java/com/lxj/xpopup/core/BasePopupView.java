// Stand-in for XPopup's BasePopupView: a view that, on show(), inflates getImplLayoutId() into itself and calls
// onCreate() (first show only), then shows itself in an android.widget.PopupWindow just below the anchor view
// (full width, wrap-content height, no taller than getMaxHeight() when that is above 0). isShown() is true
// only while that popup is showing; dismiss() or a touch outside closes it.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class BasePopupView extends FrameLayout {
    /** Set by XPopup.Builder.asCustom. */
    public PopupInfo popupInfo = new PopupInfo();
    private boolean created;
    private PopupWindow window;

    public BasePopupView(Context context) {
        super(context);
    }

    /** The layout shown in the popup; 0 for none. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Called once, on the first show(), after the layout was inflated. */
    protected void onCreate() {
    }

    /** Height limit in pixels; 0 for none. */
    protected int getMaxHeight() {
        return 0;
    }

    public BasePopupView show() {
        if (isShown()) return this;
        if (!created) {
            created = true;
            int layoutId = getImplLayoutId();
            if (layoutId != 0) LayoutInflater.from(getContext()).inflate(layoutId, this, true);
            onCreate();
        }
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);

        final PopupWindow popup = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(popupInfo.autoOpenSoftInput
                ? PopupWindow.INPUT_METHOD_NEEDED : PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (window == popup) window = null;
            }
        });
        View anchor = popupInfo.atView;
        if (anchor != null) {
            window = popup;
            popup.showAsDropDown(anchor);
        } else {
            Activity activity = activityOf(getContext());
            if (activity == null) return this; // no window to show in
            window = popup;
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        return this;
    }

    public void dismiss() {
        if (window != null) window.dismiss();
    }

    @Override
    public boolean isShown() {
        return window != null && window.isShowing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = getMaxHeight();
        if (max > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            if (mode == MeasureSpec.UNSPECIFIED || size > max) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(max,
                        mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
