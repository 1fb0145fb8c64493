/*
 * Fills a GridLayout with one ListItemView per achievement, pads the last row or column with
 * placeholder views so the grid is full, and opens a DetailDialog when an item is tapped. setData
 * can be called again, because it clears the old children first. All click listeners share the
 * dialog field, so at most one detail dialog opened here is showing at a time.
 */
package com.tds.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.tds.achievement.TapAchievementBean;
import com.tds.common.utils.NavigationBarUtil;
import com.tds.common.utils.UIUtils;

import java.util.List;

public class ListItemGroupView extends GridLayout {

    /**
     * Holds the most recently created dialog. Listeners check it to avoid opening a second one on
     * top.
     */
    private DetailDialog dialog;

    public ListItemGroupView(Context context) {
        super(context);
    }

    public ListItemGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListItemGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListItemGroupView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setData(List<TapAchievementBean> data, boolean isVertical,
            final Pair<String, String> status) {
        removeAllViews();
        // Vertical mode fixes SPAN_SIZE rows and grows by columns. Horizontal mode fixes SPAN_SIZE
        // columns and grows by rows.
        if (isVertical) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setOrientation(LinearLayout.VERTICAL);
            setRowCount(UIManager.getInstance().SPAN_SIZE);
        } else {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.HORIZONTAL);
            setColumnCount(UIManager.getInstance().SPAN_SIZE);
        }

        int defaultPadding = UIUtils.dp2pxWithScale(UIManager.SCALE, 4);
        setPadding(defaultPadding, UIUtils.dp2pxWithScale(UIManager.SCALE, 8), defaultPadding, 0);
        for (final TapAchievementBean bean : data) {
            ListItemView itemView = new ListItemView(getContext(), isVertical);
            itemView.setSourceBean(bean);
            addView(itemView);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    // getContext is cast to Activity, so this view must be inflated with an
                    // Activity context or the cast throws. status is passed through unchanged.
                    dialog = new DetailDialog((Activity) getContext(), bean, status);
                    // The window is made not focusable before show and cleared only after the
                    // navigation bar is hidden, so showing the dialog and hiding the bar both
                    // happen while the window cannot take focus.
                    NavigationBarUtil.setNotFocusable(dialog.getWindow());
                    dialog.show();
                    NavigationBarUtil.hideNavigationBar(dialog.getWindow());
                    NavigationBarUtil.clearNotFocusable(dialog.getWindow());
                }
            });
        }

        // Example: SPAN_SIZE 4 with 10 items gives 10 % 4 = 2, then 4 - 2 = 2 placeholders, for 12
        // cells. With 8 items the remainder is 0 and no placeholder is added.
        int placeholderCount = data.size() % UIManager.getInstance().SPAN_SIZE;
        placeholderCount = placeholderCount == 0 ? 0 : UIManager.getInstance().SPAN_SIZE - placeholderCount;

        for (int i = 0; i < placeholderCount; i++) {
            ListPlaceHolderView placeHolderView = new ListPlaceHolderView(getContext(), isVertical);
            addView(placeHolderView);
        }

        // A light grey rounded background with a corner radius of 10dp, scaled like the padding.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFF2F2F2);
        drawable.setCornerRadius(UIUtils.dp2pxWithScale(UIManager.SCALE, 10));
        setBackground(drawable);
    }
}
