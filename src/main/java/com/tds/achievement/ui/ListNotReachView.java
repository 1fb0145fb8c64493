/*
 * Builds the locked-section divider row entirely in its constructor; nothing is set on it
 * afterwards. The one-argument constructor gives the non-landscape layout.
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

import com.tds.achievement.R;
import com.tds.common.utils.UIUtils;

/**
 * Divider row: a lock icon followed by the localized locked label. In landscape the pair is
 * stacked, and the text is narrowed to about one character wide.
 */
class ListNotReachView extends LinearLayout {

    public ListNotReachView(Context context) {
        super(context);
        initLayout(false);
    }

    public ListNotReachView(Context context, boolean isLandscape) {
        super(context);
        initLayout(isLandscape);
    }

    private void initLayout(boolean isLandscape) {
        // Only the layout params from this branch last. Orientation is set again below, ending
        // VERTICAL in landscape and HORIZONTAL otherwise.
        if (isLandscape) {
            // Landscape gives wrap width and fill height, a vertical strip; otherwise it is fill
            // width and wrap height, a horizontal band.
            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            setOrientation(LinearLayout.HORIZONTAL);
        } else {
            setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.VERTICAL);
        }

        ImageView imageView = new ImageView(getContext());
        setGravity(Gravity.CENTER);

        // The icon is a fixed 12 dp square and the label is 10 dp text, so both scale with
        // UIManager.SCALE.
        int imageSize = UIUtils.dp2pxWithScale(UIManager.SCALE, 12);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
        imageView.setImageResource(R.drawable.ic_achievement_not_reach);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        VerticalTextView textView = new VerticalTextView(getContext(), isLandscape);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIUtils.dp2pxWithScale(UIManager.SCALE, 10));
        textView.setCustomText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_locked));
        // The 2 dp gap sits on the side facing the icon: above the text when stacked in landscape,
        // and to the left of it when they sit side by side.
        if (isLandscape) {
            layoutParams.setMargins(0, UIUtils.dp2pxWithScale(UIManager.SCALE, 2), 0, 0);
            textView.setEms(1);
        } else {
            layoutParams.setMargins(UIUtils.dp2pxWithScale(UIManager.SCALE, 2), 0, 0, 0);
        }

        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        if (isLandscape) {
            setOrientation(LinearLayout.VERTICAL);
            // Landscape pads 21 dp on the left and 9 dp on the right across the strip; the other
            // layout uses the same 21 and 9 dp split on the top and bottom instead.
            setPadding(UIUtils.dp2pxWithScale(UIManager.SCALE, 21), 0, UIUtils.dp2pxWithScale(UIManager.SCALE, 9), 0);
            textView.setEms(1);
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
            setPadding(0, UIUtils.dp2pxWithScale(UIManager.SCALE, 21), 0, UIUtils.dp2pxWithScale(UIManager.SCALE, 9));
        }

        // The icon is added first, so it sits above the text in landscape and to its left
        // otherwise.
        addView(imageView);
        addView(textView);
    }

}
