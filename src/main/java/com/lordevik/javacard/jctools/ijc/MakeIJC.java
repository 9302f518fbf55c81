package com.lordevik.javacard.jctools.ijc;

import fr.velvefen.captransf.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.filechooser.FileSystemView;

/**
 * MakeIJC
 * <p>This tool generates an Intermediary Java Card byte codes (IJC) from a CAP
 * or a JAR file and optionally a C structure.
 */
public class MakeIJC
{


  /**
   * Number of hex values per line of the C array.
   */
  static final int BYTES_PER_LINE = 8;    // used for generating C structures 
  
        // size of the buffer used to read the components
        static final int CHUNK_SIZE = 10240;  
  
  static String eol               = System.getProperty("line.separator", "\n");

  
    int discardedSize       = 0;
    int preLinkSize         = 0;
    int linkInfoSize        = 0;
    int postLinkSize        = 0;
    int image_size          = 0;
    int array_init_count    = 0;
    int array_init_size     = 0;
    int num_applets         = 0;
    int num_imports         = 0;
    int static_space        = 0;   
  
  /** transformation for on card Verifier ? */
    boolean transf        = false;
    
  /** integrate the exports within the ijc (only if transf = true) */
    boolean transfInt       = false;
    
  /** export descriptor tag (only if transf = true) */
    String  transfExportDescriptorTag   = null;
    
  /** aid see export file */
  boolean   transfAIDSpecified  = false;
    String  transfAID             = null;
  
    /** directory path that contains export files (only if transf = true) */
    String    expFileDirectory  = null;
                    
    /** Warnings counter */
    int       warnings        = 0;
  
  /** filesystem view object */
  FileSystemView fileSystemView = null;
                  
  /** export file list*/
  File[]       expFileList = null;
  
    /** export file extension default value */
  static final String EXPORT_FILE_EXTENSION     = ".exp";
  
  
    /** Export Descriptor Component tag default value */
  static final String EXPORT_DESCRIPTOR_DEFAULT_TAG = "0x80";
                  
  /** Major version number */
  final static int MAJOR_VERSION  = 1;
  
    /** Minor version number */
    final static int MINOR_VERSION  = 5;

  /** Program banner. String printed at startup */
  static final String BANNER    = "\nAcme Java Card 2.1 IJC Generator" ;

  /** Program version  */
  static final String VERSION =
    "Version " + MAJOR_VERSION + "." + MINOR_VERSION;

  static final String PACKAGE_STRUCT_NAME = "package_test_app";
  static final String APPLET_AID_NAME     = "pappletAID";

    /** Logically, this variable should be named propertyFile.
      * physically, it is not a file, but a handle to a property.
      * This variable is used in the MakeIJC constructor
      */
    String propFileName       = null;
    
  String argFileName  = null;
    String argFile      = null;
    String filePath     = null;
    String outputName   = null;
    String structName   = null;

    PrintWriter fpw     = null;   // PrintWriter for the header file
  File farg           = null;   // File handle for the Jar/CAP file

    DataOutputStream dos = null;

    boolean generateCStruct = false;
    boolean verbose         = false;
  boolean displayStackTrace    = false ;
    File tempFile = null;
    boolean isManifestFilePresent = false;

    String        gen_extension;
    int           num_components;
    String[]      referenceOrder;

    int           num_discarded_components;
    String[]      discarded_components;

    int           num_custom_components;
    String[]      custom_components;

    int           num_load_and_discard_components;
    String[]      ld_components;
  
    ResourceBundle CAPProperties;

    /**
     * Sized and indexed like referenceOrder; writeCStructure fills it and writeCap overwrites it.
     */
    int[] componentSize;
    
    /* assume only 11 components (0x1 to 0xB) */
    boolean[] discard = new boolean[11];
    
    /**
     * Constructor. Sets up the file system view and the default property file
     */
    public MakeIJC()
    {
    // parseDirectory uses this view to list export files.
    fileSystemView = FileSystemView.getFileSystemView();
    /** Default value of 'propFileName */
    propFileName = "referenceOrder";  
    }

    /**
     * Parse command line arguments for options
     *
     * @param args  array of options
     * @return void
     * @throw java.lang.Exception
     */
    public void commandLineParser( String[] args ) throws Exception
    {
      int i;
      
      // Parse command line args
      for ( i=0; i<args.length; i++ )
      {
    // Options with a value take it through args[++i], so a missing value throws
    // ArrayIndexOutOfBoundsException, which main reports as failed. The last non-option argument
    // becomes the input file.
    if ( args[i].startsWith( "-" ) )
    {
        if ( args[i].equals( "-p" ) )
        System.err.println( "debugging " + getArg( args, ++i ) );
        else if ( args[i].equals( "-verbose" ) )
      verbose = true;
        else if ( args[i].equals( "-error" ) )
      displayStackTrace = true ;
        else if ( args[i].equals( "-C" ) )
        generateCStruct = true;
      else if ( args[i].equals( "-int" ) )
        transfInt = true;
        else if ( args[i].equals( "-tag" ) )
        transfExportDescriptorTag = args[++i];
        else if ( args[i].equals( "-aid" ) )
        transfAID = args[++i];
        else if ( args[i].equals( "-expFileDir" ) )
            expFileDirectory = args[++i];
        else if ( args[i].equals( "-version" ) )
        System.out.println( VERSION );
        else if ( args[i].equals( "-type" )) {
            propFileName = args[++i] ;
      // Only onCardVerifier and ocv_fd turn on the transformation. The four names checked below
      // are the only accepted property names.
      if((propFileName.compareTo("onCardVerifier") == 0) || (propFileName.compareTo("ocv_fd") == 0))
        transf = true;
      if(!((propFileName.compareTo("onCardVerifier") == 0)
        || (propFileName.compareTo("ocv_fd") == 0)
        || (propFileName.compareTo("referenceOrder") == 0)
        || (propFileName.compareTo("fastDownload") == 0))) {
        System.err.println("Invalid property file: "+propFileName);
        throw new Exception();
      }
        }
    }
    else
        argFileName = args[i];
      }
      
    // Checked after the loop, so option order does not matter. These options apply only when
    // transf is set; otherwise each one counts as a warning.
    if(!transf && transfInt) {
        warnings++;
        System.out.println();
      System.out.println("WARNING: [int] option is not taken in account in the "+propFileName +" scheme");
    }
        
        if( !transf && ( expFileDirectory != null ) ) {
            warnings++;
            System.out.println();
            System.out.println("WARNING: [expFileDir] option is not taken in account in the "+propFileName +" scheme");
        }

    if(!transf && ( transfExportDescriptorTag != null ) ) {
        warnings++;
        System.out.println();
        System.out.println("WARNING: [tag] option is not taken in account in the "+propFileName +" scheme");
      }
    if(!transf && ( transfAID != null ) )  {
        warnings++;
        System.out.println();
      System.out.println("WARNING: [aid] option is not taken in account in the "+propFileName +" scheme");
    }
    }

  /**
   * Prints the usage if the index is beyond the array of options
   *
   * @param args  array of options
   * @param i     index of array
   * @return current array (string)  
   */
  String getArg( String[] args, int i )
  {
    if ( i >= args.length )
    {
      usage();
    } else {
      return args[i];
    }
    // Reached only after usage is printed, so -p without a value prints "debugging null".
    return null;
  }

  /**
   * Display the usage of this tool
   *
   * @return void
   */
  static void usage ()
  {
    System.out.println( "usage: makeijc [-options] jar/cap" );
    System.out.println();
    System.out.println( "where options include:" );
    System.out.println( "    -version                        print out the version" );
    System.out.println( "    -verbose                        turn on verbose mode" );
    System.out.println( "    -C                              output the components as a C decl" );
    System.out.println( "    -error                          display the stack trace" );
    System.out.println();
    System.out.println( "    -type {property}          specify the property file" );
    System.out.println( "        property can be :" );
    System.out.println( "            'referenceOrder'        CAP Components in Java Card Specification reference order [Default]" );
    System.out.println( "            'onCardVerifier'        CAP Components in reference order + custom component for on-card Verifier" );
    System.out.println( "            'fastDownload'          CAP Components in reference order for Fast Download"  );
    System.out.println( "            'ocv_fd'                CAP Components in reference order for on-card Verifier & Fast Download" );
    System.out.println() ;
    System.out.println( "    +++ onCardVerifier & ocv_fd specific options +++" );
    System.out.println();
    System.out.println( "    -expFileDir {path}              directory path that contains export files [mandatory]");
    System.out.println( "    -tag {Tag}                      export descriptor component tag (library only) [default:0x80]");
    System.out.println( "    -aid {AID}                      export descriptor component aid (library only) [default:pkg name encoding]" );
    System.out.println();
    System.out.println( "examples:" );
    System.out.println( "    makeijc inputFile.jar" );
    System.out.println( "    makeijc -version -verbose -C -type fastDownload inputFile.jar" );
    System.out.println( "    makeijc -verbose -expFileDir C:\\exportFiles -type onCardVerifer inputFile.jar" );
  }

  /**
   * Get the binary file name from the CAP or Jar file name and its path
   *
   * @return void
   */
  public void createArgFile() throws IOException
  {
    // Keeps an argFile that is already set.
    if( argFile == null ) {
      // outputName is the input name up to its last '.', for example "dir/app.cap" gives
      // "dir/app". A name without '.' makes substring throw.
      argFile = ( new File( argFileName ) ).getCanonicalPath();
          
      // Get file path if it is different from the current path
      if ( ( argFileName.indexOf( File.separatorChar ) ) > 0 )
           filePath = argFileName.substring(0,argFileName.lastIndexOf(File.separatorChar));
          
      // Make a binary file name
      outputName = argFileName.substring( 0, argFileName.lastIndexOf('.') );
    }
  }

  /**
   * Avoid that the output file get the same name as the input file
   *
   * @return void
   */
  public void antiClobbering() throws IOException
  {
    // Acts only when the output name equals the input name, for example input app.ijc with
    // gen_extension .ijc. The input is then moved to app.jar so the output does not overwrite it.
    String newArgFileName;
    File newFile;
    JarFile testJar = null;
    //Backup file
    if ((outputName + gen_extension).equals(argFileName)){
      // Moving the input to .jar would collide with the output, so this case is refused.
      if (gen_extension.equals(".jar")){
        throw new IOException(".jar extension can't be used for the generated file. Change your PROPERTIES file");
      }
      newArgFileName = outputName+".jar";

      argFile = ( new File( newArgFileName ) ).getCanonicalPath();
      newFile = new File(argFile);
      if (!(new File(argFileName)).renameTo(newFile)){
        throw new IOException("Unable to rename file "+argFileName);
      } 
      else {
        try{
           // Opening the renamed file as a JarFile checks that it is a readable archive.
           testJar = new JarFile(argFile);
           testJar.close();
           System.out.println("Renamed(backed up) file "+argFileName+" to "+newArgFileName);
        }
        catch (ZipException je){
          // On a bad archive the rename is undone before the error, so the input keeps its name.
          if (!(new File(argFile)).renameTo(new File(argFileName))){
            throw new IOException("Unable to un-rename file "+argFile);
          }
          throw new IOException(je+": "+argFileName+" Bad format");
        }
      }
    }
  }

  /**
   * Ask for the transformation for on card vefification if required
   *
   * @return void
   */
  public void transformForVerification() throws IOException,Exception
  {
    if(transf)
    {
      // A failed transformation aborts generation; createVerifiedJarFile has already printed the
      // details.
      if(!createVerifiedJarFile(argFile))
        throw new Exception();
    // Later steps read argFile with ".transf" appended, so the transformation must have written
    // that file. deleteTransformationIntermediaryFile removes it at the end.
    argFile += ".transf";
    }
  }
    
  /**
   * Generates the header file
   *
   * @param sb  the generated C structure
   * @return void
   */
  public void outputGeneratedCStructure(StringBuffer sb) throws FileNotFoundException
  {
    if( generateCStruct )
    {
      fpw = new PrintWriter(new FileOutputStream(new File( outputName+".h" )));
      if ( fpw != null )
      {
        fpw.print(sb.toString());
        fpw.flush();
        System.out.println( "generated C structure = " + outputName +".h" );
        fpw.close();
      }
    }
  }

  /**
   * Main method. Parses the arguments
   *
   * @param argv  options
   * @return void
   */
  public static void main(String[] argv) throws IOException
  {
    System.out.println(BANNER);
    MakeIJC mi = new MakeIJC();

    if ( argv.length == 0 )
      usage();
    else {
      try{
        StringBuffer sb = null;
        mi.commandLineParser( argv );
        mi.createArgFile();
        // May switch argFile to a manifest-free copy named temp.jar in the working directory.
        mi.supressManifest();
        mi.readCAPPropertiesFile();
        // Needs gen_extension, so it must follow readCAPPropertiesFile.
        mi.antiClobbering();
        mi.transformForVerification();
        
        // Also sets farg and the static-space statistics that generateIJCFile and printStats rely
        // on, so it runs even without -C.
        sb = mi.generateCStructure();
        
          // Writes the components in referenceOrder, then zeroes the directory sizes of discarded
          // ones.
          mi.generateIJCFile();
          mi.outputGeneratedCStructure(sb);
        System.out.println();
        mi.printStats();
                    
                    // Runs last because the steps above still read farg.
                    mi.deleteTransformationIntermediaryFile();

          String transfNote = mi.transf?" (ready for on card verifier) ":"";
        System.out.println( "generated file = " + mi.outputName + mi.gen_extension + transfNote);
          String warningMessage = "";
        if(mi.warnings != 0) {
          warningMessage = "  [" + mi.warnings + " warning";
          if(mi.warnings > 1)
              warningMessage += "s";
          warningMessage += "]";
        }
        System.out.println();
        System.out.println( "ijc generation status: success"+warningMessage);
      }catch(Exception ex){
        // Any failure, including a missing option value, ends here. The stack trace is printed
        // only with -error.
        if ( mi.displayStackTrace )
          ex.printStackTrace();
        System.out.println("Please check usage: <prompt>makeijc<enter>");
          System.out.println();
          System.out.println( "ijc generation status: failed");
      }
    }
  }

  /** Generates C structure of the IJC
   *
   * @return      the generated C structure
   */
  public StringBuffer generateCStructure() throws JarException, IOException
  {
    // Generate C Struct
    StringBuffer sb = new StringBuffer();
    farg = new File( argFile );
    writeCStructure( sb, structName, new JarFile( farg ) );
        
    return sb;
  }

    /** Generates IJC file 
   *
   * @return      void
   */
  public void generateIJCFile() throws JarException, IOException, Exception
  {
  
  
          // Make a binary file
          dos = new DataOutputStream( new FileOutputStream(outputName+gen_extension));
          if(dos != null)
          {
            System.out.println("-- Place jar/cap components in "+propFileName+" order in a binary file --");
            try {
              writeCap(dos, new JarFile( farg));
              // Reopens the file just written, by path, to patch it in place.
              updateDirComp(new File(outputName+gen_extension));
            } finally {
              dos.close();
            }
          }
  }

  /**
   * Deletes the intermediary files created by the transformation
   * and by the manifest removal
   */
  public void deleteTransformationIntermediaryFile()
  {
    // farg is the .transf file only in transf mode. Otherwise it is the input or temp.jar, and
    // temp.jar is deleted through tempFile.
    if(transf)
      farg.delete();
    if(isManifestFilePresent)
      tempFile.delete();
  }

  /*
  * Read the property file containing CAP Components names in their indexing order
  * 
  * See assumption in function updateDirComp.
  *
  * @throws MissingResourceException if the property file is not found or 
  * a resource is missing.
  *
  * @return void
  */

  void readCAPPropertiesFile() throws MissingResourceException {

    // getString throws MissingResourceException for a missing key, and parseInt throws
    // NumberFormatException for a non-numeric count.
    CAPProperties = ResourceBundle.getBundle("com/lordevik/javacard/jctools/ijc/"+propFileName);

    gen_extension = CAPProperties.getString("generated_file_extension");

    num_components = Integer.parseInt(CAPProperties.getString("num_components"));

    referenceOrder = new String[num_components];
    componentSize = new int[num_components];
    for (int i=0; i < num_components; i++) {
      String buffer = "LO." + i;
      // Keys run from LO.0 to LO.(num_components-1). A component's position in referenceOrder is
      // its position in the output.
      referenceOrder[i] = CAPProperties.getString(buffer);
      // An empty value is rejected like a missing key.
      if (referenceOrder[i].equals(""))
        throw new MissingResourceException("Missing Info of Reference Order Component : ", Integer.toString(i), buffer);
    }

    num_discarded_components = Integer.parseInt(CAPProperties.getString("num_discarded_components"));
    discarded_components = new String[num_discarded_components];
    for (int i=0; i < num_discarded_components; i++) {
      String buffer = "DC." + i;
      discarded_components[i] = CAPProperties.getString(buffer);
      if (discarded_components[i].equals(""))
        throw new MissingResourceException("Missing Info of Discarded Component : ", Integer.toString(i), buffer);
    }

    num_custom_components = Integer.parseInt(CAPProperties.getString("num_custom_components"));
    custom_components = new String[num_custom_components];
    for (int i=0; i < num_custom_components; i++) {
      String buffer = "CC." + i;
      custom_components[i] = CAPProperties.getString(buffer);
      if (custom_components[i].equals(""))
       throw new MissingResourceException("Missing Info of Custom Component : ", Integer.toString(i), buffer);
    }

    num_load_and_discard_components = Integer.parseInt(CAPProperties.getString("num_load_and_discard_components"));
    ld_components = new String[num_load_and_discard_components];
    for (int i=0; i < num_load_and_discard_components; i++) {
      String buffer = "LD." + i;
      ld_components[i] = CAPProperties.getString(buffer);
      if (ld_components[i].equals(""))
        throw  new MissingResourceException("Missing Info of Load/Discard Component : ", Integer.toString(i), buffer);
    }

  }


  /*
  * Update directory component by removing references to discarded components
  * 
  */
   void updateDirComp(File ijcFile) throws FileNotFoundException, IOException, Exception{

    // Patches the file written by writeCap in place, so it must run after writeCap has filled
    // discard. Each component is read as a 1-byte tag followed by a 2-byte big-endian size.
    RandomAccessFile ijc = new RandomAccessFile(ijcFile,"rw");
    try {
      // The header must be the first component; otherwise generation stops with an exception,
      // which main reports as failed.
      if ( ijc.readByte() != 0x01 )
      {
        System.err.println( "Header Component should be the First component" );
        throw new Exception( "Header Component should be the First component");
      }
      // Skip Header Component
      ijc.skipBytes(ijc.readShort());

      // Components between the header and the directory (tag 0x02) are skipped by their size. If
      // there is no directory, reading past the end throws EOFException.
      while(ijc.readByte() != 0x02 )
      {
        // Skip bogus component
        ijc.skipBytes(ijc.readShort());
      }

      ijc.skipBytes(2); // Skip component size

      // After the directory's own size come eleven 2-byte sizes, one per tag 1 to 11 in order, one
      // per entry of discard. A discarded tag gets size 0 and the others are left as written.
      for(int i=0;i<discard.length;i++) {
        if(discard[i]) {
          ijc.writeShort(0);
        }
        else
          ijc.skipBytes(2);
      }
    } finally {
      ijc.close();
    }
  }

  void write_component(JarOutputStream jaros, byte[] buf, String outName) throws IOException 
  {
    jaros.putNextEntry(new JarEntry(outName));
    // The wrapper is not closed, so jaros stays open for the next entry.
    DataOutputStream out = new DataOutputStream(jaros);
    out.write(buf, 0, buf.length);
  }

  
  // suppress the manifest file if it exists
  void supressManifest() throws JarException, IOException
  {
    File arg = new File(argFile);
    
    JarInputStream jis = new JarInputStream(new FileInputStream(arg));
    JarEntry einput;
    // A manifest that comes first is read by the constructor and not returned as an entry.
    if (jis.getManifest() != null)
      isManifestFilePresent = true;
    while((einput = jis.getNextJarEntry()) != null) {
      // Only detects the manifest; the copy below is made only when it is present.
      if (einput.getName().equals(JarFile.MANIFEST_NAME))
      isManifestFilePresent = true;
    } 
    jis.close();
    
    /* Make a copy of the Jar file without Manifest file */
     if (isManifestFilePresent) {
      // The copy goes to temp.jar in the working directory and replaces any file of that name.
      tempFile = new File("temp.jar");
      JarOutputStream jaros = new JarOutputStream(new FileOutputStream(tempFile));

      // Open the input file
      ZipFile jar_file = new JarFile(argFile);
      jis =  new JarInputStream(new FileInputStream(new File(jar_file.getName())));
      
      while((einput = jis.getNextJarEntry()) != null) {
          if (!einput.getName().equals(JarFile.MANIFEST_NAME))
          {
        DataInputStream dis = new DataInputStream(jis);
        // Reads to the end of this entry, whose size a streamed archive records only after its
        // data.
        byte buf[] = dis.readAllBytes();
        write_component(jaros, buf, einput.getName());
          }
          else
         System.out.println("Processing manisfest file...");
      } 
          
          jaros.close();
          jis.close();
          jar_file.close();
      // Later steps read the copy; deleteTransformationIntermediaryFile deletes it at the end.
      argFile = tempFile.getName();
    }
  }
  
  
  /** Modifies the .CAP file so its components are
   *  in reference order.
   *  Makes a binary .cap file
   */
  void writeCap(DataOutputStream dos, JarFile argFile) throws JarException, IOException
  {
    for ( int i=0; i<(referenceOrder.length); i++ )
    {
      JarInputStream is;
      JarEntry jarEntry = getJarEntry( argFile, i );
          
      if(jarEntry != null) {
        String search = jarEntry.getName();

        JarEntry ein;
          
        // JarInputStream only reads forward, so the file is reopened for each component and
        // scanned up to the matching entry. Output follows referenceOrder, not archive order.
        is = new JarInputStream(new FileInputStream(new File(argFile.getName())));
        
        while( ( ein = is.getNextJarEntry() )!= null )
        {    
          if (search.compareTo(ein.getName()) == 0 )
          {
            // Overwrites the size recorded by writeCStructure; computeStats sums these values.
            componentSize[i] = (int)jarEntry.getSize();
                      
            if (!isDiscardable(search)) {
              // Copies up to the end of the current entry, since JarInputStream.read returns -1 at
              // each entry boundary.
              jarEntryToBin(dos, is);
            }
            else {
                if(verbose)
            System.out.println("Discard " + jarEntry.getName());
               
        discardedSize += (int)jarEntry.getSize();
               
              DataInputStream dis = new DataInputStream(is);
              // The stream is positioned at the start of this entry, so this byte is the component tag.
              byte b = dis.readByte();
               
              // The first byte of a component is its tag, so tag n marks discard[n-1]. A tag
              // outside 1 to 11 would index outside the array.
              discard[b-1] = true;
            }
              
                  // Counted whether or not the component is also discarded.
                  if (isLoadAndDiscardable(search))
                    // This size should be linkInfoSize + directory_component size.
                    // We forget about that for the moment.
                    linkInfoSize += (int)jarEntry.getSize();

          }
        }
        is.close();
      }
      else
        componentSize[i] = 0;
    }   
    argFile.close();
    computeStats();
  }


  short getShort(byte b1, byte b2)
  {
    // Big-endian. b2 is masked so that a negative byte does not borrow from the high byte: (0x12,
    // 0xF0) gives 0x12F0 = 4848, not 0x11F0.
    return (short) ((b1 << 8) + (b2 & 0xff));
  }

  boolean isDiscardable(String search)
  {
    search = search.substring(search.lastIndexOf('/') + 1, search.length());
    for(int j = 0; j < num_discarded_components; j++)
    {
      if(search.equals(discarded_components[j]))
        return true;
    }
    return false;
  }


  boolean isLoadAndDiscardable(String search)
  {
    search = search.substring(search.lastIndexOf('/') + 1, search.length());
    for(int j = 0; j < num_load_and_discard_components; j++)
    {
      if(search.equals(ld_components[j]))
        return true;
    }
    return false;
  }


  /**
   * Look for one certain JarEntry
   *
   *@param argFile the Jar file parts types desired
   *@param index the nth item in the reference order file
   *
   */
  JarEntry getJarEntry( JarFile argFile, int index ){
    Enumeration<JarEntry> e = argFile.entries();
    while ( e.hasMoreElements() ){
      String search = null;
      JarEntry je = e.nextElement();
      // The manifest is never picked as a component.
      if( !je.getName().equals( JarFile.MANIFEST_NAME ) ){
        // Entries are matched on the part of the name after the last '/'; an entry at the root
        // is no component. The first entry in archive order with that name wins.
        if(je.getName().indexOf('/') > 0)
          search = je.getName().substring( je.getName().lastIndexOf('/')+1, je.getName().length() );

        if (referenceOrder[index].equals( search ) ) {
          return je;
        }
      }
    }
    return null;
  }


  /** Copy an input stream to an output
   *  stream.
   *  @param os the stream that receives the bytes
   *  @param is the stream that is copied
   */
  void jarEntryToBin( OutputStream os, InputStream is ) throws IOException
  {
    DataOutputStream out = new DataOutputStream(os);
    byte[] buf  = new byte[CHUNK_SIZE];
        
    int count;
    while ((count = is.read(buf, 0, buf.length)) != -1) {
      out.write(buf, 0, count);
    }
  }


  /** Convert an input stream to an ascii
   *  one. It also fills up the buffer with
   *  the outputStream of the ascii values
   *  @param in the stream that will get converted
   *  @return the last chunk read from the stream
   */
  byte[] jarEntryToAscii( StringBuffer sb, InputStream in ) throws IOException
  {
    byte[] buf  = new byte[CHUNK_SIZE];
    int count;
    int bytesPerLine = 0;

    while ((count = in.read(buf, 0, buf.length)) != -1) {
      for (int i = 0; i < count; ++i)
      {
        // Masking maps bytes to 0..255, so byte -1 prints as " 0xff," and 10 prints as " 0x0a,"
        // after padding.
        int b = buf[i] & 0xff;
        // pad values below 16 with a leading "0"
        if ( b < 16 )
        {
          sb.append( " 0x0" + Integer.toHexString( b ) + "," );
        } else {
          sb.append( " 0x" + Integer.toHexString( b ) + "," );
        }
        ++bytesPerLine;
        // The counter runs across chunks, so each line holds eight values even where a chunk
        // boundary falls mid-line.
        if ( bytesPerLine % BYTES_PER_LINE == 0 )
        {
          sb.append(eol);
        }
      }
    }
    // Ends the last line. When the byte count is a multiple of 8, this leaves an empty line.
    sb.append(eol);
    // Returns the buffer of the last read. Bytes past that read's count may still hold data from
    // an earlier chunk.
    return buf;
  }
  
  /** Writes the components in the StringBuffer for
   *  later use in the I/O to the file
   */
  void writeCStructure( StringBuffer sb, String structName, JarFile argFile ) throws JarException, IOException
  {
    byte[] package_aid = null;
        
    // Write header
    String dt = DateFormat.getDateTimeInstance().format(new Date());
    sb.append("/* \n").append("Acme Java Card 2.1 IJC Generator\" ").append(dt).append(" \"").append(" */").append(eol);
    sb.append("const C_BYTE ").append(PACKAGE_STRUCT_NAME).append("[] = {").append(eol);
    System.out.print( "\n" );
    for ( int i=0; i<(referenceOrder.length); i++ )
    {
      JarInputStream is;
      JarEntry jarEntry = null;

      jarEntry = getJarEntry( argFile, i );
      if(verbose)
        System.out.print( "C" + (i+1) + " - extracting : " );
      if(jarEntry != null) {
        String search = jarEntry.getName();
        JarEntry ein;

        is = new JarInputStream(new FileInputStream(new File(argFile.getName())));
        while( ( ein = is.getNextJarEntry() ) != null ){
          if (search.compareTo(ein.getName()) == 0){
            componentSize[i] = (int)jarEntry.getSize();
            if(verbose)
              System.out.println(search + " Size = " + componentSize[i] );
                      
            if (!isDiscardable(search)) {
                // write the component as hex values and save
                // the AID of the Package
            sb.append(" /* ").append( search ).append(" */").append(eol);
            // bbuf holds only the last chunk read. The fixed offsets below count from the start of
            // the component only when it is at most CHUNK_SIZE (10240) bytes.
            byte[] bbuf = jarEntryToAscii(sb, is);
            // Positions 3 and 1 of referenceOrder pick the components read below, so reordering
            // the property file changes which bytes are taken.
            if(search.substring(search.lastIndexOf('/')+1, search.length()).equals(referenceOrder[3])){
              // Byte 4 gives the AID length and the AID bytes follow from byte 5; a length of 5
              // takes bytes 5 to 9.
              package_aid = new byte[bbuf[4]];
              for(int j = 0; j < package_aid.length; j++)
                package_aid[j] = bbuf[j+5];
            }
                      
            if(search.substring(search.lastIndexOf('/')+1, search.length()).equals(referenceOrder[1])){
              // Eight bytes from offset 25 hold three big-endian shorts and then two single bytes,
              // in this order.
              byte[] staticData = new byte[8];
              for(int j = 0; j < staticData.length; j++)
                staticData[j] = bbuf[j + 25];
              // These statistics are set only here. main runs generateCStructure even without -C,
              // so printStats still has them.
              image_size = getShort(staticData[0], staticData[1]);
              array_init_count = getShort(staticData[2], staticData[3]);
              array_init_size = getShort(staticData[4], staticData[5]);
              num_imports = staticData[6];
              num_applets = staticData[7];
              // Each preinitialized array adds 6 bytes; image_size 100 with 3 arrays gives 118.
              // The #define written below takes this value.
              static_space = image_size + 6 * array_init_count;      
            }
          
          }
        }
        }
        is.close();
      } else {
        componentSize[i] = 0;
        if( verbose )
          System.out.println( referenceOrder[i] + " not present" );
      }
    }
    argFile.close();
     // Write tail of C header    
    sb.append("};").append(eol);
    sb.append( eol );
    // Write AID
    if ( package_aid != null )
    {
      sb.append( "const C_BYTE " );
        sb.append( APPLET_AID_NAME + "[]" );
      sb.append( " = {" );
      for( int k=0; k<package_aid.length; k++ )
      {
        int b = package_aid[k] & 0xff;
        // pad values below 16 with a leading "0"
        if ( b < 16 )
        {
          sb.append( " 0x0" + Integer.toHexString( b ) + "," );
        } else {
          sb.append( " 0x" + Integer.toHexString( b ) + "," );
        }
      }
      sb.append("};").append(eol);
      
    }
    // Append static space
    sb.append("#define STATIC_SPACE ").append(static_space).append(eol);
    System.out.println();
  }



  void computeStats()
  {
    int i;
    int componentSizeSum = 0;
    // Absent components count as 0.
    for(i = 0; i < componentSize.length; i++)
      componentSizeSum += componentSize[i];
    // Example: components totalling 2000 bytes, with 300 discarded and 400 of link info, give
    // preLinkSize 1700 and postLinkSize 1300.
    preLinkSize = componentSizeSum - discardedSize;
    postLinkSize = preLinkSize - linkInfoSize;
  }


  void printStats()
  {
         if(verbose) {
          System.out.println("Cap File Statistics (in bytes)\n");
          System.out.println("\tTotal     size: " + preLinkSize + 
                 " (what will get loaded into our card)");
          System.out.println("\tLink-info size: " + linkInfoSize + 
                 " (linking info that can be discarded after linking)");
          System.out.println("\tPost-link size: " + postLinkSize + 
                 " (resident image if we discard linking info)\n");
          System.out.println("\tNumber of Applets in Cap file = " + num_applets);
          System.out.println("\tNumber of packages imported = " + num_imports);
          System.out.println("\tStatic field image size = " + image_size);
          System.out.println("\tNumber of preinitialized arrays = " + array_init_count);
          System.out.println("\tSpace needed for static data = " + static_space);
          System.out.println("\nLoad File Statistics (in bytes)\n");
          // Static data space plus the loaded size; 118 and 1700 print 1818.
          System.out.println("\tNon-volatile memory space required for package loading (C6 Tag) = " + (static_space + preLinkSize));
                        System.out.println("\n");
         }
  }


  /**
   * Appends a file to the export file list
   */
  private void addFileToList(File f) {
    // Grows the array by one and keeps earlier files in order.
    if (expFileList != null) {
      File[] buffer = new File[expFileList.length + 1];
      for (int i = 0; i < expFileList.length; i++) {
        buffer[i] = expFileList[i];
      }
      buffer[expFileList.length] = f;
      expFileList = buffer;
    }
    else {
      expFileList = new File[1];
      expFileList[0] = f;
    }
  }



  /**
   * Recursively collects the files whose name contains the given suffix
   */
  private void parseDirectory(File file, String expSuffix) {
    // With useFileHiding set to true, hidden files are left out.
    File[] currentFiles = fileSystemView.getFiles(file, true);
    if (currentFiles != null) {
      for (int i=0; i < currentFiles.length; i++) {
        // Subdirectories are searched recursively, and results accumulate in expFileList across
        // calls.
        if (currentFiles[i].isDirectory())
          parseDirectory(currentFiles[i], expSuffix);
        if (currentFiles[i].isFile()){
          // Matches the suffix anywhere in the name, not only at the end.
          if (currentFiles[i].getName().lastIndexOf(expSuffix) != -1){
            addFileToList(currentFiles[i]);
          }
        }
      }
    }
  }


  /** export file(s) of method calls are used as input of the on card verifier tool
  * The ijc is updated due to the dynamic flag status
  * the ijc file must be ready in verifier mode
  *
  * @return false if an error is encountered, otherwise true is returned
  */
  boolean createVerifiedJarFile(String filePath) throws IOException,FileNotFoundException
  {
      String param[] = null;
  if(transfExportDescriptorTag == null)
    transfExportDescriptorTag = EXPORT_DESCRIPTOR_DEFAULT_TAG;

    try {
      // A null expFileDirectory, or a directory with no matching files, leaves param null. The
      // catch then reports a parsing error.
      parseDirectory(new File(expFileDirectory), EXPORT_FILE_EXTENSION);
      // One slot per argument: optional -noint, each export file, -tag and its value, -s and the
      // path, and -aid with its value when given. Three export files without -int or -aid give
      // 1+3+2+2 = 8.
      param = new String[
        ((transfInt?0:1) + expFileList.length + 1 + 1 + 2 + (((transfAID!=null)?2:0)))];

      int i = 0;
      if(!transfInt)
        param[i++] = "-noint";
      for(int j = 0; j < expFileList.length; j++)
        param[i++] = expFileList[j].getAbsolutePath();
      
      param[i++] = "-tag";
      param[i++] = transfExportDescriptorTag;
      
      if(transfAID != null) {
        param[i++] = "-aid";
        param[i++] = transfAID;
      }
      
      param[i++] = "-s";
      // The input path comes last, after -s.
      param[i] = filePath;
    
      System.out.println();
      Main.main(param);
      return true;
    }
    catch (Exception e) {
            System.err.println("transformation for on card Verifier error message : " + e.toString());
      if(param != null)
      {
        System.err.println("parameter list");
        for(int k = 0; k < param.length; k++)
          System.err.println("param["+k+"] = " + param[k]);
      }
      else
        System.err.println("error while parsing the export file directory: " + expFileDirectory);
      System.out.println("transformation for on card Verifier: PROBLEM ENCOUNTERED");
      // The caller turns false into an exception that ends generation.
      return false;
    }
  }


}

//EOF
