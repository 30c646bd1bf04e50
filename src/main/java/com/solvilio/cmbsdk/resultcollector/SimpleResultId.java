/*
 * Identifies a result by type and integer id for use as a hash key. Equality compares the id and
 * the type's getValue(), and the hash, computed once, XORs both parts.
 */
package com.solvilio.cmbsdk.resultcollector;

import com.solvilio.cmbsdk.enums.ResultType;

/**
 * Identifies a single Result entry.
 * Both the ResultType and ResultId are unique identifiers that distinguish images from results.
 */
public class SimpleResultId
{
    private ResultType type;
    private int resultId;
    private int hash;

    /**
     * A null type or resultId fails here, on hashCode or on unboxing.
     */
    public SimpleResultId(ResultType type, Integer resultId)
    {
        this.type = type;
        this.resultId = resultId;
        hash = type.hashCode() ^ resultId.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof SimpleResultId)) return false;
        return equals((SimpleResultId)obj, this);
    }

    public static boolean equals(SimpleResultId obj1, SimpleResultId obj2)
    {
        return ((obj1.resultId == obj2.resultId) && (obj1.type.getValue() == obj2.type.getValue()));
    }

    public int getResultId()
    {
        return resultId;
    }

    public ResultType getType()
    {
        return type;
    }

    public int hashCode()
    {
        return hash;
    }
}
