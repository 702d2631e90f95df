package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.AEnumeratedAttribute;

/**
 * Selector that compares the size of files with a number of bytes.
 * Directories always pass.
 */
public class SizeSelector extends AFileSelector {
    
    /**
     * A negative value means unset.
     */
    private long value = -1L;
    private int compare = SizeComparison.EQUAL;
    
    /**
     * Indicates the number of bytes to compare file sizes with.
     * 
     * @param value - number of bytes.
     */
    public void setValue( long value ) {
        this.value = value;
    }
    
    /**
     * Indicates how the file size is compared: less, equal or more.
     * 
     * @param comparison - SizeComparison value.
     */
    public void setWhen( SizeComparison comparison ) {
        this.compare = comparison.getIndex();
    }
    
    // Override.
    public void validate() throws InstallException {
        if( value < 0L ) {
            throw new InstallException( this,
                                        "The \"value\" attribute is required " +
                                        "and may not be negative.", Project.Severity.ERROR
                                      );
        }
    }
    
    // Override.
    public boolean isSelected( File base_directory,
                               String filename,
                               File file
                             ) {
        validate();
        if( file.isDirectory() ) {
            return( true );
        } else if( compare == SizeComparison.LESS ) {
            return( file.length() < value );
        } else if( compare == SizeComparison.MORE ) {
            return( file.length() > value );
        } else {
            return( file.length() == value );
        }
    }
    
    // Override.
    public String toString() {
        return( "{sizeselector value: " + value + " compare: " +
                new SizeComparison().getValues()[ compare ] + "}" );
    }
    
    
    
    /**
     * Enumeration of the possible size comparisons.
     */
    public static class SizeComparison extends AEnumeratedAttribute {
        
        public static final int LESS  = 0;
        public static final int EQUAL = 1;
        public static final int MORE  = 2;
        
        // Override.
        public String[] getValues() {
            return( new String[] { "less", "equal", "more" } );
        }
    }
    
}
