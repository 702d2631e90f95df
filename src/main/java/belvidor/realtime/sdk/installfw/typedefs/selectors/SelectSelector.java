package belvidor.realtime.sdk.installfw.typedefs.selectors;

import java.io.File;
import java.util.Iterator;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.ADataType;

/**
 * Selector that wraps a single nested selector, applying it only when its
 * "if" and "unless" property conditions pass.
 */
public class SelectSelector extends ASelectorContainer {
    
    /**
     * These hold property names; only whether each property is defined is tested.
     */
    private String property_if = null;
    private String property_unless = null;
    
    /**
     * Indicates the property string that must be set (non-null) for the
     * SelectSelector to execute isSelected on its nested selector.
     * 
     * @param property_if - property string to test.
     */
    public void setIf( String property_if ) {
        this.property_if = property_if;
    }
    
    /**
     * Indicates the property string that must be unset (null) for the
     * SelectSelector to execute isSelected on its nested selector.
     * 
     * @param property_unless - property string to ensure is null.
     */
    public void setUnless( String property_unless ) {
        this.property_unless = property_unless;
    }
    
    
    
    // Override.
    public boolean hasSelectors() {
        // A reference answers every query from the referenced SelectSelector. Its own list stays
        // empty, because addSelector refuses children on a reference.
        if( isReference() ) {
            return( getReferenceObject().hasSelectors() );
        } else {
            return( super.hasSelectors() );
        }
    }
    
    // Override.
    public int size() {
        if( isReference()) {
            return( getReferenceObject().size() );
        } else {
            return( super.size() );
        }
    }
    
    // Override.
    public IFileSelector[] getSelectors( Project project ) {
        if( isReference() ) {
            return( getReferenceObject().getSelectors( project ) );
        } else {
            return( super.getSelectors( project ) );
        }
    }
    
    // Override.
    public Iterator iterator() {
        if( isReference() ) {
            return( getReferenceObject().iterator() );
        } else {
            return( super.iterator() );
        }
    }
    
    // Override.
    public void addSelector( IFileSelector selector ) {
        if( isReference() ) {
            throw new ADataType.NoChildrenAllowedException();
        } else {
            super.addSelector( selector );
        }
    }
    
    // Override.
    public void validate() throws InstallException {
        // At most one nested selector; none is allowed. The nested selector is not validated here,
        // because this replaces the container's validate.
        if( size() > 1 ) {
            throw new InstallException( this,
                                        "Only a single selector allowed within" +
                                        " the \"selectot\" tag.",
                                        Project.Severity.ERROR
                                      );
        }
    }
    
    // Override.
    public boolean isSelected( File base_directory,
                               String filename,
                               File file
                             ) {
        validate();
        // When the conditions fail, the nested selector is not evaluated at all.
        if( !passesConditions() ) {
            return( false );
        } else {
            Iterator selector_iter = this.iterator();
            // With no nested selector, the file is selected as soon as the conditions pass.
            if( !selector_iter.hasNext() ) {
                return( true );
            } else {
                return( ( ( IFileSelector ) selector_iter.next() ).
                        isSelected( base_directory, filename, file )
                      );
            }
        }
    }
    
    // Resolves the referenced SelectSelector.
    protected SelectSelector getReferenceObject() {
        return( ( SelectSelector ) getCheckedReferenceObject( getClass(),
                "SelectSelector" )
              );
    }
    
    // Checks the "if" and "unless" conditions.
    protected boolean passesConditions() {
        // The "if" property must be defined and the "unless" property undefined; when both are
        // set, both must pass.
        if( property_if != null &&
            getProject().getProperty( property_if ) == null ) {
            return( false );
        } else if( property_unless != null &&
                   getProject().getProperty( property_unless ) != null ) {
            return( false );
        } else {
            return( true );
        }
    }
    
    public IFileSelector[] getSelectors() {
        return( getSelectors( getProject() ) );
    }
    
}
