package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.PlatformHelper;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;

/**
 * Selector that performs comparisons of target file date-time information.
 */
public class DateSelector extends ASelectorContainer {
    
    /**
     * A negative value means unset; validate then derives it from date_time.
     */
    private long millis = -1L;
    private String date_time = null;
    private boolean include_dirs = false;
    /**
     * Leniency in milliseconds; 0 makes equal an exact match.
     */
    private int granularity = 0;
    private int compare = ComparisonAttribute.EQUAL;
    private String pattern = null;
    
    // Constructor.
    public DateSelector() {
        // The constructor runs before any setter, so an explicit setGranularity replaces this
        // default.
        if( PlatformHelper.getInstance().isFamily( "dos" ) ) {
            granularity = 2000; // Default leniency on DOS-family platforms.
        }
    }
    
    /**
     * Indicates the number of milliseconds to compare the target file's
     * date-time information to.
     * 
     * @param millis - number of milliseconds.
     */
    public void setMillis( long millis ) {
        this.millis = millis;
    }
    
    /**
     * Indicates the date-time to compare the target file's date-time
     * information to.
     * 
     * @param date_time - date-time.
     */
    public void setDateTime( String date_time ) {
        this.date_time = date_time;
    }
    
    // Indicates whether to include directories when performing the comparison.
    public void setIncludeDirs( boolean include_dirs ) {
        this.include_dirs = include_dirs;
    }
    
    /**
     * Indicates the number of millisecond granularity (leniency) to apply when
     * performing comparisons.
     * 
     * @param granularity - granularity to apply.
     */
    public void setGranularity( int granularity ) {
        this.granularity = granularity;
    }
    
    /**
     * Indicates the ComparisonAttribute value that defines how date-time
     * methods will be compared to file date-time information.
     * 
     * @param comparison_attribute - ComparisonAttribute value.
     */
    public void setWhen( ComparisonAttribute comparison_attribute ) {
        this.compare = comparison_attribute.getIndex();
    }
    
    /**
     * Indicates the SimpleDateFormat-compatible pattern to apply to
     * date-time settings.
     * 
     * @param pattern - SimpleDateFormat-compatible pattern.
     */
    public void setPattern( String pattern ) {
        this.pattern = pattern;
    }
    
    // Override.
    public void validate() throws InstallException {
        // At least one of date_time or millis is required. When both are set, millis wins, because
        // date_time is parsed only while millis is negative.
        if( ( date_time == null ) && ( millis < 0L ) ) {
            throw new InstallException( this,
                                        "One of the \"datetime\" or " +
                                        "\"millis\" " + "attributes " +
                                        "are required.", Project.Severity.ERROR
                                      );
        } else if( ( millis < 0L ) && ( date_time != null ) ) {
            DateFormat date_format = null;
            // With no pattern, the default locale's short date and time format applies, so the
            // accepted text depends on the JVM locale.
            if( pattern == null ) {
                date_format = DateFormat.getDateTimeInstance( DateFormat.SHORT,
                                                              DateFormat.SHORT
                                                            );
            } else {
                // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which
                // is not caught here.
                date_format = new SimpleDateFormat( pattern );
            }
            try {
                // Storing the parsed value means later validate calls skip parsing, since millis
                // is then no longer negative. Dates before the epoch give a negative value and are
                // rejected below.
                setMillis( date_format.parse( date_time ).getTime() );
                if( millis < 0L ) {
                    throw new InstallException( this,
                                                "Date of \"" + date_time + "\"" +
                                                " results in a negative " +
                                                "millisecond value relative to" +
                                                " epoch (January 1, 1970, " +
                                                "00:00:00 GMT)." ,
                                                Project.Severity.ERROR
                                              );
                }
            } catch( ParseException e ) {
                throw new InstallException( this,
                                            "Date of \"" + date_time + "\" is" +
                                            " unable to be parsed " +
                                            "using pattern \"" +
                                            ( pattern == null ?
                                                    "MM/DD/YYYY HH:MM AM_PM" :
                                                    pattern ) + "\"",
                                            Project.Severity.ERROR
                                          );
            }
        }
    }
    
    // Override.
    public boolean isSelected( File base_directory,
                               String filename,
                               File file
                             ) {
        // Granularity widens each comparison. With granularity 2000 and millis 9000, a file
        // modified at 10000 counts as before (8000 < 9000), and one modified at 7500 counts as
        // after (9500 > 9000). File.lastModified gives 0 for a missing file.
        validate();
        // Directories pass without comparison unless included.
        if( file.isDirectory() && !include_dirs ) {
            return( true );
        } else if( compare == ComparisonAttribute.BEFORE ) { // Check to see if
                                                             // the file's
                                                             // modification
                                                             // time is before
                                                             // the given
                                                             // date-time value.
        
            return( ( file.lastModified() - granularity ) < millis );
        } else if( compare == ComparisonAttribute.AFTER ) { // Check to see if
                                                            // the file's
                                                            // modification time
                                                            // is after the
                                                            // given date-time
                                                            // value.
        
            return( ( file.lastModified() + granularity ) > millis );
        } else { // Check equality.
            // Equal means within granularity on either side, inclusive. With granularity 2000 and
            // millis 9000, modification times from 7000 to 11000 match.
            return( Math.abs( file.lastModified() - millis ) <= granularity );
        }
    }
    
    // Override.
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "{dateselect date: " );
        // Printed as given, so it shows null when only millis was set.
        buffer.append( date_time );
        buffer.append( " compare: " );
        if( compare == ComparisonAttribute.BEFORE ) {
            buffer.append( "before" );
        } else if( compare == ComparisonAttribute.EQUAL ) {
            buffer.append( "equal" );
        } else {
            buffer.append( "after" );
        }
        buffer.append( " granularity: " );
        buffer.append( granularity );
        if( pattern != null ) {
            buffer.append( " pattern: " );
            buffer.append( pattern );
        }
        buffer.append( "}" );
        return( buffer.toString() );
    }
    
    
    
    /**
     * Enumeration used to define possible date-time comparison values.
     */
    public static class ComparisonAttribute extends AEnumeratedAttribute {
        
        /**
         * isSelected and toString compare these values with the index stored by setWhen; keep them
         * in step with the order of getValues.
         */
        public static final int BEFORE = 0;
        public static final int EQUAL  = 1;
        public static final int AFTER  = 2;
        
        // Override.
        public String[] getValues() {
            return( new String[] { "before", "equal", "after" } );
        }
    }
    
    public IFileSelector[] getSelectors() {
        return( getSelectors( getProject() ) );
    }
    
}
