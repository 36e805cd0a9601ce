/*
 * Interprets one text request at a time from the socket server. The line is split on '#' into the
 * message vector, the first token picks a case, and the other tokens are converted to strings and
 * booleans and passed to native SysCfgDLL calls or used for file transfers. File transfers move
 * raw bytes on the same socket streams right after the request line, with the byte count sent as a
 * decimal line. Files named by the client are kept in the temp directory, and the restore file
 * lives in the restore directory; the constructor creates both relative to the working directory.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps the tokens of the latest request in message, so UnpackMessage must run before any case
 * reads them.
 */
class WizardServerController {
	/**
	//Class attributes include the path and important functions and path names
	//the dll is included
	 */
    Vector message; 
    /**
     * Relative paths of the temp and restore directories, and the platform separator used to build
     * paths under them; the constructor sets all three once.
     */
    String defdir,respath,filesep;
    /**
     * Replaced with a new instance on every request.
     */
    SysCfgDLL dll;
    private final String TEMP_DIR ="temp";
    private final String SSD_WIZ_DIR ="cpqutils\\cpqssd";
    private final String RES_DIR="restore";
    private final String RESTORE_FILE="RESTORE.INI";
	private final String SETUP_FILE="SSDSETUP.INI";
	private final String TEMP_FILE="WIZ.TMP";
	/**
	 * Request codes compared with the first token of each request; a code with no case below
	 * reaches the default branch.
	 */
	private static final int UM=15;
    private static final int FILE_TRANSFER_FROM_CLIENT_TO_SERVER=16;
    private static final int FILE_TRANSFER_FROM_SERVER_TO_CLIENT=17;
    private static final int REMOVE_FILE=18;
 	private static final int INIT_DETECTION= 19;
    private static final int GET_FREE_SPACE=20;		
	private static final int RESTART_SYS=21;
	private static final int INSTALL_FILE=22;
	private static final int UPDATE_FILE=23;
	private static final int CONFIGURE_FILE=24;
	private static final int CONFIGSYS_ENTRY=25;
	private static final int GET_RES_FILE=26;
	private static final int PUT_RES_FILE=27;
	private static final int RESTORED_FILE=28;
	private static final int RESTORESP_FILE=29;
	private static final int REMOVESP_FILE=30;
	private static final int UPDATESP_FILE=31;
	private static final int COPYBACK_FILE=32;
	private static final int INSTALL_APP=33;
	private static final int UPDATE_APP=34;
	private static final int REMOVE_APP=35;
	private static final int RESTORED_APP=36;
	private static final int PRINT_FILE=37;
	private static final int INSTALLSP_FILE=38;
	/**
	 * A native result equal to DONE is answered with "OK"; any other result is sent as its decimal
	 * value.
	 */
	private final int E_C=220;
	private final int DONE=221;
	private final int IOEXCEPTION=222;
	private final int UNKNOWN_ERROR= 223;
	private final int FILE_NOT_FOUND_ERROR=224;
  
    /**
     * SetRestorePath also sets filesep, which TempFile needs, so both calls must finish before any
     * request is processed.
     */
    public WizardServerController(){
    	defdir= SetDefaultPath();
    	respath=SetRestorePath();
    }

	/**
	 * Returns the restore directory path, creating it and any parents if missing; the result of
	 * mkdirs is not checked, so a failed creation shows up only when a file there is opened.
	 */
	private String SetRestorePath(){
		filesep=System.getProperty("file.separator");
		File defpath=new File(RES_DIR);
		if(defpath.exists())
			return defpath.toString();
		else{
			defpath.mkdirs();
			return defpath.toString();
		}
	} 

    /**
     * Same as SetRestorePath but for the temp directory, and without setting filesep.
     */
    private String SetDefaultPath(){

	    File defpath=new File(TEMP_DIR);
		if(defpath.exists())
			return defpath.toString();
		else{
			defpath.mkdirs();
			return defpath.toString();
		}
	}

	/**
	 * Resolves a client-supplied name inside the temp directory and rejects names that lead
	 * elsewhere.
	 */
	private File TempFile(String name) throws IOException{
		File file=new File(defdir,name); //keeps the file in the temp directory
		// Both sides are canonical, so ".." segments are resolved before the test; e.g. "../x"
		// becomes a sibling of temp, fails the prefix test and throws. The trailing separator
		// stops a directory such as "temp2" from matching "temp".
		if(!file.getCanonicalPath().startsWith(new File(defdir).getCanonicalPath()+filesep))
			throw new IOException(name+" is not in "+defdir);
		return file;
	}

    /**
     * Dispatches on the code in token 0 and writes at most a status line, or a length line plus
     * raw bytes, to out. A non-numeric code or flag count throws NumberFormatException, and a
     * request with too few tokens throws ArrayIndexOutOfBoundsException; neither is caught here.
     */
    String processRequest (String Req,DataInputStream in,PrintStream out) throws IOException {	
		System.out.println("This print is from Process req\n");
		System.out.println("The input received is "+Req);
		int index; 
		// The first instance triggers SysCfgDLL's static block, which loads the native library.
		dll= new SysCfgDLL();
		System.out.println("This is just after creating the dll object");
	    // Must precede the switch, which reads the freshly built message.
	    UnpackMessage(Req);
	    switch (Integer.valueOf((String)message.elementAt(0)).intValue()){

			// Request "16#name#size" is followed by exactly size raw bytes, read before the name
			// is checked; e.g. "16#a.txt#3" plus three bytes writes temp/a.txt, replacing any
			// existing file. No reply is sent.
			case FILE_TRANSFER_FROM_CLIENT_TO_SERVER: //copies the client's file into the temp directory 
				// A negative size makes the array allocation throw; a size of 0 creates an empty
				// file.
				int fsiz=Integer.valueOf((String)message.elementAt(2)).intValue();
	  		    byte bu[] = new byte[fsiz];
		        in.readFully(bu, 0, fsiz);
				File fname = TempFile((String)message.elementAt(1));
	  			DataOutputStream writeFile =new DataOutputStream(new FileOutputStream(fname));  
			    writeFile.write(bu,0,fsiz);
		        writeFile.close();
			    break;
	
			// Request "17#name" gets the file length as a text line, then that many raw bytes; if
			// the name is rejected or the file cannot be opened, the reply is the single line
			// File_Not_Found instead.
			case FILE_TRANSFER_FROM_SERVER_TO_CLIENT: //sends a file from the temp directory to the client along with the length
				try{
					File fn = TempFile((String)message.elementAt(1));
				    fsiz =(int)fn.length();
			        // Reassigns only the local parameter, so the caller's socket stream is
			        // unaffected; the file is opened before the length is printed, so a missing
			        // file produces only File_Not_Found.
			        in=new DataInputStream (new FileInputStream(fn.toString()));  
			        out.println(String.valueOf(fsiz)); //It will send as a String
					bu=new byte[fsiz];
					in.readFully(bu);
			 	    out.write(bu,0,fsiz);      
					in.close();
				}catch (IOException ex){
					out.println("File_Not_Found");
				}
				break;
	
			// Tokens 1 to 6 map in order to RemoveFile's parameters; tokens 3 and 5 are true only
			// when they read "true" in any letter case, as Boolean.valueOf returns false for
			// anything else.
			case REMOVE_FILE:
			    index = dll.RemoveFile((String)message.elementAt(1),(String)message.elementAt(2),
	                                     Boolean.valueOf((String)message.elementAt(3)).booleanValue(),
		                                 (String)message.elementAt(4),
									       Boolean.valueOf((String)message.elementAt(5)).booleanValue(),
		                                 (String)message.elementAt(6));
		        if(index==DONE) out.println("OK");
				else out.println(String.valueOf(index));
				break;
		    
			// Sends the raw result without mapping DONE to "OK", as do RESTART_SYS, CONFIGURE_FILE
			// and PRINT_FILE.
			case INIT_DETECTION:
			    index= dll.InitDetection();
				out.println(String.valueOf(index));
			     break; 

			case RESTART_SYS:
				out.println(String.valueOf(dll.RestartSystem(Boolean.valueOf((String)message.elementAt(1)).booleanValue())));
			    break; 
			
			// Token 2 is a directory that is created if absent; the native call gets the bare name
			// from token 1 and the joined path, e.g. tokens "a.dll" and "d" give d, the separator,
			// then a.dll.
			case INSTALL_FILE:
				File recv1= new File((String)message.elementAt(2));
			    if( !recv1.exists())
				 	recv1.mkdirs(); //creats the pathe
				File fn = new File((String)message.elementAt(2),(String)message.elementAt(1));
				index=dll.InstallFile((String)message.elementAt(1),fn.toString(),Boolean.valueOf((String)message.elementAt(3)).booleanValue(),(String)message.elementAt(4),Boolean.valueOf((String)message.elementAt(5)).booleanValue(),(String)message.elementAt(6));
				 if(index==DONE) out.println("OK");
				 else out.println(String.valueOf(index));
			     break;

		    // Here token 3, passed as newName, is the directory created if absent; tokens 4 and 6
		    // become booleans.
		    case UPDATE_FILE:
			    File recv9= new File((String)message.elementAt(3));
			     if( !recv9.exists())
				   	recv9.mkdirs(); //creats the path
				 index=dll.UpdateFile((String)message.elementAt(1),(String)message.elementAt(2), (String)message.elementAt(3),Boolean.valueOf((String)message.elementAt(4)).booleanValue(),(String)message.elementAt(5),Boolean.valueOf((String)message.elementAt(6)).booleanValue(),(String)message.elementAt(7));
				 if(index==DONE) 
					out.println("OK");
				 else out.println(String.valueOf(index));
			     break;
   		
		    case CONFIGURE_FILE:
			     out.println(String.valueOf(dll.Configure((String)message.elementAt(1))));
			     break;

			// Request "26" is answered like code 17 but for restore/RESTORE.INI, with no name
			// taken from the client; an IOException while reading is not caught here and leaves
			// this method.
			case GET_RES_FILE:
		      fn = new File(respath,RESTORE_FILE); //request to get the restore file	
			  if(!fn.exists()){
			    out.println("File_Not_Found");
			    break;
					
			 }
			 fsiz =(int)fn.length();
			 DataInputStream readFile=new DataInputStream (new FileInputStream(fn.toString()));  
			 out.println(String.valueOf(fsiz)); //It will send as a String
			 bu=new byte[fsiz];
			 readFile.readFully(bu);
			 out.write(bu,0,fsiz);      
     		 readFile.close();
			 break;
			
			// Request "27#size" is followed by size raw bytes, all read before the file is opened,
			// and they replace restore/RESTORE.INI.
			case PUT_RES_FILE:
				// receive the restore.ini from the client
			    fsiz=Integer.valueOf((String)message.elementAt(1)).intValue();
	  		    bu = new byte[fsiz];
				in.readFully(bu,0,fsiz);
				fname = new File(respath+filesep+RESTORE_FILE);
	  			writeFile =new DataOutputStream(new FileOutputStream(fname));  
			    writeFile.write(bu,0,fsiz);
		        writeFile.close();
				break;
   		    // Token 2 is created as a directory if absent and its path is the second argument;
   		    // tokens 3, 5 and 7 become booleans.
   		    case RESTORED_FILE:
				File recv= new File((String)message.elementAt(2));
			     if( !recv.exists())
				   	recv.mkdirs(); //creats the path
				 index=dll.RestoreFile((String)message.elementAt(1),recv.toString(),Boolean.valueOf((String)message.elementAt(3)).booleanValue(),(String)message.elementAt(4),Boolean.valueOf((String)message.elementAt(5)).booleanValue(),(String)message.elementAt(6),Boolean.valueOf((String)message.elementAt(7)).booleanValue(),(String)message.elementAt(8));
				 if(index==DONE) 
					out.println("OK");
				 else out.println(String.valueOf(index));
			     break;

   		    // Takes tokens 1 to 10, with 3, 5, 7 and 9 as booleans; no directory is created, and
   		    // the prints go only to the server console.
   		    case RESTORESP_FILE:
				System.out.println("This is in RestoreSp case\n");
				System.out.println("The element 1 is  "+message.elementAt(1)+"\n");
				System.out.println("The element 2 is  "+message.elementAt(2)+"\n");
				System.out.println("The element 4 is  "+message.elementAt(4)+"\n");
				System.out.println("The element 6 is  "+message.elementAt(6)+"\n");
				System.out.println("The element 8 is  "+message.elementAt(8)+"\n");
				 index=dll.RestoreSPFile((String)message.elementAt(1),(String)message.elementAt(2),Boolean.valueOf((String)message.elementAt(3)).booleanValue(),(String)message.elementAt(4),Boolean.valueOf((String)message.elementAt(5)).booleanValue(),(String)message.elementAt(6),Boolean.valueOf((String)message.elementAt(7)).booleanValue(),(String)message.elementAt(8),Boolean.valueOf((String)message.elementAt(9)).booleanValue(),(String)message.elementAt(10));
				 if(index==DONE) 
					out.println("OK");
				 else out.println(String.valueOf(index));
			     break;

   		    // Same token layout as REMOVE_FILE; the result is also logged to the console before
   		    // the reply.
   		    case REMOVESP_FILE:
				System.out.println("This is in RemoveSp case\n");
				System.out.println("The element 1 is  "+message.elementAt(1)+"\n");
				System.out.println("The element 2 is  "+message.elementAt(2)+"\n");
				System.out.println("The element 3 is  "+message.elementAt(3)+"\n");
				System.out.println("The element 4 is  "+message.elementAt(4)+"\n");
			    index=dll.RemoveSPFile((String)message.elementAt(1),(String)message.elementAt(2),Boolean.valueOf((String)message.elementAt(3)).booleanValue(), (String)message.elementAt(4),Boolean.valueOf((String)message.elementAt(5)).booleanValue(), (String)message.elementAt(6)); 
				 System.out.println("The return value of RemoveSP func is "+index);
				 if(index==DONE) out.println("OK");
				else out.println(String.valueOf(index));
			     break;
   		 		    
		    // Tokens 1 to 10, with 5, 7 and 9 as booleans; tokens 3 and 4 are the new name and
		    // path, and no directory is created.
		    case UPDATESP_FILE:
				System.out.println("This is in UpdateSp case\n");
				System.out.println("The element 1 is  "+message.elementAt(1)+"\n");
				System.out.println("The element 2 is  "+message.elementAt(2)+"\n");
				System.out.println("The element 3 is  "+message.elementAt(3)+"\n");
				System.out.println("The element 4 is  "+message.elementAt(4)+"\n");
				System.out.println("The element 6 is  "+message.elementAt(6)+"\n");
				System.out.println("The element 8 is  "+message.elementAt(8)+"\n");
				 index=dll.UpdateSPFile((String)message.elementAt(1),(String)message.elementAt(2),(String)message.elementAt(3),(String)message.elementAt(4),Boolean.valueOf((String)message.elementAt(5)).booleanValue(),(String)message.elementAt(6),Boolean.valueOf((String)message.elementAt(7)).booleanValue(),(String)message.elementAt(8),Boolean.valueOf((String)message.elementAt(9)).booleanValue(),(String)message.elementAt(10));
				 if(index==DONE) 
					out.println("OK");
				 else out.println(String.valueOf(index));
			     break;			 

		    // Tokens 1 and 2 are paths and token 3 is the overwrite flag.
		    case COPYBACK_FILE:
				System.out.println("This is in CopyBack case\n");
				System.out.println("The element 1 is  "+message.elementAt(1)+"\n");
				System.out.println("The element 2 is  "+message.elementAt(2)+"\n");
				index=dll.CopyBack((String)message.elementAt(1),(String)message.elementAt(2),Boolean.valueOf((String)message.elementAt(3)).booleanValue());
				 if(index==DONE) 
					out.println("OK");
				 else 
					out.println(String.valueOf(index));
			     break;			 

		   // Token 2 is created as a directory if absent and is passed as the command argument;
		   // token 7 is the only boolean.
		   case INSTALL_APP:
			     File recv2= new File((String)message.elementAt(2));
			     if( !recv2.exists())
			     	recv2.mkdirs(); //creats the pathe
			     index= dll.InstallApp((String)message.elementAt(1),
                        (String)message.elementAt(2),
                        (String)message.elementAt(3),
                        (String)message.elementAt(4),
                        (String)message.elementAt(5),
                        (String)message.elementAt(6),
					    Boolean.valueOf((String)message.elementAt(7)).booleanValue(),
						(String)message.elementAt(8));
					if(index==DONE)
			    		 out.println("OK");
		    		else out.println(String.valueOf(index));
			     break;

		    // Token 2, passed as path, is created as a directory if absent; token 8 is the only
		    // boolean.
		    case UPDATE_APP:
				 File recv8= new File((String)message.elementAt(2));
			     if( !recv8.exists())
			    	recv8.mkdirs(); //creats the path
			     index= dll.UpdateApp((String)message.elementAt(1),
                         (String)message.elementAt(2),
                         (String)message.elementAt(3),
                         (String)message.elementAt(4),
                         (String)message.elementAt(5),
                         (String)message.elementAt(6),
                         (String)message.elementAt(7),
						  Boolean.valueOf((String)message.elementAt(8)).booleanValue(),
						  (String)message.elementAt(9));
		        if(index==DONE) 
					out.println("OK");
				 else 
					out.println(String.valueOf(index));
				 break;
  			
			 // No directory is created; token 8 is the only boolean.
			 case REMOVE_APP:
					    index=dll.RemoveApp((String)message.elementAt(1),
                                 (String)message.elementAt(2),
                                 (String)message.elementAt(3),
                                 (String)message.elementAt(4),
                                 (String)message.elementAt(5),
                                 (String)message.elementAt(6),
                                 (String)message.elementAt(7),
								  Boolean.valueOf((String)message.elementAt(8)).booleanValue(),
								   (String)message.elementAt(9));
				    if(index==DONE) 
						out.println("OK");
					else out.println(String.valueOf(index));
				    break;
  			                 
			// Token 2 is created as a directory if absent and its path is the second argument;
			// tokens 4 and 9 become booleans.
			case RESTORED_APP:
				 File recv5= new File((String)message.elementAt(2));
			     if( !recv5.exists())
				    recv5.mkdirs(); //creats the path
			     index=dll.RestoreApp((String)message.elementAt(1),
                             recv5.toString(),
                             (String)message.elementAt(3),
							 Boolean.valueOf((String)message.elementAt(4)).booleanValue(),
                             (String)message.elementAt(5),
                             (String)message.elementAt(6),
                             (String)message.elementAt(7),
                            (String)message.elementAt(8),
							Boolean.valueOf((String)message.elementAt(9)).booleanValue(),
							(String)message.elementAt(10));
							if(index==DONE) 
								out.println("OK");
				            else out.println(String.valueOf(index));
						    break;
  			                     
			case PRINT_FILE:
				 out.println(String.valueOf(dll.PrintFile((String)message.elementAt(1))));
  			     break;

			// Same token layout and path joining as INSTALL_FILE, but calling InstallSPFile.
			case INSTALLSP_FILE:
				File recv4= new File((String)message.elementAt(2));
			     if( !recv4.exists())
				   	recv4.mkdirs(); //creats the path
				fn = new File((String)message.elementAt(2),(String)message.elementAt(1));
				index= dll.InstallSPFile((String)message.elementAt(1),fn.toString(),Boolean.valueOf((String)message.elementAt(3)).booleanValue(),(String)message.elementAt(4),Boolean.valueOf((String)message.elementAt(5)).booleanValue(),(String)message.elementAt(6));
				 if(index==DONE) out.println("OK");
				 else out.println(String.valueOf(index));
			     break;

			// An unmatched code is only logged to the console, and no reply line is sent.
			default:
			  System.out.println("From default of Switch");							
		}
     // Every request that completes without an exception, unknown codes included, returns "OK" to
     // the loop in WizardServer.
     return "OK";
    }

    /**
     * Replaces message with the '#'-separated tokens of input, in order. StringTokenizer drops
     * empty tokens, so "22#a##b" yields three tokens and each later field shifts one place left.
     * An empty input yields an empty vector, and processRequest then fails on element 0.
     */
    public void UnpackMessage(String input){

	  message=new Vector(); 
	  StringTokenizer split = new StringTokenizer(input,"#");
	  while(split.hasMoreTokens())
	  {
		  String subString = split.nextToken();
		  message.addElement(subString);
	  }
   }
}
