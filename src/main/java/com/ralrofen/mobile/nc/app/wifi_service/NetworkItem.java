/*
 * Value holder for one row of the WiFi lists; the constructor stores every value, and only state
 * can change afterwards, through setState.
 */
package com.ralrofen.mobile.nc.app.wifi_service;

/** One row of the WiFi lists: a network or a card category (name, id and four info lines). */
public class NetworkItem {
    /**
     * State is plain text; NetworkAdapter reads "2" as starred and writes "1" or "2" when the star
     * changes.
     */
    private String name, id, info1, info2, info3, info4, state;
    /**
     * When true, NetworkAdapter shows only info3 on the row and hides the favourite star.
     */
    private boolean card;

    public NetworkItem(String name, String id, String info1, String info2, String info3, String info4, int kind, boolean card, String state) {
        this.name = name;
        this.id = id;
        this.info1 = info1;
        this.info2 = info2;
        this.info3 = info3;
        this.info4 = info4;
        this.card = card;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getInfo1() {
        return info1;
    }

    public String getInfo2() {
        return info2;
    }

    public String getInfo3() {
        return info3;
    }

    public String getInfo4() {
        return info4;
    }

    public boolean isCard() {
        return card;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
