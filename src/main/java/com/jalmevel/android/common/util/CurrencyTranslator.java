/*
 * Maps a currency code to a localized name for the language given at construction. A static table,
 * shared by all instances, holds only an Arabic entry for AED.
 */
package com.jalmevel.android.common.util;

import java.util.HashMap;

public class CurrencyTranslator {

    private String lang;

    private static HashMap<String, HashMap<String, String>> translations;

    static {
        translations = new HashMap<>();
        HashMap<String, String> arabic = new HashMap<>();
        arabic.put("AED", "\u062F\u0631\u0647\u0645");
        translations.put("ar", arabic);
    }

    public CurrencyTranslator(String lang) {
        this.lang = lang;
    }


    /**
     * An unknown language or currency code returns the input unchanged, so "USD" stays "USD".
     */
    public String translate(String currency) {

        HashMap<String, String> languageTranslation = translations.get(lang);
        if (languageTranslation != null) {
            String translatedCurrency = languageTranslation.get(currency);
            if (translatedCurrency != null) {
                currency = translatedCurrency;
            }
        }

        return currency;
    }

}
