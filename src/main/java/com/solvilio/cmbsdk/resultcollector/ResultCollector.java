package com.solvilio.cmbsdk.resultcollector;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.enums.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * ResultCollector's primary function to cache SimpleResults and group them into like ComplexResults.
 * The ComplexResults, and any dropped SimpleResults, are then sent to the ResultCollectorListener for processing.
 *
 */
public class ResultCollector implements DataManSystem.OnCodeQualityDataArrivedListener, DataManSystem.OnImageDataArrivedListener, DataManSystem.OnImageGraphicsArrivedListener, DataManSystem.OnXmlResultArrivedListener, DataManSystem.OnReadStringArrivedListener, DataManSystem.OnXmlStatisticsArrivedListener, DataManSystem.OnTrainingResultArrivedListener
{
    /**
     * Weak, so the collector never keeps the listener alive; once it is collected, every
     * notification is silently skipped.
     */
    private WeakReference listenerRef;
    /**
     * Queue entries beyond this count are evicted by dropExpired.
     */
    private int resultCacheLength = 1024;
    /**
     * In milliseconds; this is also the delay before the first cleanup run.
     */
    private long resultTimeOut = 10000;
    private long cleanupPeriod = 1000; 	// How often to check for old results
    /**
     * Guards queue and pendingByResultId, which are touched both from executor threads and from
     * the timer thread.
     */
    private Object queueLock = new Object();

    private LinkedList queue = new LinkedList<SimpleResultEntry>();
    /**
     * Map used as a set for quick presence checks; it must be kept in step with queue by enqueue
     * and removeEntry.
     */
    private HashMap pendingByResultId = new HashMap();
    private EnumSet collectedTypes;
    private Executor executor;
    private ExpiryTask cleanupTask;
    private Timer timer;

    /**
     * Represents a class which will be called when expected SimpleResults have been collected and converted to a ComplexResult. Set the Listener using
     * setResultCollectorListener().
     */
    public interface ResultCollectorListener {

        /**
         * Raised when the requested types a ComplexResult contains have all been returned by the DataMan reader for a given Action.
         *
         * @param complexResult
         *            The completed ComplexResult, which is a group of SimpleResults.
         */
        void onComplexResultArrived(ComplexResult complexResult);

        /**
         * Raised when a SimpleResult arrives but is unused to construct a ComplexResult.
         *
         * @param simpleResult
         *            A SimpleResult that was unused in building a ComplexResult.
         */
        void onSimpleResultDropped(SimpleResult simpleResult);
    }

    /**
     * Creates the ResultCollector.
     *
     * @param dmSys
     *            Dataman system.
     * @param typesToCollect
     *            Each ComplexResult must contain these ResutlTypes.
     * @param executor
     *            Executor used to process arriving results.
     */
    public ResultCollector(DataManSystem dmSys, EnumSet<ResultType> typesToCollect, Executor executor)
    {
        // NONE is rejected only when it is present; an empty set is accepted.
        if (typesToCollect.contains(ResultType.NONE))
        {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }

        // XML_CONTENT is stored as READ_STRING, so completeness checks compare against READ_STRING
        // arrivals.
        this.collectedTypes = expandTypes(typesToCollect);
        this.executor = executor;
        this.timer = new Timer(true);

        // Hook up result arrivals
        dmSys.setOnCodeQualityDataArrivedListener(this);
        dmSys.setOnReadStringArrivedListener(this);
        dmSys.setOnImageDataArrivedListener(this);
        dmSys.setOnImageGraphicsArrivedListener(this);
        dmSys.setOnXmlResultArrivedListener(this);
        dmSys.setOnXmlStatisticsArrivedListener(this);
        dmSys.setOnTrainingResultArrivedListener(this);
    }

    /**
     * For each referred image id, expects an IMAGE and or IMAGE_GRAPHICS result with that id,
     * matching what is collected.
     */
    private void addExpectedResults(SimpleResultEntry result, HashSet<Integer> imageIdList)
    {
        for (int imageId : imageIdList)
        {
            if (ComplexResultEntry.isImageCollected(collectedTypes))
            {
                result.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE, imageId));
            }
            if (ComplexResultEntry.isImageGraphicsCollected(collectedTypes))
            {
                result.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE_GRAPHICS, imageId));
            }
        }
    }

    private void enqueue(SimpleResultEntry result)
    {
        queue.addLast(result);
        pendingByResultId.put(result.getResult().getResultId(), Boolean.TRUE);
    }

    /**
     * Must be called holding queueLock; it only returns complete groups and leaves the queue
     * unchanged.
     */
    private List collectCompleteEntries()
    {
        // Join related SimpleResults together
        List<ComplexResultEntry> intermediateResults = new LinkedList<ComplexResultEntry>();

        // First pass joins each entry only with the group just before it, so arrival order keeps
        // adjacent parts together cheaply.
        for (Object resultItem : queue)
        {
            SimpleResultEntry resultEntry = (SimpleResultEntry) resultItem;
            ComplexResultEntry newComplexResult = new ComplexResultEntry();
            newComplexResult.addSimpleResult(resultEntry);

            if (intermediateResults.size() > 0
                    && newComplexResult.joinInto((ComplexResultEntry) intermediateResults.get(intermediateResults.size() - 1)))
            {
                // item was joined
            }
            else
            {
                intermediateResults.add(newComplexResult);
            }
        }

        // Keep joining until no combinations can be found
        while (intermediateResults.size() >= 2)
        {
            boolean anyJoins = false;
            // Look for any join
            for (int i = 0; !anyJoins && i < intermediateResults.size(); i++)
            {
                ComplexResultEntry r1 = (ComplexResultEntry) intermediateResults.get(i);
                for (int j = i + 1; !anyJoins && j < intermediateResults.size(); j++)
                {
                    ComplexResultEntry r2 = (ComplexResultEntry) intermediateResults.get(j);
                    anyJoins = r1.joinInto(r2);
                    if (anyJoins)
                    {
                        // r1 was merged into r2, so it is removed; the outer loop stops because
                        // anyJoins is now true.
                        intermediateResults.remove(r1);
                    }
                }
            }
            if (!anyJoins)
            {
                break;
            }
        }
        // Clean up
        List<ComplexResultEntry> result = new ArrayList<ComplexResultEntry>();
        for (Object resultItem : intermediateResults)
        {
            ComplexResultEntry omic = (ComplexResultEntry) resultItem;
            if (omic.isComplete(collectedTypes))
            {
                result.add(omic);
            }
        }
        return result;
    }

    private void cancelCleanupTask()
    {
        if (null != cleanupTask)
        {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Types with no case, such as XML_CONTENT, give null, which the caller ignores.
     */
    private SimpleResultEntry createEntry(ResultType rt, int id, Object data)
    {
        Date arrivalTime = new Date(); // utc date in java returns current Unix time

        // Computed but never read.
        Integer length = (data instanceof String) ? ((String) data).length() : null;

        SimpleResultEntry entry = null;
        switch (rt)
        {
            case READ_STRING:
                entry = new SimpleResultEntry(ResultType.READ_STRING, id, data, arrivalTime);
                entry.addContainedResultId(id);
                break;

            case READ_XML:
                entry = new SimpleResultEntry(ResultType.READ_XML, id, data, arrivalTime);
                XmlResultParser.ResultInfo ri = XmlResultParser.parseResults(entry.getResult().getDataAsString());
                entry.addContainedResultIds(ri.resultIds);
                entry.addReferredImageIds(ri.imageIds);
                addExpectedResults(entry, ri.imageIds);
                break;

            case XML_STATISTICS:
                entry = new SimpleResultEntry(ResultType.XML_STATISTICS, id, data, arrivalTime);
                entry.addContainedResultId(id);
                break;
            case IMAGE:
                entry = new SimpleResultEntry(ResultType.IMAGE, id, data, arrivalTime);
                entry.addContainedImageId(id);
                break;
            case IMAGE_GRAPHICS:
                entry = new SimpleResultEntry(ResultType.IMAGE_GRAPHICS, id, data, arrivalTime);
                XmlResultParser.SvgInfo si = XmlResultParser.parseSvgIds(entry.getResult().getDataAsString());
                // An svg id of zero or less is treated as absent, so no image reference is added.
                if (si.svgId > 0)
                {
                    entry.addReferredImageId(si.svgId);
                }
                entry.addReferredResultIds(si.groupIds);
                break;
            case TRAINING_RESULTS:
                entry = new SimpleResultEntry(ResultType.TRAINING_RESULTS, id, data, arrivalTime);
                entry.addContainedResultId(id);
                break;

            case CODE_QUALITY_DATA:
                entry = new SimpleResultEntry(ResultType.CODE_QUALITY_DATA, id, data, arrivalTime);
                entry.addContainedResultId(id);
                break;
        }
        return entry;
    }

    /**
     * Find the queued SimpleResultEntry with the given resultId.
     *
     */
    private SimpleResultEntry findEntry(SimpleResultId resultId)
    {
        // Quick exit from the set lookup before the linear scan of the queue.
        if (!pendingByResultId.containsKey(resultId))
        {
            return null;
        }
        SimpleResultEntry existingResult = null;
        for (Object resultItem : queue)
        {
            SimpleResultEntry existingResultEntry = (SimpleResultEntry) resultItem;
            if (existingResultEntry.getResult().getResultId().equals(resultId))
            {
                existingResult = existingResultEntry; // break
                break;
            }
        }
        return existingResult;
    }

    private void notifyComplexResult(ComplexResult result)
    {
        if (listenerRef != null)
        {
            ResultCollectorListener temp = (ResultCollectorListener) (listenerRef.get());
            if (temp != null)
            {
                temp.onComplexResultArrived(result);
            }
        }
    }

    private void notifyComplexEntry(ComplexResultEntry mic)
    {
        if (listenerRef != null)
        {
            ResultCollectorListener temp = (ResultCollectorListener) (listenerRef.get());
            if (temp != null)
            {
                temp.onComplexResultArrived(ComplexResultEntry.convertToComplexResult(mic, false));
            }
        }
    }

    private void notifyDropped(SimpleResult result)
    {
        if (listenerRef != null)
        {
            ResultCollectorListener temp = (ResultCollectorListener) (listenerRef.get());
            if (temp != null)
            {
                temp.onSimpleResultDropped(result);
            }
        }
    }

    private void flushAll()
    {
        // Long.MAX_VALUE as the cutoff and 0 as the length mark every entry as stale.
        removeStale(true, Long.MAX_VALUE, 0);
    }

    private void dropExpired()
    {
        removeStale(false, (new Date()).getTime() - resultTimeOut, resultCacheLength);
    }

    /**
     * Listeners are called after queueLock is released, so a callback cannot block producers or
     * reenter the lock.
     */
    private void removeStale(boolean force, long cutoff, int maxlen)
    {
        SimpleResultEntry oldRecs[];
        ArrayList<SimpleResult> dropped = new ArrayList<SimpleResult>();

        synchronized (queueLock)
        {
            // Copy list
            oldRecs = (SimpleResultEntry[]) queue.toArray(new SimpleResultEntry[queue.size()]);
            for (SimpleResultEntry rec : oldRecs)
            {

                boolean isExpired = rec.getResult().getArrivedAtUtc().getTime() < cutoff;
                // Read on each pass, so only the oldest entries are evicted, until the queue is
                // back within maxlen.
                boolean overflow = (queue.size() > maxlen);

                // Check time limit and remove
                if (force || isExpired || overflow)
                {
                    // Dropped if: never sent a complete event
                    if (rec.getNumRaisedCompletedEvents() < 1)
                    {
                        dropped.add(rec.getResult());
                    }
                    removeEntry(rec);
                }
            }
        }

        for (SimpleResult sr : dropped)
        {
            notifyDropped(sr);
        }
    }

    /**
     * Takes it from both structures; the unboxed value is not used.
     */
    private void removeEntry(SimpleResultEntry entry)
    {
        if (entry == null)
        {
            return;
        }
        SimpleResultId resultId = (SimpleResultId) entry.getResult().getResultId();
        boolean inQueue = (Boolean) pendingByResultId.remove(resultId);
        queue.remove(entry);
    }

    private void removeEntriesFor(HashMap results)
    {
        // Iterates over a copy because removeEntry changes the queue.
        SimpleResultEntry copy[] = (SimpleResultEntry[]) queue.toArray(new SimpleResultEntry[queue.size()]);
        for (SimpleResultEntry entry : copy)
        {
            if (results.containsKey(entry.getResult().getResultId()))
            {
                removeEntry(entry);
            }
        }
    }

    private EnumSet expandTypes(EnumSet srcSet)
    {
        EnumSet result = EnumSet.noneOf(ResultType.class);
        for (Object obj : srcSet)
        {
            ResultType rt = (ResultType) obj;
            if (rt == ResultType.XML_CONTENT)
            {
                result.add(ResultType.READ_STRING);
            }
            else
            {
                result.add(rt);
            }
        }
        return result;
    }

    private void handleArrival(final ResultType type, final int id, final Object data)
    {
        // Unwanted types are reported as dropped at once, without being queued.
        if (!collectedTypes.contains(type))
        {
            notifyDropped(new SimpleResult(new SimpleResultId(type, Integer.valueOf(id)), data, new Date()));
            return;
        }
        // The cleanup timer is started lazily on the first collected arrival; ExpiryTask cancels
        // it again once the queue is empty.
        synchronized (queueLock)
        {
            if (null == cleanupTask)
            {
                scheduleCleanup();
            }
        }
        try
        {
            executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    parseAndStoreResponse(type, id, data);
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // If executor is shut down...
        }
    }

    /**
     * Cancels any existing task, so only one task is scheduled at a time on the shared timer.
     */
    private void scheduleCleanup()
    {
        if (null != cleanupTask)
        {
            cleanupTask.cancel();
        }
        cleanupTask = new ExpiryTask(this);
        if (null == timer)
        {
            timer = new Timer(true);
        }
        timer.scheduleAtFixedRate(cleanupTask, resultTimeOut, cleanupPeriod);
    }

    /**
     * Call this to clear cached results from the ResultCollector.
     */
    public void clearCachedResults()
    {
        flushAll();
    }

    /**
     * Call this to empty the ResultCollector queue
     */
    public void emptyResultQueue()
    {
        flushAll();
    }

    /**
     * Result notification that a Code Quality Data string was returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param resultString
     * Result data string
     *
     */
    public void onCodeQualityDataArrived(DataManSystem dmSys, String resultString)
    {
        // Arrivals with no id of their own use id 0, so a repeat of the same type replaces the
        // earlier queued one.
        handleArrival(ResultType.CODE_QUALITY_DATA, 0, resultString);
    }

    /**
     * Result notification that an Image was returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param resultId
     * @param imageContent
     * Image data
     *
     */
    public void onImageDataArrived(DataManSystem dmSys, int resultId, byte[] imageContent)
    {
        handleArrival(ResultType.IMAGE, resultId, imageContent);
    }

    /**
     * Result notification that Image Graphics were returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param resultId
     * @param resultData
     * Image graphics data
     *
     */
    public void onImageGraphicsArrived(DataManSystem dmSys, int resultId, String resultData)
    {
        handleArrival(ResultType.IMAGE_GRAPHICS, resultId, resultData);
    }

    /**
     * Result notification that the requested Read String data was returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param imageId
     * @param resultData
     * Read String data
     *
     */
    public void onReadStringArrived(DataManSystem dmSys, int imageId, String resultData)
    {
        handleArrival(ResultType.READ_STRING, imageId, resultData);
    }

    /**
     * Result notification that the requested Training Results were returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param resultString
     * Training Result data string
     *
     */
    public void onTrainingResultArrived(DataManSystem dmSys, String resultString)
    {
        handleArrival(ResultType.TRAINING_RESULTS, 0, resultString);
    }

    /**
     * Result notification that the requested Xml Result data was returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param imageId
     * @param resultData
     * Xml Result data
     *
     */
    public void onXmlResultArrived(DataManSystem dmSys, int imageId, String resultData)
    {
        handleArrival(ResultType.READ_XML, imageId, resultData);
    }

    /**
     * Result notification that Xml Statitistical Data was returned from the DataMan reader.
     *
     * @param dmSys Data Man system raising the event.
     * @param statisticData
     * Xml Statitistical Data
     *
     */
    public void onXmlStatisticsArrived(DataManSystem dmSys, String statisticData)
    {
        handleArrival(ResultType.XML_STATISTICS, 0, statisticData);
    }

    /**
     * Parse the response acording to the specified result type.
     *
     */
    public void parseAndStoreResponse(ResultType type, int resultId, Object data)
    {
        SimpleResultEntry entry = createEntry(type, resultId, data);
        if (entry == null) return;

        // With a single collected type there is nothing to group, so the result is delivered at
        // once and never queued.
        if (collectedTypes.size() == 1)
        {
            ComplexResult cr = new ComplexResult();
            cr.getSimpleResults().add(entry.getResult());
            notifyComplexResult(cr);
            return;
        }

        List<SimpleResult> dropped = new ArrayList<SimpleResult>();;

        // Insert the new result
        List<ComplexResultEntry> completeResults = new ArrayList<ComplexResultEntry>();

        synchronized(queueLock)
        {
            // If this is a duplicated data arrival, remove the previous record
            SimpleResultEntry old = findEntry(entry.getResult().getResultId());
            if (old != null)
            {
                // Dropped if never notified
                if (old.getNumRaisedCompletedEvents() < 1)
                {
                    dropped.add(old.getResult());
                }
                removeEntry(old);
            }
            entry.setNumRaisedCompletedEvents(0);
            enqueue(entry);
            if (null == cleanupTask)
            {
                scheduleCleanup();
            }

            // Recompute joins

            completeResults = collectCompleteEntries();

            // Members of complete groups leave the queue under the lock, so they cannot be
            // delivered twice.
            for (ComplexResultEntry mic : completeResults)
            {
                removeEntriesFor(mic.getSimpleResults());
            }
        }

        for (SimpleResult sr : dropped)
        {
            notifyDropped(sr);
        }

        for (ComplexResultEntry mic : completeResults)
        {
            notifyComplexEntry(mic);
        }

    }

    /**
     * Pending entries are reported as dropped; the Timer thread is stopped and a later arrival starts a new one.
     */
    public void release()
    {
        synchronized (queueLock)
        {
            cancelCleanupTask();
            if (null != timer)
            {
                timer.cancel();
                timer = null;
            }
        }
        flushAll();
    }


    /**
     * Sets the number of SimpleResults to use at once while collecting ComplexResults. If this value is surpassed, existing SimpleResults will be
     * evicted from the queue.
     */
    public void setResultCacheLength(int resultCacheLength)
    {
        this.resultCacheLength = resultCacheLength;
        // Applies the new limit straight away, and also drops anything past the timeout.
        dropExpired();
    }

    /**
     * Sets the ResultCollectorListener for notification of dropped SimpleResults and constructed ComplexResults.
     */
    public void setResultCollectorListener(ResultCollectorListener resultCollectorListener)
    {
        listenerRef = new WeakReference<ResultCollectorListener>(resultCollectorListener);
    }

    /**
     * Sets the number of milliseconds a SimpleResult from a particular Action's ID can remain in the queue of SimpleResults while waiting to build a
     * complete ComplexResult. After this interval a SimpleResult will be evicted.
     */
    public void setResultTimeOut(long resultTimeOut)
    {
        this.resultTimeOut = resultTimeOut;
        // Reschedules the task, so the new timeout is also the next first delay.
        scheduleCleanup();
    }

    /**
     * Gets the maximum number of SimpleResults that will be held in the ResultCollector.
     */
    public int getResultCacheLength()
    {
        return resultCacheLength;
    }

    /**
     * Gets the Default time-span of waiting period for complex results.
     */
    public long getResultTimeOut()
    {
        return resultTimeOut;
    }

    /**
     * Periodically cleanup old results.
     */
    private static class ExpiryTask extends TimerTask
    {
        /**
         * Weak, so the timer thread does not keep the collector alive.
         */
        private final WeakReference collRef;

        public ExpiryTask(ResultCollector collector)
        {
            collRef = new WeakReference(collector);
        }

        @Override
        public void run()
        {
            ResultCollector rc = (ResultCollector) (collRef.get());
            if (null != rc)
            {
                rc.dropExpired();
                synchronized (rc.queueLock)
                {
                    if (rc.queue.isEmpty())
                    {
                        rc.cancelCleanupTask();
                    }
                }
            }
        }
    }

}
