package com.brarifen.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.brarifen.web.WebStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Puts the app online through the web stand-in (stubs/com/brarifen/web): starts it, sends the
 * app's http and https requests to it, and gives the active network INTERNET and VALIDATED.
 * The URL handler is installed once per JVM; each Robolectric sandbox hands it its own route
 * through the system properties, since one JVM runs several sandboxes.
 */
final class Online {
    private static final String ROUTE = "mycar.web.route", PLAIN = "mycar.web.plain";

    private Online() { }

    /** Starts the stand-in and routes this sandbox's app to it; returns the stand-in's port. */
    static int start() throws IOException {
        int port = WebStandIn.start();
        Properties jvm = System.getProperties();
        // Only this test's application goes online: a later test that does not start it stays offline.
        Context app = RuntimeEnvironment.getApplication();
        synchronized (jvm) {
            if (!jvm.containsKey(PLAIN)) {
                // Made before the factory, these keep the JDK's own handlers for what is not the app's.
                jvm.put(PLAIN, new URL[] {new URL("http://127.0.0.1/"), new URL("https://127.0.0.1/")});
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                        : new URLStreamHandler() {
                            @Override protected URLConnection openConnection(URL url) throws IOException {
                                @SuppressWarnings("unchecked")
                                Function<URL, URLConnection> route = (Function<URL, URLConnection>) System.getProperties().get(ROUTE);
                                try { return route.apply(url); } catch (UncheckedIOException e) { throw e.getCause(); }
                            }
                        });
            }
            jvm.put(ROUTE, (Function<URL, URLConnection>) url -> {
                try { return open(url, RuntimeEnvironment.getApplication() == app ? port : -1); }
                catch (IOException e) { throw new UncheckedIOException(e); }
            });
        }
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The network watch installs once per process, on the first test's application: start it afresh.
        WeatherNetwork.installed = false;
        return port;
    }

    /** The app's requests (the first caller outside the JDK is the app's) go to the stand-in on port (none: -1), the rest as they are. */
    private static URLConnection open(URL url, int port) throws IOException {
        URL[] plain = (URL[]) System.getProperties().get(PLAIN);
        boolean secure = url.getProtocol().equals("https");
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(type -> !type.getName().matches("(java|javax|sun|jdk)\\..*") && !type.getName().startsWith(Online.class.getName()))
                .findFirst().orElse(Object.class));
        // Another sandbox's classes (another test class run in the same JVM) are not this route's.
        boolean app = port > 0 && caller.getClassLoader() == Online.class.getClassLoader()
                && caller.getName().matches("com\\.(brarifen|prirato)\\..*") && !url.getHost().matches("127\\.0\\.0\\.1|localhost");
        if (!app) return new URL(secure ? plain[1] : plain[0], url.toExternalForm()).openConnection();
        HttpURLConnection loopback = (HttpURLConnection) new URL(plain[0],
                "http://127.0.0.1:" + port + "/" + url.getHost() + url.getFile()).openConnection();
        return secure ? new Secure(url, loopback) : loopback;
    }

    /**
     * Robolectric's MediaMetadataRetriever reads no file: a clip downloaded into the audio store is
     * given the length that its own WAV header tells (data bytes over bytes a second).
     */
    private static InputStream clip(URL url, InputStream body) throws IOException {
        PushbackInputStream input = new PushbackInputStream(body, 44);
        byte[] header = input.readNBytes(44);
        input.unread(header);
        if (header.length < 44) return input;
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long ms = wav.getInt(40) * 1000L / Math.max(1, wav.getInt(28));
        try {
            for (ContentStore.Item item : ContentStore.catalog(RuntimeEnvironment.getApplication(), 0))
                if (item.url.equals(url.toExternalForm()))
                    ShadowMediaMetadataRetriever.addMetadata(new File(item.file.getParentFile(), item.number + ".part").getAbsolutePath(),
                            MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        } catch (Exception e) {
            throw new IOException(e);
        }
        return input;
    }

    /** An https connection, as the app casts it, over the loopback connection to the stand-in. */
    private static final class Secure extends HttpsURLConnection {
        private final HttpURLConnection plain;

        Secure(URL url, HttpURLConnection plain) { super(url); this.plain = plain; }

        @Override public void connect() throws IOException { plain.connect(); }
        @Override public void disconnect() { plain.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { plain.setRequestMethod(method); }
        @Override public String getRequestMethod() { return plain.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { plain.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { plain.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return plain.getRequestProperty(key); }
        @Override public void setDoOutput(boolean on) { plain.setDoOutput(on); }
        @Override public boolean getDoOutput() { return plain.getDoOutput(); }
        @Override public void setDoInput(boolean on) { plain.setDoInput(on); }
        @Override public void setUseCaches(boolean on) { plain.setUseCaches(on); }
        @Override public void setConnectTimeout(int ms) { plain.setConnectTimeout(ms); }
        @Override public int getConnectTimeout() { return plain.getConnectTimeout(); }
        @Override public void setReadTimeout(int ms) { plain.setReadTimeout(ms); }
        @Override public int getReadTimeout() { return plain.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean on) { plain.setInstanceFollowRedirects(on); }
        @Override public void setFixedLengthStreamingMode(int length) { plain.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { plain.setFixedLengthStreamingMode(length); }
        @Override public void setChunkedStreamingMode(int length) { plain.setChunkedStreamingMode(length); }
        @Override public OutputStream getOutputStream() throws IOException { return plain.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return plain.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return plain.getResponseMessage(); }
        @Override public InputStream getErrorStream() { return plain.getErrorStream(); }
        @Override public String getContentType() { return plain.getContentType(); }
        @Override public long getContentLengthLong() { return plain.getContentLengthLong(); }
        @Override public int getContentLength() { return plain.getContentLength(); }
        @Override public String getHeaderField(String name) { return plain.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return plain.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return plain.getHeaderFieldKey(n); }
        @Override public long getHeaderFieldDate(String name, long otherwise) { return plain.getHeaderFieldDate(name, otherwise); }
        @Override public Map<String, List<String>> getHeaderFields() { return plain.getHeaderFields(); }

        @Override public InputStream getInputStream() throws IOException {
            InputStream body = plain.getInputStream();
            String type = plain.getContentType();
            return type != null && type.startsWith("audio/") ? clip(url, body) : body;
        }
    }
}
