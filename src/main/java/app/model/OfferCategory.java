/*
 * One offer group: a code, a display name, a color int, an expanded flag and its product list. The
 * products and expanded fields are public as well as exposed through accessors, so both routes
 * reach the same state. getProducts returns the live list, so callers add products to it directly.
 */
package app.model;

import java.util.ArrayList;

/**
 * One group of offers (bundles) shown as a title row with its offers under it.
 */
public class OfferCategory {
    public ArrayList<Product> products = new ArrayList<>();
    public boolean expanded;
    private String code = "";
    private String name = "";
    /**
     * Stays 0 until setColor is called.
     */
    private int color;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}
