package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.typedefs.ADataType;

/**
 * Base class that specifies interface methods for all IFileSelector
 * implementations.
 */
public abstract class AFileSelector extends ADataType implements IFileSelector {
    
    private String error_message = null;
    
    /**
     * Sets the error message to be used within the InstallException thrown if
     * the selector does not pass. Does nothing if called after a valid (first)
     * message has been set.
     * 
     * @param message - message to set.
     */
    public void setErrorMessage( String message ) {
        // The first non-null message wins; later calls are ignored until then-set value is kept,
        // and null never clears it.
        if( this.error_message == null ) {
            this.error_message = message;
        }
    }
    
    /**
     * Returns the error message to be used within the InstallException thrown if
     * the selector does not pass.
     * 
     * @return The error message.
     */
    public String getErrorMessage() {
        // Null when no message has been set.
        return( error_message );
    }
    
    
    
    // Override.
    public void validate() throws InstallException {
        // Nullop. Override when necessary.
    }
    
    // Override.
    public abstract boolean isSelected( File base_directory,
                                        String filename,
                                        File file
                                      ) throws InstallException;
    
}
