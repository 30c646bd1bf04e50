/*
 * Tracks one command sent through a DataManSystem until it finishes with a response, an error or a
 * timeout. Callers block in either get method on a private lock. setComplete or setError sets the
 * completed flag, stores the response and wakes every waiter, and only the first of those calls
 * has any effect. run serves as the timeout task: if the command is still in the system's pending
 * map, it removes the command and fails it with a TimeoutException. When a command finishes, its
 * response is stamped with the milliseconds elapsed since construction, and an optional listener
 * is posted to the system's callback handler.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.interfaces.AsyncResult;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Implements AsyncResult for callers waiting on the outcome, and Runnable so the same object can
 * be scheduled as the task that expires the command.
 */
class CommandInfo implements AsyncResult, Runnable {
   private Exception error;
   private int commandNumber;
   private String command;
   private byte[] data;
   private int options;
   private boolean responseExpected;
   private Date completionTime;
   /**
    * Volatile because isCompleted and the first check in run read it without holding lock, while
    * another thread writes it under lock.
    */
   private volatile boolean completed;
   /**
    * Guards completed, response, error and completionTime, and is the monitor that get waits on
    * and that setComplete and setError notify.
    */
   private final Object lock = new Object();
   private DmccResponse response;
   private DataManSystem.OnResponseReceivedListener listener;
   private DataManSystem system;
   /**
    * Set through the overridable now() during construction, so a subclass that overrides now()
    * changes both ends of the elapsed-time measurement.
    */
   protected Date startTime;

   CommandInfo(DataManSystem system, int commandNumber, String command, byte[] data, int options,
               boolean responseExpected, DataManSystem.OnResponseReceivedListener listener) {

      this.system = system;
      this.commandNumber = commandNumber;
      this.command = command;
      this.data = data;
      this.options = options;
      this.responseExpected = responseExpected;
      this.listener = listener;
      this.startTime = now();
   }

   private void log(String method, String text){
      Logger logger = system.getLogger2();
      if(logger != null && logger.isEnabled()){
         logger.log(method, text);
      }
   }

   /**
    * Re-checks completed after every wakeup, so a spurious wakeup only waits again; after a
    * failure it returns the response built by setError rather than throwing.
    */
   @Override
   @SuppressWarnings("NullableProblems")
   public DmccResponse get() throws InterruptedException {
      synchronized (lock) {
         while (!completed) {
            log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete.", this.command, this.commandNumber));
            lock.wait();
         }
      }
      return response;
   }

   /**
    * Keeps a wall-clock deadline: with a timeout of 500 and a wakeup after 200 ms, left becomes
    * about 300 and the next wait lasts only that long. A negative timeout skips the loop and
    * throws at once unless the command has already completed.
    */
   @Override
   @SuppressWarnings({"NullableProblems", "deprecation"})
   public DmccResponse get(long timeout) throws InterruptedException, TimeoutException {
      synchronized (lock) {
         if (!completed) {
            log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", this.command, this.commandNumber, timeout));
            long deadline = System.currentTimeMillis() + timeout;
            long left = timeout;
            // A wakeup before completion waits again for the time left; 0 waits until completion.
            while (!completed && (timeout == 0 || left > 0)) {
               lock.wait(timeout == 0 ? 0 : left);
               left = deadline - System.currentTimeMillis();
            }
            if (!completed) {
               log("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", this.command, this.commandNumber));
               throw new TimeoutException();
            }
         }
      }
      return response;
   }

   byte[] getData() {
      return data;
   }

   String getCommand() {
      return command;
   }

   protected Date now() {
      return new Date();
   }

   Exception getError() {
      return error;
   }

   boolean isResponseExpected() {
      return responseExpected;
   }

   int getCommandNumber() {
      return commandNumber;
   }

   int getOptions() {
      return options;
   }

   /**
    * Once either completion method has run, later calls to either are ignored. The timestamp is
    * the elapsed time, so a start at 1000 and a completion at 1250 give 250. response must not be
    * null, because setTimestamp is called on it.
    */
   void setComplete(DmccResponse response) {
      synchronized (lock) {
         if (!completed) {
            log("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", this.command, this.commandNumber));
            completionTime = now();
            this.response = response;
            response.setTimestamp(completionTime.getTime() - startTime.getTime());
            completed = true;
            // notifyAll wakes every waiting thread, so all concurrent get callers are released.
            lock.notifyAll();
            // Runs while lock is held, but it only posts to the callback handler, so the listener
            // itself runs later and outside this lock.
            notifyListener();
         }
      }
   }

   /**
    * Wraps the exception in a DmccResponse, so get callers receive a response object that carries
    * the error instead of an exception.
    */
   void setError(Exception e) {
      synchronized (lock) {
         if (!completed) {
            log("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", this.command, this.commandNumber));
            completionTime = now();
            error = e;
            response = new DmccResponse(e);
            response.setTimestamp(completionTime.getTime() - startTime.getTime());
            completed = true;
            lock.notifyAll();
            notifyListener();
         }
      }
   }

   @Override
   public void run() {
      // The unlocked check is only a shortcut; removing the entry from the pending map decides who
      // owns the timeout, and a null result means another path already took the command. setError
      // still re-checks completed in case a response arrived after the removal.
      if (!completed) {
         synchronized (lock) {
            if (system.getPendingCommands().remove(commandNumber) == null) {
               return;
            }
         }
         log("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", this.command, this.commandNumber));
         setError(new TimeoutException());
      }
   }

   /**
    * The posted task reads the listener field again and does nothing if it is null by then.
    */
   private void notifyListener() {
      if (listener != null) {
         system.getCallbackHandler().post(new Runnable() {
            @Override
            public void run() {
               DataManSystem.OnResponseReceivedListener listener = CommandInfo.this.listener;
               if (listener != null) {
                  listener.onResponseReceived(system, response);
               }
            }
         });
      }
   }

   @Override
   public boolean isCompleted() {
      return completed;
   }
}
