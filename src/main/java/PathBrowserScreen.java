/*
 * Lets the user browse the device file system as a list and load a chosen file as an image into
 * water.m_Image. Browsing starts at the file system roots. Choosing a root or directory pushes its
 * path onto a ten-slot stack and lists its contents, and the ".." entry pops one level. Choosing a
 * file decodes it and returns to the screen shown before this one. The constructor records that
 * screen and shows this list, commandAction handles navigation, and listDirectory refills the list
 * for a path.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Image path browser screen.
 */
public final class PathBrowserScreen extends List implements CommandListener {

    private String[] pathStack;
    /**
     * -1 means the roots are listed and no stack slot is in use.
     */
    private int stackDepth = -1;
    /**
     * List index of the ".." entry, or -1 while roots are listed so that no entry counts as going
     * up.
     */
    private int parentIndex;
    private Displayable returnScreen;

    /**
    * Show PathBrowserScreen
    */
    public PathBrowserScreen() {
        super("Открыть картинку", List.IMPLICIT);
        pathStack = new String[10];
        listDirectory(null);
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
        // Stored before switching, so that Back or a loaded image can return to it.
        returnScreen = water.getDisplayable();
        water.setDisplayable(this);
    }

    
    /**
     * Process user commands.
     * @param command  a Command object identifying the command
     * @param screen   the Screen object on which this event occurred
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == List.SELECT_COMMAND) { // Enter pressed
            int index = getSelectedIndex();
            if (index >= 0) {
                if (index == parentIndex) {
                    // Going up from the first level leaves stackDepth at -1, which lists the roots
                    // again.
                    stackDepth--;
                    if (stackDepth >= 0) {
                        listDirectory(pathStack[stackDepth]);
                    } else {
                        listDirectory(null);
                    }
                    return;
                }
                
                if (stackDepth < 0) {
                    // A root name is already a full path, since nothing lies above it.
                    pathStack[0] = getString(index);
                    stackDepth = 0;
                    listDirectory(pathStack[0]);
                    return;
                }

                try {
                    // FileConnection.list ends directory names with a slash, so appending the
                    // entry name to the current path builds the child path.
                    String selectedName = pathStack[stackDepth] + getString(index);
                    FileConnection fileConnection = (FileConnection) Connector.open("file:///" + selectedName);
                    if (fileConnection.isDirectory()) { 
                         // Directory
                        if (stackDepth < pathStack.length - 1) {
                            // Depth grows only while a slot is free; once all ten slots are used,
                            // choosing a directory does nothing.
                            stackDepth++;
                            pathStack[stackDepth] = selectedName;
                            listDirectory(selectedName);
                        }
                    } else { // Image
                        InputStream inputStream = fileConnection.openInputStream();
                        try {
                            water.m_Image = Image.createImage(inputStream);
                        } finally {
                            // Also closed when the file is no image.
                            inputStream.close();
                            fileConnection.close();
                        }
                        if (water.m_Image != null) {
                            water.setDisplayable(returnScreen);
                        } else {
                            new InfoAlert("error", "Loading failed.\nPlease, try smaller image!");
                        }
                    }
                    fileConnection.close();
                } catch (IOException e) {
                    new ErrorAlert("error", "File connection error.");
                }
            }
        } else {
            // Any command other than select, here only Back, returns to the stored screen.
            water.setDisplayable(returnScreen);
        }
    }

    /**
     * Show directory items.
     * @param path  search path.
     */
    private void listDirectory(String path) {
        // Entries are removed through the selected index, which stays valid while an implicit list
        // has items.
        while (size() > 0) {
            int index = getSelectedIndex();
            delete(index); // Clear list
        }

        try {
            if (path == null) {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    append((String)roots.nextElement(), null);
                }
                parentIndex = -1;
                return;
            }
            
            // ".." is appended first, so it always sits at index 0 above the directory entries.
            parentIndex = append("..", null);
            FileConnection fileConnection = (FileConnection) Connector.open("file:///" + path);
            try {
                for (Enumeration e = fileConnection.list(); e.hasMoreElements();) {
                    append((String)e.nextElement(), null);
                }
            } finally {
                fileConnection.close();
            }
        } catch (Exception e) {
            // Any failure, including opening the path, shows the exception message; the list keeps
            // whatever entries were appended before the failure.
            new ErrorAlert("error", e.getMessage());
        }
    }
}
