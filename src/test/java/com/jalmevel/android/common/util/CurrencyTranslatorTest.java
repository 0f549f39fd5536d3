/*
 * Checks that CurrencyTranslator gives a currency a local name only when the chosen language has
 * one, and otherwise returns the code unchanged.
 */
package com.jalmevel.android.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CurrencyTranslatorTest {

    @Test
    public void currenciesAreTranslatedOnlyWhereTheLanguageHasAName() {
        assertEquals("\u062F\u0631\u0647\u0645", new CurrencyTranslator("ar").translate("AED"));
        assertEquals("USD", new CurrencyTranslator("ar").translate("USD"));
        assertEquals("AED", new CurrencyTranslator("en").translate("AED"));
    }
}
