package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * A browse node: its items, how to show them and the path of the next page.
 */
public class NavigationNodeDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] displayTagArray;
    private ItemDescriptions items;
    private String nextPage;
    private NavigationNodeSummary selfSummary;
    private NavigationNodeSummary parentSummary;

    public String[] getDisplayTagArray() {
        return this.displayTagArray;
    }

    public void setDisplayTagArray(String[] displayTagArray) {
        this.displayTagArray = displayTagArray;
    }

    public ItemDescriptions getItems() {
        return this.items;
    }

    public void setItems(ItemDescriptions items) {
        this.items = items;
    }

    public String getNextPage() {
        return this.nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public NavigationNodeSummary getSelfSummary() {
        return this.selfSummary;
    }

    public void setSelfSummary(NavigationNodeSummary selfSummary) {
        this.selfSummary = selfSummary;
    }

    public NavigationNodeSummary getParentSummary() {
        return this.parentSummary;
    }

    public void setParentSummary(NavigationNodeSummary parentSummary) {
        this.parentSummary = parentSummary;
    }
}
