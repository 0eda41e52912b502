/*
 * Tracks the files in the two content cache folders and their total byte size, and trims that
 * cache. The singleton scans both folders once; addFile appends each new file and, once the total
 * passes MEM_LIMIT_UP, deletes from the head until it is back at or below MEM_LIMIT_DOWN. Other
 * calls delete everything every 48 hours or only files older than two days. Mutating methods are
 * synchronized so the list and the size stay in step.
 */
package com.jalvito.util;

import android.content.Context;

import com.jalvito.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class SDCardManager {

    /**
     * removeFiles evicts from index 0, so the list has to stay oldest-first, with new files
     * appended at the tail.
     */
    private LinkedList<File> files = new LinkedList<File>();
    /**
     * Sum of File.length taken when each file was listed or added; it is not re-read from disk.
     */
    private long size = 0;
    private Context context = null;

    public static final String PREFS_DATE = "last_clear_date";
    // ustaw te wartości
    public static final int MEM_LIMIT_DOWN = 90 * 1024 * 1024;
    public static final int MEM_LIMIT_UP = 100 * 1024 * 1024;

    public static SDCardManager manager = null;

    public static SDCardManager getInstance() 
    {
        if (manager == null) 
        {
               // The lock is taken only while no instance exists, and the second null test stops
               // two threads that both passed the first test from each building one.
               synchronized (SDCardManager.class) 
               {
                    if (manager == null) 
                    {
                    	manager = new SDCardManager();
                    }
               }            
        }
        return manager;
    }

    private SDCardManager() {
        context = App.getContext();
        initSize();
    }

    /**
     * Scans both cache directories once. The list is then ordered with the least recently modified
     * files first.
     */
    private void initSize() {
        String[] files = SDCardUtil.getContentDir(context).list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = new File(SDCardUtil.getContentDir(context) + "/" + files[i]);
                this.files.add(file);
                this.size += file.length();
            }
        }

        String[] bigFiles = SDCardUtil.getContentDirBigPhoto(context).list();
        if (bigFiles != null) {
            for (int i = 0; i < bigFiles.length; i++) {
                File file = new File(SDCardUtil.getContentDirBigPhoto(context) + "/" + bigFiles[i]);
                this.files.add(file);
                this.size += file.length();
            }
        }

        Collections.sort(this.files, new Comparator<File>() {

            @Override
            public int compare(File file, File another) {
                return file.lastModified() < another.lastModified() ? -1 : (file.lastModified() == another
                        .lastModified()) ? 0 : 1;
            }
        });
    }

    @SuppressWarnings("unused")
    private synchronized void removeFiles() {

        // Deletes from the head of the list. After initSize that is the oldest file; files added
        // later are appended at the tail.
        while (size > MEM_LIMIT_DOWN) {

            size -= files.get(0).length();
            files.get(0).delete();
            LogUtil.logI("size : " + size + " files.size : " + files.size());
            files.remove(0);
        }

    }

    public synchronized void addFile(File file) {
        files.add(file);
        // The length is read at registration, so the file should be fully written before it is
        // added.
        size += file.length();
        if (size > MEM_LIMIT_UP)
            removeFiles();
    }

    public synchronized void checkAndRemoveFiles() {
        long lastClearDate = PreferencesUtil.getLong(PREFS_DATE);
        long currentDate = Calendar.getInstance().getTimeInMillis();

        // With no stored date (the -1 default), the first call only records the time and deletes
        // nothing.
        if (lastClearDate == -1) {
            PreferencesUtil.putLong(PREFS_DATE, currentDate);
        } else {
            // Whole hours since the last clear, because the division is done on longs before the
            // cast; e.g. 47 h 59 min gives 47, so the clear waits.
            double interval = ((currentDate - lastClearDate) / 1000 / 60 / 60);
            if (interval >= 48) {
                removeAllFiles();
                PreferencesUtil.putLong(PREFS_DATE, currentDate);
            }
        }
    }

    public synchronized void removeAllFiles() {
        for (File f : files) {
            f.delete();
        }
        files.clear();
        size = 0;
    }

    public synchronized void removeAllOldFiles() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long age = 2 * 24 * 60 * 60 * 1000L;

        ArrayList<Integer> tempIndex = new ArrayList<Integer>();
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if ((currentTime - f.lastModified()) > age) {
                size -= f.length();
                f.delete();
                tempIndex.add(i);
            }
        }

        // remove from the highest index down so earlier removals don't shift later ones
        for (int j = tempIndex.size() - 1; j >= 0; j--)
            files.remove((int) tempIndex.get(j));

    }
}
