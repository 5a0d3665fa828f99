/*
 * Runs a photo and video filter pipeline behind Flutter method calls. It keeps one image at full
 * size and as a preview in RenderScript allocations, and successive calls edit those allocations
 * in place. createInput loads a resolution and builds its detail layers, and applyCropRotate
 * rebuilds them at the crop size. emptyLutSum, applyLutSum and applyLuts fold stored cubes into
 * one cube and grade In into Out; the effect calls then change Out, and getImage copies it out.
 * saveVideo bakes the same cube into an MP4 export whose progress is polled, and the completion
 * calls save, open or share the result.
 */
package com.obvevik.filter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

import com.daasuu.composeNew.FillMode;
import com.daasuu.composeNew.Rotation;
import com.daasuu.composeNew.composer.Mp4Composer;
import com.obvevik.filter.adapter.LutEffect;
import com.obvevik.filter.adapter.LutEffectOld;
import com.obvevik.filter.processing.ImageProcessing;
import com.obvevik.filter.processing.VideoProcessing;
import com.obvevik.filter.view.RSImageViewFactory;
import com.obvevik.filter.view.VideoViewFactory;
import com.squareup.picasso.Picasso;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * FilterTexturePlugin
 */
public class FilterTexturePlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Platform view factories created in onAttachedToEngine and dropped in onDetachedFromEngine.
     */
    private VideoViewFactory videoViewFactory;
    private RenderScript renderScript;
    /**
     * Kernels created once in setupFilters and reused by every call. Their bound allocations and
     * set globals persist between calls, so each method binds and sets everything it needs before
     * it runs a kernel.
     */
    private ScriptC_renderlut scriptLut;
    private ScriptC_irrlblur scriptIIRBlur;
    private ScriptC_bitmapvignette scriptVignette;
    private ScriptC_bitmapretouch scriptRetouch;
    private ScriptC_bitmapnoise scriptNoise;
    private ScriptC_bitmapadd scriptAdd;
    private ScriptC_bitmapsub scriptSub;
    private ScriptC_bitmaprotate scriptCropRotate;
    private ScriptC_overlayshape scriptOverlayShape;
    private ScriptC_bitmapaddlogo scriptAddLogo;
    private ScriptC_imageresize scriptResize;

    /**
     * The accumulated LUT cube read back from allocationLut, in the two layouts that copyLutData
     * converts between.
     */
    private byte[] lutData;
    private byte[] lutDataCopy;
    /**
     * imageBytes and simageBytes hold the current full and preview source pixels as RGBA. They are
     * replaced on load and on crop so they match the current size, and calculateToneMapping blurs
     * from them. outputBytes and soutputBytes are reply buffers of the same length.
     */
    private byte[] imageBytes;
    private byte[] simageBytes;
    private byte[] outputBytes;
    private byte[] soutputBytes;
    private byte[] retouchBytes;

    /**
     * Size bookkeeping. width/height is the loaded full image and swidth/sheight the preview.
     * cwidth/cheight and cswidth/csheight are their crop sizes, where 0 means no crop yet.
     * gwidth/gheight is the gallery thumbnail. Code that needs the current size takes the crop
     * size when it is above 0, else the loaded size.
     */
    private int width = 0;
    private int swidth = 0;
    private int cwidth = 0;
    private int cswidth = 0;
    private int gwidth = 0;
    private int height = 0;
    private int sheight = 0;
    private int cheight = 0;
    private int csheight = 0;
    private int gheight = 0;
    /**
     * Size of the layer last given to createRetouchInput. Both values at 0 means no layer has been
     * sent, and then resizeRetouchLayer and applyRetouch return at once.
     */
    private int retouchFromServerWidth = 0;
    private int retouchFromServerHeight = 0;

    /**
     * Export progress in percent, written by the composer callbacks and read by getVideoProgress.
     * It is 100 after completion or cancel and -1 after a failure.
     */
    private int videoProgress = 0;

    /**
     * Ratio of the preview size to the full size, set on each preview load. applyCropRotate
     * divides crop values by it.
     */
    private float resizeScale = 1;

    /**
     * Raw cubes keyed by lutId, as stored by sendLut calls. applyLutSum skips an id that was never
     * sent, and getGalleryImageWithLut answers it with null.
     */
    private Map<Integer, byte[]> luts;

    /**
     * Full-size allocations, each U8_4 with one RGBA pixel per element. In is the current cropped
     * source and Out the edited result. CropIn is the uncropped original that every crop reads
     * from. Mid and High are the detail layers and Lut is the accumulated cube. The Small and S
     * fields mirror these for the preview.
     */
    private Allocation allocationIn;
    private Allocation allocationOut;
    private Allocation allocationHigh;
    private Allocation allocationMid;
    private Allocation allocationLut;
    private Allocation allocationSmallIn;
    private Allocation allocationSmallOut;
    private Allocation allocationSMid;
    private Allocation allocationSHigh;
    private Allocation allocationCropIn;
    private Allocation allocationSmallCropIn;
    /**
     * Gallery thumbnail from createGalleryInput, graded per request by getGalleryImageWithLut.
     */
    private Allocation allocationGIn;
    /**
     * Retouch chain. The first is the layer as received. RetouchIn is that layer resized to the
     * uncropped canvas, and RetouchCropIn is RetouchIn cropped to match In. applyRetouch reads
     * only RetouchCropIn.
     */
    private Allocation allocationInputRetouchFromServer;
    private Allocation allocationRetouchCropIn;
    private Allocation allocationRetouchIn;

    /**
     * Uri of the last photo saved to the gallery, reused by completeImageExport calls that share
     * without saving again.
     */
    private Uri savedFileInGallery;
    private RSImageViewFactory imageViewFactory;

    private Context context;

    private Handler mainHandler;

    /**
     * Composers of the running export, one per codec path. They are kept so cancelVideoSave can
     * stop whichever one is active.
     */
    private com.daasuu.composeNew.composer.Mp4Composer currentComposerNew;
    private com.daasuu.mp4compose.composer.Mp4Composer currentComposerOld;

    /**
     * Set by resizeRetouchLayer and cleared by createInput. While it is set, applyCropRotate crops
     * the retouch layer together with the image so the two stay aligned.
     */
    private boolean retouchInputCreated = false;

    private ImageProcessing processImage;
    private VideoProcessing processVideo;

    /**
     * Blend strengths passed to the retouch kernel. They are reset to 1 when a new layer arrives
     * and changed by setRetouchAlpha.
     */
    private float dodgeBurnAlpha = 1;
    private float portraitAlpha = 1;

    /**
     * Message of the last failed export, returned by getVideoException.
     */
    private String videoException;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Context context = flutterPluginBinding.getApplicationContext();
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        // One RenderScript context is created here, and every kernel and allocation of this plugin
        // is built on it.
        setupFilters(context, RenderScript.create(context));
        processImage = new ImageProcessing(context).bindMethodChannel("filterImage", messenger);
        processVideo = new VideoProcessing(context).bindMethodChannel("filterVideo", messenger);
        imageViewFactory = new RSImageViewFactory(messenger).setImageProcessing(processImage);
        videoViewFactory = new VideoViewFactory(messenger);
        // The two platform views are registered under these view type names, and the Dart side
        // must use the same names.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("lutImageView", imageViewFactory);
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("lutVideoView", videoViewFactory);
    }

    /**
     * Stores the application context and a Handler on the main looper, which every reply goes
     * through. It then creates each kernel once.
     */
    private void setupFilters(Context context, RenderScript renderScript) {
        this.context = context;
        this.renderScript = renderScript;
        this.mainHandler = new Handler(context.getMainLooper());
        scriptLut = new ScriptC_renderlut(renderScript);
        scriptIIRBlur = new ScriptC_irrlblur(renderScript);
        scriptVignette = new ScriptC_bitmapvignette(renderScript);
        scriptSub = new ScriptC_bitmapsub(renderScript);
        scriptAdd = new ScriptC_bitmapadd(renderScript);
        scriptNoise = new ScriptC_bitmapnoise(renderScript);
        scriptCropRotate = new ScriptC_bitmaprotate(renderScript);
        scriptOverlayShape = new ScriptC_overlayshape(renderScript);
        scriptAddLogo = new ScriptC_bitmapaddlogo(renderScript);
        scriptRetouch = new ScriptC_bitmapretouch(renderScript);
        scriptResize = new ScriptC_imageresize(renderScript);
        // Buffers for a 25-point cube of 25×25×25 = 15625 entries. The RGBA form read from an
        // allocation takes 62500 bytes, and the RGB form sent to Dart and to the video filters
        // takes 46875 bytes.
        lutDataCopy = new byte[25 * 25 * 25 * 4];
        lutData = new byte[25 * 25 * 25 * 3];
        luts = new HashMap<>();
    }


    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Drops the factory's reference to processImage first, then unbinds both channels. The
        // RenderScript context and kernels are left in place.
        imageViewFactory.setImageProcessing(null);
        imageViewFactory = null;
        videoViewFactory = null;
        processImage.unbindMethodChannel();
        processVideo.unbindMethodChannel();
        processImage = null;
        processVideo = null;
    }

    /**
     * Runs each call on a new worker thread. Every branch answers through mainHandler, since a
     * Result must be answered on the platform thread.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // 创建线程，线程名字可选
        Thread thread = new Thread(() -> {
            // 在子线程中完成具体逻辑
            boolean isFull;
            // Calls that take isFull use the full-size allocations when it is true and the preview
            // ones when it is false. The two resolutions are edited independently and each keeps
            // its own crop.
            switch (call.method) {
                case "getVideoProgress":
                    // Progress is polled. This returns the last percent set by the composer
                    // listener, or -1 after a failure.
                    mainHandler.post(() -> result.success(videoProgress));
                    break;
                case "getVideoException":
                    mainHandler.post(() -> result.success(videoException));
                    break;
                case "cancelVideoSave":
                    // Both composers are cancelled because the export may be running on either
                    // codec path. Its onCanceled handler then answers the pending saveVideo call
                    // with an empty string.
                    if (currentComposerNew != null) {
                        currentComposerNew.cancel();
                    }
                    if (currentComposerOld != null) {
                        currentComposerOld.cancel();
                    }
                    mainHandler.post(() -> result.success(0));
                    break;
                case "saveVideo":
                    String videoPath = call.<String>argument("videoPath");
                    // Mode 0 writes under the camera folder and later opens a viewer. Other modes
                    // write a temp file in DCIM and share it, as onCompleteVideoSave shows.
                    int saveMode = call.<Integer>argument("mode");
                    int maxBitrate = call.<Integer>argument("maxBitrate");
                    boolean useNewCodec = call.<Boolean>argument("isNewCodec");
                    boolean isScaleVideo = call.<Boolean>argument("isScaleVideo");
                    // saveVideo returns before the export ends. This call's result is answered
                    // later by the composer listener.
                    saveVideo(videoPath, saveMode, maxBitrate, useNewCodec, isScaleVideo, result);
                    break;
                case "getLutData":
                    // copyLutData reads allocationLut and then destroys it, so emptyLutSum must
                    // run again before the next LUT pass.
                    copyLutData();
                    mainHandler.post(() -> {
                        result.success(lutData);
                    });
                    break;
                //获取图片
                case "getImage":
                    boolean fullImage = call.argument("isFull");
                    boolean addLogo = call.argument("isAddLogo");
                    // The logo is stamped into Out itself, so it stays in the output allocation
                    // for later reads until Out is rewritten, for example by applyLuts.
                    if (addLogo) addLogoToOutput(fullImage);
                    if (fullImage) {
                        // outputBytes is sized from the current full size at load or crop, so it
                        // matches allocationOut's byte size, which the log line prints for
                        // comparison.
                        allocationOut.copyTo(outputBytes);
                        Log.d("evimist", "evimist: allocationOut=" + allocationOut.getBytesSize() + " outputBytes=" + outputBytes.length);
                    } else {
                        allocationSmallOut.copyTo(soutputBytes);
                        Log.d("evimist", "evimist: allocationSmallOut=" + allocationSmallOut.getBytesSize() + " soutputBytes=" + soutputBytes.length);
                    }
                    mainHandler.post(() -> {
                        result.success(fullImage ? outputBytes : soutputBytes);
                    });
                    break;
                case "resizeRetouchLayer":
                    isFull = call.argument("isFull");
                    // cropped true sizes the layer to the current crop size, and false sizes it to
                    // the uncropped size.
                    boolean cropped = call.argument("cropped");
                    resizeRetouchLayer(isFull, cropped);
                    mainHandler.post(() -> {
                        result.success(0);
                    });
                    break;
                case "createRetouchInput":
                    isFull = call.argument("isFull");
                    // The layer's own size, which may differ from the canvas. resizeRetouchLayer
                    // scales it to the canvas.
                    int retouchFromServerWidth = call.argument("width");
                    int retouchFromServerHeight = call.argument("height");
                    byte[] retouchLayerData = call.argument("imageData");
                    createRetouchInput(isFull, retouchLayerData, retouchFromServerWidth, retouchFromServerHeight);
                    mainHandler.post(() -> {
                        result.success(0);
                    });
                    break;
                case "applyRetouch":
                    isFull = call.argument("isFull");
                    // allocationRetouchCropIn is shared by both resolutions and holds whichever
                    // size was built last. The layer must therefore have been resized for the same
                    // isFull before this call, so that its pixel count matches Out.
                    applyRetouch(isFull ? allocationIn : allocationSmallIn,
                            isFull ? allocationOut : allocationSmallOut,
                            allocationRetouchCropIn,
                            dodgeBurnAlpha, portraitAlpha);
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applyCropRotate":
                    // Dart doubles arrive as Double and are narrowed to float. Crop sizes and
                    // offsets are in preview pixels for either resolution, because the full path
                    // divides them by resizeScale.
                    float angle = call.<Double>argument("angle").floatValue();
                    int cropW = call.<Integer>argument("cropW");
                    int cropH = call.<Integer>argument("cropH");
                    float offsetW = call.<Double>argument("offsetW").floatValue();
                    float offsetH = call.<Double>argument("offsetH").floatValue();
                    boolean full = call.<Boolean>argument("isFull");
                    applyCropRotate(full, angle, cropW, cropH, offsetW, offsetH);
                    Log.d("evimist", "evimist: applyCropRotate finished");
                    mainHandler.post(() -> {
                        // Replies with the new size of that resolution. For example, an 800×600
                        // crop at scale 0.5 gives 1600×1200 on the full path.
                        result.success(full ? new int[]{cwidth, cheight} : new int[]{cswidth, csheight});
                    });
                    break;
                case "setRetouchAlpha":
                    // Only stored here. The values take effect at the next applyRetouch and are
                    // reset to 1 by createRetouchInput.
                    dodgeBurnAlpha = call.<Double>argument("dodgeBurnAlpha").floatValue();
                    portraitAlpha = call.<Double>argument("portraitAlpha").floatValue();
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "createGalleryInput":
                    String path = call.<String>argument("imagePath");
                    // createGalleryInput answers with the thumbnail size, or with 0×0 when
                    // decoding fails.
                    createGalleryInput(path, result);
                    break;
                case "createInput":
                    String imagePath = call.<String>argument("imagePath");
                    isFull = call.<Boolean>argument("isFull");
                    Log.d("isFull","evimist:isFull CreateInput "+String.valueOf(isFull));
                    // This call and sendLut calls are joined below, so the platform thread waits
                    // until the load has finished.
                    createInput(imagePath, isFull, result);
                    break;
                case "emptyLutSum":
                    // Starts a LUT pass with a fresh 25-point cube. applyLutSum then folds stored
                    // cubes into it, and applyLuts or getLutData consumes it.
                    allocationLut = getEmptyCube();
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applyLutSum":
                    // dimSize must match the stored cube, which holds dimSize³ RGBA entries. An
                    // alpha of 0 or an unknown lutId leaves the sum unchanged.
                    int lutId = call.<Integer>argument("lutId");
                    int dimSize = call.<Integer>argument("dimSize");
                    int alpha = call.<Integer>argument("alpha");
                    applyLutSum(lutId, dimSize, alpha);
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applyLuts":
                    isFull = call.<Boolean>argument("isFull");
                    boolean retouchInput = call.<Boolean>argument("retouch");
                    // The cube is captured and destroyed after use, so each grading pass needs
                    // emptyLutSum again. With no cube, applyLuts just copies the source into Out.
                    Allocation lut = allocationLut;
                    // retouch true grades Out in place, which keeps what applyRetouch already
                    // wrote there. false regrades from In and overwrites Out, dropping any
                    // in-place effects applied since.
                    applyLuts(255, 25, lut,
                            retouchInput ? (isFull ? allocationOut : allocationSmallOut) :
                                    (isFull ? allocationIn : allocationSmallIn),
                            isFull ? allocationOut : allocationSmallOut);
                    if (lut != null) {
                        lut.destroy();
                    }
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applySharpen":
                    int sharpenAlpha = call.<Integer>argument("alpha");
                    isFull = call.<Boolean>argument("isFull");
                    // Sharpen adds the High layer with depth alpha/160, so alpha 80 gives 0.5. It
                    // passes 0.52 and 0.44 as the kernel's max and min change.
                    applyTextureSharpen(isFull ? allocationOut : allocationSmallOut,
                            isFull ? allocationHigh : allocationSHigh,
                            sharpenAlpha, 0.52f, 0.44f, sharpenAlpha / 160f);
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applyTexture":
                    int textureAlpha = call.<Integer>argument("alpha");
                    isFull = call.<Boolean>argument("isFull");
                    // Texture adds the Mid layer with max and min change 1 and 0 and depth
                    // alpha/255/8, so alpha 255 gives 0.125.
                    applyTextureSharpen(isFull ? allocationOut : allocationSmallOut,
                            isFull ? allocationMid : allocationSMid,
                            textureAlpha, 1.0f, 0.0f, textureAlpha / 255f / 8);
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applyNoise":
                    int noiseAlpha = call.<Integer>argument("alpha");
                    isFull = call.<Boolean>argument("isFull");
                    // Noise is sized to the current size, which is the crop size once one is set,
                    // because Out holds that many pixels.
                    applyNoise(noiseAlpha, isFull ? allocationOut : allocationSmallOut,
                            isFull ? (cwidth > 0 ? cwidth : width) : (cswidth > 0 ? cswidth : swidth),
                            isFull ? (cheight > 0 ? cheight : height) : (csheight > 0 ? csheight : sheight));
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "applyVignette":
                    int vignetteAlpha = call.<Integer>argument("alpha");
                    isFull = call.<Boolean>argument("isFull");
                    // Same size choice as for noise, so the vignette is centred on the cropped
                    // frame.
                    int w = isFull ? (cwidth > 0 ? cwidth : width) : (cswidth > 0 ? cswidth : swidth);
                    int h = isFull ? (cheight > 0 ? cheight : height) : (csheight > 0 ? csheight : sheight);
                    applyVignette(vignetteAlpha, isFull ? allocationOut : allocationSmallOut, w, h);
                    mainHandler.post(() -> {
                        result.success(1);
                    });
                    break;
                case "completeImageExport":
                    int exportMode = call.<Integer>argument("mode");
                    String lastPath = call.<String>argument("path");
                    // true saves the exported file to the gallery before sharing it. false shares
                    // the Uri kept from the last save.
                    boolean shouldSaveToGallery = call.<Boolean>argument("isEditBeforeSave");
                    // The returned Uri is kept in the field for later exports that don't save
                    // again.
                    savedFileInGallery = onCompletePhotoSave(exportMode,
                            lastPath, shouldSaveToGallery, savedFileInGallery);
                    mainHandler.post(() -> {
                        result.success(0);
                    });
                    break;
                case "completeVideoExport":
                    int videoExportMode = call.<Integer>argument("mode");
                    String videoExportPath = call.<String>argument("path");
                    // Scans the given file and opens or shares it according to mode, without
                    // exporting anything.
                    onCompleteVideoSave(videoExportMode, videoExportPath);
                    mainHandler.post(() -> {
                        result.success(0);
                    });
                    break;
                default:
                    // Any method name that starts with sendLut stores a cube. Because these calls
                    // are joined, a later applyLutSum finds the cube in the map.
                    if (call.method.startsWith("sendLut")) {
                        byte[] lutBytes = call.<byte[]>argument("lutData");
                        int currentLutId = call.<Integer>argument("lutId");
                        luts.remove(currentLutId);
                        luts.put(currentLutId, lutBytes);
                        mainHandler.post(() -> {
                            result.success(0);
                        });

                    } else if (call.method.startsWith("getGalleryImage")) {
                        // An id with no stored LUT replies null.
                        int currentLutGalleryId = call.<Integer>argument("lutId");
                        getGalleryImageWithLut(currentLutGalleryId, result);
                    }
            }
        }, "worker-thread");
        // 开启线程
        if (call.method.startsWith("sendLut") || call.method.equals("createInput")) {
            thread.start();
            try {
                // 必须要调用 join，当前(父)线程会进入阻塞直到子线程被执行完毕
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            thread.start();
        }
    }

    /**
     * Copies the preview Out into the reused soutputBytes buffer and returns that buffer itself,
     * so the next call overwrites the same array.
     */
    public byte[] getBytesData() {
        allocationSmallOut.copyTo(soutputBytes);
        return soutputBytes;
    }

    /**
     * Current preview size, which is the crop size once applyCropRotate has run on the preview and
     * the loaded size before that.
     */
    public int getWidth() {
        return cswidth > 0 ? cswidth : swidth;
    }

    public int getHeight() {
        return csheight > 0 ? csheight : sheight;
    }

    /**
     * Repacks the RGBA cube into RGB by dropping every fourth byte. Entry k's bytes 4k..4k+2 land
     * at 3k..3k+2; for example, bytes 4, 5 and 6 go to 3, 4 and 5.
     */
    private void copyLutData() {
        allocationLut.copyTo(lutDataCopy);
        for (int i = 0,j=0; i < lutDataCopy.length; i+=4) {
            lutData[j]=lutDataCopy[i];
            j++;
            lutData[j]=lutDataCopy[i+1];
            j++;
            lutData[j]=lutDataCopy[i+2];
            j++;
        }
        // allocationLut is destroyed here, so it can be read only once per LUT pass.
        allocationLut.destroy();
    }

    //调起保存MP4文件
    private void saveVideo(String videoPath, int mode, int bitrate, boolean useNewCodec, boolean isScaleVideo, Result result) {
        // Mode 0 targets the camera folder with a timestamped name, and other modes a temp file in
        // DCIM.
        String newFileName = makeOutputFileName(mode == 0, true, ".mp4").getAbsolutePath();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // A missing rotation entry counts as 0.
        int videoOrientation = rotation != null ? Integer.parseInt(rotation) : 0;
        try {
            retriever.release();
        } catch (IOException ignored) {
            // a failed release does not affect the export settings
        }
        // A rotation of 90 or 270 swaps the stored sizes so the output is sized as displayed. For
        // example, 1920×1080 at 90 becomes 1080×1920.
        if (videoOrientation == 90 || videoOrientation == 270) {
            int tmp = videoHeight;
            videoHeight = videoWidth;
            videoWidth = tmp;
        }
        int limitSize = 1280;
        float ratio = 1.0f;
        // Scales so that the larger side reaches 1280. 1920×1080 gives min(0.667, 1.185) = 0.667
        // and 1280×720, while 640×480 gives a ratio of 2 and 1280×960. Without scaling the ratio
        // stays 1.
        if (isScaleVideo) {
            ratio = Math.min(limitSize / (float) videoWidth, limitSize / (float) videoHeight);
        }
        videoWidth = (int) (videoWidth * ratio);
        videoHeight = (int) (videoHeight * ratio);
        // The current cube is read into lutData and released. Both filter classes receive these
        // RGB bytes, so emptyLutSum must have run first.
        copyLutData();
        if (useNewCodec) {
            // 25 is the frame rate used only to cap the bitrate inside the composer call.
            mp4cRenderNew(mode, videoPath, newFileName, videoWidth, videoHeight, 25, lutData, bitrate, result);
        } else {
            mp4cRenderOld(mode, videoPath, newFileName, videoWidth, videoHeight, 25, lutData, bitrate, result);
        }
    }

    /**
     * Scales the logo drawable so its longer side is a quarter of the current image width. The
     * logo kernel then blends it into Out of the chosen resolution at that size.
     */
    private void addLogoToOutput(boolean isFull) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the logo's size without decoding its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(renderScript.getApplicationContext().getResources(), R.drawable.logo, options);
        final int logoWidth = options.outWidth;
        final int logoHeight = options.outHeight;
        int w = isFull ? (cwidth > 0 ? cwidth : width) : (cswidth > 0 ? cswidth : swidth);
        int h = isFull ? (cheight > 0 ? cheight : height) : (csheight > 0 ? csheight : sheight);
        // For example, a 2000-wide image and an 800×400 logo give a ratio of 2000/4/800 = 0.625
        // and a 500×250 target.
        float ratio = w / 4.0f / Math.max(logoWidth, logoHeight);
        int targetWidth = (int) (logoWidth * ratio);
        int targetHeight = (int) (logoHeight * ratio);
        Bitmap logo;
        try {
            logo = Picasso
                    .get()
                    .load(R.drawable.logo)
                    .resize(targetWidth, targetHeight)
                    .onlyScaleDown()
                    .get();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // onlyScaleDown keeps a logo smaller than the target at its own size, so the buffer and
        // allocation are sized from the decoded bitmap.
        targetWidth = logo.getWidth();
        targetHeight = logo.getHeight();
        final int length = targetWidth * targetHeight;
        // Four bytes per pixel are assumed, matching the U8_4 allocation of length elements.
        final ByteBuffer logoBuffer = ByteBuffer.allocate(length * 4);
        logo.copyPixelsToBuffer(logoBuffer);
        final byte[] logoImageBytes = logoBuffer.array();
        logo.recycle();
        Allocation logoAlloc = Allocation.createSized(renderScript, Element.U8_4(renderScript), length);
        logoAlloc.copyFrom(logoImageBytes);
        // Out is edited in place, and w and h give the kernel its size so it can place the logo.
        scriptAddLogo.bind_in(isFull ? allocationOut : allocationSmallOut);
        scriptAddLogo.bind_logo(logoAlloc);
        scriptAddLogo.invoke_addLogo(w, h, targetWidth, targetHeight);
        // The temporary logo allocation is freed once the kernel has run.
        logoAlloc.destroy();
    }

    /**
     * Decodes a small thumbnail with its longer side at most 400 and keeps it in allocationGIn for
     * later per-cube previews.
     */
    private void createGalleryInput(String path, Result result) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File imageFile = new File(path);
            BitmapFactory.decodeFile(imageFile.getPath(), options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            // For example, 4000×3000 gives a ratio of 0.1 and 400×300. onlyScaleDown leaves an
            // image already under 400 at its own size.
            float ratio = 400.0f / Math.max(imageWidth, imageHeight);
            int targetWidth = (int) (imageWidth * ratio);
            int targetHeight = (int) (imageHeight * ratio);
            bitmap = Picasso.get().load(imageFile).resize(targetWidth, targetHeight).onlyScaleDown().get();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed decode replies 0x0, as createInput does.
            mainHandler.post(() -> result.success(new int[]{0, 0}));
            return;
        }
        gwidth = bitmap.getWidth();
        gheight = bitmap.getHeight();
        // getByteCount gives the buffer size, and the allocation gets size/4 elements, one per
        // RGBA pixel.
        int size = bitmap.getByteCount();

        final ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        bitmap.copyPixelsToBuffer(byteBuffer);
        final byte[] imageBytes = byteBuffer.array();
        bitmap.recycle();

        // The previous thumbnail is freed before the new one replaces it.
        if (allocationGIn != null)
            allocationGIn.destroy();
        allocationGIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), size / 4);
        allocationGIn.copyFrom(imageBytes);
        mainHandler.post(() -> {
            result.success(new int[]{gwidth, gheight});
        });
    }

    /**
     * Grades the thumbnail with one stored cube at full strength and answers with its RGBA bytes.
     * An unknown id answers null.
     */
    private void getGalleryImageWithLut(int id, Result result) {
        try {
            int size = gwidth * gheight;
            Allocation allocationGOut = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            if (!luts.containsKey(id)) {
                allocationGOut.destroy();
                mainHandler.post(() -> result.success(null));
                return;
            }
            byte[] lut = luts.get(id);
            int lutDim = 25;
            int opacity = 255;
            // A separate kernel instance keeps scriptLut's globals for the main pipeline as they
            // were. getEmptyCube still rebinds scriptLut's lut, but applyLuts rebinds it before
            // every use.
            ScriptC_renderlut scriptGLut = new ScriptC_renderlut(renderScript);
            Allocation emptyLutFrom = getEmptyCube();
            Allocation localLutFrom = Allocation.createSized(renderScript, Element.U8_4(renderScript), (int) Math.pow(lutDim, 3));
            localLutFrom.copyFrom(lut);
            scriptGLut.bind_lut(localLutFrom);
            scriptGLut.set_alpha(opacity);
            scriptGLut.set_dimSize(lutDim);
            // The stored cube is first run over the fresh cube's own entries, which yields a cube
            // in the allocation's layout. That cube is then applied to the thumbnail.
            scriptGLut.forEach_applyLut(emptyLutFrom, emptyLutFrom);
            localLutFrom.destroy();
            scriptGLut.bind_lut(emptyLutFrom);
            scriptGLut.set_alpha(opacity);
            scriptGLut.set_dimSize(lutDim);
            scriptGLut.forEach_applyLut(allocationGIn, allocationGOut);
            emptyLutFrom.destroy();
            // Four bytes for each pixel of the gwidth×gheight thumbnail.
            byte[] imageBytes = new byte[size * 4];
            allocationGOut.copyTo(imageBytes);
            mainHandler.post(() -> {
                result.success(imageBytes);
            });
            allocationGOut.destroy();
            scriptGLut.destroy();
        } catch (Exception e) {
            // Any RenderScript or lookup error replies null, through the main looper, instead of
            // leaving the call unanswered.
            mainHandler.post(() -> result.success(null));
        }
    }

    /**
     * Loads the image at full size or as a preview and replaces that resolution's allocations. It
     * then clears that resolution's crop and rebuilds its detail layers.
     */
    private void createInput(String path, boolean isFull, Result result) {
        // A new image drops the retouch link, so crops leave the old layer alone until
        // resizeRetouchLayer runs again.
        retouchInputCreated = false;
        Bitmap bitmap;
        try {
            if (isFull) {
                File imageFile = new File(path);
                // Full loads keep the native size, and only the preview is capped.
                bitmap = Picasso.get().load(imageFile).get();
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                File imageFile = new File(path);
                BitmapFactory.decodeFile(imageFile.getPath(), options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                int maxAxis = 1280;

                // An image whose longer side is 1280 or less loads unscaled, with a resizeScale of
                // 1.
                if (Math.max(imageWidth, imageHeight) > maxAxis) {
                    float ratio = maxAxis / (float) Math.max(imageWidth, imageHeight);
                    // resizeScale is the preview's ratio to the full image, 1 when it is not
                    // shrunk. applyCropRotate divides preview-space crop values by it to get
                    // full-size values. For example, a 640 crop width at 0.32 becomes 2000.
                    resizeScale = ratio;
                    int targetWidth = (int) (imageWidth * ratio);
                    int targetHeight = (int) (imageHeight * ratio);

                    bitmap = Picasso.get().load(imageFile).resize(targetWidth, targetHeight).onlyScaleDown().get();
                } else {
                    resizeScale = 1;
                    bitmap = Picasso.get()
                            .load(imageFile)
                            .get();
                }
            }
        } catch (IOException e) {
            Log.d("evimist", "evimist: exception CreateInput" + e);
            e.printStackTrace();
            mainHandler.post(() -> {
                result.success(new int[]{0, 0});
            });
            return;
        }
        // Each allocation of this resolution is freed before it is recreated at the new size.
        if (isFull) {
            if (allocationIn != null)
                allocationIn.destroy();
            if (allocationOut != null)
                allocationOut.destroy();
            if (allocationCropIn != null)
                allocationCropIn.destroy();
            if (allocationMid != null)
                allocationMid.destroy();
            if (allocationHigh != null)
                allocationHigh.destroy();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            Log.d("evimist","evimist:createInput width*height "+String.valueOf(width)+"*"+String.valueOf(height));
            int size = width * height;
            // size*4 bytes assumes 4 bytes per pixel, matching the U8_4 allocations below.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(size * 4);
            bitmap.copyPixelsToBuffer(byteBuffer);
            imageBytes = byteBuffer.array();
            bitmap.recycle();
            outputBytes = new byte[imageBytes.length];
            allocationIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            allocationOut = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            // In, Out and CropIn all start as the decoded pixels. CropIn keeps them uncropped for
            // every later crop, while In and Out are replaced by the crop.
            allocationCropIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            allocationIn.copyFrom(imageBytes);
            allocationCropIn.copyFrom(imageBytes);
            allocationOut.copyFrom(imageBytes);
            // Zero marks no crop, so calculateToneMapping and the effects use width and height.
            cwidth = 0;
            cheight = 0;
            calculateToneMapping(true);
            // createInput is joined by onMethodCall on the platform thread, so this posted reply
            // runs only after the worker has finished.
            mainHandler.post(() -> {
                result.success(new int[]{width, height});
            });
        } else {
            if (allocationSmallIn != null)
                allocationSmallIn.destroy();
            if (allocationSmallOut != null)
                allocationSmallOut.destroy();
            if (allocationSmallCropIn != null)
                allocationSmallCropIn.destroy();
            if (allocationSMid != null)
                allocationSMid.destroy();
            if (allocationSHigh != null)
                allocationSHigh.destroy();
            swidth = bitmap.getWidth();
            sheight = bitmap.getHeight();
            int size = swidth * sheight;
            final ByteBuffer byteBuffer = ByteBuffer.allocate(size * 4);
            bitmap.copyPixelsToBuffer(byteBuffer);
            simageBytes = byteBuffer.array();
            bitmap.recycle();
            soutputBytes = new byte[simageBytes.length];
            allocationSmallIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            allocationSmallOut = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            allocationSmallCropIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), size);
            allocationSmallIn.copyFrom(simageBytes);
            allocationSmallCropIn.copyFrom(simageBytes);
            allocationSmallOut.copyFrom(simageBytes);
            // The preview posts its reply before its layers are built. The reply is still
            // delivered only after the join returns, by which point the layers are done.
            mainHandler.post(() -> {
                result.success(new int[]{swidth, sheight});
            });
            cswidth = 0;
            csheight = 0;
            calculateToneMapping(false);
        }
    }

    //导入内存中创建原始图片
    private void createRetouchInput(boolean isFull, byte[] bytes, int retouchFromServerWidth,
                                    int retouchFromServerHeight) {
        // bytes must hold width×height RGBA pixels, since the allocation has that many U8_4
        // elements.
        Log.d("evimist","evimist: createRetouchInput, width*height="+String.valueOf(retouchFromServerWidth)+"*"+String.valueOf(retouchFromServerHeight));
        if (allocationInputRetouchFromServer != null)
            allocationInputRetouchFromServer.destroy();
        // A new layer restarts both blends at full strength.
        dodgeBurnAlpha = 1;
        portraitAlpha = 1;
        allocationInputRetouchFromServer = Allocation.createSized(renderScript, Element.U8_4(renderScript), retouchFromServerWidth * retouchFromServerHeight);
        allocationInputRetouchFromServer.copyFrom(bytes);
        this.retouchFromServerWidth = retouchFromServerWidth;
        this.retouchFromServerHeight = retouchFromServerHeight;
        // The layer is first sized to the uncropped canvas. A later crop, or resizeRetouchLayer
        // with cropped true, narrows it.
        resizeRetouchLayer(isFull, false);
    }

    //调整导入图片满足画布分辨率，生成RetouchInputIn
    private void resizeRetouchLayer(boolean full, boolean cropped) {
        // Both sizes at 0 means no layer was ever sent, so nothing is built.
        if (retouchFromServerWidth == 0 && retouchFromServerHeight == 0) return;
        if (allocationRetouchIn != null)
            allocationRetouchIn.destroy();
        if (allocationRetouchCropIn != null)
            allocationRetouchCropIn.destroy();
        // cropped picks the current crop size, falling back to the loaded size. Otherwise the
        // loaded size is used, which RetouchIn needs so that applyCropRotate can crop it the same
        // way as CropIn.
        int targetWidth = cropped?(full ? (cwidth > 0 ? cwidth : width) : (cswidth > 0 ? cswidth : swidth)):
                (full ? width : swidth);
        int targetHeight =cropped?(full ? (cheight > 0 ? cheight : height) : (csheight > 0 ? csheight : sheight)):
                (full ? height : sheight);
        Log.d("evimist","evimist: resizeRetouchLayer cropped="+String.valueOf(cropped)+" targetWidth*targetHeight="+String.valueOf(targetWidth)+"*"+String.valueOf(targetHeight)+
                " retouchFromServerWidth*retouchFromServerHeight="+String.valueOf(retouchFromServerWidth)+"*"+String.valueOf(retouchFromServerHeight));
        allocationRetouchCropIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), targetWidth * targetHeight);
        allocationRetouchIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), targetWidth * targetHeight);
        // The resize kernel scales the received layer to the target size, for example 1000×750
        // into 2000×1500.
        scriptResize.bind_in(allocationInputRetouchFromServer);
        scriptResize.bind_out(allocationRetouchIn);
        scriptResize.set_sourceWidth(retouchFromServerWidth);
        scriptResize.set_sourceHeight(retouchFromServerHeight);
        scriptResize.set_targetWidth(targetWidth);
        scriptResize.set_targetHeight(targetHeight);
        scriptResize.invoke_resize();
        // RetouchCropIn starts as a plain copy, so applyRetouch works before any crop.
        scriptRetouch.forEach_copyImage(allocationRetouchIn, allocationRetouchCropIn);
        Log.d("evimist","evimist: resizeRetouchLayer allocationRetouchCropIn "+String.valueOf(allocationRetouchCropIn.getBytesSize())+
                " allocationRetouchIn "+String.valueOf(allocationRetouchIn.getBytesSize())+
                " allocationInputRetouchFromServer "+String.valueOf(allocationInputRetouchFromServer.getBytesSize()));
        retouchInputCreated = true;
    }

    /**
     * Builds two detail layers for the current size from blurs at 1.5% and 0.3% of the longer
     * side. That is radii 60 and 12 for 4000 px, or 19.2 and 3.84 for 1280 px. The fields are
     * overwritten, so callers free the old Mid and High first.
     */
    private void calculateToneMapping(boolean full) {
        if (full) {
            int w = cwidth > 0 ? cwidth : width;
            int h = cheight > 0 ? cheight : height;
            int wh = Math.max(w, h);
            // imageBytes must hold w×h pixels. createInput and applyCropRotate both refresh it
            // before they call this method.
            allocationMid = getBlurAllocation(wh * 0.015f, w, h, imageBytes);
            allocationHigh = getBlurAllocation(wh * 0.003f, w, h, imageBytes);
            // Mid is combined from the two blurs first, because the next step rewrites High, which
            // this step still needs as the fine blur.
            scriptSub.bind_in2(allocationMid);
            scriptSub.forEach_sub(allocationHigh, allocationMid);
            scriptSub.bind_in2(allocationHigh);
            // High then combines In with the fine blur, so In must already hold the current
            // cropped pixels.
            scriptSub.forEach_sub(allocationIn, allocationHigh);
            scriptOverlayShape.set_gMaxChange(0.02f);
            scriptOverlayShape.set_gMinChange(-0.02f);
            scriptOverlayShape.set_gSaturation(0.0f);
            scriptOverlayShape.set_polynom1(12);
            scriptOverlayShape.set_polynom3(-10000);
            // The shape kernel reworks Mid in place with fixed settings, and texture later adds
            // the result.
            scriptOverlayShape.forEach_shape(allocationMid, allocationMid);
        } else {
            int w = cswidth > 0 ? cswidth : swidth;
            int h = csheight > 0 ? csheight : sheight;
            int wh = Math.max(w, h);
            allocationSMid = getBlurAllocation(wh * 0.015f, w, h, simageBytes);
            allocationSHigh = getBlurAllocation(wh * 0.003f, w, h, simageBytes);
            scriptSub.bind_in2(allocationSMid);
            scriptSub.forEach_sub(allocationSHigh, allocationSMid);
            scriptSub.bind_in2(allocationSHigh);
            scriptSub.forEach_sub(allocationSmallIn, allocationSHigh);
            scriptOverlayShape.set_gMaxChange(0.02f);
            scriptOverlayShape.set_gMinChange(-0.02f);
            scriptOverlayShape.set_gSaturation(0.0f);
            scriptOverlayShape.set_polynom1(12);
            scriptOverlayShape.set_polynom3(-10000);
            scriptOverlayShape.forEach_shape(allocationSMid, allocationSMid);
        }
    }

    //叠加导入图片到画布
    private void applyRetouch(Allocation allocationIn, Allocation allocationOut,
                              Allocation allocationRetouch, float dodgeBurnAlpha, float portraitAlpha) {
        // Without a layer, Out is left unchanged.
        if (retouchFromServerWidth == 0 && retouchFromServerHeight == 0) return;
        Log.d("evimist","evimist: applyRetouch allocationRetouch "+String.valueOf(allocationRetouch.getBytesSize())+
                " allocationInput "+String.valueOf(allocationIn.getBytesSize())+
                " allocationOut "+String.valueOf(allocationOut.getBytesSize()));
        // The kernel writes Out from In and the cropped layer using the two blend strengths. The
        // layer must have the same pixel count as Out.
        scriptRetouch.bind_retouchIn(allocationRetouch);
        scriptRetouch.bind_in(allocationIn);
        scriptRetouch.set_dodgeBurnBlend(dodgeBurnAlpha);
        scriptRetouch.set_portraitBlend(portraitAlpha);
        scriptRetouch.forEach_applyRetouch(allocationOut);
    }

    //生成颗粒度
    private void applyNoise(int opacity, Allocation allocationOut, int currWidth, int currHeight) {
        // An opacity of 0 skips the pass. Depth is opacity/500, so 100 gives 0.2.
        if (opacity > 0) {
            scriptNoise.set_gDepth(opacity / 500.f);
            scriptNoise.invoke_init_noise(currWidth, currHeight, 500L);
            // Input and output are the same allocation, so the noise is added in place.
            scriptNoise.forEach_noise_scaled(allocationOut, allocationOut);
        }
    }

    //生成暗角
    private void applyVignette(int opacity, Allocation allocationOut, int currWidth, int currHeight) {
        // Depth is opacity/300, so 150 gives 0.5, and the other arguments are fixed. The vignette
        // is drawn in place.
        if (opacity > 0) {
            scriptVignette.invoke_init_vignette(currWidth, currHeight, 0.5f, 0.5f, 0.7f, opacity / 300.f, 7.0f);
            scriptVignette.forEach_root(allocationOut, allocationOut);
        }
    }

    /**
     * Adds a detail layer onto the first allocation in place, scaled by depth, with the kernel's
     * max and min change set as given. opacity only decides whether the pass runs.
     */
    private void applyTextureSharpen(Allocation allocationIn1, Allocation allocationIn2, int opacity, float maxChange,
                                     float minChange, float depth) {
        if (opacity > 0) {
            scriptAdd.bind_in2(allocationIn2);
            scriptAdd.set_gMaxChange(maxChange);
            scriptAdd.set_gMinChange(minChange);
            scriptAdd.set_gDepth(depth);
            scriptAdd.forEach_add(allocationIn1, allocationIn1);
        }
    }


    /**
     * Rotates and crops the uncropped source into a new In and Out of the crop size for one
     * resolution, then crops the retouch layer the same way and rebuilds the detail layers. Every
     * crop starts again from CropIn, so repeated crops don't stack.
     */
    private void applyCropRotate(boolean isFull, float rotAngle, int croppedWidth, int croppedHeight,
                                 float offsetWidth, float offsetHeight) {
        // The angle is set once and used by both crop runs below.
        scriptCropRotate.set_rotation(rotAngle);
        Allocation newAllocationIn;
        Log.d("crop",  "evimist:applyCropRotate "+String.valueOf(isFull));
        if (isFull) {
            cwidth = (int) (croppedWidth / resizeScale);
            cheight = (int) (croppedHeight / resizeScale);
            Log.d("evimist","evimist:applyCropRotate isFull=true cwidth*cheight "+String.valueOf(cwidth)+"*"+String.valueOf(cheight));
        } else {
            cswidth = croppedWidth;
            csheight = croppedHeight;
            Log.d("evimist","evimist:applyCropRotate isFull=false cswidth*csheight "+String.valueOf(cswidth)+"*"+String.valueOf(csheight));
        }
        if (isFull) {
            // Offsets are scaled like the sizes, so 100 preview pixels at scale 0.5 become 200.
            offsetWidth = offsetWidth / resizeScale;
            offsetHeight = offsetHeight / resizeScale;
            Log.d("evimist","evimist:applyCropRotate isFull=true offsetWidth "+String.valueOf(offsetWidth));
            if (allocationIn != null)
                allocationIn.destroy();
            if (allocationOut != null)
                allocationOut.destroy();
            // Out is recreated at the crop size and holds no copied image until applyLuts or
            // applyRetouch fills it.
            allocationIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), cwidth * cheight);
            allocationOut = Allocation.createSized(renderScript, Element.U8_4(renderScript), cwidth * cheight);
            newAllocationIn = allocationIn;
            // width and height describe the source, CropIn, which keeps the loaded size.
            scriptCropRotate.set_width(width);
            scriptCropRotate.set_height(height);
            scriptCropRotate.set_offsetWidth(offsetWidth);
            scriptCropRotate.set_offsetHeight(offsetHeight);
            scriptCropRotate.set_cropWidth(cwidth);
            scriptCropRotate.set_cropHeight(cheight);
            scriptCropRotate.bind_in(allocationCropIn);
            scriptCropRotate.bind_out(newAllocationIn);
            scriptCropRotate.invoke_init_cropRotate();
            scriptCropRotate.invoke_applyCropRotate();
            // imageBytes and outputBytes are resized to the crop, because calculateToneMapping and
            // getImage rely on them matching the allocations.
            imageBytes = new byte[cwidth * cheight * 4];
            outputBytes = new byte[imageBytes.length];
            newAllocationIn.copyTo(imageBytes);
            Log.d("evimist","evimist:applyCropRotate isFull=true allocationIn allocationOut allocationCropIn"+String.valueOf(allocationIn.getBytesSize())+" "+
                    String.valueOf(allocationOut.getBytesSize())+" "+String.valueOf(allocationCropIn.getBytesSize()));
        } else {
            if (allocationSmallIn != null)
                allocationSmallIn.destroy();
            if (allocationSmallOut != null)
                allocationSmallOut.destroy();
            allocationSmallIn = Allocation.createSized(renderScript, Element.U8_4(renderScript), cswidth * csheight);
            allocationSmallOut = Allocation.createSized(renderScript, Element.U8_4(renderScript), cswidth * csheight);
            newAllocationIn = allocationSmallIn;
            // The preview path passes the crop values as received, since they are already in
            // preview pixels.
            scriptCropRotate.set_width(swidth);
            scriptCropRotate.set_height(sheight);
            scriptCropRotate.set_offsetWidth(offsetWidth);
            scriptCropRotate.set_offsetHeight(offsetHeight);
            scriptCropRotate.set_cropWidth(croppedWidth);
            scriptCropRotate.set_cropHeight(croppedHeight);
            scriptCropRotate.bind_in(allocationSmallCropIn);
            scriptCropRotate.bind_out(newAllocationIn);
            scriptCropRotate.invoke_init_cropRotate();
            scriptCropRotate.invoke_applyCropRotate();
            simageBytes = new byte[cswidth * csheight * 4];
            soutputBytes = new byte[simageBytes.length];
            try {
                newAllocationIn.copyTo(simageBytes);
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e));
            }
            Log.d("evimist","evimist:applyCropRotate isFull=false allocationSIn allocationSOut allocationSmallCropIn "+String.valueOf(allocationSmallIn.getBytesSize())+" "+
                    String.valueOf(allocationSmallOut.getBytesSize())+" "+String.valueOf(allocationSmallCropIn.getBytesSize()));
        }
        // The layer is cropped from RetouchIn with the same values so it stays aligned with In. On
        // the full path the offsets were already scaled above.
        if (retouchInputCreated) {
            if (allocationRetouchCropIn != null)
                allocationRetouchCropIn.destroy();
            allocationRetouchCropIn = Allocation.createSized(renderScript, Element.U8_4(renderScript),
                    isFull ? (cwidth * cheight) : (cswidth * csheight));
            if (isFull) {
                scriptCropRotate.set_width(width);
                scriptCropRotate.set_height(height);
                scriptCropRotate.set_offsetWidth(offsetWidth);
                scriptCropRotate.set_offsetHeight(offsetHeight);
                scriptCropRotate.set_cropWidth(cwidth);
                scriptCropRotate.set_cropHeight(cheight);
            } else {
                scriptCropRotate.set_width(swidth);
                scriptCropRotate.set_height(sheight);
                scriptCropRotate.set_offsetWidth(offsetWidth);
                scriptCropRotate.set_offsetHeight(offsetHeight);
                scriptCropRotate.set_cropWidth(croppedWidth);
                scriptCropRotate.set_cropHeight(croppedHeight);
             }
            scriptCropRotate.bind_in(allocationRetouchIn);
            scriptCropRotate.bind_out(allocationRetouchCropIn);
            scriptCropRotate.invoke_init_cropRotate();
            scriptCropRotate.invoke_applyCropRotate();
            Log.d("evimist","evimist:applyCropRotate allocationRetouchIn allocationRetouchCropIn "+
                    String.valueOf(allocationRetouchIn.getBytesSize())+" "+String.valueOf(allocationRetouchCropIn.getBytesSize()));
            Log.d("evimist","evimist:applyCropRotate cwidth*cheight "+String.valueOf(cwidth)+"*"+String.valueOf(cheight));
            Log.d("evimist","evimist:applyCropRotate cswidth*csheight "+String.valueOf(cswidth)+"*"+String.valueOf(csheight));
        }
        // The frequency layers are rebuilt at the new crop size, because the old Mid and High no
        // longer match; the old ones are released first.
        if (isFull) {
            allocationMid.destroy();
            allocationHigh.destroy();
        } else {
            allocationSMid.destroy();
            allocationSHigh.destroy();
        }
        calculateToneMapping(isFull);
    }

    /**
     * Grades allocationIn into allocationOut through the cube at the given strength. 255 is the
     * strength every pass here uses. With no cube, Out becomes a plain copy of In.
     */
    private void applyLuts(int opacity, int dimSize, Allocation allocationFrom, Allocation allocationIn,
                           Allocation allocationOut) {
        if (allocationFrom != null) {
            scriptLut.bind_lut(allocationFrom);
            scriptLut.set_alpha(opacity);
            scriptLut.set_dimSize(dimSize);
            scriptLut.forEach_applyLut(allocationIn, allocationOut);
        } else {
            allocationOut.copyFrom(allocationIn);
        }
    }


    /**
     * Folds one stored cube into allocationLut by running it over the cube's own entries in place.
     * Each call therefore maps the entries through one more cube, and several calls stack into a
     * single cube for applyLuts.
     */
    private void applyLutSum(int id, int dimSize, int opacity) {
        if (opacity > 0 && luts.containsKey(id)) {
            byte[] lut = luts.get(id);
            // The stored bytes must be dimSize³ RGBA entries, which is 62500 bytes for 25.
            Allocation cubeAllocation = Allocation.createSized(renderScript, Element.U8_4(renderScript), (int) Math.pow(dimSize, 3));
            cubeAllocation.copyFrom(lut);
            applyLuts(opacity, dimSize, cubeAllocation, allocationLut, allocationLut);
            Log.d("evimist", "evimist:applyLutSum alpha*cubeAllocation*allocationLut "
                    + String.valueOf(opacity) + "*" + String.valueOf(cubeAllocation.getBytesSize()) + "*" + String.valueOf(allocationLut.getBytesSize()));
            // The temporary cube is freed, and only the updated allocationLut remains.
            cubeAllocation.destroy();
        }
    }

    /**
     * Copies the pixels into a new allocation and blurs it in place with the IIR kernel. pixels
     * must hold w×h×4 bytes, and the caller owns and frees the result.
     */
    private Allocation getBlurAllocation(float radius, int w, int h, byte[] pixels) {
        Allocation blurAllocation = Allocation.createSized(renderScript, Element.U8_4(renderScript), w * h);
        blurAllocation.copyFrom(pixels);
        scriptIIRBlur.bind_in(blurAllocation);
        scriptIIRBlur.bind_out(blurAllocation);
        scriptIIRBlur.invoke_blur(w, h, radius);
        return blurAllocation;
    }

    private Allocation getCube(ArrayList<Integer> data, int dimSize, int opacity) {
        Type.Builder builder = new Type.Builder(renderScript, Element.U8_4(renderScript));
        builder.setX(dimSize);
        builder.setY(dimSize);
        builder.setZ(dimSize);
        Type t = builder.create();
        Allocation allocation = Allocation.createTyped(renderScript, t);
        int back = 0xff - opacity;
        int[] result = new int[dimSize * dimSize * dimSize];
        int subpixel = 0;
        for (int b = 0; b < dimSize; b++) {
            int gridBlue = b * 255 / (dimSize - 1);
            for (int g = 0; g < dimSize; g++) {
                int gridGreen = g * 255 / (dimSize - 1);
                for (int r = 0; r < dimSize; r++) {
                    int gridRed = r * 255 / (dimSize - 1);
                    int filterPixelRed = ((data.get(subpixel++) * opacity + gridRed * back) >> 8);
                    int filterPixelGreen = ((data.get(subpixel++) * opacity + gridGreen * back) >> 8);
                    int filterPixelBlue = ((data.get(subpixel++) * opacity + gridBlue * back) >> 8);
                    result[b * dimSize * dimSize + g * dimSize + r] = 0xff000000 | (filterPixelBlue << 16) | (filterPixelGreen << 8) | filterPixelRed;
                }
            }
        }
        allocation.copyFromUnchecked(result);
        return allocation;
    }

    /**
     * Makes a 25³ = 15625-entry cube filled by scriptLut's emptyLut kernel, which the caller owns.
     * This leaves scriptLut's lut bound to the new cube.
     */
    private Allocation getEmptyCube() {
        int dimSize = 25;
        Allocation allocation = Allocation.createSized(renderScript, Element.U8_4(renderScript), (int) Math.pow(dimSize, 3));
        scriptLut.bind_lut(allocation);
        scriptLut.invoke_emptyLut(dimSize);
        return allocation;
    }

    //保存mp4文件
    private void mp4cRenderNew(int mode, String videoPath, String newFileName, int videoWidth, int videoHeight,
                               int frameRate, byte[] lutBytes, int bitRate,
                               Result result) {
        // Reset before the thread starts, so polling doesn't show the last export's value.
        videoProgress = 0;
        // Building and starting the composer runs on its own thread, so saveVideo returns at once.
        final Thread thread = new Thread(() -> {
            currentComposerNew = new Mp4Composer(videoPath, newFileName)
                    .fillMode(FillMode.PRESERVE_ASPECT_FIT)
                    .rotation(Rotation.NORMAL)
                    .size(videoWidth, videoHeight)
                    .filter(new LutEffect(lutBytes))
                    .flipVertical(false)
                    .videoBitrate(Math.min(bitRate, (int) (frameRate * 0.8f * videoWidth * videoHeight)))
                    .listener(new com.daasuu.composeNew.composer.Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            FilterTexturePlugin.this.onProgress(progress);
                        }

                        @Override
                        public void onCompleted() {
                            FilterTexturePlugin.this.onCompleted(mode, newFileName, result);
                        }

                        @Override
                        public void onCanceled() {
                            FilterTexturePlugin.this.onCanceled(result);
                        }

                        @Override
                        public void onFailed(Exception exception) {
                            // A failure answers with an empty string, as a cancel does. Progress
                            // -1 and the stored message tell the two apart.
                            videoProgress = -1;
                            videoException=exception.getMessage();
                            mainHandler.post(() -> {
                                result.success("");
                            });
                        }
                    })
                    .start();
        });
        thread.start();
    }
    //保存mp4文件
    private void mp4cRenderOld(int mode, String videoPath, String newFileName, int videoWidth, int videoHeight,
                               int frameRate, byte[] lutBytes, int bitRate,
                               Result result) {
        // A file URI makes getMimeType use the path extension. A .mp4 path gives video/mp4 and
        // MPEG4, and an unknown extension selects AUTO.
        final File videoFile = new File(videoPath);
        final Uri videoContentUri = Uri.fromFile(videoFile);
        String mimeType = "video/" + getMimeType(context, videoContentUri);
        com.daasuu.mp4compose.VideoFormatMimeType mime;
        switch (mimeType) {
            case (MediaFormat.MIMETYPE_VIDEO_AVC):
                mime = com.daasuu.mp4compose.VideoFormatMimeType.AVC;
                break;
            case "video/mp4":
            case MediaFormat.MIMETYPE_VIDEO_MPEG4:
                mime = com.daasuu.mp4compose.VideoFormatMimeType.MPEG4;
                break;
            case (MediaFormat.MIMETYPE_VIDEO_HEVC):
                mime = com.daasuu.mp4compose.VideoFormatMimeType.HEVC;
                break;
            case (MediaFormat.MIMETYPE_VIDEO_H263):
                mime = com.daasuu.mp4compose.VideoFormatMimeType.H263;
                break;
            default:
                mime = com.daasuu.mp4compose.VideoFormatMimeType.AUTO;
        }
        final com.daasuu.mp4compose.VideoFormatMimeType finalMime = mime;
        final Thread thread = new Thread(() -> {
            currentComposerOld = new com.daasuu.mp4compose.composer.Mp4Composer(videoPath, newFileName)
                    .fillMode(com.daasuu.mp4compose.FillMode.PRESERVE_ASPECT_FIT)
                    .rotation(com.daasuu.mp4compose.Rotation.NORMAL)
                    .size(videoWidth, videoHeight)
                    .videoFormatMimeType(finalMime)
                    .filter(new LutEffectOld(lutBytes))
                    .flipVertical(false)
                    .videoBitrate(Math.min(bitRate, (int) (frameRate * 0.8f * videoWidth * videoHeight)))
                    .listener(new com.daasuu.mp4compose.composer.Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            FilterTexturePlugin.this.onProgress(progress);
                        }

                        @Override
                        public void onCompleted() {
                            FilterTexturePlugin.this.onCompleted(mode, newFileName, result);
                        }

                        @Override
                        public void onCanceled() {
                            FilterTexturePlugin.this.onCanceled(result);
                        }

                        @Override
                        public void onFailed(Exception exception) {
                            // A failure retries once with the other composer, which answers
                            // result. This path never answers result on failure itself.
                            mp4cRenderNew(mode, videoPath, newFileName, videoWidth, videoHeight, frameRate, lutBytes, bitRate, result);
                        }
                    })
                    .start();
        });
        thread.start();
    }

    private void onProgress(double progress) {
        // Composer progress is a fraction, so 0.456 becomes 46.
        videoProgress = (int) Math.round(progress * 100);
    }

    private void onCompleted(int mode, String newFileName, Result result) {
        // Answers with the output path, then scans the file and opens or shares it according to
        // mode.
        videoProgress = 100;
        mainHandler.post(() -> {
            result.success(newFileName);
        });
        onCompleteVideoSave(mode, newFileName);
    }

    private void onCanceled(Result result) {
        // Cancel answers with an empty string and reports progress 100.
        videoProgress = 100;
        mainHandler.post(() -> {
            result.success("");
        });
    }

    /**
     * After the scan, takes the MIME type from the file extension and, on the main looper, opens a
     * viewer for mode 0, a share chooser for mode 1, or a chooser limited to a fixed app package
     * for modes 2 and 3. Any other mode does nothing.
     */
    private void onCompleteVideoSave(int mode, String newFileName) {
        // tell the media scanner about the new file so it immediately is available to the user.
        MediaScannerConnection.scanFile(context, new String[]{newFileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // For example, a path ending in clip.mp4 gives mp4.
                String ext = newFileName.substring(newFileName.lastIndexOf(".") + 1);
                String type = mime.getMimeTypeFromExtension(ext);
                mainHandler.post(() -> {
                    switch (mode) {
                        case 3:
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(type);
                            shareIntent.setPackage("com.facebook.katana");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            Intent chooserIntent = Intent.createChooser(shareIntent, "Share using");
                            // NEW_TASK is required because context is the application context, not
                            // an activity.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(chooserIntent);
                            break;
                        case 2:
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(type);
                            shareIntent.setPackage("com.instagram.android");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            chooserIntent = Intent.createChooser(shareIntent, "Share using");
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(chooserIntent);
                            break;
                        case 1:
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(type);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            chooserIntent = Intent.createChooser(shareIntent, "Share using");
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(chooserIntent);
                            break;
                        case 0:
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, type);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            break;
                    }
                });
            }
        });
    }

    //Функция для сохранения изображения в галерею
    public Uri saveToGallery(String currentPhotoPath) {
        // Re-encodes the photo at currentPhotoPath as JPEG at quality 100, registers it with
        // MediaStore and returns the new Uri.
        Log.d("saveToGallery", "evimist:saveToGallery");
        String destinationPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/3DLUT mobile/" + new File(currentPhotoPath).getName();
        File file = new File(destinationPath);
        file.getParentFile().mkdir();
        // The whole image is decoded into memory before it is written.
        Bitmap image = BitmapFactory.decodeFile(currentPhotoPath);
        // Add image to public Media gallery
        if (Build.VERSION.SDK_INT < 29) {
            // Below Android 10 the row points at a file path through DATA, and the JPEG is written
            // to that path directly.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Photo");
            values.put(MediaStore.Images.Media.DESCRIPTION, "3DLUT mobile 2");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.DATA, destinationPath);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream fOutputStream = new FileOutputStream(destinationPath)) {
                image.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                fOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return uri;
        } else {
            // From Android 10 the row uses RELATIVE_PATH under Pictures, and the bytes go through
            // the resolver's stream for the new Uri.
            String relativePath = Environment.DIRECTORY_PICTURES;
            File saveDir = new File(file.toString());
            Uri savedImageUri;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath + "/3DLUT mobile");
            values.put(MediaStore.Images.Media.TITLE, "Photo");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            // BUCKET_ID is the hash of the lowercased destination path.
            values.put(MediaStore.Images.Media.BUCKET_ID, saveDir.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, saveDir.getName().toLowerCase(Locale.US));
            ContentResolver resolver = context.getContentResolver();
            savedImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
//Compress the image and save it to the MediaStore
            try (OutputStream out = resolver.openOutputStream(savedImageUri)) {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return savedImageUri;
        }
    }

    private void runIntentWithImage(int mode, Uri savedFileInGallery) {
        mainHandler.post(() -> {
            Intent shareIntent;
            Intent intent;
            Intent chooserIntent;
            switch (mode) {
                case 3:
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(savedFileInGallery, "image/*");
                    shareIntent.setPackage("com.facebook.katana");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, savedFileInGallery);
                    chooserIntent = Intent.createChooser(shareIntent, "Share using");
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooserIntent);
                    break;
                case 2:
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(savedFileInGallery, "image/*");
                    shareIntent.setPackage("com.instagram.android");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, savedFileInGallery);
                    chooserIntent = Intent.createChooser(shareIntent, "Share using");
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooserIntent);
                    break;
                case 1:
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(savedFileInGallery, "image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, savedFileInGallery);
                    chooserIntent = Intent.createChooser(shareIntent, "Share using");
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooserIntent);
                    break;
                case 0:
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(savedFileInGallery, "image/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
            }
        });
    }

    /**
     * Returns the Uri that was shared, which the caller stores in savedFileInGallery. When no save
     * is asked for, the Uri passed in is shared again.
     */
    private Uri onCompletePhotoSave(int mode, String lastPath, boolean shouldSaveToGallery, Uri savedFileInGallery) {
        if (shouldSaveToGallery) {
            savedFileInGallery = saveToGallery(lastPath);
            runIntentWithImage(mode, savedFileInGallery);
        } else {
            runIntentWithImage(mode, savedFileInGallery);
        }
        return savedFileInGallery;
    }

    private static Uri getVideoContentUri(Context context, String videoId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media._ID + "=? ",
                new String[]{videoId},
                null);

        if (cursor != null && cursor.moveToFirst()) {

            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Integer.toString(id));
        } else {
            if (new File(videoId).exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media._ID, videoId);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns a file extension, not a full MIME type, and callers add the prefix. For content URIs
     * the resolver's type is mapped back to an extension; otherwise the extension is taken from
     * the path.
     */
    private static String getMimeType(Context ctx, Uri uri) {
        String extension;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(ctx.getContentResolver().getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return extension;
    }

    /**
     * Scans images newest first by DATE_TAKEN and returns the folder of the first one whose path
     * contains /DCIM/Camera/.
     */
    private String getDCIMCamera() {
        try {
            String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.MIME_TYPE};
            final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    if (path != null && path.contains("/DCIM/Camera/")) {
                        File file = new File(path);
                        String dir = file.getParent();
                        // The cursor is closed before returning from inside the loop and again
                        // after the loop ends.
                        cursor.close();
                        return dir;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        // With no match or on error, the public DCIM/Camera folder is used, as before Android Q.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
    }

    /**
     * With toCamera the result is camera folder, then app folder, then prefix plus a timestamp to
     * the second plus ext. Otherwise it is a temp file with a generated suffix directly in DCIM,
     * or null if that file can't be created.
     */
    private File makeOutputFileName(boolean toCamera, boolean typePhoto, String ext) {
        File file;
        String appName = "3DLUT mobile";
        if (toCamera) {
            // From Android 10 the camera folder is found through MediaStore. Before that, the
            // public DCIM/Camera path is used.
            String camera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getDCIMCamera() : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/";
            File dir1 = new File(camera, appName);
            dir1.mkdirs();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String newFileName = "3DLUTmobile_" + timeStamp + ext;
            file = new File(dir1.getAbsoluteFile(), newFileName);
        } else {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            path.mkdirs();
            try {
                // createTempFile also creates the empty file, so the name is taken before the
                // composer writes to it.
                file = File.createTempFile("3DLUTmobile", ext, path);
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }
        return file;
    }

}
