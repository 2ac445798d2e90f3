// Stand-in for ksoap2-android 3.6's org.ksoap2.transport.HttpTransportSE (not served): POSTs the envelope over HttpURLConnection and parses the reply.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
    private final String url;
    private final int timeout;
    private int readTimeout;

    /** timeout: connect (and, unless setReadTimeout is called, read) timeout in ms. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
        this.readTimeout = timeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sends envelope.bodyOut and sets envelope.bodyIn from the reply. HTTP 200 → the reply is parsed; any other status → IOException,
     * except a reply whose body is a soap:Fault (SOAP 1.1 servers answer faults with 500), which sets bodyIn to the SoapFault.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // Unlike ksoap2, whose transport sends any SoapEnvelope through that envelope's own write
        // method, this stub accepts only a SoapSerializationEnvelope and throws
        // IllegalArgumentException for any other envelope.
        if (!(envelope instanceof SoapSerializationEnvelope)) {
            throw new IllegalArgumentException("only a SoapSerializationEnvelope can be sent");
        }
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer xw = factory.newSerializer();
        xw.setOutput(request, "UTF-8");
        soap.write(xw);
        xw.flush();
        byte[] requestBytes = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            if (envelope.version >= SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
            } else {
                connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            }
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection", "close");
            connection.setFixedLengthStreamingMode(requestBytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestBytes);
            }

            int status = connection.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in, "gzip".equalsIgnoreCase(connection.getContentEncoding()));

            if (status != HttpURLConnection.HTTP_OK) {
                try {
                    soap.parse(newParser(factory, reply));
                } catch (XmlPullParserException | IOException notSoap) {
                    soap.bodyIn = null;
                }
                if (!(soap.bodyIn instanceof SoapFault)) {
                    soap.bodyIn = null;
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
                return;
            }
            soap.parse(newParser(factory, reply));
        } finally {
            connection.disconnect();
        }
    }

    private static XmlPullParser newParser(XmlPullParserFactory factory, byte[] reply) throws XmlPullParserException {
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(reply), null);
        return parser;
    }

    private static byte[] readAll(InputStream in, boolean gzip) throws IOException {
        try (InputStream body = gzip ? new GZIPInputStream(in) : in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = body.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
