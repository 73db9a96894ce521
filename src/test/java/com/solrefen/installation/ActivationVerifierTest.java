/*
 * Pins down how ActivationVerifier reads the device: the activation state it reports, which
 * keyboard package it picks as best, and how a package's version code maps to a FeatureSupport
 * level. Each test starts from TestDevice.fresh, then installs, enables or selects keyboards one
 * step at a time and asserts after each step.
 */
package com.solrefen.installation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solrefen.installation.ActivationVerifier.ActivationState;
import com.solrefen.installation.ActivationVerifier.FeatureSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class ActivationVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.fresh("US");
    }

    @Test
    public void theStateIsTheMostCompleteOneThatHolds() {
        assertEquals(ActivationState.NOT_FOUND_ON_THE_DEVICE, ActivationVerifier.getActivationState(context));
        TestDevice.installKeyboard("com.solrefen.keyboard.fr", 1);
        assertEquals(ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED, ActivationVerifier.getActivationState(context));
        // The enabled package need not be the installed one: enabling the tablet package alone
        // moves the state past not enabled.
        TestDevice.enableKeyboards("com.solrefen.android.tablet");
        assertEquals(ActivationState.ENABLED_BUT_NOT_DEFAULT, ActivationVerifier.getActivationState(context));
        // A default from a package that was never enabled still counts as not default.
        TestDevice.setDefaultInputMethod("com.solrefen.android.other/.Ime");
        assertEquals(ActivationState.ENABLED_BUT_NOT_DEFAULT, ActivationVerifier.getActivationState(context));
        TestDevice.setDefaultInputMethod("com.solrefen.android.tablet/.Ime");
        assertEquals(ActivationState.ENABLED_AND_SET_AS_DEFAULT, ActivationVerifier.getActivationState(context));
    }

    @Test
    public void theBestPackageFollowsItsPrecedence() {
        // bb at version 300 loses to the plain package at 100, so the version code is not the only
        // rule.
        TestDevice.installKeyboard("com.solrefen.android.bb", 300);
        TestDevice.installKeyboard("com.solrefen.android", 100);
        assertEquals("com.solrefen.android", ActivationVerifier.findBestAitypePackage(context).packageName);
        // A language package at the same version, 100, does not displace the plain one, but at 101
        // it does.
        TestDevice.installKeyboard("com.solrefen.keyboard.de", 100);
        assertEquals("com.solrefen.android", ActivationVerifier.findBestAitypePackage(context).packageName);
        assertEquals("com.solrefen.android", ActivationVerifier.findBestAitypePackageName(context));
        TestDevice.installKeyboard("com.solrefen.keyboard.it", 101);
        assertEquals("com.solrefen.keyboard.it", ActivationVerifier.findBestAitypePackage(context).packageName);
        assertEquals("com.solrefen.keyboard.it", ActivationVerifier.findBestAitypePackageName(context));
        // The .p package wins even at version 1, ahead of every higher version installed.
        TestDevice.installKeyboard("com.solrefen.android.p", 1);
        assertEquals("com.solrefen.android.p", ActivationVerifier.findBestAitypePackage(context).packageName);
        assertEquals("com.solrefen.android.p", ActivationVerifier.findBestAitypePackageName(context));
    }

    @Test
    public void phoneAndTabletVersionsHaveTheirOwnThresholds() {
        assertEquals(FeatureSupport.NONE, support());
        // Each step adds a package and checks the level against the R.integer thresholds. After 99
        // and 105 the level is still NONE, 150 gives PARTIAL and 200 gives FULL.
        TestDevice.installKeyboard("com.solrefen.android.admea", 99);
        assertEquals(FeatureSupport.NONE, support());
        TestDevice.installKeyboard("com.solrefen.android.tablet", 105);
        assertEquals(FeatureSupport.NONE, support());
        TestDevice.installKeyboard("com.solrefen.android.amazon.p", 150);
        assertEquals(FeatureSupport.PARTIAL, support());
        TestDevice.installKeyboard("com.solrefen.android.bb", 200);
        assertEquals(FeatureSupport.FULL, support());
        // 209 on tablet.p brings the level back to PARTIAL even though 200 gave FULL before. 210
        // on keyboard.tablet restores FULL, so tablet packages are measured against their own
        // thresholds.
        TestDevice.installKeyboard("com.solrefen.android.tablet.p", 209);
        assertEquals(FeatureSupport.PARTIAL, support());
        TestDevice.installKeyboard("com.solrefen.keyboard.tablet", 210);
        assertEquals(FeatureSupport.FULL, support());
    }

    private FeatureSupport support() {
        // Passes the phone minimum and ideal, then the tablet minimum and ideal; swapping them
        // would test the wrong thresholds.
        return ActivationVerifier.getFeatureSupport(context, R.integer.minPhoneVersion, R.integer.idealPhoneVersion,
                R.integer.minTabletVersion, R.integer.idealTabletVersion);
    }
}
