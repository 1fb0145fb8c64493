package com.tapsdk.friends.entities;

/**
 * The sort field of a list query, e.g. Constants.SortType.ONLINE.value.
 */
public class SortCondition {
    private final String value;

    public SortCondition(String value) {
        this.value = value == null ? "" : value;
    }

    public static SortCondition getEmptyCondition() {
        return new SortCondition("");
    }

    public String getValue() {
        return value;
    }
}
