/*
 * Stand-in for the Apptimize A/B testing SDK (com.apptimize.Apptimize), written for this project
 * from its callers. No experiments are set up here, so there are no variants: getVariants answers
 * an empty map and every test runs its default. Forced variant ids and user attributes are kept in
 * memory for the run; disable() stops A/B testing for the rest of the run.
 */
package com.apptimize;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Apptimize {
    private static final Map<String, Object> USER_ATTRIBUTES = new HashMap<>();
    private static final Set<Long> FORCED_VARIANT_IDS = new HashSet<>();
    private static boolean disabled;

    private Apptimize() {
    }

    /** Sets a user attribute that experiments may target. */
    public static synchronized void setUserAttribute(@NonNull String attributeName, @Nullable String attributeValue) {
        if (!disabled) {
            USER_ATTRIBUTES.put(attributeName, attributeValue);
        }
    }

    /** Sets a user attribute that experiments may target. */
    public static synchronized void setUserAttribute(@NonNull String attributeName, boolean attributeValue) {
        if (!disabled) {
            USER_ATTRIBUTES.put(attributeName, attributeValue);
        }
    }

    /** Stops A/B testing for the rest of the run: forced variants are dropped and nothing is forced again. */
    public static synchronized void disable() {
        disabled = true;
        FORCED_VARIANT_IDS.clear();
    }

    /**
     * All variants of all experiments, by variant id, each a map with "experimentName" and
     * "variantName" (and the ids). No experiments are set up here, so the map is empty.
     */
    @NonNull
    public static synchronized Map<Long, Map<String, Object>> getVariants() {
        return Collections.emptyMap();
    }

    /** Forces a variant by its id for this run. */
    public static synchronized void forceVariant(long variantId) {
        if (!disabled) {
            FORCED_VARIANT_IDS.add(variantId);
        }
    }

    public static synchronized void clearForcedVariant(long variantId) {
        FORCED_VARIANT_IDS.remove(variantId);
    }

    public static synchronized void clearAllForcedVariants() {
        FORCED_VARIANT_IDS.clear();
    }
}
