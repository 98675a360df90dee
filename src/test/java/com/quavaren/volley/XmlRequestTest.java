/*
 * Tests XmlRequest with a SAX handler that collects the text of elements of one name. The server
 * sends UTF-8 bytes labelled ISO-8859-1, so "Café" comes out right only when the handler's own
 * encoding wins. The tests cover encoding precedence, trying handlers in order, building a handler
 * in the background when none is given, and passing cached data to createErrorWithData on failure.
 * setUp creates a new server and queue for each test, and tearDown stops both.
 */
package com.quavaren.volley;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.quavaren.standin.Device;
import com.quavaren.xml.XmlItemHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class XmlRequestTest {

    /** Collects the text of each element of one name, optionally decoding with its own encoding. */
    static class NameHandler extends XmlItemHandler {
        /**
         * Texts of the matching elements in document order; this list itself becomes the request's
         * result.
         */
        final List<String> items = new ArrayList<>();
        private final String _element, _encoding;
        /**
         * Non-null only between a matching start and end tag, so character data outside those
         * elements is dropped.
         */
        private StringBuilder _text;

        NameHandler(String element, String encoding) {
            _element = element;
            _encoding = encoding;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // A new builder on each matching start tag discards any text not yet closed.
            if (qName.equals(_element)) _text = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (_text != null) _text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (qName.equals(_element)) {
                // Stores the collected text and clears the builder, so characters after this tag
                // are ignored.
                items.add(_text.toString());
                _text = null;
            }
        }

        @Override
        public String getCustomEncoding() {
            // Returns the encoding given to the constructor, which some tests pass as null.
            return _encoding;
        }

        @Override
        public int size() {
            // The item count; in the tests, a handler whose count stays zero is passed over for
            // the next one.
            return items.size();
        }
    }

    /**
     * Keeps the wrapped error and the cached list apart, so tests can check each separately.
     */
    static class CachedListError extends VolleyError {
        final VolleyError original;
        final List<String> data;

        CachedListError(VolleyError original, List<String> data) {
            this.original = original;
            this.data = data;
        }
    }

    static class ListRequest extends XmlRequest<List<String>> {
        ListRequest(String url, List<XmlItemHandler> handlers, Outcome outcome) {
            // The request's listeners write into the Outcome, which await polls.
            super(Request.Method.GET, url, handlers, outcome.result::set, outcome.error::set);
        }

        @Override
        protected VolleyError createErrorWithData(VolleyError volleyError, List<String> data) {
            // Wraps the failure together with the list parsed from the cache.
            return new CachedListError(volleyError, data);
        }

        @Override
        protected List<String> createFromXmlHandler(XmlItemHandler xmlHandler) {
            // Returns the handler's own list, not a copy.
            return ((NameHandler) xmlHandler).items;
        }
    }

    static class Outcome {
        final AtomicReference<List<String>> result = new AtomicReference<>();
        final AtomicReference<VolleyError> error = new AtomicReference<>();

        Outcome await() {
            // Returns on whichever of result or error arrives first.
            Device.runUntil(() -> result.get() != null || error.get() != null);
            return this;
        }
    }

    /**
     * The é is one character, but it becomes two bytes in UTF-8; decoded as ISO-8859-1, those
     * bytes would read as two wrong characters.
     */
    private static final String CAFE = "<list><dispensary>Caf\u00e9 Verde</dispensary><dispensary>Green Door</dispensary></list>";

    private LocalServer _server;
    private RequestQueue _queue;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        _server = new LocalServer();
        // The header names ISO-8859-1 while the body below is UTF-8, so the two encodings
        // disagree.
        _server.contentType = "text/xml; charset=ISO-8859-1";
        _server.body = CAFE.getBytes(UTF_8);
        _queue = QuavaRenVolley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        _queue.stop();
        _server.close();
    }

    /**
     * With no handlers given, the list passed on is empty.
     */
    private Outcome fetch(String path, XmlItemHandler... handlers) {
        Outcome outcome = new Outcome();
        _queue.add(new ListRequest(_server.url(path), Arrays.asList(handlers), outcome));
        return outcome.await();
    }

    @Test
    public void parsesWithTheHandlersOwnEncodingBeforeTheResponseCharset() {
        Outcome outcome = fetch("/dispensaries.xml", new NameHandler("dispensary", "UTF-8"));
        // The é comes out correctly, so the handler's UTF-8 took precedence over the header's
        // charset.
        assertEquals(Arrays.asList("Caf\u00e9 Verde", "Green Door"), outcome.result.get());
    }

    @Test
    public void triesHandlersInTurnUntilOneYieldsItems() {
        // The first handler finds no strain elements, so the second, with UTF-8, supplies the
        // result.
        Outcome second = fetch("/a.xml", new NameHandler("strain", "ISO-8859-1"), new NameHandler("dispensary", "UTF-8"));
        assertEquals(Arrays.asList("Caf\u00e9 Verde", "Green Door"), second.result.get());

        Outcome none = fetch("/b.xml", new NameHandler("strain", null), new NameHandler("doctor", null));
        // Neither handler matches anything; the result is an empty list rather than an error.
        assertEquals(Collections.emptyList(), none.result.get());
    }

    @Test
    public void buildsTheHandlerOnTheNetworkThreadWhenGivenNone() {
        AtomicReference<Thread> builtOn = new AtomicReference<>();
        Outcome outcome = new Outcome();
        // An empty handler list makes the request call createXmlItemHandlerInBackground,
        // overridden here to record its thread.
        _queue.add(new ListRequest(_server.url("/lazy.xml"), new ArrayList<>(), outcome) {
            @Override
            protected XmlItemHandler createXmlItemHandlerInBackground() {
                builtOn.set(Thread.currentThread());
                return new NameHandler("dispensary", "UTF-8");
            }
        });
        outcome.await();
        assertEquals(Arrays.asList("Caf\u00e9 Verde", "Green Door"), outcome.result.get());
        assertNotNull(builtOn.get());
        // The handler was built on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), builtOn.get());

        Outcome noHandler = fetch("/none.xml");
        // With no handlers and no override, the request fails with this message.
        assertEquals("No XML Handler", noHandler.error.get().getMessage());
    }

    @Test
    public void handsTheCachedResultToCreateErrorWithDataWhenOfflineOrTimedOut() {
        String path = "/cached.xml";
        // Served without cache headers, the stored entry is already expired, so each later request
        // goes to the network.
        assertEquals(2, fetch(path, new NameHandler("dispensary", "UTF-8")).result.get().size());
        // The first response is stored in the cache under its full URL.
        assertNotNull(_queue.getCache().get(_server.url(path)));

        _server.status = 500;
        // A 500 answer yields a plain ServerError, not a CachedListError, so server errors get no
        // cached data.
        assertTrue(fetch(path, new NameHandler("dispensary", "UTF-8")).error.get() instanceof ServerError);

        _server.delayMs = 2000;
        Outcome slow = new Outcome();
        ListRequest request = new ListRequest(_server.url(path), Collections.singletonList(new NameHandler("dispensary", "UTF-8")), slow);
        // 200 ms timeout with no retries, against a 2000 ms server delay.
        request.setRetryPolicy(new DefaultRetryPolicy(200, 0, 1f));
        _queue.add(request);
        CachedListError timedOut = (CachedListError) slow.await().error.get();
        assertTrue(timedOut.original instanceof TimeoutError);
        // The data is the list parsed from the cached response of the first fetch.
        assertEquals(Arrays.asList("Caf\u00e9 Verde", "Green Door"), timedOut.data);

        // Taken before close, because url reads the server's address.
        String url = _server.url(path);
        _server.close();
        Outcome offline = new Outcome();
        _queue.add(new ListRequest(url, Collections.singletonList(new NameHandler("dispensary", "UTF-8")), offline));
        CachedListError error = (CachedListError) offline.await().error.get();
        assertTrue(error.original instanceof NoConnectionError);
        assertEquals(Arrays.asList("Caf\u00e9 Verde", "Green Door"), error.data);
    }
}
