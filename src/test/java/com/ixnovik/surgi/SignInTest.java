package com.ixnovik.surgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.ixnovik.surgiapp.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
    }

    @After
    public void tearDown() {
        TestApp.stopBackend();
    }

    @Test
    public void fullSignInThenPinOpensMainScreen() {
        MainActivity main = TestApp.signInToMain("adams.locl", "Adams2024!");
        assertEquals("adams", CurrentUserDetails.getInstance().Username);
        assertEquals("http://local.medapp.example/api/", Globals.getInstance().BaseUrl);
        assertNotNull(main.getViewPager());
    }
}
