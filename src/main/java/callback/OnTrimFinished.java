package callback;

/**
 * Called on the UI thread once a trimmed copy has been saved.
 */
public interface OnTrimFinished {

    /**
     * @param path the path of the saved trimmed file
     */
    void onFinished(String path);
}
