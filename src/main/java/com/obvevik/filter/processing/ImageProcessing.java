/*
 * Runs image edits requested over a Flutter method channel, keeping each picture as an ImageData
 * that carries named RenderScript allocations. createInput loads a file into the small or full
 * slot and precomputes two detail layers from blurs. applyCropRotate builds croppedImage, which
 * every later effect, read and save then uses instead of the loaded image. Effects write into the
 * OUTPUT allocation: retouch and LUT start from INPUT, while texture, sharpen, vignette, noise and
 * an optional logo change OUTPUT in place. bindMethodChannel must run before any call, emptyLutSum
 * before any LUT-sum call, and createGalleryInput before getGalleryImage.
 */
package com.obvevik.filter.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

import com.obvevik.filter.R;
import com.obvevik.filter.ScriptC_bitmapadd;
import com.obvevik.filter.ScriptC_bitmapaddlogo;
import com.obvevik.filter.ScriptC_bitmapnoise;
import com.obvevik.filter.ScriptC_bitmapretouch;
import com.obvevik.filter.ScriptC_bitmaprotate;
import com.obvevik.filter.ScriptC_bitmapsub;
import com.obvevik.filter.ScriptC_bitmapvignette;
import com.obvevik.filter.ScriptC_imageresize;
import com.obvevik.filter.ScriptC_irrlblur;
import com.obvevik.filter.ScriptC_overlayshape;
import com.obvevik.filter.ScriptC_renderlut;
import com.obvevik.filter.utility.AllocationFactory;
import com.obvevik.filter.utility.AllocationResources;
import com.obvevik.filter.utility.ImageData;
import com.squareup.picasso.Picasso;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ImageProcessing extends MediaProcessing {

    static final String METHOD_CHANNEL = "filterImage";
    private static final String TAG = "ImageProcessing";
    private static final int THREAD_COUNT = 1;
    /**
     * Edge length of the LUT cube used for lutSum and for gallery previews, so those cubes have
     * 25×25×25 = 15625 cells.
     */
    private static final int LUT_DIMENSION_SIZE = 25;
    /**
     * Keys for the named allocations that addAllocation attaches to an ImageData and
     * getAllocations fetches back. Main images use INPUT, OUTPUT and the two blur keys, crop
     * sources use CROP_INPUT, gallery images use the GALLERY keys, and retouch layers use the
     * RETOUCH keys.
     */
    private static final String ALLOCATION_CROP_INPUT = "CROP_INPUT";
    private static final String ALLOCATION_INPUT = "INPUT";
    private static final String ALLOCATION_BLUR_MEDIUM = "BLUR_MEDIUM";
    private static final String ALLOCATION_BLUR_HIGH = "BLUR_HIGH";
    private static final String ALLOCATION_OUTPUT = "OUTPUT";
    private static final String ALLOCATION_GALLERY_INPUT = "GALLERY_INPUT";
    private static final String ALLOCATION_GALLERY_OUTPUT = "GALLERY_OUTPUT";
    private static final String ALLOCATION_RETOUCH_INPUT = "RETOUCH_INPUT";
    private static final String ALLOCATION_RETOUCH_FROM_SERVER = "RETOUCH_FROM_SERVER";
    private static final String ALLOCATION_RETOUCH_CROPPED_INPUT = "RETOUCH_CROPPED_INPUT";

    private static final float RETOUCH_DEFAULT_DODGE_BURN_ALPHA = 1.0f;
    private static final float RETOUCH_DEFAULT_PORTRAIT_ALPHA = 1.0f;
    /**
     * A scaled load caps the longer side at this many pixels, and the gallery thumbnail's shorter
     * side is set to this many pixels.
     */
    private static final int INPUT_SIZE_SCALED = 1280;
    private static final int INPUT_SIZE_GALLERY = 400;

    /**
     * Blur radius is the image's longer side times this coefficient, so a 1280×960 input gets a
     * medium radius of 19.2 and a high radius of 3.84.
     */
    private static final float BLUR_COEFFICIENT_MEDIUM = 0.015f;
    private static final float BLUR_COEFFICIENT_HIGH = 0.003f;

    /**
     * The sharpen depth is the caller's alpha divided by 160, so alpha 255 gives 1.59375. The max
     * and min change values go to the add kernel unchanged.
     */
    private static final float SHARPEN_MAX_CHANGE = 0.52f;
    private static final float SHARPEN_MIN_CHANGE = 0.44f;
    private static final float SHARPEN_DEPTH_DENOMINATOR = 160.0f;

    /**
     * The texture depth is alpha divided by 2040, so alpha 255 gives 0.125.
     */
    private static final float TEXTURE_MAX_CHANGE = 1.0f;
    private static final float TEXTURE_MIN_CHANGE = 0.0f;
    private static final float TEXTURE_DEPTH_DENOMINATOR = 2040.0f;

    /**
     * Strength passed to applyLut when the whole LUT should apply, as opposed to a caller-chosen
     * filterAlpha.
     */
    private static final int ALPHA = 255;

    /**
     * The vignette shade is alpha / 300, so alpha 255 gives 0.85. The center sits at half the
     * width and half the height.
     */
    private static final float VIGNETTE_SCALE = 0.7f;
    private static final float VIGNETTE_SLOPE = 7.0f;
    private static final float VIGNETTE_SHADE_DENOMINATOR = 300.0f;
    private static final float VIGNETTE_CENTERX = 0.5f;
    private static final float VIGNETTE_CENTERY = 0.5f;

    /**
     * The noise depth is alpha / 500, so alpha 255 gives 0.51. The resolution goes to the noise
     * init call as is.
     */
    private static final int NOISE_RESOLUTION = 500;
    private static final float NOISE_DEPTH_DENOMINATOR = 500.0f;

    /**
     * Fixed inputs for the overlay-shape kernel run on the medium detail layer. The texture range
     * is passed as both +0.02 and -0.02.
     */
    private static final float OVERLAY_SHAPE_POLYNOM1 = 12.0f;
    private static final float OVERLAY_SHAPE_POLYNOM3 = -10000.0f;
    private static final float OVERLAY_SHAPE_TEXTURE_RANGE = 0.02f;
    private static final float OVERLAY_SHAPE_SATURATION = 0.0f;

    /**
     * Argument keys read from the channel's argument map. The Dart side must send exactly these
     * names.
     */
    private static final String METHOD_CALL_ARGUMENT_SCALECROP = "scaleCrop";
    private static final String METHOD_CALL_ARGUMENT_CROPPED = "cropped";
    private static final String METHOD_CALL_ARGUMENT_RETOUCH = "retouch";
    private static final String METHOD_CALL_ARGUMENT_IMAGEPATH = "imagePath";
    private static final String METHOD_CALL_ARGUMENT_ISFULL = "isFull";
    private static final String METHOD_CALL_ARGUMENT_IMAGEDATA = "imageData";
    private static final String METHOD_CALL_ARGUMENT_ISADDLOGO = "isAddLogo";
    private static final String METHOD_CALL_ARGUMENT_ISEDITBEFORESAVE = "isEditBeforeSave";
    private static final String METHOD_CALL_ARGUMENT_WIDTH = "width";
    private static final String METHOD_CALL_ARGUMENT_HEIGHT = "height";
    private static final String METHOD_CALL_ARGUMENT_ANGLE = "angle";
    private static final String METHOD_CALL_ARGUMENT_CROPW = "cropW";
    private static final String METHOD_CALL_ARGUMENT_CROPH = "cropH";
    private static final String METHOD_CALL_ARGUMENT_OFFSETW = "offsetW";
    private static final String METHOD_CALL_ARGUMENT_OFFSETH = "offsetH";
    private static final String METHOD_CALL_ARGUMENT_ALPHA = "alpha";
    private static final String METHOD_CALL_ARGUMENT_LUTID = "lutId";
    private static final String METHOD_CALL_ARGUMENT_LUTDATA = "lutData";
    private static final String METHOD_CALL_ARGUMENT_DODGE_BURN_ALPHA = "dodgeBurnAlpha";
    private static final String METHOD_CALL_ARGUMENT_PORTRAIT_ALPHA = "portraitAlpha";
    private static final String METHOD_CALL_ARGUMENT_SAVE_PATH = "savePath";
    private static final String METHOD_CALL_ARGUMENT_SAVE_NAME = "saveName";
    private static final String METHOD_CALL_ARGUMENT_DIMSIZE = "dimSize";
    private static final String METHOD_CALL_ARGUMENT_DSTPATH = "path";


    /**
     * Both are null until bindMethodChannel and are cleared again by unbindMethodChannel, so any
     * processing in between needs a bound channel.
     */
    private AllocationFactory allocationFactory;
    private RenderScript renderScript;
    /**
     * Ratio from the last scaled createInput, used by applyCropRotate to turn small-image crop
     * values into full-image pixels.
     */
    private float scaleFactor = 1;
    /**
     * The images loaded for the full (isFull true) and scaled (isFull false) paths, or null before
     * createInput for that path.
     */
    private ImageData fullImage = null;
    private ImageData smallImage = null;
    /**
     * One crop shared by both resolutions. While it is set it replaces whichever loaded image a
     * call asks for.
     */
    private ImageData croppedImage = null;
    private ImageData galleryImage = null;
    /**
     * retouchFromServer keeps the layer at the size it was sent. originalRetouch is that layer
     * resized to a loaded image, and croppedRetouch is it after the current crop.
     */
    private ImageData retouchFromServer = null;
    private ImageData originalRetouch = null;
    private ImageData croppedRetouch = null;
    /**
     * Accumulated LUT cube. It is null until emptyLutSum, which applyLuts, applyLutSum and
     * getLutData all depend on.
     */
    private Allocation lutSum = null;

    // The last crop, in pixels of the image it was taken from, for a retouch layer sent after it.
    private float cropOffsetW = 0;
    private float cropOffsetH = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private float cropAngle = 0;

    /**
     * Raw LUT bytes by id from sendLut. They are later copied into a cube allocation, so their
     * length must fit the cube size used there.
     */
    private final Map<Integer, byte[]> luts = new HashMap<>();

    private Uri savedFile = null;

    /**
     * Blend strengths for applyRetouch. createRetouchInput resets them to 1.0, and setRetouchAlpha
     * overrides them.
     */
    private float retouchDodgeBurnAlpha = RETOUCH_DEFAULT_DODGE_BURN_ALPHA;
    private float retouchPortraitAlpha = RETOUCH_DEFAULT_PORTRAIT_ALPHA;

    public ImageProcessing(@NonNull Context context) {
        super(context, THREAD_COUNT);
    }

    @Override
    public ImageProcessing bindMethodChannel(@NonNull String channelName, @NonNull BinaryMessenger messenger) {

        renderScript = RenderScript.create(getContext());
        allocationFactory = new AllocationFactory(renderScript);

        super.bindMethodChannel(channelName, messenger);
        return this;
    }


    @Override
    public ImageProcessing unbindMethodChannel() {

        // The channel is unbound before the factory and context are released. ImageData fields are
        // left as they are.
        super.unbindMethodChannel();
        allocationFactory = null;

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        return this;
    }

    @Override
    protected Object processMethodCall(@NonNull String methodName, @NonNull Map<String, Object> arguments) throws NotImplementedException {

        AllocationResources images;
        switch (methodName) {
            case "createInput": {
                String imagePath = Objects.requireNonNull((String) arguments.get(METHOD_CALL_ARGUMENT_IMAGEPATH));
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): createInput %s, %b", imagePath, isFull));

                // A new input invalidates the crop and the resized retouch layers tied to the
                // previous image. retouchFromServer survives, so resizeRetouchLayer can rebuild a
                // layer for the new image.
                destroyIfNotNull(croppedImage);
                destroyIfNotNull(originalRetouch);
                destroyIfNotNull(croppedRetouch);
                croppedImage = null;
                originalRetouch = null;
                croppedRetouch = null;

                // FULL decodes at native size. SCALED shrinks images whose longer side exceeds
                // 1280.
                ScaledBitmap bmpScaled = loadImage(new File(imagePath), isFull ? InputType.FULL : InputType.SCALED);

                ImageData imageData = createInputMain(ImageData.createFromBitmap(bmpScaled.bitmap));
                // Only a scaled load updates scaleFactor, so a later full load keeps the ratio of
                // the scaled load that came before it, which applyCropRotate needs for isFull
                // crops.
                if (!isFull)
                    scaleFactor = bmpScaled.scaleFactor;
                bmpScaled.bitmap.recycle();

                // Replaces the slot for this resolution and clears the allocations of the image it
                // held before.
                setOriginalImage(isFull, imageData);

                return new int[]{imageData.width, imageData.height};
            }

            case "createGalleryInput": {
                byte[] imageData = Objects.requireNonNull((byte[]) arguments.get(METHOD_CALL_ARGUMENT_IMAGEDATA));
                Log.d(TAG, String.format("processMethodCall(): createGalleryInput: data[%d]", imageData.length));

                // decodeByteArray returns null for undecodable data, and the next line would then
                // throw NullPointerException.
                Bitmap bmpOriginal = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                // The shorter side is set to 400. A 1200×800 photo gets scale 0.5, its centered
                // 800×800 square is cut out, and the result is 400×400.
                float scale = (float) INPUT_SIZE_GALLERY / Math.min(bmpOriginal.getWidth(), bmpOriginal.getHeight());
                Bitmap bmpScaled = galleryLutPreview(bmpOriginal, scale);

                destroyIfNotNull(galleryImage);
                galleryImage = createInputGallery(ImageData.createFromBitmap(bmpScaled));
                bmpOriginal.recycle();

                Log.d(TAG, String.format("processMethodCall(): createGalleryInput: %dx%d", bmpScaled.getWidth(), bmpScaled.getHeight()));
                return new int[]{galleryImage.width, galleryImage.height};
            }

            case "applyLuts": {
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                boolean retouch = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_RETOUCH));
                Log.d(TAG, String.format("processMethodCall(): applyLuts %b, %b", retouch, isFull));

                // Works on the crop when one exists. With retouch true the LUT reads OUTPUT, which
                // applyRetouch just wrote, so the two stack. Otherwise the chain restarts from
                // INPUT.
                images = getCroppedImageOrDefault(getOriginalImage(isFull)).getAllocations(ALLOCATION_INPUT, ALLOCATION_OUTPUT);
                Allocation lutOutput = images.getAllocation(ALLOCATION_OUTPUT);
                Allocation lutInput = retouch ? images.getAllocation(ALLOCATION_OUTPUT) : images.getAllocation(ALLOCATION_INPUT);
                // Applies the accumulated lutSum at full strength. emptyLutSum must have run
                // first, or lutSum is null.
                applyLut(lutSum, lutInput, lutOutput, LUT_DIMENSION_SIZE, ALPHA);
                return 1;
            }
            case "getLutData" : {
                Log.d(TAG, "processMethodCall(): getLutData ");
                return getLutSumData();
            }
            case "emptyLutSum": {
                Log.d(TAG, "processMethodCall(): emptyLutSum");
                if (lutSum != null) {
                    lutSum.destroy();
                }
                // Replaces lutSum with a fresh 25³ cube and fills it through invoke_emptyLut, the
                // same call the gallery path labels as the identity LUT. The previous cube is
                // destroyed first.
                lutSum = allocationFactory.createND(LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE);
                ScriptC_renderlut renderLutScript = new ScriptC_renderlut(renderScript);
                renderLutScript.bind_lut(lutSum);
                renderLutScript.invoke_emptyLut(LUT_DIMENSION_SIZE);
                renderLutScript.destroy();
                return 1;
            }
            case "applyLutSum": {
                int lutId = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_LUTID));
                int dimSize = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_DIMSIZE));
                int filterAlpha = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                Log.d(TAG, String.format("processMethodCall(): applyLutSum %d, %d, %d", lutId, dimSize, filterAlpha));

                // An id never sent through sendLut is skipped without error, and 1 is still
                // returned.
                if (luts.containsKey(lutId)) {
                    // The filter cube is sized by the caller's dimSize, so the stored bytes must
                    // fit dimSize³ cells. It is then blended into lutSum at filterAlpha.
                    Allocation lutFilter = allocationFactory.createND(dimSize, dimSize, dimSize);
                    lutFilter.copyFrom(luts.get(lutId));
                    applyLutSum(lutFilter, lutSum, dimSize, filterAlpha);
                    lutFilter.destroy();
                }
                return 1;
            }
            case "applyRetouch": {
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.i(TAG, String.format("processMethodCall(): applyRetouch %b", isFull));

                // Prefers the cropped layer so it lines up with croppedImage. Without any retouch
                // layer the call does nothing and still returns 1.
                ImageData retouch = getCroppedRetouchOrDefault(originalRetouch);
                if (retouch != null) {
                    Allocation retouchAllocation = retouch.getAllocations(ALLOCATION_RETOUCH_INPUT).getAllocation(ALLOCATION_RETOUCH_INPUT);

                    images = getCroppedImageOrDefault(getOriginalImage(isFull)).getAllocations(ALLOCATION_INPUT, ALLOCATION_OUTPUT);
                    Allocation input = images.getAllocation(ALLOCATION_INPUT);
                    Allocation output = images.getAllocation(ALLOCATION_OUTPUT);
                    // Writes OUTPUT from INPUT. A following applyLuts with retouch true builds on
                    // this result.
                    applyRetouch(input, output, retouchAllocation, retouchDodgeBurnAlpha, retouchPortraitAlpha);
                }
                return 1;
            }

            case "resizeRetouchLayer": {
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): resizeRetouchLayer %b", isFull));

                // Rebuilds originalRetouch at the current size of the requested image from the
                // layer as received. croppedRetouch is not rebuilt here, and 0 is returned whether
                // or not a layer existed.
                if (retouchFromServer != null) {
                    ImageData image = getOriginalImage(isFull);
                    Allocation serverLayer = retouchFromServer.getAllocations(ALLOCATION_RETOUCH_FROM_SERVER).getAllocation(ALLOCATION_RETOUCH_FROM_SERVER);
                    Allocation resized = allocationFactory.createND(image.width, image.height);

                    applyResize(serverLayer, resized, retouchFromServer.width, retouchFromServer.height, image.width, image.height);
                    destroyIfNotNull(originalRetouch);
                    originalRetouch = createInputRetouch(ImageData.createFromAllocation(resized, image.width, image.height));
                    // The temporary resized allocation is destroyed once ImageData has been built
                    // from it.
                    resized.destroy();
                }
                return 0;
            }

            case "createRetouchInput": {
                int width = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_WIDTH));
                int height = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_HEIGHT));
                byte[] image = Objects.requireNonNull((byte[]) arguments.get(METHOD_CALL_ARGUMENT_IMAGEDATA));
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): createRetouchInput %d, %d, %b", width, height, isFull));

                // A new layer from the server resets all retouch state, including both blend
                // strengths, before anything is rebuilt.
                destroyIfNotNull(retouchFromServer);
                destroyIfNotNull(originalRetouch);
                destroyIfNotNull(croppedRetouch);
                originalRetouch = null;
                croppedRetouch = null;
                retouchDodgeBurnAlpha = RETOUCH_DEFAULT_DODGE_BURN_ALPHA;
                retouchPortraitAlpha = RETOUCH_DEFAULT_PORTRAIT_ALPHA;

                retouchFromServer = ImageData.createFromArray(image, width, height).addAllocation(allocationFactory, ALLOCATION_RETOUCH_FROM_SERVER);
                // The image for isFull must already be loaded, or srcImage is null and the size
                // lookups below throw.
                ImageData srcImage = getOriginalImage(isFull);

                Allocation serverLayer = retouchFromServer.getAllocations(ALLOCATION_RETOUCH_FROM_SERVER).getAllocation(ALLOCATION_RETOUCH_FROM_SERVER);
                Allocation resized = allocationFactory.createND(srcImage.width, srcImage.height);

                applyResize(serverLayer, resized, retouchFromServer.width, retouchFromServer.height, srcImage.width, srcImage.height);
                originalRetouch = createInputRetouch(ImageData.createFromAllocation(resized, srcImage.width, srcImage.height));
                resized.destroy();
                // A layer sent after a crop gets that crop too, so it stays pixel-aligned with
                // croppedImage.
                if (croppedImage != null)
                    croppedRetouch = createInputRetouch(cropToImageData(originalRetouch.addAllocation(allocationFactory, ALLOCATION_CROP_INPUT).getAllocations(ALLOCATION_CROP_INPUT), cropOffsetW, cropOffsetH, cropWidth, cropHeight, cropAngle));
                // Returns the size of the resized layer, which matches the loaded image, not the
                // size it was sent at.
                return new int[]{originalRetouch.width, originalRetouch.height};
            }
            case "setRetouchAlpha": {
                // Dart doubles arrive as Double and are narrowed to float. They take effect on the
                // next applyRetouch only.
                retouchDodgeBurnAlpha = Objects.requireNonNull((Double) arguments.get(METHOD_CALL_ARGUMENT_DODGE_BURN_ALPHA)).floatValue();
                retouchPortraitAlpha = Objects.requireNonNull((Double) arguments.get(METHOD_CALL_ARGUMENT_PORTRAIT_ALPHA)).floatValue();
                Log.d(TAG, "processMethodCall(): setRetouchAlpha " + retouchDodgeBurnAlpha + ", " + retouchPortraitAlpha);
                return 1;
            }
            case "applyCropRotate": {
                float angle = Objects.requireNonNull((Double) arguments.get(METHOD_CALL_ARGUMENT_ANGLE)).floatValue();
                int cropW = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_CROPW));
                int cropH = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_CROPH));
                float offsetW = Objects.requireNonNull((Double) arguments.get(METHOD_CALL_ARGUMENT_OFFSETW)).floatValue();
                float offsetH = Objects.requireNonNull((Double) arguments.get(METHOD_CALL_ARGUMENT_OFFSETH)).floatValue();
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, "processMethodCall(): applyCropRotate " + angle + ", " + cropW + ", " + cropH
                        + ", " + offsetW + ", " + offsetH + ", " + isFull);

                // Old crop allocations are cleared first because both fields are reassigned below.
                destroyIfNotNull(croppedImage);
                destroyIfNotNull(croppedRetouch);
                images = getOriginalImage(isFull)
                        .addAllocation(allocationFactory, ALLOCATION_CROP_INPUT)
                        .getAllocations(ALLOCATION_CROP_INPUT);

                // Crop values come in scaled-image pixels. For a full image they are divided by
                // scaleFactor, and the int fields are truncated by the compound division. With
                // scaleFactor 0.5, cropW 640 becomes 1280.
                if (isFull) {
                    cropW /= scaleFactor;
                    cropH /= scaleFactor;
                    offsetW /= scaleFactor;
                    offsetH /= scaleFactor;
                }

                // The crop goes through createInputMain, so its blur detail layers are recomputed
                // at the crop's own size.
                croppedImage = createInputMain(cropToImageData(images, offsetW, offsetH, cropW, cropH, angle));
                // Stored after scaling, so these values are in pixels of the image that was
                // actually cropped.
                cropOffsetW = offsetW;
                cropOffsetH = offsetH;
                cropWidth = cropW;
                cropHeight = cropH;
                cropAngle = angle;

                // An existing retouch layer gets the same crop so it stays pixel-aligned with
                // croppedImage.
                if (originalRetouch != null)
                    croppedRetouch = createInputRetouch(cropToImageData(originalRetouch.addAllocation(allocationFactory, ALLOCATION_CROP_INPUT).getAllocations(ALLOCATION_CROP_INPUT), offsetW, offsetH, cropW, cropH, angle));

                return new int[]{croppedImage.width, croppedImage.height};
            }

            case "applyTexture": {
                int textureAlpha = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): applyTexture %d, %b", textureAlpha, isFull));

                // Alpha 0 or below leaves OUTPUT untouched. Otherwise the medium detail layer is
                // added into OUTPUT in place.
                if (textureAlpha > 0) {
                    images = getCroppedImageOrDefault(getOriginalImage(isFull)).getAllocations(ALLOCATION_OUTPUT, ALLOCATION_BLUR_MEDIUM);
                    Allocation output = images.getAllocation(ALLOCATION_OUTPUT);
                    Allocation detail = images.getAllocation(ALLOCATION_BLUR_MEDIUM);
                    applyBitmapAdd(output, detail, TEXTURE_MAX_CHANGE, TEXTURE_MIN_CHANGE, textureAlpha / TEXTURE_DEPTH_DENOMINATOR);
                }
                return 1;
            }
            case "applySharpen": {
                int sharpenAlpha = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): applySharpen %d, %b", sharpenAlpha, isFull));

                // Same pattern as texture, but it adds the high-frequency layer (INPUT minus the
                // high blur) with the sharpen depth.
                if (sharpenAlpha > 0) {
                    images = getCroppedImageOrDefault(getOriginalImage(isFull)).getAllocations(ALLOCATION_OUTPUT, ALLOCATION_BLUR_HIGH);
                    Allocation output = images.getAllocation(ALLOCATION_OUTPUT);
                    Allocation detail = images.getAllocation(ALLOCATION_BLUR_HIGH);
                    applyBitmapAdd(output, detail, SHARPEN_MAX_CHANGE, SHARPEN_MIN_CHANGE, sharpenAlpha / SHARPEN_DEPTH_DENOMINATOR);
                }
                return 1;
            }
            case "applyVignette": {
                int vignetteAlpha = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): applyVignette %d, %b", vignetteAlpha, isFull));

                // Darkening is applied in place on OUTPUT using the dimensions recorded with the
                // allocations.
                if (vignetteAlpha > 0) {
                    images = getCroppedImageOrDefault(getOriginalImage(isFull)).getAllocations(ALLOCATION_OUTPUT);
                    Allocation vignetteIn = images.getAllocation(ALLOCATION_OUTPUT);
                    applyVignette(vignetteIn, images.width, images.height, VIGNETTE_CENTERX, VIGNETTE_CENTERY, VIGNETTE_SCALE, vignetteAlpha / VIGNETTE_SHADE_DENOMINATOR, VIGNETTE_SLOPE);
                }
                return 1;
            }
            case "applyNoise": {
                int noiseAlpha = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_ALPHA));
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                Log.d(TAG, String.format("processMethodCall(): applyNoise %d, %b", noiseAlpha, isFull));

                // Noise is added in place on OUTPUT, and only for a positive alpha.
                if (noiseAlpha > 0) {
                    images = getCroppedImageOrDefault(getOriginalImage(isFull)).getAllocations(ALLOCATION_OUTPUT);
                    Allocation noiseIn = images.getAllocation(ALLOCATION_OUTPUT);
                    applyNoise(noiseIn, images.width, images.height, noiseAlpha / NOISE_DEPTH_DENOMINATOR, NOISE_RESOLUTION);
                }
                return 1;
            }
            case "saveImage": {
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                boolean isAddLogo = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISADDLOGO));
                String savePath = Objects.requireNonNull((String) arguments.get(METHOD_CALL_ARGUMENT_SAVE_PATH));
                String saveName = Objects.requireNonNull((String) arguments.get(METHOD_CALL_ARGUMENT_SAVE_NAME));

                Log.d(TAG, String.format("processMethodCall(): saveImage %b, %b", isAddLogo, isFull));

                // The data is null when nothing is loaded for that resolution and no crop exists.
                // That case returns status 1 without writing a file.
                ImageData data = getCroppedImageOrDefault(getOriginalImage(isFull));
                Map<String, Object> result = new HashMap<>();
                if (data == null) {
                    result.put("status", 1);
                } else {
                    // With isAddLogo the logo is drawn into OUTPUT itself before being read, so it
                    // remains in that allocation for later reads until the effect chain rewrites
                    // OUTPUT.
                    Bitmap image = getImage(data, isAddLogo);
                    Log.d(TAG, String.format("processMethodCall(): saveImage image[%dx%d]=%d",
                            image.getWidth(), image.getHeight(), image.getByteCount()));

                    result.put("status", 0);
                    result.put("path", saveImageInCache(image, savePath, saveName));
                }
                return result;
            }
            case "getImage": {
                boolean isFull = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISFULL));
                boolean isAddLogo = Objects.requireNonNull((Boolean) arguments.get(METHOD_CALL_ARGUMENT_ISADDLOGO));
                Log.d(TAG, String.format("processMethodCall(): getImage %b, %b", isAddLogo, isFull));

                ImageData data = getCroppedImageOrDefault(getOriginalImage(isFull));
                // Returns an empty array rather than failing when no image is available.
                byte[] image = (data == null) ? new byte[0] : getImageBytes(data, isAddLogo);

                Log.d(TAG, String.format("processMethodCall(): getImage imageSize=%d", image.length));

                return image;
            }
            default: {
                // Matches by prefix, so any name beginning with "sendLut" or "getGalleryImage" is
                // accepted.
                if (methodName.startsWith("sendLut")) {
                    byte[] lutData = Objects.requireNonNull((byte[]) arguments.get(METHOD_CALL_ARGUMENT_LUTDATA));
                    int lutId = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_LUTID));
                    Log.d(TAG, String.format("processMethodCall(): sendLut %d", lutId));

                    // Sending an id again replaces the earlier bytes for it.
                    luts.remove(lutId);
                    luts.put(lutId, lutData);
                    return 0;
                }
                else if (methodName.startsWith("getGalleryImage")) {
                    int lutId = Objects.requireNonNull((Integer) arguments.get(METHOD_CALL_ARGUMENT_LUTID));
                    Log.d(TAG, String.format("processMethodCall(): getGalleryImageWithLut %d", lutId));

                    // Input image
                    Allocation input = galleryImage.getAllocations(ALLOCATION_GALLERY_INPUT).getAllocation(ALLOCATION_GALLERY_INPUT);
                    Allocation output = allocationFactory.createND(galleryImage.width, galleryImage.height);
                    if (luts.containsKey(lutId)) {
                        // Identity LUT
                        Allocation identity = allocationFactory.createND(LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE);
                        ScriptC_renderlut renderLutScript = new ScriptC_renderlut(renderScript);
                        renderLutScript.bind_lut(identity);
                        renderLutScript.invoke_emptyLut(LUT_DIMENSION_SIZE);

                        // Current LUT
                        Allocation lutFilter = allocationFactory.createND(LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE, LUT_DIMENSION_SIZE);
                        lutFilter.copyFrom(luts.get(lutId));
                        applyLut(lutFilter, identity, identity, LUT_DIMENSION_SIZE, ALPHA);
                        lutFilter.destroy();

                        // Apply LUTs
                        applyLut(identity, input, output, LUT_DIMENSION_SIZE, ALPHA);
                        renderLutScript.destroy();
                        identity.destroy();
                    } else {
                        // An unknown id returns the thumbnail unchanged, still JPEG-encoded.
                        output.copyFrom(input);
                    }
                    byte[] jpeg = encodeJpeg(output, galleryImage.width, galleryImage.height);
                    output.destroy();
                    return jpeg;
                } else {
                    throw new NotImplementedException(String.format("Method %s is not supported!", methodName));
                }
            }
        }
    }

    private byte[] getLutSumData() {
        // lutSum stores four bytes per cell, and only the first three are kept. A 25³ cube holds
        // 62500 bytes and yields 46875.
        int lutSize = lutSum.getBytesSize();
        byte[] data = new byte[lutSize];
        byte[] lutSumData = new byte[lutSize / 4 * 3];

        lutSum.copyTo(data);
        for(int i = 0, j = 0; i < lutSumData.length; i+=3, j+=4){
            lutSumData[i] = data[j];
            lutSumData[i + 1] = data[j + 1];
            lutSumData[i + 2] = data[j + 2];
        }

        return lutSumData;
    }

    /**
     * Uses the small image unless a crop exists. The crop may come from the full image if the last
     * applyCropRotate used isFull. Returns null when nothing is loaded.
     */
    public Bitmap previewImage() {
        ImageData data = getCroppedImageOrDefault(smallImage);
        if (data == null)
            return null;
        return getImage(data, false);
    }

    /**
     * Builds an ARGB_8888 bitmap from the OUTPUT bytes, row stride equal to the width.
     */
    private Bitmap getImage(ImageData imageData, boolean isAddLogo) {
        int[] imageArray = bytesToPixels(getImageBytes(imageData, isAddLogo));

        Bitmap result = Bitmap.createBitmap(imageData.width, imageData.height, Bitmap.Config.ARGB_8888);
        result.setPixels(imageArray, 0, imageData.width, 0, 0, imageData.width, imageData.height);

        return result;
    }

    /**
     * Reads OUTPUT, optionally after stamping the logo into it, and returns its raw bytes, four
     * per pixel.
     */
    private byte[] getImageBytes(ImageData data, boolean isAddLogo) {
        AllocationResources images = data.getAllocations(ALLOCATION_OUTPUT);
        Allocation output = images.getAllocation(ALLOCATION_OUTPUT);
        if (isAddLogo)
            addLogo(output, images.width, images.height);
        byte[] result = new byte[output.getBytesSize()];
        output.copyTo(result);
        return result;
    }

    /**
     * For bytes 0x10, 0x20, 0x30, 0xFF the pixel is 0xFF102030. Trailing bytes beyond a multiple
     * of four are ignored.
     */
    int[] bytesToPixels(byte[] data) {
        int[] result = new int[data.length / 4];
        for (int i = 0, j = 0; i < result.length; i++) {
            // RGBA bytes to ARGB pixel
            result[i] = (0xFF & data[j++]) << 16 | (0xFF & data[j++]) << 8 | (0xFF & data[j++]) | (0xFF & data[j++]) << 24;
        }
        return result;
    }

    /**
     * Same byte-to-bitmap path as getImage, compressed at JPEG quality 20 to keep gallery previews
     * small.
     */
    private byte[] encodeJpeg(Allocation output, int width, int height) {
        byte[] outJpegData = new byte[output.getBytesSize()];
        output.copyTo(outJpegData);
        int[] result = bytesToPixels(outJpegData);
        Bitmap bitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(result, 0, width, 0, 0, width, height);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
        return stream.toByteArray();
    }

    /**
     * Clears the allocations but leaves the reference. Callers either reassign the field or set it
     * to null afterwards.
     */
    private void destroyIfNotNull(ImageData imageData) {
        if (imageData != null) {
            imageData.clearAllocations();
        }
    }

    private ImageData getCroppedImageOrDefault(ImageData defaultImage) {
        return croppedImage != null ? croppedImage : defaultImage;
    }
    private ImageData getCroppedRetouchOrDefault(ImageData defaultImage) {
        return croppedRetouch != null ? croppedRetouch : defaultImage;
    }

    /**
     * Returns null if createInput has not run for that resolution.
     */
    private ImageData getOriginalImage(boolean isFull) {
        return isFull ? fullImage : smallImage;
    }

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
     * The three tone-mapping allocations are added and processed before OUTPUT is added, so
     * calculateToneMapping never touches OUTPUT.
     */
    private ImageData createInputMain(ImageData image) {
        calculateToneMapping(image
                .addAllocation(allocationFactory, ALLOCATION_BLUR_MEDIUM)
                .addAllocation(allocationFactory, ALLOCATION_BLUR_HIGH)
                .addAllocation(allocationFactory, ALLOCATION_INPUT)
                .getAllocations(ALLOCATION_BLUR_MEDIUM, ALLOCATION_BLUR_HIGH, ALLOCATION_INPUT));
        return image.addAllocation(allocationFactory, ALLOCATION_OUTPUT);
    }

    private ImageData createInputGallery(ImageData image) {
        return image
                .addAllocation(allocationFactory, ALLOCATION_GALLERY_INPUT)
                .addAllocation(allocationFactory, ALLOCATION_GALLERY_OUTPUT);
    }

    private ImageData createInputRetouch(ImageData image) {
        return image.addAllocation(allocationFactory, ALLOCATION_RETOUCH_INPUT);
    }

    /**
     * Crops and rotates CROP_INPUT into a new cropW×cropH allocation, wraps it as ImageData, then
     * destroys the temporary allocation.
     */
    private ImageData cropToImageData(AllocationResources images, float offsetW, float offsetH, int cropW, int cropH, float angle) {
        Allocation cropIn = images.getAllocation(ALLOCATION_CROP_INPUT);
        Allocation cropOut = allocationFactory.createND(cropW, cropH);
        applyCropRotate(cropIn, cropOut, images.width, images.height, offsetW, offsetH, cropW, cropH, angle);
        ImageData outImage = ImageData.createFromAllocation(cropOut, cropW, cropH);
        cropOut.destroy();
        return outImage;
    }

    /**
     * inJustDecodeBounds decodes only the header, filling outWidth and outHeight without
     * allocating pixels. Android sets them to -1 if decoding fails.
     */
    private BitmapFactory.Options loadBitmapOptions(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * Reads the resource through the RenderScript context, so the channel must be bound.
     */
    private BitmapFactory.Options loadBitmapOptions(@DrawableRes int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(renderScript.getApplicationContext().getResources(), resourceId, options);
        return options;
    }

    /**
     * Cuts the centered square of the bitmap and scales it in one createBitmap call. An 800×1200
     * portrait gives diff -400, so y = 200 and height = 800.
     */
    private Bitmap galleryLutPreview(Bitmap bmpOriginal, float scale) {
        int x = 0, y = 0;
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();

        int diff = bmpOriginal.getWidth() - bmpOriginal.getHeight();

        if (diff < 0) {
            y = -diff / 2;
            height = width;
        } else if (diff > 0) {
            x = diff / 2;
            width = height;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bmpOriginal, x, y, width, height, matrix, false);
    }

    /**
     * Measures the file, decides whether it needs shrinking, and loads it with Picasso's blocking
     * get(). An IOException is rethrown unchecked. Without shrinking, scaleFactor stays 1.
     */
    private ScaledBitmap loadImage(File file, InputType type) {
        int size = 0;
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        boolean scale = false;
        float scaleFactor = 1f;
        int width = 0, height = 0;

        switch (type) {
            case FULL: {
                options = loadBitmapOptions(file);
                width = options.outWidth;
                height = options.outHeight;
            }
            break;

            case SCALED: {
                options = loadBitmapOptions(file);
                width = options.outWidth;
                height = options.outHeight;
                // Only images larger than 1280 on either side are reduced. Smaller ones load as
                // they are, with scaleFactor=1.
                scale = width > INPUT_SIZE_SCALED || height > INPUT_SIZE_SCALED;
                size = INPUT_SIZE_SCALED;
            }
            break;

            case GALLERY: {
                options = loadBitmapOptions(file);
                width = options.outWidth;
                height = options.outHeight;
                // A gallery load is resized unless the file is exactly 400×400, and the longer
                // side is fitted to 400.
                scale = width != INPUT_SIZE_GALLERY || height != INPUT_SIZE_GALLERY;
                size = INPUT_SIZE_GALLERY;
            }
            break;
        }

        try {
            if (!scale) {
                Log.d(TAG, String.format("loadImage(): %s [%dx%d]", type.name(), width, height));
                bitmap = Picasso.get().load(file).get();
            } else {
                // Fits the longer side to size. For 4000×3000, scaleFactor=0.32, giving 1280×960.
                // onlyScaleDown stops an image from being enlarged.
                scaleFactor = (float) size / Math.max(width, height);
                int w = (int) (width * scaleFactor);
                int h = (int) (height * scaleFactor);
                Log.d(TAG, String.format("loadImage(): %s [%dx%d]", type.name(), w, h));
                bitmap = Picasso.get().load(file).resize(w, h).onlyScaleDown().get();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return new ScaledBitmap(bitmap, scaleFactor);
    }

    /**
     * Runs the retouch kernel over output with the layer and input bound, so all three should
     * share the image's dimensions.
     */
    private void applyRetouch(Allocation input, Allocation output, Allocation retouchAllocation, float dodgeBurnAlpha, float portraitAlpha) {
        Log.d(TAG, String.format("applyRetouch(): retouchSize=%d, inputSize=%d, outputSize=%d",
                retouchAllocation.getBytesSize(), input.getBytesSize(), output.getBytesSize()));

        ScriptC_bitmapretouch retouch = new ScriptC_bitmapretouch(renderScript);
        retouch.bind_retouchIn(retouchAllocation);
        retouch.bind_in(input);
        retouch.set_dodgeBurnBlend(dodgeBurnAlpha);
        retouch.set_portraitBlend(portraitAlpha);
        retouch.forEach_applyRetouch(output);
        retouch.destroy();
    }

    /**
     * Resamples input into output. Both sizes are passed explicitly because the kernel receives
     * them as globals.
     */
    private void applyResize(Allocation input, Allocation output, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        ScriptC_imageresize imageResize = new ScriptC_imageresize(renderScript);
        imageResize.bind_in(input);
        imageResize.bind_out(output);
        imageResize.set_sourceWidth(inputWidth);
        imageResize.set_sourceHeight(inputHeight);
        imageResize.set_targetWidth(outputWidth);
        imageResize.set_targetHeight(outputHeight);
        imageResize.invoke_resize();
        imageResize.destroy();
    }

    /**
     * All globals are set and both allocations bound before init_cropRotate, which runs before
     * applyCropRotate.
     */
    private void applyCropRotate(Allocation cropIn, Allocation cropOut, int width, int height, float offsetWidth, float offsetHeight, int cropWidth, int cropHeight, float angle) {
        Log.d(TAG, "applyCropRotate(): angle=" + angle + ", offsetWidth=" + offsetWidth + ", offsetHeight=" + offsetHeight
                + ", inputSize=" + cropIn.getBytesSize() + "[" + width + "x" + height + "], outputSize="
                + cropOut.getBytesSize() + "[" + cropWidth + "x" + cropHeight + "]");

        ScriptC_bitmaprotate bitmaprotate = new ScriptC_bitmaprotate(renderScript);
        bitmaprotate.set_rotation(angle);
        bitmaprotate.set_width(width);
        bitmaprotate.set_height(height);
        bitmaprotate.set_offsetWidth(offsetWidth);
        bitmaprotate.set_offsetHeight(offsetHeight);
        bitmaprotate.set_cropWidth(cropWidth);
        bitmaprotate.set_cropHeight(cropHeight);

        bitmaprotate.bind_in(cropIn);
        bitmaprotate.bind_out(cropOut);
        bitmaprotate.invoke_init_cropRotate();
        bitmaprotate.invoke_applyCropRotate();
        bitmaprotate.destroy();
    }

    /**
     * Alpha 0 or below leaves lutSum unchanged. Otherwise lutSum is both the input and the output,
     * so the filter is blended in place.
     */
    private void applyLutSum(Allocation lutFilter, Allocation lutSum, int dimSize, int filterAlpha) {
        if (filterAlpha > 0) {
            applyLut(lutFilter, lutSum, lutSum, dimSize, filterAlpha);
        }
    }

    /**
     * A fresh script per call, destroyed afterward. lutIn and lutOut may be the same allocation,
     * as in the LUT-sum and gallery paths.
     */
    private void applyLut(Allocation lut, Allocation lutIn, Allocation lutOut, int dimSize, int filterAlpha) {
        ScriptC_renderlut renderLutScript = new ScriptC_renderlut(renderScript);
        renderLutScript.bind_lut(lut);
        renderLutScript.set_alpha(filterAlpha);
        renderLutScript.set_dimSize(dimSize);
        renderLutScript.forEach_applyLut(lutIn, lutOut);
        renderLutScript.destroy();
    }

    /**
     * Builds the detail layers that texture and sharpen use later. Both blur allocations are
     * blurred in place first. Then BLUR_MEDIUM becomes the high blur minus the medium blur, and
     * BLUR_HIGH becomes INPUT minus the high blur. Finally the overlay shape is applied to
     * BLUR_MEDIUM.
     */
    private void calculateToneMapping(AllocationResources images) {
        Allocation mediumBlur = images.getAllocation(ALLOCATION_BLUR_MEDIUM);
        Allocation highBlur = images.getAllocation(ALLOCATION_BLUR_HIGH);
        Allocation input = images.getAllocation(ALLOCATION_INPUT);

        applyIrrlBlur(mediumBlur, images.width, images.height, Math.max(images.width, images.height) * BLUR_COEFFICIENT_MEDIUM);
        applyIrrlBlur(highBlur, images.width, images.height, Math.max(images.width, images.height) * BLUR_COEFFICIENT_HIGH);

        applyBitmapSub(mediumBlur, highBlur);
        applyBitmapSub(highBlur, input);

        applyOverlayShape(mediumBlur);
    }

    /**
     * The same allocation is bound as input and output, so the blur replaces its contents.
     */
    private void applyIrrlBlur(Allocation in, int width, int height, float radius) {
        ScriptC_irrlblur irrlblur = new ScriptC_irrlblur(renderScript);
        irrlblur.bind_in(in);
        irrlblur.bind_out(in);
        irrlblur.invoke_blur(width, height, radius);
        irrlblur.destroy();
    }

    /**
     * in1 is both source and destination, and in2 supplies the second operand.
     */
    private void applyBitmapAdd(Allocation in1, Allocation in2, float maxChange, float minChange, float depth) {
        ScriptC_bitmapadd bitmapadd = new ScriptC_bitmapadd(renderScript);
        bitmapadd.bind_in2(in2);
        bitmapadd.set_gMaxChange(maxChange);
        bitmapadd.set_gMinChange(minChange);
        bitmapadd.set_gDepth(depth);
        bitmapadd.forEach_add(in1, in1);
        bitmapadd.destroy();
    }

    /**
     * The result is written into subtrahend, not into minuend. subtrahend is bound as in2 and is
     * also the output of the kernel, while minuend is only read.
     */
    private void applyBitmapSub(Allocation subtrahend, Allocation minuend) {
        ScriptC_bitmapsub bitmapsub = new ScriptC_bitmapsub(renderScript);
        bitmapsub.bind_in2(subtrahend);
        bitmapsub.forEach_sub(minuend, subtrahend);
        bitmapsub.destroy();
    }

    /**
     * Init receives the geometry first, then the kernel runs over the image in place.
     */
    private void applyVignette(Allocation in, int width, int height, float centerx, float centery, float scale, float shade, float slope) {
        ScriptC_bitmapvignette vignetteScript = new ScriptC_bitmapvignette(renderScript);
        vignetteScript.invoke_init_vignette(width, height, centerx, centery, scale, shade, slope);
        vignetteScript.forEach_root(in, in);
        vignetteScript.destroy();
    }

    /**
     * Depth and the noise grid are set before the kernel rewrites the image in place.
     */
    private void applyNoise(Allocation in, int width, int height, float depth, int resolution) {
        ScriptC_bitmapnoise noiseScript = new ScriptC_bitmapnoise(renderScript);
        noiseScript.set_gDepth(depth);
        noiseScript.invoke_init_noise(width, height, resolution);
        noiseScript.forEach_noise_scaled(in, in);
        noiseScript.destroy();
    }

    /**
     * Runs on the medium detail layer in place, with a symmetric change range of ±0.02.
     */
    private void applyOverlayShape(Allocation out) {
        ScriptC_overlayshape overlayshape = new ScriptC_overlayshape(renderScript);
        overlayshape.set_gMaxChange(OVERLAY_SHAPE_TEXTURE_RANGE);
        overlayshape.set_gMinChange(-OVERLAY_SHAPE_TEXTURE_RANGE);
        overlayshape.set_gSaturation(OVERLAY_SHAPE_SATURATION);
        overlayshape.set_polynom1(OVERLAY_SHAPE_POLYNOM1);
        overlayshape.set_polynom3(OVERLAY_SHAPE_POLYNOM3);
        overlayshape.forEach_shape(out, out);
        overlayshape.destroy();
    }

    private void addLogo(Allocation input, int imageWidth, int imageHeight) {
        // Only the logo's bounds are read here. The pixels are decoded later by Picasso at the
        // target size.
        BitmapFactory.Options options = loadBitmapOptions(R.drawable.logo);

        int logoOriginalWidth = options.outWidth;
        int logoOriginalHeight = options.outHeight;

        // The logo's longer side is targeted at a quarter of the image width. For a 1280-wide
        // image and a 200×100 logo, scale is 1.6. onlyScaleDown then keeps 200×100, which is why the
        // real size is read back from the bitmap.
        float scale = imageWidth / 4.0f / Math.max(logoOriginalWidth, logoOriginalHeight);
        Bitmap bitmap;
        int scaledWidth = (int) (logoOriginalWidth * scale);
        int scaledHeight = (int) (logoOriginalHeight * scale);
        try {
            bitmap = Picasso.get().load(R.drawable.logo).resize(scaledWidth, scaledHeight).onlyScaleDown().get();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        int logoWidth = bitmap.getWidth();
        int logoHeight = bitmap.getHeight();

        // The bitmap is converted to an allocation and recycled. The logo allocation is destroyed
        // once the kernel has drawn it.
        Allocation logo = allocationFactory.createFromBitmap(bitmap);
        bitmap.recycle();

        ScriptC_bitmapaddlogo addlogo = new ScriptC_bitmapaddlogo(renderScript);
        addlogo.bind_in(input);
        addlogo.bind_logo(logo);
        addlogo.invoke_addLogo(imageWidth, imageHeight, logoWidth, logoHeight);

        logo.destroy();
        addlogo.destroy();
    }

    /**
     * Writes a quality-100 JPEG to a ".jpg" file created by makeCacheFile, and returns its
     * absolute path. The stream closes through try-with-resources, and an IOException is logged
     * and rethrown unchecked.
     */
    private String saveImageInCache(Bitmap image, String path, String name) {
        File imageFile = makeCacheFile(path, name, ".jpg");

        try (OutputStream fos = new FileOutputStream(imageFile)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return imageFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveImageInCache(): ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * How loadImage sizes a file: FULL at native size, SCALED capped at 1280, GALLERY fitted to
     * 400.
     */
    enum InputType {
        FULL,
        SCALED,
        GALLERY,
    }

    /**
     * Pairs a loaded bitmap with the factor it was shrunk by. The one-argument constructor leaves
     * the factor at 1.
     */
    private class ScaledBitmap {
        public Bitmap bitmap;
        public float scaleFactor = 1f;

        public ScaledBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public ScaledBitmap(Bitmap bitmap, float scaleFactor) {
            this.bitmap = bitmap;
            this.scaleFactor = scaleFactor;
        }
    }
}
