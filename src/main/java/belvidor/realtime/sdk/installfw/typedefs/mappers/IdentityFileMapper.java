package belvidor.realtime.sdk.installfw.typedefs.mappers;

/**
 * Implementation of IFileMapper used to return the same source file
 * information.
 * <p>
 * Example:<br>
 *    "/dir/file.txt" -&gt; "/dir/file.txt"<br>
 * </p>
 */
public class IdentityFileMapper implements IFileMapper {
    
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
        // Always exactly one entry, the input unchanged, even when it is null.
        return( new String[] { source_filename } );
    }
    
}
