package belvidor.realtime.sdk.installfw.loggers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import belvidor.realtime.sdk.installfw.core.IStatus;
import belvidor.realtime.sdk.installfw.core.Location;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Default ILogger implementation.
 */
public class DefaultLogger implements ILogger
{
   /**
    * Platform independent line separator.
    */
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   /**
    * Padding used in output for identing log messages.
    */
   private static final String LINE_PADDING = "                       ";

   /**
    * Both fields may refer to the same stream; the one-argument constructor passes the same stream
    * for both.
    */
   private PrintStream  output_stream = null,
                        error_stream  = null;
   
   /**
    * Maximum severity of messages to be logged.
    */
   private int severity = Project.Severity.VERBOSE;
   
   /**
    * Install start time.
    */
   private long start_time = System.currentTimeMillis();
   
   /**
    * Creates a new DefaultLogger that writes to System.out and
    * System.err.
    * @see java.lang.System
    */
   public DefaultLogger()
   {
      // Uses the process-wide console streams at construction time; later changes to System.out or
      // System.err do not reach this logger.
      this(System.out, System.err);
   }
   
   /**
    * Creates a new DefaultLogger that writes both standard and error output
    * to the specified stream.
    * 
    * @param output_stream Stream used for writing standard and error output.
    */
   public DefaultLogger(PrintStream output_stream)
   {
      this(output_stream, output_stream);
   }
   
   /**
    * Creates a new DefaultLogger that writes to the specified output and
    * error streams.
    * 
    * @param output_stream Stream used for writing standard output.
    * @param error_stream Stream used for writing error output.
    */
   public DefaultLogger(PrintStream output_stream, PrintStream error_stream)
   {
      this.output_stream = output_stream;
      this.error_stream = error_stream;
   }
   
   /**
    * Returns the current date. The date is retrieved using the default timezone
    * and the "d MMMM yyyy" format.
    * 
    * @return The current date.
    */
   public static String getDate()
   {
      return getDateTime("d MMMM yyyy");
   }

   /**
    * Returns the current date and time. The date is retrieved using the default
    * timezone and specified format.
    * 
    * @return The current date and time.
    */
   public static String getDateTime(String format)
   {
      String date_str = null;
      
      // SimpleDateFormat is not thread-safe, so a new formatter is built on every call instead of
      // being shared.
      DateFormat formatter = new SimpleDateFormat(format);
      
      synchronized(formatter)
      {
         formatter.setTimeZone(TimeZone.getDefault());
         date_str = formatter.format(new Date());
      }
      
      return date_str;
   }   
   
   /**
    * Returns the current time. The time is retrieved using the default timezone
    * and the "HH:mm:ss.SSS" format.
    * 
    * @return The current time.
    */
   public static String getTime()
   {
      return getDateTime("HH:mm:ss.SSS");
   }

   /**
    * @see ILogger#actionFinished(belvidor.realtime.sdk.installfw.core.IStatus)
    */
   public void actionFinished(IStatus status)
   {
   }

   /**
    * @see ILogger#actionStarted(belvidor.realtime.sdk.installfw.core.IStatus)
    */
   public void actionStarted(IStatus status)
   {
   }
   
   /**
    * @see ILogger#messageLogged(belvidor.realtime.sdk.installfw.core.IStatus)
    */
   public void messageLogged(IStatus status)
   {
      // A higher number means less severe. The default limit, VERBOSE, drops only DEBUG.
      if(status.getSeverity() > severity)
         return;
      
      StringBuffer buffer = new StringBuffer();
      String time_stamp = getTime();

      // prepend log level
      switch(status.getSeverity())
      {
         // Each label is padded to the same width, so messages line up. For example, "error]   "
         // and "warning] " are both 9 characters. Severities outside 1 to 5 get no prefix at all.
         case Project.Severity.ERROR:
            buffer.append("[" + time_stamp + " error]   ");
            break;
         case Project.Severity.WARNING:
            buffer.append("[" + time_stamp + " warning] ");
            break;
         case Project.Severity.INFO:
            buffer.append("[" + time_stamp + " info]    ");
            break;
         case Project.Severity.VERBOSE:
            buffer.append("[" + time_stamp + " verbose] ");
            break;
         case Project.Severity.DEBUG:
            buffer.append("[" + time_stamp + " debug]   ");
            break;
      }      
      
      // Without a component, the raw message is appended on the prefix line with no indentation. A
      // null message is appended as the text "null".
      if(status.getComponent() == null)
         buffer.append(status.getMessage());
      else
      {
         buffer.append("Component: " + status.getComponent().getElementName());
         
         if(status.getLocation() != null)
         {
            Location location = status.getLocation();
            // Only the file name is shown and its directories are dropped; for example,
            // "/opt/x/install.xml" gives "install.xml".
            String script_file = new File(location.getFilename()).getName();
            String line = String.valueOf(location.getLineNumber());
            
            buffer.append("; Script: " + script_file + "; Line: " + line);
         }
         
         if(status.getMessage() != null)
         {
            try
            {
               // Each line of the message is moved onto its own line and indented by LINE_PADDING.
               BufferedReader reader = new BufferedReader(new StringReader(status.getMessage()));
                  
               for(String line = reader.readLine(); line != null; line = reader.readLine())
               {
                  buffer.append(LINE_SEPARATOR);
               
                  buffer.append(LINE_PADDING).append(line);
               }
            }
            catch(IOException io_e)
            {
               // The fallback appends the whole message unsplit, after the padding but with no
               // leading line separator.
               buffer.append(LINE_PADDING).append(status.getMessage());
            }
         }
      }
       
      // The stack trace is added in the same indented, one-entry-per-line form whether or not a
      // component is set.
      if(status.hasException())
      {
         try
         {
            BufferedReader reader = new BufferedReader(new StringReader(getStackTrace(status.getException())));
                  
            for(String line = reader.readLine(); line != null; line = reader.readLine())
            {
               buffer.append(LINE_SEPARATOR);
               
               buffer.append(LINE_PADDING).append(line);
            }
         }
         catch(IOException io_e)
         {
            buffer.append(LINE_PADDING).append(getStackTrace(status.getException()));
         }
      }
      
      // Only ERROR goes to the error stream. Every other level goes to the output stream.
      if(status.getSeverity() == Project.Severity.ERROR)
         printMessage(error_stream, buffer.toString(), status.getSeverity());
      else
         printMessage(output_stream, buffer.toString(), status.getSeverity());
   }
   
   /**
    * @see ILogger#projectFinished(belvidor.realtime.sdk.installfw.core.IStatus)
    */
   public void projectFinished(IStatus status)
   {
      output_stream.println();
      output_stream.println(" ==============================================================================");
      output_stream.println(" Completed.");
      output_stream.println(" ==============================================================================");
   }

   /**
    * @see ILogger#projectStarted(belvidor.realtime.sdk.installfw.core.IStatus)
    */
   public void projectStarted(IStatus status)
   {
      start_time = System.currentTimeMillis();
      
      output_stream.println(" ==============================================================================");
      output_stream.println(" Realtime Install Framework v5");
      output_stream.println(" ==============================================================================");
      output_stream.println();
      // The project is printed through println(Object), so a null project prints "null".
      output_stream.println(status.getProject());
   }
   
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
   public void setSeverity(int priority)
   {
      // A lower value shows fewer messages; for example, 1 shows errors only.
      this.severity = priority;
   }
   
   /**
    * Returns the stack trace for the specified throwable as a string. If
    * the throwable is null, then null is returned.
    *
    * @param throwable Throwable to extract a stack trace from.
    * 
    * @return The sack trace for the specified throwable or null and throwable
    * is null.
    */
   protected String getStackTrace(Throwable throwable)
   {
      if(throwable == null)
         return null;

      // 512 is only the initial capacity; the buffer grows as needed.
      ByteArrayOutputStream output_stream = new ByteArrayOutputStream(512);

      // With autoflush on, each println made by printStackTrace flushes into the byte stream.
      // Without it, text could stay buffered in the writer and be missing from toString below.
      throwable.printStackTrace(new PrintWriter(output_stream, true));

      // Decodes with the platform default charset, which is the same charset
      // PrintWriter(OutputStream) used to encode.
      return output_stream.toString();
   }
   
   /**
    * Writes the specified message to the specified output stream.
    * 
    * @param priority Message priority.
    * @param output_stream Stream to write to.
    * @param message Message to write.
    */
   protected void printMessage(PrintStream output_stream, String message, int priority)
   {
      // The priority is ignored here; subclasses can override this method to route or format by
      // priority.
      output_stream.println(message);
   }
}
