/**
 * Binds Java calls to a native library: the static block loads "Detect" by name from the library
 * path when the class is first initialized, and each native method runs in that library. Every
 * method returns an int status, which WizardServerController sends to its client as "OK" when it
 * equals 221 and as the number otherwise. The String arguments are request tokens or paths built
 * from them.
 */
public class SysCfgDLL
{
    static {
        // If the library cannot be found, this throws UnsatisfiedLinkError, so the first new
        // SysCfgDLL() in the controller fails.
        System.loadLibrary( "Detect" );
    }

    /**
     * The JVM links each native method by class and method name, so renaming a method or moving
     * the class into a package breaks that link.
     */
    public native int InitDetection();
    public native int RestartSystem( boolean cancel);
    public native int InstallFile( String filename, String filePath, boolean canPrompt, String note, boolean canCancel, String route);
    public native int UpdateFile( String filename, String filePath, String newName, boolean canPrompt, String note, boolean canCancel, String route);
    public native int RemoveFile( String filename, String filePath, boolean canPrompt, String note, boolean canCancel, String route);
    public native int RestoreFile( String rFile, String note, boolean canPrompt, String zRoute, boolean canCancel, String rFlags, boolean overWr, String rPath);
    public native int InstallSPFile( String filename, String filePath, boolean canPrompt, String note, boolean canCancel, String route);
    public native int RemoveSPFile( String filename, String filePath, boolean canPrompt, String note, boolean canCancel, String route);
    public native int RestoreSPFile( String rFile, String note, boolean canPrompt, String zRoute, boolean canCancel, String rFlags, boolean overWr, String rPath, boolean reBoot, String sysPath);
    public native int UpdateSPFile( String filename, String oldfilePath, String newfilename, String newfilePath, boolean canPrompt, String note, boolean canCancel, String route, boolean reBoot, String sysPath);
    public native int CopyBack( String filePath, String fPath, boolean overWr);
    public native int Configure( String filename);
    public native int PrintFile( String filename);
    public native int InstallApp( String appText, String command, String path, String query, String text, String regTag, boolean canCancel, String noteText);
    public native int UpdateApp( String appText, String path, String deleteFile, String updatePath, String param, String args, String srcList, boolean canCancel, String nPath);
    public native int RemoveApp( String appText, String path, String key1, String val1, String key2, String val2, String appPath, boolean canCancel, String nPath);
    public native int RestoreApp( String rPath, String srcList, String appText, boolean canCancel, String key1, String val1, String key2, String val2, boolean overwrite, String args);
}
