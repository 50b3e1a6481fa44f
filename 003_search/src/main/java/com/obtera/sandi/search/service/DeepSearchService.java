/*
 * Runs a multi-round background investigation of one question over the search index and turns it
 * into a report. submit registers a run and queues it on a bounded pool. execute then takes the
 * run through these stages: scoping, planning numbered sub-questions, rounds of query variants
 * merged by reciprocal rank fusion, notes per source, answers and rewrites for steps that later
 * steps depend on, reflection, choosing among disagreeing answers, and writing. A dependent
 * sub-question holds [n] placeholders filled from earlier answers, and splits into lettered
 * branches when several combinations fit. Runs live in a shared concurrent map that polling
 * callers read through toResponse, and a janitor evicts finished runs after the retention time or,
 * oldest first, above a cap.
 */
package com.obtera.sandi.search.service;

import com.obtera.sandi.base.model.Client;
import com.obtera.sandi.base.service.LanguageModelService;
import com.obtera.sandi.base.util.Constants;
import com.obtera.sandi.base.util.Utils;
import com.obtera.sandi.search.model.DeepBranch;
import com.obtera.sandi.search.model.DeepDisagreement;
import com.obtera.sandi.search.model.DeepNote;
import com.obtera.sandi.search.model.DeepSearchProgress;
import com.obtera.sandi.search.model.DeepSearchRun;
import com.obtera.sandi.search.model.DeepSearchRun.RunStage;
import com.obtera.sandi.search.model.DeepSearchRun.RunStatus;
import com.obtera.sandi.search.model.DeepSubQuestion;
import com.obtera.sandi.search.model.DeepSubQuestion.SubQuestionStatus;
import com.obtera.sandi.search.model.SearchRequest;
import com.obtera.sandi.search.model.SearchResponse;
import com.obtera.sandi.search.util.SearchCancelledException;
import com.obtera.sandi.search.util.SearchException;
import com.obtera.util.StringUtil;

import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Holds the state that all runs share: the run map, the queued task map and the three pools, which
 * start creates on the first submit and stop shuts down. Each run's working state lives in its
 * DeepSearchRun and in maps local to execute.
 */
@Service
public class DeepSearchService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeepSearchService.class);
    
    /**
     * Field set on a source document to the marker of the note taken from it; addResults keeps
     * only sources that carry this field.
     */
    public static final String MARKER = "_marker";

    @Autowired
    private SearchService searchService;
    
    @Autowired
    private LanguageModelService languageModelService;

    /**
     * Used as both the core and the maximum pool size, so at most this many runs execute at once.
     */
    @Value("${sandi.search.deep.concurrent:2}")
    private int maxConcurrent;

    /**
     * Capacity of the waiting queue, raised to at least 1; once this many runs wait behind the
     * busy workers, a submission is rejected.
     */
    @Value("${sandi.search.deep.queue:8}")
    private int maxQueued;

    /**
     * The deadline is computed at submit time, so time spent waiting in the queue counts against
     * the budget.
     */
    @Value("${sandi.search.deep.budget:600}")
    private long budgetSec;

    /**
     * Sent to pollers as the retry delay while a run is unfinished.
     */
    @Value("${sandi.search.deep.poll:5000}")
    private int pollMs;

    /**
     * Seconds a finished run stays pollable before the janitor evicts it.
     */
    @Value("${sandi.search.deep.retention:3600}")
    private long retentionSec;

    /**
     * Soft cap on the run map; only finished runs are evicted to meet it.
     */
    @Value("${sandi.search.deep.runs.max:200}")
    private int maxRuns;

    /**
     * Passed to the planner as the largest number of first-round sub-questions.
     */
    @Value("${sandi.search.deep.subquestions.max:6}")
    private int maxSubQuestions;

    /**
     * Cap on the whole plan, including sub-questions that reflection adds later.
     */
    @Value("${sandi.search.deep.subquestions.total:8}")
    private int maxSubQuestionsTotal;

    /**
     * Number of kept rewrites a step may get; answer also stops after twice this many attempts, so
     * rejected rewrites cannot loop forever.
     */
    @Value("${sandi.search.deep.step.retries:2}")
    private int maxStepRetries;

    /**
     * When true, rewrites after the first may draw on the model's own knowledge.
     */
    @Value("${sandi.search.deep.step.knowledge:true}")
    private boolean stepKnowledge;

    /**
     * Caps the lettered branches per dependent step and the candidates that get a confirming
     * search in one disagreement.
     */
    @Value("${sandi.search.deep.branches.max:5}")
    private int maxBranches;

    @Value("${sandi.search.deep.rounds.max:2}")
    private int maxRounds;

    /**
     * Number of query variants requested per investigation.
     */
    @Value("${sandi.search.deep.variants:3}")
    private int maxVariants;

    /**
     * Most sources read per investigation; confirm and searchEvidence use smaller limits.
     */
    @Value("${sandi.search.deep.documents:10}")
    private int maxDocuments;

    /**
     * Page size of each child search, capped at Constants.MAX_PAGE_SIZE.
     */
    @Value("${sandi.search.deep.results:10}")
    private int childPageSize;

    /**
     * Longest source text sent for note taking; longer texts are shortened.
     */
    @Value("${sandi.search.deep.source.chars:9000}")
    private int sourceChars;

    /**
     * Length limit for the notes, step and candidate blocks sent to the model.
     */
    @Value("${sandi.search.deep.notes.chars:16000}")
    private int notesChars;

    /**
     * Length limit for the recent findings that steer query variants and rewrites.
     */
    @Value("${sandi.search.deep.variants.findings.chars:2000}")
    private int findingsChars;

    /**
     * Each hit adds 1/(k + rank); with k=60, rank 1 adds 1/61 ≈ 0.0164 and rank 10 adds 1/70 ≈
     * 0.0143, so a larger k flattens the rank differences.
     */
    @Value("${sandi.search.deep.rrf.k:60}")
    private int rrfK;

    @Value("${sandi.search.deep.clarify:true}")
    private boolean clarifyEnabled;

    @Value("${sandi.search.deep.verify:false}")
    private boolean verifyEnabled;
    
    @Value("${sandi.search.deep.resolve:true}")
    private boolean resolveEnabled;

    @Value("${sandi.search.deep.note.words:100}")
    private int noteWords = 100;

    /**
     * A value above 1 creates a separate note pool of this size; otherwise notes are taken one by
     * one on the run thread.
     */
    @Value("${sandi.search.deep.notes.parallel:4}")
    private int notesParallel;

    /**
     * Documents read per candidate when checking names and resolving disagreements.
     */
    @Value("${sandi.search.deep.resolve.documents:2}")
    private int resolveDocuments = 2;

    /**
     * Length limit for one source text when asking why sources disagree; doubled when fetched
     * chunks are included.
     */
    @Value("${sandi.search.deep.resolve.chars:7500}")
    private int resolveChars = 7500;

    /**
     * Chunks fetched per document, and chunks kept per source in the names context; 0 turns
     * fetching off.
     */
    @Value("${sandi.search.deep.resolve.chunks:10}")
    private int resolveChunks = 10;

    /**
     * Every run by its deepId, kept after it finishes so callers can poll the result until
     * eviction.
     */
    private final ConcurrentMap<String, DeepSearchRun> runs = new ConcurrentHashMap<>();

    /**
     * Null before the first submit and after stop.
     */
    private ThreadPoolExecutor executor;

    /**
     * The Runnable of each run still waiting, kept so cancel can pull that exact instance out of
     * the executor queue; execute removes it when the run starts.
     */
    private final ConcurrentMap<String, Runnable> queuedTasks = new ConcurrentHashMap<>();

    /**
     * Stays null when notesParallel is 1 or less.
     */
    private ExecutorService noteExecutor;

    /**
     * Runs evict once a minute.
     */
    private ScheduledExecutorService janitor;

    // Lazily creates the worker pools on the first submission.
    private synchronized void start() {
        // Called on every submit; the check under the method lock builds one set of pools even
        // when submits race.
        if (executor != null) {
            return;
        }
        AtomicInteger counter = new AtomicInteger();
        // With equal core and maximum sizes, extra runs wait in the bounded queue; when it is
        // full, execute throws RejectedExecutionException, which submit turns into a
        // SearchException.
        executor = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.max(1, maxQueued)),
                r -> {
                    // Daemon threads do not keep the JVM alive; the counter gives each worker a
                    // distinct name.
                    Thread thread = new Thread(r, "deep-search-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        // Lets idle workers end after 60 seconds so an idle service holds no run threads.
        executor.allowCoreThreadTimeOut(true);
        janitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "deep-search-janitor");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay, so a slow eviction never overlaps the next one; the first pass runs 60
        // seconds after start.
        janitor.scheduleWithFixedDelay(this::evict, 60, 60, TimeUnit.SECONDS);
        if (notesParallel > 1) {
            AtomicInteger noteCounter = new AtomicInteger();
            noteExecutor = Executors.newFixedThreadPool(notesParallel, r -> {
                Thread thread = new Thread(r, "deep-search-note-" + noteCounter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }
        LOGGER.info("Deep search started: concurrent={} queue={} budget={}s rounds={} subQuestions={}",
                maxConcurrent, maxQueued, budgetSec, maxRounds, maxSubQuestions);
    }

    @PreDestroy
    public synchronized void stop() {
        // shutdownNow interrupts running workers, and nulling each field lets a later submit
        // rebuild the pools through start. Runs already in the map stay there and remain pollable.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (janitor != null) {
            janitor.shutdownNow();
            janitor = null;
        }
        if (noteExecutor != null) {
            noteExecutor.shutdownNow();
            noteExecutor = null;
        }
        LOGGER.info("Deep search stopped");
    }

    /**
     * Registers the run, takes its first snapshot and hands it to the pool; the caller polls
     * getRun and toResponse afterwards with the returned deepId.
     */
    public SearchResponse submit(SearchRequest request) throws SearchException {
        start();
        String deepId = newDeepId();
        // The deadline is now plus the budget; with the default 600 seconds, a run submitted at t
        // expires at t + 600000 ms however long it waits.
        DeepSearchRun run = new DeepSearchRun(deepId, request, System.currentTimeMillis() + budgetSec * 1000);
        run.setMessage("Deep search " + deepId + " is initiated");
        // The run is put in the map before it is queued, so a worker that starts at once, or a
        // quick poll, already finds it.
        runs.put(deepId, run);
        // The snapshot is taken before execution begins, so the reply always shows the initial
        // state and message.
        SearchResponse response = toResponse(run);
        Runnable task = () -> execute(run);
        // Recorded before execute so cancel can find the task even if the worker has not yet taken
        // it.
        queuedTasks.put(deepId, task);
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            queuedTasks.remove(deepId);
            runs.remove(deepId);
            LOGGER.warn("[{}] Deep search rejected, queue full", request.getRequestId());
            throw new SearchException("Deep search capacity reached, try again shortly");
        }
        LOGGER.info("[{}] Deep search submitted: deepId={} clientId={}", request.getRequestId(), deepId,
                request.getClientId());
        return response;
    }

    public DeepSearchRun getRun(String deepId) {
        return deepId != null ? runs.get(deepId) : null;
    }

    /**
     * Returns the run only when the request id matches too, so a deepId from another request
     * yields null.
     */
    public DeepSearchRun getRun(String requestId, String deepId) {
        DeepSearchRun run = getRun(deepId);
        return run != null && run.getRequestId().equals(requestId) ? run : null;
    }

    /**
     * Counts the runs of this request and client that this call newly flags; runs already flagged
     * are skipped, so a repeated call returns 0. clientId must not be null.
     */
    public int cancelByRequestId(String requestId, String clientId) {
        int count = 0;
        for (DeepSearchRun run : runs.values()) {
            if (run.getRequestId().equals(requestId) && clientId.equals(run.getRequest().getClientId())
                    && !run.isCancelRequested() && cancel(run.getDeepId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true for any unfinished run, even when only the flag is set. The run ends at once
     * only if its task is still waiting; a running one stops at its next checkCancelled or
     * stopping check.
     */
    public boolean cancel(String deepId) {
        DeepSearchRun run = getRun(deepId);
        if (run == null || run.isFinished()) {
            return false;
        }
        run.setCancelRequested(true);
        LOGGER.info("[{}] Deep search cancellation requested: deepId={}", run.getRequestId(), deepId);
        Runnable task = queuedTasks.remove(deepId);
        ThreadPoolExecutor pool = executor;
        // pool.remove succeeds only while the task sits in the queue; once a worker takes it,
        // execute has already removed the queuedTasks entry and the flag alone ends the run.
        if (task != null && pool != null && pool.remove(task)) {
            finish(run, RunStatus.CANCELLED);
            LOGGER.info("[{}] Deep search removed from the queue: deepId={}", run.getRequestId(), deepId);
        }
        return true;
    }

    // Stackless exception used to unwind a cancelled run.
    private static final class DeepCancelled extends RuntimeException {
        /**
         * Caught in execute, which turns it into a CANCELLED finish; fuse and read also throw it.
         */
        private static final long serialVersionUID = 1L;

        private DeepCancelled() {
            super("Deep search cancelled", null, false, false);
        }
    }

    /**
     * Called before each model call and child search, so a flagged run stops at its next external
     * call instead of finishing the stage.
     */
    private void checkCancelled(DeepSearchRun run) {
        if (run.isCancelRequested()) {
            throw new DeepCancelled();
        }
    }

    /**
     * Builds the poll reply from the run's current state; it is called both on submit and while
     * the run executes on another thread.
     */
    public SearchResponse toResponse(DeepSearchRun run) {
        SearchResponse response = new SearchResponse(run.getRequestId(),
                run.getStatus().name(), run.getMessage());
        DeepSearchProgress progress = new DeepSearchProgress();
        progress.setDeepId(run.getDeepId());
        progress.setStage(run.getStage().name());
        progress.setRound(run.getRound());
        progress.setNotes(run.getNotes());
        progress.setDocumentsRead(run.getDocumentsRead());
        progress.setElapsedMs(run.getElapsedMs());
        // True between the cancel request and the finish, so a client can show a stopping state.
        progress.setCancelling(run.isCancelRequested() && !run.isFinished());
        progress.setSubQuestions(run.getPlanSnapshot());
        progress.setScope(run.getScope());
        progress.setContradictions(run.getContradictionsSnapshot());
        progress.setDisagreements(run.getDisagreementsSnapshot());
        // Sources and results leave out notes and documents found only for rejected branches.
        progress.setSources(findingNotes(run));
        if (!run.isFinished()) {
            progress.setRetryAfterMs(pollMs);
        }
        if (run.getStatus() == RunStatus.SCHEDULED) {
            // The position is reported only while the run waits.
            progress.setQueuePosition(queuePosition(run));
        }
        response.setDeep(progress);
        if (run.getReport() != null) {
            response.setRagAnswer(run.getReport());
        }
        // Null until the first sources are read, in which case the reply carries no result list.
        List<?> results = findingResults(run);
        if (results != null) {
            response.setResults(results);
            response.setFoundResults(Long.valueOf(results.size()));
        }
        if (run.isFinished()) {
            // took is filled only for a finished run, as whole milliseconds.
            response.setTook((int) run.getElapsedMs());
        }
        return response;
    }

    /**
     * One plus the number of other waiting runs created earlier; with two earlier runs still
     * waiting, this run is at position 3. Runs with the same creation time are not counted.
     */
    private int queuePosition(DeepSearchRun run) {
        int position = 1;
        for (DeepSearchRun other : runs.values()) {
            if (other != run && other.getStatus() == RunStatus.SCHEDULED
                    && other.getCreatedTime().isBefore(run.getCreatedTime())) {
                position++;
            }
        }
        return position;
    }

    /**
     * Draws a random eight-digit id in [10000000, 100000000) and retries up to 100 times on a
     * clash with a stored run.
     */
    private String newDeepId() {
        for (int i = 0; i < 100; i++) {
            String id = Long.toString(ThreadLocalRandom.current().nextLong(10_000_000L, 100_000_000L));
            if (!runs.containsKey(id)) {
                return id;
            }
        }
        throw new IllegalStateException("Unable to allocate a deep search id");
    }

    /**
     * Runs two passes: the first drops runs finished longer ago than retentionSec; the second,
     * only when the map is still over maxRuns, drops the oldest finished runs.
     */
    private void evict() {
        try {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, DeepSearchRun> entry : runs.entrySet()) {
                DeepSearchRun run = entry.getValue();
                // A finishedMs of 0 marks a run with no finish time yet; such runs are never
                // evicted by age.
                if (run.isFinished() && run.getFinishedMs() > 0
                        && now - run.getFinishedMs() > retentionSec * 1000) {
                    // The two-argument remove deletes the entry only while it still maps to this
                    // run.
                    runs.remove(entry.getKey(), run);
                    LOGGER.debug("[{}] Evicted deep search run: deepId={}", run.getRequestId(),
                            run.getDeepId());
                }
            }
            // Only finished runs are removed, so waiting and running runs can keep the map above
            // the cap. For example, with a cap of 200, 205 runs and 3 finished ones, all 3 go and
            // 202 remain.
            if (runs.size() > maxRuns) {
                List<DeepSearchRun> finished = new ArrayList<>();
                for (DeepSearchRun run : runs.values()) {
                    if (run.isFinished()) {
                        finished.add(run);
                    }
                }
                finished.sort(Comparator.comparingLong(DeepSearchRun::getFinishedMs));
                int excess = runs.size() - maxRuns;
                for (DeepSearchRun run : finished) {
                    if (excess-- <= 0) {
                        break;
                    }
                    runs.remove(run.getDeepId(), run);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Deep search eviction failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Drives one run on a worker thread through clarify, plan, the search rounds, the final
     * answers, select, write and verify. Every path ends in finish with one of CANCELLED, FAILED,
     * PARTIAL or COMPLETED.
     */
    private void execute(DeepSearchRun run) {
        // From here on cancel cannot pull the task from the queue, so it only sets the flag.
        queuedTasks.remove(run.getDeepId());
        // A run that is already finished is not started.
        if (run.isFinished()) {
            return;
        }
        run.setStartedMs(System.currentTimeMillis());
        run.setStartedTime(LocalDateTime.now());
        run.setStatus(RunStatus.RUNNING);
        LOGGER.info("[{}] Deep search running: deepId={} query='{}'", run.getRequestId(),
                run.getDeepId(), question(run));
        try {
            // For each step, the last notes block sent for answering, so a step is asked again
            // only after its notes change.
            Map<DeepSubQuestion, String> answerAsked = new HashMap<>();
            // Kept rewrites per step; they limit retries in answer and decide in canStillFind
            // whether a waiting step may hope for more.
            Map<DeepSubQuestion, Integer> rewrites = new HashMap<>();
            // Rewrites refused for a step, so they are offered to the model as already tried.
            Map<DeepSubQuestion, List<String>> rejected = new HashMap<>();
            clarify(run);
            // Non-null only for a one-step plan whose text plan swapped for the user's query;
            // single then points to that step for the first round.
            String plannerPhrasing = plan(run);
            DeepSubQuestion single = plannerPhrasing != null
                    ? run.getPlanSnapshot().get(0) : null;
            // Rounds continue while budget, round count and open work all allow; reflect may add
            // steps or close them between rounds.
            while (!run.isStopping() && run.getRound() < maxRounds && hasOpenSubQuestions(run)) {
                run.setRound(run.getRound() + 1);
                List<DeepSubQuestion> plan = run.getPlanSnapshot();
                // Note counts per unit at the start of the round, compared in canStillFind to see
                // whether an earlier step gained notes during this round.
                Map<DeepSubQuestion, Integer> notesAtRoundStart = new HashMap<>();
                for (DeepSubQuestion step : plan) {
                    for (DeepSubQuestion unit : units(step)) {
                        notesAtRoundStart.put(unit, unit.getNotes());
                    }
                }
                // One-based position, matching the [n] references and the labels.
                int number = 0;
                for (DeepSubQuestion sub : plan) {
                    number++;
                    if (run.isStopping()) {
                        break;
                    }
                    // A step is investigated only once resolve has filled in its references; a
                    // false return means it waits, or was just exhausted.
                    if (sub.getStatus() != SubQuestionStatus.OPEN
                            || !resolve(run, sub, number, plan, answerAsked, rewrites, rejected, notesAtRoundStart)) {
                        continue;
                    }
                    for (DeepSubQuestion unit : units(sub)) {
                        if (run.isStopping()) {
                            break;
                        }
                        if (unit.getStatus() == SubQuestionStatus.OPEN) {
                            investigate(run, unit, label(number, unit), plan.size());
                        }
                        // The user's own query found nothing: fall back to the planner's wording.
                        if (unit == single && unit.getNotes() == 0 && !run.isStopping()) {
                            // The user's wording goes into the attempts, so notes taken under it
                            // still count for this step and stepKey keeps it as the original
                            // wording.
                            List<String> tried = new ArrayList<>(unit.getAttempts());
                            tried.add(unit.getText());
                            unit.setAttempts(tried);
                            unit.setText(plannerPhrasing);
                            unit.setStatus(SubQuestionStatus.OPEN);
                            LOGGER.debug("[{}] User query found nothing, trying the planner's: {}",
                                    run.getRequestId(), plannerPhrasing);
                            investigate(run, unit, label(number, unit), plan.size());
                        }
                    }
                }
                // The fallback to the planner's phrasing applies only in the first round.
                single = null;
                reflect(run, rewrites, notesAtRoundStart);
            }
            // Taken before the final steps, which can themselves run past the budget and extend it
            // below.
            boolean outOfTime = run.isStopping();
            if (run.isCancelRequested()) {
                finish(run, RunStatus.CANCELLED);
                return;
            }
            // Order matters: final answers for unreferenced steps add the disagreements that
            // select weighs, and select rejects branches before write builds the report from the
            // notes that remain.
            askFinalAnswers(run, answerAsked);
            if (run.isCancelRequested()) {
                finish(run, RunStatus.CANCELLED);
                return;
            }
            select(run);
            outOfTime = outOfTime || run.isStopping();
            if (run.isCancelRequested()) {
                finish(run, RunStatus.CANCELLED);
                return;
            }
            write(run);
            verify(run);
            // COMPLETED needs time left, no open unit, every referenced step answered and every
            // live disagreement settled. For example, one referenced step left without an answer
            // gives PARTIAL, with that step named in the message.
            finish(run, !outOfTime && !hasOpenSubQuestions(run)
                    && unansweredStep(run) == null && undecided(run) == null
                    ? RunStatus.COMPLETED : RunStatus.PARTIAL, outOfTime);
        } catch (DeepCancelled e) {
            finish(run, RunStatus.CANCELLED);
        } catch (Exception e) {
            LOGGER.error("[{}] Deep search failed: deepId={} {}", run.getRequestId(), run.getDeepId(),
                    e.getMessage(), e);
            run.setMessage("Deep search failed: " + e.getMessage());
            finish(run, RunStatus.FAILED);
        }
    }

    /**
     * Used by the cancel paths, where the out-of-time flag only matters for PARTIAL.
     */
    private void finish(DeepSearchRun run, RunStatus status) {
        finish(run, status, run.isStopping());
    }

    /**
     * For PARTIAL the message follows a set order: running out of time, or having no named cause,
     * gives the budget message; then the first unanswered step; then the first undecided
     * disagreement. FAILED keeps the message execute set.
     */
    private void finish(DeepSearchRun run, RunStatus status, boolean outOfTime) {
        if (status == RunStatus.CANCELLED) {
            run.setMessage("Deep search " + run.getDeepId() + " was cancelled");
        } else if (status == RunStatus.PARTIAL) {
            String unanswered = unansweredStep(run);
            DeepDisagreement undecided = undecided(run);
            if (outOfTime || (unanswered == null && undecided == null)) {
                run.setMessage("Deep search " + run.getDeepId()
                        + " ran out of budget, reporting on what was found");
            } else if (unanswered != null) {
                run.setMessage("Deep search " + run.getDeepId() + " is complete, but sub-question "
                        + unanswered + " could not be answered");
            } else {
                run.setMessage("Deep search " + run.getDeepId() + " is complete, but sub-question "
                        + undecided.getLabel() + " (" + undecided.getQuestion()
                        + ") could not be settled: sources disagree ("
                        + String.join(", ", undecided.getCandidates())
                        + ") and none could be confirmed");
            }
        } else if (status == RunStatus.COMPLETED) {
            run.setMessage("Deep search " + run.getDeepId() + " is complete");
        }
        // Stage, times and status are set after the message, so a poll that sees the final status
        // also gets the final message.
        run.setStage(RunStage.DONE);
        run.setFinishedMs(System.currentTimeMillis());
        run.setCompletedTime(LocalDateTime.now());
        run.setStatus(status);
        LOGGER.info("[{}] Deep search {}: deepId={} rounds={} documents={} notes={} took={}ms",
                run.getRequestId(), status, run.getDeepId(), run.getRound(),
                run.getDocumentsRead(), run.getNotes(), run.getElapsedMs());
    }

    private boolean hasOpenSubQuestions(DeepSearchRun run) {
        // A branched step is open while one of its branches is.
        for (DeepSubQuestion sub : run.getPlanSnapshot()) {
            // A step counts through its branches when it has any, so a branched step stays open
            // while any of its branches is open.
            for (DeepSubQuestion unit : units(sub)) {
                if (unit.getStatus() == SubQuestionStatus.OPEN) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefers the search query and falls back to the plain query; the result is trimmed and never
     * null.
     */
    private String question(DeepSearchRun run) {
        SearchRequest request = run.getRequest();
        if (request == null) {
            return "";
        }
        String searchQuery = request.getSearchQuery();
        if (searchQuery == null || searchQuery.trim().isEmpty()) {
            searchQuery = request.getQuery();
        }
        return searchQuery != null ? searchQuery.trim() : "";
    }

    private Client client(DeepSearchRun run) {
        return run.getRequest() != null ? run.getRequest().getClient() : null;
    }

    /**
     * The scope it stores is passed to the planner and to the report.
     */
    private void clarify(DeepSearchRun run) {
        if (!clarifyEnabled) {
            return;
        }
        run.advance(RunStage.CLARIFYING, "Working out the scope of the question");
        checkCancelled(run);
        run.setScope(languageModelService.getQuestionScope(client(run), question(run)));
    }

    /**
     * Fills the plan from the model, then returns the planner's wording only for a one-step plan
     * that now searches the user's query first; otherwise it returns null.
     */
    private String plan(DeepSearchRun run) {
        run.advance(RunStage.PLANNING, "Breaking the question into sub-questions");
        checkCancelled(run);
        List<String> subQuestions = languageModelService.getSubQuestions(client(run), question(run),
                run.getScope(), maxSubQuestions);
        for (String text : subQuestions) {
            DeepSubQuestion sub = new DeepSubQuestion(text);
            // The position the step will take is its number; references to itself or to later
            // steps are removed.
            dropInvalidReferences(run, sub, run.getPlanSnapshot().size() + 1);
            run.addSubQuestion(sub);
        }
        run.advance(RunStage.PLANNING, "Planned " + subQuestions.size() + " sub-questions");
        List<DeepSubQuestion> subs = run.getPlanSnapshot();
        if (subs.size() != 1) {
            return null;
        }
        // A one step plan searches the user's query first and keeps the planner's wording as a fallback.
        DeepSubQuestion sub = subs.get(0);
        // The swap is skipped for a dependent step, an empty query, or a planner wording that
        // matches the query anyway.
        String userQuery = question(run);
        if (!sub.getDependsOn().isEmpty() || userQuery.isEmpty() || matches(sub.getText(), userQuery)) {
            return null;
        }
        String plannerPhrasing = sub.getText();
        // Text and template both change, so the step has no placeholders and dependsOn stays
        // empty, which keeps isPending false.
        sub.setText(userQuery);
        sub.setTemplate(userQuery);
        LOGGER.debug("[{}] One step plan, searching the user's query first: '{}', then: '{}'",
                run.getRequestId(), userQuery, plannerPhrasing);
        return plannerPhrasing;
    }

    // One combination of earlier answers that a dependent sub-question can be filled with.
    private static class DeepPath {

        /**
         * Step number to the answer that fills its [n] placeholder.
         */
        private final Map<Integer, String> bindings = new LinkedHashMap<>();

        /**
         * Disagreement group, such as 2#1, to the candidate this path follows; select rejects the
         * branches whose choice lost.
         */
        private final Map<String, String> choices = new LinkedHashMap<>();

        /**
         * Set when the path comes from a branch, so the dependent step must branch even when only
         * one text results.
         */
        private boolean branched;

        private DeepPath() {
        }

        /**
         * Copies a branch's bindings and choices, so a step built on branch 2a also carries the
         * earlier answers that 2a was filled from.
         */
        private DeepPath(DeepSubQuestion unit) {
            if (unit instanceof DeepBranch) {
                bindings.putAll(((DeepBranch) unit).getBindings());
                choices.putAll(((DeepBranch) unit).getChoices());
                branched = true;
            }
        }

        // Returns null when the two paths bind or choose conflicting values.
        private DeepPath merge(DeepPath other) {
            // For example, {1: Paris} merged with {2: Lyon} gives both bindings, but {1: Paris}
            // merged with {1: Rome} returns null.
            DeepPath merged = new DeepPath();
            merged.bindings.putAll(bindings);
            merged.choices.putAll(choices);
            merged.branched = branched || other.branched;
            for (Map.Entry<Integer, String> entry : other.bindings.entrySet()) {
                String existing = merged.bindings.putIfAbsent(entry.getKey(), entry.getValue());
                if (existing != null && !existing.equals(entry.getValue())) {
                    return null;
                }
            }
            for (Map.Entry<String, String> entry : other.choices.entrySet()) {
                String existing = merged.choices.putIfAbsent(entry.getKey(), entry.getValue());
                if (existing != null && !existing.equals(entry.getValue())) {
                    return null;
                }
            }
            return merged;
        }
    }

    /**
     * Gives one path per answer, binding the answer to the step number. Only answers in a group of
     * more than one also record a choice under the group label. For example, answers [[A], [B, C]]
     * for step 2 give {2: A}, {2: B, 2#2: B} and {2: C, 2#2: C}. A step without answer groups
     * yields its single answer string.
     */
    private List<DeepPath> outcomes(DeepSubQuestion unit, String label, int number) {
        List<List<String>> groups = unit.getAnswers();
        if (groups.isEmpty()) {
            groups = Collections.singletonList(Collections.singletonList(unit.getAnswer()));
        }
        List<DeepPath> outcomes = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            List<String> same = groups.get(g);
            for (String answer : same) {
                DeepPath path = new DeepPath(unit);
                path.bindings.put(number, answer);
                if (same.size() > 1) {
                    path.choices.put(group(label, g), answer);
                }
                outcomes.add(path);
            }
        }
        return outcomes;
    }

    /**
     * Cross product that keeps only consistent merges; 2 paths and 3 outcomes give at most 6 new
     * paths.
     */
    private List<DeepPath> combine(List<DeepPath> paths, List<DeepPath> outcomes) {
        List<DeepPath> next = new ArrayList<>();
        for (DeepPath path : paths) {
            for (DeepPath outcome : outcomes) {
                DeepPath merged = path.merge(outcome);
                if (merged != null) {
                    next.add(merged);
                }
            }
        }
        return next;
    }

    /**
     * Returns true when the step can be searched now: it has no open placeholders, or they were
     * just filled, or branches were made. It returns false when the step must wait for earlier
     * steps or was just exhausted. References are handled in order, and each narrows the set of
     * paths.
     */
    private boolean resolve(DeepSearchRun run, DeepSubQuestion sub, int number,
            List<DeepSubQuestion> plan, Map<DeepSubQuestion, String> answerAsked,
            Map<DeepSubQuestion, Integer> rewrites, Map<DeepSubQuestion, List<String>> rejected,
            Map<DeepSubQuestion, Integer> notesAtRoundStart) {
        if (!isPending(sub)) {
            return true;
        }
        List<DeepPath> paths = new ArrayList<>();
        paths.add(new DeepPath());
        for (Integer ref : sub.getDependsOn()) {
            // dropInvalidReferences keeps only references to earlier steps, so ref - 1 is a valid
            // index.
            DeepSubQuestion earlier = plan.get(ref - 1);
            List<DeepPath> refOutcomes = new ArrayList<>();
            List<DeepSubQuestion> pending = new ArrayList<>();
            // A resolved earlier step is answered on demand through each of its units that is not
            // rejected; one that is still pending and open makes this step wait.
            if (!isPending(earlier)) {
                for (DeepSubQuestion unit : units(earlier)) {
                    if (unit.getStatus() == SubQuestionStatus.REJECTED) {
                        continue;
                    }
                    String label = label(ref, unit);
                    // Asking for an answer costs model calls and perhaps rewrites and searches, so
                    // it happens only when a dependent step needs one.
                    if (unit.getAnswer() == null) {
                        answer(run, unit, label, plan, answerAsked, rewrites,
                                rejected.computeIfAbsent(unit, u -> new ArrayList<>()));
                    }
                    if (unit.getAnswer() != null) {
                        refOutcomes.addAll(outcomes(unit, label, ref));
                    } else if (unit.getStatus() == SubQuestionStatus.OPEN) {
                        pending.add(unit);
                    }
                }
            } else if (earlier.getStatus() == SubQuestionStatus.OPEN) {
                pending.add(earlier);
            }
            // Without any usable answer the step waits; it is exhausted only when nothing it
            // depends on can still be answered.
            if (refOutcomes.isEmpty()) {
                if (pending.isEmpty()) {
                    sub.setStatus(SubQuestionStatus.EXHAUSTED);
                    LOGGER.debug("[{}] Sub-question {} not answered, dropping: {}", run.getRequestId(),
                            ref, sub.getTemplate());
                }
                return false;
            }
            // Some branches answered and others still open: wait while rounds remain and an open
            // one may still gain a rewrite or has gained notes this round; otherwise drop the open
            // ones and go on with the answered paths.
            if (!pending.isEmpty()) {
                if (run.getRound() < maxRounds && canStillFind(pending, rewrites, notesAtRoundStart)) {
                    return false;
                }
                for (DeepSubQuestion unit : pending) {
                    unit.setStatus(SubQuestionStatus.EXHAUSTED);
                    LOGGER.debug("[{}] Branch not answered, its path is dropped: {}", run.getRequestId(),
                            stepKey(unit));
                }
            }
            paths = combine(paths, refOutcomes);
        }
        return branch(run, sub, number, paths);
    }

    /**
     * Fills the template once per path and removes duplicate texts, keeping the first path's
     * bindings. A single plain text resolves the step in place; several texts, a choice, or a
     * branched source become lettered branches.
     */
    private boolean branch(DeepSearchRun run, DeepSubQuestion sub, int number,
            List<DeepPath> paths) {
        Map<String, DeepPath> texts = new LinkedHashMap<>();
        for (DeepPath path : paths) {
            String text = sub.getTemplate();
            for (Integer ref : sub.getDependsOn()) {
                // Every path has a binding for each reference, because resolve combined one
                // outcome per reference into each path.
                text = text.replace("[" + ref + "]", path.bindings.get(ref));
            }
            texts.putIfAbsent(text, path);
        }
        // No path survives when every combination of earlier answers conflicted in merge.
        if (texts.isEmpty()) {
            sub.setStatus(SubQuestionStatus.EXHAUSTED);
            LOGGER.debug("[{}] Sub-question {} has no earlier answers that fit together, "
                            + "dropping: {}", run.getRequestId(), number, sub.getTemplate());
            return false;
        }
        Map.Entry<String, DeepPath> first = texts.entrySet().iterator().next();
        // Here bindings are stored without branches, and the changed text makes isPending false.
        if (texts.size() == 1 && first.getValue().choices.isEmpty() && !first.getValue().branched) {
            sub.setText(first.getKey());
            sub.setBindings(new LinkedHashMap<>(first.getValue().bindings));
            LOGGER.debug("[{}] Sub-question resolved: {}", run.getRequestId(), first.getKey());
            return true;
        }
        List<DeepBranch> branches = new ArrayList<>();
        for (Map.Entry<String, DeepPath> entry : texts.entrySet()) {
            // Branches past maxBranches (at least 1 is kept) are logged and dropped, so their
            // paths are never searched.
            if (branches.size() >= Math.max(1, maxBranches)) {
                LOGGER.debug("[{}] Sub-question {} has more than {} branches, dropped: {}",
                        run.getRequestId(), number, maxBranches, entry.getKey());
                continue;
            }
            // The step number followed by a letter, so step 3 gets 3a, 3b, 3c and so on in path
            // order.
            String label = number + String.valueOf((char) ('a' + branches.size()));
            branches.add(new DeepBranch(label, entry.getKey(), entry.getValue().bindings,
                    entry.getValue().choices));
            LOGGER.debug("[{}] Sub-question branch {}: {}", run.getRequestId(), label, entry.getKey());
        }
        sub.setBranches(branches);
        return true;
    }

    /**
     * A pending unit can still help if it has a rewrite left or has gained notes since the round
     * began.
     */
    private boolean canStillFind(List<DeepSubQuestion> pending,
            Map<DeepSubQuestion, Integer> rewrites, Map<DeepSubQuestion, Integer> notesAtRoundStart) {
        for (DeepSubQuestion unit : pending) {
            if (rewrites.getOrDefault(unit, 0) < maxStepRetries
                    || unit.getNotes() > notesAtRoundStart.getOrDefault(unit, 0)) {
                return true;
            }
        }
        return false;
    }

    private List<DeepSubQuestion> units(DeepSubQuestion sub) {
        List<DeepBranch> branches = sub.getBranches();
        // Returns a copy of the branches, so callers can walk them while the step changes.
        return branches.isEmpty() ? Collections.singletonList(sub) : new ArrayList<>(branches);
    }

    private String label(int number, DeepSubQuestion unit) {
        return unit instanceof DeepBranch ? ((DeepBranch) unit).getLabel() : String.valueOf(number);
    }

    /**
     * For example, the second group of step 2b is labelled 2b#2.
     */
    private String group(String label, int index) {
        return label + "#" + (index + 1);
    }

    /**
     * Asks for an answer from the step's notes. While none comes, it rewrites the step with the
     * model and searches each new wording. A rewrite that repeats a tried wording, copies another
     * step, or finds nothing new is not kept. The loop stops at maxStepRetries kept rewrites or at
     * twice that many tries.
     */
    private void answer(DeepSearchRun run, DeepSubQuestion step, String label,
            List<DeepSubQuestion> plan, Map<DeepSubQuestion, String> answerAsked,
            Map<DeepSubQuestion, Integer> rewrites, List<String> rejectedRewrites) {
        askAnswer(run, step, label, answerAsked);
        int tries = 0;
        while (step.getAnswer() == null && !run.isStopping()
                && rewrites.getOrDefault(step, 0) < maxStepRetries && tries++ < maxStepRetries * 2) {
            List<String> tried = new ArrayList<>(step.getAttempts());
            tried.add(step.getText());
            tried.addAll(rejectedRewrites);
            run.advance(RunStage.SEARCHING, "Rewriting sub-question " + label);
            // The first rewrite stays within the found notes; later ones may draw on model
            // knowledge when stepKnowledge is set.
            boolean withKnowledge = stepKnowledge && rewrites.getOrDefault(step, 0) > 0;
            List<String> names = boundNames(step);
            checkCancelled(run);
            // Earlier answers bound into the step are put in front when the rewrite leaves them
            // out, so the rewrite stays about the same thing.
            String rewrite = withNames(languageModelService.rewriteSubQuestion(client(run), question(run),
                    step.getText(), tried, findingsBlock(run), withKnowledge, names), names);
            // The model has nothing new to offer, so further tries would only repeat.
            if (rewrite == null || rewrite.isEmpty() || containsIgnoreCase(tried, rewrite)) {
                LOGGER.debug("[{}] No new wording for sub-question {}", run.getRequestId(), label);
                break;
            }
            // A rewrite that duplicates another step would steal its search; it is remembered as
            // tried, and no retry is counted.
            if (isOtherSubQuestion(plan, step, rewrite)) {
                rejectedRewrites.add(rewrite);
                LOGGER.debug("[{}] Rewrite of sub-question {} is another sub-question, rejected: {}",
                        run.getRequestId(), label, rewrite);
                continue;
            }
            // The rewrite is counted and the old wording goes into the attempts before the search.
            // This keeps stepKey on the original wording and lets stepNotes match earlier notes.
            rewrites.merge(step, 1, Integer::sum);
            String oldText = step.getText();
            List<String> oldAttempts = step.getAttempts();
            List<String> attempts = new ArrayList<>(oldAttempts);
            attempts.add(oldText);
            step.setAttempts(attempts);
            step.setText(rewrite);
            LOGGER.debug("[{}] Sub-question {} rewritten: {}", run.getRequestId(), label, rewrite);
            // A rewrite whose variants had all been tried searched nothing, so its text, attempts
            // and count are undone and it is remembered as rejected.
            if (investigate(run, step, label, plan.size()) == 0) {
                step.setText(oldText);
                step.setAttempts(oldAttempts);
                rejectedRewrites.add(rewrite);
                rewrites.merge(step, -1, Integer::sum);
                LOGGER.debug("[{}] Rewrite of sub-question {} searched nothing, reverted",
                        run.getRequestId(), label);
                continue;
            }
            askAnswer(run, step, label, answerAsked);
        }
        // Once a step has an answer it stops being open, so later rounds do not search it again.
        if (step.getAnswer() != null) {
            step.setStatus(SubQuestionStatus.COVERED);
        }
    }

    /**
     * Checks every other step and branch, comparing the candidate with each one's template, text
     * and attempts by word overlap.
     */
    private boolean isOtherSubQuestion(List<DeepSubQuestion> plan, DeepSubQuestion step, String candidate) {
        for (DeepSubQuestion other : plan) {
            if (other != step && isQuestionOf(other, candidate)) {
                return true;
            }
            for (DeepBranch branch : other.getBranches()) {
                if (branch != step && isQuestionOf(branch, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isQuestionOf(DeepSubQuestion candidate, String text) {
        if (matches(candidate.getTemplate(), text) || matches(candidate.getText(), text)) {
            return true;
        }
        for (String attempt : candidate.getAttempts()) {
            if (matches(attempt, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the step's notes to the model and stores the answer groups. Groups with several values
     * are first merged where they name one thing, then split where they truly differ. Each
     * remaining dispute is recorded, and candidates without support get a confirming search.
     */
    private void askAnswer(DeepSearchRun run, DeepSubQuestion step, String label,
            Map<DeepSubQuestion, String> answerAsked) {
        // A step without notes has nothing to answer from.
        if (step.getNotes() == 0) {
            return;
        }
        String notes = subQuestionNotes(run, step);
        // Ask again only when the notes have changed since the last time.
        if (notes.equals(answerAsked.get(step))) {
            return;
        }
        // Recorded before the call, so an unchanged block is not sent again even if this call
        // returns no answers.
        answerAsked.put(step, notes);
        run.advance(RunStage.NOTING, "Answering sub-question " + label);
        checkCancelled(run);
        List<List<String>> answers = languageModelService.getStepAnswers(client(run), stepKey(step),
                notes);
        if (answers == null || answers.isEmpty()) {
            return;
        }
        List<List<String>> split = new ArrayList<>();
        for (List<String> same : answers) {
            // Merging first keeps spellings of one name from being treated as a dispute.
            if (same.size() > 1 && !run.isStopping()) {
                same = mergeSameNames(run, step, label, same);
            }
            if (same.size() > 1 && !run.isStopping()) {
                split.addAll(splitDisagreement(run, step, label, same));
            } else {
                split.add(same);
            }
        }
        answers = split;
        step.setAnswers(answers);
        step.setAnswer(answerText(answers));
        // Groups that still hold two or more values after splitting become disagreements labelled
        // by group, such as 2#1.
        for (int g = 0; g < answers.size(); g++) {
            List<String> same = answers.get(g);
            if (same.size() >= 2) {
                run.addDisagreement(new DeepDisagreement(group(label, g), label, stepKey(step), same));
                LOGGER.debug("[{}] Sources disagree on sub-question {}: {}", run.getRequestId(), label, same);
                for (int i = 0; i < same.size() && i < maxBranches && !run.isStopping(); i++) {
                    // A candidate gets a confirming search when resolving is off, or when no step
                    // note states it, so select has sources to weigh; at most maxBranches
                    // candidates are searched.
                    if (!resolveEnabled || supportingNotes(run, step, same.get(i)).isEmpty()) {
                        confirm(run, step, label, same.get(i));
                    }
                }
            }
        }
    }

    /**
     * Prepositions, month names and date nouns that sameWithoutDates ignores, so answers differing
     * only in a date fall into one group.
     */
    private static final Set<String> DATE_WORDS = Set.of(
            "in", "on", "at", "of", "the", "by", "from", "since", "until", "to", "around", "about",
            "circa", "year", "date",
            "january", "february", "march", "april", "may", "june", "july", "august", "september",
            "october", "november", "december",
            "jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "sept", "oct", "nov", "dec");

    /**
     * Answers that match once dates are ignored are disputes without asking the model. The
     * remaining single answers go to checkDisagreement, which keeps single values as answers and
     * groups of several as disputes; if the check fails, they all count as one dispute. The result
     * lists answers first, then disputes. For example, [born 1990, born in 1991, Paris] gives
     * [[Paris], [born 1990, born in 1991]].
     */
    private List<List<String>> splitDisagreement(DeepSearchRun run, DeepSubQuestion step, String label,
            List<String> answers) {
        List<List<String>> split = new ArrayList<>();
        List<List<String>> disputed = new ArrayList<>();
        List<String> compared = new ArrayList<>();
        for (List<String> group : sameWithoutDates(answers)) {
            if (group.size() > 1) {
                disputed.add(group);
            } else {
                compared.addAll(group);
            }
        }
        // A lone answer cannot disagree with anything, so no model call is made.
        if (compared.size() == 1) {
            split.add(compared);
        } else if (compared.size() > 1) {
            run.advance(RunStage.NOTING, "Checking whether the answers to sub-question " + label
                    + " disagree");
            checkCancelled(run);
            List<List<String>> checked = languageModelService.checkDisagreement(client(run),
                    stepKey(step), compared, checkNotes(run, step, compared));
            if (checked != null && !checked.isEmpty()) {
                List<List<String>> disagree = new ArrayList<>();
                for (List<String> same : checked) {
                    if (same.size() > 1) {
                        disagree.add(same);
                    } else {
                        split.add(same);
                    }
                }
                // Disputes found by the model go before the date disputes.
                disputed.addAll(0, disagree);
            } else {
                disputed.add(0, compared);
            }
        }
        LOGGER.debug("[{}] Answers to sub-question {} checked: {} -> answers {}, disagreements {}",
                run.getRequestId(), label, answers, split, disputed);
        split.addAll(disputed);
        return split;
    }

    // Groups answers whose words are the same once numbers and date words are left out.
    static List<List<String>> sameWithoutDates(List<String> answers) {
        // The key is the sorted set of the remaining words. An answer left with no words gets its
        // own key, #0, #1 and so on, so March 3, 2020 and 2021 stay apart.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        int noKey = 0;
        for (String answer : answers) {
            Set<String> stem = new TreeSet<>();
            for (String word : answer.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty() && !word.matches(".*\\d.*") && !DATE_WORDS.contains(word)) {
                    stem.add(word);
                }
            }
            String key = stem.isEmpty() ? "#" + noKey++ : String.join(" ", stem);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(answer);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Length limit of the notes block sent to the disagreement check.
     */
    private static final int CHECK_NOTES_CHARS = 3000;

    /**
     * Supporting notes per value put first in the check block.
     */
    private static final int CHECK_NOTES_PER_VALUE = 2;

    /**
     * Puts up to two supporting notes per answer first, then the other notes of the step, without
     * duplicates. Lines are added while the block stays within 3000 characters. If the first line
     * is too long, it is cut to 3000 and ends the block.
     */
    private String checkNotes(DeepSearchRun run, DeepSubQuestion step, List<String> answers) {
        Set<DeepNote> kept = new LinkedHashSet<>();
        for (String answer : answers) {
            List<DeepNote> supporting = supportingNotes(run, step, answer);
            for (int i = 0; i < supporting.size() && i < CHECK_NOTES_PER_VALUE; i++) {
                kept.add(supporting.get(i));
            }
        }
        kept.addAll(stepNotes(run, step));
        StringBuilder block = new StringBuilder();
        for (DeepNote note : kept) {
            if (note.getText() == null || note.getText().isEmpty()) {
                continue;
            }
            String line = "[" + note.getMarker() + "] " + note.getText() + "\n";
            if (block.length() + line.length() <= CHECK_NOTES_CHARS) {
                block.append(line);
            } else {
                if (block.length() == 0) {
                    block.append(line, 0, CHECK_NOTES_CHARS);
                }
                break;
            }
        }
        return block.toString();
    }

    /**
     * Picks up to resolveDocuments documents per answer from their supporting notes, then as many
     * other cached sources that mention two or more of the names. It fetches the chunks closest to
     * the step for them and asks the model which answers name the same thing.
     */
    private List<String> mergeSameNames(DeepSearchRun run, DeepSubQuestion step, String label,
            List<String> answers) {
        run.advance(RunStage.NOTING, "Checking whether the answers to sub-question " + label
                + " name one thing");
        Map<String, List<DeepNote>> matching = new LinkedHashMap<>();
        for (String answer : answers) {
            matching.put(answer, supportingNotes(run, step, answer));
        }
        Set<String> picked = new LinkedHashSet<>();
        for (List<DeepNote> supporting : matching.values()) {
            int taken = 0;
            for (int i = 0; i < supporting.size() && taken < resolveDocuments; i++) {
                String document = supporting.get(i).getDocumentId();
                if (document != null && picked.add(document)) {
                    taken++;
                }
            }
        }
        // Also read sources that mention more than one of the names.
        int extra = 0;
        // Sources with several of the names side by side are the ones likely to show whether the
        // names are one thing.
        for (String document : run.getSourceDocumentIds()) {
            if (extra >= resolveDocuments) {
                break;
            }
            if (!picked.contains(document)
                    && namesMentioned(run.getSourceTexts(document), answers) > 1) {
                picked.add(document);
                extra++;
            }
        }
        if (!picked.isEmpty()) {
            // Fetched chunks are added to the run's source texts, which namesContext then reads.
            fetchTopChunks(run, step, picked);
        }
        String block = namesContext(run, answers, matching, picked);
        checkCancelled(run);
        JSONObject json = languageModelService.getSameNames(client(run), question(run),
                stepKey(step), answers, block);
        // Answers the model does not group come back unchanged, so a missing reply keeps every
        // answer.
        List<String> names = sameNames(json, answers);
        if (names.size() < answers.size()) {
            LOGGER.debug("[{}] Answers to sub-question {} name one thing: {} -> {}", run.getRequestId(),
                    label, answers, names);
        }
        return names;
    }

    /**
     * Uses only groups with verdict same and at least two matched answers. An answer already
     * placed in an earlier group is not placed again. Each group maps to its main name if that
     * matches an answer, or else to its first answer. For example, [NYC, New York City, Boston]
     * with a same group of nyc and New York City, main New York City, gives [New York City,
     * Boston].
     */
    private List<String> sameNames(JSONObject json, List<String> answers) {
        JSONArray groups = json != null ? json.optJSONArray("groups") : null;
        // Without a groups array, the answers come back unchanged.
        if (groups == null) {
            return answers;
        }
        Map<String, String> canonical = new HashMap<>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && "same".equalsIgnoreCase(group.optString("verdict", "").trim())) {
                JSONArray array = group.optJSONArray("names");
                List<String> same = new ArrayList<>();
                for (int j = 0; array != null && j < array.length(); j++) {
                    String answer = findName(answers, array.optString(j, ""));
                    if (answer != null && !canonical.containsKey(answer) && !same.contains(answer)) {
                        same.add(answer);
                    }
                }
                if (same.size() >= 2) {
                    String main = findName(same, group.optString("main", ""));
                    String canonicalName = main != null ? main : same.get(0);
                    for (String answer : same) {
                        canonical.put(answer, canonicalName);
                    }
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (String answer : answers) {
            String name = canonical.getOrDefault(answer, answer);
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    private String findName(List<String> answers, String name) {
        // The match ignores case and extra spaces; with no match, null is returned and the name is
        // skipped.
        String wanted = StringUtil.cleanSpaces(name).toLowerCase();
        for (String answer : answers) {
            if (StringUtil.cleanSpaces(answer).toLowerCase().equals(wanted)) {
                return answer;
            }
        }
        return null;
    }

    private int namesMentioned(List<String> texts, List<String> names) {
        // Matching uses plain substrings, so Paris is also found inside Parisian.
        String text = String.join("\n", texts).toLowerCase();
        int mentioned = 0;
        for (String name : names) {
            String test = name.toLowerCase().trim();
            if (!test.isEmpty() && text.contains(test)) {
                mentioned++;
            }
        }
        return mentioned;
    }

    /**
     * Lists each answer with its supporting notes, then for each picked document up to
     * resolveChunks of its cached chunks. Each document is labelled with a note marker from it
     * when one exists, and with its raw id otherwise.
     */
    private String namesContext(DeepSearchRun run, List<String> answers,
            Map<String, List<DeepNote>> matching, Collection<String> picked) {
        Map<String, DeepNote> byDocument = new HashMap<>();
        StringBuilder block = new StringBuilder("Notes:\n");
        for (Map.Entry<String, List<DeepNote>> entry : matching.entrySet()) {
            block.append("- ").append(entry.getKey()).append("\n");
            for (DeepNote note : entry.getValue()) {
                block.append("  [").append(note.getMarker()).append("] ").append(note.getText())
                        .append("\n");
                byDocument.putIfAbsent(note.getDocumentId(), note);
            }
        }
        // Documents picked only for mentioning several names may have no supporting note, so any
        // note of the run can supply their marker and address.
        for (DeepNote note : run.getNoteList()) {
            if (note.getDocumentId() != null) {
                byDocument.putIfAbsent(note.getDocumentId(), note);
            }
        }
        block.append("\nSources:\n");
        for (String documentId : picked) {
            List<String> cached = run.getSourceTexts(documentId);
            if (cached.isEmpty()) {
                continue;
            }
            // The first chunk, then chunks naming a candidate, then the rest.
            List<String> picks = new ArrayList<>();
            // The first chunk always goes in; a document with no cached text is skipped above.
            picks.add(cached.get(0));
            for (String chunk : cached) {
                if (picks.size() < resolveChunks && !picks.contains(chunk)
                        && namesMentioned(Collections.singletonList(chunk), answers) > 0) {
                    picks.add(chunk);
                }
            }
            for (String chunk : cached) {
                if (picks.size() < resolveChunks && !picks.contains(chunk)) {
                    picks.add(chunk);
                }
            }
            DeepNote note = byDocument.get(documentId);
            block.append("[").append(note != null ? note.getMarker() : documentId).append("]");
            if (note != null && note.getUri() != null && !note.getUri().isEmpty()) {
                block.append(" ").append(note.getUri());
            }
            block.append("\n").append(
                    StringUtil.cleanSpacesKeepLines(String.join("\n\n", picks))).append("\n\n");
        }
        return block.toString().trim();
    }

    /**
     * Keeps the first appearance of each document id, in note order.
     */
    private List<String> documentIds(List<DeepNote> notes) {
        List<String> documents = new ArrayList<>();
        for (DeepNote note : notes) {
            if (note.getDocumentId() != null && !documents.contains(note.getDocumentId())) {
                documents.add(note.getDocumentId());
            }
        }
        return documents;
    }

    /**
     * Values in a group are joined by or, and groups by semicolons: [[A, B], [C]] gives A or B; C.
     */
    private String answerText(List<List<String>> answers) {
        List<String> parts = new ArrayList<>();
        for (List<String> same : answers) {
            parts.add(String.join(" or ", same));
        }
        return String.join("; ", parts);
    }

    /**
     * Searches the original step wording followed by the candidate, at most once per run. It reads
     * up to the smaller of maxDocuments and resolveDocuments new sources, so the candidate gains
     * supporting notes if any exist.
     */
    private void confirm(DeepSearchRun run, DeepSubQuestion step, String label, String candidate) {
        String query = stepKey(step) + " " + candidate;
        if (!run.markQueryTried(query)) {
            return;
        }
        String what = "sub-question " + label + ", candidate " + candidate;
        run.advance(RunStage.SEARCHING, "Checking " + what);
        Map<String, SolrDocument> byId = new LinkedHashMap<>();
        Map<String, Double> fused = new HashMap<>();
        fuse(run, query, byId, fused);
        read(run, step, what, byId, fused, Math.min(maxDocuments, resolveDocuments));
    }

    // The original wording of a step, kept across rewrites.
    private String stepKey(DeepSubQuestion sub) {
        // The first attempt is the wording before the first rewrite or fallback; notes, dedupe and
        // labels use it so that they stay stable.
        List<String> attempts = sub.getAttempts();
        return attempts.isEmpty() ? sub.getText() : attempts.get(0);
    }

    private void dropInvalidReferences(DeepSearchRun run, DeepSubQuestion sub, int number) {
        // For example, step 3 with references [1, 3, 5] keeps only [1].
        if (sub.getDependsOn().removeIf(ref -> ref < 1 || ref >= number)) {
            LOGGER.warn("[{}] Sub-question {} refers to a later sub-question, references "
                    + "dropped: {}", run.getRequestId(), number, sub.getText());
        }
    }

    /**
     * True when an open pending step waits on a unit that can still be found; reflect uses this to
     * ignore a stop request that would strand that step.
     */
    private boolean hasWaitingSubQuestions(DeepSearchRun run,
            Map<DeepSubQuestion, Integer> rewrites, Map<DeepSubQuestion, Integer> notesAtRoundStart) {
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        for (DeepSubQuestion sub : plan) {
            if (sub.getStatus() == SubQuestionStatus.OPEN && isPending(sub)) {
                DeepSubQuestion blocking = blocking(plan, sub);
                if (blocking != null && canStillFind(Collections.singletonList(blocking),
                        rewrites, notesAtRoundStart)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the references depth first. A pending earlier step is followed down its own
     * references. For a resolved one, the first open unanswered unit is returned, or else its
     * first unanswered unit that is not rejected. Null means nothing blocks.
     */
    private DeepSubQuestion blocking(List<DeepSubQuestion> plan, DeepSubQuestion sub) {
        for (Integer ref : sub.getDependsOn()) {
            DeepSubQuestion earlier = plan.get(ref - 1);
            if (isPending(earlier)) {
                DeepSubQuestion down = blocking(plan, earlier);
                if (down != null) {
                    return down;
                }
                continue;
            }
            DeepSubQuestion stuck = null;
            for (DeepSubQuestion unit : units(earlier)) {
                if (unit.getAnswer() != null || unit.getStatus() == SubQuestionStatus.REJECTED) {
                    continue;
                }
                if (unit.getStatus() == SubQuestionStatus.OPEN) {
                    return unit;
                }
                if (stuck == null) {
                    stuck = unit;
                }
            }
            if (stuck != null) {
                return stuck;
            }
        }
        return null;
    }

    /**
     * An unanswered unit of a step that others reference still needs an answer, even if reflection
     * judges it covered.
     */
    private boolean needsAnswer(List<DeepSubQuestion> plan, int number, DeepSubQuestion unit) {
        return unit.getAnswer() == null && isReferenced(plan, number);
    }

    private boolean isReferenced(List<DeepSubQuestion> plan, int number) {
        for (DeepSubQuestion candidate : plan) {
            if (candidate.getDependsOn().contains(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the first referenced, resolved step with an unanswered unit that is not rejected, as
     * the label and original wording, such as 2b (the first wording of 2b).
     */
    private String unansweredStep(DeepSearchRun run) {
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        int number = 0;
        for (DeepSubQuestion step : plan) {
            number++;
            if (isPending(step) || !isReferenced(plan, number)) {
                continue;
            }
            for (DeepSubQuestion unit : units(step)) {
                if (unit.getAnswer() == null && unit.getStatus() != SubQuestionStatus.REJECTED) {
                    return label(number, unit) + " (" + stepKey(unit) + ")";
                }
            }
        }
        return null;
    }

    /**
     * The first disagreement still live: nothing selected, not dropped, and not judged correct in
     * every context.
     */
    private DeepDisagreement undecided(DeepSearchRun run) {
        for (DeepDisagreement disagreement : run.getDisagreementsSnapshot()) {
            if (disagreement.getSelected() == null && !disagreement.isDropped() && !disagreement.isAll()) {
                return disagreement;
            }
        }
        return null;
    }

    private boolean containsIgnoreCase(List<String> list, String value) {
        for (String item : list) {
            // value must not be null; both sides are trimmed before the comparison.
            if (item != null && item.trim().equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }

    // A dependent sub-question whose references are not filled in yet.
    private boolean isPending(DeepSubQuestion sub) {
        // The text still equals the template, so its [n] placeholders are unfilled, and no
        // branches replace it; resolve changes one or the other.
        return !sub.getDependsOn().isEmpty() && sub.getText() != null
                && sub.getText().equals(sub.getTemplate()) && sub.getBranches().isEmpty();
    }

    /**
     * Collects the notes taken under any wording of this step, current or earlier, so rewrites
     * keep the notes found before them.
     */
    private List<DeepNote> stepNotes(DeepSearchRun run, DeepSubQuestion step) {
        List<DeepNote> notes = new ArrayList<>();
        for (DeepNote note : run.getNoteList()) {
            for (String text : note.getSubQuestions()) {
                if (step.getText().equals(text) || step.getAttempts().contains(text)) {
                    notes.add(note);
                    break;
                }
            }
        }
        return notes;
    }

    /**
     * One line per note, shortened with StringUtil.shortText when longer than notesChars.
     */
    private String subQuestionNotes(DeepSearchRun run, DeepSubQuestion step) {
        StringBuilder sb = new StringBuilder();
        for (DeepNote note : stepNotes(run, step)) {
            sb.append("- ").append(note.getText()).append("\n");
        }
        String block = sb.toString().trim();
        if (block.length() > notesChars) {
            block = StringUtil.shortText(block, notesChars, notesChars / 2);
        }
        return block;
    }

    /**
     * Summarises the dependent and referenced steps with their state, then each live disagreement
     * with its outcome, for the report. Returns an empty string when no step depends on another
     * and no disagreement remains.
     */
    private String stepsBlock(DeepSearchRun run) {
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        List<Integer> referenced = new ArrayList<>();
        for (DeepSubQuestion sub : plan) {
            referenced.addAll(sub.getDependsOn());
        }
        List<DeepDisagreement> disagreements = run.getDisagreementsSnapshot();
        boolean disputed = false;
        for (DeepDisagreement disagreement : disagreements) {
            disputed = disputed || !disagreement.isDropped();
        }
        if (referenced.isEmpty() && !disputed) {
            return "";
        }
        StringBuilder block = new StringBuilder();
        int number = 0;
        for (DeepSubQuestion sub : plan) {
            number++;
            // Independent steps are left out, and their findings reach the report through the
            // notes alone.
            if (!sub.getDependsOn().isEmpty() || referenced.contains(number)) {
                for (DeepSubQuestion unit : units(sub)) {
                    block.append(label(number, unit)).append(". ").append(stepKey(unit));
                    if (unit instanceof DeepBranch) {
                        block.append(" (").append(bindingsText(((DeepBranch) unit).getBindings()))
                                .append(")");
                    }
                    block.append(" -> ")
                            .append(stepState(unit, referenced.contains(number)))
                            .append("\n");
                }
            }
        }
        for (DeepDisagreement disagreement : disagreements) {
            if (disagreement.isDropped()) {
                continue;
            }
            block.append("Sources disagree on step ").append(disagreement.getLabel()).append(" (")
                    .append(disagreement.getQuestion()).append("): ")
                    .append(String.join(" or ", disagreement.getCandidates())).append(". ");
            if (disagreement.getCause() != null) {
                block.append("Cause: ").append(disagreement.getCause()).append(". ");
            }
            if (disagreement.getSelected() != null) {
                block.append("Selected ").append(disagreement.getSelected());
            } else if (disagreement.isAll()) {
                block.append("Each is correct in its own context");
            } else {
                block.append("None could be confirmed");
            }
            if (disagreement.getReason() != null && !disagreement.getReason().isEmpty()) {
                block.append(": ").append(disagreement.getReason());
            }
            block.append("\n");
        }
        return block.toString().trim();
    }

    /**
     * Checks in order: a rejected branch, a found answer, unfilled placeholders, no notes, and
     * finally whether an answer was needed.
     */
    private String stepState(DeepSubQuestion unit, boolean referenced) {
        if (unit.getStatus() == SubQuestionStatus.REJECTED) {
            return "rejected, it follows a candidate that was not selected";
        }
        if (unit.getAnswer() != null) {
            return unit.getAnswer();
        }
        if (isPending(unit)) {
            return "not asked, an earlier step was not answered";
        }
        if (unit.getNotes() == 0) {
            return "not found";
        }
        return referenced ? "no answer found in the notes" : "see the notes";
    }

    /**
     * For example, {1: Paris, 2: Seine} gives [1] = Paris, [2] = Seine.
     */
    private String bindingsText(Map<Integer, String> bindings) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : bindings.entrySet()) {
            parts.add("[" + entry.getKey() + "] = " + entry.getValue());
        }
        return String.join(", ", parts);
    }

    // Returns the number of searches made, 0 when nothing new could be searched.
    private int investigate(DeepSearchRun run, DeepSubQuestion sub, String label, int total) {
        // Asks for query variants, runs each one not yet tried, and reads the best fused sources.
        // If every variant was tried, a fresh step with no notes falls back to searching its own
        // text.
        String what = "sub-question " + label + " of " + total + ", round " + run.getRound();
        run.advance(RunStage.SEARCHING, "Searching " + what);
        List<String> names = boundNames(sub);
        Set<String> queries = new LinkedHashSet<>();
        checkCancelled(run);
        // Bound names go in front of variants that leave them out; the LinkedHashSet removes
        // repeats and keeps the model's order.
        for (String query : languageModelService.getQueryVariants(client(run), sub.getText(),
                findingsBlock(run), maxVariants, names)) {
            query = withNames(query, names);
            if (query != null && !query.isEmpty()) {
                queries.add(query);
            }
        }
        Map<String, SolrDocument> byId = new LinkedHashMap<>();
        Map<String, Double> fused = new HashMap<>();
        int tried = 0;
        for (String query : queries) {
            if (run.isStopping()) {
                break;
            }
            // A false return means the query was already run for this run, so it is skipped.
            if (!run.markQueryTried(query)) {
                LOGGER.debug("[{}] Query already tried, skipping: {}", run.getRequestId(), query);
                continue;
            }
            tried++;
            fuse(run, query, byId, fused);
        }
        // A rewrite whose variants had all been tried returns 0, and answer then reverts it.
        if (tried == 0 && !sub.getAttempts().isEmpty()) {
            LOGGER.debug("[{}] All phrasings of the rewrite already tried", run.getRequestId());
            return 0;
        }
        boolean directed = tried > 0;
        // This direct search is not recorded as tried, so it can repeat in a later round.
        if (tried == 0 && sub.getNotes() == 0 && !run.isStopping()) {
            LOGGER.debug("[{}] All phrasings already tried, searching the sub-question itself",
                    run.getRequestId());
            fuse(run, sub.getText(), byId, fused);
            directed = true;
        }
        LOGGER.debug("[{}] Round {} searched {} phrasings, {} candidates", run.getRequestId(),
                run.getRound(), tried, byId.size());
        int noted = read(run, sub, what, byId, fused);
        // Exhausted only when no new query ran, nothing was noted and the step has never had
        // notes.
        if (noted == 0 && tried == 0 && sub.getNotes() == 0 && sub.getStatus() == SubQuestionStatus.OPEN) {
            sub.setStatus(SubQuestionStatus.EXHAUSTED);
            LOGGER.debug("[{}] Sub-question exhausted: {}", run.getRequestId(), sub.getText());
        }
        LOGGER.debug("[{}] Round {} took {} notes for [{}]", run.getRequestId(), run.getRound(), noted,
                sub.getText());
        // The direct fallback search counts as 1, so callers see it as progress.
        return directed ? Math.max(tried, 1) : 0;
    }

    private int read(DeepSearchRun run, DeepSubQuestion sub, String what,
            Map<String, SolrDocument> byId, Map<String, Double> fused) {
        return read(run, sub, what, byId, fused, maxDocuments);
    }

    /**
     * Ranks the candidates by fused score and takes up to limit documents not yet noted for this
     * step. It takes their notes, in parallel when the note pool exists, and collects them in rank
     * order. Each kept note is marked on its source document, which then joins the results.
     */
    private int read(DeepSearchRun run, DeepSubQuestion sub, String what,
            Map<String, SolrDocument> byId, Map<String, Double> fused, int limit) {
        run.advance(RunStage.READING, "Reading sources for " + what);
        List<String> ids = new ArrayList<>(fused.keySet());
        ids.sort((a, b) -> Double.compare(fused.get(b), fused.get(a)));
        List<SolrDocument> sources = new ArrayList<>();
        for (String id : ids) {
            if (sources.size() >= limit) {
                break;
            }
            // Read state is keyed by the original step wording, so one document can give notes to
            // different steps but only once per step.
            if (run.markNoted(stepKey(sub), id)) {
                sources.add(byId.get(id));
                run.markDocumentSeen(id);
            }
        }
        // Counts distinct documents seen across the whole run, not just this call.
        run.setDocumentsRead(run.getDocumentsSeenCount());
        run.advance(RunStage.NOTING, "Extracting notes from sources for " + what);
        String step = stepKey(sub);
        List<Future<String>> notes = new ArrayList<>();
        for (SolrDocument source : sources) {
            String text = sourceText(source, client(run));
            // The stopping check runs when the task runs, so tasks that start after the budget
            // ends return empty without a model call.
            Callable<String> work = () -> text.isEmpty() || run.isStopping() ? ""
                    : languageModelService.getSourceNote(client(run), step, question(run), text, noteWords);
            notes.add(noteExecutor != null ? noteExecutor.submit(work) : completed(work));
        }
        int noted = 0;
        for (int i = 0; i < sources.size(); i++) {
            // Checked before each wait; pending note tasks are cancelled without interrupting the
            // ones already running.
            if (run.isCancelRequested()) {
                for (Future<String> pending : notes) {
                    pending.cancel(false);
                }
                throw new DeepCancelled();
            }
            SolrDocument source = sources.get(i);
            String note = noteOf(run, notes.get(i));
            if (note.isEmpty()) {
                LOGGER.debug("[{}] Source held nothing relevant: {}", run.getRequestId(),
                        documentId(source));
                continue;
            }
            // The note is filed under the step's current text, which stepNotes matches against the
            // text and its earlier attempts.
            DeepNote found = run.addNote(documentId(source), documentUri(source),
                    sub.getText(), note);
            source.setField(MARKER, found.getMarker());
            noted++;
        }
        sub.setNotes(sub.getNotes() + noted);
        addResults(run, sources);
        return noted;
    }

    /**
     * Runs the work on the calling thread and wraps the result or the exception in a completed
     * future, so noteOf handles both modes alike.
     */
    private static Future<String> completed(Callable<String> work) {
        try {
            return CompletableFuture.completedFuture(work.call());
        } catch (Exception e) {
            CompletableFuture<String> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    /**
     * Any failure, cancellation or interrupt gives an empty note, which read counts as nothing
     * relevant; an interrupt is re-flagged on the thread.
     */
    private String noteOf(DeepSearchRun run, Future<String> work) {
        try {
            String note = work.get();
            return note != null ? note : "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } catch (CancellationException e) {
            return "";
        } catch (Exception e) {
            LOGGER.warn("[{}] Taking a note failed: {}", run.getRequestId(), e.getMessage());
            return "";
        }
    }

    // Runs one search and adds its hits to the reciprocal rank fusion scores.
    private void fuse(DeepSearchRun run, String query, Map<String, SolrDocument> byId,
            Map<String, Double> fused) {
        // Ranks count only documents with an id, and a document found by several queries adds up
        // its scores: rank 1 in one query and rank 3 in another give 1/61 + 1/63 ≈ 0.0323 with
        // k=60. A failed query adds nothing, while cancellation escapes as DeepCancelled.
        checkCancelled(run);
        try {
            SearchRequest child = childRequest(run, query);
            SearchResponse serp = searchService.search(child);
            // The collections the search used are kept for fetchTopChunks; without them, chunk
            // fetching returns nothing.
            if (child.getCollections() != null && !child.getCollections().isEmpty()) {
                run.setCollections(child.getCollections());
            }
            List<?> results = serp.getResults();
            if (results == null) {
                return;
            }
            int position = 0;
            for (Object object : results) {
                if (!(object instanceof SolrDocument)) {
                    continue;
                }
                SolrDocument document = (SolrDocument) object;
                String id = documentId(document);
                if (id == null) {
                    continue;
                }
                position++;
                // The first copy of a document is kept, because read later sets the note marker on
                // that instance.
                byId.putIfAbsent(id, document);
                keepTexts(run, id, document);
                fused.merge(id, 1.0 / (rrfK + position), Double::sum);
            }
        } catch (SearchCancelledException e) {
            throw new DeepCancelled();
        } catch (DeepCancelled e) {
            throw e;
        } catch (Exception e) {
            LOGGER.warn("[{}] Deep search phrasing failed: '{}' {}", run.getRequestId(), query,
                    e.getMessage());
        }
    }

    /**
     * Lists open units of resolved steps. Without any, it closes the plan only after the last
     * round; without notes, it closes it at once. Otherwise the model reply marks units covered,
     * adds contradictions and may add steps. A stop is honoured only when no step still waits on
     * findable work, and the last round always stops.
     */
    private void reflect(DeepSearchRun run, Map<DeepSubQuestion, Integer> rewrites,
            Map<DeepSubQuestion, Integer> notesAtRoundStart) {
        run.advance(RunStage.REFLECTING, "Checking what is still missing");
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        List<String> open = new ArrayList<>();
        for (DeepSubQuestion sub : plan) {
            if (isPending(sub)) {
                continue;
            }
            for (DeepSubQuestion unit : units(sub)) {
                if (unit.getStatus() == SubQuestionStatus.OPEN) {
                    open.add(stepKey(unit));
                }
            }
        }
        if (open.isEmpty()) {
            if (run.getRound() >= maxRounds) {
                exhaustOpen(run);
            }
            return;
        }
        List<DeepNote> notes = run.getNoteList();
        if (notes.isEmpty()) {
            LOGGER.debug("[{}] No notes after round {}, closing the plan", run.getRequestId(),
                    run.getRound());
            exhaustOpen(run);
            return;
        }
        checkCancelled(run);
        JSONObject json = languageModelService.getReflection(client(run), question(run), open, notesBlock(run));
        // json must not be null here.
        JSONArray coveredArray = json.optJSONArray("covered");
        if (coveredArray != null) {
            for (int i = 0; i < coveredArray.length(); i++) {
                String covered = coveredArray.optString(i, "").trim();
                if (covered.isEmpty()) {
                    continue;
                }
                int number = 0;
                for (DeepSubQuestion sub : plan) {
                    number++;
                    if (isPending(sub)) {
                        continue;
                    }
                    for (DeepSubQuestion unit : units(sub)) {
                        // A unit that others depend on stays open until it has an answer, since
                        // its dependents need a concrete value.
                        if (unit.getStatus() == SubQuestionStatus.OPEN && !needsAnswer(plan, number, unit)
                                && matches(stepKey(unit), covered)) {
                            unit.setStatus(SubQuestionStatus.COVERED);
                        }
                    }
                }
            }
        }
        JSONArray contradictionsArray = json.optJSONArray("contradictions");
        if (contradictionsArray != null) {
            for (int i = 0; i < contradictionsArray.length(); i++) {
                String text = contradictionsArray.optString(i, "").trim();
                if (!text.isEmpty() && !run.getContradictions().contains(text)) {
                    run.getContradictions().add(text);
                }
            }
        }
        // Reads as (stop and nothing waiting) or last round; reaching maxRounds stops whatever the
        // model says.
        boolean stop = json.optBoolean("stop", false) && !hasWaitingSubQuestions(run, rewrites, notesAtRoundStart)
                || run.getRound() >= maxRounds;
        // No steps are added once the run is stopping or the plan is closing.
        JSONArray subQuestionsArray = stop || run.isStopping() ? null : json.optJSONArray("subQuestions");
        if (subQuestionsArray != null) {
            for (int i = 0; i < subQuestionsArray.length(); i++) {
                String sub = subQuestionsArray.optString(i, "").trim();
                // Checked against the live plan size for each item, so additions stop at
                // maxSubQuestionsTotal.
                if (sub.isEmpty() || run.getPlanSnapshot().size() >= maxSubQuestionsTotal) {
                    continue;
                }
                boolean known = false;
                for (DeepSubQuestion step : run.getPlanSnapshot()) {
                    // The match is by word overlap with any step text or branch text; the loop
                    // breaks at the first match.
                    known = matches(step.getText(), sub);
                    for (DeepBranch branch : step.getBranches()) {
                        known = known || matches(branch.getText(), sub);
                    }
                    if (known) {
                        break;
                    }
                }
                if (!known) {
                    DeepSubQuestion subQuestion = new DeepSubQuestion(sub);
                    // The new step is numbered one past the current plan, so it may only refer to
                    // steps already in the plan.
                    dropInvalidReferences(run, subQuestion, run.getPlanSnapshot().size() + 1);
                    run.addSubQuestion(subQuestion);
                    LOGGER.debug("[{}] Reflection added a sub-question: {}", run.getRequestId(), sub);
                }
            }
        }
        if (stop) {
            exhaustOpen(run);
        }
    }

    /**
     * Closes every open unit: one with notes that nobody needs an answer from becomes COVERED, and
     * any other becomes EXHAUSTED.
     */
    private void exhaustOpen(DeepSearchRun run) {
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        int number = 0;
        for (DeepSubQuestion sub : plan) {
            number++;
            for (DeepSubQuestion unit : units(sub)) {
                if (unit.getStatus() == SubQuestionStatus.OPEN) {
                    unit.setStatus(unit.getNotes() > 0 && !needsAnswer(plan, number, unit)
                            ? SubQuestionStatus.COVERED : SubQuestionStatus.EXHAUSTED);
                }
            }
        }
    }

    /**
     * Settles each disagreement in list order. A candidate group that names one thing picks its
     * fullest form. Otherwise, with resolving on, the cause is sought with quoted evidence, and
     * the model then weighs the candidates. The chosen candidate must be stated in some note, and
     * branches that follow a losing candidate are rejected.
     */
    private void select(DeepSearchRun run) {
        List<DeepDisagreement> disagreements = run.getDisagreementsSnapshot();
        if (disagreements.isEmpty()) {
            return;
        }
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        for (DeepDisagreement disagreement : disagreements) {
            if (run.isCancelRequested()) {
                return;
            }
            if (run.isStopping()) {
                // Marked decided with nothing selected, so undecided still reports it and the run
                // ends PARTIAL.
                disagreement.setReason("the time budget ended before the selection");
                disagreement.setDecided(true);
                LOGGER.debug("[{}] Out of time, disagreement on sub-question {} not weighed",
                        run.getRequestId(), disagreement.getLabel());
                continue;
            }
            DeepSubQuestion unit = findUnit(plan, disagreement.getLabel());
            // A disagreement on a rejected branch no longer affects the answer.
            if (unit == null || unit.getStatus() == SubQuestionStatus.REJECTED) {
                disagreement.setDropped(true);
                disagreement.setDecided(true);
                LOGGER.debug("[{}] Disagreement on rejected sub-question {} dropped",
                        run.getRequestId(), disagreement.getLabel());
                continue;
            }
            // Only candidates still followed by a branch matter, unless nothing depends on the step.
            boolean terminal = !isReferenced(plan, labelNumber(disagreement.getLabel()));
            // For a referenced step only the candidates that a live branch still follows are
            // weighed; for a step no one references, all of them are.
            Map<String, List<DeepNote>> candidates = new LinkedHashMap<>();
            for (String value : disagreement.getCandidates()) {
                if (!terminal && !isFollowed(plan, disagreement, value)) {
                    continue;
                }
                candidates.put(value, supportingNotes(run, unit, value));
            }
            if (candidates.isEmpty()) {
                disagreement.setDropped(true);
                disagreement.setDecided(true);
                LOGGER.debug("[{}] Disagreement on sub-question {} has no branches, dropped",
                        run.getRequestId(), disagreement.getLabel());
                continue;
            }
            // A group like Blue River and Blue River Holdings Ltd needs no model call: the longest
            // supported form is taken.
            String fullest = resolveEnabled ? fullestForm(candidates) : null;
            Resolution resolution = null;
            String cause = null;
            JSONObject weighed = null;
            if (fullest != null) {
                weighed = new JSONObject().put("selected", fullest)
                        .put("reason", "the candidates are one name, " + fullest + " is its fullest form");
                LOGGER.debug("[{}] Disagreement on sub-question {} is one name: {}",
                        run.getRequestId(), disagreement.getLabel(), fullest);
            } else if (resolveEnabled) {
                resolution = resolveCause(run, unit, disagreement, candidates);
                // Only a clear cause is used; an unclear result still supplies its evidence only
                // when a cause is kept.
                cause = resolution != null && resolution.clear ? resolution.cause : null;
                if (cause != null) {
                    weighed = resolution.selection;
                }
            }
            disagreement.setCause(cause);
            if (run.isCancelRequested()) {
                return;
            }
            if (weighed == null) {
                run.advance(RunStage.SELECTING, "Weighing the sources that disagree on sub-question "
                        + disagreement.getLabel());
                String block = candidatesBlock(plan, disagreement, candidates);
                checkCancelled(run);
                // With a clear cause, the model weighs the candidates together with the verified
                // evidence; otherwise it weighs the candidates and their notes alone.
                weighed = cause != null
                        ? languageModelService.selectCandidate(client(run), question(run),
                                disagreement.getQuestion(),
                                block + evidenceBlock(resolution), cause)
                        : languageModelService.selectCandidate(client(run), question(run),
                                disagreement.getQuestion(), block);
            }
            String selected = weighed != null ? weighed.optString("selected", "") : "";
            String reason = weighed != null
                    ? StringUtil.cleanSpaces(weighed.optString("reason", "")) : "";
            // All is accepted only with a clear cause, meaning each candidate holds in its own
            // context, so no branch is rejected.
            if (cause != null && "all".equalsIgnoreCase(selected.trim())) {
                disagreement.setAll(true);
                disagreement.setReason(reason);
                disagreement.setDecided(true);
                LOGGER.debug("[{}] Disagreement on sub-question {} {}: all correct, cause {} ({})",
                        run.getRequestId(), disagreement.getLabel(), disagreement.getCandidates(),
                        cause, reason);
                continue;
            }
            String cand = null;
            // The selection is matched to a candidate by equal value word sets; if several match,
            // the last one wins.
            for (String key : candidates.keySet()) {
                if (!valueWords(key).isEmpty() && valueWords(key).equals(valueWords(selected))) {
                    cand = key;
                }
            }
            // A candidate that no note states is not selected, so the report never rests on it.
            if (cand != null && candidates.get(cand).isEmpty()) {
                LOGGER.debug("[{}] Selected candidate is stated in no note, selecting none: {}",
                        run.getRequestId(), cand);
                reason = "no note states " + cand;
                cand = null;
            }
            disagreement.setSelected(cand);
            disagreement.setReason(reason);
            disagreement.setDecided(true);
            if (cand != null) {
                // Branches that follow another candidate are rejected.
                for (DeepSubQuestion sub : plan) {
                    // Only branches that recorded a choice for this group are touched; those that
                    // followed another candidate are rejected, and every such branch gets the
                    // reason.
                    for (DeepBranch branch : sub.getBranches()) {
                        String choice = branch.getChoices().get(disagreement.getGroup());
                        if (choice == null) {
                            continue;
                        }
                        branch.setReason(reason);
                        if (!choice.equals(cand)) {
                            branch.setStatus(SubQuestionStatus.REJECTED);
                        }
                    }
                }
            }
            LOGGER.debug("[{}] Disagreement on sub-question {} {}: selected {} ({})",
                    run.getRequestId(), disagreement.getLabel(), disagreement.getCandidates(), cand, reason);
        }
    }

    /**
     * Steps that no other step references are not answered during the rounds, since resolve asks
     * only for referenced ones. They are asked here so their disagreements exist before select.
     */
    private void askFinalAnswers(DeepSearchRun run, Map<DeepSubQuestion, String> answerAsked) {
        List<DeepSubQuestion> plan = run.getPlanSnapshot();
        int number = 0;
        for (DeepSubQuestion sub : plan) {
            number++;
            if (isPending(sub) || isReferenced(plan, number)) {
                continue;
            }
            for (DeepSubQuestion unit : units(sub)) {
                if (run.isStopping()) {
                    return;
                }
                if (unit.getStatus() != SubQuestionStatus.REJECTED && unit.getAnswer() == null
                        && unit.getNotes() > 0) {
                    askAnswer(run, unit, label(number, unit), answerAsked);
                }
            }
        }
    }

    // The leading number of a label such as "2b", or -1.
    private int labelNumber(String label) {
        // For example, 12c gives 12 and a label without leading digits gives -1.
        int length = 0;
        while (label != null && length < label.length() && Character.isDigit(label.charAt(length))) {
            length++;
        }
        return length > 0 ? Integer.parseInt(label.substring(0, length)) : -1;
    }

    /**
     * Causes accepted from the model; any other value leaves the cause null and the resolution
     * unclear.
     */
    private static final Set<String> CAUSES = new HashSet<>(Arrays.asList("time", "planned", "scope",
            "role", "entity", "definition", "partial", "attribution", "correction", "error"));

    /**
     * Length of the opening taken from a source's first chunk in resolveText.
     */
    private static final int HEAD_CHARS = 800;

    /**
     * Characters kept on each side of a candidate mention.
     */
    private static final int MENTION_CHARS = 300;

    private static class Resolution {

        /**
         * Either one of CAUSES or null.
         */
        private String cause;

        /**
         * Set only when the cause is valid and the model calls it clear.
         */
        private boolean clear;

        /**
         * Verified evidence lines in the form [marker] candidate: evidence ("quote").
         */
        private final List<String> evidence = new ArrayList<>();

        /**
         * Candidates with at least one verified evidence line.
         */
        private final Set<String> evidenced = new HashSet<>();

        /**
         * Holds the model's first non-empty search suggestion at most.
         */
        private final List<String> queries = new ArrayList<>();

        /**
         * The model's own pick, kept only when clear; resolveCause clears it after new evidence is
         * found.
         */
        private JSONObject selection;
    }

    private Resolution resolveCause(DeepSearchRun run, DeepSubQuestion unit,
            DeepDisagreement disagreement, Map<String, List<DeepNote>> candidates) {
        // Returns null when time is out or there is no supporting source; select then falls back
        // to plain weighing.
        if (run.isStopping()) {
            return null;
        }
        List<DeepNote> sources = contradictingSources(candidates);
        if (sources.isEmpty()) {
            return null;
        }
        String label = disagreement.getLabel();
        run.advance(RunStage.RESOLVING, "Finding why the sources disagree on sub-question " + label);
        Resolution resolution = askCause(run, disagreement, candidates, sources, null);
        // An unclear answer is asked once more with the chunks closest to the step, fetched for
        // the same sources.
        if (!resolution.clear && !run.isStopping()) {
            Map<String, List<String>> fetched = fetchTopChunks(run, unit, documentIds(sources));
            if (!fetched.isEmpty()) {
                run.advance(RunStage.RESOLVING,
                        "Reading more of the sources that disagree on sub-question " + label);
                resolution = askCause(run, disagreement, candidates, sources, fetched);
            }
        }
        // A clear cause with evidence for fewer than two candidates: search for more and weigh again.
        if (resolution.clear && resolution.evidenced.size() < 2 && !run.isStopping()
                && searchEvidence(run, unit, disagreement, resolution) > 0) {
            // The caller's candidates map is updated in place, so select weighs the newly found
            // notes; dropping the selection makes select ask again with the evidence.
            candidates.replaceAll((value, matching) ->
                    supportingNotes(run, unit, value));
            resolution.selection = null;
        }
        LOGGER.debug("[{}] Disagreement on sub-question {}: cause {} clear {} evidence {}",
                run.getRequestId(), label, resolution.cause, resolution.clear, resolution.evidence);
        return resolution;
    }

    // Takes supporting notes round-robin across candidates, one per source.
    private List<DeepNote> contradictingSources(Map<String, List<DeepNote>> candidates) {
        // For example, with resolveDocuments 2, candidate A noted by d1 and d2 and candidate B by
        // d3, the first pass takes d1 and d3 and stops.
        List<DeepNote> sources = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean more = true;
        for (int i = 0; more && sources.size() < resolveDocuments; i++) {
            more = false;
            for (List<DeepNote> supporting : candidates.values()) {
                if (i >= supporting.size()) {
                    continue;
                }
                more = true;
                DeepNote note = supporting.get(i);
                String key = note.getDocumentId() != null ? note.getDocumentId() : note.getMarker();
                if (sources.size() < resolveDocuments && seen.add(key)) {
                    sources.add(note);
                }
            }
        }
        return sources;
    }

    /**
     * Builds one text per source and asks the model for the cause, its clarity, evidence, a
     * selection and search ideas. Evidence is kept only when its quote is found in the text sent
     * for that marker.
     */
    private Resolution askCause(DeepSearchRun run, DeepDisagreement disagreement,
            Map<String, List<DeepNote>> candidates, List<DeepNote> sources,
            Map<String, List<String>> fetched) {
        Resolution resolution = new Resolution();
        Map<String, String> notes = new LinkedHashMap<>();
        StringBuilder notesBlock = new StringBuilder();
        for (DeepNote note : sources) {
            String text = resolveText(run, note.getDocumentId(),
                    fetched != null ? fetched.get(note.getDocumentId()) : null,
                    disagreement.getCandidates());
            // Sources that give no text, or repeat a marker, are left out.
            if (text.isEmpty() || notes.containsKey(note.getMarker())) {
                continue;
            }
            notes.put(note.getMarker(), text);
            notesBlock.append("[").append(note.getMarker()).append("]");
            if (note.getUri() != null && !note.getUri().isEmpty()) {
                notesBlock.append(" ").append(note.getUri());
            }
            notesBlock.append("\n").append(text).append("\n\n");
        }
        if (notes.isEmpty()) {
            return resolution;
        }
        checkCancelled(run);
        JSONObject json = languageModelService.getContradictionCause(client(run),
                question(run), disagreement.getQuestion(),
                candidatesBlock(run.getPlanSnapshot(), disagreement, candidates), notesBlock.toString().trim());
        if (json == null) {
            return resolution;
        }
        String cause = json.optString("cause", "").trim().toLowerCase();
        resolution.cause = CAUSES.contains(cause) ? cause : null;
        resolution.clear = resolution.cause != null && json.optBoolean("clear", false);
        JSONArray evidence = json.optJSONArray("evidence");
        for (int i = 0; evidence != null && i < evidence.length(); i++) {
            JSONObject pair = evidence.optJSONObject(i);
            if (pair == null) {
                continue;
            }
            // Markers are compared without brackets or spaces, so [ 4 ] and 4 refer to the same
            // source.
            String marker = pair.optString("marker", "").replaceAll("[\\[\\]\\s]", "");
            String candidate = StringUtil.cleanSpaces(pair.optString("candidate", ""));
            String item = StringUtil.cleanSpaces(pair.optString("evidence", ""));
            String quote = StringUtil.cleanSpaces(pair.optString("quote", ""));
            String text = notes.get(marker);
            // Evidence is kept only when its quote appears in the source text.
            if (text == null || item.isEmpty() || !isQuoted(text, quote)) {
                // Quotes are checked word by word, so a paraphrase with the same words still
                // counts.
                LOGGER.debug("[{}] Evidence not found in source {}, dropped: {}", run.getRequestId(),
                        marker, quote);
                continue;
            }
            resolution.evidence.add("[" + marker + "] " + candidate + ": " + item + " (\""
                    + quote + "\")");
            // Evidence counts for each candidate whose value words equal those of the named
            // candidate.
            for (String value : disagreement.getCandidates()) {
                if (!valueWords(value).isEmpty()
                        && valueWords(value).equals(valueWords(candidate))) {
                    resolution.evidenced.add(value);
                }
            }
        }
        String selected = json.optString("selected", "").trim();
        if (resolution.clear && !selected.isEmpty()) {
            resolution.selection = new JSONObject().put("selected", selected)
                    .put("reason", json.optString("reason", ""));
        }
        JSONArray queries = json.optJSONArray("queries");
        // The loop ends once a query is kept.
        for (int i = 0; queries != null && i < queries.length() && resolution.queries.isEmpty(); i++) {
            String query = StringUtil.cleanSpaces(queries.optString(i, ""));
            if (!query.isEmpty()) {
                resolution.queries.add(query);
            }
        }
        return resolution;
    }

    /**
     * Puts together the opening of the source, fetched chunks and the passages around candidate
     * mentions. Without a known first chunk, fetched chunks lead and the limit doubles; fetched is
     * then nulled so they are not added twice.
     */
    private String resolveText(DeepSearchRun run, String documentId, List<String> fetched,
            List<String> candidates) {
        List<String> chunks = new ArrayList<>(run.getSourceTexts(documentId));
        List<String> selected = new ArrayList<>();
        int chars = resolveChars;
        // Without the document's first chunk, the fetched chunks go first.
        if (fetched != null && !fetched.isEmpty() && !run.hasFirstChunk(documentId)) {
            // The opening is then taken from the first remaining cached chunk, which need not be
            // the document's start.
            selected.addAll(fetched);
            chunks.removeAll(fetched);
            chars = resolveChars * 2;
            fetched = null;
        }
        if (!chunks.isEmpty()) {
            String first = chunks.remove(0);
            String head = head(first);
            selected.add(head);
            if (head.length() < first.length()) {
                // The rest of the first chunk goes back to the list, so mentions inside it are
                // still found.
                chunks.add(0, first.substring(head.length()));
            }
        }
        if (fetched != null && !fetched.isEmpty()) {
            selected.addAll(fetched);
            chunks.removeAll(fetched);
            // Fetched text doubles the length limit to resolveChars * 2.
            chars = resolveChars * 2;
        }
        for (String chunk : chunks) {
            selected.addAll(mentions(chunk, candidates));
        }
        String text = StringUtil.cleanSpacesKeepLines(String.join("\n\n", selected));
        if (text.length() > chars) {
            text = StringUtil.shortText(text, chars, chars / 2);
        }
        return text;
    }

    private String head(String text) {
        // Cuts at the last space or newline before 800 characters if that lies past 400, else at
        // 800 exactly; a break at 790 gives 790 characters, and one at 300 gives 800.
        if (text.length() <= HEAD_CHARS) {
            return text;
        }
        int start = Math.max(text.lastIndexOf(' ', HEAD_CHARS), text.lastIndexOf('\n', HEAD_CHARS));
        return text.substring(0, start > HEAD_CHARS / 2 ? start : HEAD_CHARS);
    }

    // Passages around each mention of a candidate, overlapping ones merged.
    private List<String> mentions(String text, List<String> candidates) {
        // Finds each candidate in the text, case-insensitively. A candidate not found whole falls
        // back to its longest word of at least 4 letters. Each hit adds a span of 300 characters
        // on each side. Spans are sorted and merged: hits at 100 and 500 for a 5-letter name give
        // [0,405] and [200,805], which merge into [0,805].
        String lower = text.toLowerCase();
        List<int[]> spans = new ArrayList<>();
        for (String candidate : candidates) {
            String name = candidate.toLowerCase().trim();
            if (!name.isEmpty() && !lower.contains(name)) {
                String longest = "";
                for (String word : words(candidate)) {
                    if (word.length() > longest.length()) {
                        longest = word;
                    }
                }
                name = longest.length() >= 4 ? longest : "";
            }
            int at = name.isEmpty() ? -1 : lower.indexOf(name);
            while (at >= 0) {
                spans.add(new int[] { Math.max(0, at - MENTION_CHARS),
                        Math.min(text.length(), at + name.length() + MENTION_CHARS) });
                at = lower.indexOf(name, at + 1);
            }
        }
        spans.sort(Comparator.comparingInt(e -> e[0]));
        List<String> pieces = new ArrayList<>();
        int[] current = null;
        for (int[] next : spans) {
            if (current != null && next[0] <= current[1]) {
                current[1] = Math.max(current[1], next[1]);
            } else {
                if (current != null) {
                    pieces.add(text.substring(current[0], current[1]));
                }
                current = next;
            }
        }
        if (current != null) {
            pieces.add(text.substring(current[0], current[1]));
        }
        return pieces;
    }

    /**
     * Company-form words that fullestForm ignores when comparing candidate names.
     */
    private static final Set<String> COMPANY_FORMS = new HashSet<>(Arrays.asList("inc", "incorporated",
            "corp", "corporation", "co", "company", "ltd", "limited", "llc", "plc", "gmbh", "ag", "sa",
            "nv", "bv", "group", "holdings", "holding", "the"));

    // A supported candidate that contains every other one, differing only by company form words.
    private String fullestForm(Map<String, List<DeepNote>> candidates) {
        // The winner needs supporting notes, and every other candidate's words must be a strict
        // subset of its words, differing only by company forms. Equal word sets fail, and one
        // candidate alone is never returned.
        for (Map.Entry<String, List<DeepNote>> entry : candidates.entrySet()) {
            Set<String> value = valueWords(entry.getKey());
            if (entry.getValue().isEmpty() || value.isEmpty()) {
                continue;
            }
            boolean fullest = true;
            for (String other : candidates.keySet()) {
                Set<String> otherWords = valueWords(other);
                if (other.equals(entry.getKey())) {
                    continue;
                }
                if (otherWords.isEmpty() || otherWords.equals(value) || !value.containsAll(otherWords)) {
                    fullest = false;
                    break;
                }
                Set<String> difference = new HashSet<>(value);
                difference.removeAll(otherWords);
                if (!COMPANY_FORMS.containsAll(difference)) {
                    fullest = false;
                }
            }
            if (fullest && candidates.size() > 1) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean isQuoted(String text, String quote) {
        // Both sides become lower-case word sequences wrapped in spaces, so case and punctuation
        // are ignored; an empty quote never counts.
        String quoted = String.join(" ", words(quote));
        return !quoted.isEmpty()
                && (" " + String.join(" ", words(text)) + " ").contains(" " + quoted + " ");
    }

    // Fetches the chunks of the documents closest to the step, cached per step and document.
    private Map<String, List<String>> fetchTopChunks(DeepSearchRun run, DeepSubQuestion unit,
            Collection<String> documentIds) {
        // Returns, per document, only chunk texts not already cached. Results are cached per step
        // and document, and an empty cached list means nothing new was found, so that document is
        // skipped. No collections recorded, or resolveChunks of 0, gives an empty map.
        checkCancelled(run);
        Map<String, List<String>> fetched = new LinkedHashMap<>();
        String collections = run.getCollections();
        if (collections == null || resolveChunks <= 0) {
            return fetched;
        }
        String subQuestion = stepKey(unit);
        Set<String> missing = new LinkedHashSet<>();
        SolrDocumentList documents = new SolrDocumentList();
        for (String id : documentIds) {
            if (id == null || fetched.containsKey(id)) {
                continue;
            }
            List<String> cached = run.getFetchedChunks(subQuestion, id);
            if (cached != null) {
                if (!cached.isEmpty()) {
                    fetched.put(id, cached);
                }
                continue;
            }
            if (missing.add(id)) {
                SolrDocument document = new SolrDocument();
                document.setField("_id", id);
                documents.add(document);
            }
        }
        if (documents.isEmpty()) {
            return fetched;
        }
        // When embedding fails, the null embedding is passed on and the chunk search continues.
        String embedding = null;
        try {
            embedding = languageModelService.getQueryEmbeddingString(client(run), stepKey(unit));
        } catch (Exception e) {
            LOGGER.warn("[{}] Embedding the sub-question failed: {}", run.getRequestId(),
                    e.getMessage());
        }
        try {
            Map<String, List<SolrDocument>> chunks = searchService.searchChunks(run.getRequestId(),
                    collections, embedding, documents, resolveChunks);
            int total = 0;
            // The _id of a document's first chunk ends with this suffix, which marks that the
            // document's opening is cached.
            String firstChunkSuffix = "/_embs#0";
            for (String id : missing) {
                List<SolrDocument> found = chunks.get(id);
                if (found == null) {
                    continue;
                }
                List<String> seen = run.getSourceTexts(id);
                List<String> texts = new ArrayList<>();
                for (SolrDocument chunk : found) {
                    Object content = chunk.getFirstValue("_text");
                    if (content == null) {
                        continue;
                    }
                    total++;
                    if (String.valueOf(chunk.getFieldValue("_id")).endsWith(firstChunkSuffix)) {
                        run.markFirstChunk(id);
                    }
                    // Texts already cached for the document are left out.
                    if (!seen.contains(content.toString())) {
                        texts.add(content.toString());
                    }
                }
                // The result is cached even when empty, so the same step and document are not
                // fetched again.
                run.putFetchedChunks(subQuestion, id, texts);
                if (!texts.isEmpty()) {
                    fetched.put(id, texts);
                    run.addSourceTexts(id, texts);
                }
            }
            LOGGER.debug("[{}] Fetched {} chunks of {} sources", run.getRequestId(), total, fetched.size());
        } catch (Exception e) {
            LOGGER.warn("[{}] Fetching chunks of the sources failed: {}", run.getRequestId(), e.getMessage());
        }
        return fetched;
    }

    /**
     * Runs the model's suggested query and, for a time or planned cause, one query per candidate
     * of the form step candidate date. Queries already tried are skipped. Up to resolveDocuments
     * new sources are read, and the return value is the number of notes taken.
     */
    private int searchEvidence(DeepSearchRun run, DeepSubQuestion unit, DeepDisagreement disagreement,
            Resolution resolution) {
        List<String> queries = new ArrayList<>(resolution.queries);
        if ("time".equals(resolution.cause) || "planned".equals(resolution.cause)) {
            for (String candidate : disagreement.getCandidates()) {
                queries.add(stepKey(unit) + " " + candidate + " date");
            }
        }
        String what = "sub-question " + disagreement.getLabel() + ", why the sources disagree";
        run.advance(RunStage.SEARCHING, "Searching " + what);
        Map<String, SolrDocument> found = new LinkedHashMap<>();
        Map<String, Double> fused = new HashMap<>();
        for (String query : queries) {
            if (run.isStopping()) {
                break;
            }
            if (run.markQueryTried(query)) {
                fuse(run, query, found, fused);
            }
        }
        if (found.isEmpty() || run.isStopping()) {
            return 0;
        }
        return read(run, unit, what, found, fused, resolveDocuments);
    }

    private String evidenceBlock(Resolution resolution) {
        // Empty without evidence, so the selection prompt gets only the candidates block.
        if (resolution == null || resolution.evidence.isEmpty()) {
            return "";
        }
        return "\n\nEvidence (cause: " + resolution.cause + "):\n"
                + String.join("\n", resolution.evidence);
    }

    private void keepTexts(DeepSearchRun run, String documentId, SolrDocument document) {
        // When the hit carries _chunks, they are cached as they are and its opening counts as
        // known.
        Collection<Object> chunks = document.getFieldValues("_chunks");
        if (chunks != null && !chunks.isEmpty()) {
            List<String> texts = new ArrayList<>();
            for (Object chunk : chunks) {
                texts.add(String.valueOf(chunk));
            }
            run.addSourceTexts(documentId, texts);
            run.markFirstChunk(documentId);
            return;
        }
        // Otherwise the client's high, low and content fields are joined and cached as one text.
        Client client = client(run);
        if (client != null) {
            StringBuilder sb = new StringBuilder();
            appendFields(sb, document, client.getFieldsHigh());
            appendFields(sb, document, client.getFieldsLow());
            appendFields(sb, document, client.getFieldsContent());
            if (sb.length() > 0) {
                run.addSourceTexts(documentId, Collections.singletonList(sb.toString()));
            }
        }
    }

    /**
     * Returns the step or branch whose label equals the given one, or null.
     */
    private DeepSubQuestion findUnit(List<DeepSubQuestion> plan, String label) {
        int number = 0;
        for (DeepSubQuestion sub : plan) {
            number++;
            for (DeepSubQuestion unit : units(sub)) {
                if (label(number, unit).equals(label)) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * True when a branch that is not rejected follows this candidate for the disagreement's group.
     */
    private boolean isFollowed(List<DeepSubQuestion> plan, DeepDisagreement disagreement,
            String candidate) {
        for (DeepSubQuestion sub : plan) {
            for (DeepBranch branch : sub.getBranches()) {
                if (branch.getStatus() != SubQuestionStatus.REJECTED
                        && candidate.equals(branch.getChoices().get(disagreement.getGroup()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<DeepNote> supportingNotes(DeepSearchRun run, DeepSubQuestion unit, String candidate) {
        // A note supports a candidate when its value words include all of the candidate's; for 007
        // that is {7}, so a note saying agent 7 counts.
        List<DeepNote> supporting = new ArrayList<>();
        Set<String> value = valueWords(candidate);
        if (value.isEmpty()) {
            return supporting;
        }
        for (DeepNote note : stepNotes(run, unit)) {
            if (note.getText() != null && valueWords(note.getText()).containsAll(value)) {
                supporting.add(note);
            }
        }
        return supporting;
    }

    // Lower-case words, numbers without leading zeros.
    private Set<String> valueWords(String text) {
        // For example, 0042 becomes 42 and Rome stays rome.
        Set<String> words = new HashSet<>();
        if (text == null) {
            return words;
        }
        for (String word : words(text)) {
            if (word.matches("0+\\d+")) {
                word = word.replaceFirst("^0+", "");
            }
            words.add(word);
        }
        return words;
    }

    /**
     * For each candidate: its value, the number of distinct sources that state it, their notes,
     * and the next steps that follow it with their state. The whole block is cut to notesChars.
     */
    private String candidatesBlock(List<DeepSubQuestion> plan, DeepDisagreement disagreement,
            Map<String, List<DeepNote>> candidates) {
        StringBuilder block = new StringBuilder();
        for (Map.Entry<String, List<DeepNote>> entry : candidates.entrySet()) {
            String value = entry.getKey();
            Set<String> sources = new HashSet<>();
            for (DeepNote note : entry.getValue()) {
                sources.add(note.getDocumentId() != null ? note.getDocumentId() : note.getMarker());
            }
            block.append("Candidate: ").append(value).append("\n");
            block.append("Sources stating it: ").append(sources.size()).append("\n");
            for (DeepNote note : entry.getValue()) {
                block.append("[").append(note.getMarker()).append("] ").append(note.getText()).append("\n");
            }
            int number = 0;
            for (DeepSubQuestion sub : plan) {
                number++;
                for (DeepBranch branch : sub.getBranches()) {
                    if (value.equals(branch.getChoices().get(disagreement.getGroup()))) {
                        block.append("Next step ").append(branch.getLabel()).append(". ")
                                .append(stepKey(branch)).append(" -> ")
                                .append(stepState(branch, isReferenced(plan, number))).append("\n");
                    }
                }
            }
            block.append("\n");
        }
        String text = block.toString().trim();
        if (text.length() > notesChars) {
            text = StringUtil.shortText(text, notesChars, notesChars / 2);
        }
        return text;
    }

    /**
     * Without notes, it stores a fixed report with no model call. If the model returns nothing,
     * the report falls back to the gathered notes.
     */
    private void write(DeepSearchRun run) {
        run.advance(RunStage.WRITING, "Composing the report");
        List<DeepNote> notes = run.getNoteList();
        if (notes.isEmpty()) {
            run.setReport("No sources in this collection answered the question.");
            LOGGER.info("[{}] Deep search found no usable sources: deepId={}", run.getRequestId(),
                    run.getDeepId());
            return;
        }
        checkCancelled(run);
        String report = languageModelService.getDeepReport(client(run), question(run), run.getScope(),
                notesBlock(run), run.getContradictionsSnapshot(), stepsBlock(run));
        if (report.isEmpty()) {
            LOGGER.warn("[{}] Report composition produced nothing, returning notes", run.getRequestId());
            report = "The report could not be composed. Notes gathered:\n\n" + notesBlock(run);
        }
        run.setReport(report);
    }

    private void verify(DeepSearchRun run) {
        // Runs only when enabled, with a report and notes to check against; the checked report
        // replaces the old one.
        if (!verifyEnabled || run.getReport() == null || run.getNoteList().isEmpty()) {
            return;
        }
        run.advance(RunStage.VERIFYING, "Checking claims against sources");
        checkCancelled(run);
        run.setReport(languageModelService.verifyDeepReport(client(run), run.getReport(), notesBlock(run)));
    }

    /**
     * Copies scope, filters and result fields from the user's request. The id is made of the
     * request, deepId and round. Spell suggestions, expansion, reranking, answer generation,
     * nested deep search and debug are all turned off. The cancel check lets the search stop when
     * the run is cancelled.
     */
    private SearchRequest childRequest(DeepSearchRun run, String query) {
        SearchRequest parent = run.getRequest();
        SearchRequest child = new SearchRequest(
                parent.getRequestId() + "-" + run.getDeepId() + "-" + run.getRound(), parent.getClientId());
        child.setClient(parent.getClient());
        child.setSearchClients(parent.getSearchClients());
        child.setSearchCollections(parent.getSearchCollections());
        child.setFilterQuery(parent.getFilterQuery());
        child.setPrecision(parent.getPrecision());
        child.setSynonyms(parent.isSynonyms());
        child.setCollapse(parent.isCollapse());
        child.setSearchQuery(query);
        child.setPageNumber(1);
        // Capped at Constants.MAX_PAGE_SIZE whatever childPageSize says.
        child.setPageSize(Math.min(childPageSize, Constants.MAX_PAGE_SIZE));
        child.setResultFields(readFields(parent.getClient()));
        child.setType(parent.getType());
        child.setDym(false);
        child.setExpand(false);
        child.setRerank(false);
        child.setRag(false);
        child.setDeep(false);
        child.setDebug(false);
        child.setCancelCheck(run::isCancelRequested);
        return child;
    }

    /**
     * Asks for the ids, addresses, chunks and the client's text fields needed by sourceText,
     * keepTexts and the results.
     */
    private String readFields(Client client) {
        List<String> fields = new ArrayList<>();
        fields.add("score");
        fields.add("_id");
        fields.add("id");
        fields.add("uri");
        fields.add("url");
        fields.add("_chunks");
        if (client != null) {
            addFields(fields, client.getFieldsHigh());
            addFields(fields, client.getFieldsLow());
            addFields(fields, client.getFieldsContent());
        }
        return String.join(",", fields);
    }

    private void addFields(List<String> fields, String[] names) {
        if (names == null) {
            return;
        }
        for (String field : names) {
            // Trims names and skips blanks and duplicates, keeping the first-seen order.
            if (field != null && !field.trim().isEmpty() && !fields.contains(field.trim())) {
                fields.add(field.trim());
            }
        }
    }

    /**
     * Builds the text a note is taken from: the chunks when present, else the client's text
     * fields; it is then shortened to sourceChars.
     */
    private String sourceText(SolrDocument document, Client client) {
        if (document == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Collection<Object> chunks = document.getFieldValues("_chunks");
        if (chunks != null && !chunks.isEmpty()) {
            for (Object chunk : chunks) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(chunk);
            }
        } else if (client != null) {
            appendFields(sb, document, client.getFieldsHigh());
            appendFields(sb, document, client.getFieldsLow());
            appendFields(sb, document, client.getFieldsContent());
        }
        String text = StringUtil.cleanSpacesKeepLines(sb.toString());
        if (text.length() > sourceChars) {
            text = StringUtil.shortText(text, sourceChars, sourceChars / 2);
        }
        return text;
    }

    /**
     * Each non-blank field value, turned to text by Utils.getTextOfObject, is appended as its own
     * paragraph.
     */
    private void appendFields(StringBuilder sb, SolrDocument document, String[] fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields) {
            Object value = document.getFieldValue(field);
            if (value == null) {
                continue;
            }
            String text = Utils.getTextOfObject(value);
            if (text != null && !text.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("\n\n");
                }
                sb.append(text.trim());
            }
        }
    }

    /**
     * Each note appears under its marker and address, and the block is cut to notesChars; notes of
     * rejected branches are left out.
     */
    private String notesBlock(DeepSearchRun run) {
        StringBuilder sb = new StringBuilder();
        for (DeepNote note : findingNotes(run)) {
            sb.append("[").append(note.getMarker()).append("]");
            if (note.getUri() != null && !note.getUri().isEmpty()) {
                sb.append(" ").append(note.getUri());
            }
            sb.append("\n").append(note.getText()).append("\n\n");
        }
        String block = sb.toString().trim();
        if (block.length() > notesChars) {
            block = StringUtil.shortText(block, notesChars, notesChars / 2);
        }
        return block;
    }

    // Notes, leaving out those taken only for rejected branches.
    private List<DeepNote> findingNotes(DeepSearchRun run) {
        // A note is dropped only when every wording it was taken for belongs to rejected units
        // alone.
        List<DeepNote> notes = run.getNoteList();
        Set<String> dropped = rejectedTexts(run);
        if (dropped.isEmpty()) {
            return notes;
        }
        List<DeepNote> findings = new ArrayList<>();
        for (DeepNote note : notes) {
            if (!note.getSubQuestions().isEmpty() && dropped.containsAll(note.getSubQuestions())) {
                continue;
            }
            findings.add(note);
        }
        return findings;
    }

    /**
     * Without rejected wordings the stored results are returned unchanged; otherwise only
     * documents with a kept note remain.
     */
    private List<?> findingResults(DeepSearchRun run) {
        List<?> results = run.getResults();
        if (results == null || rejectedTexts(run).isEmpty()) {
            return results;
        }
        Set<String> documents = new HashSet<>();
        for (DeepNote note : findingNotes(run)) {
            documents.add(note.getDocumentId());
        }
        List<Object> findings = new ArrayList<>();
        for (Object object : results) {
            if (object instanceof SolrDocument
                    && !documents.contains(documentId((SolrDocument) object))) {
                continue;
            }
            findings.add(object);
        }
        return findings;
    }

    /**
     * Wordings of rejected units, minus any wording that a kept unit also used.
     */
    private Set<String> rejectedTexts(DeepSearchRun run) {
        Set<String> dropped = new HashSet<>();
        Set<String> kept = new HashSet<>();
        for (DeepSubQuestion sub : run.getPlanSnapshot()) {
            for (DeepSubQuestion unit : units(sub)) {
                Set<String> bucket = unit.getStatus() == SubQuestionStatus.REJECTED ? dropped : kept;
                bucket.add(unit.getText());
                bucket.addAll(unit.getAttempts());
            }
        }
        dropped.removeAll(kept);
        return dropped;
    }

    // The latest notes first, up to the findings limit.
    private String findingsBlock(DeepSearchRun run) {
        // Walks from the newest note back and stops once the next one would pass findingsChars,
        // always keeping at least one; a single long note is shortened.
        List<DeepNote> notes = run.getNoteList();
        StringBuilder sb = new StringBuilder();
        for (int i = notes.size() - 1; i >= 0; i--) {
            String text = notes.get(i).getText();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0 && sb.length() + text.length() + 1 > findingsChars) {
                break;
            }
            sb.append("- ").append(text.trim()).append("\n");
        }
        String block = sb.toString().trim();
        if (block.length() > findingsChars) {
            block = StringUtil.shortText(block, findingsChars, findingsChars / 2);
        }
        return block;
    }

    /**
     * Builds a new list each call: the current results, then each noted source not already in it.
     */
    private void addResults(DeepSearchRun run, List<SolrDocument> sources) {
        List<Object> results = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (run.getResults() != null) {
            for (Object object : run.getResults()) {
                results.add(object);
                if (object instanceof SolrDocument) {
                    ids.add(documentId((SolrDocument) object));
                }
            }
        }
        for (SolrDocument source : sources) {
            String id = documentId(source);
            if (source.getFieldValue(MARKER) != null && !ids.contains(id)) {
                results.add(source);
                ids.add(id);
            }
        }
        run.setResults(results);
    }

    private Float documentScore(SolrDocument document) {
        Object score = document.getFieldValue("score");
        return score != null ? (Float) score : null;
    }

    /**
     * The _id field is used as the document's identity throughout.
     */
    private String documentId(SolrDocument document) {
        Object id = document.getFieldValue("_id");
        return id != null ? id.toString() : null;
    }

    private String documentUri(SolrDocument document) {
        Object uri = document.getFieldValue("uri");
        return uri != null ? uri.toString() : null;
    }

    @SuppressWarnings("unused")
    private String documentUrl(SolrDocument document) {
        Object url = document.getFieldValue("url");
        return url != null ? url.toString() : null;
    }

    // Same words, or at least 80% of the words in common.
    private boolean matches(String a, String b) {
        // Words are compared as sets: questions of 5 distinct words in total with 4 shared give 4
        // ≥ 0.8 × 5, so they match.
        if (a == null || b == null) {
            return false;
        }
        List<String> x = words(a);
        List<String> y = words(b);
        if (x.isEmpty() || y.isEmpty()) {
            return false;
        }
        if (x.equals(y)) {
            return true;
        }
        Set<String> union = new HashSet<>(x);
        union.addAll(y);
        Set<String> common = new HashSet<>(x);
        common.retainAll(y);
        return common.size() >= 0.8 * union.size();
    }

    /**
     * Earlier answers bound into the step, trimmed and without repeats. Each is kept when the step
     * refers to that number, or when its template already contains the answer's words.
     */
    private List<String> boundNames(DeepSubQuestion sub) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : sub.getBindings().entrySet()) {
            String name = entry.getValue() != null ? entry.getValue().trim() : "";
            if (!name.isEmpty() && !names.contains(name)
                    && (sub.getDependsOn().contains(entry.getKey())
                    || containsWords(sub.getTemplate(), name))) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * True when the words appear as one unbroken run, in order, among the text's words.
     */
    private boolean containsWords(String text, String words) {
        List<String> target = words(words);
        return text != null && !target.isEmpty()
                && Collections.indexOfSubList(words(text), target) >= 0;
    }

    // Prefixes the query with any bound name it does not mention.
    private String withNames(String query, List<String> names) {
        // For example, names [Blue River] and the query founding year give Blue River founding
        // year.
        if (query == null || query.trim().isEmpty() || names.isEmpty()) {
            return query;
        }
        StringBuilder missing = new StringBuilder();
        for (String name : names) {
            if (!words(name).isEmpty() && !containsWords(query, name)) {
                missing.append(name).append(' ');
            }
        }
        return missing.length() == 0 ? query : missing + query.trim();
    }

    /**
     * Lower-cases the text and splits it on every run of characters that are neither letters nor
     * digits, dropping empty parts.
     */
    private List<String> words(String text) {
        List<String> list = new ArrayList<>();
        for (String part : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!part.isEmpty()) {
                list.add(part);
            }
        }
        return list;
    }
}
