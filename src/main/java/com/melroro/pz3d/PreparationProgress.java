/*
 * One stage name with completed and total counts; the short form sets both to 0, and NONE discards
 * updates.
 */
package com.melroro.pz3d;

import java.util.function.Consumer;

/**
 * One observable preparation phase.
 */
record PreparationProgress(String stage, long completed, long total) {
    static final Consumer<PreparationProgress> NONE = ignored -> {
    };

    PreparationProgress(String stage) {
        this(stage, 0, 0);
    }
}
