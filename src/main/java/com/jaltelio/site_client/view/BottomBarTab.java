/*
 * Builds a bottom navigation tab in code: a centered icon-over-title stack plus an initially
 * hidden bubble, all in a FrameLayout. The position set through setTabPosition picks which pair of
 * icons setSelected swaps between. setSelected also switches the title between blue and gray.
 * setUnreadCount shows or hides the bubble, and getUnreadCount parses whatever text the bubble
 * holds.
 */
package com.jaltelio.site_client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jaltelio.site_client.R;

public class BottomBarTab extends FrameLayout {

    private Context mContext;
    private TextView mTvTitle;
    private TextView mTvUnreadCount;
    private ImageView mIcon;
    /**
     * Stays -1 until setTabPosition runs. For a position outside 0 to 2, setSelected leaves the
     * icon untouched while the title color still changes.
     */
    private int mTabPosition = -1;

    public BottomBarTab(Context context, @DrawableRes int icon, CharSequence title) {
        this(context, null, icon, title);
    }

    public BottomBarTab(Context context, AttributeSet attrs, @DrawableRes int icon, CharSequence title) {
        this(context, attrs, 0, icon, title);
    }

    /**
     * Both shorter constructors end here; through them the default style attribute is 0.
     */
    public BottomBarTab(@NonNull Context context, @Nullable AttributeSet attrs,
                        int defStyleAttr, int icon, CharSequence title) {
        super(context, attrs, defStyleAttr);
        init(context, icon, title);
    }

    private void init(Context context, @DrawableRes int icon, CharSequence title) {
        mContext = context;
        // Uses the theme's borderless selectable background as the tab's touch feedback; the
        // TypedArray is recycled right after it is read.
        TypedArray ta = context.obtainStyledAttributes(
                new int[]{R.attr.selectableItemBackgroundBorderless});
        setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();

        LinearLayout llTabContainer = new LinearLayout(context);
        llTabContainer.setOrientation(LinearLayout.VERTICAL);
        llTabContainer.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tabContainerLps = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tabContainerLps.gravity = Gravity.CENTER;
        llTabContainer.setLayoutParams(tabContainerLps);

        mIcon = new ImageView(context);
        // Converts 18dp to pixels for a square icon; the cast truncates, so 18dp at density 2.75
        // gives 49.5, stored as 49 px.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                getResources().getDisplayMetrics());
        LinearLayout.LayoutParams iconLps = new LinearLayout.LayoutParams(iconSize, iconSize);
        mIcon.setImageResource(icon);
        mIcon.setLayoutParams(iconLps);
        llTabContainer.addView(mIcon);

        mTvTitle = new TextView(context);
        mTvTitle.setText(title);
        LinearLayout.LayoutParams tvTitleLps = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvTitleLps.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        // setTextSize(float) takes scaled pixels, so the title is 10sp.
        mTvTitle.setTextSize(10);
        mTvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        mTvTitle.setLayoutParams(tvTitleLps);
        llTabContainer.addView(mTvTitle);

        // The stack is added before the bubble so the bubble is drawn on top of it.
        addView(llTabContainer);

        int width = dip2px(context, 8);

        mTvUnreadCount = new TextView(context);
        mTvUnreadCount.setBackgroundResource(R.drawable.bg_alarm_bubble);
        mTvUnreadCount.setMinWidth(width);
        mTvUnreadCount.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tvBubbleLps = new FrameLayout.LayoutParams(
                width, width);
        // FrameLayout centers the bubble and then offsets it by the margins, placing it 17dp right
        // of and 14dp above the tab's center.
        tvBubbleLps.gravity = Gravity.CENTER;
        tvBubbleLps.leftMargin = dip2px(context, 17);
        tvBubbleLps.bottomMargin = dip2px(context, 14);
        mTvUnreadCount.setLayoutParams(tvBubbleLps);
        // Hidden until setUnreadCount receives a positive count.
        mTvUnreadCount.setVisibility(View.GONE);
        addView(mTvUnreadCount); //这里要看下容器的位置
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        if(isSelected){
            switch (mTabPosition){
                case 0:
                    mIcon.setImageResource(R.mipmap.icon_home_a);
                    break;
                case 1:
                    mIcon.setImageResource(R.mipmap.icon_monitor_a);
                    break;
                case 2:
                    mIcon.setImageResource(R.mipmap.icon_setup_a);
                    break;
            }
            mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlue));
        }else{
            switch (mTabPosition){
                case 0:
                    mIcon.setImageResource(R.mipmap.icon_home);
                    break;
                case 1:
                    mIcon.setImageResource(R.mipmap.icon_monitor);
                    break;
                case 2:
                    mIcon.setImageResource(R.mipmap.icon_setup);
                    break;
            }
            mTvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorGray));
        }
    }

    /**
     * Only position 0 selects itself here. Other tabs keep the constructor's icon and black title
     * until setSelected is called.
     */
    public void setTabPosition(int tabPosition) {
        mTabPosition = tabPosition;
        if(mTabPosition==0){
            setSelected(true);
        }
    }

    public int getTabPosition() {
        return mTabPosition;
    }

    /**
     * 设置消息的数量
     * @param unreadCount
     */
    public void setUnreadCount(int unreadCount) {
        // Zero or a negative count hides the bubble and any positive count shows it; the count is
        // not written into its text.
        if (unreadCount <= 0) {
            mTvUnreadCount.setVisibility(View.GONE);
        } else {
            mTvUnreadCount.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 得到消息的数量
     * @return
     */
    public int getUnreadCount() {
        // Empty text gives 0 and "99+" gives 99; other text is parsed, so "7" gives 7, while "abc"
        // throws and the catch returns 0.
        try {
            return TextUtils.isEmpty(mTvUnreadCount.getText()) ?
                    0 : mTvUnreadCount.getText().toString().equals("99+") ?
                    99 : Integer.valueOf(mTvUnreadCount.getText().toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Truncates like the icon size does: 17dp at density 2.75 is 46.75, which becomes 46.
     */
    private int dip2px(Context context, float dipValue) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

}
