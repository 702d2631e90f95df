package belvidor.realtime.sdk.installfw.typedefs.mappers;

/**
 * Maps a source file name to the names of its destinations.
 */
public interface IFileMapper {
    
    public void setFrom( String from );
    
    public void setTo( String to );
    
    /**
     * @param source_filename - name relative to the source directory.
     * @return The destination names, or null when the name is not mapped.
     */
    public String[] map( String source_filename );
    
}
