/*
 * Gson fills LanguageModel from one entry of the panel's "languages" array. words holds the
 * translated texts and stays null when the entry has no words key.
 */
package com.milerix.ultra.models;

import com.google.gson.annotations.SerializedName;

/**
 * A language the panel offers, with the words of the interface in it.
 */
public class LanguageModel {
    @SerializedName("code")
    private String code;
    @SerializedName("name")
    private String name;
    @SerializedName("words")
    private WordModels words;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public WordModels getWords() {
        return words;
    }
}
