/*
 * Connects the com.daasuu.mp4compose Mp4Composer to the adapter contract, built from paths or from
 * URI descriptors provided by the parent. It also lets callers choose the output video format by
 * MIME string. runMp4Composer attaches a listener, applies the stored settings with the
 * LutEffectOld filter, and starts the composer. Callbacks record the outcome and open
 * conditionVariable to release the waiting caller. Failures pass the original exception on
 * unwrapped.
 */
package com.obvevik.filter.adapter;

import android.content.Context;
import android.net.Uri;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.Rotation;
import com.daasuu.mp4compose.VideoFormatMimeType;
import com.daasuu.mp4compose.composer.Mp4Composer;

public class Mp4ComposerAdapterForOld extends AbstractMp4ComposerAdapter implements Mp4ComposerAdapter {

	private final Mp4Composer mp4Composer;

	public Mp4ComposerAdapterForOld(String src, String dst) {
		mp4Composer = new Mp4Composer(src, dst);
	}

	public Mp4ComposerAdapterForOld(Context context, Uri src, Uri dst) {
		super(context, src, dst);
		mp4Composer = new Mp4Composer(getSrcFileDescriptor(), getDstFileDescriptor());
	}

	/**
	 * Applied to the composer immediately, unlike the other settings, which are held until
	 * runMp4Composer. "video/hevc" selects HEVC, both "video/mp4v-es" and "video/mp4" select
	 * MPEG4, and any other string falls back to AUTO. A null string throws at the switch.
	 */
	public Mp4ComposerAdapterForOld videoFormatMimeType(String videoFormatMimeType) {

		switch (videoFormatMimeType) {
			case "video/avc":
				mp4Composer.videoFormatMimeType(VideoFormatMimeType.AVC);
				break;
			case "video/hevc":
				mp4Composer.videoFormatMimeType(VideoFormatMimeType.HEVC);
				break;
			case "video/3gpp":
				mp4Composer.videoFormatMimeType(VideoFormatMimeType.H263);
				break;
			case "video/mp4v-es":
			case "video/mp4":
				mp4Composer.videoFormatMimeType(VideoFormatMimeType.MPEG4);
				break;
			default:
				mp4Composer.videoFormatMimeType(VideoFormatMimeType.AUTO);
				break;
		}

		return this;
	}

	@Override
	public void cancel() {
		// The CANCELLED outcome is recorded later, by the listener's onCanceled callback.
		mp4Composer.cancel();
	}

	@Override
	protected void runMp4Composer() {
		mp4Composer.listener(new Mp4Composer.Listener() {
			@Override
			public void onProgress(double progress) {
				// Converts fractional progress to a rounded percentage, so 0.5 becomes 50.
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
				// The exception is stored before the waiter is released, so runBlocking finds it.
				setEncodingException(exception);
				conditionVariable.open();
			}
		})
				.filter(new LutEffectOld(lutData))
				.size(width, height)
				.videoBitrate(bitrate)
				.flipVertical(flipVertical)
				.rotation(mapRotation(rotation))
				.fillMode(mapFillMode(fillMode));

		// Starts only after the listener and every setting above are attached.
		mp4Composer.start();
	}

	/**
	 * Maps one-to-one by name; null throws NullPointerException at the switch.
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
	 * Maps one-to-one by name; unmatched values fall back to PRESERVE_ASPECT_FIT.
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
