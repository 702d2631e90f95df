package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.typedefs.DirectoryScanner;

/**
 * Selector that matches the relative file name against a pattern.
 */
public class FilenameSelector extends AFileSelector {
    
    private String name = null;
    private boolean case_sensitive = true;
    
    /**
     * Indicates the pattern the relative file name must match.
     * 
     * @param name - file name pattern.
     */
    public void setName( String name ) {
        this.name = name;
    }
    
    /**
     * Indicates whether the match is case sensitive; true by default.
     * 
     * @param case_sensitive - case sensitive or not.
     */
    public void setCaseSensitive( boolean case_sensitive ) {
        this.case_sensitive = case_sensitive;
    }
    
    // Override.
    public void validate() throws InstallException {
        if( name == null ) {
            throw new AttributeNotSetException( this, "name" );
        }
    }
    
    // Override.
    public boolean isSelected( File base_directory,
                               String filename,
                               File file
                             ) {
        validate();
        return( DirectoryScanner.match( name, filename, case_sensitive ) );
    }
    
    // Override.
    public String toString() {
        return( "{filenameselector name: " + name + " casesensitive: " +
                case_sensitive + "}" );
    }
    
}
