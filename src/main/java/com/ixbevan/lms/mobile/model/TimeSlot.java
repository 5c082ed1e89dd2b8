/*
 * Pairs a time slot ID with its display text.
 */
package com.ixbevan.lms.mobile.model;

public class TimeSlot {
    private String timeSlotID, timeSlot;

    public TimeSlot(){

    }

    public TimeSlot(String id, String timeSlot) {
        this.timeSlotID = id;
        this.timeSlot = timeSlot;
    }

    public String getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }

    public String getTimeSlotID() {
        return timeSlotID;
    }

    public void setTimeSlotID(String timeSlotID) {
        this.timeSlotID = timeSlotID;
    }

    /**
     * Returns only the display text, so an ArrayAdapter or other code that shows items through
     * toString shows the label; it returns null if the label was never set.
     */
    @Override
    public String toString()
    {
        return timeSlot;
    }
}
