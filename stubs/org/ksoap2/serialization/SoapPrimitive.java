// Stand-in for ksoap2-android 3.6's org.ksoap2.serialization.SoapPrimitive (not served): a text element of a reply; toString() is its text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
