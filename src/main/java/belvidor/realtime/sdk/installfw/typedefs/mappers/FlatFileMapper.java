package belvidor.realtime.sdk.installfw.typedefs.mappers;

import java.io.File;

/** Implementation of IFileMapper used to flatten source file information to
 * contain zero directory information.
 *
 * <p>
 * Example:<br>
 *    "/dir/file.txt" -&gt; "file.txt"<br>
 * </p>
 */
public class FlatFileMapper implements IFileMapper
{

    // Override.
    public void setFrom( String from )
    {
        // Nullop.
    }

    // Override.
    public void setTo( String to )
    {
        // Nullop.
    }

    // Override.
    public String[] map( String source_filename )
    {
        // Always returns exactly one entry, and setFrom and setTo have no effect. A null name
        // makes the File constructor throw NullPointerException.
        return ( new String[] { new File( source_filename ).getName() } );
    } 
}
