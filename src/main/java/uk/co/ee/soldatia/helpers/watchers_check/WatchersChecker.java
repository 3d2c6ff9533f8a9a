/*
 * Contract for a watchers socket connection: open, close, query state, send a like.
 */
package uk.co.ee.soldatia.helpers.watchers_check;

public interface WatchersChecker {

    void connect();

    void disconnect();

    boolean isConnected();
    
    void like(WatchersCheckParams params);

}
