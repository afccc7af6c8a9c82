/*
 * Checks StringUtils.isValidEmail: a full address passes, while one with nothing after the @ or an
 * empty string fails.
 */
package com.lanviza.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void aFeedbackEmailMustBeAnAddress() {
        assertTrue(StringUtils.isValidEmail("tester@example.com"));
        assertFalse(StringUtils.isValidEmail("tester@"));
        assertFalse(StringUtils.isValidEmail(""));
    }
}
