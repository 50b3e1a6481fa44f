package com.obtera.sandi.search.service;

import com.obtera.sandi.search.model.SearchRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Tracks searches that are currently running so that they can be
 * cancelled by requestId and clientId.
 * <pre>
 *     sandi.search.cancel.keep
 *          Number of seconds to keep requestId in cancelled list.
 *          If nothing was running to cancel, but cancel request was sent
 *          (race condition between cancel request and search request), then remember that
 *          this requestId must not be running.
 * </pre>
 */
@Service
public class SearchCancelService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchCancelService.class);

    @Value( "${sandi.search.cancel.keep:60}" )
    private int cancelKeepSec = 60;

    @Autowired
    private DeepSearchService deepSearchService;

    /** Map from requestId<br>
     *      to set of <code>Running</code> search cancellation flag objects. <br>
     *      Allows to mark multiple searches with the same id as running.
     */
    private final Map<String, Set<Running>> running = new ConcurrentHashMap<>();

    /** Map from strings<br>
     *         '{clientId} {requestId}'<br>
     *      to moment of cancel request. <br>
     *      Requests will be deleted from the map after <code>cancelKeepSec</code> seconds.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    /**
     * Flag for running/finished search.
     */
    public final static class Running {

        private final String requestId;

        private final String clientId;

        /**
         * Atomic because the cancelling thread sets it while the search thread reads it.
         */
        private final AtomicBoolean cancel = new AtomicBoolean();

        private Running(String requestId, String clientId) {
            this.requestId = requestId;
            this.clientId = clientId;
        }

        public boolean isCancelled() {
            return cancel.get();
        }
    }

    /**
     * Result of {@link #cancel(String, String)}.
     */
    public final static class Result {

        private final int searches;

        private final int deepSearches;

        public Result(int searches, int deepSearches) {
            this.searches = searches;
            this.deepSearches = deepSearches;
        }

        public int getSearches() {
            return searches;
        }

        public int getDeepSearches() {
            return deepSearches;
        }

        public boolean isFound() {
            return searches + deepSearches > 0;
        }
    }

    /**
     * Registers new search.
     *
     * @param request Search request.
     *
     * @return Running search cancellation flag.
     */
    public synchronized Running register(SearchRequest request) {
        // Running does not override equals, so two registrations with the same IDs are separate
        // entries in the set.
        Running search = new Running(request.getRequestId(), request.getClientId());

        // register and cancel hold the same lock, so a cancel cannot fall between the check of
        // the cancelled list and the add below.
        // A cancel that arrived before the search started is remembered, so the search starts
        // already cancelled.
        if (wasCancelled(request.getRequestId(), request.getClientId()))
            search.cancel.set(true);

        // Added inside compute, so an unregister of the same request ID cannot drop the set first.
        running.compute(search.requestId, (id, searches) -> {
            Set<Running> set = searches != null ? searches : ConcurrentHashMap.<Running>newKeySet();
            set.add(search);
            return set;
        });
        // The request polls this flag while it runs.
        request.setCancelCheck(search::isCancelled);

        return search;
    }

    /**
     * Unregisters a running search.
     *
     * @param search Running search to unregister.
     */
    public void unregister(Running search) {
        // Returning null removes the key, so finished request IDs leave no empty sets behind. Both
        // this and compute in register are atomic per key.
        running.computeIfPresent(search.requestId, (id, searches) -> {
            searches.remove(search);
            return searches.isEmpty() ? null : searches;
        });
    }

    /**
     * Cancels all running searches and deep searches for the given {@code requestId} and {@code clientId}.
     * If nothing was running, remembers the request as cancelled.
     *
     * @param requestId Request ID.
     * @param clientId  Client ID.
     * @return Numbers of cancelled searches and deep searches.
     */
    public synchronized Result cancel(String requestId, String clientId) {
        // Mark searches
        int searches = 0;
        Set<Running> list = running.get(requestId);
        if (list != null) {
            for (Running search : list) {
                // clientId must be non-null here, or this throws NullPointerException. Only
                // searches owned by the same client are cancelled.
                if (clientId.equals(search.clientId)) {
                    // Only searches not already flagged are counted. Cancelling the same request
                    // twice therefore reports nothing found, and the second call takes the
                    // remember branch.
                    if (!search.cancel.getAndSet(true))
                        searches++;
                }
            }
        }

        // Cancel deep searches
        int deepSearches = deepSearchService.cancelByRequestId(requestId, clientId);

        Result result = new Result(searches, deepSearches);
        if (result.isFound())
            LOGGER.info("[{}] Cancelled {} search(es) and {} deep search(es)", requestId, searches, deepSearches);
        else {
            // Remembered only when nothing was cancelled, so a search registered shortly
            // afterwards is still caught.
            remember(requestId, clientId);

            LOGGER.info("[{}] Nothing running to cancel; remembered for {} s", requestId, cancelKeepSec);
        }
        return result;
    }

    /**
     * @param requestId Request ID.
     * @param clientId Client ID.
     * @return {@code True} if search with given IDs was recently cancelled.
     */
    public boolean wasCancelled(String requestId, String clientId) {
        // Expired entries are pruned on each lookup rather than by a background task. Each call
        // scans the whole map.
        prune();
        return cancelled.containsKey(key(requestId, clientId));
    }

    /**
     * Remembers search ID as cancelled. It will live for {@code cancelKeepSec} seconds before pruning.
     *
     * @param requestId Request ID.
     * @param clientId Client ID.
     */
    private void remember(String requestId, String clientId) {
        prune();
        cancelled.put(key(requestId, clientId), System.currentTimeMillis());
    }

    /**
     * Removes from {@code cancelled} map all records that are older than {@code cancelKeepSec} seconds.
     */
    private void prune() {
        // The 1000L keeps the multiplication in long arithmetic. For example, a 60 s setting
        // removes entries older than 60,000 ms.
        final long oldest = System.currentTimeMillis() - (cancelKeepSec * 1000L);
        cancelled.values()
                .removeIf((time) -> time < oldest);
    }

    private static String key(String requestId, String clientId) {
        // For example, clientId "c1" and requestId "r7" give the key "c1 r7". A null clientId
        // becomes "null".
        return clientId + ' ' + requestId;
    }
}
