package com.quadatra.speech.recognition.model;

/**
 * gender is 1 for male, 2 for female and -1 when recognition failed.
 */
public class GenderRecognitionResult extends RecognitionResult {
    private int gender;

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
