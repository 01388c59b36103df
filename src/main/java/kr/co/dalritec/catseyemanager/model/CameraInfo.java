/*
 * Holds one stored file's ids, media subtype, MD5 and path; the constructor never sets data, so it
 * stays null until a caller fills it.
 */
package kr.co.dalritec.catseyemanager.model;

/**
 * A stored event clip: its row in the file table, and the file's bytes read by its MD5 name.
 */
public class CameraInfo {
    public int fid;
    public int gid;
    public MediaType subType;
    public String md5;
    public String path;
    public byte[] data;

    public CameraInfo(int fid, int gid, MediaType subType, String md5, String path) {
        this.fid = fid;
        this.gid = gid;
        this.subType = subType;
        this.md5 = md5;
        this.path = path;
    }
}
