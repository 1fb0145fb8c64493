/*
 * Builds the list header: an icon beside a large reached count and a smaller "/total", plus an
 * unlocked marker row. initLayout builds the views once, and the landscape flag turns every axis.
 * In landscape the header lies horizontally, with the icon above the numbers and a vertical marker
 * to the right. In portrait it stacks vertically, with the icon to the left of the numbers and the
 * marker below. updateText is called on each bind to refresh the numbers and show or hide the
 * marker.
 */
package com.tds.achievement.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.achievement.R;
import com.tds.common.utils.UIUtils;

class ListHeadView extends LinearLayout {

    TextView reachNumberTextView;
    TextView allNumberTextView;
    /**
     * Holds the reach image and the unlocked label; apart from the two numbers, its visibility is
     * the only thing updateText changes.
     */
    LinearLayout reachedContainer;

    /**
     * The single-argument form builds the portrait layout.
     */
    public ListHeadView(Context context) {
        super(context);
        initLayout(false);
    }

    public ListHeadView(Context context, boolean isLandscape) {
        super(context);
        initLayout(isLandscape);
    }

    private void initLayout(boolean isLandscape) {
        Context context = getContext();
        if (isLandscape) {
            // The landscape header fills the parent's height and wraps its width; the portrait
            // header fills the width and wraps its height.
            ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(layoutParam);
            this.setOrientation(HORIZONTAL);
        } else {
            ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(layoutParam);
            this.setOrientation(VERTICAL);
        }
        this.setGravity(Gravity.CENTER);
        LinearLayout topContainer = new LinearLayout(context);
        topContainer.setGravity(Gravity.CENTER);
        if (isLandscape) {
            topContainer.setOrientation(VERTICAL);
        } else {
            topContainer.setOrientation(LinearLayout.HORIZONTAL);
        }
        ImageView iconImage = new ImageView(context);
        int iconWH = UIUtils.dp2pxWithScale(UIManager.SCALE, 48);
        iconImage.setLayoutParams(new ViewGroup.LayoutParams(iconWH, iconWH));
        iconImage.setImageResource(R.drawable.ic_achievement_landing_icon);
        LinearLayout numLayout = new LinearLayout(context);
        numLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Bottom gravity lines up the bottom edges of the 30 dp count and the 14 dp total, so the
        // small total sits low beside the large number.
        numLayout.setGravity(Gravity.BOTTOM);
        reachNumberTextView = new TextView(context);
        reachNumberTextView.setTextColor(Color.BLACK);
        reachNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.dp2pxWithScale(UIManager.SCALE, 30));
        reachNumberTextView.setSingleLine();
        allNumberTextView = new TextView(context);
        allNumberTextView.setTextColor(Color.BLACK);
        allNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.dp2pxWithScale(UIManager.SCALE, 14));
        allNumberTextView.setSingleLine();
        numLayout.addView(reachNumberTextView);
        numLayout.addView(allNumberTextView);
        topContainer.addView(iconImage);
        topContainer.addView(numLayout);

        reachedContainer = new LinearLayout(context);
        reachedContainer.setGravity(Gravity.CENTER);
        if (isLandscape) {
            reachedContainer.setOrientation(VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // In landscape the marker sits 50 dp to the right of the counts, with 8 dp after it;
            // in portrait it sits 30 dp below them, with 8 dp underneath.
            layoutParams.setMargins(UIUtils.dp2pxWithScale(UIManager.SCALE, 50), 0, UIUtils.dp2pxWithScale(UIManager.SCALE, 8), 0);
            reachedContainer.setLayoutParams(layoutParams);
        } else {
            reachedContainer.setOrientation(HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, UIUtils.dp2pxWithScale(UIManager.SCALE, 30), 0, UIUtils.dp2pxWithScale(UIManager.SCALE, 8));
            reachedContainer.setLayoutParams(layoutParams);
        }
        ImageView reachImage = new ImageView(context);
        int subWH = UIUtils.dp2pxWithScale(UIManager.SCALE, 12);
        reachImage.setImageResource(R.drawable.ic_achievement_reach);
        reachImage.setLayoutParams(new ViewGroup.LayoutParams(subWH, subWH));
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        VerticalTextView verticalTextView = new VerticalTextView(context, isLandscape);
        verticalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.dp2pxWithScale(UIManager.SCALE, 10));
        verticalTextView.setCustomText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_unlocked));
        // In landscape the label goes below the reach image with a 2 dp gap and is set to one em
        // wide; in portrait it sits 2 dp to the right of the image.
        if (isLandscape) {
            cParams.setMargins(0, UIUtils.dp2pxWithScale(UIManager.SCALE, 2), 0, 0);
            verticalTextView.setEms(1);
        } else {
            cParams.setMargins(UIUtils.dp2pxWithScale(UIManager.SCALE, 2), 0, 0, 0);
        }
        verticalTextView.setLayoutParams(cParams);
        verticalTextView.setTextColor(Color.BLACK);
        verticalTextView.setTypeface(Typeface.DEFAULT_BOLD);
        reachedContainer.addView(reachImage);
        reachedContainer.addView(verticalTextView);

        this.addView(topContainer);
        this.addView(reachedContainer);
    }

    /**
     * Count and total are written as plain numbers, so 3 and 10 give "3" and "/10". With no
     * reached record, the marker row is removed from the layout with GONE.
     */
    public void updateText(int reachNum, int allNum, boolean hasReachedRecord) {
        reachNumberTextView.setText(String.valueOf(reachNum));
        allNumberTextView.setText("/" + allNum);
        if (hasReachedRecord) {
            reachedContainer.setVisibility(VISIBLE);
        } else {
            reachedContainer.setVisibility(GONE);
        }

    }


}
