package com.velvino.video;

/**
 * One device video as VideoQuery reads it from MediaStore. Public fields, so fastjson2 turns it
 * into the JSON the album rows bind to.
 */
public class VideoDTO {
    public long id;
    public String name;
    public String duration;
    public String size;
    public String addDate;
    public int width;
    public int height;
    public String mimeType;
    public String album;
    public String albumValue;
    public String resolution;
    public String uri;
}
