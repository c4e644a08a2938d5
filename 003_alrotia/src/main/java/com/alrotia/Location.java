/*
 * A single position fix that code in this package fills in field by field and callers only read.
 */
package com.alrotia;

public class Location {

    long timestamp;
    /**
     * The provider's getLocation keeps waiting while this is false.
     */
    boolean valid;
    QualifiedCoordinates qualifiedCoordinates;
    private float speed;
    private float course;

    void setSpeed(float speed) {
	this.speed = speed;
    }

    void setCourse(float course) {
	this.course = course;
    }

    public boolean isValid() {
	return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
	return qualifiedCoordinates;
    }
}
