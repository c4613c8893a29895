/*
 * Holds three strings (name, description and value) that are set once in the constructor and only
 * read back through getters. None of them is checked, so any may be null.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class Triple {
    private final String name, description, value;

    public Triple(String name, String description, String value) {
        this.name = name;
        this.description = description;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }
}
