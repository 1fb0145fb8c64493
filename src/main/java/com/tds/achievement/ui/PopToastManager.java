/*
 * Shows achievement toasts one after another in a PopupWindow at the top of an activity. show
 * queues the bean and, when nothing is on screen, sizes and starts the PopView. PopView then calls
 * onAnimEnd and onDismiss, which feed queued beans into the same view until the queue is empty and
 * the window is released. The queue, view and window are shared state of the single instance.
 */
package com.tds.achievement.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tds.achievement.R;
import com.tds.achievement.TapAchievementBean;
import com.tds.common.utils.UIUtils;

import java.util.LinkedList;

class PopToastManager implements PopView.PopViewAnimCallback {

    private static PopToastManager instance;

    /**
     * First in, first out: add appends and pop takes the head, so beans show in arrival order.
     */
    private LinkedList<TapAchievementBean> achievementQueue = new LinkedList<>();

    private PopView popView;

    private PopupWindow popupWindow;

    public PopToastManager() {

    }

    public static PopToastManager getInstance() {
        if (instance == null) {
            synchronized (PopToastManager.class) {
                if (instance == null) {
                    instance = new PopToastManager();
                }
            }
        }

        return instance;
    }

    public void show(Activity activity, TapAchievementBean bean) {
        achievementQueue.add(bean);

        // Toast width is at least 180 dp, widened to the measured title text plus 45 dp. For
        // example, 500 px of text plus 135 px (45 dp at 3 px per dp) gives 635 px, which beats 540
        // px.
        int w = UIUtils.dp2pxWithScale(UIManager.SCALE, 180);
        //根据文字长度计算弹窗的宽度
        TextView textView = new TextView(activity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIUtils.dp2pxWithScale(UIManager.SCALE, 12));
        textView.setText(UIUtils.getLocalizedString(activity, R.string.tds_achievement_string_pop_title));

        int textWidth = (int) (textView.getPaint().measureText(UIUtils.getLocalizedString(activity, R.string.tds_achievement_string_pop_title)));

        int withTextW = textWidth + UIUtils.dp2pxWithScale(UIManager.SCALE, 45);
        if (w < withTextW) {
            w = withTextW;
        }

        View contentView = activity.getWindow().getDecorView();

        // The view and window are built with this activity and width, and kept until the toast is
        // done.
        if (popView == null) {
            popView = new PopView(activity, w);
            popView.setCallback(this);
        }

        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(UIUtils.dp2pxWithScale(UIManager.SCALE, 40));
            popupWindow.setContentView(popView);
        }

        // Width changes only while the window is hidden; a bean added while a toast is showing
        // keeps the current width.
        if (!popupWindow.isShowing()) {
            popupWindow.setWidth(w);
            if (w != popView.getSize()) {
                popView.resetWidth(w);
            }
        }

        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(contentView,
                    Gravity.TOP, 0, UIUtils.dp2pxWithScale(UIManager.SCALE, 24));
            popView.start();
        }
    }

    public void dismiss() {
        if (popupWindow == null) return;
        popupWindow.dismiss();
        // Dropped, so the singleton keeps no view of a finished activity and the next toast builds
        // them with its own activity.
        popupWindow = null;
        popView = null;
    }

    @Override
    public void onAnimEnd() {
        // Each finished animation shows the next queued bean in the same window, or dismisses the
        // view when none is left.
        if (achievementQueue.size() > 0) {
            popView.showNext(achievementQueue.pop());
        } else {
            popView.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // Beans queued while the view was closing restart it; otherwise the window and view are
        // released.
        if (achievementQueue.size() > 0) {
            popView.start();
        } else {
            dismiss();
        }
    }

}
