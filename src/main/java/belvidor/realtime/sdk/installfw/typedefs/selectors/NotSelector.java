/*
 * Negates a single nested selector. It inherits the selector holding of NoneSelector and adds two
 * things: the rule that exactly one selector is nested, and its own text form.
 */
package belvidor.realtime.sdk.installfw.typedefs.selectors;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Selector that returns true if its single nested selector returns false.
 */
public class NotSelector extends NoneSelector {
    
    // Override.
    public void validate() throws InstallException {
        // The parent's checks run first, so their errors are raised before the count check.
        super.validate();
        if( size() != 1 ) {
            throw new InstallException( this,
                                        "Exactly one selector is required " +
                                        "within the \"notselector\" tag.",
                                        Project.Severity.ERROR
                                      );
        }
    }
    
    // Override.
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // With no selectors the text is empty rather than an empty wrapper.
        if( hasSelectors() ) {
            buffer.append( "{notselect: " );
            buffer.append( super.toString() );
            buffer.append( "}" );
        }
        return( buffer.toString() );
    }
    
}
