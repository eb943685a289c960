/*
 * Holds an int language code and a name, with plain setters and getters and only the default
 * constructor.
 */
package com.qualerix.uxrvoice.data;

public class RemoveInstructBean {

    private int languageEnum;
    private String name;

    public void setLanguageEnum(int languageEnum) {
        this.languageEnum = languageEnum;
    }

    public int getLanguageEnum() {
        return languageEnum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
