package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The meshes (groups) whose arrays stay resident in GPU arenas. begin names the groups needed
 * now; step then works out, within a budget, which arrays, sections and groups of the previous
 * lease are no longer needed. Everything compares by identity.
 */
final class ResourceLeases<T> {
    private Set<List<T>> groups = identitySet(), sections = identitySet();
    private Set<T> elements = identitySet();
    private Set<List<T>> nextGroups = identitySet(), nextSections = identitySet();
    private Set<T> nextElements = identitySet();
    private final List<T> released = new ArrayList<>();
    private final List<List<T>> releasedSections = new ArrayList<>(), releasedGroups = new ArrayList<>();
    private Iterator<List<T>> requiredCursor, oldSections, oldGroups;
    private boolean done = true;

    private static <E> Set<E> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** Starts a new lease of these groups; the previous one is released by step. */
    void begin(List<List<T>> required) {
        requiredCursor = required.iterator();
        nextGroups = identitySet();
        nextSections = identitySet();
        nextElements = identitySet();
        released.clear();
        releasedSections.clear();
        releasedGroups.clear();
        oldSections = null;
        oldGroups = null;
        done = false;
    }

    /** Resumable: false when the budget ran out first; true once the release lists are complete. */
    boolean step(UploadBudget budget) {
        if (done) return true;
        for (int steps = 0; requiredCursor.hasNext(); ) {
            if ((steps++ & 63) == 0 && !budget.timeAvailable()) return false;
            var group = requiredCursor.next();
            if (!nextGroups.add(group)) continue;
            for (var section : ChunkLists.sections(group)) if (nextSections.add(section)) nextElements.addAll(section);
        }
        if (oldSections == null) oldSections = sections.iterator();
        for (int steps = 0; oldSections.hasNext(); ) {
            if ((steps++ & 63) == 0 && !budget.timeAvailable()) return false;
            var section = oldSections.next();
            if (nextSections.contains(section)) continue;
            releasedSections.add(section);
            for (var element : section) if (!nextElements.contains(element) && elements.remove(element)) released.add(element);
        }
        if (oldGroups == null) oldGroups = groups.iterator();
        while (oldGroups.hasNext()) {
            var group = oldGroups.next();
            if (!nextGroups.contains(group)) releasedGroups.add(group);
        }
        groups = nextGroups;
        sections = nextSections;
        elements = nextElements;
        done = true;
        return true;
    }

    /** Arrays leased before and not now. */
    List<T> released() {
        return released;
    }

    List<List<T>> releasedSections() {
        return releasedSections;
    }

    List<List<T>> releasedGroups() {
        return releasedGroups;
    }

    /** Sections of the current lease. */
    Set<List<T>> sections() {
        return sections;
    }
}
