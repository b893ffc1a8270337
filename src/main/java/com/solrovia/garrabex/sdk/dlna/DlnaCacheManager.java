/*
 * Keeps a folder named "cache" under the app's private files directory and deletes files in it
 * once they reach a set age. clearExpiredCache first creates the folder with a .nomedia marker
 * when it is missing. It then walks the listing from listCacheFiles and removes every file except
 * that marker whose age meets cacheAgeMinutes.
 */
package com.solrovia.garrabex.sdk.dlna;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DlnaCacheManager {
    
    private Context context;
    private ArrayList cachedFiles;
    
    private static Map sessionMap = new HashMap();
    private static long cacheAgeMinutes = 0;
    
    public DlnaCacheManager(Context context){
        
        this.context = context;
        this.cachedFiles = new ArrayList();        
    }
    
    /**
     * Yields an empty list instead of null when listFiles fails, for example when the folder does
     * not exist, so callers can loop without a check. The path must match the one built in
     * clearExpiredCache.
     */
    private List listCacheFiles(){
        List result;
        
        
        File[] files = new File(context.getFilesDir().getAbsolutePath()+"/cache").listFiles();
        
        if(files==null){
            result = Collections.emptyList();
        }else{
            result = Arrays.asList(files);
        }
        
        return result;
        
    }
    
    protected boolean clearExpiredCache(){
        boolean filesRemoved = false;
        long now;
        long timeDeltaMinutes;
        long lastMod;
        
        // With no context, nothing on disk is touched and false is returned.
        if(context!=null){
            
            File cacheDir = new File(context.getFilesDir().getAbsolutePath()+"/cache");
            if(!cacheDir.exists()){
                // The marker is created only when this call made the folder, and a failure to
                // create it is ignored.
                if(cacheDir.mkdirs()){
                    File noMedia = new File(cacheDir,".nomedia");
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        //Failed to create no media file
                    }
                    
                }
            }
            
            for(File f:(List<File>)listCacheFiles()){
                now = new Date().getTime();
                lastMod = f.lastModified();
                // Integer division truncates to whole minutes, so a file 119,999 ms old counts as
                // 1. With cacheAgeMinutes at 0, every listed file other than .nomedia qualifies.
                timeDeltaMinutes = (now-lastMod)/60000;
                if(timeDeltaMinutes>=cacheAgeMinutes && !f.getName().equals(".nomedia")){
                    f.delete();
                    // Set as soon as a delete is attempted; the result of delete() is not checked.
                    filesRemoved = true;
                }
            }
        }
        
        return filesRemoved;
    }
    
    
}
