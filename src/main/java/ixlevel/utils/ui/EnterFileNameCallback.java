package ixlevel.utils.ui;

/**
 * Result of {@link DialogUtils#enterNameDialog}.
 */
public interface EnterFileNameCallback {

    /**
     * @param path the absolute path of the new file, extension included
     * @param name its file name
     */
    void onNameEntered(String path, String name);

    void onNameCancalled();
}
