package ixlevel.utils.resource;

/**
 * Result of {@link ixlevel.utils.ui.DialogUtils#renameDialog}.
 */
public interface FileRenameCallback {

    /**
     * @param finished whether the file was moved
     * @param newPath  the absolute path the file was moved to
     */
    void onRenameFinished(boolean finished, String newPath);

    void onRenameCancalled();
}
