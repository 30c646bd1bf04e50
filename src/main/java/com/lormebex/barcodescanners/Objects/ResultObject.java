/*
 * Plain holder for one handled read: the symbology name shown as the type, the subtype (empty when
 * the read has none) and the result text.
 */
package com.lormebex.barcodescanners.Objects;

public class ResultObject {
    private String type;
    private String subType;
    private String content;

    public ResultObject(String type, String subType, String content) {
        this.type = type;
        this.subType = subType;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getContent() {
        return content;
    }
}
