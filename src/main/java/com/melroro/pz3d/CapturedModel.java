package com.melroro.pz3d;

import java.util.List;

/** A model that resolves on its own and then replaces the geometry it was captured with. */
interface CapturedModel{
    ModelCache.Ref request();
    /**
     * Returns true when the resident asset changed since the last poll, so apply may produce
     * different output.
     */
    boolean poll();
    boolean ready();

    /** Apply this model's removals and additions to the builder. */
    void apply(CapturedVisual.Builder builder);

    /** Flat quads this model draws in place of the replaced geometry. */
    default List<Ground.Quad>layers(){return List.of();}
}
