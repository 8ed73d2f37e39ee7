/*
 * Intent action strings, kept as shared constants, for camera capture, single pick and multiple
 * pick.
 */
package com.quarator.emr.android.doctor.activity;

public class Action {
    public static final String ACTION_CAMERA = "BYK.ACTION_CAMERA";
    public static final String ACTION_MULTIPLE_PICK = "BYK.ACTION_MULTIPLE_PICK";
    public static final String ACTION_PICK = "BYK.ACTION_PICK";
}
