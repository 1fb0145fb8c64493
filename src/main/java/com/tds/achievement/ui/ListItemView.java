/*
 * Builds one achievement card sized as a GridLayout cell and fills it from a TapAchievementBean.
 * Each constructor calls initLayout once. initLayout derives the cell size from the window's short
 * side, the UIManager scale and SPAN_SIZE. It then stacks an ItemIconView, a bold single-line
 * title and a grey subtitle in a vertical LinearLayout over the card background. setSourceBean is
 * called afterwards to put text and icon data into those views, so it relies on initLayout having
 * run first.
 */
package com.tds.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.achievement.R;
import com.tds.achievement.TapAchievementBean;
import com.tds.common.utils.UIUtils;

class ListItemView extends FrameLayout {

    /**
     * Created in initLayout; setSourceBean writes into these three views.
     */
    ItemIconView iconView;
    TextView titleText;
    TextView descText;

    public ListItemView(Context context) {
        super(context);
        initLayout(false);
    }

    public ListItemView(Context context, boolean isVertical) {
        super(context);
        initLayout(isVertical);
    }

    /**
     * Runs only from the constructors. The context must be an Activity, because it is cast to read
     * the window size; any other context throws ClassCastException.
     */
    private void initLayout(boolean isVertical) {
        removeAllViews();

        // 接下来计算高宽
        int shortLength = UIUtils.getWindowShortLength((Activity) getContext());
        int totalMarginSize = UIUtils.dp2pxWithScale(UIManager.SCALE, 28);
        int twoLineMinLen = UIUtils.dp2pxWithScale(UIManager.SCALE, 155);

        // Cell edge in pixels is the short side less 28 dp of total margin, split across SPAN_SIZE
        // cells, and integer division drops the remainder. For example, a 1080 px short side with
        // 84 px of margin and SPAN_SIZE 3 gives 996 / 3 = 332.
        int perLen = (shortLength - totalMarginSize) / UIManager.getInstance().SPAN_SIZE;

        GridLayout.LayoutParams gridLayoutParams;
        // Below API 23 the cell is a fixed perLen square with weight 0. From 23 on, the weighted
        // axis gets size 0 and weight 1, so the cells share the grid evenly and only the other
        // axis stays perLen. With isVertical the rows (height) are weighted; otherwise the columns
        // (width) are.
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

        // The card carries GridLayout params, which a GridLayout parent reads as the card's cell
        // size and weight.
        setLayoutParams(gridLayoutParams);

        LinearLayout innerLayout = new LinearLayout(getContext());
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        innerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        innerLayout.setBackgroundResource(R.drawable.ic_achievement_card_bg);

        LinearLayout topLayout = new LinearLayout(getContext());
        // Fixed 108 dp band at the top of the card for the icon, inset 6 dp on each side and 3 dp
        // from the top, with the icon centred horizontally.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dp2pxWithScale(UIManager.SCALE, 108));
        int innerMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 6);
        topLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutParams.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 3);
        layoutParams.leftMargin = innerMargin;
        layoutParams.rightMargin = innerMargin;

        iconView = new ItemIconView(getContext());
        topLayout.setLayoutParams(layoutParams);
        topLayout.addView(iconView);


        // Title is bold black 12 dp text on one line, cut with an ellipsis at the end, wrapping
        // its width and centred with 12 dp side margins.
        titleText = new TextView(getContext());
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIUtils.dp2pxWithScale(UIManager.SCALE, 12));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.leftMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 12);
        layoutParams1.rightMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 12);
        layoutParams1.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 2);
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        titleText.setLayoutParams(layoutParams1);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // The subtitle spans the card width minus 12 dp on each side and centres its text inside,
        // so the text stays centred when it wraps to a second line.
        descText = new TextView(getContext());
        descText.setTextColor(Color.parseColor("#999999"));
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIUtils.dp2pxWithScale(UIManager.SCALE, 10));

        layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams1.leftMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 12);
        layoutParams1.rightMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 12);
        layoutParams1.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 4);
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        descText.setLayoutParams(layoutParams1);
        descText.setGravity(Gravity.CENTER);

        // twoLineMinLen is a 155 dp threshold in the same pixel units as perLen. For example,
        // perLen 332 px against 155 dp at 3 px per dp (465 px) gives one line.
        descText.setMaxLines(2);
        if (perLen < twoLineMinLen) {
            // perLen 小于 twoLineMinLen 就显示不下第二行了， 直接只显示 1 行
            descText.setMaxLines(1);
        }
        descText.setEllipsize(TextUtils.TruncateAt.END);

        // Add order fixes the vertical stacking: icon band, then title, then subtitle.
        innerLayout.addView(topLayout);
        innerLayout.addView(titleText);
        innerLayout.addView(descText);

        addView(innerLayout);
    }

    /**
     * A null bean is ignored, so the card keeps whatever it showed before. A bean that is neither
     * fully reached nor visible gets the localized hidden title and subtitle instead of its own
     * text. The icon view receives the bean in every non-null case.
     */
    public void setSourceBean(TapAchievementBean bean) {
        if (bean != null) {
            if (bean.isFullReached() || bean.isVisible()) {
                titleText.setText(bean.getTitle());
                descText.setText(bean.getSubTitle());
            } else {
                titleText.setText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_invisible_title));
                descText.setText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_invisible_subtitle));
            }
            iconView.setData(bean);
        }
    }


}
