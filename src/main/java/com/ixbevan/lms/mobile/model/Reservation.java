/*
 * Holds one reservation's details as plain strings. It is stored locally through the Sugar ORM
 * SugarRecord base class and passed between Android components as a Parcelable. The three
 * constructors that take values each fill a different subset of the 25 fields and leave the rest
 * null. One takes a time slot ID and per-category headcounts, one is a summary with a total pax,
 * and one is a full record with contact and decision dates. The Parcel constructor and
 * writeToParcel copy all 25 fields in one shared order, and CREATOR rebuilds instances from that
 * order.
 */
package com.ixbevan.lms.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

/**
 * Extending SugarRecord lets Sugar ORM map the instance fields to table columns, so renaming or
 * retyping a field changes the stored schema.
 */
public class Reservation extends SugarRecord implements Parcelable {

    /**
     * Every field is a String, including headcounts and dates, so nothing is parsed or checked
     * here. Callers must convert values such as adultPax themselves, and a field stays null until
     * a constructor, setter or parcel read fills it.
     */
    private String reservationID, outletMID, outletName, status, email, bookingName, mobileNo, updatedDate, remarks;
    private String reserveDate, timeSlotID, timeSlotValue, reserveDateTime, occasionID, occasionName;
    private String adultPax, kidPax, totalPax, studentPax, seniorPax;
    private String applyDate, approvalDate, rejectedDate, cancelledDate, rejectReason;

    /**
     * Fills only the booking inputs: date, slot ID, outlet, occasion, status and the four
     * headcounts. reservationID, totalPax and timeSlotValue stay null.
     */
    public Reservation(String rsvDate, String timeSlotID, String outletName, String corporateName,
                       String status, String adultPax, String kidPax, String studentPax, String seniorPax) {
        this.outletName = outletName;
        this.status = status;
        this.reserveDate = rsvDate;
        this.timeSlotID = timeSlotID;
        // The corporateName argument is kept in occasionName, and getOccasionName returns it.
        this.occasionName = corporateName;
        this.adultPax = adultPax;
        this.kidPax = kidPax;
        this.studentPax = studentPax;
        this.seniorPax = seniorPax;
    }

    /**
     * Summary form: it takes one totalPax instead of the four per-category counts, and a display
     * time instead of a slot ID.
     */
    public Reservation(String reservationID, String outletName, String outletMID, String bookingName,
                       String totalPax, String status, String reservationDate, String reservationTime,
                       String corporateName, String applyDate, String rejectReason) {
        this.reservationID = reservationID;
        this.outletName = outletName;
        this.outletMID = outletMID;
        this.bookingName = bookingName;
        this.totalPax = totalPax;
        this.status = status;
        this.reserveDate = reservationDate;
        // The reservationTime text goes to timeSlotValue, so timeSlotID stays null for objects
        // built this way.
        this.timeSlotValue = reservationTime;
        this.occasionName = corporateName;
        this.applyDate = applyDate;
        this.rejectReason = rejectReason;
    }

    /**
     * Full form with 21 arguments, all Strings, so the compiler cannot catch a swapped position.
     * The argument order is not the field order; for example, mobileNo is the 17th argument but is
     * assigned last, and email is the 4th argument.
     */
    public Reservation(String reservationID, String outletName, String outletMID, String email,
                       String adultPax, String kidPax, String studentPax, String seniorPax, String bookingName, String status,
                       String reservationDate, String reservationTime, String corporateName, String applyDate,
                       String updatedDate, String remarks, String mobileNo, String approvalDate, String rejectedDate,
                       String rejectReason, String cancelledDate) {
        this.reservationID = reservationID;
        this.outletName = outletName;
        this.outletMID = outletMID;
        this.email = email;
        this.adultPax = adultPax;
        this.kidPax = kidPax;
        this.studentPax = studentPax;
        this.seniorPax = seniorPax;
        this.bookingName = bookingName;
        this.status = status;
        this.reserveDate = reservationDate;
        this.timeSlotValue = reservationTime;
        this.occasionName = corporateName;
        this.applyDate = applyDate;
        this.updatedDate = updatedDate;
        this.remarks = remarks;
        this.approvalDate = approvalDate;
        this.rejectedDate = rejectedDate;
        this.rejectReason = rejectReason;
        this.cancelledDate = cancelledDate;
        this.mobileNo = mobileNo;
    }

    /**
     * No-argument constructor; Sugar ORM needs it to create instances when loading stored rows,
     * and the fields are then filled by the library or by setters.
     */
    public Reservation() {
    }

    public String getOutletName() {
        return outletName;
    }

    public void setOutletName(String location) {
        this.outletName = location;
    }

    public String getReserveDate() {
        return reserveDate;
    }

    public void setReserveDate(String reserveDate) {
        this.reserveDate = reserveDate;
    }

    public String getTimeSlotID() {
        return timeSlotID;
    }

    public void setTimeSlotID(String timeSlotID) {
        this.timeSlotID = timeSlotID;
    }

    public String getTimeSlotValue() {
        return timeSlotValue;
    }

    public void setTimeSlotValue(String timeSlotValue) {
        this.timeSlotValue = timeSlotValue;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * No constructor sets occasionID; it is filled only through this setter or a parcel read.
     */
    public String getOccasionID() {
        return occasionID;
    }

    public void setOccasionID(String occasionID) {
        this.occasionID = occasionID;
    }

    public String getOccasionName() {
        return occasionName;
    }

    public void setOccasionName(String occasionName) {
        this.occasionName = occasionName;
    }

    public String getAdultPax() {
        return adultPax;
    }

    public void setAdultPax(String adultPax) {
        this.adultPax = adultPax;
    }

    public String getKidPax() {
        return kidPax;
    }

    public void setKidPax(String kidPax) {
        this.kidPax = kidPax;
    }

    public String getSeniorPax() {
        return seniorPax;
    }

    public void setSeniorPax(String seniorPax) {
        this.seniorPax = seniorPax;
    }

    public String getStudentPax() {
        return studentPax;
    }

    public void setStudentPax(String studentPax) {
        this.studentPax = studentPax;
    }

    /**
     * reserveDateTime is likewise set only by its setter or a parcel read, never by a constructor.
     */
    public String getReserveDateTime() {
        return reserveDateTime;
    }

    public void setReserveDateTime(String reserveDateTime) {
        this.reserveDateTime = reserveDateTime;
    }

    public String getOutletMID() {
        return outletMID;
    }

    public void setOutletMID(String outletMID) {
        this.outletMID = outletMID;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public String getReservationID() {
        return reservationID;
    }

    public void setReservationID(String reservationID) {
        this.reservationID = reservationID;
    }

    public String getTotalPax() {
        return totalPax;
    }

    public void setTotalPax(String totalPax) {
        this.totalPax = totalPax;
    }

    public String getApprovalDate() {
        return approvalDate;
    }

    public void setApprovalDate(String approvalDate) {
        this.approvalDate = approvalDate;
    }

    public String getCancelledDate() {
        return cancelledDate;
    }

    public void setCancelledDate(String cancelledDate) {
        this.cancelledDate = cancelledDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBookingName() {
        return bookingName;
    }

    public void setBookingName(String bookingName) {
        this.bookingName = bookingName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getRejectedDate() {
        return rejectedDate;
    }

    public void setRejectedDate(String rejectedDate) {
        this.rejectedDate = rejectedDate;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Reads the 25 strings back in exactly the order writeToParcel wrote them. Adding, removing or
     * reordering one field on only one side shifts every later value into the wrong field, for
     * example remarks into approvalDate.
     */
    protected Reservation(Parcel in) {
        reservationID = in.readString();
        outletMID = in.readString();
        outletName = in.readString();
        status = in.readString();
        reserveDate = in.readString();
        timeSlotID = in.readString();
        timeSlotValue = in.readString();
        occasionID = in.readString();
        occasionName = in.readString();
        reserveDateTime = in.readString();
        adultPax = in.readString();
        kidPax = in.readString();
        studentPax = in.readString();
        seniorPax = in.readString();
        totalPax = in.readString();
        bookingName = in.readString();
        applyDate = in.readString();
        rejectReason = in.readString();
        mobileNo = in.readString();
        email = in.readString();
        updatedDate = in.readString();
        remarks = in.readString();
        approvalDate = in.readString();
        rejectedDate = in.readString();
        cancelledDate = in.readString();
    }

    /**
     * Writes all 25 fields in the same order the Parcel constructor reads them; null strings are
     * written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reservationID);
        dest.writeString(outletMID);
        dest.writeString(outletName);
        dest.writeString(status);
        dest.writeString(reserveDate);
        dest.writeString(timeSlotID);
        dest.writeString(timeSlotValue);
        dest.writeString(occasionID);
        dest.writeString(occasionName);
        dest.writeString(reserveDateTime);
        dest.writeString(adultPax);
        dest.writeString(kidPax);
        dest.writeString(studentPax);
        dest.writeString(seniorPax);
        dest.writeString(totalPax);
        dest.writeString(bookingName);
        dest.writeString(applyDate);
        dest.writeString(rejectReason);
        dest.writeString(mobileNo);
        dest.writeString(email);
        dest.writeString(updatedDate);
        dest.writeString(remarks);
        dest.writeString(approvalDate);
        dest.writeString(rejectedDate);
        dest.writeString(cancelledDate);
    }

    /**
     * Parcel uses this to rebuild a Reservation through the protected Parcel constructor, and to
     * allocate typed arrays when a list of reservations is unparcelled.
     */
    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    /**
     * Returns 0 because the object holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
