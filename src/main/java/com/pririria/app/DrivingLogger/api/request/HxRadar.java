/*
 * Plain holder for one speed camera entry parsed from the traffic service.
 */
package com.pririria.app.DrivingLogger.api.request;

public class HxRadar {

    public int direction;
    public int speedlimit;
    public double latitude;
    public double longitude;
    public double distance;

}
