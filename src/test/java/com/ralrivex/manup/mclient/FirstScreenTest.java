package com.ralrivex.manup.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {
    @Test
    public void launcherOpensAddDealer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MclientApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralrivex.manup.mclient");
        Activity a = Robolectric.buildActivity(Activation.class, launch).setup().get();
        assertEquals("Add Dealer", a.getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.editText).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button2).getVisibility());
    }
}
