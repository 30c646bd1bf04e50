/*
 * Groups related SimpleResultEntries and unions the result and image ids they contain, refer to
 * and expect. addSimpleResult is how entries and their id sets enter a group. joinInto moves a
 * group's entries into another group when their ids overlap. isComplete decides whether a group
 * holds everything the requested types call for, and convertToComplexResult turns a finished group
 * into the ComplexResult handed to listeners.
 */
package com.solvilio.cmbsdk.resultcollector;

import com.solvilio.cmbsdk.enums.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ComplexResultEntry
{
    private HashSet<Integer>	containedResultIds	= new HashSet<Integer>();
    private HashSet<Integer>	referredResultIds	= new HashSet<Integer>();
    private HashSet<Integer>	containedImageIds	= new HashSet<Integer>();
    private HashSet<Integer>	referredImageIds	= new HashSet<Integer>();

    private HashSet<SimpleResultId>		expectedSimpleResults = new HashSet<SimpleResultId>();	// A complex final result is expected to contain these SimpleResults.

    /**
     * Adds a separator only once the builder already holds text, so {3, 7} gives "3,7" and an
     * empty set gives "". The order follows the iterable, which for a HashSet is not insertion
     * order.
     */
    static String idsToString( Iterable<Integer> list )
    {
        StringBuilder sb = new StringBuilder();
        for( int id : list )
        {
            sb.append( String.format( "%s%s", sb.length() > 0? ",": "", id ) );
        }
        return sb.toString();
    }

    // Return true if any item from otherCol is in col
    private static boolean containsAny( Set<Integer> col, Set<Integer> otherCol )
    {
        for( int otherItem : otherCol )
        {
            if( col.contains( otherItem ) ) return true;
        }
        return false;
    }

    /**
     * With noData true, only results whose isArrived() is true are copied, which leaves out
     * results that never received data. With noData false, every result in the map is copied. The
     * addedSet check keeps at most one result per SimpleResultId in the returned list.
     */
    public static ComplexResult convertToComplexResult( ComplexResultEntry input, boolean noData )
    {
        ComplexResult retval = new ComplexResult();

        HashSet<SimpleResultId> addedSet = new HashSet<SimpleResultId>( input.getSimpleResults().size() );

        for( SimpleResultId srid : input.getSimpleResults().keySet() )
        {
            // Ensure only one instance of each result type is added
            if( !addedSet.contains( srid ) )
            {
                // Add any results that arrived
                if( input.getSimpleResults().get( srid ).getResult().isArrived() || !noData )
                {
                    retval.getSimpleResults().add( input.getSimpleResults().get( srid ).getResult() );
                    addedSet.add( srid );
                }
            }
        }
        return retval;

    }

    public static boolean isImageCollected( EnumSet<ResultType> collectedTypes ) { return collectedTypes.contains( ResultType.IMAGE ); }
    public static boolean isImageGraphicsCollected( EnumSet<ResultType> collectedTypes ) { return collectedTypes.contains( ResultType.IMAGE_GRAPHICS ); }
    /**
     * isComplete uses this to decide whether referred result ids must be matched, so that check
     * runs only when READ_XML is among the collected types.
     */
    public static boolean isResultIdCollected( EnumSet<ResultType> collectedTypes ) { return collectedTypes.contains( ResultType.READ_XML ); }

    /**
     * Keyed by SimpleResultId, so adding a second entry with an equal id replaces the first, while
     * the id sets already merged from it stay.
     */
    public HashMap<SimpleResultId, SimpleResultEntry> simpleResults = new HashMap<SimpleResultId, SimpleResultEntry>();
    public EnumSet<ResultType> collectedResultTypes = EnumSet.noneOf( ResultType.class );

    /**
     * Merging is a union: ids already present are ignored, so adding the same entry twice leaves
     * the sets unchanged. The entry must carry a result, since the map key and the type both come
     * from getResult().
     */
    public void addSimpleResult( SimpleResultEntry srid )
    {
        simpleResults.put( srid.getResult().getResultId(), srid );
        collectedResultTypes.add( srid.getResult().getResultId().getType() );

        for( int resultId : srid.containedResultIds )
            containedResultIds.add( resultId );

        for( int imageId : srid.containedImageIds )
            containedImageIds.add( imageId );

        for( int resultId : srid.referredResultIds )
            referredResultIds.add( resultId );

        for( int imageId : srid.referredImageIds )
            referredImageIds.add( imageId );

        for( SimpleResultId expectedResultId : srid.expectedSimpleResults )
            expectedSimpleResults.add( expectedResultId );
    }

    public String getContainedImageIdsAsString() { return idsToString( containedImageIds ); }
    public String getContainedResultIdsAsString() { return idsToString( containedResultIds ); }
    public String getReferredImageIdsAsString() { return idsToString( referredImageIds ); }
    public String getReferredResultIdsAsString() { return idsToString( referredResultIds ); }

    public HashMap<SimpleResultId, SimpleResultEntry> getSimpleResults() { return simpleResults; }

    public String getSimpleResultsAsString()
    {
        StringBuilder sb = new StringBuilder();
        for( SimpleResultId simpleResultId : simpleResults.keySet() )
        {
            sb.append( String.format( "%s%s[%d]", sb.length() > 0? ",": "", simpleResultId.getType(), simpleResultId.getResultId() ) );
        }
        return sb.toString();
    }

    /**
     * Equality rather than containment means that a group with an extra type also fails. Example:
     * with {READ_XML, IMAGE} requested, a READ_XML entry referring to image 5 expects IMAGE 5. The
     * group stays incomplete until an IMAGE entry with id 5 supplies both the contained image id
     * and the expected key.
     */
    public boolean isComplete( EnumSet<ResultType> collectedTypes )
    {
        // Collected result types must match
        if( !collectedTypes.equals( collectedResultTypes ) ) return false;

        // All required images were collected
        if( isImageCollected( collectedResultTypes ) )
        {
            for( int imageId : referredImageIds )
            {
                if( !containedImageIds.contains( imageId ) ) return false;
            }
        }

        // All referenced result ids were included
        if( isResultIdCollected( collectedResultTypes ) )
        {
            for( int resultId : referredResultIds )
            {
                if( !containedResultIds.contains( resultId ) ) return false;
            }
        }

        // All required simple results were collected.
        for( SimpleResultId sr : expectedSimpleResults )
        {
            if( !simpleResults.containsKey( sr ) ) return false;
        }

        return true;
    }

    /**
     * Join if result this and mergeInto refer to the same ids.
     */
    public boolean joinInto( ComplexResultEntry mergeInto )
    {
        // A join needs some overlap: one side contains a result or image id the other refers to,
        // or both contain the same result id. Two groups that only contain the same image id are
        // not joined. Example: a group containing result 2 joins a group referring to result 2.
        if( !containsAny( this.containedResultIds, mergeInto.referredResultIds )
            && !containsAny( this.containedImageIds, mergeInto.referredImageIds )

            && !containsAny( mergeInto.containedResultIds, this.referredResultIds )
            && !containsAny( mergeInto.containedImageIds, this.referredImageIds )
            && !containsAny( this.containedResultIds, mergeInto.containedResultIds ) ) return false;

        // Entries are re-added one at a time, so mergeInto also gains each entry's id sets and
        // type. This group is left unchanged, so the caller must discard it.
        for( SimpleResultEntry rec : this.simpleResults.values() ) mergeInto.addSimpleResult( rec );
        return true;
    }

    public String toString()
    {
        return String.format( "SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
            getSimpleResultsAsString(), getContainedResultIdsAsString(), getContainedImageIdsAsString(),
            getReferredResultIdsAsString(), getReferredImageIdsAsString() );
    }

}
