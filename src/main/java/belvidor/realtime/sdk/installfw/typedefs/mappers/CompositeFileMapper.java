package belvidor.realtime.sdk.installfw.typedefs.mappers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belvidor.realtime.sdk.installfw.typedefs.Mapper;

/**
 * Implementation of IFileMapper that holds zero-or-more nested IFileMappers.
 */
public class CompositeFileMapper implements IFileMapper {
    
    /**
     * Kept in insertion order; add appends to the end.
     */
    private List<IFileMapper> mappers = new ArrayList<IFileMapper>();
    
    
    
    /**
     * Stores a sub IFileMapper.
     * 
     * @param mapper - the mapper to nest.
     */
    public void addConfiguredMapper( Mapper mapper ) {
        // Goes through add so that the circularity check also applies here.
        add( mapper.getImplementation() );
    }
    
    /**
     * Adds the given IFileMapper to the end of this instance.
     * 
     * @param mapper - mapper to add.
     */
    public void add( IFileMapper mapper ) {
        // Refuses this instance itself, or a composite that already holds this instance at any
        // depth, since either would make contains recurse without end. A null mapper passes both
        // tests and is stored.
        if( ( this != mapper ) &&
             ( ( !( mapper instanceof CompositeFileMapper ) ) ||
                !( ( CompositeFileMapper) mapper ).contains( this ) ) ) {
            this.mappers.add( mapper );
        } else {
            throw new IllegalArgumentException( "Circular mapper condition " +
                                                "detected."
                                              );
        }
    }
    
    /**
     * Checks to see if the given IFileMapper is contained within this instance.
     * 
     * @param mapper - mapper to check for.
     */
    protected boolean contains( IFileMapper mapper ) {
        // An empty composite contains nothing.
        boolean contains_mapper = false;
        Iterator<IFileMapper> mapper_iter = mappers.iterator();
        while( mapper_iter.hasNext() ) {
            IFileMapper current_mapper = mapper_iter.next();
            // Compares by identity and searches nested composites recursively. It does not stop at
            // the first match, so every branch is walked.
            contains_mapper |= ( ( current_mapper == mapper ) ||
                                 ( ( current_mapper instanceof
                                     CompositeFileMapper ) &&
                                   ( ( CompositeFileMapper
                                    ) current_mapper ).contains( mapper )
                                 )
                               );
        }
        return( contains_mapper );
    }
    
    
    
    // Override.
    public void setFrom( String from ) {
        // Nullop.
    }
    
    // Override.
    public void setTo( String to ) {
        // Nullop.
    }
    
    // Override.
    public String[] map( String source_filename ) {
        List<String> results = new ArrayList<String>();
        for( IFileMapper mapper : mappers ) {
            String[] mapped = mapper.map( source_filename );
            for( int i = 0; mapped != null && i < mapped.length; i++ ) {
                if( mapped[ i ] != null ) {
                    results.add( mapped[ i ] );
                }
            }
        }
        return( results.isEmpty() ? null : results.toArray( new String[ results.size() ] ) );
    }
    
}
