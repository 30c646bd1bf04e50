/*
 * Plain holder for a named search entry with its url and scheme strings.
 */
package com.lormebex.barcodescanners.Objects;

public class SearchObject {
    public String name;
    public String url;
    public String scheme;

    public SearchObject(String name, String url, String scheme) {
        this.name = name;
        this.url = url;
        this.scheme = scheme;
    }
}
