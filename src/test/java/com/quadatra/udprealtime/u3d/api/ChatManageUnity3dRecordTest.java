/*
 * Records twice through the Unity entry, with SpokenMic as the microphone and a FileServer on a
 * free port keeping its files in a temporary folder, then plays the uploaded file by URL.
 * SpokenMic holds each recording at 1.5 s until stopRecord runs, so the durations are fixed.
 * Replies are read from stdout through UnityReplies, and closing it restores System.out.
 */
package com.quadatra.udprealtime.u3d.api;

import com.quadatra.voice.lib.SpokenMic;
import com.quadatra.voice.lib.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quadatra.udprealtime.u3d.api.UnityReplies.assertResult;
import static org.junit.Assert.assertTrue;

/**
 * The record and play jobs through the Unity entry: ChatManageUnity3dExtension -> QuadaTraLib's
 * VoiceFileManager -> the stand-in FileServer, with a voiced tone as the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManageUnity3dRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordUploadAndPlay() throws Exception {
        // The port is kept to check that the upload URL points at this server.
        int port = StandIns.startFileServer(folder.newFolder("files"));
        SpokenMic mic = new SpokenMic();
        try (UnityReplies replies = new UnityReplies()) {
            ChatManageUnity3dExtension unity = UnityReplies.startUnity();
            unity.ChatSDKInit(2, "app1", 1, "Game");
            assertResult(0, replies.await("onSDKInitDidFinish", ""));

            // Unity mode 3 is library mode 1: record only, so no url
            unity.startRecord(3, false, "e1");
            // Blocks until the mic has given 1.5 s, then calls stopRecord and lets the held read
            // continue.
            mic.stopAfterSpeaking(unity::stopRecord);
            String recorded = replies.await("onRecordCompleteNotify", "");
            assertResult(0, recorded);
            // The 1.5 s recording must report an .amr path, voiceDuration 1 and ext1 e1.
            assertTrue(recorded, recorded.matches(".*\"filePath\":\"[^\"]+\\.amr\",\"voiceDuration\":1,\"ext1\":\"e1\".*"));
            // Even in record-only mode an onUploadVoiceResp arrives, with an empty voiceUrl.
            assertTrue(replies.await("onUploadVoiceResp", "\"ext1\":\"e1\"").contains("\"voiceUrl\":\"\""));

            // Unity mode 1 is library mode 2: record and upload
            unity.startRecord(1, false, "e2");
            mic.stopAfterSpeaking(unity::stopRecord);
            String uploaded = replies.await("onUploadVoiceResp", "\"ext1\":\"e2\"");
            assertResult(0, uploaded);
            Matcher url = Pattern.compile("\"voiceUrl\":\"(http://127\\.0\\.0\\.1:" + port + "/[^\"]+)\"").matcher(uploaded);
            assertTrue(uploaded, url.find());

            unity.startPlayVoiceByUrl(url.group(1));
            assertResult(0, replies.await("onPlayAudioCompleteNotify", ""));

            unity.startPlayVoice("");
            // An empty argument must end play with result 10010.
            assertResult(10010, replies.await("onPlayAudioCompleteNotify", ""));
        }
    }
}
