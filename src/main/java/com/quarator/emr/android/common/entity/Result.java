package com.quarator.emr.android.common.entity;

/** Success entity of calls that return nothing but an acknowledgement. */
public class Result {
}
