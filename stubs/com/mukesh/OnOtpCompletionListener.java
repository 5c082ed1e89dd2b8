// Stand-in for the com.mukesh OtpView completion callback: called with the code once every digit is typed.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
