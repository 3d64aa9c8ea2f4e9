// Stand-in for the Baidu speech synthesizer's error type.
package com.baidu.tts.client;

public class SpeechError {
}
