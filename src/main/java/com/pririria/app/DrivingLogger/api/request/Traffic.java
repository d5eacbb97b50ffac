/*
 * Plain holder for one reported traffic jam or police point and its expiry.
 */
package com.pririria.app.DrivingLogger.api.request;

public class Traffic {

    public double latitude;
    public double longitude;

    public String exp_secs;

}
