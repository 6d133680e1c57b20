package com.app.country_picker;

/**
 * Called with the chosen country's name, ISO 3166 alpha-2 code (e.g. "AU") and dial code (e.g. "+61").
 */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode);
}
