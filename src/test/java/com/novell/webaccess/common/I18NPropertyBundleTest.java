/*
 * Checks that a bundle looked up for a language and country still finds keys from the language
 * file and from the base file, and that other languages get the base text.
 */
package com.novell.webaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class I18NPropertyBundleTest
{
    private static final String BUNDLE = "com.novell.webaccess.common.TestBundle";

    @Test
    public void localeFallsBackToLanguageThenBase()
    {
        Properties de = I18NPropertyBundle.getI18NPropertyBundle(BUNDLE, new I18NLocale("de", "AT", ""));
        assertEquals("hallo", de.getProperty("greeting"));
        assertEquals("base", de.getProperty("only.base"));

        Properties fr = I18NPropertyBundle.getI18NPropertyBundle(BUNDLE, new I18NLocale("fr", "", ""));
        assertEquals("hello", fr.getProperty("greeting"));

        // An unknown bundle with a null locale gives an empty Properties, not an exception or
        // null.
        assertTrue(I18NPropertyBundle.getI18NPropertyBundle("no.such.Bundle", null).isEmpty());
    }
}
