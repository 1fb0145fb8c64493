package com.tds.achievement;

import java.util.List;

public interface GetAchievementListCallBack {
    /**
     * Either the list with a null error, or a null list with the error.
     */
    void onGetAchievementList(List<TapAchievementBean> achievementBeans, AchievementException error);
}
