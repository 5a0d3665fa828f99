/*
 * Runs a Flutter method channel that edits photos with RenderScript kernels and exports photos and
 * videos. Images become ImageData objects holding named allocations, and blur and detail layers
 * are built once per image. Effects then write OUTPUT, so they stack; applyRetouch and applyLuts
 * with retouch false start again from INPUT. Apart from progress and cancel, calls run one at a
 * time on a single worker, which lets the image, crop, retouch and LUT fields be shared without
 * locks. createInput must come before any effect, and emptyLutSum before applyLutSum, applyLuts,
 * getLutData and video saves.
 */
package com.obvevik.filter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import com.obvevik.filter.adapter.AbstractMp4ComposerAdapter;
import com.obvevik.filter.adapter.Mp4ComposerAdapter;
import com.obvevik.filter.adapter.Mp4ComposerAdapterForNew;
import com.obvevik.filter.adapter.Mp4ComposerAdapterForOld;
import com.obvevik.filter.processing.NotImplementedException;
import com.obvevik.filter.utility.AllocationFactory;
import com.obvevik.filter.utility.AllocationResources;
import com.obvevik.filter.utility.ImageData;
import com.obvevik.filter.view.RSImageViewFactory2;
import com.obvevik.filter.view.VideoViewFactory;
import com.squareup.picasso.Picasso;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Besides serving the channel, the instance is passed to RSImageViewFactory2; the public
 * getBytesData, getWidth and getHeight expose the preview image outside the channel.
 */
public class PluginController implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Channel name; calls only reach onMethodCall when the Dart side uses the same string.
     */
    private static final String METHOD_CHANNEL = "filterImage";
    private static final String TAG = "PluginController";
    /**
     * One worker thread, so channel calls run strictly one after another in submission order. The
     * fields below rely on that and are read and written without locks, apart from
     * mp4ComposerAdapter.
     */
    private static final int THREAD_COUNT = 1;
    /**
     * Error code sent with every failed call's error reply; the exception itself travels as the
     * error details.
     */
    private static final String EC_EXECUTION_ERROR = "ProcessingError";

    /**
     * Keys looked up in each call's argument map. A missing key makes Objects.requireNonNull
     * throw, and a value of another type fails its cast; both end as a ProcessingError reply.
     */
    private static final String METHOD_CALL_ARGUMENT_IMAGEPATH = "imagePath";
    private static final String METHOD_CALL_ARGUMENT_ISFULL = "isFull";
    private static final String METHOD_CALL_ARGUMENT_ISADDLOGO = "isAddLogo";
    private static final String METHOD_CALL_ARGUMENT_RETOUCH = "retouch";
    private static final String METHOD_CALL_ARGUMENT_LUTID = "lutId";
    private static final String METHOD_CALL_ARGUMENT_DIMSIZE = "dimSize";
    private static final String METHOD_CALL_ARGUMENT_ALPHA = "alpha";
    private static final String METHOD_CALL_ARGUMENT_LUTDATA = "lutData";
    private static final String METHOD_CALL_ARGUMENT_ANGLE = "angle";
    private static final String METHOD_CALL_ARGUMENT_CROPW = "cropW";
    private static final String METHOD_CALL_ARGUMENT_CROPH = "cropH";
    private static final String METHOD_CALL_ARGUMENT_OFFSETW = "offsetW";
    private static final String METHOD_CALL_ARGUMENT_OFFSETH = "offsetH";
    private static final String METHOD_CALL_ARGUMENT_IMAGEDATA = "imageData";
    private static final String METHOD_CALL_ARGUMENT_WIDTH = "width";
    private static final String METHOD_CALL_ARGUMENT_HEIGHT = "height";
    private static final String METHOD_CALL_ARGUMENT_MODE = "mode";
    private static final String METHOD_CALL_ARGUMENT_DSTPATH = "path";
    private static final String METHOD_CALL_ARGUMENT_VIDEOPATH = "videoPath";
    private static final String METHOD_CALL_ARGUMENT_ISNEWCODEC = "isNewCodec";
    private static final String METHOD_CALL_ARGUMENT_ISSCALEVIDEO = "isScaleVideo";
    private static final String METHOD_CALL_ARGUMENT_MAXBITRATE = "maxBitrate";
    private static final String METHOD_CALL_ARGUMENT_ISEDITBEFORESAVE = "isEditBeforeSave";
    private static final String METHOD_CALL_ARGUMENT_DODGE_BURN_ALPHA = "dodgeBurnAlpha";
    private static final String METHOD_CALL_ARGUMENT_PORTRAIT_ALPHA = "portraitAlpha";
    private static final String METHOD_CALL_ARGUMENT_CROPPED = "cropped";
    private static final String METHOD_CALL_ARGUMENT_SCALECROP = "scaleCrop";

    /**
     * Names under which ImageData keeps one allocation per role. INPUT is only read by the kernels
     * here, OUTPUT receives every effect, and the BLUR pair holds detail layers. The CROP, GALLERY
     * and RETOUCH names serve their own calls.
     */
    private static final String ALLOCATION_INPUT = "INPUT";
    private static final String ALLOCATION_OUTPUT = "OUTPUT";
    private static final String ALLOCATION_BLUR_MEDIUM = "BLUR_MEDIUM";
    private static final String ALLOCATION_BLUR_HIGH = "BLUR_HIGH";
    private static final String ALLOCATION_CROP_INPUT = "CROP_INPUT";
    private static final String ALLOCATION_GALLERY_INPUT = "GALLERY_INPUT";
    private static final String ALLOCATION_GALLERY_OUTPUT = "GALLERY_OUTPUT";
    private static final String ALLOCATION_RETOUCH_INPUT = "RETOUCH_INPUT";
    private static final String ALLOCATION_RETOUCH_FROM_SERVER = "RETOUCH_FROM_SERVER";
    private static final String ALLOCATION_RETOUCH_CROPPED_INPUT = "RETOUCH_CROPPED_INPUT";

    /**
     * Target longer side for gallery thumbnails; any file that is not exactly 400x400 is sent for
     * resizing, e.g. 4000x3000 becomes 400x300.
     */
    private static final int INPUT_SIZE_GALLERY = 400;
    /**
     * Edge length of the accumulated LUT cube and of the LUTs applied to gallery thumbnails, so
     * each holds 25*25*25 = 15625 entries.
     */
    private static final int LUT_DIMENSION_SIZE = 25;
    /**
     * Blur radii are this fraction of the image's longer side, so layers scale with resolution:
     * for a 1280-pixel side the high blur uses radius 3.84 and the medium one 19.2.
     */
    private static final float BLUR_COEFFICIENT_HIGH = 0.003f;

    private static final float BLUR_COEFFICIENT_MEDIUM = 0.015f;
    private static final float TEXTURE_MIN_CHANGE = 0.0f;
    private static final float TEXTURE_MAX_CHANGE = 1.0f;
    /**
     * The texture level is divided by this, so level 100 gives depth 100/2040 ≈ 0.049, passed to
     * the add kernel with the 0..1 change range above.
     */
    private static final float TEXTURE_DEPTH_DENOMINATOR = 2040.0f;
    /**
     * Sharpen adds the fine detail layer with a narrow 0.44..0.52 change range; level 100 gives
     * depth 100/160 = 0.625.
     */
    private static final float SHARPEN_MIN_CHANGE = 0.44f;
    private static final float SHARPEN_MAX_CHANGE = 0.52f;
    private static final float SHARPEN_DEPTH_DENOMINATOR = 160.0f;
    /**
     * Vignette shade is level/300, so level 150 gives 0.5; centre, scale and slope are fixed.
     */
    private static final float VIGNETTE_SHADE_DENOMINATOR = 300.0f;
    private static final float VIGNETTE_CENTERX = 0.5f;
    private static final float VIGNETTE_CENTERY = 0.5f;
    private static final float VIGNETTE_SCALE = 0.7f;
    private static final float VIGNETTE_SLOPE = 7.0f;
    /**
     * Noise depth is level/500, e.g. level 50 gives 0.1; NOISE_RESOLUTION is passed to the noise
     * init together with the image size.
     */
    private static final float NOISE_DEPTH_DENOMINATOR = 500.0f;
    private static final int   NOISE_RESOLUTION = 500;
    /**
     * Shaping of the medium detail layer uses the symmetric change range -0.02..0.02, zero
     * saturation and two fixed polynomial terms.
     */
    private static final float OVERLAY_SHAPE_TEXTURE_RANGE = 0.02f;
    private static final float OVERLAY_SHAPE_SATURATION = 0.0f;
    private static final float OVERLAY_SHAPE_POLYNOM1 = 12.0f;
    private static final float OVERLAY_SHAPE_POLYNOM3 = -10000.0f;
    /**
     * Full strength, used wherever a LUT is applied outright rather than blended: applyLuts and
     * gallery thumbnails.
     */
    private static final int ALPHA = 255;
    /**
     * Longer side of the scaled preview, and the box that scaled videos are fitted into.
     */
    private static final int INPUT_SIZE_SCALED = 1280;
    /**
     * Every createRetouchInput resets the blend strengths to these defaults, and setRetouchAlpha
     * replaces them.
     */
    private static final float RETOUCH_DEFAULT_DODGE_BURN_ALPHA = 1.0f;
    private static final float RETOUCH_DEFAULT_PORTRAIT_ALPHA = 1.0f;

    /**
     * Values of the "status" entry in the map that a video save returns.
     */
    private static final int VIDEO_ENCODING_ERROR_NO = 0;
    private static final int VIDEO_ENCODING_ERROR_CANCELED = 1;
    private static final int VIDEO_ENCODING_CANNOT_START = 2;

    private MethodChannel channel;
    /**
     * Context for every kernel; it is created on attach and destroyed on detach, and each helper
     * below creates and destroys its own script on it per call.
     */
    private RenderScript rs;
    private ExecutorService executorService;
    /**
     * Main-looper handler. Replies and activity starts are posted through it because the work
     * itself runs off the main thread.
     */
    private Handler mainHandler;
    private AllocationFactory allocationFactory;
    private Context context;

    /**
     * Ratio of the scaled preview to its file, taken from the last createInput with isFull false;
     * it is 1.0 when that file was already within 1280 pixels. applyCropRotate divides full-size
     * crop values by it: a 4000-pixel file gives 0.32, so a 640-pixel crop on the preview becomes
     * 2000.
     */
    private float scaleFactor = 1.0f;

    /**
     * Uncropped sources chosen by isFull: fullImage is decoded at file size, smallImage at preview
     * size.
     */
    private ImageData fullImage = null;
    private ImageData smallImage = null;
    /**
     * A single crop shared by both sizes. While it is set, every effect, getImage and getBytesData
     * read it instead of fullImage or smallImage. createInput clears it and applyCropRotate
     * replaces it.
     */
    private ImageData croppedImage = null;
    private ImageData galleryImage = null;
    /**
     * Retouch layer as received, kept at its own size so resizeRetouchLayer can rescale it for the
     * other source size.
     */
    private ImageData retouchFromServer = null;
    /**
     * Retouch layer scaled to the source size chosen when it was built.
     */
    private ImageData originalRetouch = null;
    /**
     * Retouch layer cut with the stored crop so it lines up with croppedImage; applyRetouch
     * prefers it over originalRetouch.
     */
    private ImageData croppedRetouch = null;

    /**
     * Accumulated 25-cube LUT. emptyLutSum creates it, applyLutSum folds LUTs into it, and
     * applyLuts, getLutData and video saves read it; it is null until emptyLutSum runs.
     */
    private Allocation lutSum = null;
    // The last crop, in pixels of the image it was taken from, for a retouch layer sent after it.
    private float cropOffsetW = 0;
    private float cropOffsetH = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private float cropAngle = 0;
    /**
     * LUT bytes from sendLut calls, keyed by id; a later send with the same id replaces the
     * earlier bytes.
     */
    private final Map<Integer, byte[]> luts = new HashMap<>();
    /**
     * Content URI of the last exported photo, null before the first export. completeImageExport
     * with isEditBeforeSave false shares this earlier file again instead of writing a new one.
     */
    private Uri savedFile = null;

    /**
     * Blend strengths that applyRetouch hands to the retouch kernel.
     */
    private float retouchDodgeBurnAlpha = RETOUCH_DEFAULT_DODGE_BURN_ALPHA;
    private float retouchPortraitAlpha = RETOUCH_DEFAULT_PORTRAIT_ALPHA;

    /**
     * Lock for mp4ComposerAdapter. The worker sets and clears the field around a save, while
     * cancelVideoSave runs outside the worker and may call cancel on it.
     */
    private final Object mp4ComposerAdapterCS = new Object();
    /**
     * Adapter of the save in progress, null otherwise; getVideoProgress reports 0 while it is
     * null.
     */
    private Mp4ComposerAdapter mp4ComposerAdapter = null;

    /**
     * Message of the exception that ended the last video save; saveVideo resets it and
     * getVideoException returns it.
     */
    private String videoExceptionMessage = "";

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine()");
        // Order matters here: RenderScript.create and the main-looper handler both need the
        // context, and rs must exist before the allocation factory that wraps it.
        context = flutterPluginBinding.getApplicationContext();
        rs = RenderScript.create(context);
        mainHandler = new Handler(context.getMainLooper());
        allocationFactory = new AllocationFactory(rs);
        executorService = Executors.newFixedThreadPool(THREAD_COUNT);

        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        // A background task queue makes the engine deliver channel calls off the platform thread.
        // Progress and cancel calls, which run inline there, therefore never block the UI.
        BinaryMessenger.TaskQueue taskQueue =
            messenger.makeBackgroundTaskQueue();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), METHOD_CHANNEL, StandardMethodCodec.INSTANCE, taskQueue);
        channel.setMethodCallHandler(this);

        // Two platform views are registered: the video view gets only the messenger, while the
        // image view also gets this controller.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("lutVideoView",
            new VideoViewFactory(messenger));
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("lutImageView",
            new RSImageViewFactory2(messenger, this));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Log.d(TAG, "onDetachedFromEngine()");
        // Unhooking the handler stops new calls. shutdown lets tasks already queued finish but
        // accepts no more, and the RenderScript context is then destroyed and cleared.
        channel.setMethodCallHandler(null);
        executorService.shutdown();
        if (rs != null) {
            rs.destroy();
            rs = null;
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Progress and cancel run at once: on the single worker they would wait behind a video save.
        Executor executor = call.method.equals("getVideoProgress") || call.method.equals("cancelVideoSave")
            ? Runnable::run : executorService;
        // Every outcome is posted to the main handler, since channel results are answered on the
        // platform thread.
        executor.execute(()-> {
            try {
                Object data = processMethodCall(call.method, call.arguments());
                mainHandler.post(()-> result.success(data));
            } catch (NotImplementedException ignored) {
                // Unknown method names throw NotImplementedException, which reaches Dart as
                // notImplemented.
                mainHandler.post(result::notImplemented);
            } catch (RuntimeException e) {
                // Any other runtime failure becomes a ProcessingError reply carrying the
                // exception. This covers missing arguments, bad casts, and wrapped IO or encoding
                // errors.
                mainHandler.post(()-> result.error(EC_EXECUTION_ERROR, "Unable to complete request", e));
            }
        });
    }

    /**
     * Dispatches one call by name and returns the reply value. Loads and crops reply with a
     * width-height array, pixel requests with raw bytes, video saves with a map, and calls that
     * end with break with null.
     */
    private Object processMethodCall(String method, Map<String, Object> arguments)
        throws NotImplementedException {
        String tag = "processMethodCall(): ";

        switch (method) {
            // Loads a source image at full or preview size. Crop and retouch layers built for the
            // previous source are freed because their sizes no longer match; retouchFromServer is
            // kept so it can be resized later.
            case "createInput": {
                String imagePath = Objects.requireNonNull(
                    (String) arguments.get(METHOD_CALL_ARGUMENT_IMAGEPATH));
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + imagePath + ", " + isFull);

                // Each layer's allocations are cleared before its reference is dropped; nulling
                // first would make destroyIfNotNull skip them.
                destroyIfNotNull(croppedImage);
                destroyIfNotNull(originalRetouch);
                croppedImage = null;
                destroyIfNotNull(croppedRetouch);
                originalRetouch = null;
                croppedRetouch = null;
                InputType inputType = isFull ? InputType.FULL : InputType.SCALED;
                ScaledBitmap scaledBitmap = loadImage(new File(imagePath), inputType);
                ImageData main = createInputMain(
                    ImageData.createFromBitmap(scaledBitmap.bitmap));
                // Only a scaled load sets scaleFactor. A full load keeps the preview's ratio, so
                // later full-size crops can still be converted from preview pixels.
                if (!isFull)
                    scaleFactor = scaledBitmap.scaleFactor;
                // The bitmap is recycled once the ImageData has been built from it.
                scaledBitmap.bitmap.recycle();
                // Frees and replaces the previous source of the same size; the other size is
                // untouched.
                setOriginalImage(isFull, main);

                // The reply is the loaded size, e.g. [1280, 960] for a 4000x3000 file loaded
                // scaled.
                return new int[]{main.width, main.height};
            }
            // Loads a thumbnail for LUT previews into galleryImage and frees the previous one; it
            // shares nothing with the main source, crop or retouch state.
            case "createGalleryInput": {
                String imagePath = Objects.requireNonNull(
                    (String) arguments.get(METHOD_CALL_ARGUMENT_IMAGEPATH));
                Log.d(TAG, tag + method + " " + imagePath);

                InputType inputType = InputType.GALLERY;
                ScaledBitmap scaledBitmap = loadImage(new File(imagePath), inputType);
                destroyIfNotNull(galleryImage);
                galleryImage = createInputGallery(ImageData.createFromBitmap(
                    scaledBitmap.bitmap));
                scaledBitmap.bitmap.recycle();

                return new int[]{galleryImage.width, galleryImage.height};
            }
            // Takes raw pixels of width x height as the retouch layer, rescales them to the
            // current source of the requested size, and crops them too when a crop exists. That
            // source must already be loaded; otherwise getOriginalImage returns null and the call
            // fails.
            case "createRetouchInput": {
                int width = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_WIDTH));
                int height = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_HEIGHT));
                byte[] imageData = Objects.requireNonNull(
                    (byte[]) arguments.get(METHOD_CALL_ARGUMENT_IMAGEDATA));
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + width + ", " + height + ", " + isFull);

                // The previous layers are freed, and the blend strengths return to their defaults
                // for the new layer.
                destroyIfNotNull(retouchFromServer);
                destroyIfNotNull(originalRetouch);
                destroyIfNotNull(croppedRetouch);
                originalRetouch = null;
                croppedRetouch = null;
                retouchDodgeBurnAlpha = RETOUCH_DEFAULT_DODGE_BURN_ALPHA;
                retouchPortraitAlpha = RETOUCH_DEFAULT_PORTRAIT_ALPHA;
                retouchFromServer = ImageData.createFromArray(imageData, width, height)
                    .addAllocation(allocationFactory, ALLOCATION_RETOUCH_FROM_SERVER);
                ImageData srcImage = getOriginalImage(isFull);
                Allocation retouchServer = retouchFromServer.getAllocations(
                    ALLOCATION_RETOUCH_FROM_SERVER).getAllocation(ALLOCATION_RETOUCH_FROM_SERVER);
                // Temporary allocation at source size. A 640x480 layer sent for a 1280x960 preview
                // is resized to 1280x960 here; the temporary is destroyed once originalRetouch has
                // been built from it.
                Allocation fullRetouch = allocationFactory.createND(srcImage.width, srcImage.height);
                applyResize(retouchServer, fullRetouch, retouchFromServer.width,
                    retouchFromServer.height, srcImage.width, srcImage.height);
                originalRetouch = createInputRetouch(ImageData.createFromAllocation(fullRetouch,
                    srcImage.width, srcImage.height));
                fullRetouch.destroy();
                // A layer sent after a crop gets that crop too, so it stays aligned with croppedImage.
                if (croppedImage != null)
                    croppedRetouch = createInputRetouch(cropToImageData(originalRetouch.addAllocation(
                        allocationFactory, ALLOCATION_CROP_INPUT).getAllocations(
                            ALLOCATION_CROP_INPUT), cropOffsetW, cropOffsetH, cropWidth, cropHeight, cropAngle));

                // The reply is the source size, not the size that was sent.
                return new int[]{originalRetouch.width, originalRetouch.height};
            }
            // Rebuilds originalRetouch from the kept server layer for the size now requested. It
            // does nothing when no layer has been received, and it replies null.
            case "resizeRetouchLayer": {
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + isFull);

                if (retouchFromServer != null) {
                    ImageData srcImage = getOriginalImage(isFull);
                    Allocation retouchServer = retouchFromServer.getAllocations(
                        ALLOCATION_RETOUCH_FROM_SERVER).getAllocation(ALLOCATION_RETOUCH_FROM_SERVER);
                    Allocation fullRetouch = allocationFactory.createND(srcImage.width, srcImage.height);
                    applyResize(retouchServer, fullRetouch, retouchFromServer.width,
                        retouchFromServer.height, srcImage.width, srcImage.height);
                    destroyIfNotNull(originalRetouch);
                    originalRetouch = createInputRetouch(ImageData.createFromAllocation(fullRetouch,
                        srcImage.width, srcImage.height));
                    fullRetouch.destroy();
                }

                break;
            }
            // mode selects the share destination handled in getShareIntentFor; path names the
            // rendered JPEG to publish.
            case "completeImageExport": {
                int mode = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_MODE));
                String path = Objects.requireNonNull(
                    (String) arguments.get(METHOD_CALL_ARGUMENT_DSTPATH));
                boolean isEditBeforeSave = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISEDITBEFORESAVE));
                Log.d(TAG, tag + method + " " + mode + ", " + path + ", " + isEditBeforeSave);
                // With isEditBeforeSave a new gallery copy is written; otherwise the copy from the
                // previous export is shared again.
                if (isEditBeforeSave) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // The share intent is started from the media scan callback
                        performMediaScan(saveToGalleryLegacy(path), (Uri scannerUri) -> {
                            this.savedFile = scannerUri;
                            onPhotoSaveCompleted(mode, scannerUri);
                        });
                        // Before Q the reply 0 goes out before the scan finishes, and savedFile is
                        // set later, from the scanner's callback.
                        return 0;
                    }
                    // From Q the MediaStore insert yields the URI at once, so the share can follow
                    // directly.
                    savedFile = saveToGalleryQ(path);
                }
                onPhotoSaveCompleted(mode, savedFile);

                break;
            }
            // Destroys the old lutSum and replaces it with a fresh 25-cube filled by the kernel's
            // emptyLut. Later applyLutSum calls build on this cube, so calling it starts a new LUT
            // chain.
            case "emptyLutSum": {
                Log.d(TAG, tag + method);

                if (lutSum != null)
                    lutSum.destroy();

                lutSum = allocationFactory.createND(LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE,
                    LUT_DIMENSION_SIZE);
                ScriptC_renderlut renderlut = new ScriptC_renderlut(rs);
                renderlut.bind_lut(lutSum);
                renderlut.invoke_emptyLut(LUT_DIMENSION_SIZE);
                renderlut.destroy();

                break;
            }
            // Copies the stored LUT for lutId into a new dimSize cube and folds it into lutSum at
            // the given alpha; lutSum must exist. An unknown id is ignored, and alpha 0 or below
            // leaves lutSum unchanged. dimSize describes only the incoming LUT; lutSum stays 25
            // per side.
            case "applyLutSum": {
                int lutId = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_LUTID));
                int dimSize = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_DIMSIZE));
                int alpha = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                Log.d(TAG, tag + method + " " + lutId + ", " + dimSize + ", " + alpha);

                if (luts.containsKey(lutId)) {
                    Allocation newLut = allocationFactory.createND(dimSize, dimSize, dimSize);
                    newLut.copyFrom(luts.get(lutId));
                    applyLutSum(newLut, lutSum, dimSize, alpha);
                    newLut.destroy();
                }

                break;
            }
            // Adds the medium detail layer to OUTPUT, with the level read from the alpha key. A
            // level of 0 or below skips the kernel, and an existing crop is used whatever isFull
            // says.
            case "applyTexture": {
                int textureLevel = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + textureLevel + ", " + isFull);

                if (textureLevel > 0) {
                    ImageData srcImage = getCroppedImageOrDefault(getOriginalImage(isFull));
                    AllocationResources images = srcImage.getAllocations(ALLOCATION_OUTPUT,
                        ALLOCATION_BLUR_MEDIUM);
                    applyBitmapAdd(images.getAllocation(ALLOCATION_OUTPUT),
                        images.getAllocation(ALLOCATION_BLUR_MEDIUM), TEXTURE_MAX_CHANGE,
                        TEXTURE_MIN_CHANGE, textureLevel / TEXTURE_DEPTH_DENOMINATOR);
                }
                break;
            }
            // Same pattern as texture, but with the fine detail layer and the sharpen range, so
            // repeated calls keep adding to OUTPUT.
            case "applySharpen": {
                int sharpenLevel = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + sharpenLevel + ", " + isFull);

                if (sharpenLevel > 0) {
                    ImageData srcImage = getCroppedImageOrDefault(getOriginalImage(isFull));
                    AllocationResources images = srcImage.getAllocations(ALLOCATION_OUTPUT,
                        ALLOCATION_BLUR_HIGH);
                    applyBitmapAdd(images.getAllocation(ALLOCATION_OUTPUT),
                        images.getAllocation(ALLOCATION_BLUR_HIGH), SHARPEN_MAX_CHANGE,
                        SHARPEN_MIN_CHANGE, sharpenLevel / SHARPEN_DEPTH_DENOMINATOR);
                }
                break;
            }
            // Darkens OUTPUT in place around the fixed centre, using the dimensions stored with
            // the allocation set; a level of 0 or below does nothing.
            case "applyVignette": {
                int vignetteLevel = Objects.requireNonNull(
                    (Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + vignetteLevel + ", " + isFull);

                if (vignetteLevel > 0) {
                    ImageData srcImage = getCroppedImageOrDefault(getOriginalImage(isFull));
                    AllocationResources images = srcImage.getAllocations(ALLOCATION_OUTPUT);
                    applyVignette(images.getAllocation(ALLOCATION_OUTPUT), images.width, images.height,
                        VIGNETTE_CENTERX, VIGNETTE_CENTERY, VIGNETTE_SCALE,
                        vignetteLevel / VIGNETTE_SHADE_DENOMINATOR, VIGNETTE_SLOPE);
                }
                break;
            }
            // Adds noise to OUTPUT in place, scaled to the image dimensions; alpha 0 or below does
            // nothing.
            case "applyNoise": {
                int alpha = Objects.requireNonNull((Integer)
                    arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + alpha + ", " + isFull);

                if (alpha > 0) {
                    ImageData srcImage = getCroppedImageOrDefault(getOriginalImage(isFull));
                    AllocationResources images = srcImage.getAllocations(ALLOCATION_OUTPUT);
                    applyNoise(images.getAllocation(ALLOCATION_OUTPUT), images.width, images.height,
                        alpha / NOISE_DEPTH_DENOMINATOR, NOISE_RESOLUTION);
                }
                break;
            }
            // With retouch true the LUT is applied in place over OUTPUT, keeping earlier results
            // such as applyRetouch. With false it reads the untouched INPUT, so everything
            // previously in OUTPUT is replaced.
            case "applyLuts": {
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                boolean retouched = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_RETOUCH));
                Log.d(TAG, tag + method + " " + retouched + ", " + isFull);
                ImageData srcImage = getCroppedImageOrDefault(getOriginalImage(isFull));
                AllocationResources images = srcImage.getAllocations(ALLOCATION_INPUT,
                    ALLOCATION_OUTPUT);
                Allocation out = images.getAllocation(ALLOCATION_OUTPUT);
                Allocation inp = retouched
                    ? images.getAllocation(ALLOCATION_OUTPUT)
                    : images.getAllocation(ALLOCATION_INPUT);
                // Uses lutSum at full strength, so emptyLutSum must have run.
                applyLut(lutSum, inp, out, LUT_DIMENSION_SIZE, ALPHA);

                break;
            }
            // Returns OUTPUT's raw bytes. The logo is drawn into OUTPUT itself, so it remains in
            // later reads until applyRetouch or applyLuts with retouch false rewrites OUTPUT from
            // INPUT.
            case "getImage": {
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                boolean isAddLogo = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISADDLOGO));
                Log.d(TAG, tag + method + " " + isAddLogo + ", " + isFull);

                ImageData srcImage = getCroppedImageOrDefault(getOriginalImage(isFull));
                AllocationResources images = srcImage.getAllocations(ALLOCATION_OUTPUT);
                Allocation outAllocation = images.getAllocation(ALLOCATION_OUTPUT);
                if (isAddLogo)
                    addLogo(outAllocation, images.width, images.height);
                // The byte count covers the whole allocation, so the caller needs the width and
                // height from the last load or crop reply to read it.
                int imageSize = outAllocation.getBytesSize();
                byte[] imageData = new byte[imageSize];
                outAllocation.copyTo(imageData);
                Log.d(TAG, tag + method + " imageSize=" + imageSize);

                return imageData;
            }
            // Fails while lutSum is null; otherwise returns the three-byte entries packed by
            // getLutSumData.
            case "getLutData": {
                Log.d(TAG, tag + method + " ");
                return getLutSumData();
            }
            // angle and offsets arrive as doubles, sizes as ints. The crop is always cut from the
            // uncropped source, never from a previous crop, so each call starts fresh.
            case "applyCropRotate": {
                float angle = ((Double) Objects.requireNonNull(
                    arguments.get(METHOD_CALL_ARGUMENT_ANGLE))).floatValue();
                int cropW = Objects.requireNonNull((Integer)
                    arguments.get(METHOD_CALL_ARGUMENT_CROPW));
                int cropH = Objects.requireNonNull((Integer)
                    arguments.get(METHOD_CALL_ARGUMENT_CROPH));
                float offsetW = ((Double) Objects.requireNonNull(
                    arguments.get(METHOD_CALL_ARGUMENT_OFFSETW))).floatValue();
                float offsetH = ((Double) Objects.requireNonNull(
                    arguments.get(METHOD_CALL_ARGUMENT_OFFSETH))).floatValue();
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, tag + method + " " + angle + ", " + cropW + ", " + cropH + ", " +
                    offsetW + ", " + offsetH + ", " + isFull);

                destroyIfNotNull(croppedImage);
                destroyIfNotNull(croppedRetouch);
                // addAllocation gives the source a CROP_INPUT allocation for the crop kernel to
                // read.
                ImageData srcImage = getOriginalImage(isFull);
                AllocationResources images = srcImage.addAllocation(allocationFactory,
                    ALLOCATION_CROP_INPUT).getAllocations(ALLOCATION_CROP_INPUT);
                // Full-size crops arrive in preview pixels: with scaleFactor 0.32, cropW 640
                // becomes 2000. The compound division truncates the int sizes.
                if (isFull) {
                    cropH /= scaleFactor;
                    offsetW /= scaleFactor;
                    offsetH /= scaleFactor;
                    cropW /= scaleFactor;
                }
                // createInputMain gives the crop its own blur and detail layers, so effects on it
                // use radii based on the crop's size.
                croppedImage = createInputMain(cropToImageData(images,
                    offsetW, offsetH, cropW, cropH, angle));
                // Stored so that a retouch layer received later can be cut the same way.
                cropOffsetW = offsetW;
                cropOffsetH = offsetH;
                cropWidth = cropW;
                cropHeight = cropH;
                cropAngle = angle;
                // The values only match when originalRetouch was built for the same source size
                // just cropped, which depends on the isFull of the last createRetouchInput or
                // resizeRetouchLayer.
                if (originalRetouch != null)
                    croppedRetouch =  createInputRetouch(cropToImageData(originalRetouch.addAllocation(
                        allocationFactory, ALLOCATION_CROP_INPUT).getAllocations(
                            ALLOCATION_CROP_INPUT),offsetW, offsetH, cropW, cropH, angle));

                return new int[]{croppedImage.width, croppedImage.height};
            }
            // Blends the retouch layer with INPUT into OUTPUT using the stored strengths, and does
            // nothing when there is no layer. Because it reads INPUT, earlier OUTPUT effects are
            // replaced; applyLuts with retouch true can then build on its result.
            case "applyRetouch": {
                boolean isFull = Objects.requireNonNull((Boolean)
                    arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.i(TAG, tag + method + " " + isFull);

                // The cropped layer wins when present, matching getCroppedImageOrDefault on the
                // image side.
                ImageData retouchImage = getCroppedRetouchOrDefault(originalRetouch);

                if (retouchImage != null) {
                    Allocation retouch = retouchImage.getAllocations(ALLOCATION_RETOUCH_INPUT)
                        .getAllocation(ALLOCATION_RETOUCH_INPUT);
                    AllocationResources images = getCroppedImageOrDefault(getOriginalImage(isFull))
                        .getAllocations(ALLOCATION_INPUT, ALLOCATION_OUTPUT);
                    Allocation input = images.getAllocation(ALLOCATION_INPUT);
                    Allocation output = images.getAllocation(ALLOCATION_OUTPUT);
                    applyRetouch(input, output, retouch, retouchDodgeBurnAlpha, retouchPortraitAlpha);
                }

                break;
            }
            // Scans a finished video so it gets a media URI, then opens the share intent from the
            // scan callback. A failed scan opens nothing, and the call replies null at once.
            case "completeVideoExport": {
                int mode = Objects.requireNonNull(
                        (Integer) arguments.get(METHOD_CALL_ARGUMENT_MODE));
                String path = Objects.requireNonNull(
                        (String) arguments.get(METHOD_CALL_ARGUMENT_DSTPATH));
                Log.d(TAG, tag + method + " " + mode + ", " + path);
                performMediaScan(path, (Uri uri) -> onVideoSaveCompleted(mode, uri));

                break;
            }
            // Encodes the video with the current LUT and blocks the worker until it ends. Other
            // image calls queue behind it, while progress and cancel still get through. The reply
            // is the status map from launchComposer.
            case "saveVideo": {
                String path = Objects.requireNonNull(
                        (String) arguments.get(METHOD_CALL_ARGUMENT_VIDEOPATH));
                boolean isNewCodec = Objects.requireNonNull((Boolean)
                        arguments.get(METHOD_CALL_ARGUMENT_ISNEWCODEC));
                boolean isScaleVideo = Objects.requireNonNull((Boolean)
                        arguments.get(METHOD_CALL_ARGUMENT_ISSCALEVIDEO));
                int mode = Objects.requireNonNull(
                        (Integer) arguments.get(METHOD_CALL_ARGUMENT_MODE));
                int bitrate = Objects.requireNonNull(
                        (Integer) arguments.get(METHOD_CALL_ARGUMENT_MAXBITRATE));
                Log.d(TAG, tag + method + " mode: " + mode +
                        ", " + "isNewCodec: " + isNewCodec +
                        ", " + "isScaleVideo: " + isScaleVideo +
                        ", bitrate=" + bitrate +
                        ", " + path);

                // Cleared so that getVideoException reports only on this save.
                videoExceptionMessage = "";
                // Before Q the result is written to a file path; from Q it goes into a pending
                // MediaStore row.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return saveVideoLegacy(path, bitrate, isScaleVideo, isNewCodec, mode);
                }
                return saveVideoQ(path, bitrate, isScaleVideo, isNewCodec, mode);
            }
            // Reports whatever the running adapter returns, or 0 when no save is running.
            case "getVideoProgress": {
                int videoProgress = 0;
                if (mp4ComposerAdapter != null)
                    videoProgress = mp4ComposerAdapter.getVideoProgress();
                Log.d(TAG, tag + method + " " + videoProgress);

                return videoProgress;
            }
            case "getVideoException": {
                Log.d(TAG, tag + method + " ");

                return videoExceptionMessage;
            }
            case "cancelVideoSave": {
                Log.d(TAG, tag + method + " ");
                // Holding the lock means the finishing save cannot clear the adapter between the
                // null check and cancel.
                synchronized (mp4ComposerAdapterCS) {
                    if (mp4ComposerAdapter != null)
                        mp4ComposerAdapter.cancel();
                }

                break;
            }
            // Stores blend strengths sent as doubles, which take effect from the next
            // applyRetouch; the reply is 1.
            case "setRetouchAlpha": {
                retouchDodgeBurnAlpha = ((Double) Objects.requireNonNull(
                    arguments.get(METHOD_CALL_ARGUMENT_DODGE_BURN_ALPHA))).floatValue();
                retouchPortraitAlpha = ((Double) Objects.requireNonNull(
                    arguments.get(METHOD_CALL_ARGUMENT_PORTRAIT_ALPHA))).floatValue();
                Log.d(TAG, tag + method + " " + retouchDodgeBurnAlpha + ", " + retouchPortraitAlpha);

                return 1;
            }
            default: {
                // Methods matched by prefix
                if (method.startsWith("sendLut")) {
                    // Any name starting with sendLut stores its LUT bytes under lutId.
                    byte[] lutData = Objects.requireNonNull(
                        (byte[]) arguments.get(METHOD_CALL_ARGUMENT_LUTDATA));
                    int lutId = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_LUTID));
                    Log.d(TAG, tag + "sendLut " + lutId);

                    luts.remove(lutId);
                    luts.put(lutId, lutData);

                    break;
                }
                // Only names starting with getGalleryImage remain supported; every other name is
                // rejected.
                if (!method.startsWith("getGalleryImage"))
                    throw new NotImplementedException("Method " + method + " is not supported!");

                // Renders galleryImage through a single stored LUT without touching lutSum.
                // createGalleryInput must have run; otherwise galleryImage is null and the call
                // fails.
                int lutId = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_LUTID));
                Log.d(TAG, tag + "getGalleryImageWithLut " + lutId);
                Allocation inputImage = galleryImage.getAllocations(ALLOCATION_GALLERY_INPUT)
                    .getAllocation(ALLOCATION_GALLERY_INPUT);
                Allocation outputImage = allocationFactory.createND(galleryImage.width,
                    galleryImage.height);
                if (luts.containsKey(lutId)) {
                    // A fresh 25-cube from emptyLut gets the stored LUT applied in place at full
                    // strength, and the result is then applied to the thumbnail. The stored bytes
                    // are therefore read as a 25-cube.
                    Allocation emptyLut = allocationFactory.createND(LUT_DIMENSION_SIZE,
                        LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE);
                    ScriptC_renderlut renderlut = new ScriptC_renderlut(rs);
                    renderlut.bind_lut(emptyLut);
                    renderlut.invoke_emptyLut(LUT_DIMENSION_SIZE);
                    Allocation newLut = allocationFactory.createND(LUT_DIMENSION_SIZE,
                        LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE);
                    newLut.copyFrom(luts.get(lutId));
                    applyLut(newLut, emptyLut, emptyLut,LUT_DIMENSION_SIZE, ALPHA);
                    newLut.destroy();
                    applyLut(emptyLut, inputImage, outputImage, LUT_DIMENSION_SIZE, ALPHA);
                    renderlut.destroy();
                    emptyLut.destroy();
                } else {
                    // An unknown id returns the thumbnail unchanged.
                    outputImage.copyFrom(inputImage);
                }
                byte[] imageData = new byte[outputImage.getBytesSize()];
                outputImage.copyTo(imageData);
                // Each call allocates a new output and destroys it after its bytes are copied out.
                outputImage.destroy();

                return imageData;
            }
        }
        // Calls that end with break reply null.
        return null;
    }

    /**
     * Raw OUTPUT bytes of the crop, or of the preview when there is no crop; a crop cut from the
     * full image is returned here too. The result is null only when neither exists.
     */
    public byte[] getBytesData() {
        ImageData srcImage = getCroppedImageOrDefault(smallImage);
        if (srcImage == null)
            return null;
        Allocation out = srcImage.getAllocations(ALLOCATION_OUTPUT).getAllocation(ALLOCATION_OUTPUT);
        byte[] imageData = new byte[out.getBytesSize()];
        out.copyTo(imageData);
        return imageData;
    }

    /**
     * Width of the image getBytesData reads. Unlike getBytesData it has no null check, so it
     * throws when neither crop nor preview exists.
     */
    public int getWidth() {
        return getCroppedImageOrDefault(smallImage).getAllocations().width;
    }

    /**
     * Height counterpart of getWidth, with the same precondition.
     */
    public int getHeight() {
        return getCroppedImageOrDefault(smallImage).getAllocations().height;
    }

    /**
     * Packs lutSum into 3 bytes per entry by dropping every fourth byte of its raw copy. A 25-cube
     * of 4-byte entries has 62500 bytes and yields 46875. lutSum must exist.
     */
    private byte[] getLutSumData() {
        int bytesSize = lutSum.getBytesSize();
        byte[] data = new byte[bytesSize];
        byte[] lutData = new byte[3 * (bytesSize / 4)];
        lutSum.copyTo(data);
        // i steps by 3 through the packed array and j by 4 through the raw one: bytes 0-2 are kept
        // and 3 is dropped, then i=3 reads j=4..6.
        for(int i = 0, j = 0; i < lutData.length; i +=3, j += 4) {
            lutData[i] = data[j];
            lutData[i + 1] = data[j + 1];
            lutData[i + 2] = data[j + 2];
        }
        return lutData;
    }

    /**
     * Frees an ImageData's allocations; the caller still holds the reference and must null or
     * replace it.
     */
    private void destroyIfNotNull(ImageData data) {
        if (data != null)
            data.clearAllocations();
    }

    /**
     * The crop wins over whatever source is passed, so isFull has no effect while a crop exists.
     */
    private ImageData getCroppedImageOrDefault(ImageData srcImage) {
        return croppedImage != null
            ? croppedImage
            : srcImage;
    }

    /**
     * Same rule for retouch layers: the cropped layer wins over the one passed in.
     */
    private ImageData getCroppedRetouchOrDefault(ImageData srcImage) {
        return croppedRetouch != null
            ? croppedRetouch
            : srcImage;
    }

    /**
     * Returns null for a size that was never loaded.
     */
    private ImageData getOriginalImage(boolean isFull) {
       return isFull
           ? fullImage
           : smallImage;
    }

    /**
     * Frees only the image of the same size being replaced.
     */
    private void setOriginalImage(boolean isFull, ImageData image) {
        if (isFull) {
            destroyIfNotNull(fullImage);
            fullImage = image;
        } else {
            destroyIfNotNull(smallImage);
            smallImage = image;
        }
    }

    /**
     * Adds the blur pair and INPUT, derives the detail layers from them, and only then adds
     * OUTPUT; it returns the same ImageData for chaining. Every main source and every crop passes
     * through here.
     */
    private ImageData createInputMain(ImageData imageData) {
        calculateToneMapping(imageData
            .addAllocation(allocationFactory, ALLOCATION_BLUR_MEDIUM)
            .addAllocation(allocationFactory, ALLOCATION_BLUR_HIGH)
            .addAllocation(allocationFactory, ALLOCATION_INPUT)
            .getAllocations(ALLOCATION_BLUR_MEDIUM, ALLOCATION_BLUR_HIGH, ALLOCATION_INPUT));
        return imageData.addAllocation(allocationFactory, ALLOCATION_OUTPUT);
    }

    /**
     * A thumbnail needs only input and output allocations, without detail layers.
     */
    private ImageData createInputGallery(ImageData imageData) {
        return imageData.addAllocation(allocationFactory, ALLOCATION_GALLERY_INPUT)
            .addAllocation(allocationFactory, ALLOCATION_GALLERY_OUTPUT);
    }

    /**
     * A retouch layer needs a single allocation for the retouch kernel.
     */
    private ImageData createInputRetouch(ImageData imageData) {
        return imageData.addAllocation(allocationFactory, ALLOCATION_RETOUCH_INPUT);
    }

    /**
     * Runs the crop-rotate kernel from CROP_INPUT into a temporary outW x outH allocation, builds
     * a new ImageData from it, and destroys the temporary. The result always has exactly the
     * requested crop size.
     */
    private ImageData cropToImageData(AllocationResources srcImage, float offsetW,  float offsetH,
                                               int outW, int outH, float angle) {
        Allocation input = srcImage.getAllocation(ALLOCATION_CROP_INPUT);
        Allocation output = allocationFactory.createND(outW, outH);
        applyCropRotate(input, output, srcImage.width, srcImage.height,
            offsetW, offsetH, outW, outH, angle);
        ImageData outImage = ImageData.createFromAllocation(output, outW, outH);
        output.destroy();
        return outImage;
    }

    /**
     * With inJustDecodeBounds no pixels are decoded; only outWidth and outHeight are filled in.
     */
    private BitmapFactory.Options loadBitmapOptions(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * Same header read for a drawable resource, through the application context held by rs.
     */
    private BitmapFactory.Options loadBitmapOptions(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(rs.getApplicationContext().getResources(), resId, options);
        return options;
    }

    /**
     * Tells loadImage how to size a file: FULL keeps its size, SCALED shrinks to a 1280-pixel
     * longer side only when larger, and GALLERY aims for a 400-pixel longer side whenever the file
     * is not 400x400.
     */
    enum InputType {
        FULL, SCALED, GALLERY
    }

    /**
     * Reads the file's size, picks mode 0 (load as is) or 1 (resize), and decodes with Picasso's
     * blocking get. That is usable here because the worker is not the main thread. Decode IO
     * errors become RuntimeExceptions and end in a ProcessingError reply.
     */
    private ScaledBitmap loadImage(File file, InputType inputType) {
        int mode;
        float newSize = 0;
        Bitmap bitmap;
        Picasso picasso = Picasso.get();
        int imageWidth = 0;
        int imageHeight = 0;
        float scaleFactor = 1.0f;

        switch (inputType) {
            case FULL:
                BitmapFactory.Options options = loadBitmapOptions(file);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                mode = 0; // passThrough
                break;
            case SCALED:
                options = loadBitmapOptions(file);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                newSize = INPUT_SIZE_SCALED;
                mode = scaleNeeded(imageWidth, imageHeight, INPUT_SIZE_SCALED)
                    ? 1      // doResize
                    : 0;
                break;
            case GALLERY:
                options = loadBitmapOptions(file);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                newSize = INPUT_SIZE_GALLERY;
                mode = nonMatchingSize(imageWidth, imageHeight, INPUT_SIZE_GALLERY)
                    ? 1      // doResize
                    : 0;
                break;
            default:
                mode = 0;
        }
        try {
            if (mode == 0) {
                Log.d(TAG, "loadImage(): " + inputType.name() + " [" + imageWidth + "x" + imageHeight +"]");
                bitmap = picasso.load(file).get();
            } else {
                // The longer side maps to newSize. With 1280, a 4000x3000 file gives factor 0.32
                // and 1280x960; the same file for the gallery gives 0.1 and 400x300.
                scaleFactor = newSize / Math.max(imageWidth, imageHeight);
                imageWidth = (int) (imageWidth * scaleFactor);
                imageHeight = (int) (imageHeight * scaleFactor);
                Log.d(TAG, "loadImage(): " + inputType.name() + " [" + imageWidth + "x" + imageHeight +"]");
                // onlyScaleDown leaves images smaller than the target at their own size, so a
                // 300x200 gallery file is decoded at 300x200.
                bitmap = picasso.load(file).resize(imageWidth, imageHeight).onlyScaleDown().get();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new ScaledBitmap(bitmap, scaleFactor);
    }

    /**
     * Binds the retouch layer and INPUT, sets both blend strengths, and runs the kernel over
     * OUTPUT. The logged byte sizes show whether the three allocations match.
     */
    private void applyRetouch(Allocation input, Allocation output, Allocation retouch,
                              float dodgeBurnBlend , float portraitBlend) {
        Log.d(TAG, "applyRetouch(): " + "retouchSize=" + retouch.getBytesSize() +
            ", inputSize=" + input.getBytesSize() + ", outputSize=" + output.getBytesSize());

        ScriptC_bitmapretouch bitmapretouch = new ScriptC_bitmapretouch(rs);
        bitmapretouch.bind_retouchIn(retouch);
        bitmapretouch.bind_in(input);
        bitmapretouch.set_dodgeBurnBlend(dodgeBurnBlend);
        bitmapretouch.set_portraitBlend(portraitBlend);
        bitmapretouch.forEach_applyRetouch(output);
        bitmapretouch.destroy();
    }

    /**
     * The kernel gets both allocations and both sizes explicitly and resizes in one invoke. The
     * script is destroyed afterwards, as in every helper here.
     */
    private void applyResize(Allocation input, Allocation output, int widthIn, int heightIn,
                             int widthOut, int heightOut) {
        ScriptC_imageresize imageresize = new ScriptC_imageresize(rs);
        imageresize.bind_in(input);
        imageresize.bind_out(output);
        imageresize.set_sourceWidth(widthIn);
        imageresize.set_sourceHeight(heightIn);
        imageresize.set_targetWidth(widthOut);
        imageresize.set_targetHeight(heightOut);
        imageresize.invoke_resize();
        imageresize.destroy();
    }

    /**
     * Offsets and crop size are in pixels of the input. All geometry is set before init_cropRotate
     * is invoked, and the crop itself runs after it.
     */
    private void applyCropRotate(Allocation input, Allocation output, int widthIn, int heightIn,
                                 float offsetW, float offsetH, int outputWidth, int outputHeight,
                                 float angleDegrees) {
        Log.d(TAG, "applyCropRotate(): " + "angle=" + angleDegrees +
            ", offsetWidth=" + offsetW + ", offsetHeight=" + offsetH +
            ", inputSize=" + input.getBytesSize() + "[" + widthIn + "x" + heightIn + "]" +
            ", outputSize=" + output.getBytesSize() + "[" + outputWidth + "x" + outputHeight + "]");

        ScriptC_bitmaprotate bitmaprotate = new ScriptC_bitmaprotate(rs);
        bitmaprotate.set_rotation(angleDegrees);
        bitmaprotate.set_width(widthIn);
        bitmaprotate.set_height(heightIn);
        bitmaprotate.set_offsetWidth(offsetW);
        bitmaprotate.set_offsetHeight(offsetH);
        bitmaprotate.set_cropWidth(outputWidth);
        bitmaprotate.set_cropHeight(outputHeight);
        bitmaprotate.bind_in(input);
        bitmaprotate.bind_out(output);
        bitmaprotate.invoke_init_cropRotate();
        bitmaprotate.invoke_applyCropRotate();
        bitmaprotate.destroy();
    }

    /**
     * Folds a LUT into the accumulator in place; alpha 0 or below skips it.
     */
    private void applyLutSum(Allocation lut, Allocation lutAccrue, int dimSize, int alpha) {
        if (alpha > 0)
            applyLut(lut, lutAccrue, lutAccrue, dimSize, alpha);
    }

    /**
     * Maps every input element through the bound LUT at the given strength into output. Input and
     * output may be the same allocation, and applyLuts and applyLutSum rely on that.
     */
    private void applyLut(Allocation lut, Allocation input, Allocation output,
                          int dimSize, int alpha) {
        ScriptC_renderlut renderLut = new ScriptC_renderlut(rs);
        renderLut.bind_lut(lut);
        renderLut.set_alpha(alpha);
        renderLut.set_dimSize(dimSize);
        renderLut.forEach_applyLut(input, output);
        renderLut.destroy();
    }

    /**
     * Both blur buffers are blurred in place with radii based on the longer side. The first
     * subtraction writes into mediumBlur from mediumBlur and highBlur, so it must run before the
     * second overwrites highBlur from INPUT and highBlur. overlayshape then reshapes mediumBlur.
     * BLUR_MEDIUM ends as the layer applyTexture adds, BLUR_HIGH as the one applySharpen adds.
     */
    private void calculateToneMapping(AllocationResources images) {
        Allocation mediumBlur = images.getAllocation(ALLOCATION_BLUR_MEDIUM);
        Allocation highBlur = images.getAllocation(ALLOCATION_BLUR_HIGH);
        Allocation input = images.getAllocation(ALLOCATION_INPUT);
        applyIrrlBlur(mediumBlur, images.width, images.height,
            Math.max(images.width, images.height) * BLUR_COEFFICIENT_MEDIUM);
        applyIrrlBlur(highBlur, images.width, images.height,
            Math.max(images.width, images.height) * BLUR_COEFFICIENT_HIGH);
        applyBitmapSub(mediumBlur, highBlur);
        applyBitmapSub(highBlur, input);
        applyOverlayShape(mediumBlur);
    }

    /**
     * in and out are bound to the same buffer, so the blur replaces its contents.
     */
    private void applyIrrlBlur(Allocation buffer, int width, int height, float radius) {
        ScriptC_irrlblur irrlblur = new ScriptC_irrlblur(rs);
        irrlblur.bind_in(buffer);
        irrlblur.bind_out(buffer);
        irrlblur.invoke_blur(width, height, radius);
        irrlblur.destroy();
    }

    /**
     * The detail layer is bound as in2, and the kernel writes back into image, so repeated calls
     * accumulate.
     */
    private void applyBitmapAdd(Allocation image, Allocation detail, float maxChange, float minChange,
                                float depth) {
        ScriptC_bitmapadd bitmapadd = new ScriptC_bitmapadd(rs);
        bitmapadd.bind_in2(detail);
        bitmapadd.set_gMaxChange(maxChange);
        bitmapadd.set_gMinChange(minChange);
        bitmapadd.set_gDepth(depth);
        bitmapadd.forEach_add(image, image);
        bitmapadd.destroy();
    }

    /**
     * The forEach input is the minuend, while the output is the subtrahend's buffer, also bound as
     * in2; the result therefore replaces the subtrahend.
     */
    private void applyBitmapSub(Allocation subtrahend, Allocation minuend) {
        ScriptC_bitmapsub bitmapsub = new ScriptC_bitmapsub(rs);
        bitmapsub.bind_in2(subtrahend);
        bitmapsub.forEach_sub(minuend, subtrahend);
        bitmapsub.destroy();
    }

    /**
     * The geometry is passed to init_vignette first; the pass then rewrites image in place.
     */
    private void applyVignette(Allocation image, int width,  int height, float centerx,
                               float centery, float scale, float shade, float slope) {
        ScriptC_bitmapvignette bitmapvignette = new ScriptC_bitmapvignette(rs);
        bitmapvignette.invoke_init_vignette(width, height, centerx, centery, scale, shade, slope);
        bitmapvignette.forEach_root(image, image);
        bitmapvignette.destroy();
    }

    /**
     * The depth is set and the noise initialised for this image size before the in-place pass.
     */
    private void applyNoise(Allocation image, int width, int height, float depth, int resolution) {
        ScriptC_bitmapnoise bitmapnoise = new ScriptC_bitmapnoise(rs);
        bitmapnoise.set_gDepth(depth);
        bitmapnoise.invoke_init_noise(width, height, resolution);
        bitmapnoise.forEach_noise_scaled(image, image);
        bitmapnoise.destroy();
    }

    /**
     * Reshapes the given layer in place with the fixed range, saturation and polynomial terms.
     */
    private void applyOverlayShape(Allocation shape) {
        ScriptC_overlayshape overlayShape = new ScriptC_overlayshape(rs);
        overlayShape.set_gMaxChange(OVERLAY_SHAPE_TEXTURE_RANGE);
        overlayShape.set_gMinChange(-OVERLAY_SHAPE_TEXTURE_RANGE);
        overlayShape.set_gSaturation(OVERLAY_SHAPE_SATURATION);
        overlayShape.set_polynom1(OVERLAY_SHAPE_POLYNOM1);
        overlayShape.set_polynom3(OVERLAY_SHAPE_POLYNOM3);
        overlayShape.forEach_shape(shape, shape);
        overlayShape.destroy();
    }

    /**
     * Scales the logo so its longer side is a quarter of the image width, then draws it into image
     * in place. For example, width 1280 turns a 1000x500 logo into 320x160.
     */
    private void addLogo(Allocation image, int width, int height) {
        BitmapFactory.Options options = loadBitmapOptions(R.drawable.logo);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        float scaleFactor = width / 4.0f / Math.max(imageWidth, imageHeight);

        imageWidth = (int) (imageWidth * scaleFactor);
        imageHeight = (int) (imageHeight * scaleFactor);
        Picasso picasso = Picasso.get();
        Bitmap bitmap;
        try {
            bitmap = picasso.load(R.drawable.logo).resize(imageWidth,
                imageHeight).onlyScaleDown().get();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The decoded size is read back from the bitmap, because onlyScaleDown keeps a logo
        // smaller than the target at its own size.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // The bitmap is recycled once the allocation exists, and the logo allocation is destroyed
        // after the kernel.
        Allocation logo = allocationFactory.createFromBitmap(bitmap);
        bitmap.recycle();

        ScriptC_bitmapaddlogo bitmapaddlogo = new ScriptC_bitmapaddlogo(rs);
        bitmapaddlogo.bind_in(image);
        bitmapaddlogo.bind_logo(logo);
        bitmapaddlogo.invoke_addLogo(width, height, imageWidth, imageHeight);
        logo.destroy();
        bitmapaddlogo.destroy();
    }

    /**
     * True unless the image is exactly size x size, so smaller images are sent for resizing too.
     */
    private boolean nonMatchingSize(int width, int height, int size) {
        return width != size || height != size;
    }

    /**
     * True when either side exceeds maxSize; a side equal to it is left alone.
     */
    private boolean scaleNeeded(int width, int height, int maxSize) {
        return width > maxSize || height > maxSize;
    }

    /**
     * Decodes the rendered file and writes it as a quality-100 JPEG into a new MediaStore image
     * row under Pictures and the app folder, then returns that row's URI. A decode or write
     * failure ends as a runtime failure.
     */
    public Uri saveToGalleryQ(String srcPath) {
        Log.d(TAG, "saveToGallery(): " + srcPath);
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);

        final String displayName = makeDisplayName(".jpg");
        final String picturesFolder = Environment.DIRECTORY_PICTURES;
        final String appFolderName = "3DLUT mobile";
        final String relativePath = picturesFolder + "/" + appFolderName;

        // destinationFile, under app-specific storage, only supplies the bucket id and bucket
        // name; the pixels go through the resolver stream.
        final File appFolder = new File(
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), appFolderName + "/");
        appFolder.mkdirs();
        final File destinationFile = new File(appFolder, new File(srcPath).getName());

        final String mimeType = "image/jpeg";
        final String title = "Photo";
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
            destinationFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            destinationFile.getName().toLowerCase(Locale.US));

        final ContentResolver resolver = context.getContentResolver();
        // The row is inserted first; its output stream then receives the JPEG, and
        // try-with-resources closes it.
        final Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (final OutputStream stream = resolver.openOutputStream(insertUri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch(final IOException e) {
            Log.e(TAG, "saveToGallery(): ", e);
            throw new RuntimeException(e);
        }
        return insertUri;
    }

    /**
     * Writes the JPEG to a timestamped file in the public Pictures app folder and returns its
     * absolute path for the media scan that follows.
     */
    @SuppressWarnings("deprecation")
    private String saveToGalleryLegacy(String srcPath) {
        Log.d(TAG, "saveToGalleryLegacy(): " + srcPath);
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        File destinationFile = makeOutputFileName(true, Environment.DIRECTORY_PICTURES, ".jpg");
        try (final OutputStream stream = new FileOutputStream(destinationFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch(final IOException e) {
            Log.e(TAG, "saveToGalleryLegacy(): ", e);
            throw new RuntimeException(e);
        }
        return destinationFile.getAbsolutePath();
    }

    // destination, 0 - users gallery, 1 - other app, 2 - Instagram, 3 - Facebook
    @SuppressWarnings("incomplete-switch")
    private Intent getShareIntentFor(int destination, Uri uri, String type) {
        // Destination 0 views the file, while 1 to 3 wrap a send in a chooser, with 2 and 3
        // limited to one fixed package each. Any other value yields an intent with no action,
        // carrying only the flags. setFlags replaces the chooser's flags, and NEW_TASK is added
        // because the activity is started from the application context.
        Intent intent = new Intent();
        switch(destination) {
            case 0:
                intent.setAction(Intent.ACTION_VIEW).setData(uri);
                break;
            case 1:
                intent.setAction(Intent.ACTION_SEND)
                    .setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri);
                intent = Intent.createChooser(intent, "Share using");
                break;
            case 2:
                intent.setAction(Intent.ACTION_SEND)
                    .setPackage("com.instagram.android")
                    .setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri);
                intent = Intent.createChooser(intent, "Share using");
                break;
            case 3:
                intent.setAction(Intent.ACTION_SEND)
                    .setPackage("com.facebook.katana")
                    .setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri);
                intent = Intent.createChooser(intent, "Share using");
                break;
        }
        return intent.setFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The launch is posted to the main looper, since this runs on the worker or in a media-scan
     * callback.
     */
    private void onPhotoSaveCompleted(int destination, Uri uri) {
        Intent intent = getShareIntentFor(destination, uri, "image/*");
        mainHandler.post(() -> context.startActivity(intent));
    }

    /**
     * Called only for scans that produced a URI.
     */
    private interface MediaScanSuccessListener {
        void onMediaScanSuccess(Uri uri);
    }

    /**
     * Asks the media scanner to index one file and returns at once; the callback runs later,
     * outside this call. A failed scan is only logged, so no share follows it.
     */
    private void performMediaScan(String filePath, MediaScanSuccessListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
            (String path, Uri uri) -> {
            if (uri == null) {
                Log.d(TAG, "performMediaScan(): failed scan for path: " + path);
            } else {
                Log.d(TAG, "performMediaScan(): succeeded scan for path: " + path + ", uri=" + uri);
                listener.onMediaScanSuccess(uri);
            }
        });
    }

    /**
     * A null URI opens nothing; otherwise the video share intent is posted to the main looper.
     */
    private void onVideoSaveCompleted(int destination, Uri uri) {
        Log.d(TAG, "onVideoSaveCompleted(): mode=" + destination + ", uri=" + uri);
        if (uri != null) {
            Intent intent = getShareIntentFor(destination, uri, "video/*");
            mainHandler.post(() -> context.startActivity(intent));
        }
    }

    /**
     * Before Q this is the shared public directory; from Q it is the app's own external files
     * directory of that type.
     */
    @SuppressWarnings("deprecation")
    private File getRootDirectory(String directoryType) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? Environment.getExternalStoragePublicDirectory(directoryType)
            : context.getExternalFilesDir(directoryType);
    }

    /**
     * Names have one-second resolution, so two exports within the same second get the same name.
     */
    private String makeDisplayName(String extension) {
        String dateAndTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "3DLUTmobile_" + dateAndTime + extension;
    }

    /**
     * Persisted files get a timestamped name in the app folder. Otherwise createTempFile makes a
     * uniquely named empty file directly in the root directory, and a failure becomes a
     * RuntimeException naming the folder.
     */
    private File makeOutputFileName(boolean isPersisted, String directoryType, String extension) {
        File destinationFile = null;
        if (isPersisted) {
            File appFolder = new File(getRootDirectory(directoryType), "3DLUT mobile");
            appFolder.mkdirs();
            destinationFile = new File(appFolder, makeDisplayName(extension));
        } else {
            File folder = getRootDirectory(directoryType);
            folder.mkdirs();
            try {
                destinationFile = File.createTempFile("3DLUTmobile",
                    extension, folder);
            } catch (IOException e) {
                throw new RuntimeException("Unable to create a file in " + folder, e);
            }
        }
        return destinationFile;
    }

    /**
     * Runs the adapter to completion on the calling thread and turns its outcome into the reply
     * map. SUCCESS gives status 0 with the path; CANCELLED, also used for a null adapter, gives
     * status 1. NOT_STARTED gives status 2 with the attempted width, height and bitrate. Any other
     * outcome rethrows the adapter's encoding exception, or a generic one if it has none.
     */
    private Map<String, Object> launchComposer(Mp4ComposerAdapter mp4Composer) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Mp4ComposerAdapter.AdapterResult exitCode =
                mp4Composer == null
                        ? Mp4ComposerAdapter.AdapterResult.CANCELLED
                        : mp4Composer.runBlocking();

        switch (exitCode) {
            case SUCCESS:
                result.put("status", VIDEO_ENCODING_ERROR_NO);
                result.put("path", mp4Composer.getResult());
                break;

            case CANCELLED:
                result.put("status", VIDEO_ENCODING_ERROR_CANCELED);
                break;

            case NOT_STARTED:
                result.put("status", VIDEO_ENCODING_CANNOT_START);
                result.put("width", mp4Composer.getWidth());
                result.put("height", mp4Composer.getHeight());
                result.put("bitrate", mp4Composer.getVideoBitrate());
                break;

            default:
                Exception cause = mp4Composer.getEncodingException();
                throw cause != null
                        ? cause
                        : new RuntimeException("Unknown exception");
        }

        return result;
    }

    /**
     * Inserts a pending MediaStore video row and encodes into it from a FileProvider URI of path.
     * On success the callback clears the pending flag, opens the share intent and reports the
     * row's path.
     */
    private Map<String, Object> saveVideoQ(String path, int maxBitrate, boolean isScaleVideo,
                                           boolean isNewCodec, int destination) {

        // Capacity hint only; the map grows if needed.
        final ContentValues contentValues = new ContentValues(5);
        String displayName = makeDisplayName(".mp4");
        String mp4Folder = Environment.DIRECTORY_MOVIES + File.separator + "3DLUT mobile";
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, mp4Folder);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        // IS_PENDING 1 keeps the row hidden from other apps while it is written; the success
        // callback sets it back to 0.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        final Uri videoCollection = MediaStore.Video.Media.getContentUri("external");
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri insertUri = contentResolver.insert(videoCollection, contentValues);

        // A path outside the provider's configured roots throws here, before the try, so
        // videoExceptionMessage stays as saveVideo reset it.
        Uri sourceUri = getContentUri(path);

        // try-with-resources closes the adapter when the save ends, whatever the outcome.
        try (AbstractMp4ComposerAdapter mp4Composer = instantiateMp4ComposerAdapterQ(sourceUri, insertUri,
                    isNewCodec, () -> {
                    contentValues.clear();
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(insertUri, contentValues, null, null);
                    onVideoSaveCompleted(destination, insertUri);
                    return insertUri.getPath();
                })) {

            // Published under the lock, so cancelVideoSave sees either no adapter or a fully
            // configured one. getLutSumData needs lutSum to exist.
            synchronized (mp4ComposerAdapterCS) {
                mp4ComposerAdapter = initializeMp4ComposerAdapter(mp4Composer,
                        sourceUri, maxBitrate, isScaleVideo, getLutSumData());
            }

            return launchComposer(mp4ComposerAdapter);
        } catch (Exception e) {
            videoExceptionMessage = e.getMessage();
            throw new RuntimeException("Unexpected error during video encoding", e);
        } finally {
            // Cleared in finally, so once this save has ended, however it ended, progress reads 0
            // and cancel does nothing.
            synchronized (mp4ComposerAdapterCS) {
                mp4ComposerAdapter = null;
            }
        }
    }

    /**
     * Encodes into a file under the public Movies directory. Destination 0 gets a timestamped name
     * in the app folder, other destinations a temp file in the Movies root. On success the file is
     * scanned and shared from the scan callback.
     */
    private Map<String, Object> saveVideoLegacy(String path, int maxBitrate, boolean isScaleVideo,
                                                boolean isNewCodec, int destination) {
        String destinationPath = makeOutputFileName(destination == 0,
                Environment.DIRECTORY_MOVIES, ".mp4").getAbsolutePath();
        // The success callback returns destinationPath, which launchComposer reads back through
        // getResult as the reply path.
        try (AbstractMp4ComposerAdapter mp4Composer = instantiateMp4ComposerAdapterLegacy(path,
                destinationPath, isNewCodec, () -> {
                performMediaScan(destinationPath, (Uri uri) -> {
                    onVideoSaveCompleted(destination, uri);
                });
                return destinationPath;
            })
        ) {
            Uri sourceUri = Uri.fromFile(new File(path));
            synchronized (mp4ComposerAdapterCS) {
                mp4ComposerAdapter = initializeMp4ComposerAdapter(mp4Composer,
                        sourceUri, maxBitrate, isScaleVideo, getLutSumData());
            }

            return launchComposer(mp4ComposerAdapter);
        } catch (Exception e) {
            videoExceptionMessage = e.getMessage();
            throw new RuntimeException("Unexpected error during video encoding", e);
        } finally {
            synchronized (mp4ComposerAdapterCS) {
                mp4ComposerAdapter = null;
            }
        }
    }

    /**
     * Reads the source's size and rotation, swaps the sides for 90 or 270 degrees, optionally fits
     * the result into 1280x1280, rounds both sides down to even, and caps the bitrate. For
     * example, 1920x1080 at 90 degrees becomes 1080x1920, then 720x1280, and 25*0.8*720*1280 gives
     * 18432000 before the maxBitrate cap.
     */
    private Mp4ComposerAdapter initializeMp4ComposerAdapter(
            Mp4ComposerAdapter mp4Composer, Uri sourceUri, int maxBitrate,
            boolean isScaleVideo, byte[] lut) {
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        mediaRetriever.setDataSource(context, sourceUri);
        // Missing size metadata makes parseInt throw; the save's catch stores the message and
        // wraps it.
        int originalWidth = Integer.parseInt(
                mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int originalHeight = Integer.parseInt(
                mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        String rotationString =
                mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        int rotation = rotationString != null
                ? Integer.parseInt(rotationString)
                : 0;
        if (rotation == 90 || rotation == 270) {
            int tmp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = tmp;
        }
        // The factor is the smaller ratio and can exceed 1, so a 640x480 clip becomes 1280x960.
        // The compound assignment truncates the sides.
        if (isScaleVideo) {
            float maxSize = INPUT_SIZE_SCALED;
            float scaleFactor = Math.min(maxSize / originalWidth, maxSize / originalHeight);
            originalWidth *= scaleFactor;
            originalHeight *= scaleFactor;
        }
        // Both sides are rounded down to even, e.g. 721 becomes 720.
        int width = evenValue(originalWidth);
        int height = evenValue(originalHeight);

        try {
            mediaRetriever.release();
        } catch (IOException ignored) {
            // a failed release does not affect the encoding settings
        }
        float bitrateCoefficient = 0.8f;
        int videoBitrate = Math.min(maxBitrate, (int)(25 * bitrateCoefficient * width * height));

        // Fill mode and rotation are fixed, and the packed LUT bytes go along for the encoder.
        return mp4Composer
                .setFillMode(Mp4ComposerAdapter.AdapterFillMode.PRESERVE_ASPECT_FIT)
                .setRotation(Mp4ComposerAdapter.AdapterRotation.NORMAL)
                .setSize(width, height)
                .setLutData(lut)
                .flipVertical(false)
                .setVideoBitrate(videoBitrate);
    }

    /**
     * The new-codec adapter takes only the two URIs, while the old-codec one also gets the
     * source's MIME type from the content resolver. Both get the success callback.
     */
    private AbstractMp4ComposerAdapter instantiateMp4ComposerAdapterQ(
            Uri sourceUri, Uri insertUri, boolean isNewCodec, Callable<String> onSuccess) {
        AbstractMp4ComposerAdapter mp4Composer;
        if (isNewCodec) {
            mp4Composer = new Mp4ComposerAdapterForNew(context,
                    sourceUri, insertUri)
                    .setOnEncodingSuccess(onSuccess);
        } else {
            String mime = context.getContentResolver().getType(sourceUri);
            mp4Composer = new Mp4ComposerAdapterForOld(context,
                    sourceUri, insertUri)
                    .videoFormatMimeType(mime)
                    .setOnEncodingSuccess(onSuccess);
        }
        return mp4Composer;
    }

    /**
     * Same choice on file paths. The old-codec MIME type is "video/" plus the file extension, e.g.
     * clip.mp4 gives video/mp4.
     */
    private AbstractMp4ComposerAdapter instantiateMp4ComposerAdapterLegacy(
            String sourcePath, String destination, boolean isNewCodec, Callable<String> onSuccess) {
        AbstractMp4ComposerAdapter mp4Composer;
        if (isNewCodec) {
            mp4Composer = new Mp4ComposerAdapterForNew(sourcePath, destination)
                    .setOnEncodingSuccess(onSuccess);
        } else {
            String mime = "video/" + getExtension(Uri.fromFile(new File(sourcePath)));
            mp4Composer = new Mp4ComposerAdapterForOld(sourcePath, destination)
                    .videoFormatMimeType(mime)
                    .setOnEncodingSuccess(onSuccess);
        }
        return mp4Composer;
    }

    /**
     * Clears the lowest bit, so 1279 becomes 1278 and even values stay as they are.
     */
    private static int evenValue(int x) {
        return ((x >> 1) << 1);
    }

    private Uri getContentUri(String path) {
        return getContentUri(new File(path));
    }

    /**
     * Builds a FileProvider URI under a fixed authority; the file must lie in a path configured
     * for that provider.
     */
    private Uri getContentUri(File file) {
        return FileProvider.getUriForFile(
                context,
                "com.obvevik.lutmobile2.provider",
                file);
    }

    /**
     * Content URIs take the extension from their MIME type; other URIs take it from their path.
     */
    private String getExtension(Uri uri) {
        String extension;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final String mimeType = context.getContentResolver().getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath()))
                    .toString());
        }
        return extension;
    }

    /**
     * Pairs a decoded bitmap with the factor it was scaled by; loadImage leaves the factor at 1.0
     * when it loads without resizing.
     */
    private class ScaledBitmap {
        public Bitmap bitmap;
        public float scaleFactor = 1.0f;

        public ScaledBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public ScaledBitmap(Bitmap bitmap, float scaleFactor) {
            this.bitmap = bitmap;
            this.scaleFactor = scaleFactor;
        }
    }
}
