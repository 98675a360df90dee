/*
 * Fetches XML over Volley and turns it into a result through one or more SAX content handlers. The
 * response bytes are decoded using each handler's custom encoding, or otherwise the charset from
 * the response headers. Parsing runs with external entities turned off. With several handlers,
 * each parses in turn until one collects items, and a successful result carries the cache headers
 * from the response. On a connection failure or timeout, the cached copy for the URL is parsed the
 * same way, and the subclass wraps the result into an error. Subclasses build the result and the
 * error, and may supply a handler lazily.
 */
package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class XmlRequest<T> extends Request<T> {

    private static final String TAG = XmlRequest.class.getSimpleName();

    private final Response.Listener<T> _listener;

    private RequestQueue _requestQueue;
    /**
     * Not final, because an empty list is replaced with a lazily created handler on the first
     * parse.
     */
    private List<XmlItemHandler> _xmlItemHandlers;

    /**
     * Make an XML Request
     *
     * @param method            HTTP method to use
     * @param url               URL to fetch the XML at
     * @param xmlItemHandler    XmlItemHandler subclass to handle the response
     * @param listener          Listener to receive the result created from the XmlItemHandler upon
     *                          a successful response.
     * @param errorListener     Error listener
     */
    public XmlRequest(int method, String url, XmlItemHandler xmlItemHandler, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        // Arrays.asList wraps the single handler in a fixed-size list, so it takes the
        // single-handler path when parsing.
        this(method, url, Arrays.asList(xmlItemHandler), listener, errorListener);
    }

    /**
     * Make an XML Request
     *
     * @param method            HTTP method to use
     * @param url               URL to fetch the XML at
     * @param xmlItemHandlers   List of XmlItemHandler subclasses. Response is parsed by each in turn
     *                          until one produces items.
     * @param listener          Listener to receive the result created from the XmlItemHandler upon
     *                          a successful response.
     * @param errorListener     Error listener
     */
    public XmlRequest(int method, String url, List<XmlItemHandler> xmlItemHandlers, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        _listener = listener;
        _xmlItemHandlers = xmlItemHandlers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // An empty list asks the subclass for a handler on the worker thread; the default returns
        // null, which ends in a "No XML Handler" error.
        if (_xmlItemHandlers.size() == 0) {
            final XmlItemHandler xmlItemHandler = createXmlItemHandlerInBackground();
            if (xmlItemHandler != null) {
                // The replacement is kept, so later parses, including a re-parse of cached data,
                // reuse the same handler.
                _xmlItemHandlers = Arrays.asList(xmlItemHandler);
            } else {
                return Response.error(new VolleyError("No XML Handler"));
            }
        }

        String encoding = null;
        String xmlString = null;

        if (_xmlItemHandlers.size() == 1) {
            final XmlItemHandler xmlItemHandler = _xmlItemHandlers.get(0);

            encoding = xmlItemHandler.getCustomEncoding();
            // The handler's own encoding wins over the header charset.
            if (encoding == null) {
                encoding = HttpHeaderParser.parseCharset(response.headers);
            }

            try {
                xmlString = new String(response.data, encoding);
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "UnsupportedEncodingException with " + encoding, e);
                // An unknown encoding name falls back to the platform default charset rather than
                // failing the request.
                xmlString = new String(response.data);
            }

            try {
                final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                final SAXParser parser = parserFactory.newSAXParser();
                final XMLReader reader = parser.getXMLReader();
                // Turning off both external entity features stops the parser from loading entities
                // that the XML names outside the document.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                reader.setContentHandler(xmlItemHandler);
                final InputSource source = new InputSource(new StringReader(xmlString));
                reader.parse(source);
            } catch (SAXException e) {
                Log.e(TAG, "SAXException parsing data: " + e.getMessage());
                return Response.error(new ParseError(e));
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage());
                return Response.error(new ParseError(e));
            } catch (IOException e) {
                Log.e(TAG, "IOException parsing data: " + e.getMessage());
                return Response.error(new ParseError(e));
            }

            // The cache entry comes from the response headers, so Volley can store this response
            // for later reuse, including the offline fallback in parseNetworkError.
            return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
        } else {
            XmlItemHandler lastOne = null;

            for (XmlItemHandler xmlItemHandler : _xmlItemHandlers) {
                String currentEncoding = xmlItemHandler.getCustomEncoding();
                if (currentEncoding == null) {
                    currentEncoding = HttpHeaderParser.parseCharset(response.headers);
                }

                // encoding starts as null and equalsIgnoreCase(null) is false, so the first
                // handler always decodes; later handlers reuse the text unless their encoding
                // differs, for example UTF-8, UTF-8, then ISO-8859-1 decodes twice.
                if (!currentEncoding.equalsIgnoreCase(encoding)) {
                    xmlString = null;
                    encoding = currentEncoding;
                }

                if (xmlString == null) {
                    try {
                        xmlString = new String(response.data, currentEncoding);
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "UnsupportedEncodingException with " + currentEncoding, e);
                        xmlString = new String(response.data);
                    }
                }

                try {
                    final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                    final SAXParser parser = parserFactory.newSAXParser();
                    final XMLReader reader = parser.getXMLReader();
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                    reader.setContentHandler(xmlItemHandler);
                    final InputSource source = new InputSource(new StringReader(xmlString));
                    reader.parse(source);
                } catch (SAXException e) {
                    Log.e(TAG, "SAXException parsing data: " + e.getMessage());
                    return Response.error(new ParseError(e));
                } catch (ParserConfigurationException e) {
                    Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage());
                    return Response.error(new ParseError(e));
                } catch (IOException e) {
                    Log.e(TAG, "IOException parsing data: " + e.getMessage());
                    return Response.error(new ParseError(e));
                }

                // The first handler that collects at least one item produces the result, and the
                // handlers after it are never run.
                if (xmlItemHandler.size() > 0) {
                    return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
                }

                lastOne = xmlItemHandler;
            }

            // No handler found items, so the result is built from the last handler in the list.
            if (lastOne != null) {
                return Response.success(createFromXmlHandler(lastOne), HttpHeaderParser.parseCacheHeaders(response));
            }
        }

        return Response.error(new VolleyError("No Handler."));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Only connection failures and timeouts fall back to the cache; other errors, such as
        // server errors, pass through unchanged.
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError) {

            final Cache cache = _requestQueue.getCache();
            final Cache.Entry entry = cache.get(getUrl());
            if (entry != null && entry.data != null) {
                // The cached copy goes through the same parsing as a live response; a parse
                // failure gives an error response with a null result, so the original error is
                // kept.
                final Response<T> response = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
                if (response.result != null) {
                    volleyError = createErrorWithData(volleyError, response.result);
                }
            }
        }
        return volleyError;
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    protected RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    /**
     * Called only when the handler list is empty, from the worker thread that parses the response.
     */
    protected XmlItemHandler createXmlItemHandlerInBackground() {
        return null;
    }

    /**
     * Called from parseNetworkError with data parsed from the cache, so the error listener can
     * still show stale content.
     */
    protected abstract VolleyError createErrorWithData(VolleyError volleyError, T data);
    protected abstract T createFromXmlHandler(XmlItemHandler xmlHandler);
}
