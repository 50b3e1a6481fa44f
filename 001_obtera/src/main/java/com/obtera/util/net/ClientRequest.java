/*
 * Mutable holder for one outgoing request: a URL, optionally an encoding or a local file, a
 * content string and a flag asking for a checksum. Each constructor sets the URL and at most one
 * of encoding or file. Every other field starts as null or false and is filled in through setters.
 */
package com.obtera.util.net;

import com.obtera.util.StringUtil;

import java.io.File;

public class ClientRequest {

    private String url;

    private File file;

    private String encoding;

    private String content;

    /**
     * False until setCalcChksum is called, since no constructor sets it.
     */
    private boolean calcChksum;

    public ClientRequest(final String url) {
        this.url = url;
    }

    public ClientRequest(final String url, final String encoding) {
        this.url = url;
        this.encoding = encoding;
    }

    public ClientRequest(final String url, final File file) {
        this.url = url;
        this.file = file;
    }

    public boolean isCalcChksum() {
        return calcChksum;
    }

    public void setCalcChksum(final boolean calcChksum) {
        this.calcChksum = calcChksum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public void setFile(final File file) {
        this.file = file;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(64);
        buf.append("ClientRequest:{url:\"");
        buf.append(url);
        buf.append("\", file:\"");
        buf.append(file);
        buf.append("\", encoding:\"");
        buf.append(encoding);
        buf.append("\", content:\"");
        // Only content passes through StringUtil.shorten; url, file and encoding are appended as
        // is, so a null one prints as null.
        buf.append(StringUtil.shorten(content));
        buf.append("\"}");
        return buf.toString();
    }
}
