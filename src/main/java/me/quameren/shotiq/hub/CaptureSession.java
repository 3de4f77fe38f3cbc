/*
 * Holds one capture session's fixed parameters together with an ordered list of captured items
 * shared across threads. Every list method synchronizes on the session instance, so adds, removals
 * and reads from different threads do not interleave, and readers get copies rather than the live
 * list. Null items are dropped on entry and skipped when searching.
 */
package me.quameren.shotiq.hub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CaptureSession {
    /**
     * Session parameters are final and set once in the constructor; nothing here validates them or
     * treats a null as special.
     */
    public final String missionId;
    public final String sessionId;
    public final String sessionNonce;
    public final String atidSeed;
    public final String reporterId;
    public final String externalTmt;
    public final boolean reviqMode;
    public final String returnUrl;

    // Mutable list; all access is synchronized.
    private final ArrayList<CapturedItem> items = new ArrayList<>();

    public CaptureSession(String missionId,
                          String sessionId,
                          String sessionNonce,
                          String atidSeed,
                          String reporterId,
                          String externalTmt,
                          boolean reviqMode,
                          String returnUrl) {
        this.missionId = missionId;
        this.sessionId = sessionId;
        this.sessionNonce = sessionNonce;
        this.atidSeed = atidSeed;
        this.reporterId = reporterId;
        this.externalTmt = externalTmt;
        this.reviqMode = reviqMode;
        this.returnUrl = returnUrl;
    }

    public synchronized void add(CapturedItem it) {
        if (it == null) return;
        items.add(it);
    }

    /**
     * Clears first, so a null or all-null list leaves the session empty.
     */
    public synchronized void replaceAll(List<CapturedItem> newItems) {
        items.clear();
        if (newItems == null) return;
        for (CapturedItem it : newItems) {
            if (it == null) continue;
            items.add(it);
        }
    }

    /**
     * Removes only the first item whose contentId equals the argument and reports whether one was
     * found; a null or empty id never matches.
     */
    public synchronized boolean removeByContentId(String contentId) {
        if (contentId == null || contentId.isEmpty()) return false;
        Iterator<CapturedItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            CapturedItem capturedItem = iterator.next();
            if (capturedItem == null) continue;
            if (contentId.equals(capturedItem.contentId)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Items keep insertion order, so this is the most recently added or last supplied item, or
     * null when the list is empty.
     */
    public synchronized CapturedItem getLatestItem() {
        if (items.isEmpty()) return null;
        return items.get(items.size() - 1);
    }

    /** Returns an unmodifiable snapshot copy of the items. */
    public synchronized List<CapturedItem> getItems() {
        // Copies under the lock, so later changes to the session do not show up in the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    public synchronized int size() { return items.size(); }

    public synchronized boolean isEmpty() { return items.isEmpty(); }

    public synchronized void clear() { items.clear(); }
}
