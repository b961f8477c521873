package com.velvino.video;

/**
 * One album cell of the album page: its name, the first video's uri and how many videos it holds.
 */
public class AlbumDTO {
    public String name;
    public String cover;
    public int videoCount;
}
