/*
 * Holds a score and comment for a ride, linked by ride and user ids; Model's empty save applies.
 */
package com.peldafen.passenger.data.models;

public class Rating extends Model {
    private String comment;
    private String rideId;
    private Long score;
    private String userId;

    public String getComment() {
        return comment;
    }

    public String getRideId() {
        return rideId;
    }

    public Long getScore() {
        return score;
    }

    public String getUserId() {
        return userId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public void setScore(int score) {
        // Boxes the int as a Long, so getScore returns null until a score is set.
        this.score = new Long(score);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
