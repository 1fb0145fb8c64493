/*
 * Adapts a flat list of ListItemWrapper rows, where each row's itemType picks one of three views:
 * a head with reached and total counts, a group of achievements, or a not-reached divider. setData
 * replaces the rows and the status pair and then redraws everything. The landscape flag is fixed
 * at construction and passed to the views the adapter creates and binds.
 */
package com.tds.achievement.ui;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.tds.achievement.TapAchievementBean;

import java.util.ArrayList;
import java.util.List;

import tds.androidx.recyclerview.widget.RecyclerView;

class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ListItemWrapper> beanList = new ArrayList<>();
    private boolean isLandscape = false;
    /**
     * Pair handed unchanged to every group row on bind; each setData call replaces it.
     */
    private Pair<String, String> status;

    public ListAdapter(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the caller's list are
     * not seen until setData runs again.
     */
    public void setData(List<ListItemWrapper> beans, Pair<String, String> status) {
        this.status = status;
        beanList.clear();
        this.beanList.addAll(beans);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ListItemWrapper.BEAN_TYPE_HEAD:
                return new ListHeadViewHolder(new ListHeadView(parent.getContext(), isLandscape));
            case ListItemWrapper.BEAN_TYPE_ACHIEVEMENT_GROUP:
                return new ListItemGroupViewHolder(new ListItemGroupView(parent.getContext()));
            case ListItemWrapper.BEAN_TYPE_NOT_REACH_DIVIDER:
                return new ListNotReachViewHolder(new ListNotReachView(parent.getContext(), isLandscape));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int vType = getItemViewType(position);
        // Divider rows take no data, so only head and group rows are bound.
        switch (vType) {
            case ListItemWrapper.BEAN_TYPE_HEAD:
                ((ListHeadViewHolder) holder).setData(beanList.get(position));
                break;
            case ListItemWrapper.BEAN_TYPE_ACHIEVEMENT_GROUP:
                ((ListItemGroupViewHolder) holder).setItemList(beanList.get(position).achievementBeanList, isLandscape, status);
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (beanList != null && position <= beanList.size()) {
            return beanList.get(position).itemType;
        } else {
            return ListItemWrapper.BEAN_TYPE_NONE;
        }
    }

    @Override
    public int getItemCount() {
        return beanList.size();
    }


    static class ListItemGroupViewHolder extends RecyclerView.ViewHolder {
        public ListItemGroupViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Passes the group's achievements, the orientation and the status pair straight on to the
         * group view.
         */
        public void setItemList(List<TapAchievementBean> beanList, boolean isLandscape, Pair<String, String> status) {
            ((ListItemGroupView) itemView).setData(beanList, isLandscape, status);
        }
    }

    static class ListHeadViewHolder extends RecyclerView.ViewHolder {

        public ListHeadViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Head rows supply the counts and whether any achievement was reached, which shows or
         * hides the unlocked marker.
         */
        public void setData(ListItemWrapper bean) {
            ((ListHeadView) itemView).updateText(bean.reachNum, bean.allNum, bean.hasReachedRecord);
        }
    }

    static class ListNotReachViewHolder extends RecyclerView.ViewHolder {
        public ListNotReachViewHolder(View itemView) {
            super(itemView);
        }
    }
}
