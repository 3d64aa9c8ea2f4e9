// Stand-in for the Baidu speech synthesizer (com.baidu.tts.client, not served by any registry; it
// needs the maker's keys and native library): hands the text on to android.speech.tts.TextToSpeech.
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class SpeechSynthesizer implements TextToSpeech.OnInitListener {
	private final TextToSpeech tts;
	private int next;

	public SpeechSynthesizer(Context context) {
		tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && tts != null) {
			tts.setLanguage(Locale.CHINA);
		}
	}

	/** Queues the text after what is being spoken; 0 when queued, else the engine's error. */
	public int speak(String text) {
		return tts.speak(text, TextToSpeech.QUEUE_ADD, null, "tts" + (next++));
	}
}
