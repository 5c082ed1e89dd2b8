package com.ixbevan.lms.mobile.model;

/**
 * A reservation status filter tab: its label and whether it is selected.
 */
public class Function {
    private String functionName;
    private boolean selected;

    public Function(String functionName, boolean selected) {
        this.functionName = functionName;
        this.selected = selected;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
