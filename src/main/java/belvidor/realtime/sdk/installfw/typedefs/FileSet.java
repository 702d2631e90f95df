package belvidor.realtime.sdk.installfw.typedefs;

/**
 * A set of files under a base directory (element &lt;fileset&gt;); see {@link AFileSet}.
 */
public class FileSet extends AFileSet
{
}
