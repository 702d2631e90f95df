/*
 * Declares an element that holds nested file selectors. It offers one generic addSelector and a
 * typed adder for each selector kind, along with size and emptiness queries. getSelectors takes
 * the Project, and iterator walks the held selectors.
 */
package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.Project;

/**
 * An element that holds nested file selectors.
 */
public interface ISelectorContainer {
    
    public boolean hasSelectors();
    
    public int size();
    
    public IFileSelector[] getSelectors( Project project );
    
    /**
     * This is a raw Iterator, so elements come back as Object and callers must cast them.
     */
    public Iterator iterator();
    
    public void addSelector( IFileSelector selector );
    
    public void addSelectSelector( SelectSelector selector );
    
    public void addAndSelector( AndSelector selector );
    
    public void addOrSelector( OrSelector selector );
    
    public void addNotSelector( NotSelector selector );
    
    public void addNoneSelector( NoneSelector selector );
    
    public void addMajoritySelector( MajoritySelector selector );
    
    public void addDateSelector( DateSelector selector );
    
    public void addSizeSelector( SizeSelector selector );
    
    public void addFilenameSelector( FilenameSelector selector );
    
    public void addContainsSelector( ContainsSelector selector );
    
}
