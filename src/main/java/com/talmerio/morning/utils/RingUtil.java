/*
 * Offers a shared singleton that vibrates, plays a looping ring on the alarm audio stream, and
 * counts days to the next repeat day. The Vibrator is fetched lazily from whichever Context
 * arrives first. playSound picks a data source from ringPath: a file path, a bundled asset, or the
 * default asset. It prepares and starts playback only when the alarm volume is above zero. If a
 * ring fails to prepare, it retries with the default. stopPlay stops playback and closes the asset
 * descriptor. getLastDayOfWeek accumulates into plusDay, so plusDay must be reset through
 * setPlusDay(0) before each new computation.
 */
package com.talmerio.morning.utils;

import android.app.Service;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

/**
 * One MediaPlayer and one asset descriptor are shared. Each playSound releases the previous player,
 * closes the previous descriptor and creates a new player.
 */
public class RingUtil {
    private Vibrator vib;
    private MediaPlayer player;
    private AssetFileDescriptor fd;
    /**
     * Counts days for getLastDayOfWeek. It keeps growing across calls until it is reset.
     */
    private int plusDay = 0;

    private RingUtil() {

    }

    public static RingUtil getInstance() {
        return RingUtilLoader.ringUtil;
    }

    private static class RingUtilLoader {
        private static final RingUtil ringUtil = new RingUtil();
    }

    public void Vibrate(Context context, long milliseconds) {
        if (vib == null) {
            vib = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        }
        vib.vibrate(milliseconds);
    }

    public void Vibrate(Context context, long[] pattern, boolean isRepeat) {
        if (vib == null) {
            vib = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        }
        // With a repeat index of 0 the pattern loops from its start until cancelled; -1 plays it
        // once.
        vib.vibrate(pattern, isRepeat ? 0 : -1);
    }


    public void stopVibrate(Context context) {
        if (vib == null) {
            vib = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        }
        vib.cancel();
    }

    public void playSound(Context context, String ringPath) {
        if (player != null) {
            player.release();
        }
        closeRingFile();
        player = new MediaPlayer();
        Log.e("tag", "ringPath="+ringPath);
        // Any non-empty path that does not start with "ring" is passed to MediaPlayer as a file
        // path or URI. Setup errors are only printed, so prepare later throws and triggers the
        // fallback.
        if (ringPath != null && !ringPath.startsWith("ring") && !ringPath.equals("")) {
            try {
                player.setDataSource(ringPath);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            try {
                Log.e("tag", "ringPath111="+ringPath);
                // A path starting with "ring" is opened from the app's assets. A null or empty
                // path opens the default asset.
                if (ringPath != null && !ringPath.equals("") && !ringPath.equals("[]")) {
                    fd = context.getAssets().openFd(ringPath);
                } else {
                    fd = context.getAssets().openFd("ring/dd_attend_class.m4a");
                }
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // At zero alarm volume the new player is neither prepared nor started, so nothing sounds.
        if(volume != 0)
        {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            try {
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
                // A ring that cannot be read or prepared rings the bundled default ring instead.
                if (ringPath != null && !ringPath.equals("")) {
                    playSound(context, "");
                }
            }
        }

    }

    /**
     * Stops without releasing. The player is released at the next playSound.
     */
    public void stopPlay() {
        if (player != null) {
            player.stop();
        }
        closeRingFile();
    }

    private void closeRingFile() {
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getPlusDay() {
        return plusDay;
    }

    public void setPlusDay(int plusDay) {
        this.plusDay = plusDay;
    }

    /**
     * Returns milliseconds until the first weekday, counting from tommorwOfWeek (0–6 with
     * wraparound), that appears in repeatDays. plusDay is raised once per day checked. Example:
     * with plusDay 0, repeatDays {"1","3"} and tommorwOfWeek 2, day 2 misses at plusDay 1 and day
     * 3 matches at plusDay 2, giving 2·86,400,000 = 172,800,000. repeatDays needs at least one
     * value from 0 to 6, or the recursion never ends.
     */
    public long getLastDayOfWeek(String[] repeatDays, int tommorwOfWeek) {
        plusDay++;
        long millsOfDay = 24 * 3600 * 1000;
        boolean isExist = false;
        for (int i = 0; i < repeatDays.length; i++) {
            // A non-numeric entry throws NumberFormatException.
            if (Integer.parseInt(repeatDays[i].trim()) == tommorwOfWeek) {
                isExist = true;
                break;
            }
        }
        if (isExist) {
            return plusDay * millsOfDay;
        } else {
            // After day 6 the search wraps to 0.
            return getLastDayOfWeek(repeatDays, tommorwOfWeek + 1 > 6 ? 0 : tommorwOfWeek + 1);
        }
    }
}
