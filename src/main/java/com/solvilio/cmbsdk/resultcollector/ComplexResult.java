/*
 * Holds the SimpleResults of one grouped result in a list that starts empty. The package-private
 * constructor keeps creation inside this package.
 */
package com.solvilio.cmbsdk.resultcollector;

import java.util.ArrayList;
import java.util.List;

public class ComplexResult
{
    // Constructs a new ComplexResult instance
    ComplexResult() { }

    // Getters and Setters
    public List<SimpleResult> getSimpleResults() { return this.simpleResults; }
    public void setSimpleResults(List<SimpleResult> value) { this.simpleResults = value; }

    private List simpleResults = new ArrayList<SimpleResult>();

}
