package belvidor.realtime.sdk.installfw.typedefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.typedefs.scanners.IFileScanner;
import belvidor.realtime.sdk.installfw.typedefs.scanners.ISelectorScanner;
import belvidor.realtime.sdk.installfw.typedefs.selectors.AndSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.ContainsSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.DateSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.FilenameSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.IFileSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer;
import belvidor.realtime.sdk.installfw.typedefs.selectors.MajoritySelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.NoneSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.NotSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.OrSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.SelectSelector;
import belvidor.realtime.sdk.installfw.typedefs.selectors.SizeSelector;

/**
 * Class for creating file set objects.
 * 
 * Filesets are used to reference or group a set of files. 
 * 
 * <b>Attributes common to all file sets:</b> 
 * <table>
 *   <tr>
 *     <th>Attribute</th><th>Description</th><th>Required</th>
 *   </tr>
 *   <tr>
 *     <td>dir</td>
 *     <td>Base directory of the file set.</td>
 *     <td>Yes</td>
 *   </tr>
 *   <tr>
 *     <td>file</td>
 *     <td>A single file to reference.</td>
 *     <td>No</td>
 *   </tr>
 *   <tr>
 *     <td>includes</td>
 *     <td>Comma or space separated list of patterns of files that must be included.
 *     Processing behaviour:
 *     <ul>
 *       <li>If unspecified, all files are included; however, most internal file set
 *       implementations will exclude certain files such as CVS directories and Emacs
 *       backup files.</li>
 *       <li>If specifed, then only those files actually matching the patterns will
 *       be included.</li></td>
 *     <td>No</td>
 *   </tr>
 *   <tr>
 *     <td>includesfile</td>
 *     <td>Name of a file containing file include patterns.</td>
 *     <td>No</td>
 *   </tr>
 *   <tr>
 *     <td>excludes</td>
 *     <td>Comma or space separated list of patterns of files that must be excluded.
 *     No files (except default excludes) will be excluded when not specified.</td>
 *     <td>No</td>
 *   </tr>
 *   <tr>
 *     <td>excludesfile</td>
 *     <td>Name of a file containing file exclude patterns.</td>
 *     <td>No</td>
 *   </tr>
 *   <tr>
 *     <td>refid</td>
 *     <td>Id of a file set defined previously in install.xml. Note that this
 *     must be a complete id and cannot include any wildcards.</td>
 *     <td>No</td>
 *   </tr>
 *   <tr>
 *     <td>casesensitive</td>
 *     <td>Specifies whether filenames are case sensitive; true by default.</td>
 *     <td>No</td>
 *   </tr>
 * 
 * </table>
 */
public class AFileSet extends ADataType implements ISelectorContainer
{
   /**
    * Kept as the raw string; property tokens are replaced and the path resolved on each getDir
    * call.
    */
   private String base_dir = null;
   /**
    * Holds the include and exclude attributes and the direct nested elements. Nested pattern sets
    * are merged into it by initDirectoryScanner.
    */
   private PatternSet default_pattern_set = new PatternSet();
   private List<PatternSet> nested_partern_sets = new ArrayList<PatternSet>();
   /**
    * Holds IFileSelector objects.
    */
   private List selectors = new ArrayList();
   private boolean case_sensitive = true;
   
   /**
    * Creates a new file set.
    */
   public AFileSet()
   {
   }

   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addAndSelector(AndSelector)
    */
   public void addAndSelector(AndSelector and_selector)
   {
      // All add*Selector methods go through appendSelector, which rejects selectors once a refid
      // is set.
      appendSelector(and_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addContainsSelector(ContainsSelector)
    */
   public void addContainsSelector(ContainsSelector contains_selector)
   {
      appendSelector(contains_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addDateSelector(DateSelector)
    */
   public void addDateSelector(DateSelector date_selector)
   {
      appendSelector(date_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addFilenameSelector(FilenameSelector)
    */
   public void addFilenameSelector(FilenameSelector filename_selector)
   {
      appendSelector(filename_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addMajoritySelector(MajoritySelector)
    */
   public void addMajoritySelector(MajoritySelector majority_selector)
   {
      appendSelector(majority_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addNoneSelector(NoneSelector)
    */
   public void addNoneSelector(NoneSelector none_selector)
   {
      appendSelector(none_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addNotSelector(NotSelector)
    */
   public void addNotSelector(NotSelector not_selector)
   {
      appendSelector(not_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addOrSelector(OrSelector)
    */
   public void addOrSelector(OrSelector or_selector)
   {
      appendSelector(or_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addSelector(IFileSelector)
    */
   public void addSelector(IFileSelector selector)
   {
      appendSelector(selector);
   }

   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addSelectSelector(SelectSelector)
    */
   public void addSelectSelector(SelectSelector select_selector)
   {
      appendSelector(select_selector);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#addSizeSelector(SizeSelector)
    */
   public void addSizeSelector(SizeSelector size_selector)
   {
      appendSelector(size_selector);
   }   
   
   /**
    * Creates an empty exclude element. This method may only be called before
    * a refid has been set.
    * 
    * @return The newly created exclude element.
    */
   public PatternSet.NameEntry createExclude()
   {
      // Nested elements are refused once a refid is set; setRefId refuses the refid if they came
      // first.
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      return default_pattern_set.createExclude();
   }

   /**
    * Creates an empty excludesfile element. This method may only be 
    * called before a refid has been set.
    * 
    * @return The newly created excludesfile element.
    */
   public PatternSet.NameEntry createExcludesFile()
   {
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      return default_pattern_set.createExcludesFile();
   }

   /**
    * Creates an empty include element. This method may only be called before
    * a refid has been set.
    * 
    * @return The newly created include element.
    */
   public PatternSet.NameEntry createInclude()
   {
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      return default_pattern_set.createInclude();
   }

   /**
    * Creates an empty includesfile element. This method may only be called 
    * before a refid has been set.
    * 
    * @return The newly created includesfile element.
    */
   public PatternSet.NameEntry createIncludesFile()
   {
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      return default_pattern_set.createIncludesFile();
   }

   /**
    * Creates an empty patternset element. This method may only be called before
    * a refid has been set.
    * 
    * @return The newly created patternset element.
    */
   public PatternSet createPatternSet()
   {
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      PatternSet pattern_set = new PatternSet();
      // The new set is stored before the caller fills it in, so patterns added to it later are
      // still seen when the scanner is set up.
      nested_partern_sets.add(pattern_set);
      return pattern_set;
   }
   
   /**
    * Returns the fileset's base directory. If a refid has been set, then
    * this method returns the refid's directory.
    * 
    * @return The fileset's base directory.
    */
   public File getDir()
   {
      // check whether refid has been set
      if(isReference() == true)
         return getReferenceObject().getDir();

      // check whether base directory has been set
      if(base_dir == null)
         return null;

      // Property tokens are replaced before the path is resolved.
      return resolveFile(replaceProperties(base_dir));
   }
   
   /**
    * Returns the DirectoryScanner that scans this fileset. If a refid has
    * been set, then calling this method is equivalent to calling
    * getDirectoryScanner on the referenced fileset.
    * 
    * @return A DirectoryScanner that scans the fileset.
    */
   public DirectoryScanner getDirectoryScanner()
   {
      // check whether refid has been set
      if(isReference() == true)
         return getReferenceObject().getDirectoryScanner();

      // check whether base directory has been set
      if(base_dir == null)
         throw new AttributeNotSetException(this, "basedir");

      // check whether base directory exists
      if(getDir().exists() == false)
         throw new InstallException(this, "Base directory \"" + getDir().getPath() + "\" not found.", Project.Severity.ERROR);

      // check whether base is directory
      if(getDir().isDirectory() == false)
         throw new InstallException(this, "Base directory \"" + getDir().getPath() + "\" is not a " + "directory.", Project.Severity.WARNING);

      // The checks above must stay in this order. getDir returns null when no dir is set, so the
      // base_dir check has to come before exists(). A missing directory is an ERROR, a
      // non-directory a WARNING.
      DirectoryScanner scanner = new DirectoryScanner();
      initDirectoryScanner(scanner);
      // Scanning happens here, so the returned scanner already holds its results.
      scanner.scan();
      
      return scanner;
   }
   
   /**
    * Returns all selectors that are indirect members of this container.
    * 
    * @return An array of IFileSelector object.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#getSelectors(Project)
    */
   public IFileSelector[] getSelectors()
   {
      if(isReference() == true)
         return getReferenceObject().getSelectors();
      // Returns a new array; changes to it do not affect the stored selectors.
      return (IFileSelector[])selectors.toArray(new IFileSelector[selectors.size()]);
   }
   
   /**
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#getSelectors(Project)
    */
   public IFileSelector[] getSelectors(Project project)
   {
      return getSelectors();
   }
   
   /**
    * Returns true if this fileset or any of its nested pattern sets has
    * patterns.
    * 
    * @return True if any patterns have been specified.
    */
   public boolean hasPatterns()
   {
      if(isReference() == true)
         return getReferenceObject().hasPatterns();
      
      if(default_pattern_set.hasPatterns())
         return true;

      // Any nested pattern set with patterns is enough.
      Iterator<PatternSet> pattern_set_iter = nested_partern_sets.iterator();

      while(pattern_set_iter.hasNext())
      {
         PatternSet pattern_set = pattern_set_iter.next();

         if(pattern_set.hasPatterns())
            return true;
      }

      return false;      
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#hasSelectors()
    */
   public boolean hasSelectors()
   {
      if(isReference() == true)
         return getReferenceObject().hasSelectors();
      return !selectors.isEmpty();
   }
   
   /**
    * Initializes the specified scanner by setting its base directory and 
    * setting its include and exclude patterns. Calling this method will
    * not actually scan the fileset; it will simply prepare the specified
    * scanner for scanning.
    * 
    * @param scanner Scanner to initialize.
    */
   public void initDirectoryScanner(IFileScanner scanner)
   {
      // Delegation happens before the null check, so a referencing fileset passes a null scanner
      // on unchanged.
      if(isReference() == true)
      {
         getReferenceObject().initDirectoryScanner(scanner);
         return;
      }
      
      if(scanner == null)
         throw new IllegalArgumentException("scanner may not be null");
      
      scanner.setBaseDir(getDir());

      Iterator<PatternSet> pattern_set_iter = nested_partern_sets.iterator();

      // The merge writes into default_pattern_set itself and is not undone after this call.
      while(pattern_set_iter.hasNext())
         default_pattern_set.append(pattern_set_iter.next());

      // Logged at DEBUG, the most detailed level used here.
      log("Setup scanner for base directory \"" + getDir().getPath() + "\" with " + default_pattern_set.toString(), Project.Severity.DEBUG);
      scanner.setIncludes(default_pattern_set.getIncludePatterns());
      scanner.setExcludes(default_pattern_set.getExcludePatterns());
      
      // Only scanners that implement ISelectorScanner receive the selectors; other scanners ignore
      // them.
      if(scanner instanceof ISelectorScanner)
         ((ISelectorScanner)scanner).setSelectors(getSelectors());
      
      scanner.setCaseSensitive(case_sensitive);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#iterator()
    */
   public Iterator iterator()
   {
      if(isReference() == true)
         return getReferenceObject().iterator();
      return selectors.iterator();
   }

   /**
    * Specifies whether filenames are case sensitive; true by default.
    * 
    * @param case_sensitive True if case sensitive; false otherwise.
    */
   public void setCaseSensitive(boolean case_sensitive)
   {
      // setRefId does not check case_sensitive, so a value set before the refid is accepted. It
      // then has no effect, because the scanner setup delegates to the referenced fileset.
      if(isReference() == true)
         throw new TooManyAttributesException();
      this.case_sensitive = case_sensitive;
   }
   
   /**
    * Sets the base directory of the fileset.
    * 
    * @param base_dir The fileset's base directory.
    * 
    * @ant.attribute required="true"
    */
   public void setDir(String base_dir)
   {
      // There is no refid check here. A dir set after the refid is accepted but ignored by getDir.
      // setRefId rejects the refid if a dir was set first.
      this.base_dir = base_dir;
   }
   
   /**
    * Sets the String of comma or space separated list of file exclusion 
    * patterns. By default, no files are excluded.
    * 
    * @param excludes Excluded files.
    */
   public void setExcludes(String excludes)
   {
      if(isReference() == true)
         throw new TooManyAttributesException();
      default_pattern_set.setExcludes(excludes);
   }
   
   /**
    * Reads the file exclusion patterns from the file specified and sets the
    * list of excludes to these. Patterns must be specified on separate lines.
    * By default, no files are excluded.
    * 
    * @param excludes_file File containing exludes.
    */
   public void setExcludesFile(File excludes_file)
   {
      if(isReference() == true)
         throw new TooManyAttributesException();
      default_pattern_set.setExcludesFile(excludes_file);
   }
   
   /**
    * Sets a single file to reference. Using this method is equivalent
    * to writing the following:
    * <pre>
    *    &lt;fileset dir="${directory_part_of_file}"&gt;
    *      &lt;include name="${file_part_of_file}" /&gt;
    *    &lt;/fileset&gt;
    * </pre>
    * Nothing is set if the file has no parent directory.
    * 
    * @param file The file to reference.
    */
   public void setFile(File file)
   {
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      
      // A bare name such as "a.txt" has no parent, so nothing is set and no error is raised.
      if(file.getParent() == null || file.getParentFile().getPath() == null)
         return;
      
      // For example, "/opt/app/a.txt" gives dir "/opt/app" and the include "a.txt".
      setDir(file.getParentFile().getPath());
      createInclude().setName(file.getName());
   }
   
   /**
    * Sets the String of comma or space separated list of file inclusion 
    * patterns. By default, all files are included.
    * (or just a small set of default excludes as described above)
    * 
    * @param includes Included files.
    */
   public void setIncludes(String includes)
   {
      if(isReference() == true)
         throw new TooManyAttributesException();
      default_pattern_set.setIncludes(includes);
   }
   
   /**
    * Reads the file inclusion patterns from the file specified and sets the
    * list of includes to these. Patterns must be specified on separate lines.
    * By default, all files are included.
    * 
    * @param includes_file File containing include patterns.
    */
   public void setIncludesFile(File includes_file)
   {
      if(isReference() == true)
         throw new TooManyAttributesException();
      default_pattern_set.setIncludesFile(includes_file);
   }
   
   /**
    * Sets the id of the fileset that should be referenced. No other
    * attributes, nested pattern sets or selectors are allowed when this
    * attribute is used.
    * 
    * @param reference Data type reference.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.ADataType#setRefId(Reference)
    */
   public void setRefId(Reference reference)
   {
      // Checks attributes first, then nested pattern sets, then selectors. Include and exclude
      // attributes are detected through hasPatterns.
      if(base_dir != null || (default_pattern_set.hasPatterns() == true))
         throw new TooManyAttributesException();
      else if(nested_partern_sets.isEmpty() == false)
         throw new NoChildrenAllowedException();
      else if(selectors.isEmpty() == false)
         throw new NoChildrenAllowedException();
      super.setRefId(reference);
   }
   
   /**
    * Backwards compatible implementation.
    * 
    * @see belvidor.realtime.sdk.installfw.typedefs.selectors.ISelectorContainer#size()
    */
   public int size()
   {
      if(isReference() == true)
         return getReferenceObject().size();
      return selectors.size();
   }
   
   /**
    * Appends the specified selector to the collection of selectors that are
    * indirect members of this container. This method may only be called before
    * a refid has been set.
    * 
    * @param selector Selector to add.
    * 
    * @exception NoChildrenAllowedException A refid has already been set for this file set.
    */
   protected void appendSelector(IFileSelector selector)
   {
      if(isReference() == true)
         throw new NoChildrenAllowedException();
      selectors.add(selector);
   }
   
   /**
    * Helper method for checking circular references and for retrieving
    * the referenced object.
    * 
    * @return The referenced object.
    */
   protected AFileSet getReferenceObject()
   {
      // Seeding the stack with this object catches a fileset that references itself.
      if(isChecked() == false)
      {
         Stack stack = new Stack();
         stack.push(this);
         checkCircularReference(stack);
      }
         
      Object object = getRefId().getReferencedObject();
      // The target must be this fileset's class or a subclass of it. A plain AFileSet can
      // reference any fileset subclass, but a subclass cannot reference a sibling type.
      if(getClass().isAssignableFrom(object.getClass()) == false)
         throw new InstallException(this, "Referenced object \"" + getRefId().getReferenceId() + "\" is not a valid fileset.", Project.Severity.ERROR);
      return (AFileSet)object;
   }
}
