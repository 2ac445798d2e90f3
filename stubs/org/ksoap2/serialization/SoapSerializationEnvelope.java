// Stand-in for ksoap2-android 3.6's org.ksoap2.serialization.SoapSerializationEnvelope (not served): writes a SoapObject request, reads the reply body.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the method element carries a default xmlns that its unprefixed children inherit. */
    public boolean dotNet;
    /** No i:type attributes on the parameters. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** ksoap2 semantics: no body → null; a fault → thrown; one property → it; several → a Vector of them. */
    public Object getResponse() throws SoapFault {
        if (bodyIn == null) {
            return null;
        }
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> all = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            all.add(body.getProperty(i));
        }
        return all;
    }

    /** Writes Envelope/Header/Body with bodyOut (a SoapObject) as the Body's only child; the serializer escapes the text. */
    public void write(XmlSerializer xw) throws IOException {
        xw.setPrefix("i", xsi);
        xw.setPrefix("d", xsd);
        xw.setPrefix("c", enc);
        xw.setPrefix("v", env);
        xw.startTag(env, "Envelope");
        xw.startTag(env, "Header");
        xw.endTag(env, "Header");
        xw.startTag(env, "Body");
        if (bodyOut != null) {
            SoapObject request = (SoapObject) bodyOut;
            String ns = request.getNamespace() == null ? "" : request.getNamespace();
            String elementNs = dotNet ? "" : ns;
            xw.startTag(elementNs, request.getName());
            if (dotNet) {
                xw.attribute(null, "xmlns", ns);
            }
            xw.attribute(null, "id", "o0");
            xw.attribute(enc, "root", "1");
            for (int i = 0; i < request.getPropertyCount(); i++) {
                String name = request.getPropertyName(i);
                Object value = request.getProperty(i);
                xw.startTag("", name);
                if (value == null) {
                    xw.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
                } else {
                    if (!implicitTypes && value instanceof String) {
                        xw.attribute(xsi, "type", "d:string");
                    }
                    xw.text(value.toString());
                }
                xw.endTag("", name);
            }
            xw.endTag(elementNs, request.getName());
        }
        xw.endTag(env, "Body");
        xw.endTag(env, "Envelope");
    }

    /**
     * Reads a reply envelope (namespace-aware parser positioned before the document): bodyIn becomes a SoapFault for a Fault,
     * otherwise a SoapObject named after the Body's first child whose child elements become SoapPrimitives (their text).
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            readText(parser); // skip the Header
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, null, "Body");
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName())) {
            SoapFault fault = new SoapFault();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String text = readText(parser);
                if ("faultcode".equals(name)) {
                    fault.faultcode = text;
                } else if ("faultstring".equals(name)) {
                    fault.faultstring = text;
                } else if ("faultactor".equals(name)) {
                    fault.faultactor = text;
                }
            }
            bodyIn = fault;
            return;
        }
        SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String namespace = parser.getNamespace();
            String name = parser.getName();
            body.addProperty(name, new SoapPrimitive(namespace, name, readText(parser)));
        }
        bodyIn = body;
    }

    /** Text content of the current element (nested elements contribute their text); ends on its END_TAG. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        return text.toString();
    }
}
