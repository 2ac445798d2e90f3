// Stand-in for ksoap2-android 3.6's org.ksoap2.SoapEnvelope (not served): the SOAP version and namespaces plus the two body slots.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    /** The request body written by the transport (a SoapObject) and the parsed reply body (a SoapObject or a SoapFault). */
    public Object bodyIn;
    public Object bodyOut;

    public String env;
    public String enc;
    public String xsi;
    public String xsd;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
        boolean v10 = version == VER10;
        xsi = v10 ? "http://www.w3.org/1999/XMLSchema-instance" : "http://www.w3.org/2001/XMLSchema-instance";
        xsd = v10 ? "http://www.w3.org/1999/XMLSchema" : "http://www.w3.org/2001/XMLSchema";
        boolean v12 = version >= VER12;
        env = v12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
        enc = v12 ? "http://www.w3.org/2003/05/soap-encoding" : "http://schemas.xmlsoap.org/soap/encoding/";
    }
}
