/*
 * Holds mic entries keyed by user id. A repeating task on the CommonLib background looper wipes
 * them every 5 seconds until stopTimer. Every method locks the instance. The map exists only after
 * startTimer: before that, put and remove do nothing, getMic returns null, and getMicQueryList
 * fails on the null map.
 */
package com.quadatra.voice.lib.service;

import android.os.Handler;

import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.msg.MicQueryListRes;
import com.lib.commonlib.CommonLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MicQueueManager {
    private Map<String,MicInfo> micMap;
    private Runnable refreshTask;
    private Handler handler;

    /**
     * Copies the current values into a new list, so later map changes do not alter the returned
     * result.
     */
    public synchronized MicQueryListRes getMicQueryList() {
        MicQueryListRes micQueryListRes = new MicQueryListRes();
        List<MicInfo> micInfoList = new ArrayList<>();
        for(Map.Entry<String,MicInfo> entry : micMap.entrySet()){
            micInfoList.add(entry.getValue());
        }
        micQueryListRes.setMicInfoList(micInfoList);
        return micQueryListRes;
    }

    public synchronized void startTimer(){
        if(micMap == null){
            micMap = new HashMap<>();
        }
        handler = new Handler(CommonLib.getInstance().getBackLooper());
        // clears the mic map every 5 seconds
        refreshTask = new Runnable() {
            @Override
            public void run() {
                clearMics();
                // The task reposts itself after each wipe, so clearing repeats every 5000 ms until
                // its callbacks are removed.
                handler.postDelayed(refreshTask,5000L);
            }
        };
        handler.postDelayed(refreshTask,5000L);
    }

    public synchronized void stopTimer(){
        if(refreshTask != null){
            // Removes pending runs, then wipes once more. The map object remains, so putMic still
            // stores entries afterwards.
            handler.removeCallbacks(refreshTask);
            clearMics();
        }
    }

    private synchronized void clearMics(){
        if(micMap != null){
            micMap.clear();
        }
    }

    public synchronized MicInfo getMic(String uid) {
        if(micMap!= null){
            return micMap.get(uid);
        }
        return null;
    }

    public synchronized void putMic(MicInfo micInfo) {
        if(micMap != null){
            // A second entry for the same user id replaces the first.
            micMap.put(micInfo.getUserId(),micInfo);
        }
    }

    public synchronized void removeMic(String uid) {
        if(micMap != null){
            if(micMap.containsKey(uid)){
                micMap.remove(uid);
            }
        }
    }

}
