/*
 * Converts template files ending in .htt, .inc, .js, .applet or .css into JSP, either one file or
 * a whole directory tree. main reads the command line, makes the source path canonical, picks and
 * creates the output directory, then calls convert. convert recurses through directories and, for
 * each matching file, runs TemplateToJsp and then TemplateToJspPass2 on the file that the first
 * pass wrote. The static ms_bSysOut and ms_count are shared by every convert call, so main must
 * set ms_bSysOut first.
 */
package com.novell.webaccess.common;

import java.io.File;
import java.io.IOException;

// This class converts .htt, .inc, .js, .applet and .css files to jsp for later inclusion

public class ConvertToJsp 
{
    static File ms_fJspDir = null;
    static int ms_count=0;
    static boolean ms_bSysOut = false;

  public static void main(String[] argv)
  {
    // Syntax: ConvertToJsp [-j jsp_dir] [-k] [-sysout] [template_directory | template_file]
    File srcFile = null;
    boolean bDeleteJspFile = true;

    CommandLine cmd=new CommandLine(argv);
    String sourcedir=cmd.getDefaultArg();
    // get help if flaged or mising required input
    String help =cmd.getArg("?");
    // getArg strips the leading "-", so this looks up key "k"; a flag given without a value
    // returns "", which still counts as present.
    if (cmd.getArg("-k") != null)
      bDeleteJspFile=false;
    else
      bDeleteJspFile=true;  
    if (cmd.getArg("-sysout") != null)
      ms_bSysOut=true;

    // if help requested show some help and exit
    if (help != null || sourcedir == null)
    {
      System.out.print("Usage:\n\tJava classpath=servlet.jar;njweb.jar com.novell.webaccess.common.ConvertToJsp ");
      System.out.println("[options] [template_directory | template_file] [options]");
      System.out.println("options:");
      System.out.println("-j dir    Directory where JSP files will be created.");
      System.out.println("-k        Keep the intermediate first pass jsp file (.jsp1).");
      System.out.println("-sysout   write to System.out instead of file.");

      System.exit(0);
    }

    srcFile = new File(sourcedir);
    try{
      // If this fails, the trace is printed and the path is used as typed.
      sourcedir = srcFile.getCanonicalPath();
      srcFile = new File(sourcedir);  
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
    String jspdir=cmd.getArg("-j");
    // Without -j, a single file's output goes beside it, and a directory such as /t/templates gets
    // the sibling /t/jsp.
    if (jspdir == null) 
    {
        if (srcFile.isFile())
        {
            ms_fJspDir=new File(srcFile.getParent());
        }
        else
        {          
            ms_fJspDir=new File(srcFile.getParent(),"jsp");        
        }
    }
    else
        ms_fJspDir = new File(jspdir);
    
    if (!ms_fJspDir.exists())
      ms_fJspDir.mkdirs();
      
    // false keeps the top directory's own name out of the output, while recursive calls pass true
    // so that deeper subdirectories are recreated under it.
    convert(ms_fJspDir,srcFile, false, bDeleteJspFile);
  }
  public static void convert(File dirOut,File p_File, boolean bMakeDir, boolean bDeleteJspFile)
  {
      if (p_File.isFile())
      {
        String filename = p_File.getAbsolutePath();
        if (filename.endsWith(".htt") ||
            filename.endsWith(".inc") ||
            filename.endsWith(".js") ||
            filename.endsWith(".applet") ||
            filename.endsWith(".css"))
        {
          // The pre-increment numbers files from 1 across the whole tree.
          System.out.println("Converting:" + ++ms_count + ":" + p_File.getAbsolutePath() + " to " + dirOut);
          TemplateToJsp p = new TemplateToJsp(null, filename, dirOut.getAbsolutePath(), System.out, new I18NLocale(), ms_bSysOut);
          try {
            p.compile(false);
            String sJspFile = p.getJSPFile();
            TemplateToJspPass2.runPass(sJspFile, ms_bSysOut);
            // remove the intermediate first pass file
            if (bDeleteJspFile)
            {
                File fJspFile = new File(sJspFile);
                if (!fJspFile.delete())     
                    System.out.println("Could not delete file " + fJspFile.getAbsolutePath());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      else if (p_File.isDirectory()) 
      {
        File filOut = null;
        if (bMakeDir)
        {
        
            filOut = new File(dirOut, p_File.getName());
            filOut.mkdir();
        }
        else
        {
            filOut = dirOut;
        }
        // list returns null on an I/O error or when the directory cannot be read.
        String[] sfiles = p_File.list();
        if (sfiles == null)
        {
            System.out.println("Could not list directory " + p_File.getAbsolutePath());
            return;
        }
        for (int i = 0; i < sfiles.length; i++)      
        {
            // Files with other extensions fall through both branches and are skipped silently.
            convert(filOut,new File(p_File,sfiles[i]), true, bDeleteJspFile );
        }
      }


  }
}
