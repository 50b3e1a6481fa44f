/*
 * Performs HTTP GET and POST requests with Apache HttpClient and fills a ClientResponse either
 * with the decoded body text or with the number of bytes streamed into a file named by the
 * ClientRequest. The public get and post methods check the URL, create the response, and pick the
 * file or text variant depending on whether the request carries a file. Each private variant
 * builds a new client from this instance's timeouts, proxy, proxy credentials and shared header
 * list. It then runs one request, accepts only status 200, and closes the client in a finally
 * block. Settings are read when a request starts, so setters and addHeader only affect calls made
 * after them.
 */
package com.obtera.util.net;

import com.obtera.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Client used to access data from remote HTTP server using GET or POST operation
 * 
 * To use this utility just instantiate it and call get() or post() methods. 
 */
public class HttpClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClient.class);

    public static final String AUTH_TYPE_NTLM = "NTLM";
    public static final String AUTH_TYPE_BASIC = "BASIC";
    public static final String AUTH_TYPE_KERBEROS = "KERBEROS";
    
    /**
     * Shared default headers, passed to every client built by the four request methods; entries
     * are only ever added, so each header applies to every later request.
     */
    private final List<Header> headers = new ArrayList<Header>();
    public static final int BUFFER_SIZE_DEFAULT = 8192;
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;
    /**
     * Character limit for the text variants, 100,000,000 chars; the decoded body is counted as it
     * is read, not the raw bytes.
     */
    public static final long MAX_BUFFER_LENGTH = 100*1000000;
    public static final long MAX_FILE_LENGTH = 1000*1000000;
    /**
     * Both defaults are milliseconds, 30 s to connect and 200 s for the other waits, because
     * RequestConfig takes millisecond values.
     */
    public static final int CONN_TIMEOUT_DEFAULT = 30000;
    public static final int TIMEOUT_DEFAULT = 200000;
    public static final int PROXY_PORT_DEFAULT = 8080;
    
    private int connTimeout = CONN_TIMEOUT_DEFAULT;
    private int timeout = TIMEOUT_DEFAULT;
    
    /**
     * Stays null unless set; with a null or unrecognised type, the GET paths add no target
     * credentials even when authName is set.
     */
    private String authType;
    private String hostName;
    private String domain;
    private String authName;
    private String authPass;
    private String proxyHost;
    /**
     * Only used when proxyHost is non-empty; see getProxy.
     */
    private int proxyPort = PROXY_PORT_DEFAULT;
    private String proxyAuthName;
    private String proxyAuthPass;
    

    public HttpClient() {

        try {
            // Host name and domain of the local machine are used for NTLM credentials
            InetAddress inetAddress = InetAddress.getLocalHost();
            // hostName and domain are fixed here for the object's lifetime and are later passed as
            // workstation and domain in NTLM credentials by the text GET.
            hostName = inetAddress.getHostName();                     
            String canonicalHostName=inetAddress.getCanonicalHostName();
            // For example, host name "node1" and canonical name "node1.lan.local" match the
            // "node1." prefix, and substring(6) gives the domain "lan.local"; a canonical name
            // without that prefix, such as an IP literal, leaves the domain empty.
            if(canonicalHostName.startsWith(hostName+".")) {
                domain= canonicalHostName.substring(hostName.length()+1);
            } else {
                domain= "";
            }
        } catch(UnknownHostException e) {
            LOGGER.warn("Cannot get host name initializing HttpClient: "+e);
            // When the local address cannot be resolved, construction still succeeds, using
            // "localhost" and an empty domain.
            hostName="localhost";
            domain="";
        }
    }
    
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(final int timeout) {
		// Used both as the wait for a pooled connection and as the socket read timeout, in
		// milliseconds.
		this.timeout = timeout;
	}

	public int getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(final int connTimeout) {
		// Applies only to establishing the TCP connection, in milliseconds.
		this.connTimeout = connTimeout;
	}

	/**
     * Set authentication type used 
     * 
     * @param authType
     * @see #AUTH_TYPE_NTLM
     * @see #AUTH_TYPE_BASIC
     * @see #AUTH_TYPE_KERBEROS
     */
	public void setAuthType(final String authType) {
		// Compared case-sensitively against the AUTH_TYPE constants, and only by the GET paths;
		// "basic", for example, matches none of them, and the POST paths never read this value.
		this.authType = authType;
	}

	public String getAuthName() {
		return authName;
	}

	public void setAuthName(final String authName) {
		this.authName = authName;
	}

	public String getAuthPass() {
		return authPass;
	}

	public void setAuthPass(final String authPass) {
		this.authPass = authPass;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(final String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(final int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyAuthName() {
		return proxyAuthName;
	}

	public void setProxyAuthName(final String proxyAuthName) {
		this.proxyAuthName = proxyAuthName;
	}

	public String getProxyAuthPass() {
		return proxyAuthPass;
	}

	public void setProxyAuthPass(final String proxyAuthPass) {
		this.proxyAuthPass = proxyAuthPass;
	}

	/**
     * @return The proxy to send requests through, or null to connect directly
     */
	private HttpHost getProxy() {
		// A null proxyHost and an empty one both mean a direct connection; a new HttpHost is built
		// on each call from the current host and port.
		return (proxyHost != null && proxyHost.length() > 0) ? new HttpHost(proxyHost, proxyPort) : null;
	}

	/**
     * @return Credentials provider holding the proxy credentials, when they are set
     */
	private CredentialsProvider newCredentialsProvider() {
		final CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// Proxy credentials are registered only when a proxy is in use and a proxy user name is
		// given, scoped to that proxy's host and port so they are not offered to the target
		// server.
		if(getProxy()!=null && proxyAuthName!=null && proxyAuthName.length()>0) {
			credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyAuthName, proxyAuthPass));
		}
		return credsProvider;
	}

	/**
     * @return List of headers
     */
    public List<Header> getHeaders() {
        // Returns the live list, not a copy; headers added or removed through it change what later
        // requests send.
        return headers;
    }

    /**
     * Add new header and value for each subsequent HTTP call
     * 
     * @param name Header name
     * @param value Header value
     */
    public void addHeader(final String name, final String value) {
        // Duplicate names are kept; adding the same name twice sends both headers.
        final BasicHeader header = new BasicHeader(name, value);
        headers.add(header);
    }

    public ClientResponse get(final ClientRequest clientRequest) throws IOException {
        String url = clientRequest.getUrl();
        if(url==null) {
            throw new IOException("HttpClient.get() The URL is null");
        }
        
        final ClientResponse clientResponse = new ClientResponse(clientRequest);
        File file = clientRequest.getFile();
        // Without a file, the body is decoded into text using the request's encoding; with a file,
        // raw bytes are written to it and the encoding is not used.
        if(file==null) {
            get(url, clientRequest.getEncoding(), clientResponse);            
        } else {
            get(url, file, clientResponse);
        }
        
        return clientResponse;
    }

    /**
     * 
     * @throws IOException Thrown if request cannot be processed
     */
    public ClientResponse post(final ClientRequest clientRequest) throws IOException {
        String url = clientRequest.getUrl();
        if(url==null) {
            throw new IOException("HttpClient.post() The URL is null");
        }
        
        final ClientResponse clientResponse = new ClientResponse(clientRequest);
        File file = clientRequest.getFile();
        // The request content is sent as the body in both branches; the encoding reaches only the
        // text variant.
        if(file==null) {
            post(url, clientRequest.getContent(), clientRequest.getEncoding(), clientResponse);            
        } else {
            post(url, clientRequest.getContent(), file, clientResponse);            
        }

        return clientResponse;
    }
    
    private void get(final String url, final File file, final ClientResponse clientResponse) throws IOException {
        if(url==null) {
            throw new IOException("HttpClient.get() The URL is null");
        }
        
        // connTimeout bounds the TCP connect, while timeout bounds both leasing a connection and
        // socket inactivity.
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connTimeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .setProxy(getProxy())
                .build();
        // A new client per call means no connections are reused between calls; the finally block
        // below closes it.
        final CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setDefaultHeaders(headers)
                .setDefaultCredentialsProvider(newCredentialsProvider())
                .build();

        HttpGet httpGet = null;
        try {
            final URL targetUrl=new URL(url);
            httpGet = new HttpGet(url);
        
            final HttpClientContext context = HttpClientContext.create();
            // A missing or empty authName skips target authentication entirely, leaving only the
            // client defaults such as proxy credentials.
            if(authName!=null && authName.length()>0) {
                final HttpHost targetHost=new HttpHost(targetUrl.getHost(), targetUrl.getPort(), targetUrl.getProtocol());
                CredentialsProvider credsProvider = newCredentialsProvider();
                if(AUTH_TYPE_BASIC.equals(authType)) {
                    credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(authName, authPass));

                    // Seeding the auth cache with a Basic scheme for the target host makes the
                    // client send the Authorization header with the first request instead of
                    // waiting for a 401 challenge.
                    final AuthCache authCache = new BasicAuthCache();
                    BasicScheme basicAuth = new BasicScheme();
                    authCache.put(targetHost, basicAuth);
                    context.setCredentialsProvider(credsProvider);
                    context.setAuthCache(authCache);
                } else if(AUTH_TYPE_NTLM.equals(authType)) {
                    // In this file variant, NTLM credentials carry an empty workstation and
                    // domain, and no auth cache is seeded, so they are used only after the server
                    // issues a challenge.
                    credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(authName, authPass, "",""));
                    context.setCredentialsProvider(credsProvider);
                } else if(AUTH_TYPE_KERBEROS.equals(authType)) {
                    // Thrown inside the try, so the IOException catch below rewraps it, and the
                    // caller sees it prefixed with "IOException" and the URL.
                    throw new IOException("Kerberos Authentication not implemented in current version!");
                }
            }

            // A credentials provider placed in the context is used instead of the client's
            // default; because it was built by newCredentialsProvider, it still holds any proxy
            // credentials.
            final CloseableHttpResponse response = client.execute(httpGet, context);
            final HttpEntity entity = response.getEntity();
            // The entity is checked before the status, so a response with no body fails here even
            // if its status is 200.
            if (entity == null) {
                LOGGER.error("Unable to download file from url "+url);
                throw new IOException("Unable to download file from url "+url);
            }

            int statusCode=response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted; for example, 201 or 206 is rejected, and the catch
            // below rewraps the message.
            if(statusCode!=HttpStatus.SC_OK) {
                LOGGER.error("Unable to download file from url "+url+" statusCode:"+statusCode);
                throw new IOException("Cannot download file from url "+url+" HTTP Code: "+statusCode);
            }
        
            final InputStream stream = entity.getContent();
            long totalBytes=0;
            @SuppressWarnings("resource")
            final BufferedInputStream bis=new BufferedInputStream(stream);
            @SuppressWarnings("resource")
            final FileOutputStream fos=new FileOutputStream(file);
            final byte[] bytes=new byte[BUFFER_SIZE_DEFAULT];
            try {
                int byteCount = bis.read(bytes);
                // Copies the body in reads of at most 8192 bytes, adding each count to totalBytes
                // so the stored length equals the bytes written to the file.
                while ((byteCount != -1) && (byteCount <= BUFFER_SIZE_DEFAULT)) {
                    fos.write(bytes, 0, byteCount);
                    totalBytes+=byteCount;
                    byteCount=bis.read(bytes);
                }
        
                // For last chunk
                if (byteCount != -1) {
                    fos.write(bytes, 0, byteCount);
                    totalBytes+=byteCount;
                }
            } finally {
                fos.close();
                bis.close();
            }

            // Status and length are set only after the file is fully written and closed; a failure
            // leaves them unset, while the file keeps whatever was written before it.
            clientResponse.setStatusCode(statusCode);
            clientResponse.setContentLength(totalBytes);
        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException are subclasses of IOException, so these
            // catches must come before the general one to keep their own messages.
            throw new IOException("Invalid get url " + e);
        } catch (ProtocolException e) {
            throw new IOException("Connection Exception " + e);
        } catch (IOException e) {
            throw new IOException("IOException " + e +" downloading file from url " + url);
        } finally {
            // The request's connection is released first, and then the per-call client is closed.
            if(httpGet!=null) {
                httpGet.releaseConnection();
            }
            try {
                // Closed on failure too. A close failure is logged and not thrown, so a finished
                // download still succeeds.
                client.close();
            } catch(IOException e) {
                LOGGER.error("Error: "+e+" Unable to close client to url "+url);
            }
        }
    }
    
    /**
     * Execute HTTP get and store response body as String in the response. Use default or specified encoding
     * 
     * @param url Url
     * @param encoding Response encoding charset. Use null for default UTF-8 encoding
     * @param clientResponse Response receiving body, length, status code and optional checksum
     * @throws IOException 
     */
    private void get(final String url, final String encoding, final ClientResponse clientResponse) throws IOException {
        if(url==null) {
            throw new IOException("HttpClient.get() The URL is null");
        }
    
        final StringBuilder output = new StringBuilder();
        final String enc;
    
        // Encoding is used to decode the response; an unsupported name makes InputStreamReader
        // throw UnsupportedEncodingException, which the IOException catch rewraps.
        if(encoding==null) {
            enc="UTF-8";
        } else {
            enc=encoding;
        }
    
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connTimeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .setProxy(getProxy())
                .build();
        final CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setDefaultHeaders(headers)
                .setDefaultCredentialsProvider(newCredentialsProvider())
                .build();
        
        HttpGet httpGet = null;
        try {
            final URL targetUrl=new URL(url);
            httpGet = new HttpGet(url);
            final HttpClientContext context = HttpClientContext.create();
            // Same Basic handling as the file variant; the NTLM branch differs below.
            if(authName!=null && authName.length()>0) {
                final HttpHost targetHost=new HttpHost(targetUrl.getHost(), targetUrl.getPort(), targetUrl.getProtocol());
                CredentialsProvider credsProvider = newCredentialsProvider();
                if(AUTH_TYPE_BASIC.equals(authType)) {
                    credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), new UsernamePasswordCredentials(authName, authPass));

                    final AuthCache authCache = new BasicAuthCache();
                    final BasicScheme basicAuth = new BasicScheme();
                    authCache.put(targetHost, basicAuth);
                    context.setCredentialsProvider(credsProvider);
                    context.setAuthCache(authCache);
                } else if(AUTH_TYPE_NTLM.equals(authType)) {
                    // Unlike the file variant, NTLM credentials here carry the local host name and
                    // domain found by the constructor, and the auth cache is seeded with an NTLM
                    // scheme for the target host.
                    credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(authName, authPass, hostName, domain));
                    final AuthCache authCache = new BasicAuthCache();
                    final NTLMScheme scheme=new NTLMScheme();
                    authCache.put(targetHost, scheme);
                    context.setCredentialsProvider(credsProvider);
                    context.setAuthCache(authCache);
                } else if(AUTH_TYPE_KERBEROS.equals(authType)) {
                    throw new IOException("Kerberos Authentication is not implemented!");
                }
            }
        
            final CloseableHttpResponse response = client.execute(httpGet, context);
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                LOGGER.error("Unable to download file from url "+url);
                throw new IOException("Unable to download file from url "+url);
            }
        
            final int statusCode=response.getStatusLine().getStatusCode();
            if(statusCode!=HttpStatus.SC_OK) {
                LOGGER.error("Unable to download file from url "+url+" statusCode:"+statusCode);
                throw new IOException("Unable to download file from url "+url+" HTTP Code: "+statusCode);
            }
            final InputStream stream = entity.getContent();
            final InputStreamReader reader = new InputStreamReader(stream, enc);
            // Reads one char at a time until read() returns -1, so the length limit is checked
            // after every character.
            int i = reader.read();
            while (i >= 0) {
                final char c = (char) i;
                output.append(c);
                // Checked after each append, so with the 100,000,000 limit, the 100,000,001st
                // character triggers the error, and the catch below rewraps it.
                if(output.length()>MAX_BUFFER_LENGTH) {
                    throw new IOException("Too long input from URL "+url);
                }
                i=reader.read();
            }
            reader.close();
        
            final String out=output.toString();
            clientResponse.setContent(out);
            // The length is the decoded String length in UTF-16 units, not bytes; for example, "é"
            // is two bytes in UTF-8 but counts as 1.
            clientResponse.setContentLength(out.length());
            // The checksum is taken with StringUtil.getMD5 over the decoded text, not the raw
            // bytes; a NoSuchAlgorithmException becomes an "MD5 error" IOException.
            if(clientResponse.getClientRequest().isCalcChksum()) {
                clientResponse.setChksum(StringUtil.getMD5(clientResponse.getContent()));
            }
            // The status is set last, so a failure in reading or checksumming leaves it unset.
            clientResponse.setStatusCode(statusCode);
        } catch (MalformedURLException e) {
            throw new IOException("Invalid get url " + e);
        } catch (ProtocolException e) {
            throw new IOException("Connection Exception " + e);
        } catch (IOException e) {
            throw new IOException("IOException " + e +" downloading file from url " + url);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 error: " + e);
        } finally {
            if(httpGet!=null) {
                httpGet.releaseConnection();
            }
            try {
                client.close();
            } catch(IOException e) {
                LOGGER.error("Error: "+e+" Unable to close client to url "+url);
            }
        }
    }
    
    private void post(final String url, final String content, final File file, final ClientResponse clientResponse) throws IOException {
        if(url==null) {
            throw new IOException("HttpClient.get() The URL is null");
        }
        
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connTimeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .setProxy(getProxy())
                .build();
        final CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setDefaultHeaders(headers)
                .setDefaultCredentialsProvider(newCredentialsProvider())
                .build();
        HttpPost httpPost = null;
        
        try {
            httpPost = new HttpPost(url);
            // This variant takes no encoding, so the body uses StringEntity's library default
            // charset and content type.
            StringEntity entityReq=new StringEntity(content);
            httpPost.setEntity(entityReq);

            // authType is not consulted here; any non-empty authName adds a Basic Authorization
            // header built from authName and authPass to the first request, with no challenge
            // needed.
            if(authName!=null && authName.length()>0) {
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(authName, authPass);
                httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));
            }

            // No context is passed, so only the client defaults apply: proxy credentials and the
            // shared headers.
            final CloseableHttpResponse response = client.execute(httpPost);
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                LOGGER.error("Unable to download file from url "+url);
                throw new IOException("Unable to download file from url "+url);
            }

            int statusCode=response.getStatusLine().getStatusCode();
            if(statusCode!=HttpStatus.SC_OK) {
                LOGGER.error("Unable to download file from url "+url+" statusCode:"+statusCode);
                throw new IOException("Unable to download file from url "+url+" HTTP Code: "+statusCode);
            }
        
            final InputStream stream = entity.getContent();
            long totalBytes=0;
            @SuppressWarnings("resource")
            final BufferedInputStream bis=new BufferedInputStream(stream);
            @SuppressWarnings("resource")
            final FileOutputStream fos=new FileOutputStream(file);
            final byte[] bytes=new byte[BUFFER_SIZE_DEFAULT];
            try {
                int byteCount = bis.read(bytes);
                while ((byteCount != -1) && (byteCount <= BUFFER_SIZE_DEFAULT)) {
                    fos.write(bytes, 0, byteCount);
                    totalBytes+=byteCount;
                    byteCount=bis.read(bytes);
                }
        
                // For last chunk
                if (byteCount != -1) {
                    fos.write(bytes, 0, byteCount);
                    totalBytes+=byteCount;
                }
            } finally {
                fos.close();
                bis.close();
            }

            // totalBytes is the byte count written to the file; since each read returns at most
            // 8192 bytes, a 20000-byte body takes at least three reads.
            clientResponse.setStatusCode(statusCode);
            clientResponse.setContentLength(totalBytes);
        } catch (MalformedURLException e) {
            throw new IOException("Invalid post url " + e);
        } catch (AuthenticationException e) {
            throw new IOException("Invalid credentials " + e);
        } catch (ProtocolException e) {
            throw new IOException("Connection Exception " + e);
        } catch (IOException e) {
            throw new IOException("IOException " + e +" downloading file from url " + url);
        } finally {
            if(httpPost!=null) {
                httpPost.releaseConnection();
            }
            try {
                client.close();
            } catch(IOException e) {
                LOGGER.error("Error: "+e+" Unable to close client to url "+url);
            }
        }
    }
    
    private void post(final String url, final String content, final String encoding, final ClientResponse clientResponse) throws IOException {
        if(url==null) {
            throw new IOException("HttpClient.post() The URL is null");
        }
        
        final StringBuilder output = new StringBuilder();
        final String enc;
        if(encoding==null) {
            enc="UTF-8";
        } else {
            enc=encoding;
        }
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connTimeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .setProxy(getProxy())
                .build();
        final CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setDefaultHeaders(headers)
                .setDefaultCredentialsProvider(newCredentialsProvider())
                .build();        
        HttpPost httpPost = null;
        
        try {
            httpPost = new HttpPost(url);
            // The same encoding encodes the request body here and decodes the response text below.
            final StringEntity entityReq=new StringEntity(content, enc);
            httpPost.setEntity(entityReq);
            
            if(authName!=null && authName.length()>0) {
                final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(authName, authPass);
                // If building the header fails with AuthenticationException, the catch below
                // reports it as "Invalid credentials".
                httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));
            }
        
            // As in the file POST, no context is passed, so the target is never challenged through
            // a credentials provider; only the header added above authenticates.
            final CloseableHttpResponse response = client.execute(httpPost);
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                LOGGER.error("Unable to download file from url : "+url);
                throw new IOException("Unable to download file from url : "+url);
            }
            final int statusCode=response.getStatusLine().getStatusCode();
            if(statusCode!=HttpStatus.SC_OK) {
                LOGGER.error("Unable to download file from url "+url+" statusCode:"+statusCode);
                throw new IOException("Unable to download file from url "+url+" HTTP Code: "+statusCode);
            }
        
            final InputStream stream = entity.getContent();
            // Decoded with the same encoding as the request body; the read loop applies the
            // MAX_BUFFER_LENGTH check per character.
            final InputStreamReader reader = new InputStreamReader(stream, enc);
            int i = reader.read();
            while (i >= 0) {
                final char c = (char) i;
                output.append(c);
                if(output.length()>MAX_BUFFER_LENGTH) {
                    throw new IOException("Too long input from URL "+url);
                }
                i=reader.read();
            }
            reader.close();
        
            final String out=output.toString();
            clientResponse.setContent(out);
            // Counted in chars of the decoded text, the same as the text GET.
            clientResponse.setContentLength(out.length());
            if(clientResponse.getClientRequest().isCalcChksum()) {
                clientResponse.setChksum(StringUtil.getMD5(clientResponse.getContent()));
            }
            // Set only after the content, length and optional checksum have all succeeded.
            clientResponse.setStatusCode(statusCode);
        } catch (MalformedURLException e) {
            throw new IOException("Invalid post url " + e);
        } catch (AuthenticationException e) {
            throw new IOException("Invalid credentials " + e);
        } catch (ProtocolException e) {
            throw new IOException("Connection Exception " + e);
        } catch (IOException e) {
            throw new IOException("IOException " + e +" downloading file from url " + url);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 error: " + e);
        } finally {
            if(httpPost!=null) {
                httpPost.releaseConnection();
            }
            try {
                client.close();
            } catch(IOException e) {
                LOGGER.error("Error: "+e+" Unable to close client to url "+url);
            }
        }
    }
}
