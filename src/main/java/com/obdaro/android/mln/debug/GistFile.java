package com.obdaro.android.mln.debug;

import com.google.gson.annotations.Expose;

/**
 * One file of a gist: its name and text.
 */
public class GistFile {
    @Expose
    private String filename;
    @Expose
    private String content;

    /**
     * The setters return this, so a file is built in one chain.
     */
    public GistFile setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public GistFile setContent(String content) {
        this.content = content;
        return this;
    }
}
