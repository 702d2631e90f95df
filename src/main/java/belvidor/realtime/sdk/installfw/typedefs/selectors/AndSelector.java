/*
 * Combines nested file selectors with logical AND: isSelected validates the children, then asks
 * each in insertion order and rejects the file at the first refusal.
 */
package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;
import java.util.Iterator;

/**
 * Selector that returns true if all nested selectors return true.
 */
public class AndSelector extends ASelectorContainer {
    
    // Override.
    public boolean isSelected( File base_directory,
                               String filename,
                               File file
                             ) {
        // The inherited validate checks each nested AFileSelector before any file is tested.
        validate();
        Iterator selector_iter = this.iterator();
        while( selector_iter.hasNext() ) {
            IFileSelector selector = ( IFileSelector ) selector_iter.next();
            if( !selector.isSelected( base_directory, filename, file ) ) {
                return( false );
            }
        }
        // Also reached with no children, so an empty AndSelector accepts every file.
        return( true );
    }
    
    // Override.
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // With no children the text stays empty.
        if( hasSelectors() ) {
            buffer.append( "{andselect: " );
            buffer.append( super.toString() );
            buffer.append( "}" );
        }
        return( buffer.toString() );
    }
    
    public IFileSelector[] getSelectors() {
        return( getSelectors( getProject() ) );
    }
    
}
