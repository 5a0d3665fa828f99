/*
 * Defines a chained-setter contract for rendering a video into MP4 with a size, flip, bitrate,
 * rotation, fill mode, LUT data and success callback, followed by a blocking run, cancellation and
 * progress and result queries. Static helpers build a text report of the device's codecs.
 * getMediaCodecInfo selects codecs by direction and type prefix, makeMediaCodecReport joins them,
 * and the two appendTo overloads write each codec's types, instance limits and video ranges. Three
 * enums carry the fill mode, rotation and run outcome across implementations.
 */
package com.obvevik.filter.adapter;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public interface Mp4ComposerAdapter {

	String TAG = "Mp4ComposerAdapter";

	/**
	 * Returns the header "media codec report for <kind>: " followed by the entries in brackets; an
	 * empty array yields just "[]". Each entry starts on its own line because appendTo prepends a
	 * newline.
	 */
	static String makeMediaCodecReport(String kind, MediaCodecInfo[] codecInfos) {

		StringBuilder sb = new StringBuilder();
		sb.append("media codec report for ").append(kind).append(": ");

		sb.append("[");
		// Ensures ", " is written only between entries, never before the first.
		boolean first = true;
		for (MediaCodecInfo info : codecInfos) {
			if (!first) sb.append(", ");
			appendTo(sb, info);
			first = false;
		}
		sb.append("]");

		return sb.toString();
	}

	// Collects the encoders (findEncoder == true) or decoders (false) supporting a type starting with `kind`
	static MediaCodecInfo[] getMediaCodecInfo(String kind, boolean findEncoder) {

		List<MediaCodecInfo> infoList = new ArrayList<>();
		// REGULAR_CODECS lists only codecs meant for normal, non-tunneled and non-secure use.
		MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		for (MediaCodecInfo info : mediaCodecList.getCodecInfos()) {
			boolean isEncoder = info.isEncoder();
			if (isEncoder != findEncoder) {
				// skip codecs of the other direction
				Log.d(TAG, "getMediaCodecInfo(): skipped  " + info.getName());
			} else {
				// find the codec which supports the specified `kind`
				for (String type : info.getSupportedTypes()) {
					Log.d(TAG, "getMediaCodecInfo(): supported type: " + type);
					// Matching is by prefix, so "video/" accepts "video/avc" and "video/hevc"
					// alike; the break adds a codec once even if several of its types match.
					if (type.startsWith(kind)) {
						infoList.add(info);
						break;
					}
				}
			}
		}

		// Returns an empty array when no codec matches.
		return infoList.toArray(new MediaCodecInfo[infoList.size()]);
	}

	/**
	 * Writes newline, canonical name, then "(isVendor=..., supportedTypes: [type->{...}, ...])";
	 * getCanonicalName and isVendor require API level 29.
	 */
	static void appendTo(StringBuilder sb, MediaCodecInfo info) {

		sb.append("\n").append(info.getCanonicalName());
		sb.append('(');

		sb.append("isVendor=").append(info.isVendor()).append(", ");

		sb.append("supportedTypes: ");
		sb.append('[');
		boolean first = true;
		String[] types = info.getSupportedTypes();
		for (String type : types) {
			if (!first) sb.append(", ");
			sb.append(type).append("->");
			sb.append('{');
			// Audio-only types have no video capabilities, so they get no nested report.
			MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
			sb.append("maxSupportedInstances=").append(caps.getMaxSupportedInstances()).append(", ");
			if (caps.getVideoCapabilities() != null) appendTo(sb, caps.getVideoCapabilities());
			sb.append('}');
			first = false;
		}
		sb.append(']');

		sb.append(')');
	}

	/**
	 * Writes "V(bitrate=lo:hi, width=lo:hi, height=lo:hi)", so a codec whose widths range from 2
	 * to 4096 prints "width=2:4096".
	 */
	static void appendTo(StringBuilder sb, MediaCodecInfo.VideoCapabilities caps) {
		Range<Integer> bitrateRange = caps.getBitrateRange();
		Range<Integer> widthRange = caps.getSupportedWidths();
		Range<Integer> heightRange = caps.getSupportedHeights();
		sb.append("V").append('(');
		sb.append("bitrate=").append(bitrateRange.getLower()).append(':').append(bitrateRange.getUpper()).append(", ");
		sb.append("width=").append(widthRange.getLower()).append(':').append(widthRange.getUpper()).append(", ");
		sb.append("height=").append(heightRange.getLower()).append(':').append(heightRange.getUpper());
		sb.append(')');
	}

	/**
	 * Each setter returns the adapter so calls can be chained.
	 */
	Mp4ComposerAdapter setSize(int outWidth, int outHeight);

	Mp4ComposerAdapter flipVertical(boolean flipVertical);

	Mp4ComposerAdapter setVideoBitrate(int bitrate);

	Mp4ComposerAdapter setRotation(AdapterRotation rotation);

	Mp4ComposerAdapter setFillMode(AdapterFillMode fillMode);

	Mp4ComposerAdapter setOnEncodingSuccess(final Callable<String> onSuccess);

	Mp4ComposerAdapter setLutData(byte[] lutData);

	AdapterResult runBlocking() throws Exception;

	void cancel();

	Exception getEncodingException();

	/**
	 * The implementations here report a rounded percentage, 100 on completion and -1 on failure.
	 */
	int getVideoProgress();

	int getWidth();

	int getHeight();

	int getVideoBitrate();

	String getResult();

	enum AdapterFillMode {
		PRESERVE_ASPECT_FIT,
		PRESERVE_ASPECT_CROP,
		CUSTOM,
	}

	enum AdapterRotation {
		NORMAL,
		ROTATION_90,
		ROTATION_180,
		ROTATION_270,
	}

	/**
	 * The composer listeners set SUCCESS, CANCELLED or FAILED when a run ends.
	 */
	enum AdapterResult {
		SUCCESS,
		CANCELLED,
		FAILED,
		NOT_STARTED,
	}

}
