/*
 * Tagged record for one row of the achievement list. Three factories build it, each setting
 * itemType and only the fields that row kind uses.
 */
package com.tds.achievement.ui;

import com.tds.achievement.TapAchievementBean;

import java.util.List;

class ListItemWrapper {
    /**
     * 单个成就 Item 的类型
     * NONE 未初始化的类型，主要是代表类型错误
     * 账号头部详情，成就组合，未达成的分割线
     */
    public static final int BEAN_TYPE_NONE = 0, BEAN_TYPE_HEAD = 1, BEAN_TYPE_ACHIEVEMENT_GROUP = 2, BEAN_TYPE_NOT_REACH_DIVIDER = 3;

    /**
     * One of the BEAN_TYPE constants; the no-argument constructor leaves it 0, which is
     * BEAN_TYPE_NONE.
     */
    public int itemType;

    /**
     * Set only by getHeadInstance; other kinds keep 0, 0 and false.
     */
    public int reachNum = 0;
    public int allNum = 0;
    public boolean hasReachedRecord;

    /**
     * Set only for group rows and stored by reference, so later changes to the caller's list show
     * here; null for the other kinds.
     */
    public List<TapAchievementBean> achievementBeanList;

    public ListItemWrapper() {
    }

    public static ListItemWrapper getHeadInstance(int reachNum, int allNum, boolean hasReachedRecord) {
        ListItemWrapper listItemWrapper = new ListItemWrapper();
        listItemWrapper.itemType = BEAN_TYPE_HEAD;
        listItemWrapper.reachNum = reachNum;
        listItemWrapper.allNum = allNum;
        listItemWrapper.hasReachedRecord = hasReachedRecord;

        return listItemWrapper;
    }

    public static ListItemWrapper getAchievementGroupInstance(List<TapAchievementBean> achievementBeanList) {
        ListItemWrapper listItemWrapper = new ListItemWrapper();
        listItemWrapper.itemType = BEAN_TYPE_ACHIEVEMENT_GROUP;
        listItemWrapper.achievementBeanList = achievementBeanList;

        return listItemWrapper;
    }

    public static ListItemWrapper getNotReachDividerInstance() {
        ListItemWrapper listItemWrapper = new ListItemWrapper();
        listItemWrapper.itemType = BEAN_TYPE_NOT_REACH_DIVIDER;

        return listItemWrapper;
    }

}
