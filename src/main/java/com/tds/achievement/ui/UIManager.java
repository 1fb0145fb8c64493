package com.tds.achievement.ui;

import android.app.Activity;

import com.tds.achievement.TapAchievementBean;
import com.tds.common.utils.UIUtils;

import java.util.List;

/**
 * Entry to the achievement views. SCALE (px per design dp) and SPAN_SIZE (cards across the short
 * side) are measured from the Activity's screen before any view is built: SCALE shrinks the
 * design on short sides below 360 dp, and each card gets at least 162 dp.
 */
public class UIManager {
    public static float SCALE = 1f;

    private static final UIManager INSTANCE = new UIManager();

    public int SPAN_SIZE = 2;

    public static UIManager getInstance() {
        return INSTANCE;
    }

    public void showListPage(Activity activity, List<TapAchievementBean> beans) {
        measure(activity);
        new ListPage(activity, beans).show();
    }

    public void showToast(Activity activity, TapAchievementBean bean) {
        measure(activity);
        PopToastManager.getInstance().show(activity, bean);
    }

    private void measure(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        int shortLength = UIUtils.getWindowShortLength(activity);
        SCALE = density * Math.min(1f, shortLength / density / 360f);
        SPAN_SIZE = Math.max(1, (int) ((shortLength / SCALE - 28) / 162));
    }
}
