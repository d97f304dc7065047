// Stand-in for XPopup's PartShadowPopupView: the popup that drops down from its anchor view (see BasePopupView);
// subclasses give the layout (getImplLayoutId), set it up in onCreate and may cap the height (getMaxHeight).
// The stand-in does not shade the screen below the popup.
package com.lxj.xpopup.impl;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class PartShadowPopupView extends BasePopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }
}
