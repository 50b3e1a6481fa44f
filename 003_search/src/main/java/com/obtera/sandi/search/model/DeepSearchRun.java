package com.obtera.sandi.search.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeepSearchRun implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Coarse lifecycle.
	 */
	public enum RunStatus {
		SCHEDULED,
		RUNNING,
		COMPLETED,
		PARTIAL,
		FAILED,
		CANCELLED
	}

	/**
	 * Where the run is right now — the current research step.
	 */
	public enum RunStage {
		CREATED,
		CLARIFYING,
		PLANNING,
		SEARCHING,
		READING,
		NOTING,
		REFLECTING,
		RESOLVING,
		SELECTING,
		WRITING,
		VERIFYING,
		DONE
	}

	private final String deepId;
	private final String requestId;
	private final String clientId;
	private final SearchRequest request;
	private final LocalDateTime createdTime;
	private final long deadline;

	private volatile RunStatus status;
	private volatile RunStage stage;
	private volatile String message;
	private volatile int round;
	private volatile int notes;
	private volatile int documentsRead;
	private volatile long startedMs;
	private volatile long finishedMs;
	private volatile LocalDateTime startedTime;
	private volatile LocalDateTime completedTime;
	private volatile boolean cancelRequested;
	private volatile String report;
	private volatile List<?> results;
	// The unanswered premise of the question, or null.
	private volatile String scope;

	// Per-run state, shared across threads.
	private final List<DeepSubQuestion> plan = Collections.synchronizedList(new ArrayList<>());
	private final List<DeepNote> noteList = Collections.synchronizedList(new ArrayList<>());
	private final List<String> contradictions = Collections.synchronizedList(new ArrayList<>());
	private final List<DeepDisagreement> disagreements = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> documentsSeen = Collections.synchronizedSet(new LinkedHashSet<>());
	private final Set<String> notedPairs = Collections.synchronizedSet(new LinkedHashSet<>());
	private final Map<String, String> markerByDocument = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<String> queriesTried = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * The full text of every source opened by this run, keyed by document id.
	 */
	private transient Map<String, Set<String>> sourceTexts = new ConcurrentHashMap<>();

	/**
	 * Documents whose first chunk has been fetched already.
	 */
	private transient Set<String> firstChunks = ConcurrentHashMap.newKeySet();

	/**
	 * The documents opened by this run in the order they were first read. Unlike
	 * `sourceTexts` (a ConcurrentHashMap, unordered), this set keeps insertion order.
	 */
	private transient Set<String> sourceOrder = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Source chunks already read for a (sub-question, document) pair this run.
	 */
	private transient Map<String, List<String>> fetchedChunks = new ConcurrentHashMap<>();

	/**
	 * The collection scope for the whole run; null until set.
	 */
	private volatile String collections;

	public DeepSearchRun(String deepId, SearchRequest request, long deadline) {
		this.deepId = deepId;
		this.request = request;
		this.requestId = request != null ? request.getRequestId() : null;
		this.clientId = request != null ? request.getClientId() : null;
		this.createdTime = LocalDateTime.now();
		this.deadline = deadline;
		this.status = RunStatus.SCHEDULED;
		this.stage = RunStage.CREATED;
	}

	/**
	 * The per-run source state is not serialized; a deserialized run starts it empty.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		sourceTexts = new ConcurrentHashMap<>();
		firstChunks = ConcurrentHashMap.newKeySet();
		sourceOrder = Collections.synchronizedSet(new LinkedHashSet<>());
		fetchedChunks = new ConcurrentHashMap<>();
	}

	public boolean isStopping() {
		return cancelRequested || System.currentTimeMillis() > deadline;
	}

	public boolean isFinished() {
		return status == RunStatus.COMPLETED
				|| status == RunStatus.PARTIAL
				|| status == RunStatus.FAILED
				|| status == RunStatus.CANCELLED;
	}

	public long getElapsedMs() {
		long from = startedMs > 0 ? startedMs : System.currentTimeMillis();
		long to = finishedMs > 0 ? finishedMs : System.currentTimeMillis();
		return Math.max(0, to - from);
	}

	public void advance(RunStage stage, String message) {
		this.message = message;
		this.stage = stage;
	}

	public void addSubQuestion(DeepSubQuestion subQuestion) {
		plan.add(subQuestion);
	}

	public List<DeepSubQuestion> getPlanSnapshot() {
		synchronized (plan) {
			return new ArrayList<>(plan);
		}
	}

	public List<DeepSubQuestion> getPlan() {
		return plan;
	}

	public DeepNote addNote(String documentId, String uri, String subQuestion, String text) {
		synchronized (noteList) {
			for (DeepNote existing : noteList) {
				if (existing.getDocumentId() != null && existing.getDocumentId().equals(documentId)
						&& existing.getText() != null && existing.getText().equals(text)) {
					existing.addSubQuestion(subQuestion);
					return existing;
				}
			}
			String marker = markerByDocument.get(documentId);
			if (marker == null) {
				marker = "S" + (markerByDocument.size() + 1);
				markerByDocument.put(documentId, marker);
			}
			DeepNote note = new DeepNote(marker, documentId, uri, subQuestion, text);
			noteList.add(note);
			this.notes = noteList.size();
			return note;
		}
	}

	public List<DeepNote> getNoteList() {
		synchronized (noteList) {
			return new ArrayList<>(noteList);
		}
	}

	public List<String> getContradictions() {
		return contradictions;
	}

	public List<String> getContradictionsSnapshot() {
		synchronized (contradictions) {
			return new ArrayList<>(contradictions);
		}
	}

	public void addDisagreement(DeepDisagreement disagreement) {
		disagreements.add(disagreement);
	}

	public List<DeepDisagreement> getDisagreementsSnapshot() {
		synchronized (disagreements) {
			return new ArrayList<>(disagreements);
		}
	}

	public boolean markDocumentSeen(String documentId) {
		return documentsSeen.add(documentId);
	}

	public boolean markNoted(String subQuestion, String documentId) {
		return notedPairs.add(subQuestion + "\u0000" + documentId);
	}

	public int getDocumentsSeenCount() {
		return documentsSeen.size();
	}

	/**
	 * Record the full text of a source the run just opened (its fetched chunks). Accumulates
	 * across calls.
	 */
	public void addSourceTexts(String documentId, Collection<String> texts) {
		if (documentId == null || texts == null || texts.isEmpty()) {
			return;
		}
		Set<String> held = sourceTexts.computeIfAbsent(documentId, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
		// Insertion-ordered, first-opened.
		sourceOrder.add(documentId);
		for (String text : texts) {
			if (text != null && !text.trim().isEmpty()) {
				held.add(text);
			}
		}
	}

	/**
	 * The full text recorded for a document; empty if none.
	 */
	public List<String> getSourceTexts(String documentId) {
		Set<String> held = documentId != null ? sourceTexts.get(documentId) : null;
		if (held == null) {
			return new ArrayList<>();
		}
		synchronized (held) {
			return new ArrayList<>(held);
		}
	}

	/**
	 * The documents this run actually opened, in first-read order.
	 */
	public List<String> getSourceDocumentIds() {
		synchronized (sourceOrder) {
			return new ArrayList<>(sourceOrder);
		}
	}

	/**
	 * Remember the source chunks read for a (sub-question, document) pair.
	 */
	public void putFetchedChunks(String subQuestion, String documentId, List<String> chunks) {
		if (subQuestion == null || documentId == null || chunks == null) {
			return;
		}
		fetchedChunks.put(subQuestion + "\u0000" + documentId, new ArrayList<>(chunks));
	}

	/**
	 * Chunks read earlier for a (sub-question, document) pair this run, or null if
	 * never stored.
	 */
	public List<String> getFetchedChunks(String subQuestion, String documentId) {
		List<String> chunks = subQuestion != null && documentId != null
				? fetchedChunks.get(subQuestion + "\u0000" + documentId)
				: null;
		return chunks != null ? new ArrayList<>(chunks) : null;
	}

	/**
	 * Remember that a document's first chunk was read.
	 */
	public void markFirstChunk(String documentId) {
		if (documentId != null) {
			firstChunks.add(documentId);
		}
	}

	/**
	 * Whether a document's first chunk was read before.
	 */
	public boolean hasFirstChunk(String documentId) {
		return documentId != null && firstChunks.contains(documentId);
	}

	/**
	 * The run's collection scope (see {@link #collections}); null until set.
	 */
	public String getCollections() {
		return collections;
	}

	public void setCollections(String collections) {
		this.collections = collections;
	}

	/**
	 * Record a query as tried this run; false if it was already tried (dedupe).
	 */
	public boolean markQueryTried(String query) {
		return queriesTried.add(query);
	}

	/**
	 * The unanswered premise of the question, or null.
	 */
	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getDeepId() {
		return deepId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getClientId() {
		return clientId;
	}

	public SearchRequest getRequest() {
		return request;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public long getDeadline() {
		return deadline;
	}

	public RunStatus getStatus() {
		return status;
	}

	public void setStatus(RunStatus status) {
		this.status = status;
	}

	public RunStage getStage() {
		return stage;
	}

	public void setStage(RunStage stage) {
		this.stage = stage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public int getNotes() {
		return notes;
	}

	public void setNotes(int notes) {
		this.notes = notes;
	}

	public int getDocumentsRead() {
		return documentsRead;
	}

	public void setDocumentsRead(int documentsRead) {
		this.documentsRead = documentsRead;
	}

	public long getStartedMs() {
		return startedMs;
	}

	public void setStartedMs(long startedMs) {
		this.startedMs = startedMs;
	}

	public long getFinishedMs() {
		return finishedMs;
	}

	public void setFinishedMs(long finishedMs) {
		this.finishedMs = finishedMs;
	}

	public LocalDateTime getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(LocalDateTime startedTime) {
		this.startedTime = startedTime;
	}

	public LocalDateTime getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(LocalDateTime completedTime) {
		this.completedTime = completedTime;
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

	public void setCancelRequested(boolean cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public List<?> getResults() {
		return results;
	}

	public void setResults(List<?> results) {
		this.results = results;
	}

	@Override
	public String toString() {
		return "DeepSearchRun{" + "deepId='" + deepId + '\'' + " clientId='" + clientId + '\'' + " status='" + status + '\''
				+ " stage='" + stage + '\'' + " round='" + round + '\'' + '}';
	}
}
