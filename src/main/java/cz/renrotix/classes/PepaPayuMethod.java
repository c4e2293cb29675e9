/*
 * Immutable key and value pair, both set once by the constructor; there are no setters.
 */
package cz.renrotix.classes;

public class PepaPayuMethod {
    String value;

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    String key;
public PepaPayuMethod(String key,String value){
    this.value = value;
    this.key = key;
}
}
