/*
 * Declares an empty class with no fields or methods.
 */
package com.norletix.audio.base;

public class AudioFilePlayerMediaCodecImpl {
}
