/*
 * Browses file system roots and directories through the FileConnection API and loads the chosen
 * file as the external image. pathStack holds the full path of each opened level, and depth
 * indexes the current one, with -1 meaning the root list. parentIndex marks the ".." entry so that
 * a selection can climb back up. Choosing a directory pushes its path and relists the screen.
 * Choosing a file decodes it into water.m_Image and returns to the previous screen, and Back
 * returns there directly.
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

public final class FileBrowser extends List implements CommandListener
{
    // Current depth and index of the ".." entry:
    private int depth = -1, parentIndex;
    /**
     * Holds at most ten nested paths. A directory picked at the deepest level is not opened, and
     * the list stays as it is.
     */
    private String[] pathStack;
    
    private Displayable previous;
    
    // 'structors:    
    public FileBrowser(final Displayable previous)
    {
        super("Import image", List.IMPLICIT);

        // Path stack:        
        pathStack = new String[10];
        
        // Starts at the root list, which matches the initial depth of -1.
        openDirectory(null);
        
        // Create back button:
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
        
        // Given by the caller: the current screen can still be the host's command menu.
        this.previous = previous;
        water.setDisplayable(this);
    }

    // Opens the selected entry, or returns to the previous screen on 'back'.
    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (command == List.SELECT_COMMAND)
        {
            final int current = getSelectedIndex();
            
            if (current >= 0)
            {
                // Going up from depth 0 drops depth to -1, and the roots are shown again.
                if (current == parentIndex)
                {            
                    if (--depth >= 0)
                    {
                        openDirectory(pathStack[depth]);
                    }
                    else
                    {
                        openDirectory(null);
                    }
                }
                else if (depth < 0)
                {
                    // At root level the root name itself becomes the path of level 0.
                    pathStack[0] = getString(current);
                    openDirectory(pathStack[depth = 0]);
                }
                else // Entry inside the current directory
                {
                    try 
                    {
                        // Build full path of selected entry:
                        final String pathStr = pathStack[depth] + getString(current);
                        
                        final FileConnection conn = (FileConnection)Connector.open("file:///" + pathStr);
                        
                        if (conn.isDirectory())
                        {
                            if (depth < pathStack.length-1)
                            {                                
	                            pathStack[++depth] = pathStr;
	                            
	                            // Open directory:
                            	openDirectory(pathStr);
                            }
                        } 
                        else
                        {   
                            final InputStream is = conn.openInputStream();
                            try
                            {
                                // A file that cannot be decoded makes createImage throw
                                // IOException, which the handler below turns into an ErrorAlert.
                                water.m_Image = Image.createImage(is);
                            }
                            finally
                            {
                                // Also closed when the file is no image.
                                is.close();
                                conn.close();
                            }

                            // File loaded successfully?
                            if (water.m_Image != null)
                            {
                                // Return to the previous screen:
                                water.setDisplayable(previous);
                            }
                            else
                            {
                                new ReturnAlert("error", "Loading failed.\nPlease, try smaller image!");
                            }
                        }
                        conn.close();
                    }
                    catch (final IOException e)
                    {
                        // ErrorAlert quits the application when it is dismissed.
                        new ErrorAlert("error", "File connection error.");
                    }
                }
            }
        }
        else // Return to settings form:
        {
            water.setDisplayable(previous);
        }
    }
    
    private void openDirectory(final String desiredPath)
    {
        // Remove all items from list:
        while (size() > 0)
        {
            delete(getSelectedIndex());
        }
        
        try
        {
            // List directory:
            if (desiredPath == null) // No path => list roots:
            {
                for (Enumeration elements = FileSystemRegistry.listRoots(); elements.hasMoreElements();)
                {
                    append((String)elements.nextElement(), null);
                }
                // Root level has no ".." entry, and -1 never matches a real selection.
                parentIndex = -1;
            }
            else // Otherwise list files in desired directory:
            {
                // The list was just emptied, so ".." is always index 0 of a directory listing.
                parentIndex = append("..", null);
                
                final FileConnection conn = (FileConnection)Connector.open("file:///" + desiredPath);
                
                try
                {
                    for (Enumeration elements = conn.list(); elements.hasMoreElements();)
                    {
                        append((String)elements.nextElement(), null);
                    }
                }
                finally
                {
                    conn.close();
                }
            }
        }
        catch (final Exception e)
        {
            // Any failure, including a directory that cannot be opened, ends in an ErrorAlert that
            // carries the exception message.
            new ErrorAlert("error", e.getMessage());
        }
    }
}
