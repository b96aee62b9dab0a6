/*
 * Holds the JSON body of a gist post for Gson. The setters return this so that calls chain, and
 * @Expose marks the three fields that a Gson set to serialize only exposed fields writes.
 */
package com.obdaro.android.mln.debug;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A gist posted without an account: a description and files by name.
 */
public class AnonymousGist {
    @Expose
    private String description;
    /**
     * The JSON key is "public", a word Java cannot use as a field name.
     */
    @Expose
    @SerializedName("public")
    private boolean isPublic;
    @Expose
    private Map<String, GistFile> files;

    public AnonymousGist setDescription(String description) {
        this.description = description;
        return this;
    }

    public AnonymousGist setPublic(boolean isPublic) {
        this.isPublic = isPublic;
        return this;
    }

    public AnonymousGist setFiles(Map<String, GistFile> files) {
        this.files = files;
        return this;
    }
}
