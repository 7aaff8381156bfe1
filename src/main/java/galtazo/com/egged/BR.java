package galtazo.com.egged;

public class BR {
    /**
     * In data binding, id 0 means all properties of a bound object.
     */
    public static final int _all = 0;
    // no binding resources
    public BR() {
    }
}
