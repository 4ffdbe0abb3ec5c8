package com.selbevia.bazarkg.models;

// A country of the phone code spinner: the label shown in its list and the dial code ("+996").
public class CountryCodeItem {
    private final String label;
    private final String id;

    public CountryCodeItem(String label, String id) {
        this.label = label;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // The spinner's open list shows the label.
    @Override
    public String toString() {
        return label;
    }
}
