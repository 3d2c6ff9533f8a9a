/*
 * Receives parsed watchers-socket events: the audience list for an event, connection errors and a
 * liked watcher's identifier.
 */
package uk.co.ee.soldatia.helpers.watchers_check;

import java.util.List;

public interface WatchersCheckerCallback {
    void onViewersAudienceChanged(String eventId, List<WatchersCheckerImpl.Watcher> watchers);

    void onSocketConnectionError(int errorCode);

    void onWatcherLiked(String userIdentifier);
}
