package com.ixnovik.surgi;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void launcherShowsSignInForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.username));
        assertNotNull((EditText) activity.findViewById(R.id.password));
        assertNotNull(activity.findViewById(R.id.sign_in_button));
    }
}
