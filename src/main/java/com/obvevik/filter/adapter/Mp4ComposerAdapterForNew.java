/*
 * Connects the com.daasuu.composeNew Mp4Composer to the adapter contract, using either file paths
 * or content URIs turned into descriptors by the parent. runMp4Composer attaches a listener,
 * applies the settings stored in the parent, and starts the composer. Each callback records the
 * outcome in the shared state and opens conditionVariable to release the waiting caller. On
 * failure, the cause is wrapped with a report of the target settings and the encoder and decoder
 * capabilities.
 */
package com.obvevik.filter.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.daasuu.composeNew.FillMode;
import com.daasuu.composeNew.Rotation;
import com.daasuu.composeNew.composer.Mp4Composer;

public class Mp4ComposerAdapterForNew extends AbstractMp4ComposerAdapter implements Mp4ComposerAdapter {

	private static final String TAG = "Mp4ComposerAdapter";

	private final Mp4Composer mp4Composer;

	public Mp4ComposerAdapterForNew(String src, String dst) {
		mp4Composer = new Mp4Composer(src, dst);
	}

	public Mp4ComposerAdapterForNew(Context context, Uri src, Uri dst) {
		super(context, src, dst);
		// The descriptors come from the parent, which received the URIs in the super call just
		// above.
		mp4Composer = new Mp4Composer(getSrcFileDescriptor(), getDstFileDescriptor());
	}

	@Override
	public void cancel() {
		Log.d(TAG, "cancel():");
		mp4Composer.cancel();
	}

	@Override
	protected void runMp4Composer() {
		Log.d(TAG, "runMp4Composer():");

		// Each terminal callback writes state before opening conditionVariable, so a released
		// waiter reads the final outcome.
		mp4Composer.listener(new Mp4Composer.Listener() {
			@Override
			public void onProgress(double progress) {
				Log.d(TAG, "onProgress(): " + progress);
				// Converts a fractional progress into a percentage, so 0.456 becomes 46.
				setVideoProgress((int) Math.round(progress * 100));
			}

			@Override
			public void onCompleted() {
				setVideoProgress(100);
				state = AdapterResult.SUCCESS;
				conditionVariable.open();
			}

			@Override
			public void onCanceled() {
				state = AdapterResult.CANCELLED;
				conditionVariable.open();
			}

			@Override
			public void onFailed(Exception exception) {
				// -1 marks failure in the progress value.
				setVideoProgress(-1);
				state = AdapterResult.FAILED;

				// The report reflects the settings and codec lists at the moment of failure.
				String currentReport = makeCurrentReport();
				String decoderReport = makeMediaCodecReportSrc();
				String encoderReport = makeMediaCodecReportDst();

				String report = "\n--------- TARGET\n" + currentReport
						+ "\n--------- ENCODER CAPABILITIES\n" + encoderReport
						+ "\n--------- DECODER CAPABILITIES\n" + decoderReport;

				setEncodingException(new RuntimeException(report, exception));
				// The waiter is released only once the exception is set, so runBlocking finds it.
				conditionVariable.open();
			}
		})
				.filter(new LutEffect(lutData))
				.size(width, height)
				.videoBitrate(bitrate)
				.flipVertical(flipVertical)
				.rotation(mapRotation(rotation))
				.fillMode(mapFillMode(fillMode));

		// The listener and all settings are attached above so they are in place before encoding
		// begins.
		mp4Composer.start();

	}

	/**
	 * Maps one-to-one by name; a null argument throws NullPointerException at the switch instead
	 * of reaching default.
	 */
	private static Rotation mapRotation(AdapterRotation rotation) {
		switch (rotation) {
			case NORMAL:
				return Rotation.NORMAL;
			case ROTATION_90:
				return Rotation.ROTATION_90;
			case ROTATION_180:
				return Rotation.ROTATION_180;
			case ROTATION_270:
				return Rotation.ROTATION_270;
			default:
				return Rotation.NORMAL;
		}
	}

	/**
	 * Maps one-to-one by name; as with mapRotation, a null argument throws at the switch.
	 */
	private static FillMode mapFillMode(AdapterFillMode fillMode) {
		switch (fillMode) {
			case PRESERVE_ASPECT_FIT:
				return FillMode.PRESERVE_ASPECT_FIT;
			case PRESERVE_ASPECT_CROP:
				return FillMode.PRESERVE_ASPECT_CROP;
			case CUSTOM:
				return FillMode.CUSTOM;
			default:
				return FillMode.PRESERVE_ASPECT_FIT;
		}
	}

}
