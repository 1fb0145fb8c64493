/*
 * Builds an empty grid card that takes no data: a card background, a centred 72 dp icon block and
 * two rounded grey bars below it, all made from resources and shapes at construction. It sizes
 * itself with the same short-side arithmetic and GridLayout params as ListItemView, so in a grid
 * it takes the same cell as a real card. Children stack in the FrameLayout in add order, each
 * placed by a top margin and centred horizontally.
 */
package com.tds.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import com.tds.achievement.R;
import com.tds.common.utils.UIUtils;

class ListPlaceHolderView extends FrameLayout {
    public ListPlaceHolderView(Context context) {
        super(context);
        initLayout(false);
    }

    public ListPlaceHolderView(Context context, boolean isVertical) {
        super(context);
        initLayout(isVertical);
    }

    /**
     * The context must be an Activity, because it is cast to read the window size.
     */
    private void initLayout(boolean isVertical) {
        int shortLength = UIUtils.getWindowShortLength((Activity) getContext());
        int totalMarginSize = UIUtils.dp2pxWithScale(UIManager.SCALE, 28);

        // Integer cell edge, for example (1080 - 84) / 3 = 332 px for a 1080 px short side, 84 px
        // of margin and SPAN_SIZE 3.
        int perLen = (shortLength - totalMarginSize) / UIManager.getInstance().SPAN_SIZE;

        GridLayout.LayoutParams gridLayoutParams;
        // Same API split as ListItemView: a fixed square below 23, and from 23 on weight 1 along
        // the axis chosen by isVertical.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isVertical) {
                gridLayoutParams = new GridLayout.LayoutParams(new LayoutParams(perLen, perLen));
                gridLayoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 0f);
            } else {
                gridLayoutParams = new GridLayout.LayoutParams(new LayoutParams(perLen, perLen));
                gridLayoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 0f);
            }
        } else {
            if (isVertical) {
                gridLayoutParams = new GridLayout.LayoutParams(new LayoutParams(perLen, 0));
                gridLayoutParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            } else {
                gridLayoutParams = new GridLayout.LayoutParams(new LayoutParams(0, perLen));
                gridLayoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
            }
        }

        setLayoutParams(gridLayoutParams);

        // Added first, so it fills the card behind every later child.
        View innerImage = new View(getContext());
        innerImage.setBackgroundResource(R.drawable.ic_achievement_card_placeholder_bg);
        innerImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(innerImage);

        View innerView = new View(getContext());
        int icLen = UIUtils.dp2pxWithScale(UIManager.SCALE, 72);
        LayoutParams layoutParams = new LayoutParams(icLen, icLen);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 21);
        innerView.setLayoutParams(layoutParams);
        innerView.setBackgroundResource(R.drawable.ic_achievement_card_placeholder_icon);
        addView(innerView);

        // First bar, 80 x 10 dp at 114 dp from the top, below the icon block that ends at 21 + 72
        // = 93 dp.
        View view1 = new View(getContext());
        layoutParams =
                new LayoutParams(UIUtils.dp2pxWithScale(UIManager.SCALE, 80), UIUtils.dp2pxWithScale(UIManager.SCALE, 10));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 114);
        view1.setLayoutParams(layoutParams);
        // Opaque light grey, with alpha FF, and 6 dp rounded corners.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xFFF2F2F2);
        gradientDrawable.setCornerRadius(UIUtils.dp2pxWithScale(UIManager.SCALE, 6));
        view1.setBackground(gradientDrawable);
        addView(view1);

        // Second, shorter bar, 62 dp wide at 133 dp, leaving a 9 dp gap after the first bar's
        // bottom at 114 + 10 = 124 dp.
        view1 = new View(getContext());
        layoutParams =
                new LayoutParams(UIUtils.dp2pxWithScale(UIManager.SCALE, 62), UIUtils.dp2pxWithScale(UIManager.SCALE, 10));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 133);
        view1.setLayoutParams(layoutParams);
        // A new drawable is made for this bar rather than reusing the one above, so each view has
        // its own background.
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xFFF2F2F2);
        gradientDrawable.setCornerRadius(UIUtils.dp2pxWithScale(UIManager.SCALE, 6));
        view1.setBackground(gradientDrawable);
        addView(view1);
    }
}
