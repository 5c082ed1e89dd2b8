package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.ixbevan.lms.mobile.ui.general.LoginActivity;

import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void loginOpens() {
        LoginActivity a = start(LoginActivity.class, new Intent());
        assertNotNull(a.findViewById(R.id.mLogin));
    }
}
