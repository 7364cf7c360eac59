/*
 * Signals the start and the end of a load.
 */
package listener;

public interface LoadCallback {

    void onLoadStart();

    void onLoadComplete();
}
