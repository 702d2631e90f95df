package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;
import java.util.Iterator;

/**
 * Selector that returns true if the majority of the nested selectors return
 * true.
 */
public class MajoritySelector extends ASelectorContainer {
    
    /**
     * Ties select by default.
     */
    private boolean allow_tie = true;
    
    /**
     * Indicates whether or not to allow a tie vote amongst the nested
     * selectors.
     * 
     * @param allow_tie - allow or not.
     */
    public void setAllowTie( boolean allow_tie ) {
        this.allow_tie = allow_tie;
    }
    
    // Override.
    public boolean isSelected( File base_directory,
                               String filename,
                               File file
                             ) {
        validate();
        int yes_votes = 0,
            no_votes = 0;
        Iterator selector_iter = this.iterator();
        // Every nested selector is evaluated, with no short-circuit.
        while( selector_iter.hasNext() ) {
            IFileSelector selector = ( IFileSelector ) selector_iter.next();
            if( selector.isSelected( base_directory, filename, file ) ) {
                yes_votes++;
            } else {
                no_votes++;
            }
        }
        // Example: 2 yes and 2 no selects only when ties are allowed, while 3 yes and 2 no selects
        // either way. With no nested selectors, 0 >= 0 selects when ties are allowed and rejects
        // otherwise.
        if( !allow_tie ) {
            return( yes_votes > no_votes );
        } else {
            return( yes_votes >= no_votes );
        }
    }
    
    // Override.
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // An empty container renders as an empty string.
        if( hasSelectors() ) {
            buffer.append( "{majorityselect: " );
            buffer.append( super.toString() );
            buffer.append( "}" );
        }
        return( buffer.toString() );
    }
    
    public IFileSelector[] getSelectors() {
        return( getSelectors( getProject() ) );
    }
    
}
