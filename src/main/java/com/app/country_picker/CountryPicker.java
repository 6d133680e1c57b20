/*
 * Builds the country list each time the view is created. The asset is read with Gson into
 * allCountries, an adapter of names is attached, and filter fills both the adapter and
 * shownCountries. Each edit in the search box reruns filter. A tap maps the list position back
 * through shownCountries to a Country, whose name, code and dial code go to the listener.
 */
package com.app.country_picker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.app.citycabs.R;
import com.app.utility.Utility;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Dialog listing the countries of assets/countries.json, filtered by name as the user types.
 * Tapping a country passes it to the listener; the caller dismisses the dialog.
 */
public class CountryPicker extends DialogFragment {

    private CountryPickerListener listener;
    /**
     * Every country read from the asset, in file order; filter only reads this list.
     */
    private ArrayList<Country> allCountries = new ArrayList<Country>();
    /** Countries currently shown, in the same order as the adapter's names. */
    private ArrayList<Country> shownCountries = new ArrayList<Country>();
    private ArrayAdapter<String> adapter;

    /**
     * Keeps the title in the arguments so it is restored with the fragment; onCreateView applies
     * it when the fragment is shown as a dialog.
     */
    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", dialogTitle);
        picker.setArguments(bundle);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_picker, container, false);
        // getDialog is null when the fragment is embedded instead of shown as a dialog, so the
        // title is only set in dialog mode.
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString("dialogTitle"));
        }

        try {
            Reader reader = new InputStreamReader(getActivity().getAssets().open("countries.json"), "UTF-8");
            // Gson fills Country's private fields from the JSON keys name, code and dial_code; if
            // reading or parsing fails, the error is logged and no entries are added.
            allCountries.addAll(Arrays.asList(new Gson().fromJson(reader, Country[].class)));
            reader.close();
        } catch (Exception e) {
            Utility.printLog("CountryPicker countries.json read error " + e);
        }

        // Backed by its own ArrayList because clear and add change the adapter's list, which a
        // fixed-size list would reject.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView lv_countries = (ListView) view.findViewById(R.id.lv_countries);
        lv_countries.setAdapter(adapter);
        // An empty query matches every name, so all countries are shown at first.
        filter("");

        lv_countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) {
                    // position indexes the filtered list, which filter keeps aligned with the
                    // adapter. It picks the tapped country, not the one at that index of
                    // allCountries.
                    Country country = shownCountries.get(position);
                    listener.onSelectCountry(country.getName(), country.getCode(), country.getDial_code());
                }
            }
        });

        EditText et_search = (EditText) view.findViewById(R.id.et_country_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, deletions included, so emptying the box shows every
                // country again.
                filter(s.toString());
            }
        });
        return view;
    }

    /** Keeps the countries whose name contains the text, ignoring case. */
    private void filter(String text) {
        // A fixed English locale keeps lowercasing the same on every device; for example, "I"
        // becomes "i" rather than a locale-specific form.
        String query = text.toLowerCase(Locale.ENGLISH);
        // Both lists are cleared and refilled together so their indexes stay paired.
        shownCountries.clear();
        adapter.clear();
        for (Country country : allCountries) {
            if (country.getName().toLowerCase(Locale.ENGLISH).contains(query)) {
                shownCountries.add(country);
                adapter.add(country.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** One entry of countries.json. */
    private static class Country {

        /**
         * These field names must match the JSON keys, because Gson maps fields by name.
         */
        private String name;
        private String code;
        private String dial_code;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getDial_code() {
            return dial_code;
        }
    }
}
