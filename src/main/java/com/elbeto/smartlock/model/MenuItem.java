package com.elbeto.smartlock.model;

/**
 * A row of the more menu; type is the row's index in R.array.more_list.
 */
public class MenuItem {
    private int type;
    private String title;

    public MenuItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
