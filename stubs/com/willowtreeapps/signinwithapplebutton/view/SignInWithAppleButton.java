// Stand-in for the Sign in with Apple button: runs the configured sign-in against a local stand-in of the Apple service.
package com.willowtreeapps.signinwithapplebutton.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.willowtreeapps.signinwithapplebutton.SignInWithAppleCallback;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration;
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A tap opens a sign-in dialog in place of Apple's page: the Apple ID email, and the first name
 * when the scope asks for it. Continue answers with a random authorization code, an id token and
 * the user (when a name was given); back or Cancel cancels; an empty email fails. The id token is
 * an unsigned JWT, base64url header.payload. whose payload holds sub (fixed per email), email and
 * code. While the email is ASCII without '>', '?' or '~', the payload also reads as plain Base64.
 */
public class SignInWithAppleButton extends AppCompatButton {

    public SignInWithAppleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpSignInWithAppleOnClick(FragmentManager fragmentManager,
            SignInWithAppleConfiguration configuration, SignInWithAppleCallback callback) {
        setOnClickListener(v -> {
            AuthorizationDialog dialog = new AuthorizationDialog();
            dialog.configuration = configuration;
            dialog.callback = callback;
            dialog.show(fragmentManager, "SignInWithAppleButton");
        });
    }

    public static class AuthorizationDialog extends DialogFragment {
        SignInWithAppleConfiguration configuration;
        SignInWithAppleCallback callback;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (callback == null) {
                // Recreated by the framework without its caller: nothing to answer.
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            Context context = requireContext();
            LinearLayout form = new LinearLayout(context);
            form.setOrientation(LinearLayout.VERTICAL);
            EditText email = new EditText(context);
            email.setHint("Apple ID");
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            form.addView(email);
            EditText firstName = new EditText(context);
            firstName.setHint("First name");
            if (configuration.getScope() == SignInWithAppleConfiguration.Scope.NAME) {
                form.addView(firstName);
            }
            return new AlertDialog.Builder(context)
                    .setTitle("Sign in with Apple")
                    .setView(form)
                    .setPositiveButton("Continue", (d, which) ->
                            answer(email.getText().toString().trim(), firstName.getText().toString().trim()))
                    .setNegativeButton(android.R.string.cancel, (d, which) -> callback.onSignInWithAppleCancel())
                    .create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            if (callback != null) {
                callback.onSignInWithAppleCancel();
            }
        }

        private void answer(String email, String firstName) {
            if (email.isEmpty()) {
                callback.onSignInWithAppleFailure(new IllegalArgumentException("No Apple ID given"));
                return;
            }
            String code = "c" + UUID.randomUUID().toString().replace("-", "");
            try {
                JSONObject payload = new JSONObject()
                        .put("sub", "000000." + UUID.nameUUIDFromBytes(
                                email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""))
                        .put("email", email)
                        .put("code", code);
                String idToken = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
                SignInWithAppleResult.User user = firstName.isEmpty() ? null
                        : new SignInWithAppleResult.User(new SignInWithAppleResult.Name(firstName));
                callback.onSignInWithAppleSuccess(code, idToken, user);
            } catch (JSONException e) {
                callback.onSignInWithAppleFailure(e);
            }
        }

        private static String encode(String text) {
            return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
    }
}
