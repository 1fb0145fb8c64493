/*
 * Builds and fills one achievement tile: an icon with stacked overlay images, a rarity banner and
 * label at the bottom, a crown, and a percentage bubble. The constructor fixes the tile size
 * through isDetail, and initLayout creates every child once. setData then only switches
 * visibilities, images, text and the cover height from a TapAchievementBean, so it can be called
 * again on the same view. Rarity drawing goes through setLevelInfo, which also shrinks the label
 * text size, and that smaller size persists across calls. All sizes are converted with
 * UIUtils.dp2pxWithScale and UIManager.SCALE.
 */
package com.tds.achievement.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tds.achievement.R;
import com.tds.achievement.TapAchievementBean;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.image.TdsImage;

class ItemIconView extends FrameLayout {

    ImageView levelImage;
    ImageView iconImage;
    ImageView iconHighlightCoverImage;
    ImageView iconHexagonCoverImage;
    View progressCoverImage;
    ImageView progressImage;
    ImageView crownImage;
    ImageView leftRarityImage;
    TextView levelText;
    ImageView rightRarityImage;
    TextView progressText;
    ImageView ultraRareBgImage;

    /**
     * Chooses the larger detail sizes (a 178x136 dp tile with a 100 dp icon) instead of 150x108 dp
     * with a 72 dp icon; it is read only while initLayout builds the children.
     */
    boolean isDetail = false;

    public ItemIconView(Context context) {
        super(context);
        initLayout();
    }

    public ItemIconView(Context context, boolean isDetail) {
        super(context);
        // Must be set before initLayout, because every size and the leaves drawable are chosen
        // from it there.
        this.isDetail = isDetail;
        initLayout();
    }


    private void initLayout() {
        // Clears any existing children so a repeated build replaces the views instead of stacking
        // a second set.
        this.removeAllViews();
        int bgH = UIUtils.dp2pxWithScale(UIManager.SCALE, 108);
        int bgHDetail = UIUtils.dp2pxWithScale(UIManager.SCALE, 136);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UIUtils.dp2pxWithScale(UIManager.SCALE, isDetail ? 178 : 150), isDetail ? bgHDetail : bgH);
        setLayoutParams(lp);


        iconImage = new ImageView(getContext());
        int imgWH = UIUtils.dp2pxWithScale(UIManager.SCALE, isDetail ? 100 : 72);
        FrameLayout.LayoutParams iconLP = new FrameLayout.LayoutParams(imgWH, imgWH);
        // The 21 dp top margin is repeated for the progress cover so that the cover's top edge
        // lines up with the icon's.
        iconLP.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 21);
        iconLP.gravity = Gravity.CENTER_HORIZONTAL;
        iconImage.setLayoutParams(iconLP);
        iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        iconHighlightCoverImage = new ImageView(getContext());
        // The icon and both covers share one LayoutParams object, so the overlays take exactly the
        // icon's size and position; a change to iconLP moves all three.
        iconHighlightCoverImage.setLayoutParams(iconLP);
        iconHighlightCoverImage.setImageResource(R.drawable.ic_achievement_icon_highlight_cover);

        iconHexagonCoverImage = new ImageView(getContext());
        iconHexagonCoverImage.setLayoutParams(iconLP);
        iconHexagonCoverImage.setImageResource(R.drawable.ic_achievement_icon_hexagon_cover);

        crownImage = new ImageView(getContext());
        crownImage.setImageResource(R.drawable.ic_achievement_full_crown);
        FrameLayout.LayoutParams crownLP = new FrameLayout.LayoutParams(UIUtils.dp2pxWithScale(UIManager.SCALE, 14), UIUtils.dp2pxWithScale(UIManager.SCALE, 14));
        crownLP.gravity = Gravity.TOP | Gravity.END;
        crownLP.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 13);
        crownLP.rightMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 47);
        crownImage.setLayoutParams(crownLP);


        progressCoverImage = new View(getContext());
        // Starts at zero height, so the cover shows nothing until setData computes its height.
        FrameLayout.LayoutParams coverIP = new FrameLayout.LayoutParams(imgWH, 0);
        coverIP.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 21);
        coverIP.gravity = Gravity.CENTER_HORIZONTAL;
        progressCoverImage.setLayoutParams(coverIP);
        progressCoverImage.setBackground(getProgressCoverDrawable());

        progressImage = new ImageView(getContext());
        int pimgWH = UIUtils.dp2pxWithScale(UIManager.SCALE, 34);
        // The bubble image and its percentage text share these params, so the text is centred over
        // the bubble in the top-right corner; both stay hidden until setData decides otherwise.
        FrameLayout.LayoutParams progressLP = new FrameLayout.LayoutParams(pimgWH, pimgWH);
        progressLP.gravity = Gravity.TOP | Gravity.END;
        progressLP.topMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 9);
        progressImage.setLayoutParams(progressLP);
        progressImage.setImageResource(R.drawable.ic_achievement_progress_bubble);
        progressImage.setVisibility(View.GONE);
        progressText = new TextView(getContext());
        progressText.setLayoutParams(progressLP);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.dp2pxWithScale(UIManager.SCALE, 12));
        progressText.setGravity(Gravity.CENTER);
        progressText.setIncludeFontPadding(false);
        progressText.setVisibility(View.GONE);

        ultraRareBgImage = new ImageView(getContext());
        // The leaves image is as wide as the tile is tall (108 or 136 dp). It stays hidden except
        // for level 4 in setLevelInfo.
        FrameLayout.LayoutParams ultraLP = new FrameLayout.LayoutParams(isDetail ? bgHDetail : bgH, UIUtils.dp2pxWithScale(UIManager.SCALE, 45));
        ultraLP.gravity = Gravity.CENTER | Gravity.BOTTOM;
        ultraLP.bottomMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, isDetail ? 17 : 13);
        ultraRareBgImage.setLayoutParams(ultraLP);
        ultraRareBgImage.setImageResource(isDetail ? R.drawable.ic_achievement_leaves_detail : R.drawable.ic_achievement_leaves);
        ultraRareBgImage.setVisibility(View.GONE);


        levelImage = new ImageView(getContext());
        levelImage.setScaleType(ImageView.ScaleType.FIT_XY);
        int imgHL = UIUtils.dp2pxWithScale(UIManager.SCALE, 30);
        FrameLayout.LayoutParams levelLP = new FrameLayout.LayoutParams(bgH, imgHL);
        levelLP.gravity = Gravity.CENTER | Gravity.BOTTOM;
        if (isDetail) {
            levelLP.bottomMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, 3);
        }
        levelImage.setLayoutParams(levelLP);

        // Horizontal row of left rarity image, label and right rarity image, centred just above
        // the bottom edge.
        LinearLayout lyDetal = new LinearLayout(getContext());
        FrameLayout.LayoutParams detailLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, UIUtils.dp2pxWithScale(UIManager.SCALE, 20));
        detailLp.gravity = Gravity.CENTER | Gravity.BOTTOM;
        detailLp.bottomMargin = UIUtils.dp2pxWithScale(UIManager.SCALE, isDetail ? 10 : 7);
        lyDetal.setLayoutParams(detailLp);
        lyDetal.setGravity(Gravity.CENTER);
        leftRarityImage = new ImageView(getContext());
        int limgWH = UIUtils.dp2pxWithScale(UIManager.SCALE, 18);
        FrameLayout.LayoutParams leftRarityImageLP = new FrameLayout.LayoutParams(limgWH, limgWH);
        leftRarityImage.setLayoutParams(leftRarityImageLP);
        leftRarityImage.setScaleType(ImageView.ScaleType.FIT_XY);
        rightRarityImage = new ImageView(getContext());
        rightRarityImage.setLayoutParams(leftRarityImageLP);
        rightRarityImage.setScaleType(ImageView.ScaleType.FIT_XY);
        levelText = new TextView(getContext());
        levelText.setTextColor(Color.WHITE);
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtils.dp2pxWithScale(UIManager.SCALE, 10));
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            levelText.setLetterSpacing(-0.1f);
        }
        int pel = UIUtils.dp2pxWithScale(UIManager.SCALE, 2);
        levelText.setPadding(pel, 0, pel, 0);
        lyDetal.addView(leftRarityImage);
        lyDetal.addView(levelText);
        lyDetal.addView(rightRarityImage);

        // Add order is draw order in a FrameLayout: the bubble comes first, then the icon, its
        // highlight and shape covers, the progress cover, crown, leaves and banner, with the label
        // row on top.
        addView(progressImage);
        addView(progressText);
        addView(iconImage);
        addView(iconHighlightCoverImage);
        addView(iconHexagonCoverImage);
        addView(progressCoverImage);
        addView(crownImage);
        addView(ultraRareBgImage);
        addView(levelImage);
        addView(lyDetal);
    }


    /**
     * Plain white fill with alpha 0xB3 (about 70 percent opaque), laid over the upper part of the
     * icon to wash it out.
     */
    private Drawable getProgressCoverDrawable() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xB3FFFFFF);
        return shape;
    }


    /**
     * Does nothing for a null bean, so the tile keeps whatever the previous call showed. Otherwise
     * each branch sets both the shown and the hidden state of its views, so a reused tile does not
     * keep stale overlays.
     */
    @SuppressLint("SetTextI18n")
    public void setData(TapAchievementBean bean) {
        if (bean != null) {
            // A hidden, unreached achievement shows a fixed invisible icon and no rarity, because
            // level -1 falls to the default branch of setLevelInfo. Otherwise the remote icon is
            // loaded with a placeholder, and the stats level picks the rarity.
            if (bean.isFullReached() || bean.isVisible()) {
                iconHighlightCoverImage.setVisibility(VISIBLE);
                TdsImage.get(getContext()).load(bean.getAchieveIcon())
                        .placeholder(R.drawable.ic_achievement_icon_placeholder)
                        .into(iconImage);
                setLevelInfo(bean.getStats().getLevel());
            } else {
                iconHighlightCoverImage.setVisibility(GONE);
                iconImage.setImageResource(R.drawable.ic_achievement_icon_invisible);
                setLevelInfo(-1);
            }
            // The shape cover is shown in both cases and only its drawable changes: hexagon with
            // crown for a full achievement, round without crown otherwise.
            if (!bean.isFullAchievement()) {
                crownImage.setVisibility(GONE);
                iconHexagonCoverImage.setImageResource(R.drawable.ic_achievement_icon_round_cover);
                iconHexagonCoverImage.setVisibility(VISIBLE);
            } else {
                crownImage.setVisibility(VISIBLE);
                iconHexagonCoverImage.setImageResource(R.drawable.ic_achievement_icon_hexagon_cover);
                iconHexagonCoverImage.setVisibility(VISIBLE);
            }

            // The percentage bubble appears only for a visible, not fully reached achievement with
            // more than one step and at least one step done, e.g. step 4 with reached 1.
            if (bean.isVisible() && !bean.isFullReached() && bean.getStep() > 1 && bean.getReachedStep() > 0) {
                progressImage.setVisibility(VISIBLE);
                progressText.setVisibility(VISIBLE);
            } else {
                progressImage.setVisibility(GONE);
                progressText.setVisibility(GONE);
            }

            if (bean.isVisible()) {
                progressCoverImage.setVisibility(View.VISIBLE);

            } else {
                progressCoverImage.setVisibility(View.GONE);
            }

            // Integer percent, computed even when the bubble is hidden: reached 1 of step 4 gives
            // 1*100/4 = 25, shown as "25%".
            String text = bean.getReachedStep() * 100 / bean.getStep() + "";
            progressText.setText(getProgressString(text));
            // The new height is written into the cover's existing params object; the width and 21
            // dp top margin set in initLayout stay as they are.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) progressCoverImage.getLayoutParams();
            // With nothing reached, the cover spans the whole icon height (72 or 100 dp).
            if (bean.getReachedStep() == 0) {
                layoutParams.height = UIUtils.dp2pxWithScale(UIManager.SCALE, isDetail ? 100 : 72);
            } else {
                // Otherwise the cover height is the unreached share of 59 or 85 dp, converted to
                // px before the integer division. With 59 px, step 4 and reached 1, this gives
                // 59*3/4 = 44 px; reached equal to step gives height 0.
                layoutParams.height = UIUtils.dp2pxWithScale(UIManager.SCALE, isDetail ? 85 : 59) * (bean.getStep() - bean.getReachedStep()) / bean.getStep();
            }

        }

    }


    /**
     * Returns the number followed by a percent sign drawn at 8 dp, so "25" becomes "25%" with a
     * smaller sign.
     */
    private SpannableStringBuilder getProgressString(String progress) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(progress);
        SpannableString ss2 = new SpannableString("%"); // 设置字体大小 绝对值大小
        ss2.setSpan(new AbsoluteSizeSpan(8, true), 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss2);
        return ssb;
    }


    @SuppressLint("SetTextI18n")
    private void setLevelInfo(int level) {
        // The reference label is the uncommon rarity string. The text size is cut until that
        // string fits in 70 dp, so every level shares one size.
        int maxWidth = UIUtils.dp2pxWithScale(UIManager.SCALE, 70);
        String text = UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_rarity_uncommon);
        // Shrink the label text until the reference rarity label fits
        while (levelText.getPaint().measureText(text) > maxWidth) {
            // The current size is read back in px and lowered by 2 px. The shrunken size stays on
            // levelText for later calls.
            int originSize = (int) levelText.getTextSize();
            originSize -= 2;
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, originSize);
        }

        // Levels 1 to 4 select the common, uncommon, rare and ultra rare drawables and localized
        // names, and only level 4 shows the leaves background. Any other value, including the -1
        // from setData, clears the images and the label.
        switch (level) {
            case 1:
                levelImage.setImageResource(R.drawable.ic_achievement_level_common);
                leftRarityImage.setImageResource(R.drawable.ic_achievement_rarity_common_left);
                levelText.setText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_rarity_common));
                rightRarityImage.setImageResource(R.drawable.ic_achievement_rarity_common_right);
                ultraRareBgImage.setVisibility(GONE);
                break;
            case 2:
                levelImage.setImageResource(R.drawable.ic_achievement_level_uncommon);
                leftRarityImage.setImageResource(R.drawable.ic_achievement_rarity_uncommon_left);
                levelText.setText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_rarity_uncommon));
                rightRarityImage.setImageResource(R.drawable.ic_achievement_rarity_uncommon_right);
                ultraRareBgImage.setVisibility(GONE);
                break;
            case 3:
                levelImage.setImageResource(R.drawable.ic_achievement_level_rare);
                leftRarityImage.setImageResource(R.drawable.ic_achievement_rarity_rare_left);
                levelText.setText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_rarity_rare));
                rightRarityImage.setImageResource(R.drawable.ic_achievement_rarity_rare_right);
                ultraRareBgImage.setVisibility(GONE);
                break;
            case 4:
                levelImage.setImageResource(R.drawable.ic_achievement_level_ultra_rare);
                leftRarityImage.setImageResource(R.drawable.ic_achievement_rarity_ultrarare_left);
                levelText.setText(UIUtils.getLocalizedString(getContext(), R.string.tds_achievement_string_rarity_ultra_rare));
                rightRarityImage.setImageResource(R.drawable.ic_achievement_rarity_ultrarare_right);
                ultraRareBgImage.setVisibility(VISIBLE);
                break;
            default:
                levelImage.setImageDrawable(null);
                leftRarityImage.setImageDrawable(null);
                levelText.setText("");
                rightRarityImage.setImageDrawable(null);
                ultraRareBgImage.setVisibility(GONE);
                break;
        }
    }

}
