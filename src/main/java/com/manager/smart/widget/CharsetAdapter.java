/*
 * Supplies the list of text encodings for a picker. getCharsets turns a fixed list of encoding
 * names into CharsetItem entries, skipping any the runtime does not support, and puts an Automatic
 * entry first. The constructor hands that list to ArrayAdapter. Both the closed view and the
 * drop-down rows show only each item's label, and callers read the chosen encoding back through
 * getCharsetName, which gives null for Automatic.
 */
package com.manager.smart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.smart.file.manager.commander.R;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharsetAdapter extends ArrayAdapter<CharsetAdapter.CharsetItem> {
    /**
     * Pairs a display label with a Charset, where a null charset marks the Automatic choice.
     */
    public static class CharsetItem {
        public static CharsetItem ofName(String name) {
            return new CharsetItem(name);
        }

        public static CharsetItem ofAutomatic(Context context) {
            return new CharsetItem(context);
        }


        String label;
        Charset charset;


        CharsetItem(String name) {
            label = name;
            // Charset.forName throws UnsupportedCharsetException for names this runtime lacks, so
            // construction fails instead of producing a named item without a charset.
            charset = Charset.forName(name);
        }

        CharsetItem(Context context) {
            // The label comes from string resources, so it follows the device language, while the
            // charset stays null.
            label = context.getString(R.string.automatic);
            charset = null;
        }

        public String getCharsetName() {
            return charset == null ? null : charset.name();
        }

        /**
         * Named items compare by Charset, so an item built from an alias equals one built from the
         * canonical name. Items without a charset compare by label, so one Automatic entry matches
         * another. An item with a charset never equals one without.
         */
        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof CharsetItem))
                return false;

            if (this == o)
                return true;

            if (charset != null) {
                return charset.equals(((CharsetItem)o).charset);
            }
            else {
                return label.equals(((CharsetItem)o).label);
            }
        }
    }

    /**
     * Builds a new list on each call. Names are tried in order, an unsupported one is dropped
     * silently, and Automatic is then inserted at index 0. Position 0 therefore always means
     * automatic detection, and the rest keep the order of charsetNames.
     */
    public static List<CharsetItem> getCharsets(Context context) {
        List<CharsetItem> charsets = new ArrayList<>();

        for (String charset : charsetNames) {
            try {
                charsets.add(CharsetItem.ofName(charset));
            }
            catch (UnsupportedCharsetException ex) { }
        }

        //add "Automatic" charset
        charsets.add(0, CharsetItem.ofAutomatic(context));

        return charsets;
    }

    public CharsetAdapter(Context context) {
        // Resource id 0 is passed because both view methods inflate their own layouts.
        super(context, 0, getCharsets(context));
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = null;

        if (convertView == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_charset_encoding, parent, false);
        }
        else {
            view = (TextView) convertView;
        }

        CharsetItem item = getItem(position);

        view.setText(item.label);

        return view;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = null;

        if (convertView == null) {
            view = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        else {
            view = (TextView) convertView;
        }

        CharsetItem item = getItem(position);
        view.setText(item.label);

        return view;
    }


    /**
     * Candidate encoding names in display order. Arrays.asList gives a fixed-size list, so it
     * cannot be added to or removed from.
     */
    static private List<String> charsetNames;

    static {
        charsetNames= Arrays.asList(
                "UTF-8",
                "UTF-16",
                "UTF-16BE",
                "UTF-16LE",
                "GBK",
                "EUC-KR",
                "EUC-JP",
                "Shift_JIS",
                "BIG5",
                "ISO-8859-1",
                "ISO-8859-2",
                "ISO-8859-3",
                "ISO-8859-4",
                "ISO-8859-5",
                "ISO-8859-6",
                "ISO-8859-7",
                "ISO-8859-8",
                "ISO-8859-9",
                "ISO-8859-10",
                "ISO-8859-11",
                "ISO-8859-13",
                "ISO-8859-14",
                "ISO-8859-15",
                "WINDOWS-1250",
                "WINDOWS-1251",
                "WINDOWS-1252",
                "WINDOWS-1253",
                "WINDOWS-1254",
                "WINDOWS-1255",
                "WINDOWS-1256",
                "WINDOWS-1257",
                "WINDOWS-1258");

    }
}
