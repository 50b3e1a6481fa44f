package com.obtera.sandi.base.model;

/**
 * A piece of a text with its begin and end character offsets in that text.
 */
public class Token {

    protected String text;
    protected int begin;
    protected int end;

    public Token(String text, int begin, int end) {
        this.text = text;
        this.begin = begin;
        this.end = end;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }
}
