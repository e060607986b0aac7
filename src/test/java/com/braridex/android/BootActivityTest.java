package com.braridex.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.braridex.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootActivityTest extends AppTestCase {

    @Test
    public void freshInstallGoesToOnboarding() {
        Robolectric.buildActivity(BootActivity.class).setup();

        Intent next = nextStarted();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
