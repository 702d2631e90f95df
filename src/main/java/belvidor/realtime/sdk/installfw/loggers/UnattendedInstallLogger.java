package belvidor.realtime.sdk.installfw.loggers;

import java.io.PrintStream;

import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * ILogger that works well for unattended installs.
 * 
 */
public class UnattendedInstallLogger implements ILogger
{
   /**
    * Platform independent line separator.
    */
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   
   /**
    * Writes to the console streams unless the setters replace them.
    */
   private PrintStream  output_stream = System.out,
                        error_stream  = System.err;
   
   /**
    * Maximum severity of messages to be logged.
    */
   private int severity = Project.Severity.VERBOSE;

   /**
    * @see ILogger#setErrorPrintStream(java.io.PrintStream)
    */
   public void setErrorPrintStream(PrintStream error_stream)
   {
      this.error_stream = error_stream;
   }

   /**
    * @see ILogger#setOutputPrintStream(java.io.PrintStream)
    */
   public void setOutputPrintStream(PrintStream output_stream)
   {
      this.output_stream = output_stream;
   }

   /**
    * @see ILogger#setSeverity(int)
    */
   public void setSeverity(int severity)
   {
      this.severity = severity;
   }
   
   /**
    * Finishes an action.
    * Actions are basically just a started action with a corresponding finished
    * action, that is, actions are just a description of a work unit that
    * encapsulates zero or more other actions.
    * A finished action must always have a corresponding started action and
    * should be called after all work has finished.
    * 
    * @param status Status to log.
    */
   public void actionFinished(IStatus status)
   {
   }

   /**
    * Starts a new action.
    * Actions are basically just a started action with a corresponding finished
    * action, that is, actions are just a description of a work unit that
    * encapsulates zero or more other actions.
    * A finished action must always have a corresponding started action and
    * should be called after all work has finished.
    * 
    * @param status Status to log.
    */
   public void actionStarted(IStatus status)
   {
   }

   /**
    * Logs the specified message at the specified level. If the level is
    * higher than the current log level, in other words, maximum severity,
    * the message will not be logged.
    * 
    * @param status Status to log.
    */
   public void messageLogged(IStatus status)
   {
      // This local shadows the field; this.severity is the configured limit.
      int severity = status.getSeverity();
      
      if(severity > this.severity)
         return;

      // Category 1 messages skip the counters and are printed in full. Errors go to the error
      // stream, everything else to the output stream.
      if(status.getCategory() == Project.Category.USER_FEEDBACK)
      {
         if(status.getSeverity() == Project.Severity.ERROR)
            printlnMessage(error_stream, status.getMessage());
         else
            printlnMessage(output_stream, status.getMessage());
         return;
      }
      
      // Other messages only update the running counter line. Severity 0 is printed in full to the
      // error stream. Severity 4 and above produce no output and are not counted.
      switch(severity)
      {
         case Project.Severity.CRITICAL:
            printlnMessage(error_stream, status.getMessage());
            break;
         case Project.Severity.ERROR:
            ++error_count;
            printMessage();
            break;
         case Project.Severity.WARNING:
            ++warning_count;
            printMessage();
            break;
         case Project.Severity.INFO:
            ++info_count;
            printMessage();
            break;
      }      
   }
   
   /**
    * The counts accumulate for the life of the logger; projectStarted does not reset them.
    */
   private int warning_count = 0, error_count = 0, info_count = 0;
   
   /**
    * Finishes a project.
    * 
    * @param status Status to log.
    */
   public void projectFinished(IStatus status)
   {
   }

   /**
    * Called when a project is started.
    * 
    * @param status Status to log.
    */
   public void projectStarted(IStatus status)
   {
   }
   
   /**
    * Writes the specified message to the specified output stream.
    * 
    * @param stream Stream to write to.
    * @param message Message to write.
    */
   protected void printlnMessage(PrintStream stream, String message)
   {
      // The leading println ends the carriage-return counter line, so the message does not
      // overwrite it.
      stream.println();
      stream.println(message);
   }
   
   protected void printMessage()
   {
      // "\r" returns to the start of the line with no newline, so on a console each update
      // overwrites the last, for example "Error: 0 Warning: 2 Success: 15".
      output_stream.print("\rError: " + error_count + " Warning: " + warning_count + " Success: " + info_count);
   }
}
