/*
 * Plain data holder for a video's id, title, duration, size and file path.
 */
package com.quarator.emr.android.doctor.easemob.domain;

public class VideoEntity {
    //视频id
    public int ID;
    public String title;
    public  int duration;
    public int size;
    public String filePath;
}
