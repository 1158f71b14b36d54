/*
 * Checks that a fresh MainActivity starts on sign-in with its three input fields and that the app
 * declares an icon.
 */
package com.taldeza.pos.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {
    @Test public void startsOnSignInWithItsFields() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sign in", app.screen);
        List<String> hints = new ArrayList<>();
        // Gathers hints from every EditText under the content view, whether visible or not.
        collect(app.content, hints);
        assertTrue(hints.toString(), hints.contains("Username / Email / Mobile") && hints.contains("Password")
                && hints.contains("V2 license key (first activation)"));
        // A nonzero icon resource id means an app icon is set.
        assertTrue(app.getApplicationInfo().icon != 0);
    }
    /**
     * Recurses depth-first and records hints in tree order. A missing hint is recorded as the text
     * "null".
     */
    static void collect(View view, List<String> hints) {
        if (view instanceof EditText) hints.add(String.valueOf(((EditText) view).getHint()));
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), hints);
    }
}
