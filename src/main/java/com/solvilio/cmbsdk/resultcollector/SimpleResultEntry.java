/*
 * Pairs one SimpleResult with the result and image ids it contains and refers to, plus the
 * SimpleResultIds it expects. ComplexResultEntry.addSimpleResult unions these sets into a group.
 * ResultCollector reads the completed-event count and reports an entry as dropped on removal only
 * while that count is below 1.
 */
package com.solvilio.cmbsdk.resultcollector;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.Date;
import java.util.HashSet;

public class SimpleResultEntry
{
    private int numRaisedCompletedEvents = 0;	// Count of how many complete result events were raised.
    private SimpleResult result;	// What this record is for.
    //
    public HashSet<Integer>		containedResultIds	= new HashSet<Integer>();
    public HashSet<Integer>		containedImageIds	= new HashSet<Integer>();
    /**
     * Referred ids name results and images this entry needs from other entries; joinInto matches
     * them against the other group's contained ids.
     */
    public HashSet<Integer>		referredResultIds	= new HashSet<Integer>();
    public HashSet<Integer>		referredImageIds	= new HashSet<Integer>();
    //
    public HashSet<SimpleResultId>   expectedSimpleResults = new HashSet<SimpleResultId>();

    /**
     * Leaves result null, and ComplexResultEntry keys entries through getResult(), so an entry
     * built this way must not be added there.
     */
    public SimpleResultEntry()
    {
    }

    public SimpleResultEntry( SimpleResult sr )
    {
        this();
        this.result = sr;
    }

    public SimpleResultEntry( SimpleResultId resultId )
    {
        this( new SimpleResult( resultId ) );
    }

    public SimpleResultEntry(ResultType type, int resultId) {
        this(new SimpleResultId(type, Integer.valueOf(resultId)));
    }

    /**
     * Builds the id and a SimpleResult carrying the data. Null data marks the result as not
     * arrived, with an arrival time of zero.
     */
    public SimpleResultEntry( ResultType resultType, int resultId, Object data, Date arrivedAtUtc )
    {
        this( new SimpleResult( new SimpleResultId( resultType, Integer.valueOf( resultId ) ), data, arrivedAtUtc ) );
    }

    public SimpleResultEntry( SimpleResultId resultId, Object data, Date arrivedAtUtc )
    {
        this( new SimpleResult( resultId, data, arrivedAtUtc ) );
    }

    public void addContainedImageId( int id )
    {
        containedImageIds.add( id );
    }

    public void addContainedResultId( int id )
    {
        containedResultIds.add( id );
    }

    public void addContainedResultIds( Iterable<Integer> ids )
    {
        for( Integer id : ids ) containedResultIds.add( id );
    }

    public void addExpectedSimpleResult( SimpleResultId simpleResultId )
    {
        expectedSimpleResults.add( simpleResultId );
    }

    public void addReferredImageId( int id )
    {
        referredImageIds.add( id );
    }

    public void addReferredImageIds( Iterable<Integer> ids )
    {
        for( Integer id : ids ) referredImageIds.add( id );
    }

    public void addReferredResultId( int id )
    {
        referredResultIds.add( id );
    }

    public void addReferredResultIds( Iterable<Integer> ids )
    {
        for( Integer id : ids ) referredResultIds.add( id );
    }

    public int getNumRaisedCompletedEvents() { return numRaisedCompletedEvents; }
    public SimpleResult getResult() { return result; }
    public void setNumRaisedCompletedEvents( int value ) { numRaisedCompletedEvents = value; }


}
