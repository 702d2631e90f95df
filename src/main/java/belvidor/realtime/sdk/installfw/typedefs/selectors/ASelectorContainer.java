package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * Base class that specifies interface methods for all ISelectorContainer
 * implementations.
 */
public abstract class ASelectorContainer extends AFileSelector
    implements ISelectorContainer {
    
    private List<IFileSelector> selectors = new ArrayList<IFileSelector>();
    
    
    
    // Override.
    public boolean hasSelectors() {
        return( !selectors.isEmpty() );
    }
    
    // Override.
    public int size() {
        return( selectors.size() );
    }
    
    // Override.
    public IFileSelector[] getSelectors( Project project ) {
        // Returns a new array; the project argument is not used here, and changing the array does
        // not change the container.
        return( selectors.toArray( new IFileSelector[ selectors.size() ] ) );
    }
    
    // Override.
    public Iterator iterator() {
        // Iterates the internal list itself, in insertion order.
        return( selectors.iterator() );
    }
    
    // Override.
    public void validate() throws InstallException {
        // Only children extending AFileSelector are validated; other IFileSelector implementations
        // are skipped. Nested containers validate their own children, so this walks the whole
        // tree. The container's own attributes are checked only where a subclass overrides this.
        Iterator selector_iter = this.iterator();
        while( selector_iter.hasNext() ) {
            Object object = selector_iter.next();
            if( object instanceof AFileSelector ) {
                ( ( AFileSelector ) object ).validate();
            }
        }
    }
    
    // Override.
    public abstract boolean isSelected( File base_directory,
                                        String filename,
                                        File file
                                      );
    
    
    
    /**
     * Adds the given IFileSelector instance to the internal list of
     * IFileSelectors.
     * 
     * @param selector - IFileSelector to add.
     */
    public void addSelector( IFileSelector selector ) {
        // Every typed add method defers to this one, so a subclass overriding it (as
        // SelectSelector does) controls all add paths. Neither null nor duplicates are rejected.
        selectors.add( selector );
    }
    
    /**
     * Adds a SelectSelector instance.
     * 
     * @param selector - SelectSelector to add.
     */
    public void addSelectSelector( SelectSelector selector ) {
        // Each typed adder only narrows the accepted type and then defers to addSelector.
        addSelector( selector );
    }
    
    /**
     * Adds an AndSelector instance.
     * 
     * @param selector - AndSelector to add.
     */
    public void addAndSelector( AndSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds an OrSelector instance.
     * 
     * @param selector - OrSelector to add.
     */
    public void addOrSelector( OrSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a NotSelector instance.
     * 
     * @param selector - NotSelector to add.
     */
    public void addNotSelector( NotSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a NoneSelector instance.
     * 
     * @param selector - NoneSelector to add.
     */
    public void addNoneSelector( NoneSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a MajoritySelector instance.
     * 
     * @param selector - MajoritySelector to add.
     */
    public void addMajoritySelector( MajoritySelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a DateSelector instance.
     * 
     * @param selector - DateSelector to add.
     */
    public void addDateSelector( DateSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a SizeSelector instance.
     * 
     * @param selector - SizeSelector to add.
     */
    public void addSizeSelector( SizeSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a FilenameSelector instance.
     * 
     * @param selector - FilenameSelector to add.
     */
    public void addFilenameSelector( FilenameSelector selector ) {
        addSelector( selector );
    }
    
    /**
     * Adds a ContainsSelector instance.
     * 
     * @param selector - ContainsSelector to add.
     */
    public void addContainsSelector( ContainsSelector selector ) {
        addSelector( selector );
    }
    
}
