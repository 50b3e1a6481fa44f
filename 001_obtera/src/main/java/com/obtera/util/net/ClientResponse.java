/*
 * Holds the result of sending a ClientRequest: the request itself, its URL, a status code,
 * content, a checksum and a content length. The constructor copies the request's URL into its own
 * field once. After that, setUrl on the request or setClientRequest here leaves this url
 * unchanged.
 */
package com.obtera.util.net;

public class ClientResponse {

    private ClientRequest clientRequest;

    private String url;

    private int statusCode;

    private String statusText;

    private String content;

    private String chksum;

    private long contentLength;

    /**
     * The request must not be null, since getUrl is called on it at once.
     */
    public ClientResponse(final ClientRequest clientRequest) {
        this.clientRequest = clientRequest;
        this.url = clientRequest.getUrl();
    }

    public ClientRequest getClientRequest() {
        return clientRequest;
    }

    public void setClientRequest(final ClientRequest clientRequest) {
        this.clientRequest = clientRequest;
    }

    public String getChksum() {
        return chksum;
    }

    public void setChksum(final String chksum) {
        this.chksum = chksum;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(final long contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(86);
        buf.append("ClientResponse:{url:\"");
        buf.append(url);
        buf.append("\", statusCode:\"");
        buf.append(statusCode);
        buf.append("\", statusText:\"");
        buf.append(statusText);
        buf.append("\", chksum:\"");
        buf.append(chksum);
        buf.append("\", request:\"");
        // The nested request prints through its own toString, which shortens its content; this
        // response's content and contentLength are left out.
        buf.append(clientRequest);
        buf.append("\"}");
        return buf.toString();
    }
}
