package belvidor.realtime.sdk.installfw.tools;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;

import belvidor.realtime.sdk.installfw.helpers.PlatformHelper;

/**
 * Helper class to tokenize the specified path. Tokens are separated by ":" or
 * ";"; DOS drive letters are kept with the path that follows them.
 */
public class PathTokenizer implements Enumeration
{
   private StringTokenizer tokenizer = null;
   private String look_ahead = null;
   private boolean dos_file_system = true;
   private boolean on_netware = PlatformHelper.getInstance().isFamily("netware");

   /**
    * Creates a new PathTokenizer instance for the specified path.
    * 
    * @param path Path to tokenize.
    */
   public PathTokenizer(String path)
   {
      // On NetWare the delimiters are returned as tokens, so ":" can be told apart from ";".
      // Elsewhere they are dropped.
      if(on_netware == true)
         tokenizer = new StringTokenizer(path, ":;", true);
      else
         tokenizer = new StringTokenizer(path, ":;", false);
      // Drive-letter joining applies only where the path separator is ';'.
      dos_file_system = File.pathSeparatorChar == ';';
   }
   
   /**
    * Returns true if there are more tokens in the path.
    * 
    * @return True if there are more tokens.
    */
   public boolean hasMoreElements()
   {
      return hasMoreTokens();
   }
   
   /**
    * Returns true if there are more tokens in the path.
    * 
    * @return True if there are more tokens.
    */
   public boolean hasMoreTokens()
   {
      // A token read ahead by the previous call counts as remaining.
      if(look_ahead != null)
         return true;
      return tokenizer.hasMoreElements();
   }
   
   /**
    * Returns the next token in the path.
    * 
    * @return The next token in the path.
    */
   public Object nextElement()
   {
      return nextToken();
   }
   
   /**
    * Returns the next token in the path.
    * 
    * @return The next token in the path.
    */
   public String nextToken()
   {
      String token = null;

      if(look_ahead == null)
         token = tokenizer.nextToken().trim();
      else
      {
         token = look_ahead;
         look_ahead = null;
      }
      
      if(on_netware == false)    
      {
         // A single letter followed by a token that starts with a slash is treated as a drive. For
         // example, "C:\a;lib" yields "C:\a" and then "lib". Any other token read here is held in
         // look_ahead for the next call.
         if(token.length() == 1 && Character.isLetter(token.charAt(0)) && dos_file_system == true && tokenizer.hasMoreElements() == true)
         {
            String next_token = tokenizer.nextToken().trim();

            if(next_token.startsWith("\\") == true || next_token.startsWith("/") == true)
               token = token + ":" + next_token;
            else
               look_ahead = next_token;
         }
      }
      else
      {
         // A leading delimiter token is skipped. A path that ends with a delimiter makes nextToken
         // throw NoSuchElementException.
         if(token.equals(File.pathSeparator) == true || token.equals(":") == true)
            token = tokenizer.nextToken().trim();
         
         if(tokenizer.hasMoreElements() == true)
         {
            String next_token = tokenizer.nextToken().trim();
            
            if(next_token.equals(File.pathSeparator) == false)
            {
               if(next_token.equals(":") == true)
               {
                  // A name followed by ':' that does not start with '/', '\' or '.' is a volume
                  // name, and the directory after the colon joins it; a separator there is held
                  // for the next call. A trailing ':' makes the next read throw
                  // NoSuchElementException.
                  if(token.startsWith("/") == false && token.startsWith("\\") == false && token.startsWith(".") == false && token.startsWith("..") == false)
                  {
                     String next_next_token = tokenizer.nextToken().trim();
                     
                     if(next_next_token.equals(File.pathSeparator) == false)
                        token = token + ":" + next_next_token;
                     else
                     {
                        token = token + ":";
                        look_ahead = next_next_token;
                     }
                  }
               }
               else
                  look_ahead = next_token;
            }               
         }
      }
      
      return token;
   }
}
