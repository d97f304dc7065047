// Stand-in for XPopup's popup settings, as XPopup.Builder sets them.
package com.lxj.xpopup.core;

import android.view.View;

public class PopupInfo {
    /** The view the popup is shown just below; null shows it in the middle of the window. */
    public View atView;
    public boolean autoOpenSoftInput;
    /** Kept only: the stand-in draws no status bar shadow. */
    public boolean hasStatusBarShadow;
}
