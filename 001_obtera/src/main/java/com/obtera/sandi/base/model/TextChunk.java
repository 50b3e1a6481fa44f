package com.obtera.sandi.base.model;

import java.io.Serializable;

/**
 * A piece of a text with its begin and end offsets in that text, the document field it came
 * from and that field's type (high, low or content).
 */
public class TextChunk implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String text;
    protected int begin;
    protected int end;
    protected String field;
    protected String type;

    public TextChunk() {
    }

    public TextChunk(String text, int begin, int end) {
        this.text = text;
        this.begin = begin;
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setType(String type) {
        this.type = type;
    }
}
