/*
 * Pairs a file with its length, read once at construction, so the reported size stays fixed
 * afterward.
 */
package com.telretra.cache;

import java.io.File;

public class CachedFile{
    public File mFile;
    public long mSize;
    public CachedFile(File f){
        mFile=f;
        mSize=f.length();
    }
    public File getFile() {
        return mFile;
    }
    public long getSize(){
        return mSize;
    }
}
