package net.sylenor.files;

import java.io.File;

import javafx.scene.control.ListView;

import org.apache.commons.io.FilenameUtils;

/**
 *
 * A singleton class which represents the current directory we are in
 * on the local machine, as well as handles moving up and
 * down subdirectories.
 * 
 * 
 */
public class LocalDir {
    /**
     * Navigation starts in the user's home directory.
     */
    private File currentDir = new File(System.getProperty("user.home"));
    private static LocalDir instance = null;
    
    /**
     * private constructor - this is a singleton class.
     */
    private LocalDir() {};
    
    /**
     * 
     * Get a reference to the singleton
     * 
     * @return the one and only instance of this class
     */
    public static LocalDir getInstance() {
        // Not synchronized, so only one thread should make the first call.
        if (instance == null )
            instance = new LocalDir();
        return instance;
    }

    /**
     * move up one level in the directory tree
     * 
     * @return the new path we are now in.
     */
    public String upOneDirectory () {
            // At a root, getParentFile() returns null, which switches the view to the list of
            // drives.
            currentDir = currentDir.getParentFile();
            return getDisplayPath();
    }

    /**
     * 
     * move down one level in the directory tree
     * 
     * @param newFolder the directory which is a subdirectory of the one we are currently in to move to
     * @return the new path we are now in.
     */
    public String downOneDirectory (File newFolder ) {
            currentDir = newFolder;
            return getDisplayPath();
    }

    /**
     * 
     * @return a nice String representation of the current directory (towards top of window)
     */
    public String getDisplayPath (){
        // A null directory means the drive list, shown with an empty path.
        if ( currentDir == null ) {
            return "";
        }
         return currentDir.getAbsolutePath();
     }

    /**
     * 
     * get the state of the "Drive Letters on my machine" panel - 
     * if this returns true then we cannot move "up" a level because there is no
     * parent directory to navigate to.
     * 
     * @return true if we are in the "drive letters" top level of the directory navigator.
     */
    public boolean isCurrentDirDriveList() {
        // The drive list is represented by a null current directory rather than by a separate
        // flag.
        if (currentDir == null ) {
            return true;
        }
        return false;
    }
    
    /**
     * 
     * read the contents of the current directory and populate the top
     * ListView (using the mouse to navigate directory tree)
     * Note the ".." directory is at the top but if we are
     * at the top level directory in the navigator, clicking on ".." will take
     * us to the "show all the drive letters on this machine" (like "My Computer"
     * in the Windows File Manager).
     * Only directories and .mp3 files are listed.
     * 
     * @param dirList links to the JavaFX ListView so we can adjust the contents of the list
     */
    public void readCurrentDirectory(ListView<File> dirList) {

            dirList.getItems().clear();

            if ( currentDir == null ) {
                // On Windows this lists each drive letter; on Unix-like systems it lists the
                // single root.
                File[] paths = File.listRoots();
                for (File path : paths) {
                    if ( path.isDirectory() ) {
                            dirList.getItems().add(path);
                    }
                }
                return;
            }

            File ld = new File(currentDir.getAbsolutePath());
            File [] contents = ld.listFiles();

            // This relative ".." entry is a marker for going up, not a resolved path.
            File upOne = new File("..");
            dirList.getItems().add(upOne);

            // listFiles() returns null for unreadable directories
            if ( contents != null ) {
                for ( File c : contents ) {
                    // Directories and files with the extension mp3 in any letter case are shown;
                    // anything else is skipped.
                    if ( c.isDirectory() || (c.isFile() && FilenameUtils.getExtension(c.getName()).equalsIgnoreCase("mp3"))) {
                        dirList.getItems().add(c);
                    }
                }
            }

    }
    

}
