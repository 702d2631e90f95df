package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Selector that keeps files whose text contains a given string.
 * Directories always pass.
 */
public class ContainsSelector extends AFileSelector {
    
    private String text = null;
    private boolean case_sensitive = true;
    
    /**
     * Indicates the text the file must contain.
     * 
     * @param text - text to look for.
     */
    public void setText( String text ) {
        this.text = text;
    }
    
    /**
     * Indicates whether the search is case sensitive; true by default.
     * 
     * @param case_sensitive - case sensitive or not.
     */
    public void setCaseSensitive( boolean case_sensitive ) {
        this.case_sensitive = case_sensitive;
    }
    
    // Override.
    public void validate() throws InstallException {
        if( text == null ) {
            throw new AttributeNotSetException( this, "text" );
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
        }
        String content = null;
        try {
            content = new String( Files.readAllBytes( file.toPath() ),
                                  StandardCharsets.UTF_8
                                );
        } catch( IOException e ) {
            throw new InstallException( this,
                                        "Unable to read file \"" +
                                        file.getPath() + "\".", Project.Severity.ERROR, e
                                      );
        }
        if( case_sensitive ) {
            return( content.contains( text ) );
        } else {
            return( content.toLowerCase().contains( text.toLowerCase() ) );
        }
    }
    
    // Override.
    public String toString() {
        return( "{containsselector text: " + text + " casesensitive: " +
                case_sensitive + "}" );
    }
    
}
