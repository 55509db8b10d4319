package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * How long the nearest taxi needs to reach a pickup point.
 */
public class Eta extends Model {
    private Duration duration;

    public Duration getDuration() {
        return duration;
    }

    /**
     * A travel time; value is in seconds.
     */
    public static class Duration implements Serializable {
        /**
         * Boxed, so an answer without a value gives null, and unboxing it throws.
         */
        private Long value;

        public Long getValue() {
            return value;
        }
    }
}
