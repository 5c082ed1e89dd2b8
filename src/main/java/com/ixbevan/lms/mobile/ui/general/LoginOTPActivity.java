/*
 * Drives the one-time-code login screen. The phone number, the resend wait and any earlier error
 * flags arrive in the launching intent, and the entered code is sent as command 62. Service
 * replies come back through processWSData, which turns a successful login into a device
 * registration call (command 2) and then opens MainActivity. A resend request (command 61)
 * restarts the countdown with the seconds the server returns. The resend link stays disabled while
 * resendTimer runs and is enabled again in its onFinish. A push token is fetched on resume when
 * none is stored, and both login and registration read it from the application object.
 */
package com.ixbevan.lms.mobile.ui.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.ixbevan.lms.mobile.R;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CallWebServices;
import com.ixbevan.lms.mobile.services.DataResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.mukesh.OtpView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LoginOTPActivity extends BaseActivity {
    /**
     * Enabled only after the code view reports completion; any edit that drops the text below six
     * characters disables it again.
     */
    private Button mLogin;
    private TextView mPhoneNoText;
    private OtpView otp_view;
    private AlertDialog dialog = null;


    /**
     * Sent as the first pipe-separated field of the login and resend requests, and shown in the
     * prompt and in the error-62 message.
     */
    private String mobileNo="";
    /**
     * Holds the last completed code from the OTP view; the login button sends this value, not the
     * live text.
     */
    private String otpCode="";
    /**
     * Resend wait in seconds, because startResendTimer multiplies it by 1000; it defaults to 60
     * when the intent omits it.
     */
    private int minuteGap = 0;
    public boolean is63Error = false;
    private boolean is62Error = false;

    /**
     * Static reference to the current instance; onDestroy clears it only while it still points to
     * this activity, so a newer instance's value is kept.
     */
    private static Activity activity;

    private TextView txtResendOtp;
    private static Context mContext;
    /**
     * At most one countdown runs, because startResendTimer cancels the previous one before it
     * starts another.
     */
    private CountDownTimer resendTimer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before setupViews, which uses mobileNo, minuteGap and both error
        // flags.
        mobileNo=getIntent().getStringExtra(getString(R.string.pref_mobile_no));
        minuteGap = getIntent().getIntExtra("minuteGap",60);
        is62Error=getIntent().getBooleanExtra("is62Error",false);
        is63Error=getIntent().getBooleanExtra("is63Error",false);
        mContext=this;
        setContentView(R.layout.activity_login_otp);
        setupBackCloseKeyboardToolBar(this,getString(R.string.otp_confirm));
        activity=this;
        setDarkTextStatusBar();

        setupViews();

    }

    /**
     * Stores a push token in the application object. On Huawei devices the HMS call runs on a new
     * thread; otherwise the Firebase call is asynchronous and stores the token in its completion
     * listener. Nothing waits for either, so a login sent before the token arrives reads whatever
     * the application object holds at that moment.
     */
    private void getToken() {
        if (((ApplicationClass) getApplicationContext()).isHuawei()){
            new Thread() {
                @Override
                public void run() {
                    try {
                        // read from agconnect-services.json
                        String appId = AGConnectServicesConfig.fromContext(LoginOTPActivity.this).getString("client/app_id");
                        String token = HmsInstanceId.getInstance(LoginOTPActivity.this).getToken(appId, "HCM");
                        ((ApplicationClass) getApplicationContext()).setHuaweiToken(token);
                        ((ApplicationClass) getApplicationContext()).setIsHuawei(true);
                    } catch (ApiException e) {
                        // On failure only a log entry is written; no token is stored and
                        // setIsHuawei is not called.
                        Log.e("HMS token failed", e.toString());
                    }
                }
            }.start();
        }else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed task leaves the stored Firebase token unchanged.
                            if (!task.isSuccessful()) {
                                Log.e("GetInstanceId failed", "Failed to retrieve current token");
                                return;
                            }

                            // Get new registration token
                            String token = task.getResult();
                            ((ApplicationClass) getApplicationContext()).setFirebaseToken(token);
                        }
                    });
        }
    }

    private void setupViews(){
        mLogin=findViewById(R.id.mLogin);
        otp_view=findViewById(R.id.otp_view);
        mPhoneNoText = findViewById(R.id.mPhoneNoText);
        txtResendOtp = findViewById(R.id.txtResendOtp);

        // Starts disabled until the completion listener fires.
        mLogin.setEnabled(false);
        mPhoneNoText.setText(getString(R.string.enter_otp_to,mobileNo));


        txtResendOtp.setOnClickListener(v -> {
            preventMultiClick(v);
            SendOtpOptionDialog sendOtpOptionDialog=new SendOtpOptionDialog(LoginOTPActivity.this,"OTP");
            sendOtpOptionDialog.setOnDialogActionListener(new SendOtpOptionDialog.OnDialogActionListener() {
                @Override
                public void onSendClicked(SendOtpOptionDialog.Option selected) {
                    // SMS sends channel "1" and WhatsApp sends "2"; any other option sends
                    // nothing.
                    if (selected == SendOtpOptionDialog.Option.SMS){
                        reqResendProfileLoginGetOTP("1");
                    }else if (selected == SendOtpOptionDialog.Option.WHATSAPP){
                        reqResendProfileLoginGetOTP("2");
                    }
                }
            });
            sendOtpOptionDialog.show();
        });

        otp_view.requestFocus();
        // Completion stores the code and enables login. The watcher below disables the button when
        // the text shrinks, but otpCode keeps its old value until the next completion.
        otp_view.setOtpCompletionListener(otp -> {
            mLogin.setEnabled(true);
            otpCode=otp;
        });

        otp_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otp_view.getText().toString().length() < 6) {
                    mLogin.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mLogin.setOnClickListener(v -> {
            preventMultiClick(v);
            reqProfileLoginByOTP(otpCode);
        });


        // Both error paths run after the countdown starts. Error 62 only shows a dialog, while
        // error 63 also greys out the resend link.
        startResendTimer(minuteGap);
        if (is62Error)
            displayTitleAlertDialog(getString(R.string.err_62_login_otp_countdown,mobileNo),getString(R.string.Error));
        else if (is63Error)
            processError63();
    }

    /**
     * Each call cancels any running timer and starts a new one. With 60, ticks come every
     * second and onFinish runs after 60 000 ms. 59 999 ms left shows as 59, because toSeconds
     * truncates.
     */
    public void startResendTimer(int minuteGap) {
        if (resendTimer != null)
            resendTimer.cancel();
        resendTimer = new CountDownTimer(minuteGap*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                txtResendOtp.setText(getString(R.string.Resend_otp_time_left, String.valueOf(seconds)));
                // Each tick clears the underline and disables the link, so it cannot be tapped
                // during the countdown.
                txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() &(~Paint.UNDERLINE_TEXT_FLAG));
                txtResendOtp.setEnabled(false);
            }

            public void onFinish() {

                // When the wait ends, the text is underlined and coloured by spans as well as by
                // the paint flag, and clicks are enabled again.
                SpannableString content = new SpannableString(getString(R.string.resend_otp));
                int length = content.length();
                content.setSpan(new UnderlineSpan(), 0, length, 0);
                content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, length, 0);
                txtResendOtp.setText(content);
                txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
                txtResendOtp.setEnabled(true);
            }

        }.start();
    }


    /**
     * Builds "mobile|channel" and sends it as command 61; for example, SMS for number N gives
     * "N|1". The reply reaches processWSData, which restarts the timer with the returned seconds.
     */
    private void reqResendProfileLoginGetOTP(String channel) {


        String indata=mobileNo+"|"+channel;

        Bundle bundle = new Bundle();
        bundle.putString("EnData",indata);
        bundle.putInt("command", 61);
        CallWebServices callWebServices = new CallWebServices(61,this,true);
        callWebServices.execute(bundle);

    }

    /**
     * Sends "mobile|code|token|platform|imei" as command 62. The platform is "android" when a
     * Firebase token is stored, otherwise "Huawei" when a Huawei token is stored, otherwise empty.
     * If both tokens exist, the Firebase one decides the platform.
     */
    public void reqProfileLoginByOTP(String otpValue){
        String imei=((ApplicationClass)getApplicationContext()).getImei();


        String fcmToken=((ApplicationClass)getApplicationContext()).getFinalToken();
        String platform = "";
        if(((ApplicationClass)getApplicationContext()).getFirebaseToken().length() > 0)
            platform = "android";
        else if(((ApplicationClass)getApplicationContext()).getHuaweiToken().length() > 0)
            platform = "Huawei";

        // A null final token is sent as an empty field, so the field count stays at five.
        if (fcmToken==null)
            fcmToken="";

        String indata=mobileNo+"|"+otpValue+"|"+fcmToken+"|"+platform+"|"+imei;

        Bundle bundle = new Bundle();
        bundle.putString("EnData",indata);
        bundle.putInt("command", 62);
        CallWebServices callWebServices = new CallWebServices(62,this,true);
        callWebServices.execute(bundle);
    }

    /**
     * Sends the same token, platform and imei fields as the login, led by the stored profile's
     * getEmailMobileSocialId value and password, as command 2. It relies on processWSData having
     * stored the profile just before.
     */
    private void reqMobileIdRegister(){

        String fcmToken=((ApplicationClass)getApplicationContext()).getFinalToken();
        String platform = "";
        if(((ApplicationClass)getApplicationContext()).getFirebaseToken().length() > 0)
            platform = "android";
        else if(((ApplicationClass)getApplicationContext()).getHuaweiToken().length() > 0)
            platform = "Huawei";

        if (fcmToken==null)
            fcmToken="";

        UserProfile userProfile = ((ApplicationClass)getApplicationContext()).getUserProfile();
        String imei=((ApplicationClass)getApplicationContext()).getImei();

        String indata = userProfile.getEmailMobileSocialId()+"|"+userProfile.getPassword()+"|"+fcmToken+"|"+platform+"|"+imei;

        Bundle bundle = new Bundle();
        bundle.putString("EnData",indata);
        bundle.putInt("command", 2);
        CallWebServices callWebServices = new CallWebServices(2,this,false);
        callWebServices.execute(bundle);

    }

    /**
     * Routes a service reply by the command it answers. For 61 and 62 the payload is the first
     * entry of dataResult.values, split on backticks.
     */
    public void processWSData(Bundle data){

        int command = data.getInt("command");
        DataResult dataResult = data.getParcelable("dataResult");

        // Login success: the first three fields build the profile, so the reply needs at least
        // three. Login status and the profile are stored before registration starts.
        if (command==62){
            ArrayList<String> mData = null;

            if (dataResult.values != null && dataResult.values.size() >= 1) {
                mData = CommonUtil.tokenize(dataResult.values.get(0),"`");
            }else{
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }

            UserProfile userProfile= new UserProfile(mData.get(0),mData.get(1),mData.get(2),"");

            ((ApplicationClass)getApplicationContext()).setLoginStatus(true);
            ((ApplicationClass)getApplicationContext()).setUserProfile(userProfile);

            reqMobileIdRegister();
        }else if (command==2){
            // The registration reply moves on to MainActivity.
            goNext();
        }else if (command==61){
            ArrayList<String> mData = null;
            if (dataResult.values != null && dataResult.values.size() >= 1) {
                mData = CommonUtil.tokenize(dataResult.values.get(0),"`");
            }else{
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }
            // The first field is the new wait in seconds; a value that is not numeric makes
            // parseInt throw.
            startResendTimer(Integer.parseInt(mData.get(0)));
        }
    }

    /**
     * Shows the request-limit error and greys the resend link with a grey span, no underline and
     * clicks disabled. The null check covers a call made before setupViews has found the view.
     */
    public void processError63(){
        if (txtResendOtp!=null){
            txtResendOtp.setEnabled(false);
            SpannableString content = new SpannableString(getString(R.string.resend_otp));
            int length = content.length();
            content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_grey)), 0, length, 0);
            txtResendOtp.setPaintFlags(txtResendOtp.getPaintFlags() &(~Paint.UNDERLINE_TEXT_FLAG));
            txtResendOtp.setText(content);
        }

        String err63 = getString(R.string.err_63_request_OTP_limit);
        displayTitleAlertDialog(err63,getString(R.string.Error));
    }

    /**
     * Parses the raw string stored under "result" into a DataResult, puts it back into the same
     * bundle as "dataResult" and reads it out again. Code 0 takes the wait only when the payload
     * has exactly one field; code 62 takes the first of one or more fields. Any other case leaves
     * the wait at 0, which ends the countdown at once and enables the link. Every path that passes
     * the checks then shows the error-62 dialog.
     */
    public void goVerifyOTP(Bundle savedInstanceState) {
        // This local shadows the field, so the field minuteGap is not updated here.
        int minuteGap = 0;
        DataResult result = DataResult.create(savedInstanceState.getString("result"));

        savedInstanceState.putParcelable("dataResult",result);

        if (result.resultCode==0){
            ArrayList<String> mData = null;
            DataResult dataResult = savedInstanceState.getParcelable("dataResult");
            if (dataResult.values != null && dataResult.values.size() >= 1) {

                mData = CommonUtil.tokenize(dataResult.values.get(0),"`");
            }else{
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }
            if(mData.size() == 1){
                minuteGap = Integer.parseInt(mData.get(0));
            }

        }
        else if (result.resultCode==62){
            ArrayList<String> mData = null;
            DataResult dataResult = savedInstanceState.getParcelable("dataResult");
            if (dataResult.values != null && dataResult.values.size() >= 1) {

                mData = CommonUtil.tokenize(dataResult.values.get(0),"`");
            }else{
                displayErrorAlertDialog(getString(R.string.err_result_data));
                return;
            }
            if(mData.size() >= 1){
                minuteGap = Integer.parseInt(mData.get(0));
            }
        }

        startResendTimer(minuteGap);

        String err62 = getString(R.string.err_62_login_otp_countdown,mobileNo);
        displayTitleAlertDialog(err62,getString(R.string.Error));
    }

    /**
     * Request code 0 lets onActivityResult pass MainActivity's outcome on to this screen's caller.
     */
    public void goNext(){
        Intent mIntent = new Intent(this, MainActivity.class);
        startActivityForResult(mIntent,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and result 1 are forwarded, and each of them finishes this screen; any
        // other result leaves it open.
        if (requestCode==0){
            if (resultCode== Activity.RESULT_OK){
                setResult(Activity.RESULT_OK);
                finish();
            }else if (resultCode==1){
                setResult(1);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A token is requested only when none is stored, so returning to the screen does not fetch
        // it again.
        if (((ApplicationClass)getApplicationContext()).getFinalToken().equalsIgnoreCase("")) {
            getToken();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks from updating the views of a destroyed screen.
        if (resendTimer != null)
            resendTimer.cancel();
        if (activity == this)
            activity = null;
        if (mContext == this)
            mContext = null;
        super.onDestroy();
    }
}
