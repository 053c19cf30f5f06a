package com.meltatra.portalserver.netfile;

import java.io.File;

// A file that MultipartRequest saved: its folder, its name there and its content type.
class UploadedFile {

    private String dir;
    private String filename;
    private String type;

    UploadedFile(String dir, String filename, String type) {
        this.dir = dir;
        this.filename = filename;
        this.type = type;
    }

    public String getContentType() {
        return type;
    }

    public String getFilesystemName() {
        return filename;
    }

    /**
     * Null when either the folder or the name is unset; otherwise the two are joined with the
     * platform separator.
     */
    public File getFile() {
        if (dir == null || filename == null) {
            return null;
        } else {
            return new File(dir + File.separator + filename);
        }
    }
}
