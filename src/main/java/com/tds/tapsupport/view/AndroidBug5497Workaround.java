package com.tds.tapsupport.view;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps adjustResize working in a full-screen window: when the keyboard opens, the content's
 * height shrinks to the visible part of the window; when it closes, the content fills it again.
 */
class AndroidBug5497Workaround {
    private final FrameLayout content;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(FrameLayout content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    static void assistActivity(FrameLayout content) {
        new AndroidBug5497Workaround(content);
    }

    private void resize() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        if (usableHeight == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeight;
        int fullHeight = content.getRootView().getHeight();
        // A loss of more than a quarter of the window is taken as the keyboard.
        boolean keyboardShown = fullHeight - usableHeight > fullHeight / 4;
        content.getLayoutParams().height = keyboardShown ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        content.requestLayout();
    }
}
